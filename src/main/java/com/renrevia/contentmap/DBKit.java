/*
 * Reads collection and document data for the content map from the configured collections, the
 * content store and the unstructured data service, and turns it into CollectionIdCard, IdCard and
 * ContentDoc objects. All methods are static, and the store, the map behind getSourceType and both
 * type lists are cached in static fields on first use. IDs from getCollections resolve through
 * getCollectionNameByID when getDocsForCollection fetches documents, which
 * setIndexStatusForCollection then flags as indexed. Most failures go to
 * Kit.handleProgramException and give empty or partial results.
 */
package com.renrevia.contentmap;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.CollectionStatistic;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.IQEnum;
import com.renrevia.util.IntHashList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.util.StringKit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements ILogConstants to reach log levels such as LOG_FATAL without qualification.
 */
public class DBKit implements ILogConstants {
    
    /**
     * Lazily filled by getContentDB; null until the first call.
     */
    private static ContentDB sContentDB = null;
    private static ContentStore sContent = null;

    /**
     * Built once by getCSTypes and getDocTypes and then returned as the same list to every caller.
     */
    private static List sCSTypeList = null;
    private static List sDocTypeList = null;
    
    static ContentDB getContentDB(){
        if (sContentDB == null){
            sContentDB = ContentDB.getInstance();
        }
        return sContentDB;
    }
    
    /**
     * If the first lookup throws, the exception propagates and the cache stays null, so the next
     * call tries again.
     */
    static ContentStore getContent() throws ContentStoreException {
        if (sContent == null) {
            sContent = Execution.context().content();
        }
        return sContent;
    }
    
    /**
     * Collection names are the keys of the configured-collections map, in that map's key order;
     * the map is re-read on each call, unlike the copy cached for getSourceType.
     */
    public static List getCollectionNames(){
        Map configuredCollections = null;
        try {
            configuredCollections = CollectionUtils.getConfiguredCollectionsMap();
        } catch (ConfigException ex) {
            Execution.context().log().event(LOG_FATAL, "Error getting configured collections: " + ex.getMessage());
            ex.printStackTrace();
            // On a config failure the error is logged as fatal and the shared empty list is
            // returned, so callers see no collections instead of an exception.
            return Collections.EMPTY_LIST;
        }
        
        ArrayList collectionNameList = new ArrayList();
        
        Iterator it = configuredCollections.keySet().iterator();
        while (it.hasNext()) {
            collectionNameList.add(it.next());
        }
        
        return collectionNameList;
    }
    
    /**
     * Builds one CollectionIdCard per configured name. A collection found in the store gets its
     * real ID and NUM_TOTAL_DOCS count; one missing from the store, or with a null CollectionInfo,
     * gets a negative ID and a count of -1.
     */
    public static synchronized List getCollections() {
        ArrayList collectionList = new ArrayList(10);
        
        try {
            List dbCollectionNames = getContent().getCollectionNames();
            List collectionNames = getCollectionNames();
            if (collectionNames != null) {
                int collectionID = 0;
                int docCount = -1;
                int sourceType;
                // Counts collections without store data so each gets a distinct negative ID: with
                // configured names a, b, c and only b in the store, a gets -1, b its real ID and c
                // gets -2.
                int uncrawledCollectionCount = 0;
                
                Iterator i = collectionNames.iterator();
                while (i.hasNext()) {
                    String collectionName = (String) i.next();
                    
                    sourceType = getSourceType(collectionName);
                    
                    if (dbCollectionNames.contains(collectionName)){
                        CollectionInfo collectionInfo = getContent().getCollection(collectionName);
                        if (collectionInfo != null){
                            collectionID = collectionInfo.getId();
                            docCount = collectionInfo.getStatistic(CollectionStatistic.NUM_TOTAL_DOCS);
                        } else {
                            uncrawledCollectionCount++;
                            collectionID = -uncrawledCollectionCount;
                            docCount = -1;
                        }
                    } else {
                        uncrawledCollectionCount++;
                        collectionID = -uncrawledCollectionCount;
                        docCount = -1;
                    }
                    
                    collectionList.add(new CollectionIdCard(collectionID, collectionName, sourceType, docCount));
                }
            }
            
        } catch (Exception ex) {
            // Any failure, including from getContent, goes to Kit.handleProgramException and the
            // cards built so far are returned, so the list may be partial or empty.
            Kit.handleProgramException(ex);
        }
        
        return collectionList;
    }
    
    /**
     * Configured-collections map cached for getSourceType; stays null while loading fails, so each
     * later call retries the load.
     */
    private static Map sCollectionMap = null;
    
    /**
     * Maps the collection's crawler type to a CollectionIdCard constant; UNKNOWN_TYPE results when
     * the map can't load, the name isn't configured, the type is none of the five checked, or
     * reading the crawler throws.
     */
    public static int getSourceType(String pCollectionName){
        
        int sourceTypeID = CollectionIdCard.UNKNOWN_TYPE;
        
        if (sCollectionMap == null){
            try {
                sCollectionMap = CollectionUtils.getConfiguredCollectionsMap();
            } catch (Exception ex) {
                Kit.handleProgramException(ex);
            }
        }
        
        if (sCollectionMap != null){
            
            CrawlerConfig cc = (CrawlerConfig) sCollectionMap.get(pCollectionName);
            ContentSourceType sourceType = null;
            if (cc != null) {
                try {
                    sourceType = cc.getCrawler().getType();
                    if (sourceType == ContentSourceType.HTTP) {
                        sourceTypeID = CollectionIdCard.HTTP_TYPE;
                    } else if (sourceType == ContentSourceType.FILE) {
                        sourceTypeID = CollectionIdCard.FILE_TYPE;
                    } else if (sourceType == ContentSourceType.DB) {
                        sourceTypeID = CollectionIdCard.DATABASE_TYPE;
                    } else if (sourceType == ContentSourceType.SIEBEL) {
                        sourceTypeID = CollectionIdCard.SIEBEL_TYPE;
                    } else if (sourceType == ContentSourceType.IM) {
                        sourceTypeID = CollectionIdCard.IM_TYPE;
                    }
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        }
        return sourceTypeID;
        
    }
    
    /**
     * Converts every ContentSourceType instance into an IdCard of its ID and name on the first
     * call; later calls return the cached list without re-reading the enumeration.
     */
    public static List getCSTypes() {
        if (sCSTypeList == null) {
            ArrayList csTypeList = new ArrayList(10);
            List csTypes = IQEnum.getInstances(ContentSourceType.class);
            if (csTypeList != null){
                Iterator i = csTypes.iterator();
                while (i.hasNext()){
                    ContentSourceType csType = (ContentSourceType) i.next();
                    csTypeList.add(new IdCard(csType.getId(), csType.getName()));
                }
            }
            sCSTypeList = csTypeList;
        }
        return sCSTypeList;
    }
    
    /**
     * Same one-time caching as getCSTypes, built from the DocumentType instances.
     */
    public static List getDocTypes() {
        if (sDocTypeList == null) {
            ArrayList docTypeList = new ArrayList(10);
            List docTypes = IQEnum.getInstances(DocumentType.class);
            if (docTypeList != null){
                Iterator i = docTypes.iterator();
                while (i.hasNext()){
                    DocumentType docType = (DocumentType) i.next();
                    docTypeList.add(new IdCard(docType.getId(), docType.getName()));
                }
            }
            sDocTypeList = docTypeList;
        }
        return sDocTypeList;
    }
    
    /**
     * Rebuilds the whole collection list through getCollections on every call and returns the
     * first matching name, or null; negative IDs also match collections without store data.
     */
    public static String getCollectionNameByID(int pCollectionID) {
        String collectionName = null;
        List collectionIdList = getCollections();
        
        if (collectionIdList != null) {
            Iterator i = collectionIdList.iterator();
            IdCard collectionIdCard;
            while (i.hasNext()) {
                collectionIdCard = (IdCard) i.next();
                if (collectionIdCard.getID() == pCollectionID) {
                    collectionName = collectionIdCard.getName();
                    break;
                }
            }
        }
        return collectionName;
    }
    
    /**
     * Linear search of the cached content-source type list; null when no ID matches.
     */
    public static String getCSTypeNameByID(int pCSTypeID) {
        String csTypeName = null;
        
        List csIdList = getCSTypes();
        if (csIdList != null) {
            Iterator i = csIdList.iterator();
            IdCard csIdCard;
            while (i.hasNext()) {
                csIdCard = (IdCard) i.next();
                if (csIdCard.getID() == pCSTypeID) {
                    csTypeName = csIdCard.getName();
                    break;
                }
            }
        }
        return csTypeName;
    }
    
    public static String getDocTypeNameByID(int pDocTypeID) {
        String docTypeName = null;
        
        List docIdList = getDocTypes();
        if (docIdList != null) {
            Iterator i = docIdList.iterator();
            IdCard docIdCard;
            while (i.hasNext()) {
                docIdCard = (IdCard) i.next();
                if (docIdCard.getID() == pDocTypeID) {
                    docTypeName = docIdCard.getName();
                    break;
                }
            }
        }
        return docTypeName;
    }
    
    /**
     * Returns an empty list for a negative ID, which getCollections gives to collections without
     * store data, so the store isn't queried for them.
     */
    public static List getDocsForCollection(int pCollectionID) {
        ArrayList docList = new ArrayList();
        
        if (pCollectionID >= 0){
            try {
                // The name is resolved from the ID first; the store's content for that name
                // becomes one ContentDoc per Document, and the finished list is sorted with
                // StringKit.sortIgnoringCase.
                Collection content = getContent().getContent(getCollectionNameByID(pCollectionID));
                if (content != null){
                    Iterator i = content.iterator();
                    while (i.hasNext()){
                        Document document = (Document) i.next();
                        int docID = document.getDocId();
                        int docTypeID = document.getDocType().getId();
                        int csTypeID = document.getCSType().getId();
                        String fetchURL = document.getFetchURL();
                        String displayURL = document.getDisplayURL();
                        String crawlRuleInfo = document.getCrawlRuleInfo();
                        
                        // Checksum is boxed as a Long, the key type IContentMapModel uses to group
                        // duplicates.
                        Long checksum = new Long(document.getChecksum());
                        int statusCode = document.getStatusCode();
                        int docSize = document.getDocSizeK();
                        boolean rejected = !document.isIndexingAllowed();
                        
                        String prepEventID = document.getPrepEventId();
                        
                        docList.add(new ContentDoc(docID, pCollectionID, docTypeID, csTypeID, checksum, statusCode, docSize, 
                                fetchURL, displayURL, crawlRuleInfo, prepEventID, rejected));
                    }
                    
                    // sort doc list
                    StringKit.sortIgnoringCase(docList);
                }
            } catch (Exception ex) {
                // On any failure the documents collected so far are returned, unsorted if the
                // failure came before the sort.
                Kit.handleProgramException(ex);
            }
        }
        
        return docList;
    }
    
    /**
     * Only ever sets the indexed flag to true, for documents whose ID the data service lists for
     * this collection; others keep their earlier flag, and negative IDs are skipped.
     */
    public static void setIndexStatusForCollection(int pCollectionID, List pDocList)
    {
        if (pCollectionID >= 0) {
             try {
                UnstructuredDataService uds = Execution.context().getUDS();
                if (uds != null){
                    try {
                        int[] indexedDocs = Execution.context().getUDS().getDocumentIds(pCollectionID);
                        if (indexedDocs != null && pDocList != null) {
                            // Indexed IDs go into an IntHashList so each check is a contains
                            // lookup: with indexed IDs 3 and 7 and documents 3, 5, 7, documents 3
                            // and 7 are flagged.
                            IntHashList indexedDocIdList = new IntHashList(indexedDocs.length);
                            indexedDocIdList.addAll(indexedDocs);

                            Iterator docIter = pDocList.iterator();
                            while (docIter.hasNext()) {
                                ContentDoc document = (ContentDoc) docIter.next();
                                int docID = document.getID();
                                if (indexedDocIdList.contains(docID)) {
                                    document.setIsIndexed(true);
                                }
                            }
                        }

                    } catch (Exception ex) {
                        // ignore
                    }
                } else {
                	
                	// Without a data service nothing is flagged and a fatal event is logged;
                	// errors inside the inner try are ignored, leaving documents unflagged.
                	Execution.context().log().event(LOG_FATAL, "Error getting indexed status for collections: UDS = null");
                }
            } catch (Exception ex) {
                // Failures outside the inner try, such as getting the execution context, go to
                // Kit.handleProgramException.
                Kit.handleProgramException(ex);
            }
        }
    }    
}
