/*
 * Supplies an UnstructuredDataService that holds no data and no state;
 * UDServiceManager.newSynchInstance hands out a new one on each call. Most index, document,
 * excerpt, runtime-initialization and maintenance calls throw UnstructuredDataException. The
 * collection name and id lookups throw RuntimeException instead. Flags, caches, reloads, shutdown
 * and a few scoring and id helpers answer with fixed values or do nothing, so calling them never
 * fails. getBundleFilter is the only member that reaches other code, and it delegates to
 * ContentFileStorage. No member depends on another, so calls may come in any order.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.excerpt.ExcerptException;
import com.renrevia.find.FindObject;
import com.renrevia.infra.Context;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.FileFilter;
import java.util.List;

public class SynchUDS implements UnstructuredDataService {

	static {
		new String("$Id: SynchUDS.java 47476 2013-01-18 13:15:49Z author.one@mail.example $");
	}

    /**
     * This lookup by name, the lookup by id and both CDS finder lookups below throw
     * UnstructuredDataException for every argument. A caller never receives a CollectionDataStore
     * or finder from this service and must be ready to handle the exception.
     */
    public CollectionDataStore getCollectionDataStore(String collectionName) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    /**
     * The list is discarded, so a later getUnstructuredCollectionNamesFilter still returns null
     * whatever was set here, including an empty list.
     */
    public void setUnstructuredCollectionNamesFilter(List names) {
    	// do nothing
    }
    
    /**
     * Always null, never an empty list, so callers that iterate the filter must check for null
     * first.
     */
    public List getUnstructuredCollectionNamesFilter() {
    	return null;
    }


    public CollectionDataStore getCollectionDataStore(int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public CollectionDataStoreFinder getCDSFinder(int uniqueDocId) throws UnstructuredDataException{
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public CollectionDataStoreFinder getCDSFinder(int collectionId, int docId) throws UnstructuredDataException{
    	throw new UnstructuredDataException("Method not implemented!");
    }

    /**
     * These name and id lookups declare no checked exception, so they throw RuntimeException
     * instead. A handler that catches only UnstructuredDataException will not catch it; the same
     * holds for getCollectionId and both collection name lists below.
     */
    public String getCollectionName(int collectionId) {
        throw new RuntimeException("Method not implemented!");
    }
    
    public int getCollectionId(String collectionName) {
    	throw new RuntimeException("Method not implemented!");

    }
    
    public List getAllCollectionNames() {
    	throw new RuntimeException("Method not implemented!");
    }
    
    public List getAllUnstructuredCollectionNames() {
    	throw new RuntimeException("Method not implemented!");            
    }
    
    /**
     * Every excerpt accessor from here through getURLInfo throws UnstructuredDataException before
     * looking at its arguments. Offsets, ranges and schemaName are never checked, so a reversed or
     * negative range fails the same way as a valid one.
     */
    public List getEmbeddedContent(int collectionId, int docid, int beginOffset, int endOffset, String purpose) throws ExcerptException,
                UnstructuredDataException {
            throw new UnstructuredDataException("Method not implemented!");
        }
    
    
    public int[] getEncodedTokensIDs(int collectionId, int docId, int startOffset, int endOffset)throws ExcerptException, UnstructuredDataException{    
    	throw new UnstructuredDataException("Method not implemented!");    
    }

    public int[] getEncodedTokensIDs(int collectionId, int docid, int startOffset, int endOffset, String schemaName) throws ExcerptException, UnstructuredDataException {
            throw new UnstructuredDataException("Method not implemented!");
        }

    public String[] getTokens(int collectionId, int docid, int startOffset, int endOffset) throws ExcerptException,
            UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public String[] getTokens(int collectionId, int docid, int startOffset, int endOffset, String schemaName) throws ExcerptException,
            UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public String getAuxillarySentenceInfo(int collectionId, int docid, int offset) throws ExcerptException,
            UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public List getAuxillarySentenceInfo(int collectionId, int docid, int beginOffset, int endOffset) throws ExcerptException,
            UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public List getTitleResultHierarchy(int collectionId, int docid, int offset) throws ExcerptException, UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public String getURLInfo(int collectionId, int docid, int offset, int[] range) throws ExcerptException, UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    /**
     * The token, stem, concept, block, open class and navigation entry lookups throw for every id
     * or string. The exists checks also throw rather than returning false, so none of them can
     * serve as a probe that quietly answers no.
     */
    public EntryLite getTokenEntry(String token, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getTokenEntry(int tokenId, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsTokenEntry(int tokenId, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsTokenEntryAnyCollection(int tokenId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public int getTokenFrequencyInCollection(int tokenId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public EntryLite getStemEntry(String stem, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getStemEntry(int stemId, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public int getStemFrequencyInCollection(int stemId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsStemEntry(int stemId, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public EntryLite getConceptEntry(String concept, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getConceptEntry(int conceptId, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsConceptEntry(int conceptId, int collectionId, int namespaceId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getBlockEntry(String block, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getBlockEntry(int blockId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsBlockEntry(int blockId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsOpenClassEntry(String oc, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsOpenClassEntry(int ocId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean existsNavigationEntry(int ocId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public EntryLite getOpenClassEntry(String oc, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getOpenClassEntry(int ocId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public EntryLite getNavigationEntry(String nav, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public EntryLite getNavigationEntry(int navId, int collectionId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    /**
     * The document counts throw rather than returning 0, so a caller computing a ratio from them
     * fails at this call and never divides by a zero count.
     */
    public int getDocumentFrequency(int tokenId) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    public int getTotalDocumentCount() throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public  int getTotalDocumentsInCollection(int collectionID) throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");        
    }    
    
    /**
     * Document structure and document id lookups throw for every id, including ids that would be
     * out of range elsewhere.
     */
    public DocumentStructure getDocumentStructure(int uniqueId) throws UnstructuredDataException{
        throw new UnstructuredDataException("Method not implemented!");
    }

    public DocumentStructure getDocumentStructure(int collectionId, int docId) throws UnstructuredDataException{
    	throw new UnstructuredDataException("Method not implemented!");
    }
    
    public int [] getDocumentIds(int collectionId) throws UnstructuredDataException {
    	throw new UnstructuredDataException("Method not implemented!");
    }

    /**
     * The only member that delegates: it returns whatever ContentFileStorage.getBundleFilter
     * returns, so bundle file selection does not depend on this class.
     */
    public FileFilter getBundleFilter() {
    	return ContentFileStorage.getBundleFilter();
    }
	    
    /**
     * The active-document check, ranking write and global maintenance all throw.
     * doGlobalMaintenance never touches the TaskStatus it is given, so a task status passed in is
     * left unchanged.
     */
    public boolean checkForActiveDocuments() throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }

    public boolean writeRankingData() throws UnstructuredDataException {
        throw new UnstructuredDataException("Method not implemented!");
    }
    
    public boolean doGlobalMaintenance(TaskStatus status) throws UnstructuredDataException{
    	throw new UnstructuredDataException("Method not implemented!");
    }
    
    /**
     * Nothing is held open here, so shutdown has nothing to release and never throws
     * TransportException.
     */
    @Override
    public void shutdown(Context context) throws TransportException {}

    /**
     * Because shutdown keeps no state, this stays false even after shutdown has been called.
     */
    @Override
    public boolean isShutdown() { return false; }

	/**
	 * Returns null for every mode rather than a reloaded service, so a caller that swaps in the
	 * result ends up with no service.
	 */
	@Override
	public UnstructuredDataService reload(ExecutionMode mode)
			throws UnstructuredDataException {
		return null;
	}

	/**
	 * Both reloadCollectionData overloads accept any name or id, including unknown ones, and do
	 * nothing.
	 */
	@Override
	public void reloadCollectionData(String collectionName)
			throws UnstructuredDataException {
		//Do Nothing		
	}

	@Override
	public void reloadCollectionData(int collectionId)
			throws UnstructuredDataException {
		//Do Nothing	
		
	}

	/**
	 * No query cache exists: the getter returns null, setQueryCache discards its argument, and
	 * doesHaveSCCache below reports false to match.
	 */
	@Override
	public QueryCache getQueryCache() {
		
		return null;
	}

	@Override
	public void setQueryCache(QueryCache qc) {
		//Do Nothing	

	}

	@Override
	public boolean doesHaveSCCache() {

		return false;
	}

	/**
	 * Returns 1 for any raw frequency, so 0 and 50 both give 1.
	 */
	public double getTermFrequency(int frequency) {
		return 1;
	}

	/**
	 * Every document reports length 1 whatever docid is passed, so a value divided by it is
	 * unchanged and never divided by zero.
	 */
	@Override
	public int getDocumentLength(int docid) {
		return 1;
	}

	/**
	 * Throws even though getTermFrequency and getDocumentLength above return numbers, so scoring
	 * code reaching this call fails here.
	 */
	@Override
	public double calculateTFIDF(int TF, int DF, int collectionDoesc,
			int totalDocs) throws UnstructuredDataException {
		throw new UnstructuredDataException("Method not implemented!");
	}

	/**
	 * Both DF floors are 0, so a comparison of a document frequency against either floor is met by
	 * any non-negative frequency.
	 */
	@Override
	public int getIndustryDFFloor() {
		return 0;
	}

	@Override
	public int getBaseDFFloor() {
		return 0;
	}

	/**
	 * Both id resolvers return 0 for any string, including null, because the argument is never
	 * dereferenced.
	 */
	@Override
	public int getDocIdFromGuid(String guid) {
		return 0;
	}

	@Override
	public int getDocIdFromExtId(String extId) {
		return 0;
	}

	/**
	 * Both initRuntime overloads throw whether or not collection names are given, so this service
	 * cannot be initialized for runtime use.
	 */
	@Override
	public void initRuntime() throws UnstructuredDataException {
		throw new UnstructuredDataException("Method not implemented!");
	}

	@Override
	public void initRuntime(List colNames) throws UnstructuredDataException {
		throw new UnstructuredDataException("Method not implemented!");
	}

	/**
	 * All four find switches report false, and isEnabled below returns false for any FindObject,
	 * including null.
	 */
	@Override
	public boolean findDocumentEnable() {
		return false;
	}

	@Override
	public boolean findGuidEnabled() {
		return false;
	}

	@Override
	public boolean findExtIdEnabled() {
		return false;
	}

	@Override
	public boolean findStatusEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(FindObject findObject) {
		return false;
	}
}
