package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.OntologyDataEntity;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataListener;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.language.DictionaryUtilities;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * OntologyDataManger fetches the ontology data from the database
 * as requested. It manages relation and attribute data for each
 * data type including concepts, synsets, and clusters.
 */
public class OntologyDataManager implements UserDataListener
{
	/**
	 * _odds serves the ontology entities (concepts, synsets, clusters) and is the service this
	 * manager listens to; _dds serves domains, domain lists and the rule cache.
	 */
	DomainDataService _odds = null;
	DomainDataService _dds = null;

	/**
	 * All three caches are created in the constructor after the services are set up; _data is
	 * keyed by domain list name, while _relations and _attributes are keyed by the toString of a
	 * list of domains, such as "[a, b]" or "[a]".
	 */
	private Map _data;
	private Map _relations;
	private Map _attributes;

	/** Store the mapping between domains & subdomains as logical lists*/
	private Map _subDomains; // Map, <Domain, List<Domain>>

	static
	{
		new String("$Id: OntologyDataManager.java 49007 2013-04-05 01:54:26Z developer@company.example $");
	}

	/**
	 * Initialize all internal members, set with no caching
	 * @param dataMap A mapping between models and a list of domains
	 * @param languageMode Whether running in language mode or not
	 * @throws OntologyException
	 */
	public OntologyDataManager( Map dataMap, boolean languageMode )
	throws OntologyException
	{
    	try
        {
			_odds = Execution.context().ontologyDomainDataService();
			_dds = Execution.context().domainDataService();

			_odds.addChangeListener(this);

			// In language mode no sub-lists are precomputed, so every domain is later loaded on
			// its own as a singleton list.
			_subDomains = languageMode ? new THashMap() : getDomainSubListsByDomain(dataMap);
        }
		catch ( UserDataException e )
        {
            throw new OntologyException(e);
        }

        _data = new THashMap();
        _relations = new THashMap();
        _attributes = new THashMap();
	}

	/**
	 * Get the concept, synset and cluster data for a specific domain list
	 * @param domainList The target domain list
	 * @return the concept, synset and cluster data for the domain list
	 * @throws OntologyException
	 */
	public synchronized OntologyData getData( String domainList ) throws OntologyException
	{
		try
		{
			assure( domainList );
			return (OntologyData) _data.get(domainList);
		}
		catch ( RenreviaException e )
		{
			throw new OntologyException(e);
		}
	}

	/**
	 * Get all names matching the definition of the relation.  The method
	 * relaxes on the concepts that contain the synset is if the relation
	 * is for SYNST.
	 * @param concept The target concept
	 * @param relation The target relation
	 * @param reverse To reverse the matching
	 * @return All names matching the definition of the relation
	 * @throws OntologyException
	 */
	public synchronized Set getNames( ConceptData concept, OntologyRelation relation, boolean reverse )
	throws OntologyException
	{
		try
		{
			Set names = new THashSet();

			int i = reverse ? relation.getTarget() : relation.getOrigin();
			// The concept name is turned into a string ID in the namespace of the relation's
			// origin, or of its target when reverse is set, so it matches the IDs stored in
			// Relations.
			int id = OntologyStrings.put( concept.getName(), i );

			// Relax, iterate through all the domains for the type and create a temp relations object
			Iterator domains = _dds.getAll("DOMAIN");
			String conceptDomainName = concept.getDomain().getName();
			while ( domains.hasNext() )
			{
				Domain domain = (Domain) domains.next();

				// Skip domains that are not concept domains
				if ( !domain.getLayer().equals("CONCEPT") )
				{
					continue;
				}

				String domainName = domain.getName();

				// Only load domains up to the same level as the synset itself
				int index = domainName.lastIndexOf('.');
				// A dotted name marks a synset domain; it is kept only for SYNST lookups and only
				// when its prefix before the last dot equals the concept's own domain name.
				// Undotted concept domains are always searched.
				if ( index > 0 )
				{
					domainName = domainName.substring(0,index);
					if (!relation.equals(OntologyRelation.SYNST) || !domainName.equals(conceptDomainName))
					{
						continue;
					}
				}

				// Get the relations from cache
				Object[] relsAndAttrs = new Object[2];
				// A singleton list is passed, so the cache key is "[name]", the same key a group
				// load stores for each member. A null list means disabled concepts are not
				// collected.
				getRelationsAndAttributes(Collections.singletonList(domain), relsAndAttrs,null);

				Relations relations = (Relations)relsAndAttrs[0];

				relations.getNames( id, relation, reverse, names );
			}

			return names;
		}
		catch ( RenreviaException e )
		{
			throw new OntologyException(e);
		}
	}

	/**
	 * Lazy loader for data from domain lists
	 * @param domainList The target domain list
	 * @throws RenreviaException
	 */
	private void assure( String domainList ) throws RenreviaException
	{
		// Lookup and insertion run under the manager's lock held by getData, so a list is loaded
		// only once.
		if (!_data.containsKey(domainList)) load( domainList );
	}

	/**
	 * Loads all data for the given domain list
	 * @param domainListName The target domain list
	 * @throws RenreviaException
	 */
	private void load( String domainListName ) throws RenreviaException
	{
        Relations relations;
        Attributes attributes;
        OntologyData data = null;
        Language language;
        DomainList domainList = _dds.getDomainListByName(domainListName);

		language = domainList.getLanguage();

		// This replaces the sub-lists built in the constructor with ones computed from this domain
		// list alone, which also affects later getNames and listener calls.
		_subDomains =  getLanguageMode() ? new THashMap() : getDomainSubListsByDomainList(domainList);

		System.out.println("Loading domain list: "+domainListName);

		// Iterate through all the domains of the list and load data
		List disabledConcepts = new ArrayList();
		// Domains are walked from last to first, so each new OntologyData wraps the data built for
		// the domains after it.
		for (int i = domainList.size() - 1; i >= 0; i--)
		{
            Domain domain = domainList.getDomain(i,_dds);
			if (domain == null) continue;

			// Skip domains that are not concept domains
			if ( !domain.getLayer().equals("CONCEPT") )
			{
				continue;
			}

			// Allow all domains to contribute to child domains
			List domains = (List)_subDomains.get(domain);
			// A new OntologyData is opened only when this domain is the last element of its
			// sub-list, so all members of one sub-list share the same data object.
			if ( domains == null ) domains = Collections.singletonList(domain);

			// Only create a new OntologyData once for any sublists,
			// reuse it, otherwise create a new one with super data
			if ( domains.get(domains.size() - 1).equals(domain) )
				data = data == null ? new OntologyData(domainListName, language, domain.getName()) :
									  new OntologyData(domainListName, language, domain.getName(), data);

            Object[] relsAndAttrs = new Object[2];
            // The call returns whether relations was null after lookup, which is never true once
            // it has run, so the skip below does not happen.
            boolean created = getRelationsAndAttributes( domains, relsAndAttrs, disabledConcepts );
            relations = (Relations)relsAndAttrs[0];
            attributes = (Attributes)relsAndAttrs[1];

			// Decrement the counter if will enter domains
			if ( created ) i -= domains.size();

			data.setRelations(relations);
			data.setAttributes(attributes);
		}

		// Finally, put the common data in the map
		if (data != null) _data.put(domainListName,data);

		// Store the OntologyStrings
		OntologyStrings.store();
	}

    private boolean getRelationsAndAttributes( List domains, Object[] results, List disabledConcepts )
    throws RenreviaException
    {
        Relations relations;
        Attributes attributes;

        // The key is the list's toString, so two lists with the same domains in the same order
        // share one cache entry.
        String key = domains.toString();

        // Find relations
        relations = (Relations)_relations.get(key);
        attributes = (Attributes)_attributes.get(key);

        if ( relations == null )
        {
            // Create the master TransientHandler
            TransientHandler conceptTrans = new ConceptData.OntologyTransientHandler();
            TransientHandler synsetTrans = new SynsetData.OntologyTransientHandler();
            TransientHandler clusterTrans = new ClusterData.OntologyTransientHandler();

            // Start with fresh relations and attributes
            relations = new Relations();
            attributes = new Attributes();

            for (int j=0,domainCount=domains.size(); j<domainCount; j++)
            {
                Domain domain = (Domain)domains.get(j);
                String domainName = domain.getName();

                long start = System.currentTimeMillis();

                // Only load domains up to the same level as the synset itself
                int index = domainName.lastIndexOf('.');
                // Dotted domain names hold synsets; undotted ones hold concepts and clusters. All
                // domains in the group accumulate into one shared Relations/Attributes pair.
                if ( index > 0 )
                {
                    loadSynsets(relations, attributes, _odds.getAll("SYNSET",domain,synsetTrans));
                }
                else
                {
                    loadConcepts(relations, attributes, _odds.getAll("CONCEPT",domain,conceptTrans),
                                                            disabledConcepts);
                    loadClusters(relations, attributes, _odds.getAll("CLUSTER",domain,clusterTrans));
                }

                long end = System.currentTimeMillis();

                System.out.println("ODM Loaded domain '"+domainName+"' in "+(end-start)/1000.0+" sec");

                // If part of a group, then store in cache as well
                if ( domainCount > 1 )
                {
                    String domainKey = "["+domainName+"]";
                    _relations.put(domainKey,relations);
                    _attributes.put(domainKey,attributes);
                }
            }

            // Cache relations and attributes
            _relations.put(key,relations);
            _attributes.put(key,attributes);
        }

        // Set out variables
        results[0] = relations;
        results[1] = attributes;

        // A fresh Relations was assigned above whenever the cached one was missing, so this is
        // always false.
        return (relations == null);
    }

	/**
	 * Internal helper load all the data in the iterator to the relations and
	 * attributes objects.  Iterate through each entity to load the relations
	 * and attributes.
	 * @param relations The relations to update
	 * @param attributes The attributes to update
	 * @param iterator The iterator of command to iterate through to load
	 * @throws OntologyException
	 */
	protected void loadConcepts( Relations relations, Attributes attributes, Iterator iterator,
								 List disabledConcepts )
	throws OntologyException
	{
		try
		{
			while ( iterator.hasNext() )
			{
				ConceptData concept = (ConceptData) iterator.next();

				loadConcept(relations,attributes,concept);

				// Disabled concepts are collected even though loadConcept skips them, so the
				// caller sees every disabled entry.
				if (disabledConcepts!=null && !concept.isEnabled())
				{
					disabledConcepts.add(concept);
				}
            }
		}
		catch (Exception e)
		{
			throw new OntologyException(e);
		}
	}

	/**
	 * Load the concept based on the enabled state and indexed state.
	 * @param relations The relations to update
	 * @param attributes The attributes to update
	 * @param concept The specific concept to load
	 * @throws OntologyException
	 */
	public void loadConcept( Relations relations, Attributes attributes, ConceptData concept )
	throws OntologyException
	{
		/** Ignore disabled concepts */
		if ( !concept.isEnabled() ) return;

		/** Ignore not indexed concepts */
		String modeName = ArchExecution.context().getExecutionModeName();
        // In indexing mode, concepts not flagged as indexed are left out of the ontology.
        if ( modeName != null && modeName.equals(ExecutionMode.INDEXING.getName()) && !concept.isIndexed() ) return;

		// Load concept attributes
		setAttributes(attributes,concept,2);

		// Load concept relations
		for (int i=0; i<OntologyRelation.RELATIONS.length; i++)
		{
			// The relation slot index i is passed straight through, so the order of RELATIONS must
			// match the IDs the concept data uses.
			relations.load(i,concept.getId(),concept.getRelationIds(i));
		}
	}

	/**
	 * Removes a concept from ontologies.
	 * @param relations
	 * @param attributes
	 * @param concept
	 * @throws OntologyException
	 */
	public void removeConcept( Relations relations, Attributes attributes, ConceptData concept )
	throws OntologyException
	{
		String name = concept.getName();

		// Remove any attributes that were in place
		attributes.remove(2,name);

		/** Remove concepts from all relations but SYNST */
		for (int i=0; i<OntologyRelation.RELATIONS.length; i++)
		{
			OntologyRelation relation = OntologyRelation.RELATIONS[i];

			// Skip SYNST
			if (relation==OntologyRelation.SYNST) continue;

			relations.remove(relation,name);
		}

		try
        {
            // Remove the concept from the existing relations
            Iterator domains = _dds.getAll("DOMAIN");
            while ( domains.hasNext() )
            {
                Domain domain = (Domain) domains.next();

                // Skip domains that are not concept domains
                if ( !domain.getLayer().equals("CONCEPT") )
                {
                    continue;
                }

                // Get the relations from cache
                relations = (Relations)_relations.get(Collections.singletonList(domain).toString());
                if (relations!=null)
                {
                    relations.remove(OntologyRelation.ISA,name);
                }
            }
        }
		catch ( RenreviaException e )
        {
            throw new OntologyException(e);
        }
	}

	/**
	 * Internal helper to load all the data in the iterator to the relations
	 * and attributes objects.  Iterate through each entity to load the
	 * relations and attributes from the data.
	 * @param relations The relations to update
	 * @param attributes The attributes to update
	 * @param iterator The iterator of data to iterate through and load
	 * @throws OntologyException
	 */
	protected void loadSynsets ( Relations relations, Attributes attributes, Iterator iterator )
	throws OntologyException
	{
		try
		{
			while( iterator.hasNext() )
			{
				SynsetData synset = (SynsetData) iterator.next();
				loadSynset(relations,attributes,synset);
			}
		}
		catch ( Exception e )
		{
			throw new OntologyException(e);
		}
	}

	/**
	 * Load the synset based on whether or not is enabled and/or is currently
	 * being indexed.
	 * @param relations
	 * @param attributes
	 * @param synset
	 * @throws OntologyException
	 */
	private void loadSynset( Relations relations, Attributes attributes, SynsetData synset )
	throws OntologyException
	{
		/** Ignore disabled synsets */
		if ( !synset.isEnabled() ) return;

		/** Ignore not indexed synsets */
        String execModeName = ArchExecution.context().getExecutionModeName();
		if ( execModeName != null && execModeName.equals(ExecutionMode.INDEXING.getName()) && !synset.isIndexed() )
		return;

		// Get the ID of the synset and a list of synonyms
		int id = synset.getId();
		TIntArrayList synonyms = synset.getSynonymIds();

		// Load synset attributes
		setAttributes(attributes,synset,2);

		// Load synset relations
		relations.load(OntologyRelation.SYNST.getId(), id, synonyms);
	}

	/**
	 * Helper to remove a synset from the list of ontology data.
	 * @param relations
	 * @param attributes
	 * @param synset
	 * @throws OntologyException
	 */
	public void removeSynset( Relations relations, Attributes attributes, SynsetData synset )
	throws OntologyException
	{
		String name = synset.getName();

		relations.remove(OntologyRelation.SYNST, name);
		attributes.remove(2, name);
	}

	/**
	 * Load each of the cluster as part of iterating through the iterator.
	 * @param relations The relations to update
	 * @param attributes The attributes to update
	 * @param iterator The iterator containing the cluster data to load
	 * @throws OntologyException
	 */
	protected void loadClusters ( Relations relations, Attributes attributes, Iterator iterator )
	throws OntologyException
	{
		try
        {
            while ( iterator.hasNext() )
            {
                ClusterData cluster = (ClusterData) iterator.next();
                loadCluster(relations,attributes,cluster);
            }
        }
		catch (Exception e)
        {
             throw new OntologyException(e);
        }
	}

	/**
	 * Load the cluster based on whether or not is enabled.
	 * @param relations
	 * @param attributes
	 * @param cluster
	 * @throws OntologyException
	 */
	private void loadCluster ( Relations relations, Attributes attributes, ClusterData cluster )
	throws OntologyException
	{
		/** Ignore disabled clusters */
		if ( !cluster.isEnabled() ) return;

		// Load cluster attributes
		setAttributes(attributes,cluster,3);

		// Load cluster relations
		int id = cluster.getId();
		TIntArrayList concepts = cluster.getConceptIds();
		relations.load(OntologyRelation.CLSTR.getId(), id, concepts);
	}

	/**
	 * Helper to remove cluster from the list of ontoology data.
	 * @param relations
	 * @param attributes
	 * @param cluster
	 * @throws OntologyException
	 */
	public void removeCluster( Relations relations, Attributes attributes, ClusterData cluster )
	throws OntologyException
	{
		String name = cluster.getName();

		attributes.remove(3, name);
		relations.remove(OntologyRelation.CLSTR, name);
	}

	/**
	 * Internal helper to set and/or update the attributes of an entity.
	 *
	 * @param attributes The attributes to set
	 * @param entity The entity to update
	 * @param type The attribute type
	 * @throws OntologyException
	 */
	private void setAttributes ( Attributes attributes, OntologyDataEntity entity, int type )
	throws OntologyException
	{
		int id = entity.getId();
		int[] attrs = entity.getAttributeIDs();

		for (int i=0; i<attrs.length; i++)
		{
			int val = attrs[i];

			// Only store non-empty data
			if ( val != 0 ) attributes.put(type,id,i,val);
		}
	}

	/**
	 * Called when an object was saved, loads ontology data for that object.
	 * @param o The UserDataObject to load
	 * @throws UserDataException
	 */
	@Override
    public synchronized void saved( UserDataObject o ) throws UserDataException
	{
		Domain domain = null;
		Relations relations = null;
		Attributes attributes = null;
		Collection children;
		Collection parents;
		Iterator iter;

		if (!(o instanceof OntologyDataEntity) && !(o instanceof DomainList) && !(o instanceof MultiWordExclusionList))
		{
			return;
		}

		// Get the domain if arriving at the database before domains
		if ( o instanceof OntologyDataEntity )
		{
			// An entity whose domain has no cached relations has not been loaded yet, so the event
			// is ignored.
			domain = ((OntologyDataEntity)o).getDomain();

			if ( domain != null )
			{
				// Find the relations for the domain
				String domainKey = "["+domain.getName()+"]";
				relations = (Relations)_relations.get(domainKey);
				attributes = (Attributes)_attributes.get(domainKey);
			}

			if ( relations == null ) return;
		}

		// First, fire removed event, and then refire with new data
		removed(o);

		try
		{
			if ( o instanceof ConceptData )
			{
				loadConcept(relations,attributes,(ConceptData)o);

				ConceptData concept = (ConceptData)o;

				if (concept.isEnabled())
				{
					// Cache the 'hasType' collection before traversing,
					// we must request potential children from DB in order to
					// verify if they have been disabled.
					children = concept.getHasTypes();

					iter = children.iterator();
					while ( iter.hasNext() )
					{
					    String conceptChildName = (String)iter.next();
					    ConceptData conceptChild = (ConceptData) DictionaryUtilities.getObjectByName("CONCEPT", conceptChildName);
						if (conceptChild!=null)
						{
							loadConcept(relations,attributes,conceptChild);
						}
						else
						{
							System.err.println("*** ERROR: concept '"+concept.getName()+"' hasType = '"+conceptChildName+"' NOT FOUND!");
						}
					}

					parents = concept.getTypesOf();
					iter = parents.iterator();

					while ( iter.hasNext() )
					{
						ConceptData parent = (ConceptData) iter.next();
						// A parent that is now disabled is stripped out, so the re-enabled child
						// does not hang under it.
						if (!parent.isEnabled())
							removed(parent);
					}

				}
			}
			else if ( o instanceof SynsetData )
			{
				loadSynset(relations,attributes,(SynsetData)o);
			}
			else if ( o instanceof ClusterData )
			{
				loadCluster(relations,attributes,(ClusterData)o);
			}

			// Store the OntologyStrings
			OntologyStrings.store();

		}
		catch (OntologyException e)
		{
			throw new UserDataException(e);
		}
	}

	/**
	 * When an object is removed, delete the ontology for that object.
	 * @param o The UserDataObject to remove
	 * @throws UserDataException
	 */
	@Override
    public synchronized void removed( UserDataObject o ) throws UserDataException
	{
		Relations relations = null;
		Attributes attributes = null;

		if (!(o instanceof OntologyDataEntity) && !(o instanceof DomainList) && !(o instanceof MultiWordExclusionList))
		{
			return;
		}

		// Get the domain if arriving at the database before domains
		if ( o instanceof OntologyDataEntity )
		{
			Domain domain = ((OntologyDataEntity)o).getDomain();
			// An entity without a domain has no cached relations, so it is ignored, as in saved.
			if ( domain == null ) return;
			String domainKey = "["+domain.getName()+"]";
			relations = (Relations)_relations.get(domainKey);
			attributes = (Attributes)_attributes.get(domainKey);

			if ( relations == null ) return;
		}

		try
		{
			if ( o instanceof ConceptData )
			{
				removeConcept(relations,attributes,(ConceptData)o);
			}
			else if ( o instanceof SynsetData )
			{
				removeSynset(relations,attributes,(SynsetData)o);
			}
			else if ( o instanceof ClusterData )
			{
				removeCluster(relations,attributes,(ClusterData)o);
			}
			else if ( o instanceof DomainList )
			{
				// Only the cached data is evicted; the next getData for this name reloads it.
				_data.remove(((DomainList)o).getName());
			}
			else if ( o instanceof MultiWordExclusionList )
			{
				Language lang = Language.decode( ((MultiWordExclusionList)o).getDomain().getName() );
				// If the exclusion list's domain name is not a language code, the context language
				// is used.
				if( lang == null )
					lang = Execution.context().language();
				Execution.context().languageanalysis().clearCache( lang.getLabel() );
			}

			// Reset all matches
			Execution.context().ontology().resetMatcher();

			// Clear the rule cache
			_dds.getRuntimeClient().clearCache("RULE");

		}
		catch (OntologyException e)
		{
			throw new UserDataException(e);
		}
		catch ( LanguageAnalysisException e )
        {
            throw new UserDataException(e);
        }
	}

	/* (non-Javadoc)
	 * @see com.renrevia.userdata.UserDataListener#registered(java.lang.String, com.renrevia.userdata.UserDataObject)
	 */
	@Override
    public void registered(String path, UserDataObject o) {
		// NO-OP
	}

	/**
	 * Use the default domain lists per domain to calculate and store sub-domains
	 * @param domainListsMap The domain lists per domain to use for default lists
	 * @return master-domain to sub-domain list mapping
	 * @throws UserDataException
	 */
	private Map getDomainSubListsByDomain( Map domainListsMap )
	throws UserDataException
	{
		ArrayList domainLists = new ArrayList();

		// Get all the domain lists
		for ( Iterator i = new THashSet(domainListsMap.values()).iterator(); i.hasNext(); )
		{
			String domainListName = (String)i.next();
			DomainList domainList = _dds.getDomainListByName( domainListName );

			// getConceptDomains filters all non-concept domains too
			List conceptDomainsList = domainList.getConceptDomains(_dds);

			// If there are concept domains, store
			if ( conceptDomainsList != null &&
					conceptDomainsList.size() > 0 )
			{
				domainLists.add(conceptDomainsList);
			}
		}

		Set set = getNonConflictingSubLists(domainLists);

		// Create a mapping between domains and each of their lists.
		Map subLists = new THashMap();
		for ( Iterator i = set.iterator(); i.hasNext(); )
		{
			List subList = (List)i.next();
			for (int j=0; j<subList.size(); j++)
			{
				// A domain that appears in more than one sub-list keeps only the last one written.
				subLists.put(subList.get(j),subList);
			}
		}

		return subLists;
	}

	/**
	 * Calculate and store the sub-domains of the domain list
	 * @param domainList The target domain list
	 * @return master-domain to sub-domain list mapping
	 * @throws UserDataException
	 */
	private Map getDomainSubListsByDomainList( DomainList domainList )
	throws UserDataException
	{
		List domainLists = new ArrayList();

		// getConceptDomains filters all non-concept domains too
		domainLists.add(domainList.getConceptDomains(_dds));

		Set sl = getNonConflictingSubLists(domainLists);

		// Create a mapping between domains and each of their lists.
		Map subLists = new THashMap();
		for ( Iterator i = sl.iterator(); i.hasNext(); )
		{
			List subList = (List)i.next();
			for (int j=0; j<subList.size(); j++)
			{
				subLists.put(subList.get(j),subList);
			}
		}

		return subLists;
	}

	/**
	 * Based on how the engine is running, determine the mode
	 * @return The mode for the engine (true for test, else load caches)
	 */
	private boolean getLanguageMode()
	{
		boolean testMode = false;

        String m = ArchExecution.context().getExecutionModeName();
		if (m != null) {
		    // Language development and test drive modes skip the precomputed domain sub-lists.
		    testMode = m.equals(ExecutionMode.LANGUAGE_DEVELOPMENT.getName()) ||
				m.equals(ExecutionMode.TEST_DRIVE.getName());
		}

		return testMode;
	}

	/**
	 * Extract all non-conflicting sub-lists from a given list features matrix
	 * @param lists The matrix containing a list of features for each row
	 * @return List of sub-lists representing a set of non-conflicting sub-lists
	 */
	private static Set getNonConflictingSubLists( List lists )
	{
		Set subLists = new THashSet();
		Set ignore = new THashSet();

        if (lists != null && lists.size() > 0 ) {
	        // Initialize the subLists with the first list and ignore all first list elements
            List firstList = (List) lists.get(0);
            subLists.add(firstList);
	        // Elements of the first list are never removed from ignore, so uniqueLists only yields
	        // runs from the new list that lie outside the first list.
	        ignore.addAll(firstList);

	        // Traverse over all the lists
            for (int i = 1; i < lists.size(); i++) {
	            List list = (List) lists.get(i);
                Set listSet = new THashSet(list);

	            // Store a new generation of subLists
	            Set temp = new THashSet();

	            // Compare the list against the new subLists
	            for (Iterator subListsIt = subLists.iterator(); subListsIt.hasNext();) {
		            List subList = (List) subListsIt.next();

		            // Add all sub-lists, uniques, and common elements
	                temp.addAll(subLists(list, subList));
		            temp.addAll(uniqueLists(list, ignore));
		            temp.addAll(uniqueLists(subList, listSet));
	            }

	            // Iterate with a new sub-list
	            subLists = temp;
	        }
        }

        return subLists;
	}

	/**
	 * Get all the sub-lists of length > 1, which contain only
	 * elements not in the ignore set.
	 *
	 * @param a              First list
	 * @param ignore        A set of elements to ignore
	 * @return the list of all the sub-lists of length > 1,
	 *         which contain only elements not in the ignore set.
	 */
	private static List uniqueLists( List a, Set ignore )
	{
		ArrayList lists = new ArrayList();

		int start = 0;

		for ( int i = 0; i < a.size(); i++ )
		{
			if ( ignore.contains(a.get(i)) )
			{
				// Include the list as long as length is greater than 1
				if ( (i - start) > 1 ) lists.add(a.subList(start,i));

				// Move on to the next sub-list
				start = i + 1;
			}
		}

		// If sub-last wasn't interrupted above, use it as well
		if ( (a.size() - start) > 1 ) lists.add(a.subList(start,a.size()));

		return lists;
	}

	/**
	 * Find all the longest sub-lists present in both lists.
	 *
	 * @param a
	 *            First list
	 * @param b
	 *            Second list
	 * @return the list of sub-lists common to both lists
	 */
	private static List subLists( List a, List b )
	{
        ArrayList subLists = new ArrayList();

		for (int i = 0; i < a.size(); i++) {
			Object element = a.get(i);
            for (int j = 0; j < b.size(); j++) {
				if (element.equals(b.get(j))) {
					// Found an common element, start at the next elements
					int iEnd = i + 1;
					int jEnd = j + 1;

					// Increment until the element in a and b are not equal
					while ((iEnd < a.size()) && (jEnd < b.size()) &&
							a.get(iEnd).equals(b.get(jEnd))) {
						iEnd++;
						jEnd++;
					}

					// Don't store sub-units of element - 1
					if ((iEnd - i) > 1) subLists.add(a.subList(i, iEnd));

					// Increment i accordingly for the next iteration
					i = iEnd - 1;

					break;
				}
			}
		}

		return subLists;
	}
}
