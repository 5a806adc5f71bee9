/*
 * Classifies the documents of content collections into facet containers and then folds the
 * per-collection results into one saved container per facet collection ID. run reads the command
 * line, picks the IDs and collections, and calls classify. classify opens one revision, decides
 * per collection whether classification is due through requiresClassification, and has
 * classifyCollection classify and save each container. Each saved container's revision directory
 * goes into a shared map under the key "collection|id", and both classifyCollection and merge read
 * that map back. So merge and later dependent collections only see containers recorded earlier in
 * the same run.
 */
package com.renrevia.navigate;

import com.renrevia.config.ConfigException;
import com.renrevia.content.CollectionConfig;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.custom.CustomCrawlerConfig;
import com.renrevia.content.db.DBCrawlerConfig;
import com.renrevia.content.file.FileCrawlerConfig;
import com.renrevia.content.im.IMCrawlerConfig;
import com.renrevia.content.javahttp.HttpCrawlerConfig;
import com.renrevia.content.siebel.SiebelCrawlerConfig;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.classify.PopularityUtil;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.retrieve.newIndex.DynamicReverseIndex;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.GroupMap;
import com.renrevia.util.Progress;

import gnu.trove.THashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Process to handle document classification to taxonomy facets,
 * will determine if re-classification is needed, analyze the
 * taxonomy(ies) in play.
 */
public class ClassifyTask implements ITaskRunner {
   private static final long serialVersionUID = 8100L;
   
   private final static String NO_SUCH_FACET_CONTAINER = "NAVIGATION_NO_SUCH_FACET_CONTAINER";
   private final static String NO_OP_COLLECTION = "NAVIGATION_COLLECTION_NOT_CLASSIFIED";
   /**
    * Fallback "oldest" date, one millisecond before the epoch, so any real timestamp compares
    * after it. requiresClassification also tests it by reference identity, which works only
    * because this exact instance is what gets assigned.
    */
   private static final Date ZERO_DATE = new Date(-1L);
   
    /* (non-Javadoc)
     * @see com.renrevia.scheduler.job.ITaskRunner#run(com.renrevia.scheduler.job.TaskStatus, java.lang.String[])
     */
    public void run(TaskStatus status, String[] params) throws Exception {        
    	  
        boolean always = false;
        boolean progress = false;
        boolean merge = false;
        Set collections = new HashSet();
        List facetCollectionIDs = null;
        
        CommandLineParser parser = new PosixParser();
        Options options = getTaskOptions();
        CommandLine cmd = parser.parse(options, params);

        // -f may carry several facet collection IDs; without it only the navigation service's
        // default ID is processed.
        if (cmd.hasOption('f')) {        	
        	facetCollectionIDs = Arrays.asList(cmd.getOptionValues('f'));
		} else {
			facetCollectionIDs = Collections.singletonList(Execution.context()
					.navigation().getDefaultFacetCollectionID());
		}
		// Without -c every collection tied to the chosen IDs is a candidate, in the order
		// getSortedCollections returns them.
		if (cmd.hasOption('c')) {
			collections.addAll(Arrays.asList(cmd.getOptionValues('c')));
		} else {
			collections.addAll(NavigationUtil
					.getSortedCollections(facetCollectionIDs));
		}
        
        always = cmd.hasOption('a');
        // Merging is implied whenever -c is absent. For example, "-c a" alone skips merge, while
        // "-c a -m" or no -c at all merges.
        merge = cmd.hasOption('m') || ! cmd.hasOption('c');
        progress = cmd.hasOption('p');
	  		
        Progress p = null;
        if (progress) {
            p = new Progress();
            p.setStatus(status);
        }

        ArchExecution context = ArchExecution.context();
        context.rundown();        
        context.unloadAsMuchAsPossible();
		
        // Filled by classify with revision directories and read by merge, so the same map instance
        // must reach both calls.
        Map facetContainers = new THashMap();
        EventInstance event = NavigationLogEvents.startClassifying(collections.toString(), facetCollectionIDs.toString());
        // The log event is closed even when classification throws; the status is marked successful
        // only if classify and any merge both return normally.
        try {
            classify(always, p, collections, facetCollectionIDs, facetContainers);
            
            if (merge)
                merge(facetCollectionIDs, facetContainers);
            
            if (status != null)
               status.setSuccess();
        } finally {
            NavigationLogEvents.endEvent(event);
        }        
    }

    /**
     * The key format must match addFacetContainer. When no entry exists, a null directory is
     * passed to the navigation service.
     */
    private static FacetContainer getFacetContainer(Map facetContainers, String collection, String id) throws NavigationException {
    	String revisionDirectory = (String) facetContainers.get(collection + "|" + id);
    	return Execution.context().navigation().getFacetContainerForDirectory(id, collection, revisionDirectory);
    }
    
    private static void addFacetContainer(String revisionDirectory, Map facetContainers, String collection, String id) {
    	facetContainers.put(collection + "|" + id, revisionDirectory);    	
    }

    /**
     * Merged the facet containers which were generated collection by collection.
     * @param ids
     * @param facetContainers
     * @throws NavigationException
     */
   public static void merge(List ids, Map facetContainers) throws NavigationException {
   	
        ArchExecution context = ArchExecution.context();
        NavigationService n = context.navigation();
        NavigationStore ns = context.navigationStore();
        List collections = NavigationUtil.getSortedCollections(ids);
        
        //Content store conf
        Map configuredCollections = new HashMap();
        try {
           configuredCollections = CollectionUtils.
                                   getConfiguredCollectionsMap();
        } catch (ConfigException ex) {
           throw new NavigationException(ex);
        }       
               
   	// Each ID is merged on its own: the containers from all collections are combined into the
   	// first one found and then saved.
   	for (int i = 0; i < ids.size(); i++) {
   		String id = (String) ids.get(i);
   		FacetContainer fc = null;
      CollectionConfig cc = null;
      CollectionConfig mergeCC = null;
      // mergedIMRevision tracks the highest label revision taken from an IM collection, where 0
      // means none yet. mergedRevision tracks the container revision taken from a non-IM
      // collection, where 0 means none and -1 marks that an unrevisioned container was taken.
      int mergedIMRevision = 0;
      int mergedRevision = 0 ;
      int labelRevision = 0;
      int mergeLabelRevision = 0;
   		for (int j = 0; j < collections.size(); j++) {
   			String collection = (String) collections.get(j);
   			
   			FacetContainer mergeFC = ClassifyTask.getFacetContainer(facetContainers, collection, id);
   			// The first collection whose container is not null becomes the base. cc and
   			// labelRevision keep being reassigned until that happens, so they describe the base
   			// collection.
   			if (fc == null) {
   				fc = mergeFC;
               cc = (CollectionConfig)configuredCollections.get(collection);
               labelRevision = ns.getFacetLabelRevision(collection); 
            } else if (mergeFC != null){
               boolean override = false;
               mergeCC = (CollectionConfig)configuredCollections.get(collection);
               mergeLabelRevision = ns.getFacetLabelRevision(collection);
               // The base is not IM. For an IM collection, the first one always overrides, and
               // later ones override only when their label revision is higher than the best so
               // far.
               if (!(cc instanceof IMCrawlerConfig)){
                  if (mergeCC instanceof IMCrawlerConfig){
                     override = (mergedIMRevision == 0)?true:(mergedIMRevision < mergeLabelRevision);
                     mergedIMRevision = override?mergeLabelRevision:mergedIMRevision;
                  } else {
                     // A non-IM collection can override only while no IM collection has
                     // overridden, the base revision is not -1, and no -1 container has already
                     // been taken. Then a -1 container always wins; otherwise its revision must
                     // exceed the best taken so far, or the base's revision if none has been
                     // taken. Example: base 5, next 7 overrides (best becomes 7), then 6 does not.
                     override = (mergedIMRevision == 0) && (fc.getRevisionNum() != -1)
                                 &&(mergedRevision !=- 1)?
                                (
                                  (mergeFC.getRevisionNum() == -1)?
                                   true
                                  :((mergedRevision > 0)?
                                   (mergedRevision < mergeFC.getRevisionNum()):
                                   (fc.getRevisionNum() < mergeFC.getRevisionNum())
                                   ) 
                                ):false;
                     mergedRevision = override?mergeFC.getRevisionNum():mergedRevision;
                  }
               } else  {
                  if (mergeCC instanceof IMCrawlerConfig){
                     override = (mergedIMRevision != 0) ?(mergedIMRevision < mergeLabelRevision):(labelRevision < mergeLabelRevision);
                     mergedIMRevision = override?mergeLabelRevision:mergedIMRevision;
                  } else {
                     override = false;
                  }
               }
               fc.merge(mergeFC, true, override);
            }
   		}
   		// Nothing is saved for an ID if no collection produced a container.
   		if (fc != null) {
            n.saveFacetContainer(fc);
   		}
   	}
   }

   /**
    * Convenience entry point for one facet collection ID: it forces classification of every
    * collection tied to that ID and then merges, all within one log event.
    */
   public static void classify(Progress progress, String id) throws Exception {
      List ids = Collections.singletonList(id);
      Set collections = new HashSet(NavigationUtil.getSortedCollections(ids));
      EventInstance event = NavigationLogEvents.startClassifying(collections.toString(), ids.toString());
      try {
         Map facetContainers = new THashMap();// revision directories handed from classify to merge
         classify(true, progress, collections, ids, facetContainers);
         merge(ids, facetContainers);
      } finally {
         NavigationLogEvents.endEvent(event);
      }
   }
   
    public static void classify(boolean always, Progress progress, Set toClassify, List facetCollectionIDs, Map facetContainers) throws Exception {

        // The mode is switched only when the current one forbids changing the revision manager or
        // the string table. The finally block restores the prior mode, or otherwise reloads the
        // revision manager.
        ExecutionMode priorMode = null;
        ArchExecution context = ArchExecution.context();
        if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) ||
            !context.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE)) 
        {
            priorMode = context.setExecutionMode(ExecutionMode.CLASSIFICATION);
        }

        NavigationService nav = context.navigation();
        UnstructuredDataService uds = context.getUDS();
        RevisionManager rm = context.revisionManager();
        // Maps each collection to the collections whose containers it merges in
        // classifyCollection. Those dependencies must have been classified earlier in colls order
        // for their map entries to exist.
        GroupMap dependencies = NavigationUtil.getDependencies(facetCollectionIDs);
        List colls = NavigationUtil.getSortedCollections(facetCollectionIDs);
        //Cache configured collections map
        Map configuredCollections = CollectionUtils.
                                      getConfiguredCollectionsMap();
        // The flag is reset only by the config types handled below. A collection whose config is
        // none of them keeps the value left from the previous collection.
        boolean needIMFacets = true;
        
        try {
      			// One revision is created for the whole run and is later marked complete or failed
      			// as a unit.
      			String comment = "Classifying";
      			
      			// Create a Revision:
      			rm.createRevision(comment);
      			
            for (int i = 0; i < colls.size(); i++) {
               boolean isIMCollection = false;
                  
               String collection = (String)colls.get(i);
               CollectionConfig collectionConfig = (CollectionConfig)configuredCollections.get(collection);
               if (collectionConfig instanceof IMCrawlerConfig) {
                  needIMFacets = true; //always merge the i:ClassifiedCategory using IMCrawlerConfig
                  isIMCollection = true;
               } else if (collectionConfig instanceof FileCrawlerConfig) {
                  FileCrawlerConfig fileConfig = (FileCrawlerConfig)collectionConfig;
                  needIMFacets = fileConfig.isContentAsIM();
               } else if (collectionConfig instanceof HttpCrawlerConfig) {
                  HttpCrawlerConfig httpConfig = (HttpCrawlerConfig)collectionConfig;
                  needIMFacets = httpConfig.isContentAsIM();            	            
               } else if (collectionConfig instanceof SiebelCrawlerConfig) {
                  SiebelCrawlerConfig siebelConfig = (SiebelCrawlerConfig)collectionConfig;
                  needIMFacets = siebelConfig.isContentAsIM();
               } else if (collectionConfig instanceof DBCrawlerConfig) {
                  DBCrawlerConfig dbConfig = (DBCrawlerConfig)collectionConfig;
                  needIMFacets = dbConfig.isContentAsIM();
               } else if (collectionConfig instanceof CustomCrawlerConfig) {
                  CustomCrawlerConfig customConfig = (CustomCrawlerConfig)collectionConfig;
                  needIMFacets = customConfig.isContentAsIM();
               }
               // Unless -a was given, the IDs are checked in order and the first one needing work
               // settles it. This check runs even for collections that are not in toClassify.
               boolean shouldClassify = always;
               
               if (! shouldClassify) {
                  for (int j = 0; j  < facetCollectionIDs.size(); j++) {
                     String id = (String) facetCollectionIDs.get(j) ;           
                     if (requiresClassification(collection, id, isIMCollection)) {
                        shouldClassify = true;
                        if(Execution.context().log().severity() >= 2){
                           Execution.context().log().event(4, 
                                    "*** RECLASSIFY? YES", collection);
                        }                  
                        break;
                     }
                     // Logged once for each ID that does not need reclassification, before the
                     // next ID is checked.
                     if (Execution.context().log().severity() >= 2){
                           Execution.context().log().event(4, 
                                    "*** RECLASSIFY? NO", collection);
                     }
                  }
               }
               // Only requested collections are classified. After each one, its cached language
               // labels are dropped and its data is reloaded so readers see the new
               // classification.
               if (toClassify.contains(collection)) {
                  if (shouldClassify) {
                     classifyCollection(nav, progress, collection, facetCollectionIDs, (Set)dependencies.get(collection), facetContainers, needIMFacets, isIMCollection);
                     nav.clearLanguageLabelsCache(collection); // remove from cache, it is not up to date.
                     uds.reloadCollectionData(collection);
                  }
               }
            }
			
   			// The revision is completed and the string table stored only after every collection
   			// has succeeded. A failure anywhere skips the store.
   			rm.markComplete("Classification successful");
            rm.reload();

            context.stringtable().store(); //don't store anything until things have finished OK 
            nav.clearExtraDocData(); // we're done classifying, don't need to hang on to xtra doc data.
        } catch (Exception e) {
        	rm.markFailed("Classification failed", e);
        	throw e;
      } finally {
         // Cleanup that runs whether classification succeeded or failed.
         PopularityUtil.clearIMWSMetaData();
         nav.clearExtraDocData(); // we're done classifying, don't need to hang on to xtra doc data.
         if (priorMode != null) {
            context.setExecutionMode(priorMode);
        	} else {
            context.reloadRevisionManager();
        	}
   		}
   }
   
   /**
    * Classify the collection. And save the classified facetContainers as revisions. 
    * @param n
    * @param progress
    * @param collection
    * @param facetCollectionIDs
    * @param dependencies
    * @param facetContainers
    * @param needIMFacets
    * @param isIMCollection
    * @throws Exception
    */
   public static void classifyCollection(NavigationService n, Progress progress, String collection, List facetCollectionIDs, Set dependencies, Map facetContainers, boolean needIMFacets, boolean isIMCollection) throws Exception {
      // One reverse index serves all IDs of this collection. It is run down only after the loop
      // finishes without an exception.
      DynamicReverseIndex index = new DynamicReverseIndex(collection, "navigation");
      
      for (int j = 0; j < facetCollectionIDs.size(); j++) {
         String id = (String) facetCollectionIDs.get(j) ;           
         EventInstance event = NavigationLogEvents.startClassifyingCollection(collection, id);
         try {
            // Starts from the stored definition for the ID, then merges in the already saved
            // containers of dependency collections, skipping the collection itself.
            FacetContainer fc = n.getFacetContainerDefinition(id);
            Iterator i = dependencies.iterator();
            while (fc != null && i.hasNext()) {
            	String dependencyCollection = (String)i.next();
            	if (! dependencyCollection.equals(collection)) {
            		// fc is checked in the loop condition, so a missing definition skips these
            		// merges and is logged by the null check below.
            		fc.merge(ClassifyTask.getFacetContainer(facetContainers, dependencyCollection, id), false, false);
            	}
            }
                       
            // A missing definition is logged instead of thrown, so the remaining IDs are still
            // processed.
            if (fc == null) {
               NavigationLogEvents.logNoSuchTaxonomyGroup(id);
            } else {
            	// In case we are not saving the top facets, we need to know...
               if (! needIMFacets) {
            		fc.skipIMFacets();
            	} else
               NavigationUtil.mergeCategoryTopFacets(fc, isIMCollection);

               if (progress != null) {
                  fc.setProgressMonitor(progress);
               }
               
               fc.rundown(); // ensure articles are freed

               // The saved container's revision directory is recorded so that merge and later
               // dependent collections can load it.
               fc.classify(collection, index);
               String revisionDirectory = n.saveFacetContainer(collection, fc);
               addFacetContainer(revisionDirectory, facetContainers, collection, id);
            }
         } finally {
            NavigationLogEvents.endEvent(event);
         }
      }
      index.runDown(false);
	}
   
    /**
     * Returns true when the taxonomy definition, the indexed data, the facet label mapping or, for
     * IM collections, the newest case link is newer than the collection's last classified data.
     */
    private static boolean requiresClassification(String collection, String id, boolean isIMCollection) throws NavigationException
    {
        try {
        	
        	ArchExecution context = ArchExecution.context();
            RevisionManager rm = context.revisionManager();

            Date indexDataLastModified = null;
            // With no indexed data there is nothing to classify, so the answer is false whatever
            // else has changed.
            try { indexDataLastModified = rm.getMetaData(ContentFileStorage.buildRevisionIndexPath("maintenance", collection)).getTime(); }
            catch (RevisionNotAvailableException rex) { }
           if (indexDataLastModified == null) {
              if(Execution.context().log().severity() >= 2)
                 Execution.context().log().event(4, "Re-Classification not required: No data indexed for collection", collection);
               return false;
            }
           // The case link date stays at ZERO_DATE unless this is an IM collection with a
           // configured repository. Errors while reading it are ignored here.
           Date caseLinkLastModified = ZERO_DATE;
           //Check if IM-configured collection and Case-Set changes that requires recalculating docs popularity
           if(isIMCollection){
              try{
                 String repository  = PopularityUtil.getIMWSConfiguredRepository();
                 if(repository != null){
                    caseLinkLastModified = PopularityUtil.getMostRecentDateOfCaseLink(collection, repository); 
                 }
              } catch(RenreviaException ie){
              }
           }
           Date taxonomyLastModified = context.navigationStore().lastModifiedDate(id);
            // THis is ok to NULL
            if (taxonomyLastModified == null) {
              if(Execution.context().log().severity() >= 2)
                 Execution.context().log().event(4, "No facet def under userdata folder", collection);
               taxonomyLastModified = ZERO_DATE;
            }
            Date facetLableLastModified = ZERO_DATE;
            // A missing label mapping leaves ZERO_DATE, so it never triggers classification.
            try { facetLableLastModified = rm.getMetaData(NavigationUtil.createMappingPath(collection)).getTime(); } catch (RevisionNotAvailableException rex) { } // this is ok to be null, may be using default config

            // No local catch: if this collection has never been classified, the
            // RevisionNotAvailableException reaches the outer handler, which returns true.
            Date classifiedDataLastModified = rm.getMetaData(ContentFileStorage.buildRevisionNavigationPath(collection)).getTime();

            // With no taxonomy date, the classified date is reset to ZERO_DATE, so any real index
            // date counts as newer. Example: index data at any time after the epoch makes the
            // result true.
            if (classifiedDataLastModified == null || taxonomyLastModified == ZERO_DATE) //taxonomy needs to be classified in place, but if it hasn't been don't force it
                classifiedDataLastModified = ZERO_DATE;

            return (taxonomyLastModified.after(classifiedDataLastModified) ||
                    indexDataLastModified.after(classifiedDataLastModified) ||
                    facetLableLastModified.after(classifiedDataLastModified)||
                    caseLinkLastModified.after(classifiedDataLastModified));
        } catch (RevisionNotAvailableException rnae) {
            // First time... classify;
            return true;
        } catch (RevisionException rex) {
            throw new NavigationException(rex);
        } catch (RenreviaException ie){
           Execution.context().log().event(0, "COULD NOT RETRIEVE CASE-LINK DATE OF LAST CLASSIFICATION");
           return true;
        }
    }
    
    public Options getTaskOptions() {
        Options options = new Options();
        options.addOption("f", "facetCollectionID", true, "Facets collections to process");
        // Lets -f and -c each accept up to 1024 values.
        options.getOption("f").setArgs(1024);       
        options.addOption("c", "collection", true,"Collections to process (defaults to all + merge)");
        options.getOption("c").setArgs(1024);
        options.addOption("p", "progress", false, "Sets progress information.");
        // Declared only so the parser accepts -i and its value; run never reads it.
        options.addOption("i", "distributed", true, "For the distributed environment-- ignored");
        options.addOption("a", "always", false, "Always reclassify");
        options.addOption("m", "merge", false, "Merge collection taxonomies to global");
        
        return options;        
    }
}
