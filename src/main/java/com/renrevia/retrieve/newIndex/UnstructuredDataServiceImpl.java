package com.renrevia.retrieve.newIndex;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.excerpt.IExcerptConstants;
import com.renrevia.find.FindObject;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.TokenEntryLite;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.TaskDataDependency;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.perf.MemoryUtil;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The UnstructuredDataServiceImpl provides access to collection data stores.
 *
 * This class provides services to access various type of data:
 * <ul>
 * <li>Tokens from a range in a document.</li>
 * <li>Offsets and positions content excerpt.</li>
 * <li>Information about Index entries.</li>
 * <li>Document frequencies.</li>
 * <li>Document information.</li>
 * <li>Support maintenance operations, e.g., writing ranking data.</li>
 * </ul>
 */
public class UnstructuredDataServiceImpl
	implements UnstructuredDataService,IExcerptConstants {

    /**
     * Convenient access to the string table service; null if not available.
     */
    StringTableService sts() {
        try {
            return ArchExecution.context().stringtable();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Indicates whether the reference namespace should be loaded
     */
    boolean loadReferenceNamespace = false;

    /**
     * Indicates whether the full text namespace should be loaded
     */
    boolean loadFullTextNamespace = true;

    /**
     * Indicates whether SC Cache is enabled
     */
    boolean hasSCCache = false;
    
    /**
     * Indicates to build the guid and externalId indexes
     */
    boolean isInFindDocumentMode = false;
    boolean includeGuid = false;
    boolean includeExtId = false;
    boolean includeStatus = false;

    /**
     * A collection with Unstructured Collections
     */
    StringTable stUnstructuredCollections    = null;
    /**
     * A collection with All Collections (i.e., Configured or Source
     * Collections)
     */
    StringTable stAllCollections             = null;
    /**
     * A collection with Structured Collections
     */
    StringTable stStructuredCollections     = null;

    /**
     * A filter to restrict returned collection names to a lesser set
     */
    List        collectionFilter         = null;

    /**
     * The LRU Query cache used by this instance of the UDS.
     */
    LRUQueryCache             queryCache            = null;

    /**
     * The map of guid to global document id
     */
    TObjectIntHashMap guidToDoc = null;

    /**
     * The map of extId to global document id
     */
    TObjectIntHashMap extIdToDoc = null;

    public CollectionDataStore[] collectionDataStores    = null;

    int                     totalDocumentCount          = -1;
    int[]                   globalDocumentFrequency     = null;
    int                     maxGDF                      = 0;

    // Mappings of names to index
    public int                     maxCollectionId             = 0;   // Largest Collection Id found
    int                     numActiveCollections        = 0;
    int []                  collectionIds               = null;// Array of Collection Ids found
    StringTable             collectionNames             = null;// Names, in order, found

    protected UDServiceManager manager = null;
    protected Application app = null;
    private boolean isShutdown = false;
    public int base_DF_floor = -1;
    public int industry_DF_floor = -1;

    static {
        new String("$Id: UnstructuredDataServiceImpl.java 47476 2013-01-18 13:15:49Z developer@host.example $");
    }

    /**
     * Constructor. This should never be called directly by user code. The
     * UnstructuredDataService is created by the Application.
     * 
     * The constructor is responsible for reading the collection and global
     * document frequency data needed by the various collection data stores.
     * 
     * @param manager an UDService manager
     * @param app an Application context
     * 
     * @throws UnstructuredDataException
     */
	public UnstructuredDataServiceImpl(UDServiceManager manager, Application app)
    throws UnstructuredDataException {
		ArchExecution context = ArchExecution.context();
        // Fixed to true, so the eager loading branch below never runs.
        boolean lazyLoad = true; /* collection data stores are loaded on demand */
		
		try {
            Boolean configResult = null;

            Config config = context.config();

            configResult = (Boolean) config.get(new Key("nlp.referenceNamespace"));
            if (configResult != null) {
                loadReferenceNamespace = configResult.booleanValue();
            }
            
            //Check if the new field are enabled
            configResult = (Boolean) config.get(context.getServiceKey("unstructuredDataService", ".enableFindDocument"));
            if (configResult != null) {
            	this.isInFindDocumentMode = configResult.booleanValue();
            }
            
            configResult = (Boolean) config.get(context.getServiceKey("unstructuredDataService", ".enableFindGuid"));
            if (configResult != null) {
            	this.includeGuid = configResult.booleanValue();
            }
            
            configResult = (Boolean) config.get(context.getServiceKey("unstructuredDataService", ".enableFindExtId"));
            if (configResult != null) {
            	this.includeExtId = configResult.booleanValue();
            }
            
            configResult = (Boolean) config.get(context.getServiceKey("unstructuredDataService", ".enableFindStatus"));
            if (configResult != null) {
            	this.includeStatus = configResult.booleanValue();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // build answer bucket string table from whatever exists in navigation stringtable
        populateAnswerBucketStringTable();
        
		// Excerpt-only instances load neither namespace, which also turns on the query cache paths
		// that depend on loadFullTextNamespace.
		if (context.isOperationAllowed(Instance.UDS_EXCERPT_ONLY)) {
			loadFullTextNamespace = false;
			loadReferenceNamespace = false;
		}
		this.manager = manager;
		this.app= app;

		try {
		    // make sure all caches are initialized
            sts().size(StringTable.TableType.TOKEN);
            sts().size(StringTable.TableType.CONCEPT);
            sts().size(StringTable.TableType.BLOCK);
            
			readInCollectionData();

			// Read in the global token frequencies
			maxGDF = sts().size(StringTable.TableType.TOKEN);
			context.log().event(
				4,
				"DEBUG_MESSAGE",
				"maxGDF = " + maxGDF);
			// Sized from the current token table size; tokens added later fall outside it and
			// report DF 0.
			globalDocumentFrequency = new int[maxGDF];

			readInGDF();   
			
			initQueryCache();
		} catch (Exception ex) {
			throw new UnstructuredDataException(ex);
		}
		// The stores array is sized from maxCollectionId, so ids run 1..maxCollectionId and slot 0
		// is never used; stores are created on first request through getCollectionDataStore.
		collectionDataStores = new CollectionDataStore[maxCollectionId + 1];

		if (!lazyLoad) {
            for (int i = 1; i <= maxCollectionId; i++) {
                if (collectionIds[i] != 0) {
                    collectionDataStores[i] = initCollectionDataStore(i, collectionNames.get(collectionIds[i]));
                }
            }
        }
	}
	
	/**
	 * build answer bucket string table from whatever exists in navigation stringtable
	 */
	private void populateAnswerBucketStringTable() {
	    try {
    	    StringTableService sts = ArchExecution.context().stringtable();
    	    int size = sts.size(StringTable.TableType.NAVIGATION);
    	    // Index 0 of the string table is reserved, so the scan starts at 1.
    	    for (int i = 1; i < size; i++) {
                String facetName = sts.get(i, StringTable.TableType.NAVIGATION);
                if( facetName.startsWith("answer_bucket") )
                    sts.put(facetName, StringTable.TableType.ANSWER_BUCKETS);
            }
	    }
	    catch( Exception ex ) {
	        // ignored
	    }
	}
	
	private void initDFCalculation() {
	    try{
    	    //1. get the list of all tokens which we care about when looking at worst case
            TIntArrayList tokens = worthwhileTokens();
            
            //2. get document count for each word
            TIntArrayList DFValues = new TIntArrayList();
            for(int i = 0; i < tokens.size(); i++) {
                int tokenID = tokens.get(i);
                // getDocumentFrequency() uses the global frequency array and thus is independent from a specific collection
                int DF = getDocumentFrequency(tokenID);
                if (DF > 0) {
                    DFValues.add(DF);
                }
            }
            // No token with a positive DF: both floors become 0 so that they are not recomputed on
            // every call.
            if (DFValues.size() == 0) {
                base_DF_floor = 0;
                industry_DF_floor = 0;
                return;
            }
            //3. order this list by DF count
            DFValues.sort();
            DFValues.trimToSize();
            
            //4. For X compute the DF such that X% of entries in our DF ordered TIntArrayList are below this value
            double base_score_floor = Execution.context().index().getParams().getBaseScoreFloor();
            double industry_score_floor = Execution.context().index().getParams().getIndustryScoreFloor();
            
            // negative values means don't apply the filter, just return 0 for base value
            if (base_score_floor < 0) {
                base_DF_floor = 0;
                industry_DF_floor = 0;
                return;
            }
            
            // Position in the sorted DF list for the configured fraction; for example 200 values
            // and a floor of 0.1 give ceil(20.0) = 20, the 21st smallest DF. A fraction of 1.0 or
            // more is clamped to the last, largest value.
            int base_floor_pos = (int)Math.ceil(DFValues.size() * base_score_floor);
            if(base_floor_pos >= DFValues.size())
                base_floor_pos = DFValues.size() - 1;
            base_DF_floor = DFValues.get(base_floor_pos);
            
            // Code for returning industry DF floor
            int industry_floor_pos = (int)Math.ceil(DFValues.size() * industry_score_floor);
            if(industry_floor_pos >= DFValues.size())
            	industry_floor_pos = DFValues.size() - 1;
            industry_DF_floor = DFValues.get(industry_floor_pos);
    	} catch(Exception e) {
    	    Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored "
                                 +Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
        }
	}
	
	private TIntArrayList worthwhileTokens() {
	    TIntArrayList worthwhileTokens = new TIntArrayList();
	    try {
    	    StringTableService STS = ArchExecution.context().stringtable();
    	    // store totalTokens
    	    int totalTokens = STS.size(StringTable.TableType.TOKEN);
    	    // id 0 is ignored, skip it
    	    for (int tokenID = 1; tokenID < totalTokens; tokenID++) {
    	        // get string of token
    	        String token = STS.get(tokenID, StringTable.TableType.TOKEN);
    	        // keep tokens containing at least one ASCII letter
    	        if (atLeastOneAlphaChar(token))
    	            worthwhileTokens.add(tokenID);
    	    }
	    } catch(Exception e) {
	        Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored "
                                            +Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
	    }
	    return worthwhileTokens;
	}
	
	public boolean atLeastOneAlphaChar(String s) {
	    int l = s.length();
	    for(int i = 0; i < l ; i++) {
	        int c = s.charAt(i);
	        // Only ASCII letters a-z and A-Z count, for example "x1" passes and "123" does not.
	        if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90)) return true;
	    }
	    return false;
	}

	public void initRuntime() throws UnstructuredDataException {
		initRuntime(getAllCollectionNames());
	}
    
    public void initRuntime(List colNames) throws UnstructuredDataException {
        Iterator it = colNames.iterator();
        while (it.hasNext()) {
            String tmp = (String) it.next();
            int collectionId = getCollectionId(tmp);
            if (collectionId > 0) {
                //Make sure the CollectionDataStore is initialized
                getCollectionDataStore(collectionId);
            }
        }
    }
    
    /**
     * Indicates whether SC Cache is available
     */
    public boolean doesHaveSCCache() {
        return hasSCCache;
    }

    // Dump the collection tables to the debug log.
    public void dbxUDS() {
	    Execution.context().log().event(4,"DEBUG_MESSAGE","MaxCollectionId " + maxCollectionId + "\n" + "numActiveCollections " + numActiveCollections + "\n" + "collections " + collectionNames.toString() + "\n" + "Table Data: ");
		for (int i = 1; i <= maxCollectionId; i++) {
			if (collectionIds[i] != 0) {
				Execution.context().log().event(4,"DEBUG_MESSAGE","\tindex: " + collectionIds[i]);
			    Execution.context().log().event(4,"DEBUG_MESSAGE","  " + collectionDataStores[i]);
			}
		}
	}
	
	/**
	 * initCollectionDataStore
	 * 
	 * This is the core method for the UDS to initialize a collection
	 * data store from an index. Returns null if the collection has no
	 * active documents.
	 */
	private CollectionDataStore initCollectionDataStore(int collectionId, String collectionName)
		throws UnstructuredDataException {
		CollectionDataStore cds = null;
        ArchExecution context = ArchExecution.context();
        RevisionManager rm = null;
		File f = null;
		File f1 = null;
		try {
			rm = context.revisionManager();

            // During indexing a new maintenance revision is created instead of reading the
            // existing one.
            if (context.isOperationAllowed(ExecutionOperation.INDEXING)) {
				f =
					rm.create(
						"unstructuredDataService",
						ContentFileStorage.buildRevisionIndexPath(
							"maintenance",
							collectionName),
						"no comment",
						false);
				f1 = f;
			}
			else {
				f =
					ContentFileStorage.getRevisionedFile(
						rm,
						ContentFileStorage.buildRevisionIndexPath(
							"maintenance",
							collectionName));

				// excerpts come from the finalize revision unless the string table is local
				f1 = f;
				// With a remote string table, excerpt data is read from the finalize revision and
				// index data from the maintenance revision.
				if (!context.stringtable().isLocal()) {
					f1 =
						ContentFileStorage.getRevisionedFile(
							rm,
							ContentFileStorage.buildRevisionIndexPath("finalize", collectionName));
				}

          }
		} catch (Exception ex) {
            CMLogEvents.recordUdsFailedDuringInitCollDataStore(collectionName, collectionId, ex);
			throw new UnstructuredDataException(ex);
		}

        String excerptsDirectory = null;
		if (f != null) { 
			String baseDirectory = FileUtils.normalizePath(f);
			excerptsDirectory = FileUtils.normalizePath(f1);
			
			context.log().event(4,"DEBUG_MESSAGE","BASE DIRECTORY " + baseDirectory);
			context.log().event(4,"DEBUG_MESSAGE","Excerpts DIRECTORY " + excerptsDirectory);
			boolean isFullLoad=false;
			// A collection not registered as structured has indexOf <= 0, since the string table
			// reserves index 0, and is loaded in full.
			if (stStructuredCollections.indexOf(collectionName) <= 0) {
				isFullLoad = true;
			}
                cds = new CollectionDataStore(excerptsDirectory, baseDirectory, collectionName, collectionId, isFullLoad,
                                              loadReferenceNamespace, loadFullTextNamespace, isInFindDocumentMode, includeGuid,
                                              includeExtId, includeStatus);
				// Marking the id as unused hides the collection from name lookups and from the
				// collection lists from now on.
				if (cds.activeDocCount == 0) {
					collectionIds[collectionId] = 0;
					context.log().event(4,"DEBUG_MESSAGE","EMPTY INDEX " + collectionName);
					return null;
				}
			}
			else {
				context.log().event(4,"DEBUG_MESSAGE","NO VALID REVISION FOR " + collectionName);
			}
        if (cds != null) {
            addToGuidToDoc(cds);
            addToExtIdToDoc(cds);
        }
		return cds;
	}
    
    /**
     * Add the guid to doc entries to the final guidToDoc hashmap
     * 
     * @param cds the collection data store
     */
    private void addToGuidToDoc(CollectionDataStore cds) {
        TObjectIntHashMap cdsMap = cds.getGuidToDocMap();
        if (cdsMap != null) {
            if (this.guidToDoc == null) {
                this.guidToDoc = new TObjectIntHashMap();
            }
            Object[] keys = cdsMap.keys();
            
            for (int i = 0; i < keys.length; i++) {
                int value = cdsMap.get(keys[i]);
                // Later collections overwrite earlier entries with the same guid; the per-store
                // map is cleared afterwards so its entries are not kept twice.
                this.guidToDoc.put(keys[i], value);
            }
            
            cds.clearGuidToDocMap();
        }
    }
    
    /**
     * Add the extId to doc entries to the final extIdToDoc hashmap
     * 
     * @param cds the collection data store
     */
    private void addToExtIdToDoc(CollectionDataStore cds) {
        TObjectIntHashMap cdsMap = cds.getExtIdToDocMap();
        if (cdsMap != null) {
            if (this.extIdToDoc == null) {
                this.extIdToDoc = new TObjectIntHashMap();
            }
            Object[] keys = cdsMap.keys();
            for (int i = 0; i < keys.length; i++) {
                int value = cdsMap.get(keys[i]);
                // A duplicate extId keeps the document id from the collection loaded last.
                this.extIdToDoc.put(keys[i], value);
            }
            cds.clearExtIdToDocMap();
        }
    }
	
	/**
	* Initialize the SC Query cache.
	* 
	* @throws UnstructuredDataException
	*/
	private void initQueryCache() throws UnstructuredDataException {
      try {
          // A failure here leaves queryCache null and hasSCCache false.
          queryCache = new LRUQueryCache(Execution.context().index().getParams().getQueryCacheSize(),Execution.context().index().getParams().preloadSCCache());
          hasSCCache = true;
      }
	  catch (Exception ex) {
          Execution.context().log().event ( 4, "DEBUG_MESSAGE", "Warning-E SC Query cache not found proceeding without one" );
      }
      if( queryCache != null ) {
          try {
        	  boolean dynamicCacheEnabled = Execution.context().index().getParams().isDynamicSCCacheEnabled();
        	  if( !dynamicCacheEnabled ) {
              Execution.context().log().event(2, "Dynamic SC Cache is disabled");
        	  }
        	  queryCache.setStoreEnabled( dynamicCacheEnabled );
        	  queryCache.setWriteCache( dynamicCacheEnabled );
          } catch( IndexException e ) {
              Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored "
                                              +Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
    	  }
      }
  }

	/**
	* Read in precomputed statistics about the global document frequency
	* and the total document count.
	* 
	* Statistics are collection independent, and thus computed once.
	*
	* @throws UnstructuredDataException
	*/
	private void readInGDF() throws UnstructuredDataException {
        
        RevisionManager rm = null;
        ArchExecution context = ArchExecution.context();
        
        try {
            rm = context.revisionManager();
        }
        catch (Exception ex) {
            throw new UnstructuredDataException(ex);
        }
        
        try {
            File f = ContentFileStorage.getRevisionedFile(
                rm,
                ContentFileStorage.getRevisionDocumentFrequencyModelPath());
            if( f != null ) {
                // Loading precomputed global token frequencies
                String path = FileUtils.normalizePath(f);
                String fileName = path + "/token_df.dat";
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
                // Entry 0 is skipped, so the file is expected to hold maxGDF - 1 ints, starting
                // with token id 1; a shorter file throws, and the failure is logged as frequencies
                // not available.
                for (int i = 1; i < maxGDF; i++) {
                    globalDocumentFrequency[i] = dis.readInt();
                }
                dis.close();
                
                fileName = path + "/total_document_count.dat";
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(fileName)), 8192));
                totalDocumentCount = dis.readInt();
                dis.close();
            }
            else {
                context.log().event(2, "DEBUG_MESSAGE", "Warning Global Document Frequency not available");
            }
        } catch (Exception ex) {
            context.log().event(2, "DEBUG_MESSAGE", "Warning Global Document Frequency not available");
        }
    }
    
   /**
     * Scan all collections for existence of maintenance revisions, active documents.
     * Identify string table values used to represent these collection names.
    *  
    * @throws UnstructuredDataException 
    */
   private void readInCollectionData() throws UnstructuredDataException {
      ArchExecution context = ArchExecution.context();
      List cols = null;

      stUnstructuredCollections    = new StringTableRWImpl();
      stStructuredCollections      = new StringTableRWImpl();
      stAllCollections             = new StringTableRWImpl();

      try {
         // Configured List plus structured collections
         context.log().event(4,"DEBUG_MESSAGE","All Collections");

         context.log().event(4,"DEBUG_MESSAGE","\tConfigure Collections");
         cols = CollectionUtils.getConfiguredCollections();
         for (Iterator it = cols.iterator(); it.hasNext();) {
                 String value = (String) it.next();
                 stAllCollections.put(value);
                 context.log().event(4,"DEBUG_MESSAGE","\t\t" + value);
         }

         cols = context.structuredData().getStructuredCollections();
         context.log().event(4,"DEBUG_MESSAGE","\tStructured Collections");
         for (Iterator it = cols.iterator(); it.hasNext();) {
             String value = (String) it.next();
             stStructuredCollections.put(value);
             stAllCollections.put(value);
             context.log().event(4,"DEBUG_MESSAGE","\t\t" + value);
         }
         context.log().event(4,"DEBUG_MESSAGE","Searchable Collections");
         cols = CollectionUtils.getConfiguredUnstructuredCollections();
         
         for (Iterator it = cols.iterator(); it.hasNext();) {
            String value = (String) it.next();
            stUnstructuredCollections.put(value);
            context.log().event(4,"DEBUG_MESSAGE","\t" + value);
         }

      }
      catch (Exception ex) {
         throw new UnstructuredDataException(ex);
      }
   
     cols = new ArrayList();
      // Collect collections and if used add them
      int size = stAllCollections.size();
      for( int i = 1 ; i < size ; i++) cols.add(stAllCollections.get(i));
    
      	maxCollectionId   = 0;  

        RevisionManager rm = null;
        try {
            rm = context.revisionManager();
        }
        catch (Exception ex) {
            throw new UnstructuredDataException("REVISION_MANAGER_NOT_AVAILABLE", ex);
        }
        
		collectionNames = new StringTableRWImpl();
      	// Collection ids are read from index files and used directly as indexes here, so an id of
      	// 2048 or more makes this loop throw for that collection, which is then logged as not
      	// available.
      	int [] tempArray = new int[2048];
	    // Accept only valid ones in the array, this will include Structured
        for (Iterator it = cols.iterator(); it.hasNext();) {
      			String collectionName = (String) it.next();
      			int    collectionId      = 0;
      			int    activeDocCount = 0;
      			try {
                     // Get the most recent maintenance revision
					File f = ContentFileStorage.getRevisionedFile(
								rm,
								ContentFileStorage.buildRevisionIndexPath(
									"maintenance",
									collectionName));
					if (f != null) {
						// Use the collection only if the finalize revision is
						// at least as recent as the maintenance revision.
						RevisionMetaData maintenanceRMD =
							rm.getMetaData(
								ContentFileStorage.buildRevisionIndexPath(
									"maintenance",
									collectionName));
							RevisionMetaData finalizeRMD =
								rm.getMetaData(
									ContentFileStorage.buildRevisionIndexPath(
										"finalize",
										collectionName));
							// The collection is used only when its finalize revision is at least
							// as recent as its maintenance revision.
							if (maintenanceRMD != null
								&& finalizeRMD != null
								&& finalizeRMD.getRevision() >= maintenanceRMD.getRevision()) {
								File finalizeDir =
									ContentFileStorage.getRevisionedFile(
										rm,
										ContentFileStorage.buildRevisionIndexPath(
											"finalize",
											collectionName));
								// A collection without a finalize runtime directory
								// is treated as reset and skipped.
								File finalizeRuntimeDir = new File(finalizeDir, "runtime/");
								if (finalizeRuntimeDir.exists() && finalizeRuntimeDir.isDirectory()) {
									String path = FileUtils.normalizePath(f);

									String fileName =
										IndexConstants.collectionIdFileName(path, collectionName);
									DataInputStream dis =
										new DataInputStream(
											new BufferedInputStream(
												new FileInputStream(new File(fileName)),
												8192));
									collectionId = dis.readInt();
									dis.close();

									// Read the active document count
									fileName =
										IndexConstants.activeDocumentListFileName(
											path,
											collectionName);
									DataInputStream disActiveDocs =
										new DataInputStream(
											new BufferedInputStream(
												new FileInputStream(new File(fileName)),
												8192));
									activeDocCount = disActiveDocs.readInt();
									disActiveDocs.close();
									
									// The name is added and counted as active even when it has no
									// active documents; in that case only its id entry stays 0.
									int index = collectionNames.put(collectionName);
									numActiveCollections++;
									if (activeDocCount == 0) {
										context.log().event(
											2,"DEBUG_MESSAGE",
											"Collection "
												+ collectionName
												+ " has no active document.");
										collectionId = 0;
									}
									else {
										// tempArray maps collection id to the position of the name
										// in collectionNames; 0 means no usable collection for
										// that id.
										tempArray[collectionId] = index;
									    context.log().event(4,"DEBUG_MESSAGE","Collection Name: Id = " + collectionName + ":" + collectionId + " added with index " + index);
								    }
								}
								else {
									context.log().event(
										2,"DEBUG_MESSAGE",
										"Collection "
											+ collectionName
											+ " has no content since it has been reset.");
									collectionId = 0;
								}
							}
							else {
								context.log().event( 4,"DEBUG_MESSAGE","No valid finalize revision found for " + collectionName + " " + maintenanceRMD + " " + finalizeRMD);
								collectionId = 0;
							}
						}
						else {
                            context.log().event(4,"DEBUG_MESSAGE","No maintenance revision found for " + collectionName);
							collectionId = 0;
						}
					if (collectionId > maxCollectionId) {
						maxCollectionId = collectionId;
					}
				}
				catch (Exception ex) {
					context.log().event(
						1,"UDS_COLLECTION_NOT_AVAILABLE",
						collectionName);
				}
			}
		    // Trimmed to maxCollectionId + 1 entries so that the valid ids 1..maxCollectionId
		    // index it directly; for example a largest id of 7 gives an 8 entry array.
		    collectionIds = new int[maxCollectionId + 1];
		    System.arraycopy(tempArray,0,collectionIds,0,collectionIds.length);
	}

    /**
     * getCDSFinder
     *
     * @param  uid unique id
     * @return CollectionDataStoreFinder 
     * @exception UnstructuredDataException If there is a problem creating the finder
     */
    public CollectionDataStoreFinder getCDSFinder(int uid) throws UnstructuredDataException {
            int collectionId = ContentStoreHelper.getUniqueIdCollection(uid);
            int docId = ContentStoreHelper.getUniqueIdDocument(uid);
            return getCDSFinder(collectionId,docId);
    }

    /**
     * getCDSFinder
     *
     * @param  collectionId the source collection id
     * @param  docId the document id
     * @return CollectionDataStoreFinder 
     * @exception UnstructuredDataException if collection or document does not exist
     */
    public CollectionDataStoreFinder getCDSFinder(int collectionId, int docId) throws UnstructuredDataException {
        CollectionDataStore cds = getCollectionDataStore(collectionId);
        CollectionDataStoreFinder returnValue = cds.finder();
        // Position the finder on the document; fail if it is not in the collection.
        if (returnValue.find(docId) == -1) {
            UnstructuredDataException ex = new UnstructuredDataException("DOCUMENT NOT FOUND",
                                                                         new Object[] {new Integer(collectionId),new Integer(docId)});
            
            throw ex;
        }
        return returnValue;
    }

    /**
     * Get collection name.
     *
     * @param  collectionId the collection id
     * @return  collection name
     */
	public String getCollectionName(int collectionId) {
        // Ids above maxCollectionId, id 0 and unused ids return the empty string; a negative id is
        // not checked and throws on the array read.
        if( (collectionId > maxCollectionId) || (collectionIds[collectionId] == 0) || (collectionId == 0) ) return ("");
		return collectionNames.get(collectionIds[collectionId]);
	}    
	
    /**
     * Get a collection's id given its name.
     *
     * @param collectionName the collection's name
     * @return collection id associated with the collection name
     */
	public int getCollectionId(String collectionName) {
		if (collectionName == null)
	      return (0);
		int index = collectionNames.indexOf(collectionName);
		if (index <= 0) {
		  return (0);
		}
		else {
			// Linear search from the name position back to its id; 0 means unknown or inactive.
			for (int i = 1; i <= maxCollectionId; i++) {
				if (collectionIds[i] == index) {
					return (i);
				}
			}
		}
		return (0);
	}
	
    /**
     * Get the names of the available (runtime) collections.
     *
     * @return List of active collection names
     */
	public List getAllCollectionNames() {
		List indexList = new ArrayList(numActiveCollections);
		for (int i = 1; i <= maxCollectionId; i++) {
			if (collectionIds[i] != 0) {
				indexList.add(collectionNames.get(collectionIds[i]));
			}
		}
		return (indexList);
	}
    
   /**
    * Return the names of the active collections that are configured
    * as unstructured collections.
    *
    * @return List of active unstructured collection names
    */
   public List getAllUnstructuredCollectionNames() {
      List indexList = new ArrayList(numActiveCollections);
      for (int i = 1; i <= maxCollectionId; i++) {
         if ((collectionIds[i] != 0) && (stUnstructuredCollections.indexOf(collectionNames.get(collectionIds[i])) > 0) ) {
            indexList.add(collectionNames.get(collectionIds[i]));
         }
      }
      return (indexList);
   }

   /**
    * setUnstructuredCollectionNamesFilter
    *
    * Setter for filter, used to restrict the set of collections returned.
    *
    * @param names The names of the collection to constrain results to
    */
   public void setUnstructuredCollectionNamesFilter(List names) {
       collectionFilter = names;
   }
    
   /**
    * getUnstructuredCollectionNamesFilter
    *
    * Accessor for filter, used to restrict the set of collections returned.
    * See setter for more details.
    *
    * @return List List of collection names used as filter
    */
   public List getUnstructuredCollectionNamesFilter() {
       return collectionFilter;
   }
	
   /**
    * Get the collection data store via its name.
    *
    * @param collectionName the collection's name
    * @return CollectionDataStore object
    * @exception UnstructuredDataException If there is a problem getting the collection
    */
   public CollectionDataStore getCollectionDataStore(String collectionName) throws UnstructuredDataException {
      int collectionId = getCollectionId(collectionName);
      return getCollectionDataStore(collectionId);
   }

    /**
     * Get the collection data store via its id.
     *
     * @param collectionId the collection id
     * @return CollectionDataStore object
     * @exception UnstructuredDataException If there is a problem getting the collection
     */
	public synchronized CollectionDataStore getCollectionDataStore(int collectionId)
		throws UnstructuredDataException {
		CollectionDataStore rc = null;
		// Ids outside 1..length-1 throw the out of bounds exception; an id whose collection has no
		// active documents ends up with a null store and throws does not exist.
		if (collectionId > 0 && collectionId < collectionDataStores.length) {
			rc = collectionDataStores[collectionId];
			// initialize if not available
			if (rc == null) {
				collectionDataStores[collectionId] =
					initCollectionDataStore(
						collectionId,
						collectionNames.get(collectionIds[collectionId]));
				rc = collectionDataStores[collectionId];
			}
			if (rc == null) {
				UnstructuredDataException ex =
					new Collection_does_not_exists_Exception(
						"COLLECTION_DOES NOT EXIST",
						new Object[] {
							new Integer(collectionId),
							new Integer(collectionDataStores.length)
						});
				throw ex;
			}
			return rc;
		}
		throw new Collection_Out_of_Bound_Exception(
			"COLLECTION_ID_OUT_OF_BOUNDS",
			new Object[] {
				new Integer(collectionId),
				new Integer(collectionDataStores.length)
			});
	}

    /**
     * Return the embedded contents in given range.
     * 
     * @param collectionId the collection id of the document
     * @param docId the internal document id
     * @param startOffset index of the first token in the range
     * @param endOffset index of the last token in the range
     * @param purpose Contains purpose strings.
     * @return List embedded contents in the range
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
	public List getEmbeddedContent(
		int        collectionId,
		int        docId,
		int        startOffset,
		int        endOffset,
		String     purpose)
		throws ExcerptException, UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		int activeDocIndex = cds.getActiveDocIndex(docId);

        List returnValue = null;

        returnValue = cds.cer.getEmbeddedContent(
                        collectionId,
                        activeDocIndex,
                        startOffset,
                        endOffset,
                        purpose);

		return returnValue;
	}

    /**
     * Return the token ids in a certain range.
     * 
     * @param collectionId the collection id of the document
     * @param docId the internal document id
     * @param startOffset index of the first token in the range
     * @param endOffset index of the last token in the range
     * @return array of token ids in the given range
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
    public int[] getEncodedTokensIDs(int collectionId, int docId, int startOffset, int endOffset)
                throws ExcerptException, UnstructuredDataException {
        return getEncodedTokensIDs(collectionId, docId, startOffset, endOffset, "token-offset");
    }

    /**
     * Return the token ids in a certain range.
     * 
     * @param collectionId the collection id of the document
     * @param docid the internal document id
     * @param startOffset index of the first token in the range
     * @param endOffset index of the last token in the range
     * @param schemaName the type of tokens, e.g., token-offset
     * @return array of token ids in the given range
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
	public int[] getEncodedTokensIDs(int collectionId, int docid, int startOffset, int endOffset, String schemaName)
	   throws ExcerptException, UnstructuredDataException {
        boolean wasInCache = false;
        // Caching applies only when the full text namespace is not loaded and the query cache
        // was set up; queryCache is null if its setup failed.
        boolean useCache = !loadFullTextNamespace && queryCache != null;
        if(useCache) {
    		int[] cachedValue = queryCache.get(collectionId, docid, startOffset, endOffset);
    		if (cachedValue != null) {
       	        wasInCache = true;
    			return cachedValue;
    		}
    	}
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		int activeDocIndex = cds.getActiveDocIndex(docid);
		int[] returnValue = cds.cer.getEncodedTokens(collectionId, schemaName, activeDocIndex, startOffset, endOffset);

		// Reached only on a cache miss, because a hit has already returned, so wasInCache is
		// always false here.
		if(!wasInCache && useCache) {
       	    queryCache.put(collectionId,docid, startOffset, endOffset, returnValue);
        }
		return returnValue;
	}
   
    /**
     * Return the tokens in a certain range.
     * 
     * @param collectionId the collection id of the document
     * @param docId the internal document id
     * @param startOffset index of the first token in the range
     * @param endOffset index of the last token in the range
     * @return array of tokens in the given range
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
    public String[] getTokens(
        int collectionId,
        int docId,
        int startOffset,
        int endOffset)
        throws ExcerptException, UnstructuredDataException {
        return getTokens(
            collectionId,
            docId,
            startOffset,
            endOffset,
            "token-offset");
    }

    /**
     * Return the tokens in a certain range.
     * 
     * @param collectionId the collection id of the document
     * @param docid the internal document id
     * @param startOffset index of the first token in the range
     * @param endOffset index of the last token in the range
     * @param schemaName the type of tokens, e.g., token-offset
     * @return array of tokens in the given range
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
    public String[] getTokens(
        int collectionId,
        int docid,
        int startOffset,
        int endOffset,
        String schemaName)
        throws ExcerptException, UnstructuredDataException {
        CollectionDataStore cds = getCollectionDataStore(collectionId);
        int activeDocIndex = cds.getActiveDocIndex(docid);
        String[] returnValue = null;
		try {
	        returnValue = cds.cer.getTokenStrings(collectionId, schemaName, activeDocIndex, startOffset, endOffset);
        }
        catch (Exception ex) {
            throw new ExcerptException("EXCERPT_INVALID_OFFSET_RANGE",new Object[] {
                        new Integer(collectionId),
                        new Integer(activeDocIndex),
                        new Integer(startOffset),
                        new Integer(endOffset)});
            }
        return returnValue;
    }
    
    /**
     * Return the string that holds translation between offsets and auxillary
     * information.
     * 
     * @param collectionId the collection id of the document
     * @param docId the internal document id
     * @param offset index to convert to text line 
     * @return The string holding the auxillary information
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
	public String getAuxillarySentenceInfo(int collectionId, int docId, int offset)
	  throws ExcerptException, UnstructuredDataException {
	    List auxList = null;
	    try {
            auxList = this.getAuxillarySentenceInfo(collectionId, docId, offset, offset);
        }
        catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
	    }
		String auxillary = null;
		if (auxList != null && auxList.size() != 0) {
			auxillary = (String) auxList.get(0);
		}
     return auxillary;
	}

	public List getAuxillarySentenceInfo(int collectionId, int docId, int startOffset,int endOffset)
	  	 throws ExcerptException, UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		int activeDocIndex = cds.getActiveDocIndex(docId);

        List returnValue = null;
        try {
            returnValue = cds.cer.getAuxillarySentenceInfo(collectionId,activeDocIndex,startOffset,endOffset);
        }
        catch (Exception ex) {
            Execution.context().log().logStackTrace(ex);
            throw new ExcerptException("EXCERPT_INVALID_OFFSET_RANGE",new Object[] {
                    new Integer(collectionId),
                    new Integer(activeDocIndex),
                    new Integer(startOffset),
                    new Integer(endOffset)});
        }

		return returnValue;
	}

    public List getTitleResultHierarchy(int collectionId, int docid, int offset)
      throws ExcerptException {
      return Collections.EMPTY_LIST;
    }
    
    /**
     * Return the string that holds translation between offsets and URL
     * information.
     * 
     * @param collectionId the collection id of the document
     * @param docid the internal document id
     * @param offset token index to convert to URL string
     * @param range the token range related to the offset
     * @return the URL string at the offset
     * @exception ExcerptException if offsets are out of all sentence boundaries
     * @exception UnstructuredDataException for other general retrieval issues
     */
    public String getURLInfo(int collectionId, int docid, int offset, int[] range)
        throws ExcerptException, UnstructuredDataException {
        String returnValue = null;
        boolean wasInCache = false;
        // Same caching rule as for encoded tokens: used only when the full text namespace is not
        // loaded and the query cache was set up.
        boolean useCache = !loadFullTextNamespace && queryCache != null;
        // The cache is keyed by document alone, so the key carries the collection too.
        int cacheDocId = (collectionId << ContentStoreHelper.DOCUMENT_BITS) | ContentStoreHelper.getUniqueIdDocument(docid);
        if (useCache) {
            String cachedValue = queryCache.get(cacheDocId, offset);
            if (cachedValue != null) {
            	wasInCache = true;
                return cachedValue;
            }
        }
        CollectionDataStore cds = getCollectionDataStore(collectionId);
        int activeDocIndex = cds.getActiveDocIndex(docid);
        try {
            returnValue = cds.cer.getURLInfo(collectionId, activeDocIndex,  offset, range);
        }
        catch (Exception ex) {
            throw new ExcerptException(
                "EXCERPT_INVALID_OFFSET_RANGE",
                new Object[] {
                    new Integer(collectionId),
                    new Integer(activeDocIndex),
                    new Integer(offset)});
        }
        
    	if(!wasInCache && useCache) {
    		queryCache.put(cacheDocId, offset, returnValue);
        }
        
        return returnValue;
    }

	private int getObjectId(int collectionId, String object, StringTable.TableType type) {
		int id = 0;
		try {
            // ids come from the global string table; collectionId is not used
		    id = sts().indexOf(object,type);
		}
		catch (Exception ex) {
            Execution.context().log().event(2, "DEBUG_MESSAGE", "STS Exception " + ex);
            Execution.context().log().logStackTrace(ex);
        }
		return id;
	}
    
	public EntryLite getTokenEntry(
		String token,
		int collectionId,
		int namespaceId)
		throws UnstructuredDataException {
		int tokenId = getObjectId(collectionId, token, StringTable.TableType.TOKEN);
		return getTokenEntry(tokenId, collectionId, namespaceId);
	}
	
	public boolean existsTokenEntry(int tokenId, int collectionId, int namespaceId) 
		throws UnstructuredDataException {
			CollectionDataStore cds = getCollectionDataStore(collectionId);
			if (cds == null) {
				return false;
			}
			// Namespace 1 selects full text; any other value selects the reference namespace,
			// which can be absent when it was not loaded.
			if (namespaceId == 1) {
				return cds.cnrFullText.existsTokenEntry(tokenId);
			} else {
				if (cds.cnrReference == null) {
					return false;
				}
				return cds.cnrReference.existsTokenEntry(tokenId);
			}
		}
    
    /**
     * check if the token exists in any collection
     * for delete operation, for example, whether the token needs to be removed from stringtable
     */
    public boolean existsTokenEntryAnyCollection(int TokenId) 
    throws UnstructuredDataException {
        return getDocumentFrequency(TokenId) > 0;
    }

	public EntryLite getTokenEntry(
		int tokenId,
		int collectionId,
		int namespaceId)
		throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			// An empty entry stands for a missing store, although getCollectionDataStore throws
			// rather than returning null.
			EntryLite entry = new TokenEntryLite();
			return entry;
		}
		if (namespaceId == 1) {
			return cds.cnrFullText.getTokenEntry(tokenId);
		} else {
			if (cds.cnrReference == null) {
				return new TokenEntryLite();
			}
			return cds.cnrReference.getTokenEntry(tokenId);
		}
	}

	public boolean existsStemEntry(int stemId, 
	                               int collectionId, 
	                               int namespaceId) throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return false;
		}
		if (namespaceId == 1) {
			return cds.cnrFullText.existsStemEntry(stemId);
		} else {
			if (cds.cnrReference == null) {
				return false;
			}
			return cds.cnrReference.existsStemEntry(stemId);
		}		
		
	}

	public EntryLite getStemEntry(
		String stem,
		int collectionId,
		int namespaceId)
		throws UnstructuredDataException {
		int stemId = getObjectId(collectionId, stem, StringTable.TableType.TOKEN);
		return getStemEntry(stemId, collectionId, namespaceId);
	}

	public EntryLite getStemEntry(
		int stemId,
		int collectionId,
		int namespaceId)
		throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return new TokenEntryLite();
		}
		if (namespaceId == 1) {
			return cds.cnrFullText.getStemEntry(stemId);
		} else {
			if (cds.cnrReference == null) {
				return new TokenEntryLite();
			}
			return cds.cnrReference.getStemEntry(stemId);
		}
	}

	public EntryLite getConceptEntry(
		String concept,
		int collectionId,
		int namespaceId)
		throws UnstructuredDataException {
		int conceptId = getObjectId(collectionId, concept, StringTable.TableType.CONCEPT);
		return getConceptEntry(conceptId, collectionId, namespaceId);
	}
	
	public boolean existsConceptEntry(int conceptId, int collectionId, int namespaceId) 
		throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return false;
		}
		if (namespaceId == 1) {
			return cds.cnrFullText.existsConceptEntry(conceptId);
		} else {
			if (cds.cnrReference == null) {
				return false;
			}
			return cds.cnrReference.existsConceptEntry(conceptId);
		}		
	}

	public EntryLite getConceptEntry(
		int conceptId,
		int collectionId,
		int namespaceId)
		throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return new RangeEntryLite();
		}
		if (namespaceId == 1) {
			return cds.cnrFullText.getConceptEntry(conceptId);
		} else {
			if (cds.cnrReference == null) {
				return new RangeEntryLite();
			}
			return cds.cnrReference.getConceptEntry(conceptId);
		}
	}

	public EntryLite getOpenClassEntry(String oc, int collectionId) throws UnstructuredDataException {
		int ocId = getObjectId(collectionId, oc, StringTable.TableType.OPENCLASS);
		return getOpenClassEntry(ocId, collectionId);
	}

	public EntryLite getOpenClassEntry(int ocId, int collectionId) throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return new RangeEntryLite();
		}
		return cds.getOpenClassEntry(ocId);
	}
    
    public boolean existsOpenClassEntry(String oc, int collectionId) throws UnstructuredDataException {
        int ocId = getObjectId(collectionId, oc, StringTable.TableType.OPENCLASS);
        return existsOpenClassEntry(ocId, collectionId);
    }
    
    public boolean existsOpenClassEntry(int ocId, int collectionId) throws UnstructuredDataException {
        CollectionDataStore cds = getCollectionDataStore(collectionId);
        if (cds == null) {
            return false;
        }
        return cds.existsOpenClassEntry(ocId);
    }
    
	public EntryLite getNavigationEntry(String nav, int collectionId) throws UnstructuredDataException {
        int navId = getObjectId(collectionId, nav, StringTable.TableType.NAVIGATION);
        return getNavigationEntry(navId, collectionId);
    }

    public EntryLite getNavigationEntry(int navId, int collectionId) throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
        if (cds == null) {
            return new RangeEntryLite();
		}
		return cds.getNavigationEntry(navId);
	}

    public boolean existsNavigationEntry(int navId, int collectionId) throws UnstructuredDataException {
        CollectionDataStore cds = getCollectionDataStore(collectionId);
        if (cds == null) {
            return false;
        }
        return cds.existsNavigationEntry(navId);
    }
	
	public EntryLite getBlockEntry(String block, int collectionId) throws UnstructuredDataException{
        int blockId = getObjectId(collectionId, block, StringTable.TableType.BLOCK);
        return getBlockEntry(blockId, collectionId);
    }

	public boolean existsBlockEntry(int blockId, int collectionId) throws UnstructuredDataException 
	{
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return false;
		}
		return cds.cnrFullText.existsBlockEntry(blockId);
	}
    
    public EntryLite getBlockEntry(int blockId, int collectionId) throws UnstructuredDataException {
		CollectionDataStore cds = getCollectionDataStore(collectionId);
		if (cds == null) {
			return new RangeEntryLite();
		}
		return cds.cnrFullText.getBlockEntry(blockId);
    }
	
	public int getDocumentFrequency(int tokenId) throws UnstructuredDataException {
		// Token ids at or above maxGDF were added after the frequencies were loaded and report 0;
		// entry 0 is never read from file and stays 0.
		if (tokenId < maxGDF) {
			return globalDocumentFrequency[tokenId];
		} 
		return 0;
	}
	
	/**
	* Provide stem frequency in a collection.
	* 
	* @param  stemID the stem ID for which frequency to compute
	* @param  collectionID the collection to restrict computation to
	* @return the stem frequency in collection.
	* @throws UnstructuredDataException
	*/
	public int getStemFrequencyInCollection(int stemID,
										  int collectionID)  throws UnstructuredDataException {
		int freq = 0;
		if (stemID > 0) {
           EntryLite e = getStemEntry(stemID, collectionID, 1);
           int pos = 0;
           if (e != null) {
               if (e.getDocumentCount() == 0)
                  return 0;
               // getNextPos returns a negative value once the positions are exhausted, which ends
               // the sum; the range counts of every position are added up.
               for (; pos >= 0; pos = e.getNextPos(pos)) 
                   freq += e.getRangeCount(pos);
           }
        }
		return freq;
	}
	
	/**
	* Provide tokenID frequency in a collection.
	* 
	* @param  tokenID the token id for which frequency to compute
	* @param  collectionID the collection to restrict computation to
	* @return the token frequency in collection.
	* @throws UnstructuredDataException
	*/
	public int getTokenFrequencyInCollection(int tokenID,
										  int collectionID)  throws UnstructuredDataException {
		int freq = 0;
		if (tokenID > 0) {
          EntryLite e = getTokenEntry(tokenID, collectionID, 1);
          int pos = 0;
          if (e != null) {
              for (; pos >= 0; pos = e.getNextPos(pos)) {
                  // The document count check runs inside the loop, so an entry with no documents
                  // returns 0 before any range count is added.
                  if (e.getDocumentCount() == 0 ) return 0;
                  freq += e.getRangeCount(pos);
              }
          }
        }
		return freq;
	}
    
	public int getTotalDocumentCount() throws UnstructuredDataException {
		// -1 means not loaded from total_document_count.dat; the fallback only sums stores that
		// are already loaded, so with lazy loading the sum can leave out collections not yet
		// requested.
		if (totalDocumentCount == -1) {
			totalDocumentCount = 0;
			for (int i = 1; i <= maxCollectionId; i++) {
				CollectionDataStore cds = collectionDataStores[i];
				if (cds != null) {
					totalDocumentCount += cds.activeDocCount;
				}
			}
		}
		return totalDocumentCount;
	}

    /**
     * Return the number of active documents in a loaded collection.
     * 
     * @param collectionID the collection id
     * @return total document count for given collection
     * @exception UnstructuredDataException if there is an unstructured data problem
     */
    public int getTotalDocumentsInCollection(int collectionID) throws UnstructuredDataException {
        int docCount = 0;
        if (collectionID <= maxCollectionId) {
            CollectionDataStore cds = collectionDataStores[collectionID];
            if (cds != null) {
                docCount = cds.activeDocCount;
            }
        }
        return docCount;
    }

    /**
     * Return a file filter for document bundles.
     * 
     * @return FileFilter the filter to use for getting document bundles
     */
    public FileFilter getBundleFilter() {
        return ContentFileStorage.getBundleFilter();    
    }

    /**
     * getDocumentStructure from a unique id (collection + doc)
     * 
     * @param   uniqueId a global document id
     * @return  DocumentStructure the block index for the global document
     * @throws  UnstructuredDataException if there is a problem getting the document structure
     */
	public DocumentStructure getDocumentStructure(int uniqueId) throws UnstructuredDataException {
		int collectionId = ContentStoreHelper.getUniqueIdCollection(uniqueId);
		int docId = ContentStoreHelper.getUniqueIdDocument(uniqueId);
		return getDocumentStructure(collectionId, docId);
	}
	
    /**
     * getDocumentStructure from collection id and doc id
     * 
     * @param   collectionId the collection to which the document belongs
     * @param   docId the document id in the collection
     * @return  DocumentStructure the block index for the global document
     * @throws  UnstructuredDataException if there is a problem getting the document structure
     */
    public DocumentStructure getDocumentStructure(int collectionId, int docId) throws UnstructuredDataException {
        CollectionDataStoreFinder cdsf = getCDSFinder(collectionId, docId);
        return cdsf.getDocStructure();
    }
    
    /**
     * getDocumentIds from colllection id
     * 
     * @param collectionId the id of the collection for which documents
     *        are needed 
     * @return an array of doc ids for the active documents in the collection
     * @throws UnstructuredDataException if there is a problem getting the document ids
     */
    public int[] getDocumentIds(int collectionId) throws UnstructuredDataException {
    	int[] rc = null;
    	CollectionDataStore cds = getCollectionDataStore(collectionId);
        if (cds != null) {
            rc = cds.getDocumentIds();
        }
        return rc;
    }
    
	/**
	* Determine if global maintenance is needed.
	* @param status the task status used to pass messages back to the scheduler
	* @throws UnstructuredDataException
	*/
	public boolean doGlobalMaintenance(TaskStatus status) throws UnstructuredDataException {
		Execution context = Execution.context();
		ArrayList collections = new ArrayList();
		for (int i = 0; i < collectionIds.length; i++) {
			int colNameId = collectionIds[i];
			if (colNameId > 0) {
                String collectionName = collectionNames.get(colNameId);
                collections.add(collectionName);
            }
		}		

		boolean needToDoGm = false;
		try {
			try {
				needToDoGm = TaskDataDependency.checkForGlobalMaintenance(collections);
			} catch (RevisionException ex) {
	            status.setMessage("Global maintenance forfail: see email/logs.");
				context.log().event(0,"MSGID_INDEX_MAINTENANCE_ERROR", ex);
				CMLogEvents.recordGlobalMaintenanceFailed(ex);
				status.setFailed();
				throw ex;
			}
		} catch (Exception ex) {
            status.setMessage("Global maintenance forfail: see email/logs.");
			CMLogEvents.recordGlobalMaintenanceFailed(ex);
			status.setFailed();
			context.log().event(0,"MSGID_INDEX_MAINTENANCE_ERROR", ex);
			throw new UnstructuredDataException(ex);			
		}
		return needToDoGm;
	}
	
	/**
	 * Checks whether any collection has active documents.
	 * 
	 * @return  boolean  true if active docs exist in any collection, false if not
	 * @throws UnstructuredDataException
	 */
	public boolean checkForActiveDocuments() throws UnstructuredDataException {
		return getActiveDocIds(true) != null;
	}
	
	/**
	 * If checkOnly is true then return as quickly as possible after detecting
	 * a non-zero active document set. Otherwise if found return is an element
	 * [i] per collection id, each with a sorted int[] of active doc ids.
	 * The structure is [collection id][position of docId in the docId int[]].
	 * An element will be null for ids without a collection.
	 * Returns null if no active documents were found.
	 * 
	 * @param checkOnly boolean value
	 * @return int[][] an array of arrays of ids
	 * @throws UnstructuredDataException
	 */
	protected int[][] getActiveDocIds(boolean checkOnly) throws UnstructuredDataException {
		ArchExecution context = ArchExecution.context();
		context.log().event(2, "DEBUG", "UDS.getActiveDocIds: start " + collectionIds.length);
   		RevisionManager rm = null;
		try {
            rm = context.revisionManager();
        } 
        catch (Exception ex) {
            // for now rethrow as a UDS exception.
            throw new UnstructuredDataException(ex);
        }
   		// One slot per collection id; slots for ids without a collection, or left unscanned after
   		// an early break in checkOnly mode, stay null.
   		int[][] activeDocs = new int[collectionIds.length][];
   		boolean found = false;
		for (int i = 0; i < collectionIds.length; i++) {
			int colNameId = collectionIds[i];
			context.log().event(4, "DEBUG", "UDS.getActiveDocIds: i = " + i + " collectionNameId = " + colNameId);
			if (colNameId > 0) {
				String collectionName = collectionNames.get(colNameId);
				File f = null;
				try {
					f = ContentFileStorage.getRevisionedFile(
									rm,
									ContentFileStorage.buildRevisionIndexPath(
										"maintenance",
										collectionName));
                } 
                catch (Exception ex) {
                    // for now rethrow as a UDS exception.
                    throw new UnstructuredDataException(ex);
                }
                String baseDirectory = null;
                baseDirectory = FileUtils.normalizePath(f);
				context.log().event(4, "DEBUG", "UDS.getActiveDocIds: collectionName = " + collectionName + " baseDir = " + baseDirectory);
                // now read the active documents for a collection
                TIntIntHashMap tmp = CollectionDataStore.readActiveDoc(baseDirectory, collectionName);
                // Ids are the keys of the active document map, sorted so the arrays are ordered.
                activeDocs[i] = tmp.keys();
                Arrays.sort(activeDocs[i]);
				if (activeDocs[i] != null && activeDocs[i].length > 0) {
					found = true;
					Execution.context().log().event(2, "DEBUG", "UDS.getActiveDocIds: active doc count " + activeDocs[i].length + " for " + collectionName);
					if (checkOnly) {
						break;
					}
				}
			}
		}
		return found ? activeDocs : null;
	}
	
    /**
     * Writes ranking data.
     * 
     * @return boolean value
     * @throws UnstructuredDataException
     */
    public boolean writeRankingData() throws UnstructuredDataException {
		Execution.context().log().event(2, "DEBUG", "UDS.writeRankingData: start " + collectionIds.length);
		int[][] activeDocs = getActiveDocIds(false);
		boolean found = activeDocs != null;
		if (found) {
			Execution.context().log().event(2, "DEBUG", "UDS.writeRankingData: calling CreateRankingData.writeRankingData");
			found = CreateRankingData.writeRankingData(collectionIds, collectionNames, activeDocs);
		}
		else {
			Execution.context().log().event(2, "SKIPPING_WRITE_RANKING_DATA_NO_DOCUMENTS_FOUND");
		}
		return found;		
	}
	
	
	public void memoryDebug() {		
		try {
		    
        	ArchExecution context = ArchExecution.assureContext();

        	context.log().event(2, "MEMORY DEBUG", "START");
        
        	StringTableService sts = context.stringtable();

        	long tEntryCount = sts.size(StringTable.TableType.TOKEN);
        	long cEntryCount = sts.size(StringTable.TableType.CONCEPT);
        	long bEntryCount = sts.size(StringTable.TableType.BLOCK);
        	long oEntryCount = sts.size(StringTable.TableType.OPENCLASS);
        	long mEntryCount = sts.size(StringTable.TableType.MULTICAP);

        	long totalEntryCount = tEntryCount + cEntryCount + bEntryCount + oEntryCount + mEntryCount;
        
        	long tbufSize = sts.bufferSize(StringTable.TableType.TOKEN);
        	long cbufSize = sts.bufferSize(StringTable.TableType.CONCEPT);
        	long bbufSize = sts.bufferSize(StringTable.TableType.BLOCK);
        	long obufSize = sts.bufferSize(StringTable.TableType.OPENCLASS);
        	long mbufSize = sts.bufferSize(StringTable.TableType.MULTICAP);

        	long totalBufSize = tbufSize + cbufSize + bbufSize + obufSize + mbufSize;

        	context.log().event(2, "MEMORY DEBUG", "Token: " + tEntryCount + " - " + MemoryUtil.formatSizeLong(tbufSize));
        	context.log().event(2, "MEMORY DEBUG", "Concept: " + cEntryCount + " - " + MemoryUtil.formatSizeLong(cbufSize));
        	context.log().event(2, "MEMORY DEBUG", "Blocks: " + bEntryCount + " -  " + MemoryUtil.formatSizeLong(bbufSize));
        	context.log().event(2, "MEMORY DEBUG", "Openclass: " + oEntryCount + " -  " + MemoryUtil.formatSizeLong(obufSize));
        	context.log().event(2, "MEMORY DEBUG", "Multicap: " + mEntryCount + " -  " + MemoryUtil.formatSizeLong(mbufSize));

        	context.log().event(2, "MEMORY DEBUG", "All StringTables: " + totalEntryCount + " -  " + MemoryUtil.formatSizeLong(totalBufSize));

            getQueryCache().log();
	    
        	// compute what we are using for collection specific data
        	for(int i = 1; i <= maxCollectionId; i++) {
        		// Check to see if collection is in use
        		CollectionDataStore cds = collectionDataStores[i];

        		if( cds != null) {
        			long calculatedSize = cds.calculatedSize();
        			context.log().event(2, "MEMORY DEBUG", getCollectionName(i) + " Size: " + MemoryUtil.formatSizeLong(calculatedSize));
        		}
        	}
	    
        	context.log().event(2, "MEMORY DEBUG", "END");
    	}
	    catch (Exception ex) {
    	    Execution.context().log().logStackTrace(ex);
	    }
    
	}
   
    public static void main(String[] args) {
    	ArchExecution context = ArchExecution.assureContext();     
        UnstructuredDataService uds = null;
        StringTableService sts = null ;
    	
    	// Exactly one argument is required, although its value is not used.
    	if( args.length != 1 )
    	{
    		System.err.println("Usage UnstructuredDataServiceImpl collectionId ");
    		System.exit(0);
    	}
    	
    	try {
        
    	    sts = context.stringtable();
    	    
        	sts.size(StringTable.TableType.TOKEN);
        	sts.size(StringTable.TableType.CONCEPT);
        	sts.size(StringTable.TableType.BLOCK);	    
    	
        	uds = new UnstructuredDataServiceImpl(null, context.getApplication());
        } catch (Exception ex) {
        	context.log().logStackTrace(ex);
        }
 
        try {
        	// Run GC, then monitor memory usage
    	    System.err.println("Running GC\n");
    	
        	long memTemp = MemoryUtil.usedMemory();
        	MemoryUtil.runGC();    
        	long memInUse = MemoryUtil.usedMemory();
        	long heapSize = Runtime.getRuntime().totalMemory();
    	
    	System.err.println("\n\n**************************************************\n\n");
    	
        	System.err.println("Memory Size before GC (total):    " + MemoryUtil.formatSizeLong(memTemp));
        	System.err.println("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
        	System.err.println("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
        	System.err.println("StringTable Counts:                " );
    	    
    	StringTable.TableType[] types = context.stringtable().types();
    	for (int i = 0; i < types.length; i++) {
    	    int size = context.stringtable().size(types[i]);
    	    int charCount = 0;

    	    for (int k = 1; k < size; k++) {
        		String token = context.stringtable().get(k, types[i]);
        		charCount += token.length();
    	    }
        	        	
    	    System.err.println(
    		"Stringtable[" +
    		types[i] +
    		"] (Entry, Characters) : " + size + ", " + charCount);
    	    
    	}

            for (int i = 1; i <= ((UnstructuredDataServiceImpl)uds).maxCollectionId; i++)
            {
                CollectionDataStore cds = ((UnstructuredDataServiceImpl)uds).collectionDataStores[i];
                
                if( cds == null ) continue;	  

                try {
                    long calculatedSize = cds.calculatedSize();
                    System.err.println("CollectionDataStore size: " + MemoryUtil.formatSizeLong(calculatedSize));
                    MatchLite entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("DOCUMENTS" ,i);

                    if( entry != null )
                    	System.err.println("DOCUMENTS VECTOR = " + entry.toString());

                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("DOCUMENTS_BEGIN" ,i);
                    if( entry != null )
                    	System.err.println("DOCUMENTS_BEGIN VECTOR = " + entry.toString());

                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("DOCUMENTS_END" ,i);
                    if( entry != null )
                    	System.err.println("DOCUMENTS_END VECTOR = " + entry.toString());

                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("SUBSECTION" ,i);
                    if( entry != null )
                    	System.err.println("SUBSECTION VECTOR = " + entry.toString());
                    
                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("REFERENCE_SECTION" ,i);
                    if( entry != null )
                    	System.err.println("REFERENCE_SECTION VECTOR = " + entry.toString());

                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("SENTENCE" ,i);
                    if( entry != null )
                    	System.err.println("SENTENCE VECTOR = " + entry.toString());

                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("SUBTITLE" ,i);
                    if( entry != null )
                    	System.err.println("SUBTITLE VECTOR = " + entry.toString());

                    entry = ((UnstructuredDataServiceImpl)uds).getBlockEntry("TITLES" ,i);
                    if( entry != null )
                    	System.err.println("TITLES VECTOR = " + entry.toString());
                }
                catch (Exception ex) {
                    Execution.context().log().logStackTrace(ex);
                }
            }
         
    	} catch (Exception ex) {
    		;
    	} 
           
    }

	/**
	 * @return boolean value
	 */
    public boolean isShutdown()
    {
        return isShutdown;
    }

    /**
     * shutdown Method
     * 
     * Releases the collection data stores and the query cache.
     * 
     * @param  context a Controller context
     * @throws TransportException
     */
    public void shutdown( Context context )
	  throws TransportException {
        // Fields are reset to their initial values; later lookups on this instance fail because
        // collectionIds is null.
        isShutdown = true;
        if (this.collectionDataStores != null) {
            if (collectionDataStores != null) {
                for (int i = 0; i < collectionDataStores.length; i++) {
                    if (collectionDataStores[i] != null) {
                        collectionDataStores[i].shutdown();
                    }
                }
            }
        	collectionDataStores = null;
        	totalDocumentCount = -1;
        	globalDocumentFrequency = null;
        	maxGDF = 0;
        	maxCollectionId		= 0;
        	numActiveCollections = 0;
        	collectionIds = null;
        	collectionNames = null;
        }
        try {
        	if (this.queryCache != null) {
        		queryCache.shutdown();
        	}
        } catch (IndexException e) {
            throw new TransportException(e);
        }
        finally {
            queryCache = null;
        }
    }
    
    /**
     * Reloads the service unless running in synchronization mode.
     * 
     * @throws UnstructuredDataException
     */
    public UnstructuredDataService reload(ExecutionMode mode) throws UnstructuredDataException {
        UnstructuredDataService rc = this;
        // Reload is disabled when using synchronization
        if (!mode.equals(ExecutionMode.SYNCHRONIZATION)) {
        try {
            rc = (UnstructuredDataService)manager.reload(this.app,mode);
            // The old instance is shut down only after the manager has returned the new one, and
            // only then if no exception was thrown.
            shutdown(Execution.context());
        }
        catch (TransportException ex) {
            throw new UnstructuredDataException("UDS_RELOAD_FAILED",ex);
        }
        }
        return rc;
    }

    /**
     * reloadCollectionData
     *
     * Convenience method to reload a single collection data store, as an alternative to invoking fully reload behavior.
     *
     * @param collectionName The name of the collection to reload as referenced in the service bundle
     * @throws UnstructuredDataException
     */    
    public void reloadCollectionData(String collectionName)
      throws UnstructuredDataException {
        reloadCollectionData(getCollectionId(collectionName));
    }

    /**
     * reloadCollectionData
     *
     * Convenience method to reload a single collection data store, as an alternative to invoking fully reload behavior.
     *
     * @param collectionId     The Id of the collection to reload as referenced in the service bundle
     * @throws UnstructuredDataException
     */
    public void reloadCollectionData(int collectionId)
      throws UnstructuredDataException {
        // Only drops the store; the next getCollectionDataStore call for this id reinitializes it
        // from the current revision.
        if (this.collectionDataStores[collectionId] != null) {
            collectionDataStores[collectionId].shutdown();
            collectionDataStores[collectionId] = null;
        }
    }

    /**
     * Return the query cache used by this instance of the UDS.
     *
     * @return QueryCache
     */
    public QueryCache getQueryCache() {
        return queryCache;
    }

    /**
     * Update the query cache used by this instance of the UDS.
     *
     * @param qc the query cache to set
     */
    public void setQueryCache(QueryCache qc) {
        queryCache = (LRUQueryCache) qc;
    }

   /**
    * Return the document length, or Integer.MAX_VALUE if the document
    * structure is not available.
    * 
    * @param  docId the global document ID
    * @return  document length
    */
	public int getDocumentLength(int docId) { 
		DocumentStructure ds = null;
		try {
			ds = Execution.context().getUDS().getDocumentStructure(docId);
		}
		catch (Exception ex) {}
		if (ds != null) {
			// end() is the last token index, so the length is end + 1; Integer.MAX_VALUE when the
			// structure cannot be read.
			return ds.end()+1;
		} else { 
			System.err.println("Missing Document Structure for: " + docId );
		    return Integer.MAX_VALUE;
		}
	}
    
    /**
     * Provides a DF value meeting the configured threshold, @see getDocumentFrequency()
     * 
     * @return An int >=0 representing a document frequency value falling into
     * the lowest x percent of DF values.
     */
    public int getBaseDFFloor(){
       // -1 means not computed yet; the first call computes both floors together, and an exception
       // during that computation leaves them at -1 so a later call tries again.
       if(base_DF_floor == -1)
            initDFCalculation();
       
        return base_DF_floor;
    }
    
    public int getIndustryDFFloor() {
        if(industry_DF_floor == -1)
            initDFCalculation();

        return industry_DF_floor;
    }
    
    public double calculateTFIDF(int rawTF, int rawDF, int docLength, int totalDocs)
        throws UnstructuredDataException{
        double rawTFIDF = 0;
        
        try
        {
            // Any zero input gives 0 and avoids a division by zero; otherwise (tf/len)/(df/total),
            // for example (2/100)/(10/1000) = 2.0.
            if((rawTF != 0) && (rawDF != 0) && (docLength != 0) && (totalDocs != 0))
            {
                double TFFactor = (double)rawTF / docLength;
                double DFFactor = (double)rawDF / totalDocs;
                rawTFIDF = TFFactor / DFFactor;
            }
        }catch(Exception ex){
            Execution.context().log().logStackTrace(ex);
        }
      return(rawTFIDF);
    }
    
    /**
     * get docId from guid
     * 
     * @param guid the document guid 
     * @return the docId of the document, 0 if the guid was not found
     */
    public int getDocIdFromGuid(String guid) {
        if (this.guidToDoc == null) {
            return 0;
        }
        // if the guid does not exist, 0 is returned
        return this.guidToDoc.get(guid);
    }
    
    /**
     * get docId from extId
     * 
     * @param extId the document external id 
     * @return the docId of the document, 0 if the extId was not found
     */
    public int getDocIdFromExtId(String extId) {
        if (this.extIdToDoc == null) {
            return 0;
        }
        return this.extIdToDoc.get(extId);
    }

	public boolean findDocumentEnable() {
		return isInFindDocumentMode;
	}

	public boolean findGuidEnabled() {
		return (isInFindDocumentMode && includeGuid);
	}

	public boolean findExtIdEnabled() {
		return (isInFindDocumentMode && includeExtId);
	}
	
	public boolean findStatusEnabled() {
		return (isInFindDocumentMode && includeStatus);
	}
	
	public boolean isEnabled(FindObject findObject) {
		boolean rc = false;
		if (findObject.equals(FindObject.GUID)) {
			rc = findGuidEnabled();
		} else if (findObject.equals(FindObject.EXT_ID)) {
			rc = findExtIdEnabled();
		} else if (findObject.equals(FindObject.STATUS)) {
			rc = findStatusEnabled();
		}
		return rc;
	}

}
