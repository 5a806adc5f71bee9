package com.renrevia.userdata.domain;

import com.renrevia.infra.ArchExecution;
import com.renrevia.revision.RevisionedService;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.vc.VCConflict;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * domain data service interface.
 */
public interface DomainDataService extends UserDataStore, RevisionedService {

	/** DomainDataService scope prefix. */
	public static final String DOMAIN_PREFIX = "domain/";

	/** Cache name. */
	public static final String cacheName = "_CACHE_" + ArchExecution.context().getInstance().getRawName();
	
	/** Conflict name. */
	public static final String conflictsName = "_CONFLICTS";

	/** Find name. */
	public static final String findName = "_FIND";

	/** Alias List name. */
	public static final String aliaslistName = "ALIAS_LIST";

	/** Cluster name. */
	public static final String clusterName = "CLUSTER";

	/** Concept name. */
	public static final String conceptName = "CONCEPT";
	
	/** Repository concept name. */
	public static final String repositoryconceptName = "REPOSITORYCONCEPT";
	
	/** Domain name. */
	public static final String domainName = "DOMAIN";

	/** Domain List name. */
	public static final String domainlistName = "DOMAIN_LIST";

	/** Exception List name. */
	public static final String exceptionlistName = "EXCEPTION_LIST";

	/** Spell Check List name. */
	public static final String spellchecklistName = "SPELLCHECK_LIST";

	/** Profile name. */
	public static final String profileName = "PROFILE";

	/** Hierarchy name. */
	public static final String hierarchyName = "HIERARCHY";

	/** Rule name. */
	public static final String ruleName = "RULE";

	/** Synset name. */
	public static final String synsetName = "SYNSET";

	/** Template name. */
	public static final String templateName = "TEMPLATE";

	/**
	 * Get a list by name.
	 * 
	 * @param name
	 *            Name.
	 * 
	 * @return The list.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public DomainList getDomainListByName(final String name)
			throws UserDataException;

	/**
	 * Get a domain by name.
	 * 
	 * @param name
	 *            Name.
	 * 
	 * @return The domain.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Domain getDomainByName(final String name) throws UserDataException;

	/**
	 * Acquire the runtime client.
	 * 
	 * @return The client.
	 * 
	 * @see DomainDataServiceClient#GET_ALL_HOOK
	 */
	public DomainDataServiceClient getRuntimeClient();

	/**
	 * Acquire the domain client.
	 * 
	 * @return The client.
	 * 
	 * @see DomainDataServiceClient#GET_ALL_HOOK
	 */
	public DomainDataServiceClient getDomainClient();

	/**
	 * Register a prototype into the store.
	 * 
	 * @param prot
	 *            Prototype.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public void register(final String type, final DomainDataObject prot)
			throws UserDataException;

	/**
	 * Register a prototype into the store.
	 * 
	 * @param prot
	 *            Prototype.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public void register(final String type, final DomainDataObject prot,
			final StorageStrategy strategy) throws UserDataException;

	/**
	 * Construct an object from a type and a prototype.
	 * 
	 * @param type
	 *            Type.
	 * @param domain
	 *            Domain.
	 * @param uuid
	 *            UUID.
	 * 
	 * @return Constructed object.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public DomainDataObject create(final String type, final Domain domain,
			final String uuid) throws UserDataException;

	/**
	 * Find with a find expression.
	 * 
	 * @param expr
	 *            The expression.
	 * @param cache
	 *            Should we cache the objects
	 * 
	 * @return An iterator of matching objects.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public Iterator find(final String type, final FindExpression expr,
			boolean cache) throws UserDataException;

	/**
	 * Find with a find expression.
	 * 
	 * @param expr
	 *            The expression.
	 * 
	 * @return An iterator of matching objects.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	@Override
	public Iterator find(final String type, final FindExpression expr)
			throws UserDataException;

	/**
	 * Find with a find expression and an optional cache.
	 * 
	 * @param expr
	 *            The expression.
	 * @param cache
	 *            Should we cache the objects
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public Iterator find(final String type, final FindExpression expr,
			final boolean cache, final TransientHandler handler)
			throws UserDataException;

	/**
	 * Find deleted objects with a find expression.
	 * 
	 * @param expr
	 *            The expression.
	 * @param cache
	 *            Should we cache the objects
	 * 
	 * @return A list of matching objects.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public List findDeleted(final String type, final FindExpression expr,
			boolean cache) throws UserDataException;

	/**
	 * Find with only enabled objects.
	 * 
	 * @param cache
	 *            Should we cache the objects
	 * 
	 * @return An iterator of matching objects.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	public Iterator findAllEnabled(final String type, boolean cache)
			throws UserDataException;

	/**
	 * Find with a find expression.
	 * 
	 * @param expr
	 *            The expression.
	 * 
	 * @return An iterator of matching objects.
	 * 
	 * @throws UserDataException
	 *             On exception.
	 */
	@Override
	public Iterator find(final String type, final FindExpression expr,
			final TransientHandler handler) throws UserDataException;

	/**
	 * Acquire an object by UUID and domain.
	 * 
	 * @param id
	 *            The UUID.
	 * @param dom
	 *            The domain.
	 * 
	 * @return The object.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public DomainDataObject get(final String type, final Domain dom,
			final String id) throws UserDataException;

	/**
	 * Get an object by UUID.
	 * 
	 * @param id
	 * @return
	 *            The object.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public DomainDataObject get(final String type, final String id)
			throws UserDataException;

	/**
	 * Acquire an object by UUID at a specific revision number.
	 * 
	 * @param id
	 *            The UUID.
	 * @param revision
	 *            Revision number.
	 * 
	 * @return The object.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public DomainDataObject getRepositoryVersion(final String id,
			final String revision) throws UserDataException;

	/**
	 * Get all objects.
	 * 
	 * @param type
	 *            The type to get.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator getAll(final String type) throws UserDataException;

	/**
	 * Get all objects.
	 * 
	 * @param type
	 *            The type to get.
	 * @param handler
	 * 			  The handler that loads transient data
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator getAll(final String type, Domain domain,
			TransientHandler handler) throws UserDataException;

	/**
	 * Get all objects.
	 * 
	 * @param type
	 *            The type to get.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator getAll(final String type, Domain domain)
			throws UserDataException;

	/**
	 * Get all the objects in a given domain layered domain list.
	 * 
	 * @param type
	 *            The type to get.
	 * @param name
	 *            The name of the domain.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator getAll(final String type, final String name)
			throws UserDataException;

	/**
	 * Get all the objects in a given domain layered domain list, with an option
	 * to cache.
	 * 
	 * @param type
	 *            The type to get.
	 * @param cache
	 *            Should we cache the objects.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator getAll(final String type, final boolean cache)
			throws UserDataException;

	/**
	 * Get all the deleted objects in a given domain layered domain list, with
	 * an option to cache.
	 * 
	 * @param type
	 *            The type to get.
	 * @param cache
	 *            Should we cache the objects.
	 * 
	 * @return A list of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public List getAllDeleted(final String type, final boolean cache)
			throws UserDataException;

	/**
	 * Acquire the internal path for an object.
	 * 
	 * @param obj
	 *            The object.
	 * 
	 * @return Internal path.
	 */
	@Override
	public String getPath(final UserDataObject obj);

	/**
	 * Add a dependency to the domain data service.
	 * 
	 * @param type
	 *            Type.
	 * @param dependency
	 *            Path to depend on.
	 */
	public void addDependency(final String type, final String dependency);

	/**
	 * This is meant to persist changes from the local repository to the remote
	 * repository.
	 * 
	 * @param message
	 *            the commit message
	 */
	public void vcCommit(final String message, String type)
			throws UserDataException;

	/**
	 * Revert the problems that have been reported for the specific object.
	 * 
	 * @param obj
	 * @throws UserDataException
	 */
	public void vcRevert(final UserDataObject obj) throws UserDataException;

	/**
	 * Get the log information for a file.
	 * 
	 * @param obj
	 *            This will tell us the filepath that we need to get the log
	 *            from
	 * @return
	 * @throws UserDataException
	 */
	public List vcGetLog(final UserDataObject obj) throws UserDataException;

	/**
	 * Get the latest version data object from repository
	 * 
	 * @param obj
	 *            This will tell us the filepath of the object
	 * @return
	 * @throws UserDataException
	 */
	public UserDataObject vcGetLatest(final UserDataObject obj)
			throws UserDataException;

	/**
	 * Get the VCConflict for an object.
	 * 
	 * @param obj
	 * @return
	 * @throws UserDataException
	 */
	public VCConflict vcGetConflict(final UserDataObject obj)
			throws UserDataException;

	/**
	 * Check whether any conflicts exist.
	 *
	 * @return
	 * @throws UserDataException
	 */
	public boolean conflictsExist() throws UserDataException;

	/**
	 * Load the conflicts.
	 *
	 * @return
	 * @throws UserDataException
	 */
	public Map loadConflicts() throws UserDataException;

	/**
	 * Save the conflicts.
	 *
	 * @throws UserDataException
	 */
	public void saveConflicts(Map conList) throws UserDataException;

	/**
	 * Update the conflict list
	 * 
	 * @param updateToConflict 
	 * @throws UserDataException 
	 */
	public void updateConflicts(Set updateToConflict) throws UserDataException;

	/**
	 * Get the conflicts.
	 *
	 * @return
	 * @throws UserDataException
	 */
	public Set getConflicts() throws UserDataException;

	/**
	 * Remove a conflict for an object.
	 *
	 * @param path
	 * @param type
	 * @throws UserDataException
	 */
	public void removeConflict(final String path, final String type) throws UserDataException;

	/**
	 * Check if there is a version conflict for the path
	 *
	 * @param path
	 * @param type
	 * @return
	 * @throws UserDataException
	 */
	public boolean isConflict(final String path, final String type)
			throws UserDataException;

	/**
	 * Clear the internal cache for the specified type.
	 *
	 * @param type
	 */
	public void clearCache(String type) throws UserDataException;
}
