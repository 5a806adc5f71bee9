/*
 * Loads the index side files of one collection into memory and answers per-document lookups from
 * them. The constructor reads the active-document list first, because its highest position fixes
 * activeDocCount, which sizes every parallel array (rankings, packed type info, timestamps,
 * document structures, facet vectors, GUIDs, statuses, external ids, answer buckets). Later load
 * steps depend on the run mode and the constructor flags. Each public lookup turns a document id
 * into a zero-based active index through docToActive and reads the arrays at that index, either
 * directly or through the Finder inner class, which keeps the index after find. Packed type info
 * is split by static masks that initEncodings sets, so the static decode methods use whatever
 * layout the most recently constructed store chose. shutdown drops the arrays and closes the
 * readers and file handles.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.InstanceRole;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.retrieve.index.AbstractDocumentStructure;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.cache.ExpressionCache;
import com.renrevia.retrieve.index.cache.WeakExpressionCache;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.ClearableBufferedInputStream;
import com.renrevia.util.io.FileUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.Arrays;

public class CollectionDataStore implements Index
{
	/**
	 * Codes stored in cmsStatus for a document whose CMS-STATUS facet reads Published or Draft. An
	 * unset slot stays 0, which getStatus maps to null.
	 */
	public final static int CMS_STATUS_PUBLISHED = 1;
	public final static int CMS_STATUS_DRAFT = 2;
	
    /**
     * Suffix of the index service configuration key whose value names the ExpressionCache class to
     * instantiate; see initExpressionCache.
     */
    public static final String EXPRESSION_CACHE_CLASS_CONFIG_KEY = ".expressionCacheClass";
    /**
     * Used when no class name is configured or when the lookup or class loading throws.
     */
    static final Class defaultExpressionCacheClass = WeakExpressionCache.class;

    protected ExpressionCache expressionCache;

    
    /**
     * Bit fields of the packed per-document type info word, shown here in the default layout:
     * language in bits 31-24, source type in 23-18, document type in 17-8 and character encoding
     * in 7-0. They are static and not final because initEncodings rewrites them on every
     * construction, so all instances and the static decode methods share one layout.
     */
    public static int DOC_LANGUAGE_MASK = 0xff000000;
    public static int DOC_LANGUAGE_SHIFT = 24;
    public static int DOC_SOURCE_TYPE_MASK = 0x00fc0000;
    public static int DOC_SOURCE_TYPE_SHIFT = 18;
    public static int DOC_TYPE_MASK = 0x0003FF00;
    public static int DOC_TYPE_SHIFT = 8;
    public static int DOC_ENCODING_MASK = 0x000000ff;
    
    /**
     * Chooses the packed layout from the content.more-than-256languages setting. With it on,
     * language widens to 10 bits (31-22) so more than 256 values fit, source type moves to 21-16,
     * document type shrinks to 9 bits (15-7) and encoding to 7 bits (6-0). A missing setting keeps
     * the static flag's previous value, and a failed lookup is logged and does the same.
     */
    private void initEncodings()
    {
        try {
        	Object moreThan256Lang = Execution.context().config().get(new Key("content.more-than-256languages"));
        	if (moreThan256Lang != null)
        		moreThan256Languages = Boolean.valueOf(moreThan256Lang.toString());
        }
		catch (Exception e) {
			Execution.context().log().logStackTrace(e);
		}
        
		if (moreThan256Languages) {
	        DOC_LANGUAGE_MASK    = 0xffc00000;
	        DOC_LANGUAGE_SHIFT   = 22;
	        DOC_SOURCE_TYPE_MASK = 0x003F0000;
	        DOC_SOURCE_TYPE_SHIFT = 16;
	        DOC_TYPE_MASK        = 0x0000FF80;
	        DOC_TYPE_SHIFT       = 7;
	        DOC_ENCODING_MASK    = 0x0000007F;
		}
		else {
	        DOC_LANGUAGE_MASK    = 0xff000000;
	        DOC_LANGUAGE_SHIFT   = 24;
	        DOC_SOURCE_TYPE_MASK = 0x00fc0000;
	        DOC_SOURCE_TYPE_SHIFT = 18;
	        DOC_TYPE_MASK        = 0x0003FF00;
	        DOC_TYPE_SHIFT       = 8;
	        DOC_ENCODING_MASK    = 0x000000ff;
		}
	}
    
	/**
	 * Gives the string table service, or null if the execution context throws while supplying it.
	 */
	private StringTableService
	sts()
	{
		try {
			return ArchExecution.context().stringtable();
		}
		catch(Exception ex) {return null;}
	}

	static
	{
		new String ("$Id: CollectionDataStore.java 61689 2014-06-12 06:20:52Z jdoe@corp.example $");
	}
	/**
	 * Shared by all instances and read by decodeDocCharacterEncoding, which must agree with the
	 * masks set alongside it in initEncodings.
	 */
	private static boolean moreThan256Languages = false;

	/**
	 * Set only when the constructor is asked to load the Reference namespace; null otherwise.
	 */
	public CollectionNamespaceReader cnrReference = null;

	String baseDirectory;
        String excerpt_baseDirectory;
	String collectionName;
	int    collectionId;

	/**
	 * Epoch-zero value that Finder.getDocDate returns for documents whose stored timestamp is 0.
	 * The same instance goes to every caller.
	 */
	Timestamp oldTime = new Timestamp(0);

	/**
	 * Number of active positions, taken as the highest 1-based position in docToActive. It sizes
	 * every per-document array below.
	 */
	public int activeDocCount = 0;
	/**
	 * Maps a document id to its 1-based active position. Subtracting one gives the index into the
	 * parallel arrays.
	 */
	TIntIntHashMap docToActive = null;

	/**
	 * Byte length of each active document's structure record. It is only a length-1 placeholder
	 * when the records are preloaded.
	 */
	int[] docStructLengths;
	TObjectIntHashMap guidToDoc = null; //	Map Guids to document ids
	TObjectIntHashMap extIdToDoc = null; // Map ExtId to document Ids
	
	String[] activeDocToGuid = null; // Active document index->Guid
	int[] cmsStatus = null; // Active document index -> Status
	String[] activeDocToExtId = null; // Active document index->External Id
	
	/**
	 * Allocated lazily by getTitle or setTitle, and holds only titles stored through setTitle.
	 */
	String titles[] = null;
	AbstractFacetVector[] facetVectors = null;
	/**
	 * Navigation facet name prefix. Facets whose names extend it become answer buckets.
	 */
	String answerBucketPrefix = "answer_bucket";
	/**
	 * Answer bucket id per active index. It is allocated only when the bare prefix is itself a
	 * navigation string.
	 */
	int[] answerBucketIds;

	float[]	rankings = null;
	/**
	 * Packed type info word per active index, split by the decode methods using the DOC_* masks.
	 */
	int[]   docTypeInfos = null;
	long[]  docTimestamps = null;
	/**
	 * Byte offset of each document structure record in the data file, used for lazy loading. It is
	 * only a length-1 placeholder when the records are preloaded.
	 */
	long[]  docStructOffsets = null;

	/**
	 * Document structure per active index, filled up front when preloading or one at a time by
	 * createDocStructObject.
	 */
	DocumentStructure ads[] = null;
	ReverseIndexReader openClassRevIndexReader;
	ReverseIndexReader navigationRevIndexReader;

	/**
	 * Open handles on the document structure data file. In lazy mode they stay open so
	 * createDocStructObject can seek and read. In preload mode they are closed after the
	 * sequential read.
	 */
	RandomAccessFile rafDocStructData  = null;
	FileChannel	channel = null;
	ClearableBufferedInputStream bisDocStructData = null;
	ObjectInputStream            oisDocStructData = null;

	public CollectionExcerptReader cer = null;
	public CollectionNamespaceReader cnrFullText  = null;

	/**
	 * Running count of 4-byte units in the document structure data, used only by calculatedSize.
	 */
	int totalIntCount = 0;

	/**
	 * Loads the collection in a fixed order: active documents, ranking, open class index,
	 * navigation index, facet vectors, type infos, timestamps, document structures, then the
	 * optional excerpt and namespace readers. Each step depends on the mode: classification skips
	 * open class, facet vectors and the excerpt reader, and index maintenance skips navigation and
	 * facet vectors. A collection that is not unstructured-searchable loads at most navigation and
	 * facets. Failures inside most steps are logged and leave the affected field empty rather than
	 * aborting construction.
	 */
	public CollectionDataStore(String excerpt_baseDirectory, 
								String in_baseDirectory, 
								String in_collectionName,
								int    in_collectionId,
								boolean isUnstructuredSearchable,
								boolean loadReferenceNamespace, 
								boolean loadFullTextNamespace,
								boolean findDocMode, boolean useGuid, 
								boolean useExtId ,boolean useStatus)
	{
		baseDirectory  = in_baseDirectory;
                this.excerpt_baseDirectory = excerpt_baseDirectory;
		collectionName = in_collectionName;
		collectionId   = in_collectionId;
		isInFindDocumentMode = findDocMode;
		includeGuid = useGuid;
		includeExtId = useExtId;
		includeStatus = useStatus;
		
		ArchExecution context = ArchExecution.context();
		String mode = context.getExecutionModeName();
		// Must run before any packed value is decoded, since it sets the static masks the decode
		// methods use.
		initEncodings();
		
		boolean isInClassifyMode = false;
		if (mode != null)
			isInClassifyMode = mode.equalsIgnoreCase(ExecutionMode.CLASSIFICATION.getName());

		boolean isInCollectionMaintenanceMode = context.isOperationAllowed(ExecutionOperation.MAINTAINING_INDEX);
		boolean isInQueryCoordinatorMode = context.isOperationAllowed(InstanceRole.UDS_EXCERPT_ONLY);

		// Facet vectors keep bare facet ids unless the facet container reports this collection as
		// range based, in which case they keep (start, stop, facetId) triples. In maintenance
		// mode, on a navigation failure or with no container, the doc-only form stays.
		boolean docOnly = true;
		if (!isInCollectionMaintenanceMode) {
			try {
				NavigationService navigation;
				navigation = context.navigation();
				FacetContainer fc = navigation.getFacetContainer();
				if (fc != null) {
					docOnly = !fc.rangeBased(collectionName);
				}
			}
			catch (NavigationException e) {
				context.log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored "+context.log().getLogStore().getStoreUtils().getExceptionAsString(e));
			}
		}
		
		long startTime = System.currentTimeMillis();
		long totalStartTime = startTime;		
		long endTime = 0L;

		if (isUnstructuredSearchable) {			
			
			// Runs first because the count it returns sizes every array read afterwards. An empty
			// or missing list returns here, so no later step runs, including initExpressionCache,
			// and getExpressionCache then returns null.
			activeDocCount = readInActiveDoc();
			if (activeDocCount == 0)

				return; //empty collection

			endTime = System.currentTimeMillis();
			context.log().event(2, "DEBUG_MESSAGE", "readInActiveDoc time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));
			startTime = System.currentTimeMillis();
			
			readInRanking(isInClassifyMode);
			endTime = System.currentTimeMillis();		
			context.log().event(2, "DEBUG_MESSAGE", "readInRecencyRanking time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));
			startTime = System.currentTimeMillis();

			if (!isInClassifyMode)
			{
				readInOpenClass(isInCollectionMaintenanceMode);		
				endTime = System.currentTimeMillis();
				context.log().event(2, "DEBUG_MESSAGE", "readInOpenClass time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));
			}

		} 

		if (!isInCollectionMaintenanceMode)
		{
			startTime = System.currentTimeMillis();
			// Must precede createFacetVectors, which reads every navigation entry through this
			// reader.
			readInNavigation();
			endTime = System.currentTimeMillis();
			context.log().event(2, "DEBUG_MESSAGE", "readInNavigation time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));
		}
		if (!isInClassifyMode && !isInCollectionMaintenanceMode)
		{
			startTime = System.currentTimeMillis();
			createFacetVectors(docOnly);
			endTime = System.currentTimeMillis();		
			context.log().event(2, "DEBUG_MESSAGE", "createFacetVectors time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));	
		}
		
		if (isUnstructuredSearchable) {			
			
			startTime = System.currentTimeMillis();			
			readInDocTypeInfos();
			endTime = System.currentTimeMillis();
			context.log().event(2, "DEBUG_MESSAGE", "readInDocType time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));
			startTime = System.currentTimeMillis();			
			readInDocTimestamps();
			endTime = System.currentTimeMillis();			
			context.log().event(2, "DEBUG_MESSAGE", "readInDocTimestamps time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));	
				
			startTime = System.currentTimeMillis();			
			endTime = System.currentTimeMillis();			
			context.log().event(2, "DEBUG_MESSAGE", "readInDocStructDir time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));	
				
			startTime = System.currentTimeMillis();			
			// Stores in the excerpt-only role load document structures lazily through the
			// directory file; other stores read every record now.
			boolean preloadDocStruct = !isInQueryCoordinatorMode;
			createDocStructObjects(preloadDocStruct);
			endTime = System.currentTimeMillis();			
			context.log().event(2, "DEBUG_MESSAGE", "createDocStructObjects time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));
			startTime = System.currentTimeMillis();	
			if (!isInClassifyMode)
			{
				try
				{				
					// A local string table means excerpts sit beside the index in baseDirectory;
					// otherwise they come from the separate excerpt directory. A
					// StringTableException leaves cer null.
					if (context.stringtable().isLocal())
						cer = new CollectionExcerptReader(baseDirectory, collectionName, activeDocCount, this);
					else 
						cer = new CollectionExcerptReader(excerpt_baseDirectory, collectionName, activeDocCount, this);	
				}
				catch (StringTableException e) {}
				endTime = System.currentTimeMillis();			
				context.log().event(2, "DEBUG_MESSAGE", "Excerpt Reader time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));	
			}

			if (loadFullTextNamespace)
			{
				startTime = System.currentTimeMillis();	
				cnrFullText = new DynamicCollectionNamespaceReader(baseDirectory, collectionName, "FullText", 
						activeDocCount,this);
				endTime = System.currentTimeMillis();			
				context.log().event(2, "DEBUG_MESSAGE", "FullText Namespace Reader time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));	
			}
			
			if (loadReferenceNamespace)
			{
				startTime = System.currentTimeMillis();	
				cnrReference = new DynamicCollectionNamespaceReader(baseDirectory, collectionName, "Reference",
					activeDocCount,this);
				endTime = System.currentTimeMillis();			
				context.log().event(2, "DEBUG_MESSAGE", "Reference Namespace Reader time for collection "+collectionName+" in Milliseconds: "+ (endTime-startTime));	
			}		
 
		}

		context.log().event(2, "DEBUG_MESSAGE", "Load time for collection "+collectionName+" in Milliseconds: "+ (endTime-totalStartTime));	
		// Reached on every path except the early return for an empty collection.
		initExpressionCache();
	}
	
	/**
	 * Opens the open class reverse index. Caught failures leave openClassRevIndexReader unset, so
	 * existsOpenClassEntry returns false and getOpenClassEntry returns null. Other exceptions are
	 * printed only when neither indexing nor index maintenance is allowed.
	 */
	private void
	readInOpenClass(boolean isInCollectionMaintenanceMode)
	{
		try
		{
			openClassRevIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName,true,"openclass");
		}
		catch (IndexException e) 
		{
			Execution.context().log().event(0, "DEBUG_MESSAGE", e);
		} 
		catch (RevisionException e) 
		{
			navigationRevIndexReader = null;
		} 
		catch (Exception ex)
		{  
			
			if (!Execution.context().isOperationAllowed(ExecutionOperation.INDEXING) &&
				!Execution.context().isOperationAllowed(ExecutionOperation.MAINTAINING_INDEX)
				)
			{
				
				System.err.println("OPENCLASS not available File Reading Exception " + ex);
				Execution.context().log().logStackTrace(ex);
			}
		}
	}
	
	/**
	 * Opens the navigation reverse index. On any caught failure the reader stays null and
	 * navigation lookups report nothing, so createFacetVectors and assureGuids then find no
	 * entries.
	 */
	private void
	readInNavigation()
	{
		try
		{
			navigationRevIndexReader = ReverseIndexReader.getReverseIndexReader(collectionName,true,"navigation");

		} 
		catch (IOException e) 
		{
			Execution.context().log().event(0, "DEBUG_MESSAGE", e);
		} 
		catch (IndexException e) {
			Execution.context().log().event(0, "DEBUG_MESSAGE", e);
		} 
		catch (RevisionException e) {
			navigationRevIndexReader = null;
		}    
	}
	
	/**
	 * Returns 0 when the list file could not be opened.
	 */
	private int
	readInActiveDoc()
	{
		int rc = 0;

		docToActive = readActiveDoc(baseDirectory, collectionName);
		if (docToActive != null)
		{
			// Positions can have gaps, so the count is the highest stored position.
			int[] positions = docToActive.getValues();
			for (int i=0; i<positions.length; i++)
				if (positions[i] > rc)
					rc = positions[i];
		}
		return rc;
	}

	/**
	 * Reads the active document list: an int count followed by that many int document ids. Each id
	 * maps to its 1-based record position. A repeat of the immediately preceding id is skipped but
	 * still uses up a position, so ids 7, 7, 9 give {7→1, 9→3}. Returns null if the file cannot be
	 * opened, and a partly filled map if reading fails midway.
	 */
	public
	static
	TIntIntHashMap
	readActiveDoc(String baseDirectory, String collectionName)
	{
		TIntIntHashMap rc = null;
		String fileName = IndexConstants.activeDocumentListFileName(baseDirectory, collectionName);
		int count = 0;
		DataInputStream disActiveDocs = null;

		try
		{
			disActiveDocs = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
		}
		catch(Exception ex)
		{
			return rc;
		}
			
		try
		{
			count = disActiveDocs.readInt();
			rc = new TIntIntHashMap(count);
			int prevDocId = -1;
			for (int i=0; i<count; i++)
			{
				int docId = disActiveDocs.readInt();
				if (prevDocId != docId)
				{
					rc.put(docId, i+1);
					prevDocId = docId;
				}
			}
			disActiveDocs.close();
			disActiveDocs = null;

		}
		catch (Exception ex)
		{
			Execution.context().log().logStackTrace(ex);
                }
		finally
		{
			if (disActiveDocs != null)
			{
				try
				{
					disActiveDocs.close();
				}
				catch(Exception fex) {}
			}
		}
		Execution.context().log().event(2, "DEBUG_MESSAGE", "Active Document Count: " + (rc!=null ? rc.size() : 0));
		return rc;
	}

	/**
	 * Reads one float per active index from the collection's .dat file in the current revision's
	 * ranking directory. The array is allocated before any file access, so a missing revision,
	 * missing file or short file leaves zeros or a partial prefix rather than null.
	 */
	private void
	readInRanking(boolean isInClassifyMode)
	{
		ArchExecution context = ArchExecution.context(); 
		String inputPath = null;

		rankings = new float[activeDocCount];
		try
		{
			RevisionManager revisionManager = context.revisionManager();
			File f = ContentFileStorage.getRevisionedFile(revisionManager,
														ContentFileStorage.getRevisionRankingPath());
			inputPath = FileUtils.normalizePath(f);
		}
		catch(RevisionNotAvailableException ex)
		{
			System.err.println("Runtime ranking not available, ignoring because we are in INDEXING or classifying .");
			return;
		}
		catch (Exception ex)
		{
			System.err.println("Revision Manager Exception " + ex);
			Execution.context().log().logStackTrace(ex);
			return;
		}

		String fileName = inputPath + "/" + collectionName + ".dat";
		Execution.context().log().event(2, "DEBUG_MESSAGE", "Reading in file " + fileName + " for ranking data");
		
		DataInputStream disRecencyRanking = null;
		
		try
		{
			disRecencyRanking = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));

			for (int i=0; i<activeDocCount; i++)
			{
				float ranking = disRecencyRanking.readFloat();
				rankings[i] = ranking;
			}
			
			disRecencyRanking.close();
			disRecencyRanking = null;
		}
		catch(Exception ex) 
		{
			if (!Execution.context().isOperationAllowed(ExecutionOperation.INDEXING) &&
				!Execution.context().isOperationAllowed(ExecutionOperation.MAINTAINING_INDEX) &&
				!isInClassifyMode)
			{
				Execution.context().log().event(2, "DEBUG_MESSAGE", 
												"Bad recency ranking file " + fileName + "\n\t"
												+ "for collection " + collectionName);
				System.err.println("Exception = " + ex);
			}
		} 
		finally
		{
			if (disRecencyRanking != null)
			{
				try
				{
					disRecencyRanking.close();	
				}
				catch(Exception fex) {}
			}
		}

	}

	/**
	 * Opens the document structure data file. The buffered stream is built over the file's
	 * channel, so a seek on the RandomAccessFile moves the stream's source too. Two leading
	 * serialized objects are read and discarded so the stream sits at the first record. With
	 * preload, every record is read in active-index order; otherwise the offset directory is read
	 * and records are built on demand. If the file cannot be opened, ads stays all null.
	 */
	private void
	createDocStructObjects(boolean preload)
	{
		ads = new AbstractDocumentStructure[activeDocCount];
		String fileName = IndexConstants.docStructDataFileName(baseDirectory, collectionName);

		rafDocStructData = null;
		
		try
		{
			rafDocStructData = new RandomAccessFile(new File(fileName),"r");
			channel = rafDocStructData.getChannel();
			bisDocStructData = new ClearableBufferedInputStream(Channels.newInputStream(channel), 8192);
			oisDocStructData = new ObjectInputStream(bisDocStructData);

			oisDocStructData.readObject();
			oisDocStructData.readObject();
		}
		catch (Exception ex)
		{
			Execution.context().log().logStackTrace(ex);
			return;
		}

		if (preload)
		{
			// Only placeholders, because preloaded records are never located by offset.
			docStructOffsets = new long[1];
			docStructLengths = new int[1];
			// Position-to-doc id table for the records read below.
			int[] activeToDoc = new int[activeDocCount];
			for (TIntIntIterator it = docToActive.iterator(); it.hasNext(); )
			{
				it.advance();
				// Example: docToActive {42→1, 57→2} gives activeToDoc {42, 57}, so record i is
				// built for the document at position i+1.
				activeToDoc[it.value()-1] = it.key();
			}
						
			try
			{
				for (int i=0; i<activeDocCount; i++)
				{
					try
					{
						// Each record starts with an int that packs both the record type and the
						// data size. size/4 adds the record's int count to totalIntCount.
						int tmp = oisDocStructData.readInt();
						int recordType = AbstractDocumentStructure.decodeRecordType(tmp);
						int size       = AbstractDocumentStructure.decodeDataSize(tmp);
						
						totalIntCount += size/4;
						
						ads[i] = AbstractDocumentStructure.readCacheData(activeToDoc[i], recordType, size, oisDocStructData);
					}
					catch (Exception ex) 
					{
						// A bad record is logged and leaves ads[i] null, and the loop moves on to
						// the next index.
						Execution.context().log().logStackTrace(ex);
					}
				}
			}
			finally
			{
				try
				{
					rafDocStructData.close();

					channel = null;
					oisDocStructData.close();
				}
				catch(Exception ex) {}
			}
		}
		else
		{
			readInDocStructDir();
		}
	}
	
	/**
	 * Builds one document structure on first use. It is synchronized because all callers share one
	 * file position and stream. It seeks to the record's offset and clears the buffered stream so
	 * no bytes from the previous position are read, then decodes the header int and the record. It
	 * returns at once if the slot is already filled, so concurrent Finder calls build each record
	 * once.
	 */
	private synchronized void
	createDocStructObject(int activeDocIndex, int docId)
	{
		if (ads[activeDocIndex] != null)
			return;
			
		try
		{
			rafDocStructData.seek(docStructOffsets[activeDocIndex]);
			bisDocStructData.clear();
			int tmp = oisDocStructData.readInt();
			int recordType = AbstractDocumentStructure.decodeRecordType(tmp);
			int size       = AbstractDocumentStructure.decodeDataSize(tmp);
			
			ads[activeDocIndex] = AbstractDocumentStructure.readCacheData(docId, recordType, size, oisDocStructData);
		}
		catch (Exception ex) 
		{
			Execution.context().log().logStackTrace(ex);
		}

	}
	
	/**
	 * Reads the structure directory: for each active index, a long offset and an int length, 12
	 * bytes in all. totalIntCount is derived from the end of the last record; for example offset
	 * 1000 and length 200 give 1200/4 = 300. A short or missing file is logged and leaves the
	 * remaining offsets 0.
	 */
	private void
	readInDocStructDir()
	{
		String fileName = IndexConstants.docStructDirectoryFileName(baseDirectory, collectionName);
		DataInputStream disDocStructDir = null;
												
		docStructOffsets = new long[activeDocCount];
		docStructLengths = new int[activeDocCount];
		
		try
		{
			disDocStructDir = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
			for (int i=0; i<activeDocCount; i++)
			{
				long offset = disDocStructDir.readLong();
				int  length = disDocStructDir.readInt();
				
				docStructOffsets[i] = offset;
				docStructLengths[i] = length;
			}
			
			totalIntCount = (int)(docStructOffsets[activeDocCount-1]+docStructLengths[activeDocCount-1])/4;
			
			disDocStructDir.close();
			disDocStructDir = null;

		}
		catch(Exception ex) 
		{
			Execution.context().log().event(2, "DEBUG_MESSAGE", 
											"Bad document structure file " + fileName + "\n\t"
											+ "for collection " + collectionName + ", " + fileName);
			System.err.println("Exception = " + ex);
		} 
		finally
		{
			if (disDocStructDir != null)
			{
				try
				{
					disDocStructDir.close();
				}
				catch(Exception fex) {}
			}
		}
	}

	/**
	 * Reads one packed int per active index. A failure is logged and leaves the remaining entries
	 * 0, so those documents decode every field from 0.
	 */
	private void
	readInDocTypeInfos()
	{
		String fileName = IndexConstants.docTypeInfoFileName(baseDirectory, collectionName);
		DataInputStream disDocTypeInfo = null;
												
		docTypeInfos = new int[activeDocCount];
		
		try
		{
			disDocTypeInfo = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
			for (int i=0; i<activeDocCount; i++)
			{
				int docInfo = disDocTypeInfo.readInt();
				docTypeInfos[i] = docInfo;
				}
			
			disDocTypeInfo.close();
			disDocTypeInfo = null;

		}
		catch(Exception ex) 
		{
			Execution.context().log().event(2, "DEBUG_MESSAGE", 
											"Bad document type info file " + fileName + "\n\t"
											+ "for collection " + collectionName + ", " + fileName);
			System.err.println("Exception = " + ex);
		} 
		finally
		{
			if (disDocTypeInfo != null)
			{
				try
				{
					disDocTypeInfo.close();
				}
				catch(Exception fex) {}
			}
		}
	}
	
	/**
	 * Reads one long per active index, in the same order as the other per-document files. Missing
	 * entries stay 0, which getDocDate turns into the epoch.
	 */
	private void
	readInDocTimestamps()
	{
		String fileName = IndexConstants.docTimestampFileName(baseDirectory, collectionName);
		DataInputStream disDocTimestamps = null;
												
		docTimestamps = new long[activeDocCount];
		
		try
		{
			disDocTimestamps = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
			for (int i=0; i<activeDocCount; i++)
			{
				long docTimestamp = disDocTimestamps.readLong();
				docTimestamps[i] = docTimestamp;
			}
			
			disDocTimestamps.close();
			disDocTimestamps = null;

		}
		catch(Exception ex) 
		{
			Execution.context().log().event(2, "DEBUG_MESSAGE", 
											"Bad document timestamp file " + fileName + "\n\t"
											+ "for collection " + collectionName + ", " + fileName);
			System.err.println("Exception = " + ex);
		} 
		finally
		{
			if (disDocTimestamps != null)
			{
				try
				{
					disDocTimestamps.close();
				}
				catch(Exception fex) {}
			}
		}
	}
	
	/**
	 * Unsynchronized existence check; false when the open class index did not load.
	 */
	public boolean
	existsOpenClassEntry(int ocId)
	{
		if (openClassRevIndexReader==null)
			return false;
			
		return openClassRevIndexReader.entryExists(ocId);
	}
	
	/**
	 * Synchronized because readEntry works on the shared reader. Each call fills a fresh
	 * RangeEntryLite, and any read failure returns null, the same as a missing reader.
	 */
	public synchronized EntryLite
	getOpenClassEntry(int ocId)
	{
		EntryLite entry;
		if (openClassRevIndexReader==null)
			return null;
		entry = new RangeEntryLite();
		
		try
		{		
			openClassRevIndexReader.readEntry(entry, ocId);
			return entry;
		}
		catch (Exception ex) {}

		return null;
	}

	/**
	 * Keys of the given reverse index, or an empty list for a null reader so callers need no null
	 * check.
	 */
	public TIntArrayList
	getIDs(ReverseIndexReader reader)
	{
		if (reader != null)
			return reader.getKeys();
		else
			return new TIntArrayList();
	}

	public TIntArrayList
	getOpenClassIDs()
	{
		return getIDs(openClassRevIndexReader);
	}
	
	public TIntArrayList
	getNavigationIDs()
	{
		return getIDs(navigationRevIndexReader);
	}

	public boolean
	existsNavigationEntry(int navId)
	{
		if (navigationRevIndexReader==null)
			return false;
			
		return navigationRevIndexReader.entryExists(navId);
	}
	
	/**
	 * Same contract as getOpenClassEntry, against the navigation index. createFacetVectors and
	 * assureGuids call it once per navigation string id.
	 */
	public synchronized EntryLite
	getNavigationEntry(int navId)
	{
		EntryLite entry;
		if (navigationRevIndexReader==null)
			return null;
		entry = new RangeEntryLite();
		
		try
		{		
			navigationRevIndexReader.readEntry(entry, navId);
			return entry;
		}
		catch (Exception ex) {}
		return null;
	}

	/**
	 * Cursor over this store's arrays: find fixes activeIndex and docId, and every getter then
	 * reads that slot. Callers must call find first and check for a non-negative result, because
	 * with -1 the array getters throw.
	 */
	class Finder implements CollectionDataStoreFinder
	{
		int activeIndex = -1;
		int docId = -1;

		public String
		getCollectionName()
		{
			return collectionName;
		}

		public int
		getCollectionId()
		{
			return collectionId;
		}

		public int
		find(int docId)
		{
			// Keeps the normalized id so getDocStructure builds the record for that id.
			this.docId = ContentStoreHelper.getUniqueIdDocument(docId);
			// Trove's get returns 0 for an absent key, so a missing document yields -1.
			activeIndex = docToActive == null ? -1 : docToActive.get(this.docId)-1;
			return activeIndex;
		}

		public float
		getRecency()
		{
			// Scales the raw timestamp into a fraction of Long.MAX_VALUE, so any positive
			// timestamp gives a value between 0 and 1, and 0 gives 0.
			return docTimestamps[activeIndex]/(float)Long.MAX_VALUE;
		}

		public float
		getRanking()
		{
			// rankings is null only when the constructor did not reach readInRanking.
			if (rankings==null)
				return 0.0f;
		  	return rankings[activeIndex];
		}

		public int
		getDocTypeInfo()
		{
			return docTypeInfos[activeIndex];
		}

		public DocumentType
		getDocType()
		{
			int encodedValue = docTypeInfos[activeIndex];
		    return decodeDocType(encodedValue);
		}

		public ContentSourceType
		getContentSourceType()
		{
			int encodedValue = docTypeInfos[activeIndex];
		    return decodeContentSourceType(encodedValue);
		}

		public Language
		getDocLanguage()
		{
			int encodedValue = docTypeInfos[activeIndex];
		    return decodeDocLanguage(encodedValue);
		}

		public CharacterEncoding
		getDocCharacterEncoding()
		{
			int encodedValue = docTypeInfos[activeIndex];
		    return decodeDocCharacterEncoding(encodedValue);
		}

		public java.sql.Timestamp
		getDocDate()
		{
			long time = docTimestamps[activeIndex];
			// Zero marks a missing timestamp and maps to the shared epoch instance.
			if (time == 0)
				return oldTime;
			return new Timestamp(time);
		}

		public long
		getDocTimestamp()
		{
			return docTimestamps[activeIndex];
		}

		public DocumentStructure
		getDocStructure()
		{
			// Lazy stores fill this slot on first access; preloaded stores have normally filled it
			// already.
			if (ads[activeIndex] == null)
			{
				createDocStructObject(activeIndex, docId);
			}
			return ads[activeIndex];
		}
	}

	public CollectionDataStoreFinder
	finder()
	{
		return new Finder();
	}

	/**
	 * Normalizes the id with getUniqueIdDocument, then looks up its 1-based position. An absent id
	 * reads as 0 from Trove and returns -1, as does a store with no active list.
	 */
	public int
	getActiveDocIndex(int docId)
	{
		if (docToActive == null)
			return -1;
		int index = docToActive.get(ContentStoreHelper.getUniqueIdDocument(docId))-1;
		return index;
	}

	/**
	 * Estimates heap use in bytes from fixed per-field allowances and array lengths, then adds the
	 * excerpt and namespace readers' own estimates. Example with 1000 active documents and no
	 * rankings: 8+8+4+4 plus 2×1000×4 gives 8024. A non-null rankings array means the unstructured
	 * load ran, and the code relies on that to read the other arrays' lengths.
	 */
	public long
	calculatedSize()
	{
		long totalSize = 0;

		totalSize += 8;
		totalSize += 8;
		totalSize += 4;
		totalSize += 4;
		totalSize += activeDocCount*4*1;
		totalSize += activeDocCount*4*1;

		if (rankings == null)
			return totalSize;

		totalSize += rankings.length*4;
		totalSize += docTypeInfos.length*4;
		totalSize += docTimestamps.length*8;
		totalSize += docStructOffsets.length*8;
		totalSize += docStructLengths.length*4;
		if (ads != null)
			totalSize += ads.length*8;

		totalSize += activeDocCount*32;

		// Four bytes for each int counted while the document structures were read.
		totalSize += totalIntCount*4;
		totalSize += 20; 

		totalSize += 20;

		totalSize += 4;
		totalSize += 8;
		totalSize += 8;

		if (cer!=null)
		{
			long cerSize = cer.calculatedSize();
			totalSize += cerSize;
		}
		
		totalSize += 8;
		if (cnrFullText!=null)
		{
			long ftSize = cnrFullText.calculatedSize();
			totalSize += ftSize;
		}

		totalSize += 8;
		if (cnrReference!=null)
		{
			long refSize = cnrReference.calculatedSize();
			totalSize += refSize;
		}

		return totalSize;
	}
	
	/**
	 * Returns every active document id in ascending order, or an empty array when no active list
	 * was read. The keys come from docToActive, so they are the ids as stored in the list file.
	 */
	public int[]
	getDocumentIds()
	{
		int[] rc = null;
		if (docToActive != null)
		{
			rc = docToActive.keys();
			Arrays.sort(rc);
		}
		else
			rc = new int[0];
			
		return rc;
	}

	/**
	 * Releases everything only when docToActive is set, so a second call, or a store whose list
	 * file never opened, does nothing. Readers and files are closed with errors ignored.
	 * guidToDoc, extIdToDoc and the GUID, status, external id, title and bucket arrays keep their
	 * values, but lookups through getActiveDocIndex now return -1.
	 */
	public void
	shutdown()
	{
		if (docToActive != null)
		{
			activeDocCount = 0;		
			docToActive = null;	
			
			rankings = null;
			docTypeInfos = null;
			docTimestamps = null;
			docStructOffsets = null;
			docStructLengths = null;
			ads = null;
			facetVectors = null;
			
			if (openClassRevIndexReader != null)
			{
				try { openClassRevIndexReader.shutdown(); } catch (Exception ex) {}
				openClassRevIndexReader = null;
			}
			if (navigationRevIndexReader != null)
			{
				try { navigationRevIndexReader.shutdown(); } catch (Exception ex) {}
				navigationRevIndexReader = null;
			}
			if (rafDocStructData != null)
			{
				try { rafDocStructData.close(); } catch (IOException ex) {}
				rafDocStructData = null;
			}
			if (channel != null)
			{
				try { channel.close(); } catch (IOException ex) {}
				channel = null;
			}
			if (oisDocStructData != null)
			{
				try { oisDocStructData.close(); } catch (IOException ex) {}
				oisDocStructData = null;
			}

			if (cer != null)
				cer.shutdown();
			cer = null;
			
			if (cnrFullText != null)
				cnrFullText.shutdown();
			cnrFullText = null;
			
			if (cnrReference != null)
				cnrReference.shutdown();
			cnrReference = null;
			totalIntCount = 0;
		}
	}

	/**
	 * Inverts the navigation index into per-document facet lists. It walks every navigation string
	 * id from 1 to the table size, reads that id's posting list, and appends to the list of each
	 * active document in it. In doc-only form it appends the bare id; otherwise it appends one
	 * (start, stop, id) triple per range. In find-document mode the facet name also fills the
	 * GUID, status and external id tables, and names under the answer bucket prefix assign bucket
	 * ids.
	 */
	private void
	createFacetVectors(boolean docOnly)
	{
		TIntArrayList[]	facetTriples = null;
		StringTableService sts = null;
		int count = 0;
		String fName;
		int answerBucketPrefixId = 0;
		
		try {
			sts = ArchExecution.context().stringtable();
			count = sts.size(StringTable.TableType.NAVIGATION);
		}
		catch(Exception ex) {}
		
		// Documents that appear in no navigation entry keep a null facet vector.
		facetVectors = new AbstractFacetVector[activeDocCount];
		try {
			answerBucketPrefixId = sts.indexOf(answerBucketPrefix,StringTable.TableType.NAVIGATION);
		}
		catch(Exception ex) {}
		// Bucket ids are tracked only if the bare prefix is itself a navigation string.
		if (answerBucketPrefixId > 0)
			answerBucketIds = new int[activeDocCount];
		facetTriples = new TIntArrayList[activeDocCount];		
		for (int i=1; i<=count; i++)
		{
			fName = null;
			boolean addToGuidMap = false;
			boolean addToExtId = false;
			boolean addToStatus = false;
			// Only the first matching prefix applies to a facet name, checked in the order GUID,
			// status, external id, and each is gated by its include flag.
			if (isInFindDocumentMode)
			{
				try { fName = sts.get(i, StringTable.TableType.NAVIGATION); } catch(Exception ex) {}
				if (includeGuid && (fName != null && fName.startsWith("CMS-GUID.")))
					addToGuidMap = true;
				else if (includeStatus && (fName != null && fName.startsWith("CMS-STATUS.")))
					addToStatus = true;
				else if (includeExtId && (fName != null && fName.startsWith("CMS-EXT_DOC_ID.")))
					addToExtId = true;
			}
			EntryLite vector = null;
			try	{ vector = getNavigationEntry(i); }	catch(Exception ex) {}
			if (vector == null)
				continue;

			boolean processBucketIds = false;
			int currentAnswerBucketId = 0;
			if (this.answerBucketIds != null)
			{
				String facetName = null;
				try	{ facetName = sts.get(i, StringTable.TableType.NAVIGATION); }	catch(Exception ex) {}
				// Each facet named as the prefix plus more text gets an id in the answer bucket
				// table. A document in several such facets keeps the one from the highest
				// navigation id, since later ids overwrite earlier ones.
				if (facetName.startsWith(answerBucketPrefix) && facetName.compareTo(answerBucketPrefix) != 0)
				{
					try { currentAnswerBucketId = sts.put(facetName, StringTable.TableType.ANSWER_BUCKETS); } catch(Exception ex) {}
					processBucketIds = true;
				}
			}
				
			for (int pos=vector.getStartPos(); pos>=0; pos=vector.getNextPos(pos))
			{
				int docId = vector.getDocId(pos);
				int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
				int rangeCount = vector.getRangeCount(pos);

				if (activeDocIndex>=0)
				{
					if (addToGuidMap)
					{
						if (guidToDoc == null)
						{
							guidToDoc = new TObjectIntHashMap();
							activeDocToGuid = new String[activeDocCount];
						}
						// Example: facet CMS-GUID.abc gives guid abc to every active document in
						// its posting list, and guidToDoc maps abc to the posting's raw docId.
						String guid = fName.substring("CMS-GUID.".length());
						activeDocToGuid[activeDocIndex] = guid;
						guidToDoc.put(guid, docId);
					}
					else if (addToStatus)
					{
						if (this.cmsStatus == null)
						{
							this.cmsStatus = new int[activeDocCount];
						}
						String status = fName.substring("CMS-STATUS.".length());
						// Any other status text leaves the slot 0, which getStatus reports as
						// null.
						if (status.compareTo("Published")==0)
						{
							this.cmsStatus[activeDocIndex] = CollectionDataStore.CMS_STATUS_PUBLISHED;
						}
						else if (status.compareTo("Draft")==0)
						{
							this.cmsStatus[activeDocIndex] = CollectionDataStore.CMS_STATUS_DRAFT;
						}
					}
					else if (addToExtId)
					{
						if (activeDocToExtId == null)
						{
							extIdToDoc = new TObjectIntHashMap();
							activeDocToExtId = new String[activeDocCount];
						}
						String extId = fName.substring("CMS-EXT_DOC_ID.".length());
						activeDocToExtId[activeDocIndex] = extId;
						extIdToDoc.put(extId, docId);
					}

					if (processBucketIds)
						answerBucketIds[activeDocIndex] = currentAnswerBucketId;
						
					if (facetTriples[activeDocIndex] == null)
						facetTriples[activeDocIndex] = new TIntArrayList();
					TIntArrayList ft = facetTriples[activeDocIndex];

					// Example: range (10,20) under facet 3 followed by range (0,4) under facet 5
					// gives the flat list 10, 20, 3, 0, 4, 5.
					if (!docOnly)
					{
						for (int j=0;j<rangeCount;j++)
						{
							int start = vector.getRangeStart(pos,j);
							int stop  = vector.getRangeStop(pos,j);
							ft.add(start);
							ft.add(stop);
							ft.add(i);
						}
					}
					else
					{
						ft.add(i);
					}
				}   
			}
		}
		// Converts each list to its final vector. Range lists are cut into triplets, sorted by
		// FacetTriplet's ordering, and written back into the same array at a stride of 3.
		for (int i=0; i<activeDocCount; i++)
		{
			if (facetTriples[i] != null)
			{
				if (docOnly)
					facetVectors[i] = new FacetVectorDocOnly(facetTriples[i].toNativeArray());
				else
				{
					int[] tempVectors = facetTriples[i].toNativeArray();

					int size = tempVectors.length/3;
					FacetTriplet[] facetData = new FacetTriplet[size];

					int index = 0;
					for (int j=0; j<tempVectors.length; j+=3)
					{
						FacetTriplet triplet = new FacetTriplet(tempVectors[j],tempVectors[j+1],tempVectors[j+2]);
						facetData[index++] = triplet;
					}

					Arrays.sort(facetData);

					index = 0;
					for (int j=0; j<size; j++)
					{
						tempVectors[index++] = facetData[j].start;
						tempVectors[index++] = facetData[j].stop;
						tempVectors[index++] = facetData[j].facetId;
					}

					facetVectors[i] = new FacetVectorRange(tempVectors);
				}
			}
		}
	}

	/**
	 * Set once by the constructor and read only by createFacetVectors, to decide which CMS facets
	 * to collect.
	 */
	boolean isInFindDocumentMode = false;
	boolean includeGuid = false;
	boolean includeExtId = false;
	boolean includeStatus = false;
	
	/**
	 * Builds activeDocToGuid on demand when createFacetVectors did not, scanning the same
	 * navigation entries but without filling guidToDoc. If no CMS-GUID facet covers an active
	 * document the array stays null, so each later call repeats the scan.
	 */
	public void assureGuids()
	{
		if (this.activeDocToGuid != null)
			return;
			
		StringTableService sts = null;
		int count = 0;
		String fName;
		
		try	{
			sts = ArchExecution.context().stringtable();
			count = sts.size(StringTable.TableType.NAVIGATION);
		}
		catch(Exception ex) {}
		
		for (int i=1; i<=count; i++)
		{
			boolean addToGuidMap = false;
			fName = null;
			try	{ fName = sts.get(i, StringTable.TableType.NAVIGATION); }	catch(Exception ex) {}
			if (fName != null && fName.startsWith("CMS-GUID."))
				addToGuidMap = true;
			
			EntryLite vector = null;
			try { vector = getNavigationEntry(i); } catch(Exception ex) {}
			if (vector == null)
				continue;

			for (int pos=vector.getStartPos(); pos>=0; pos=vector.getNextPos(pos))
			{
				int docId = vector.getDocId(pos);
				int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
				if (activeDocIndex>=0 && addToGuidMap)
				{
					if (this.activeDocToGuid == null)
					{
						activeDocToGuid = new String[activeDocCount];
					}
					String guid = fName.substring("CMS-GUID.".length());
					activeDocToGuid[activeDocIndex] = guid;
				}
			}
		}
	}

	/**
	 * Returns null for an unknown document or for one that has no navigation entries.
	 */
	public AbstractFacetVector
	getFacetVector(int docId)
	{
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return facetVectors[activeDocIndex];
		return null;
	}

	/**
	 * 0 means no bucket: tracking is off, the document is unknown, or it belongs to no bucket
	 * facet.
	 */
	public int
	getAnswerBucketId(int docId)
	{
		if (this.answerBucketIds == null)
			return 0;
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return answerBucketIds[activeDocIndex];
		return 0;
	}

	/**
	 * Null when no GUIDs were collected, the document is unknown, or its slot was never set.
	 */
	public String getGuid(int docId)
	{
		if (this.activeDocToGuid == null)
			return null;
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return activeDocToGuid[activeDocIndex];
		return null;
	}
	
	/**
	 * The first call only allocates the array and returns null, even for a known document; titles
	 * exist only after setTitle.
	 */
	public String getTitle(int docId)
	{
		if (titles == null)
		{
			titles = new String[activeDocCount];
			return null;
		}
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return titles[activeDocIndex];
		return null;
	}
	
	/**
	 * Unknown documents are ignored without any error.
	 */
	public void setTitle(int docId, String title)
	{
		if (titles == null)
			titles = new String[activeDocCount];
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			titles[activeDocIndex] = title;
	}

	/**
	 * Maps the stored code back to its text. Unknown documents and codes other than 1 and 2 give
	 * null.
	 */
	public String getStatus(int docId)
	{
		if (this.cmsStatus == null)
			return null;
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
		{
			int stat = this.cmsStatus[activeDocIndex];
			if (stat == CollectionDataStore.CMS_STATUS_DRAFT)
				return "Draft";
			else if (stat == CollectionDataStore.CMS_STATUS_PUBLISHED)
				return "Published";
		}
		return null;
	}

	/**
	 * Null when no external ids were collected, the document is unknown, or its slot was never
	 * set.
	 */
	public String getExtId(int docId)
	{
		if (this.activeDocToExtId == null)
			return null;
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return activeDocToExtId[activeDocIndex];
		return null;
	}
	
	/**
	 * Returns the live map, or null when no GUIDs were collected or after clearGuidToDocMap.
	 */
	public TObjectIntHashMap getGuidToDocMap()
	{
		return this.guidToDoc;
	}

	public void clearGuidToDocMap()
	{
		this.guidToDoc = null;
	}
	
	public TObjectIntHashMap getExtIdToDocMap()
	{
		return this.extIdToDoc;
	}

	public void clearExtIdToDocMap()
	{
		this.extIdToDoc = null;
	}
	
	public int
	getCollectionId()
	{
		return collectionId;
	}
	
	public String
	getCollectionName()
	{
		return collectionName;
	}
	/**
	 * Picks the cache class from the index service's configuration and falls back to
	 * WeakExpressionCache when none is set or the lookup or class loading throws. The class is
	 * instantiated through its no-argument constructor and cast to ExpressionCache. If that fails,
	 * the error is logged and expressionCache stays null.
	 */
	private void
	initExpressionCache()
	{
		Class expressionCacheClass;
		
		ArchExecution context = ArchExecution.context();
		
		try{
			final Key key = context.getServiceKey("index", EXPRESSION_CACHE_CLASS_CONFIG_KEY);
			final String classname = (String)context.config().get(key);
			
			if(classname != null)
				expressionCacheClass = Class.forName(classname);
			else
				expressionCacheClass = defaultExpressionCacheClass;
		}
		catch(final Exception e) {
			expressionCacheClass = defaultExpressionCacheClass;
		}
		
		try{
            expressionCache = (ExpressionCache)expressionCacheClass.newInstance();
		}
		catch(final Exception e) {
			context.log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored "+context.log().getLogStore().getStoreUtils().getExceptionAsString(e));
		}
	}

	public ExpressionCache
	getExpressionCache()
	{
		return expressionCache;
	}

	/**
	 * Unlike Finder, throws UnstructuredDocumentDoesNotExistException for an unknown document
	 * instead of indexing with -1.
	 */
	public long
	getDocTime(int docId)
		throws UnstructuredDocumentDoesNotExistException
	{
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return docTimestamps[activeDocIndex];
		throw new UnstructuredDocumentDoesNotExistException(collectionId, docId);
	}

	public int
	getDocTypeInfo(int docId)
		throws UnstructuredDocumentDoesNotExistException
	{
		int activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
		if (activeDocIndex>=0)
			return docTypeInfos[activeDocIndex];
		throw new UnstructuredDocumentDoesNotExistException(collectionId, docId);
	}

	/**
	 * Decodes with the current static layout; see initEncodings.
	 */
	public DocumentType
	getDocType(int docId)
		throws UnstructuredDocumentDoesNotExistException
	{
	    DocumentType rc = null;
	    int encodedValue = 0, activeDocIndex = 0;

	    activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
	    if (activeDocIndex>=0) {
	        encodedValue = docTypeInfos[activeDocIndex];
	        rc = decodeDocType(encodedValue);
	    }
	    else
	        throw new UnstructuredDocumentDoesNotExistException(collectionId, docId);

	    return rc;
	}
	
	public ContentSourceType
	getContentSourceType(int docId)
		throws UnstructuredDocumentDoesNotExistException
	{
	    ContentSourceType rc = null;
	    int encodedValue = 0, activeDocIndex = 0;

	    activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
	    if (activeDocIndex>=0) {
	        encodedValue = docTypeInfos[activeDocIndex];
	        rc = decodeContentSourceType(encodedValue);
	    }
	    else
	        throw new UnstructuredDocumentDoesNotExistException(collectionId, docId);

	    return rc;
	}

	public Language
	getDocLanguage(int docId)
		throws UnstructuredDocumentDoesNotExistException
	{
	    Language rc = null;
	    int encodedValue = 0, activeDocIndex = 0;

	    activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
	    if (activeDocIndex>=0) {
	        encodedValue = docTypeInfos[activeDocIndex];
	        rc = decodeDocLanguage(encodedValue);
	    }
	    else
	        throw new UnstructuredDocumentDoesNotExistException(collectionId, docId);

	    return rc;
	}

	public CharacterEncoding
	getDocCharacterEncoding(int docId)
		throws UnstructuredDocumentDoesNotExistException
	{
	    CharacterEncoding rc = null;
	    int encodedValue = 0, activeDocIndex = 0;

	    activeDocIndex = getActiveDocIndex(ContentStoreHelper.getUniqueIdDocument(docId));
	    if (activeDocIndex>=0) {
	        encodedValue = docTypeInfos[activeDocIndex];
	        rc = decodeDocCharacterEncoding(encodedValue);
	    }
	    else
	        throw new UnstructuredDocumentDoesNotExistException(collectionId, docId);

	    return rc;
	}

	/**
	 * Masks the field, then unsigned-shifts it down. Default layout example: 0x05041203 gives
	 * 0x00001200 >>> 8 = 0x12, which is 18, and DocumentType.decode then resolves that value.
	 */
	public final static DocumentType
	decodeDocType(int encodedValue)
	{
	    encodedValue &= DOC_TYPE_MASK;
	    encodedValue >>>= DOC_TYPE_SHIFT;
	    return DocumentType.decode(encodedValue);
	}
	                                                                          
	/**
	 * Default layout example: 0x05041203 & 0x00fc0000 is 0x00040000, and >>> 18 gives 1.
	 */
	public final static ContentSourceType
	decodeContentSourceType(int encodedValue)
	{
	    encodedValue &= DOC_SOURCE_TYPE_MASK;
	    encodedValue >>>= DOC_SOURCE_TYPE_SHIFT;
	    return ContentSourceType.decode(encodedValue);
	}

	/**
	 * The unsigned shift matters because the language field holds the sign bit: 0x85000000 yields
	 * 0x85, which is 133, not a negative value.
	 */
	public final static Language
	decodeDocLanguage(int encodedValue)
	{
	    encodedValue &= DOC_LANGUAGE_MASK;
	    encodedValue >>>= DOC_LANGUAGE_SHIFT;
	    return Language.decode(encodedValue);
	}

	/**
	 * Encoding sits in the lowest bits, so no shift is needed. The all-ones field value (127 with
	 * the wide language layout, 255 otherwise) is reserved for CE_BINARY; other values go to
	 * CharacterEncoding.decode.
	 */
	public final static CharacterEncoding
	decodeDocCharacterEncoding(int encodedValue)
	{
		encodedValue &= DOC_ENCODING_MASK;
		if (moreThan256Languages) {
			if (encodedValue == 127)
				return CharacterEncoding.CE_BINARY;
		    return CharacterEncoding.decode(encodedValue);
		}
		else {
			if (encodedValue == 255)
				return CharacterEncoding.CE_BINARY;
		    return CharacterEncoding.decode(encodedValue);
		}
	}
}
