package com.renrevia.common;

import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerState;
import com.renrevia.content.DataComponent;
import com.renrevia.content.DocData;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentFetchProfile;
import com.renrevia.content.StartPoint;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionedService;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.Datasource;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * <p><b>Title:</b> Content Store Interface </p>
 * <p><b>Description:</b> Interface to the Content Store</p>
 */
public interface ContentStore extends RevisionedService {

	/**
	 * Get Documents in Collection
	 * @param cc collection config
	 * @return collection of Documents
	 */
	public Collection getContent(CollectionConfig cc) throws ContentStoreException;
	
	/**
	 * Get Documents in Collection
	 * @param collectionName name of collection
	 * @return collection of Documents
	 */
	public Collection getContent(String collectionName) throws ContentStoreException;
	
	/**
	 * Update Document Properties
	 * @param doc Document
	 * @return boolean
	 */
	public boolean updateDocument(CollectionConfig cc,Document doc) throws ContentStoreException;
	/**
	 * Each operation comes in overloads that name the collection by config, by name or by
	 * CollectionInfo.
	 */
	public boolean updateDocument(String collectionName,Document doc) throws ContentStoreException;
	
	public boolean updateDocument(CollectionInfo ci,Document doc) throws ContentStoreException;
	
	/**
	 * Only this overload takes no collection argument.
	 */
	public boolean updateDocument(Document doc) throws ContentStoreException;
	
	/**
	 * Get document data for identified collection and id.
	 * @param cc
	 * @param documentId
	 * @return Document
	 */
	public Document getDocument(CollectionConfig cc,String documentId) throws ContentStoreException;
	public Document getDocument(String collectionName, String documentId) throws ContentStoreException;
	public Document getDocument(CollectionInfo collectionInfo, String documentId) throws ContentStoreException;
	
	/**
	 * Overload with an extra xml string.
	 */
	public Document getDocument(CollectionConfig cc, String documentId, String xml) throws ContentStoreException;
	
	/**
	 * The getDocumentData overloads take the same arguments as getDocument.
	 */
	public Document getDocumentData(CollectionConfig cc, String documentId) throws ContentStoreException;
	public Document getDocumentData(String collectionName, String documentId) throws ContentStoreException;
	public Document getDocumentData(CollectionInfo collectionInfo, String documentId) throws ContentStoreException;
	
	/**
	 * Get document for identified collection and id.
	 * @param collectionName
	 * @param documentId
	 * @return Document
	 */
	public Document getDocument(String collectionName, int documentId) throws ContentStoreException;
	/**
	 * Document looked up by numeric id, unlike the overloads above that take the id as a string.
	 */
	public Document getDocument(CollectionInfo collectionInfo, int documentId) throws ContentStoreException;
	
	/**
	 * Gives you the id of a document in a collection, given its unique identifier
	 * @param collectionInfo
	 * @param uniqueIdentifier
	 * @return
	 * @throws ContentStoreException
	 */
	public int getDocumentId(CollectionInfo collectionInfo, String uniqueIdentifier) throws ContentStoreException;

	/**
	 * Create new collection
	 * @param info collection info
	 * @return CollectionInfo
	 * @throws ContentStoreException
	 */
	public CollectionInfo createCollection(CollectionInfo info) throws ContentStoreException;
	
	/**
	 * Create new collection
	 * @param collectionName name of collection
	 * @return CollectionInfo
	 * @throws ContentStoreException
	 */
	public CollectionInfo createCollection(String collectionName) throws ContentStoreException;

	/**
	 * Creates a collection from its config.
	 */
	public CollectionInfo createCollection(CollectionConfig config) throws ContentStoreException;
	
	/**
	 * Get a collection
	 * @param collectionProps
	 * @return CollectionInfo
	 * @throws ContentStoreException
	 */
	public CollectionInfo getCollection(CollectionConfig collectionProps) throws ContentStoreException;
	
	/**
	 * Get a collection
	 * @param collectionName
	 * @return CollectionInfo
	 * @throws ContentStoreException
	 */
	public CollectionInfo getCollection(String collectionName) throws ContentStoreException;

	/**
	 * Get a collection name
	 * @param collectionId
	 * @return String
	 * @throws ContentStoreException
	 */
	public String getCollectionName(int collectionId) throws ContentStoreException;
	
	/**
	 * Check for existence of collection.
	 * Create if not found.
	 * @param cc
	 * @return CollectionInfo
	 * @throws ContentStoreException
	 */
	public CollectionInfo assureCollection(CollectionConfig cc) throws ContentStoreException;
	/**
	 * By name: returns the collection, creating it first when it does not exist.
	 */
	public CollectionInfo assureCollection(String collectionName) throws ContentStoreException;
	
	/**
	 * Baseline a collection
	 * @param cc
	 */
	public void baselineCollection(CollectionConfig cc) throws ContentStoreException;
	/**
	 * Baselines a collection given its info.
	 */
	public void baselineCollection(CollectionInfo col) throws ContentStoreException;
	
	
	/**
	 * Update Collection Properties
	 * @param cc
	 * @return boolean
	 */
	public boolean updateCollection(CollectionConfig cc) throws ContentStoreException;
	/**
	 * Updates properties from a CollectionInfo; returns a boolean like the config overload.
	 */
	public boolean updateCollection(CollectionInfo col) throws ContentStoreException;
	
	
	/**
	 * Clears the results and originals tables.
	 * @param cc
	 * @return
	 * @throws ContentStoreException
	 */
	public CollectionInfo resetCollection(CollectionConfig cc) throws ContentStoreException;
	/**
	 * Reset by name or by info; clears the results and originals tables like the config overload.
	 */
	public CollectionInfo resetCollection(String collectionName) throws ContentStoreException;
	public CollectionInfo resetCollection(CollectionInfo collectionInfo) throws ContentStoreException;

	/**
	 * Get Collection Size
	 * @param cc
	 * @return int
	 */
	public int getCollectionSize(CollectionConfig cc) throws ContentStoreException;
	
	/**
	 * Get Collection Size
	 * @param collectionName collectionName
	 * @return int
	 */
	public int getCollectionSize(String collectionName) throws ContentStoreException;
	
	/**
	 * Get Collection Size
	 * @param ci collectionInfo
	 * @return int
	 */
	public int getCollectionSize(CollectionInfo ci) throws ContentStoreException;
	
	/**
	 * Get Accepted Count
	 * @param cc
	 * @return int
	 */
	public int getAcceptedCount(CollectionConfig cc) throws ContentStoreException;
	
	/**
	 * Get Accepted Count
	 * @param collectionName collectionName
	 * @return int
	 */
	public int getAcceptedCount(String collectionName) throws ContentStoreException;
	
	/**
	 * Get Accepted Count
	 * @param ci collectionInfo
	 * @return int
	 */
	public int getAcceptedCount(CollectionInfo ci) throws ContentStoreException;
	
	/**
	 * Get All documents in Collection
	 * @param collectionName name of collection
	 * @return collection of Documents
	 */
	public Collection getAllDocuments(String collectionName) throws ContentStoreException;
	/**
	 * Every document in the collection named by the config.
	 */
	public Collection getAllDocuments(CollectionConfig cc) throws ContentStoreException;
	
	/**
	 * Get Accepted Unprepped documents in Collection as
	 * iterator of Document objects.
	 * @param collectionName name of collection
	 * @return collection of Documents
	 */
	public Collection getAcceptedUnpreppedDocuments(String collectionName) throws ContentStoreException;
	/**
	 * Accepted documents not yet prepped, with the collection named by info or config.
	 */
	public Collection getAcceptedUnpreppedDocuments(CollectionInfo collectionInfo) throws ContentStoreException;
	public Collection getAcceptedUnpreppedDocuments(CollectionConfig cc) throws ContentStoreException;
	
	/**
	 * Get Accepted Unprepped documents in Collection as
	 * iterator of Document objects.
	 * @param collectionName name of collection
	 * @param startIndex index of first element desired
	 * @param count max desired count of result elements
	 * @return collection of Documents
	 */
	public Collection getAcceptedUnpreppedDocuments(String collectionName, int startIndex, int count) throws ContentStoreException;
	/**
	 * Paged form: startIndex is the first element wanted and count the most elements returned.
	 */
	public Collection getAcceptedUnpreppedDocuments(CollectionInfo collectionInfo, int startIndex, int count) throws ContentStoreException;
	public Collection getAcceptedUnpreppedDocuments(CollectionConfig cc, int startIndex, int count) throws ContentStoreException;

	/**
	 * Get the start points for the crawler looking at its start points
	 * @param conf
	 * @return List
	 * @throws ContentStoreException
	 */
	public List getStartPoints(CrawlerConfig conf) throws ContentStoreException, SQLException;
	
	/**
	 * Get the start points for the crawler
	 * @param collectionName
	 * @return List of start points
	 * @throws ContentStoreException
	 */
	public List getStartPoints(String collectionName) throws ContentStoreException, SQLException;
	
	/**
	 * Get the start points for the crawler
	 * @param collectionInfo
	 * @return List of start points
	 * @throws ContentStoreException
	 */
	public List getStartPoints(CollectionInfo collectionInfo) throws ContentStoreException, SQLException;
	
	/**
	 * Remove Original records from collection using start point list to
	 * determine their limits.
	 * @param startPoints
	 * @throws ContentStoreException
	 */
	public void resetByStartPoints(CrawlerConfig conf, List startPoints) throws ContentStoreException, SQLException;
	
	/**
	 * Remove Original records from collection using start point list to
	 * determine their limits.
	 * @param startPoints
	 * @throws ContentStoreException
	 */
	public void resetByStartPoints(String collectionName, List startPoints) throws ContentStoreException, SQLException;
	
	/**
	 * Remove Original records from collection using start point list to
	 * determine their limits.
	 * @param startPoints
	 * @throws ContentStoreException
	 */
	public void resetByStartPoints(CollectionInfo collectionInfo, List startPoints) throws ContentStoreException, SQLException;
	
	/**
	 * How many documents to we actually _WILL_ delete in a crawl?
	 * @param ccfg
	 * @param startPoints
	 * @return
	 * @throws ContentStoreException
	 * @throws SQLException
	 */
	public int toDeleteDocCount(CrawlerConfig ccfg, List startPoints) throws ContentStoreException, SQLException;
	
	/**
	 * 
	 * @param crawlerConfig
	 * @param startPoints
	 * @return
	 * @throws ContentStoreException
	 */
	public int getActiveCountByStartPoints(CrawlerConfig crawlerConfig, List startPoints) throws ContentStoreException, SQLException;
	
	/**
	 * 
	 * @param collectionInfo
	 * @param startPoints
	 * @return
	 * @throws ContentStoreException
	 */
	public int getActiveCountByStartPoints(CollectionInfo collectionInfo, List startPoints) throws ContentStoreException, SQLException;

	/**
	 * Set the start points of the crawler
	 * @param conf
	 * @param startPoints
	 * @return
	 * @throws ContentStoreException
	 * @throws SQLException
	 */
	public List setStartPoints(CrawlerConfig conf, List startPoints) throws ContentStoreException, SQLException;

	/**
	 * Set the start points that don't already exist and
	 * return the list of those that could not be added.
	 * @param collectionName
	 * @param startPoints
	 * @return List
	 * @throws ContentStoreException
	 */
	public List setStartPoints(String collectionName, List startPoints) throws ContentStoreException, SQLException;
	
	/**
	 * Set the start points that don't already exist and
	 * return the list of those that could not be added.
	 * @param collectionInfo
	 * @param startPoints
	 * @return List
	 * @throws ContentStoreException
	 */
	public List setStartPoints(CollectionInfo collectionInfo, List startPoints) throws ContentStoreException, SQLException;
	     
	/**
	 * The latest modification date of any record
	 * @param collectionName
	 * @return
	 */
	public Timestamp getMostRecentModificationTime(String collectionName) throws ContentStoreException;
	/**
	 * Latest modification time of any record, with the collection given by config.
	 */
	public Timestamp getMostRecentModificationTime(CollectionConfig cc) throws ContentStoreException;

	/**
	 * Get Deleted Document data
	 * @param String collectionName
	 * @return collection of Document data pairs
	 */
	public Collection getDeletedDocuments(String collectionName) throws ContentStoreException;
	/**
	 * Deleted documents, optionally paged from startIndex with at most count results.
	 */
	public Collection getDeletedDocuments(String collectionName, int startIndex) throws ContentStoreException;
	public Collection getDeletedDocuments(String collectionName, int startIndex, int count) throws ContentStoreException;
	public Collection getDeletedDocuments(CollectionConfig cc) throws ContentStoreException;
	public Collection getDeletedDocuments(CollectionConfig cc, int startIndex, int count) throws ContentStoreException;
	
	/**
	 * Get Accepted Document data
	 * @param String collectionName
	 * @return collection of Document data pairs
	 */
	public Collection getAcceptedDocuments(String collectionName) throws ContentStoreException;
	public Collection getAcceptedDocuments(CollectionConfig cc) throws ContentStoreException;
	/**
	 * Accepted documents limited to the given start point.
	 */
	public Collection getAcceptedDocuments(String collectionName, StartPoint startPoint) throws ContentStoreException;
	public Collection getAcceptedDocuments(CrawlerConfig cc, StartPoint startPoint) throws ContentStoreException;
	/**
	 * The getOldDocuments methods also take a start point.
	 */
	public Collection getOldDocuments(String collectionName, StartPoint startPoint) throws ContentStoreException;
	public Collection getOldDocuments(CrawlerConfig cc, StartPoint startPoint) throws ContentStoreException;
	
	/**
	 * Get range of Accepted Document data
	 * @param String collectionName
	 * @param int startIndex
	 * @param int count
	 * @return collection of Document data pairs
	 */
	public Collection getAcceptedDocuments(String collectionName, int startIndex, int count) throws ContentStoreException;
	
	/**
	 * Get range of Accepted Document data, max of count
	 * @param String collectionName
	 * @param int startIndex
	 * @return collection of Document data pairs
	 */
	public Collection getAcceptedDocuments(String collectionName, int startIndex) throws ContentStoreException;

	/**
	 * Get Crawler State
	 * @param cc
	 * @return CrawlerState
	 * @throws ContentStoreException
	 */
	public CrawlerState getCrawlerState(CollectionConfig cc) throws ContentStoreException;
	

	/**
	 * Set Crawler State
	 * @param state
	 * @param cc
	 * @throws ContentStoreException
	 */
	public void setCrawlerState(CrawlerState state, CollectionConfig cc) throws ContentStoreException;
	
	/**
	 * Calculate document rankings
	 *
	 */
	public Document[] calculateRankings() throws ContentStoreException;
	
	/**
	 * Write document rankings to output stream
	 * @param mode
	 * @param out
	 */
	public void writeRankings(String mode, DataOutputStream out) throws ContentStoreException;

	/**
	 * Commits pending store changes; rollback discards them.
	 */
	public void commit() throws ContentStoreException;
	
	public void rollback() throws ContentStoreException;
	
	/**
	 * Clears cached statements.
	 */
	public void clearCacheStatements() throws ContentStoreException;
	
	/**
	 * Calculate Crawler statistics for CollectionInfo object
	 * @param collectionInfo
	 * @return collectionInfo
	 */
	public CollectionInfo populateCrawlerCollectionStatistics(CollectionInfo collectionInfo) throws ContentStoreException;
	
	
	/**
	 * Calculate Preprocessor statistics for CollectionInfo object
	 * @param collectionInfo
	 * @return collectionInfo
	 */
	public CollectionInfo populatePreprocessorCollectionStatistics(CollectionInfo collectionInfo) throws ContentStoreException;

	/**
	 * Indexer statistics are computed for the document id range from firstId to lastId.
	 */
	public CollectionInfo populateIndexerCollectionStatistics(CollectionInfo collectionInfo, int firstId, int lastId) throws ContentStoreException;
	
	/**
	 * The evaluate methods write to the given PrintWriter and return a boolean; the crawler form
	 * also takes the task status.
	 */
	public boolean evaluateCrawlerStatistics(CollectionInfo collectionInfo, PrintWriter printWriter, TaskStatus ts) throws ContentStoreException;
	
	public boolean evaluateIndexerStatistics(CollectionInfo collectionInfo, PrintWriter printWriter) throws ContentStoreException;
	
	public boolean evaluatePreprocessorStatistics(CollectionInfo collectionInfo, PrintWriter printWriter) throws ContentStoreException;
	
	public void assureState(CollectionInfo ci, boolean status, String operation) throws ContentStoreException;
	
	/**
	 * Like the overload above, with an added skip_reset flag.
	 */
	public void assureState(CollectionInfo ci,boolean activeLag,String operation, boolean skip_reset) throws ContentStoreException;
	
	/**
	 * @param ts
	 * @param eligibleCollections
	 */
	public void analyticsUpdate(TaskStatus ts, CollectionConfig[] eligibleCollections)throws ContentStoreException;
	
	/**
	 * 
	 * @param collectionInfo
	 * @throws ContentStoreException
	 */	
	public void markChildDocumentsAsDeleted(CollectionInfo collectionInfo, Document doc) throws ContentStoreException;
	
	/**
	 * 
	 * @param collectionConfig
	 * @throws ContentStoreException
	 */
	public void markChildDocumentsAsDeleted(CollectionConfig collectionConfig, Document doc) throws ContentStoreException;
	
	/**
	 * @param doc
	 * @param dfp
	 * @return
	 * @throws ContentStoreException
	 */
	public DocData getDocumentData(Document doc, DocumentFetchProfile dfp) throws ContentStoreException;
	
	/**
	 * Throws TransportException rather than ContentStoreException.
	 */
	public void rundown() throws TransportException;

    /**
     * Returns the datasource behind the store.
     */
    public Datasource getDatasource();
    
    /**
     * Set attributes for a document
     * @param document Document that has had attributes added
     * @throws ContentStoreException
     */
    public void setAttributes(Document document) throws SQLException, ContentStoreException;
    
    /**
     * Sets supertitles for a document; may throw SQLException.
     */
    public void setSupertitles(Document document) throws SQLException, ContentStoreException;
    
    public int getLastDocumentId(CollectionInfo ci) throws ContentStoreException;
    
    public int getDeletedDocumentCount(CollectionInfo collectionInfo) throws ContentStoreException;
    
    /**
     * Counts document data for one component.
     */
    public int getDocumentDataCount(CollectionInfo collectionInfo, DataComponent component) throws ContentStoreException;
    
    public List getCollectionNames() throws ContentStoreException;
    
    public List getCollectionInfos() throws ContentStoreException;
}
