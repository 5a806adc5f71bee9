package com.renrevia.retrieve.newIndex;

import com.renrevia.excerpt.ExcerptException;
import com.renrevia.find.FindObject;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.revision.RevisionedService;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.List;

/**
 * Facade over the per-collection data stores: collection name and id lookup, index entry lookup by
 * token, stem, concept, block, open class and navigation id, document counts for tf.idf, and
 * reload and maintenance hooks.
 */
public interface UnstructuredDataService extends RevisionedService, ServiceLifecycle
{

	/**
	 * Get CollectionDataStore for collection name.
     *
	 * @param collectionName  Name of the collection for which the service is requested.
	 * @return The requested <code>CollectionDataStore</code>.
	 * @throws UnstructuredDataException On failure to get CollectionDataStore.
	 */
	public CollectionDataStore getCollectionDataStore(String collectionName)
		throws UnstructuredDataException;

	/**
	 * Get CollectionDataStore for collection id.
     *
	 * @param collectionId	ID of the collection for which the service is requested.
	 * @return The requested <code>CollectionDataStore</code>.
	 * @throws UnstructuredDataException On failure to get CollectionDataStore.
	 */
	public CollectionDataStore getCollectionDataStore(int collectionId)
		throws UnstructuredDataException;

	/**
	 * Get an appropriate CollectionDataStoreFinder for a boolean
	 * search in the given collection.
	 *
	 * @param collectionId Collection to search.
	 *
	 * @return A CollectionDataStoreFinder enabled for a boolean search.
	 */
	public CollectionDataStoreFinder getCDSFinder(int collectionId)
		throws UnstructuredDataException;

	/**
	 * Get an appropriate CollectionDataStoreFinder for a boolean
	 * search in the given collection.
	 *
	 * @param collectionId Collection to search.
     * @param maxReservedDocs The number of reserved documents.
	 *
	 * @return A CollectionDataStoreFinder enabled for a boolean search.
	 */
	public CollectionDataStoreFinder getCDSFinder(int collectionId,
		int maxReservedDocs) throws UnstructuredDataException;

	/**
	 * Look up the collection name for the given collection ID.
	 */
	public String getCollectionName(int collectionId);

	/**
	 * Look up the collection ID for the given collection name.  If
	 * the name is not valid, then return -1.
	 */
	public int getCollectionId(String name);

	/**
	 * Return a list of all the collection names.
	 */
	public List getAllCollectionNames();
	
	/**
	 * Return a list of all the unstructured collection names.
	 */
	public List getAllUnstructuredCollectionNames();


	/**
	 * Configure the UDS for which unstructured collections to use across queries.
	 */
	public void setUnstructuredCollectionNamesFilter(List collectionNames);

	/**
	 * Return the configured filter of unstructured collection names.
	 */
	public List getUnstructuredCollectionNamesFilter();


	/**
	 * Return an embedded content data structure for the specified document and section.
	 */
	public List getEmbeddedContent(
		int localDocId, int startPos, int endPos, 
		int blockId, String urlBase) 
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Return an array of encoded token information for the specified position range.
	 */
	public int[] getEncodedTokensIDs(int localDocId, int startPos, int endPos, 
		int blockID)
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Same as the four-argument form, with a URL base passed through for the positions being read.
	 */
	public int[] getEncodedTokensIDs(int localDocId, int startPos, int endPos, 
		int blockID, String urlBase) 
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Return an array of tokens and their dispositions (to indicate whitespace 
	 * and capitalization) for the specified position range.
	 */
	public String[] getTokens(int localDocId, int startPos, int endPos, 
		int blockID)
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Same as the four-argument form, with a URL base passed through for the positions being read.
	 */
	public String[] getTokens(int localDocId, int startPos, int endPos, 
		int blockID, String urlBase) 
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Return auxiliary sentence information of the given type.
	 */
	public String getAuxillarySentenceInfo(
		int infoType, int localDocId, int position)
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Block-based variant: addresses the sentence by block id and ordinal position instead of a
	 * single position, and returns a list rather than one string.
	 */
	public List getAuxillarySentenceInfo(
		int infoType, int localDocId, int blockId, int blockOrdinal)
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Return the full stacked title for the given document position.
	 */
	public List getTitleResultHierarchy(int localDocId, int blockId, 
		int blockOrdinalPosition) 
		throws ExcerptException, UnstructuredDataException;

	/** 
	 * Return the URL info for the specified URL block at given position range.
	 * Return an array of URL string entries (URL strings can include embedded blanks).
	 */
	public String getURLInfo(int localDocId, int blockId, 
		int blockOrdinalPosition, int[] historicEntryInfo)
		throws ExcerptException, UnstructuredDataException;

	/**
	 * Return the TokenEntry for the documen frequency of the input token.
	 */
	public EntryLite getTokenEntry(int tokenId, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the TokenEntry for the documen frequency of the input token.  This
	 *  method decodes the token itself.
	 */
	public EntryLite getTokenEntry(String token, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Returns true if the specified token is found in the index for the given document
	 * and block.
	 */
	public boolean existsTokenEntry(int tokenId, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Returns true if the specified token is found in any collection in the index.
	 */
	public boolean existsTokenEntryAnyCollection(int tokenId)
		throws UnstructuredDataException;

	/**
	 * Return the token frequency for the token ID in the given block.
	 */
	public int getTokenFrequencyInCollection(int tokenId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the TokenEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getStemEntry(int tokenId, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the TokenEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getStemEntry(String token, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Returns true if the specified stem is found in the index for the given document
	 * and block.
	 */
	public boolean existsStemEntry(int stemId, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the stem frequency for the stem ID in the given block.
	 */
	public int getStemFrequencyInCollection(int stemId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the ConceptEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getConceptEntry(String concept, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the ConceptEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getConceptEntry(int conceptId, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Returns true if the specified concept is found in the index for the given document
	 * and block.
	 */
	public boolean existsConceptEntry(int conceptId, int localDocId, int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the TokenEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getBlockEntry(String block, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Return the TokenEntry for the documen frequency for the given document in the given block.
	 */
	public EntryLite getBlockEntry(int blockId, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Returns true if a block entry exists for the given document in the given block.
	 */
	public boolean existsBlockEntry(int blockId, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Return the ConceptEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getOpenClassEntry(String oc, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Return the ConceptEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getOpenClassEntry(int ocId, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Returns true if an open class entry exists for the given document.
	 */
	public boolean existsOpenClassEntry(String oc, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Returns true if an open class entry exists for the given document.
	 */
	public boolean existsOpenClassEntry(int ocId, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Return the HierarchyEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getNavigationEntry(String hpath, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Return the HierarchyEntry for the documen frequency for all documents in the given block.
	 */
	public EntryLite getNavigationEntry(int hid, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Returns true if a navigation entry exists for the given document.
	 */
	public boolean existsNavigationEntry(int hid, int localDocId)
		throws UnstructuredDataException;

	/**
	 * Return the document frequency for the token ID, including the base token frequency.  
	 */
	public int getDocumentFrequency(int tokenId)
		throws UnstructuredDataException;

	/**
	 * Return the total number of documents in the UnstructuredRuntime (including 
	 * Deleted and Historic documents).  This is used (with document frequency) to
	 * calculate the inverse document frequency.
	 */
	public int getTotalDocumentCount()
		throws UnstructuredDataException;

	/**
	 * Return the total number of documents in this collection (including this
	 * Deleted and Historic documents).
	 */
	public int getTotalDocumentsInCollection(int blockId)
		throws UnstructuredDataException;

	/**
	 * Return the DocumentStructure for the input security document ID.
	 */
	public DocumentStructure getDocumentStructure(int globalDocId)
		throws UnstructuredDataException;

	/**
	 * Return the DocumentStructure for the input security document ID.
	 */
	public DocumentStructure getDocumentStructure(int blockId, int localDocId)
		throws UnstructuredDataException;

	/** Return the existing document Ids for the specified collection. */
	public int[] getDocumentIds(int blockId)
		throws UnstructuredDataException;

	/**
	 * Check the CollectionData associated with the UnstructuredRuntime, return true
	 * if there are no longer any active documents.
	 */
	public boolean checkForActiveDocuments()
		throws UnstructuredDataException;

	/**
	 * Write new RanksModel data files from the DataCache of the CoreStore. 
	 */
	public boolean writeRankingData()
		throws UnstructuredDataException;

	/**
	 * Do subclass maintenance based on a "sleepy" journal.  Return true if 
	 * subclass maintenance was performed.
	 */
	public boolean doGlobalMaintenance(TaskStatus taskStatus)
    	throws UnstructuredDataException;

	
	/** 
	 * Reloads the service with updated information.
	 * @param em The execution mode to reload in.
	 * @return The newly-reloaded service.
	 * @throws UnstructuredDataException
	 */
	public UnstructuredDataService reload(ExecutionMode em)
		throws UnstructuredDataException;


	/**
	 * Reload data for a specific collection data store.
	 */
	public void reloadCollectionData(String collectionName)
		throws UnstructuredDataException;

	/**
	 * Reload data for a specific collection data store.
	 */
	public void reloadCollectionData(int collectionId)
		throws UnstructuredDataException;

	/**
	 * Set the QueryCache associated with the service.
	 */
	public void setQueryCache(QueryCache queryCache);

	/**
	 * Retrieve the QueryCache associated with the service.
	 */
	public QueryCache getQueryCache();

	/**
	 * Return true if this service has a smart client cache.
	 */
	public boolean doesHaveSCCache();

    /**
     * Length of the document identified by luDocId; the unit is set by the implementation.
     */
    public int getDocumentLength(int luDocId);

	/** General method to return calculated tf.idf value. */
	public double calculateTFIDF(int tid, int luDocId, int tf, int df)
		throws UnstructuredDataException;

	/** Minimum document frequency that defines a base vocabulary term. */
	public int getBaseDFFloor();

	/** Minimum document frequency that defines an entity term. */
	public int getIndustryDFFloor();

    /**
     * Initialises the runtime across all collections; the List overload limits it to the named
     * collections.
     */
    public void initRuntime()
        throws UnstructuredDataException;

    /**
     * Initialises the runtime for only the given collections.
     */
    public void initRuntime(List collections)
        throws UnstructuredDataException;

    // Search on guid, external id and status
    public int getDocIdFromGuid(String guid);
    /**
     * Resolves a document id from an external id, alongside the guid lookup above.
     */
    public int getDocIdFromExtId(String extId);
    /**
     * Tells whether lookups by the kind of key described by the FindObject are enabled.
     */
    public boolean isEnabled(FindObject fObj);
    /**
     * The flags below report which find-by keys (document, guid, external id, status) this service
     * supports.
     */
    public boolean findDocumentEnable();
    public boolean findGuidEnabled();
    public boolean findExtIdEnabled();
    public boolean findStatusEnabled();
}
