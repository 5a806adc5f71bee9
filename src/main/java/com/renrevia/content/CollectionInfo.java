package com.renrevia.content;

import com.renrevia.config.ConfigException;

import gnu.trove.TObjectIntHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

    /**
    * Information related to a spec in the Collection DB.
    *
    */

   public class CollectionInfo implements Serializable
   {
      private static final long serialVersionUID = 8100L;
      
      public static final String CONTENT_MODULE      = "Crawler";
      public static final String PREP_MODULE         = "Prep";
      public static final String INDEXER_MODULE      = "Indexer";
      public static final String INDEX_SERVICE_MODULE = "IndexeService";
   
      // sets to indicate which statistics are handled by each module
      static HashSet contentStatistics;
      static HashSet indexServiceStatistics;
      static HashSet preprocessorStatistics; 
      static HashSet indexerStatistics;      
      /**
       * Statistics in this set belong to no module and must not be passed to getModuleNum or
       * getModuleName.
       */
      static HashSet ignoreStatistic;  
      
      static 
      {
         
         contentStatistics = new HashSet(); 
         indexServiceStatistics = new HashSet(); 
  
         preprocessorStatistics = new HashSet(); 
         indexerStatistics = new HashSet();      
   
         ignoreStatistic = new HashSet(); 
         
         // content statistics
         contentStatistics.add(CollectionStatistic.NUM_TOTAL_DOCS);
         contentStatistics.add(CollectionStatistic.TOTAL_DOCS_SIZE_K);

         // preprocessor
         preprocessorStatistics.add(CollectionStatistic.TOTAL_DOCS_CAN_PREPROCESS);
         preprocessorStatistics.add(CollectionStatistic.TOTAL_DOCS_PREPROCESSED);
         
         // indexer
         indexerStatistics.add(CollectionStatistic.TOTAL_DOCS_CAN_INDEX);
         indexerStatistics.add(CollectionStatistic.TOTAL_DOCS_INDEXED);

         // statistics that are not tied to a module and are handled separately
         ignoreStatistic.add(CollectionStatistic.NUM_NEW_DOCS);
         ignoreStatistic.add(CollectionStatistic.NUM_DEL_DOCS);
      }
   
      /** name */
      protected String   name;
      
      /** id of the collection in the DB */
      protected int      id                 = -1;  

      /** status of the collection from status table */
      protected CollectionStatus status     = CollectionStatus.RESET;

      /** comment from the collection status table */
      protected String   statusComment;
   
      /** current crawl number */
      protected int      crawlNum           = -1;
   
      /** current prep number */
      protected int      prepNum            = -1;

      /** indexer number */
      protected int      indexNum           = -1;

      /* collection statistic map */
      protected TrackedHashMap statisticMap = new TrackedHashMap(); 

      /** keys of module ('Crawler', 'Prep' or 'Indexer') - values of num
       * baseline; no baseline => -1 */
      protected TObjectIntHashMap baselines = new TObjectIntHashMap();
    
      /** the next crawler ID */
      public int nextDocId               = -1; // id for crawler

      /** This is true if the collection is full */
      protected boolean isFull        = false;
      
      /**
       * The id and all stage numbers start at -1, and the status starts as RESET.
       */
      public CollectionInfo(String name)
      {
         this.name = name;
      }

      public CollectionInfo(String name, int id, CollectionStatus status) 
      { 
         this(name, id, status, null); 
      }

      public CollectionInfo(String name, int id, CollectionStatus status, String statusComment) 
      { 
         this.name = name; 
         this.id = id; 
         this.status        = status;
         this.statusComment = statusComment;
      }
   
      //----------------------------------------------------------------------------------------------------------------------------
      public void setId(int id) { this.id = id; }
      public int getId() { return id; }
      
      public void setName(String name) { this.name = name; }
      public String getName() { return name; }

      // status
      /**
      * Set the status and clear the status comment. 
      */
      public void setStatus(CollectionStatus status) 
      { 
         this.setStatus(status, null);
      }

      /**
      * Set the status AND status comment. 
      */
      public void setStatus(CollectionStatus status, String comment)
      {
         this.status      = status;
         this.statusComment = comment;    
      }
      
      /** 
      * A few statistics don't use a module so we do not want to put in the 'diff calc' because we will generate comparison errors
      * i.e. num_new_docs , num_del_docs 
      */
      public boolean isStatisticIgnored(CollectionStatistic cs)
      {
         return ignoreStatistic.contains(cs);
      }
      
      /** returns the module num for the statistic */
      public int getModuleNum(CollectionStatistic cs)
      {
         if (contentStatistics.contains(cs))
         {
            return getCrawlNum();
         }
         if (preprocessorStatistics.contains(cs))
         {
            return getPrepNum();
         }
         if (indexerStatistics.contains(cs))
         {
            return getIndexNum();
         }
         // The index-service set is never filled in the static block, so this branch is not
         // reached with the shown statistics.
         if (indexServiceStatistics.contains(cs))
         {
            // no index service num
            return -1;
         }
         // Reached for any statistic outside the four module sets, including NUM_NEW_DOCS and
         // NUM_DEL_DOCS; callers check isStatisticIgnored first.
         throw new RuntimeException("UKNOWN statistic module mapping.  Can not happen");
      }
      
      /** returns the module name for the statistic */
      public String getModuleName(CollectionStatistic cs)
      {
         if (contentStatistics.contains(cs))
         {
            return CONTENT_MODULE;
         }
         if (preprocessorStatistics.contains(cs))
         {
            return PREP_MODULE;
         }
         if (indexerStatistics.contains(cs))
         {
            return INDEXER_MODULE;
         }
         if (indexServiceStatistics.contains(cs))
         {
            return INDEX_SERVICE_MODULE;
         }
         throw new RuntimeException("UKNOWN statistic module mapping.  Can not happen");
      }

      public CollectionStatus getStatus()        { return status; }
      public String getStatusComment() { return statusComment; }
    
      // crawlNum
      public void setCrawlNum(int crawlNum) { this.crawlNum = crawlNum; }
      public int getCrawlNum() { return crawlNum; }

      // prepNum
      public void setPrepNum(int prepNum) { this.prepNum = prepNum; }
      public int getPrepNum() { return prepNum; }

      // indexNum
      public void setIndexNum(int indexNum) { this.indexNum = indexNum; }
      public int getIndexNum() { return indexNum; }
    
      //---------------------------------------------------------------------- 
      public void addStatistic (CollectionStatistic statistic, int value) { statisticMap.put(statistic, new Integer(value)); }
      public int getStatistic(CollectionStatistic statistic)
      {
         // Integer.MIN_VALUE marks an absent statistic, so a stored value of 0 stays distinct from
         // a missing one.
         int rc=Integer.MIN_VALUE;
         Integer i = (Integer) statisticMap.get(statistic);
         if (i!=null)
         {
            rc = i.intValue();
         }
         return rc;
      }
      
      public void removeStatistic(CollectionStatistic statistic) { statisticMap.remove(statistic); }
      public void clearStatistics() { statisticMap.clear(); }
      public void resetStatistics() { statisticMap.reset(); }
      public boolean existsStatistic(CollectionStatistic statistic) { return statisticMap.containsKey(statistic); }
      /**
       * Modified-key tracking lives in TrackedHashMap; clearStatistics and resetStatistics go
       * through its own clear and reset.
       */
      public Set getModifiedStatistics() { return statisticMap.modifiedKeySet(); }
      public void markModifiedStatistic(CollectionStatistic statistic, boolean modified) { statisticMap.markModified(statistic, modified); }
      public void markAllStatisticsModified(boolean modified) { statisticMap.markAllModified(modified); }
      
      /** Returns an unmodifiable view of the map of statistic K,V 
      * 
      * This DOES NOT return the underlying modification map.
      * 
      * */
      public Map getStatistics() { return Collections.unmodifiableMap(statisticMap); }
      
      // baseline
      public void setBaseline(String moduleName, int baseline)
      {
         baselines.put(moduleName, baseline);
      }

      /** returns true if the collection has a content baseline value set*/
      public boolean hasContentBaseline()
      {
         // The sentinel is -1, yet baselines was built with no default, so an unset module returns
         // the map's missing-key value. An absent key or an explicit -1 counts as "no baseline".
         int baseline = baselines.get(CONTENT_MODULE);
         return baselines.containsKey(CONTENT_MODULE) && baseline != -1;
      }

      /** returns true if the collection has a preprocessor baseline value set*/
      public boolean hasPreprocessorBaseline()
      {
         int baseline = baselines.get(PREP_MODULE);
         return baselines.containsKey(PREP_MODULE) && baseline != -1;
      }

      /** returns true if the collection has a indexer baseline value set*/
      public boolean hasIndexerBaseline()
      {
         int baseline = baselines.get(INDEXER_MODULE);
         return baselines.containsKey(INDEXER_MODULE) && baseline != -1;
      }

      /** toString */
      public String toString()
      { 
         // status must be non-null here, or toString throws.
         return super.toString() + "(" + name + "," + id + "," + crawlNum + "," + indexNum + "," + status.getName() + "," + nextDocId + ")"; 
      }
        
      /**
      * Sets the next document-id to use. This is usually the last document id
      * in that collection plus one.
      */                   
      public synchronized void setNextDocId(int id) 
      { 
         this.nextDocId = id; 
      }

      /**
      * Returns the next document id to use. 
      * @return
      *    The next document id to use. 
      */                   
      public synchronized int getNextDocId()
      throws CrawlerException
      { 
         if (nextDocId >= 0)
         {
            // Post-increment: a stored value of 41 returns 41 and leaves 42 for the next caller.
            // The method is synchronized, so concurrent crawlers never get the same id.
            return nextDocId++; 
         }
         else
         {
            // A negative value means setNextDocId was never called with a real id.
            throw new CrawlerException("NEXT_DOC_ID_NOT_INITIALIZED", new Object[]{toString()});
         }
      }
        
      /**
      * Sets the flag indicating whether the collection is full. 
      * 
      * @param flag
      *    Flag indicating whether the collection is full. 
      */                   
      public synchronized void setIsFull(boolean flag)
      { 
         this.isFull = flag; 
      }
      
      /**  returns true if the collection is full */
      public synchronized boolean isFull() 
      {
         return isFull; 
      }
      
      public Collection getValidationConditions()
      {
         Collection validationConditions = new ArrayList();   
         try
         {
            // Throws NullPointerException if no crawler config is registered under this
            // collection's name. Only ConfigException is caught.
            CrawlerConfig crawlerConfig = (CrawlerConfig) CollectionUtils.getConfiguredCollectionsMap().get(name);        
            
            Map conditions = crawlerConfig.getValidationConditions();  
            if (conditions != null && conditions.size() > 0)
            {
               // Returns the condition values in map iteration order. The list is empty when there
               // are none or when the config fails.
               validationConditions.addAll(conditions.values());
            }
         }
         catch (ConfigException ex)
         {
	      ex.printStackTrace();
         }
         return validationConditions;
      }
      
      /** clones a collection object */
      public Object clone()
      {
         // isFull is not copied, so the clone always starts as not full.
         CollectionInfo newInfo = new CollectionInfo(this.name);
         newInfo.id   =  this.id;    
         newInfo.status = this.status;  
         
         // A null comment becomes "" in the clone, so the clone's getStatusComment never returns
         // null.
         if (this.statusComment == null) {
             newInfo.statusComment = "";
         } else {
             newInfo.statusComment = new String(this.statusComment);  
         }
         
         newInfo.crawlNum  =  this.crawlNum  ;   
         newInfo.prepNum   =  this.prepNum   ;   
         newInfo.indexNum  =  this.indexNum  ; 
         // Statistics and baselines are copied into new maps, so changes to the clone do not
         // affect the original.
         newInfo.statisticMap = new TrackedHashMap(this.statisticMap);
         newInfo.baselines = new TObjectIntHashMap(this.baselines);
         newInfo.nextDocId = this.nextDocId;     
             
         return newInfo;
      }
      
   }
