package com.renrevia.userdata.domain;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataListener;
import com.renrevia.userdata.find.FindExpression;

import java.util.Iterator;

/**
 * Domain data service client interface.
 */
public interface DomainDataServiceClient extends UserDataListener {

	/** Do cache. */
	public static final boolean DO_CACHE = true;

	/** Do not cache. */
	public static final boolean DONT_CACHE = false;

	/** The get all hook. */
	public static final int GET_ALL_HOOK = 0;

	/**
	 * Register a hook for a read context.
	 * 
	 * @param type
	 *            Type.
	 * @param ctx
	 *            Read context for which we should apply a hook.
	 * @param h
	 *            The hook.
	 */
	public void setHook(final String type, final int ctx, final Hook h);

	/**
	 * Acquire the domain data service.
	 * 
	 * @return The service.
	 */
	public DomainDataService getDomainDataService();

	/**
	 * Acquire all with a domain list name.
	 *
	 * @param type
	 * @param listName
	 * @param cache
	 * @return
	 */
	public Iterator getAll(final String type, final String listName,
			final boolean cache) throws UserDataException;

	/**
	 * Acquire all objects of a given type from a given domain.
	 * 
	 * @param type
	 *            The type to get.
	 * @param list
	 *            The domain in which should we load all.
	 * @param cache
	 *            Whether we should cache the results.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator getAll(final String type, final DomainList list,
			final boolean cache) throws UserDataException;

	/**
	 * Acquire all objects of a given type from a given domain that match a find
	 * expression.
	 * 
	 * @param type
	 *            The type to get.
	 * @param list
	 *            The domain in which should we load all.
	 * @param expr
	 *            The expression.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator findAll(final String type, final DomainList list,
			final FindExpression expr) throws UserDataException;

	/**
	 * Acquire all objects of a given type from a given domain that match a find
	 * expression.
	 * 
	 * @param type
	 *            The type to get.
	 * @param listName
	 * 			  The name of the DomainList.
	 * @param expr
	 *            The expression.
	 * 
	 * @return An iterator of objects.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public Iterator findAll(final String type, final String listName,
			final FindExpression expr) throws UserDataException;

	/**
	 * Acquire an object by name and domain.
	 * 
	 * @param type
	 *            Type.
	 * @param name
	 *            Name.
	 * @param domain
	 *            Domain.
	 * 
	 * @return The object.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public DomainDataObject getByName(final String type, final String name,
			final String domain, final boolean cache)
			throws UserDataException;

	/**
	 * Acquire an object by UUID and optonal cache
	 * 
	 * @param type
	 *            Type.
	 * @param id
	 *            ID.
	 * 
	 * @return The object.
	 * 
	 * @throws UserDataException
	 *             On I/O or parsing error.
	 */
	public DomainDataObject getByID(final String type, final String id,
			final boolean cache) throws UserDataException;

	/**
	 * Clear the internal cache for the specified type.
	 *
	 * @param type
	 */
	public void clearCache(String type);

	/**
	 * Hook applied to the results of a read context.
	 */
	public interface Hook {
		/**
		 * Both the input and the result are plain Object, so a hook may hand back a different kind
		 * of result than it received. The domain list shows which domains the read covered.
		 */
		public Object process(final Object lst, final DomainList list)
				throws UserDataException;
	}
}
