/*
 * Turns Siebel service requests into crawl documents, with findContent driving one crawl pass.
 * connect must run first because it builds the web service client that the list and detail calls
 * use. findContent reads the last extract time from the stored crawler state. It then asks for the
 * changed-and-deleted SR list when such a time exists, or for the full list otherwise, and fetches
 * details in one request or in batches so they can be parsed into documents. The extract time from
 * the list call is held in extractTime and written back to the crawler state so the next run can
 * be incremental. Prior documents are indexed by object id so that changed SRs return their prior
 * document flagged as deleted.
 */
package com.renrevia.content.siebel;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.CrawlerState;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.prep.crm.ICRMXMLConstants;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.siebel.common.webservice.RenreVia_spcCrawler_GetDetailsStub;
import com.renrevia.siebel.common.webservice.RenreVia_spcCrawler_GetFullStub;
import com.renrevia.siebel.common.webservice.RenreVia_spcCrawler_GetUpdatedStub;
import com.renrevia.siebel.common.webservice.SiebelCrawlerWSClient;
import com.renrevia.siebel.common.webservice.WSClientException;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Produces documents from Siebel service requests retrieved through the Siebel crawler web services
 */
public class SiebelCrawler extends Crawler implements ILogConstants, IConfigConstants, ICRMXMLConstants {

   /**
    * Marker in a fetch URL; the text after it, up to the next '&' or the end, is the key used in
    * priorObjects.
    */
   private static final String OBJECT_CCA_ID_MARKER = "?cca_obj_id=";
   private boolean complete = false;
   /**
    * Prior documents keyed by object id; built only on the first findContent call while null, then
    * reused and read by handleDeletedAndUpdatedDocs.
    */
   private HashMap priorObjects;
   private SiebelCrawlerConfig config;
   private SimpleDateFormat dateFormat;
   /**
    * Extract time from the list call; processCrawlerTime sets it only while it is null, and
    * findContent clears it after copying it into the crawler state.
    */
   private Timestamp extractTime;
   protected SiebelCrawlerWSClient client = null;
   /**
    * Deleted and updated SR numbers from the incremental list call; handleDeletedAndUpdatedDocs
    * casts each entry to String.
    */
   private List deletedSet = null;
   private List updatedSet = null;
   /**
    * Changed SRs that had no prior document; it grows across both handleDeletedAndUpdatedDocs
    * calls and is reset only after being reported in incremental mode.
    */
   private int insertCount = 0;
   /**
    * SR list from the full crawl; in full mode its size is reported as the added count.
    */
   private List addedSet = null;
   /**
    * Starts true and is set false when no previous extract time is found; nothing here sets it
    * back to true.
    */
   private boolean incremantal = true;
   /**
    * Batch size copied from the config; zero or less means a single detail request for all SRs.
    */
   private int siebelBatchCount = 0;
   /**
    * Set by connect when the URL builder property WSSEUSERNAMETOKEN equals "true", ignoring case.
    */
   boolean useWSSEToken = false;
   
   // declare version
   static {
      new String("$Id: SiebelCrawler.java 42807 2012-06-25 23:53:54Z builder@build.example $");
   }
   
	/**
	 * create a new crawler
	 */
	public SiebelCrawler(SiebelCrawlerConfig config) {
	   this.config = config;
	   dateFormat = config.getDateFormat();
	}
	
	/**
	 * Does nothing; the web service client is created in connect(CrawlerConfig, CrawlerState)
	 */
	public void connect (CrawlerConfig cc) {
	}
	   
   /**
    * Without the WSSE flag, user name and password are appended to the target URL as query
    * parameters. With it, they are passed to the client constructor instead.
    */
   @Override
   public void connect(CrawlerConfig cc, CrawlerState state)
         throws CrawlerException {

      SiebelCrawlerConfig sconf = ((SiebelCrawlerConfig)cc);
      String targetPoint = sconf.getConnectionURL().toString();
      String userName = sconf.getUser();
      String pasword = sconf.getPassword();
      Properties props = sconf.getURLBuilder().getConfig();

      // With no URL builder properties the WSSE flag keeps its current value.
      if(props != null){
         String temp = props.getProperty("WSSEUSERNAMETOKEN");
         if(temp != null && "true".equalsIgnoreCase(temp)){
            useWSSEToken = true;
         }
      }

      if(!useWSSEToken){
         // The user name and password go into the query string URL-encoded as UTF-8.
         client = new SiebelCrawlerWSClient(targetPoint+"&UserName="+encodeParam(userName)+"&Password="+encodeParam(pasword) ,null,null, false);
      }else{
         client = new SiebelCrawlerWSClient(targetPoint ,userName,pasword, useWSSEToken);
      }

      if (client == null) {
         Execution.context().log().event(LOG_FATAL, " Can not connect to siebel web service");
      }

   }

   /**
    * Null stays null; UTF-8 is a charset every Java platform must support, so the catch branch is
    * not expected to run.
    */
   private static String encodeParam(String value) {
      if (value == null) {
         return null;
      }
      try {
         return URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

    /**
     * Returns the new content as given; changed and deleted documents are handled inside
     * findContent through handleDeletedAndUpdatedDocs.
     */
    @Override
    public Collection findUpdatedContent(Execution cntx, CrawlerConfig conf, Collection inCurrentContent, Collection inNewContent, TaskStatus taskStatus) {

	    return inNewContent;
    }


   /**
    * Retrieves the SR list changed since the last crawl and keeps
    * the updated records in updatedSet and the deleted records in deletedSet.
    */
   public SiebelXMLProcess getUpatedAndDeletedSRList(CrawlerConfig conf, String lastCrawlerTimeForIncremental) throws IOException {

      // The response XML is parsed by SiebelXMLProcess through NodeBuilder. A client failure is
      // logged and rethrown as IOException, while a parse failure is only logged.
      RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output out = null;
      SiebelXMLProcess processor = null;
	   try{
	      out = client.getUpdatedCrawlIDList(lastCrawlerTimeForIncremental);
	      Execution.context().log().event(LOG_INFORMATION, "Incremental Crawler extract siebel SR list", out.getRenreVia_spcResponse());
         Execution.context().log().event(LOG_INFORMATION, "Incremental Crawler total siebel SR number",out.getRenreVia_spcRecord_spcCount());
         Execution.context().log().event(LOG_INFORMATION, "Incremental Crawler extract siebel SR time",out.getRenreVia_spcExtract_spcDate());
	      
	      processor = new SiebelXMLProcess(conf,null);
		   NodeBuilder nb = new NodeBuilder(processor);
		   try {
		      nb.process(new StringReader(out.getRenreVia_spcResponse()));
		      // Reached only when parsing succeeds, so after a parse failure extractTime keeps its
		      // previous value and the stored incremental time is not advanced.
		      this.processCrawlerTime(out.getRenreVia_spcExtract_spcDate());
		   } catch (NodeBuilderException e1) {
		      Execution.context().log().event(LOG_ERROR, "Node Builder have some exception",e1);
		   } 
	   }catch(WSClientException e){
	      Execution.context().log().event(LOG_FATAL, " siebel web Service connect failed",e);
	      throw new IOException(e);
	   }
	   // Both sets are taken from the processor even after a parse error, so they may hold only
	   // part of the response.
	   deletedSet = processor.getDeletedSRSet();
	   updatedSet = processor.getUpdatedSRSet();
	   return processor;
   }
   
   /**
    * Parses the time with the config's dateFormat. Only the first value is kept until findContent
    * clears it, and a ParseException is logged and leaves extractTime null.
    */
   public void processCrawlerTime(String crawlerTime){
	   if (extractTime == null) {
		   try {
			   extractTime = new Timestamp(dateFormat.parse(crawlerTime).getTime());
			   Calendar calLastCrawl = Calendar.getInstance();
			   calLastCrawl.setTimeInMillis(extractTime.getTime());
		   }
		   catch (ParseException e) {
			   Execution.context().log().event(LOG_ERROR, " ParseException: The extract time "+"\""+crawlerTime+"\""+" can not be parsed according to dateFormat "+"\""+dateFormat.toPattern()+"\""+". Here is a sample date format that is good for a user with locale :en-US,  \"MM/dd/yyyy HH:mm:ss\"", e);
		   }
	   }
   }
	/**
	 * Retrieves the full SR list and keeps it in addedSet.
	 */
   public SiebelXMLProcess getSRList(CrawlerConfig conf) throws IOException {

         // Full-crawl counterpart of getUpatedAndDeletedSRList; the SR list is stored in addedSet
         // instead of the updated and deleted sets.
         RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output output = null;
         SiebelXMLProcess processor = null;
         try {
            output = client.getFullCrawlIDList();
            Execution.context().log().event(LOG_INFORMATION, "Full Crawler total siebel SR number",output.getRenreVia_spcRecord_spcCount());
            Execution.context().log().event(LOG_INFORMATION, "Full Crawler extract siebel SR time", output.getRenreVia_spcExtract_spcDate());
            Execution.context().log().event(LOG_INFORMATION, "Full Crawler extract siebel SR list", output.getRenreVia_spcResponse());
            processor = new SiebelXMLProcess(conf,null);
            NodeBuilder nb = new NodeBuilder(processor);
            try {
               nb.process(new StringReader(output.getRenreVia_spcResponse()));
               this.processCrawlerTime(output.getRenreVia_spcExtract_spcDate());
            } catch (NodeBuilderException e1) {
               Execution.context().log().event(LOG_ERROR, "Node build exception",output.getRenreVia_spcResponse());
            }         
         }catch (WSClientException e){
            Execution.context().log().event(LOG_FATAL, " siebel web Service connect failed",e);
            throw new IOException(e);
         }
      addedSet = processor.getSr();
      return processor;
   }

   /**
    * Sends one detail request and returns the response XML; client failures are logged with the
    * request and wrapped in CrawlerException.
    */
   public String getSiebelDocDetails(CrawlerConfig conf, String requestXML) throws CrawlerException {
		 RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output out = null;
		 try {
		    out = client.getSiebelDocDetails(requestXML);		    
		 } catch(WSClientException e){
		    Execution.context().log().event(LOG_ERROR, " siebel web Service connect failed"+requestXML, e);
		    throw new CrawlerException(e);
		 }
       // Null when the service gave no answer; handleDetailRequest treats null as no details.
       return out == null ? null : out.getRenreVia_spcResponse();
   }
   
   public void populateSiebelDocuments(List rc, String detail, CrawlerConfig conf) {
	   // rc is passed to the processor so that documents built while parsing go into the caller's
	   // list. Parse and IO errors are logged, not thrown, so rc may hold a partial result.
	   SiebelXMLProcess processor = new SiebelXMLProcess(conf,rc);
	   NodeBuilder nb = new NodeBuilder(processor);
	   try {
		   nb.process(new StringReader(detail));
	   } catch (NodeBuilderException e1) {
		   Execution.context().log().event(LOG_ERROR, " parse siebel detail content failed",e1);
	   } catch (IOException e) {
		   Execution.context().log().event(LOG_FATAL, " IO error when parse detail siebel documents", e);
	   }
   }
   

   /**
    * Find the documents for this crawl.
    * 
		* @param priorContent the prior content found during the latest crawl
		* @param conf the configuration for this crawl
		* @param state the state from the prior successful crawl
		* @param taskStatus the status of the running task
    * @return a collection of the documents found
    */
   public Collection findContent (Collection priorContent, CrawlerConfig conf, CrawlerState state, TaskStatus taskStatus) 
      throws CrawlerException {
      
      Log log = Execution.context().log();
      
      // Receives the parsed detail documents and the prior documents of changed SRs, and is
      // returned as the crawl result.
      ArrayList rc = new ArrayList();
      String requestXML = null; 
      SiebelXMLProcess processor = null;
      Execution cntx = Execution.context();
      CrawlerState crawlerState = null;  
      String lastCrawlerTimeForIncremental = null;
      SiebelCrawlerState siebelState = null;
      Calendar calLastCrawl = null;
      // Checked before any remote call so an interrupted task stops early.
      checkForTaskInterrupt (taskStatus);

      int totalCount = 0;
      
      // now, I need to cache the objects passed in the prior content to alleviate issues passing
      // the current state of siebel object information
      if (priorObjects == null){
			// Capacity equals the prior count and the load factor is 1, so all prior documents fit
			// without rehashing.
			priorObjects = new HashMap(priorContent.size(),1f);
			Iterator it = priorContent.iterator();
			while (it.hasNext()) {
				Document d = (Document)it.next();
				String fetchURL = d.getFetchURL();
				// Example: for "h/x?cca_obj_id=1-AB&t=2", idx is the marker position and endIdx
				// points at '&', so the key is "1-AB". With no '&' after the id, endIdx becomes
				// the URL length. URLs with the marker missing or at position 0 are logged as
				// BAD_FETCH_URL and skipped.
				int idx = fetchURL.lastIndexOf(OBJECT_CCA_ID_MARKER);
				int endIdx = fetchURL.indexOf('&', idx + OBJECT_CCA_ID_MARKER.length());
				endIdx = endIdx > 0 ? endIdx : fetchURL.length();
				if (idx > 0) {
					priorObjects.put(fetchURL.substring(idx + OBJECT_CCA_ID_MARKER.length(), endIdx), d);
				}
				else {
					log.event(LOG_FATAL,"BAD_FETCH_URL", conf.getCollectionName(), fetchURL);
				}
			}
			log.event(LOG_INFORMATION, " PriorObject size ",Integer.valueOf(priorObjects.size()));
      }

	   try {
         ContentStore cs = cntx.content();
		   // The previous timestamp comes from the content store's state, not the state parameter;
		   // a store error is logged and leads to a full crawl.
		   crawlerState =  cs.getCrawlerState(conf);
	   }catch (ContentStoreException e1) {
	       log.event(LOG_FATAL, "Content Store Error",e1);
	   }

	   if(crawlerState != null){
	      siebelState = ((SiebelCrawlerState)crawlerState.get());
	      if(siebelState != null && calLastCrawl == null){
	         java.sql.Timestamp lastCrawlerTimestampForIncremental = siebelState.getCrawlTimestampForIncremental();
	         if(lastCrawlerTimestampForIncremental != null){
              // Formatted with the same dateFormat that processCrawlerTime uses to parse the
              // service's extract date.
              lastCrawlerTimeForIncremental = dateFormat.format(Long.valueOf(lastCrawlerTimestampForIncremental.getTime()));
              log.event(LOG_INFORMATION, " Last crawler time for incremental ",lastCrawlerTimeForIncremental);
	         }
	      }
	   }

	   try {
	      // A missing, empty or one-character time makes this a full crawl.
	      if(lastCrawlerTimeForIncremental != null && lastCrawlerTimeForIncremental.length() > 1){
            processor = getUpatedAndDeletedSRList(conf, lastCrawlerTimeForIncremental);
            if (updatedSet!= null) {
            	totalCount = updatedSet.size();
            } 	      
	      }else{
	         incremantal = false;
	         processor = getSRList(conf);
				if (addedSet != null) {
					totalCount = addedSet.size();
				}
	      }
	      log.event(LOG_EVENT,"Total Siebel documents ",""+totalCount);
	   } catch (IOException e1) {
	      log.event(LOG_ERROR, " Got IO exception",e1);
	      throw new CrawlerException(e1);
	   }
      
		siebelBatchCount = ((SiebelCrawlerConfig) conf).getSiebelBatchCount();
	   if (siebelBatchCount > 0) {
	   	log.event(LOG_EVENT, "Start Siebel batch crawler ", "batch account is " + siebelBatchCount);
	   	int j=0;
	   	// Example: with 250 SRs and a batch size of 100, i takes the values 0, 100 and 200, so
	   	// three requests are sent with j counting 1 to 3, and progress advances once per batch.
	   	for (int i=0; i<totalCount; i+=siebelBatchCount) {
				checkForTaskInterrupt(taskStatus);
	   		j++;
		   	log.event(LOG_EVENT,"In Siebel batch crawler"," " + j);
				if (incremantal) {
		   		requestXML = processor.populateIncrmentalRequest(siebelBatchCount,i);
		   	} else {
		   		requestXML = processor.populateRequest(siebelBatchCount,i);
		   	}
		   	handleDetailRequest(requestXML, conf, rc);
		   	taskStatus.incrementDocProgress();
	   	}
	      log.event(LOG_EVENT, "End Siebel batch crawler");      
	   } else {
		   if (incremantal) {
		   	// Without batching, one request covers all totalCount entries.
		   	requestXML = processor.populateIncrmentalRequest(totalCount);
		   } else {
		   	requestXML = processor.populateRequest(totalCount);
		   }
		   handleDetailRequest(requestXML, conf, rc);
	   }

	   try {
	      ContentStore cs = cntx.content();
		   // Saves into the passed state, creating a SiebelCrawlerState if it is empty. The
		   // timestamp is replaced only when an extract time was parsed, then cleared so the next
		   // list call can set it again. Store errors are only logged, so the documents are still
		   // returned.
		   siebelState = ((SiebelCrawlerState)state.get());
			if (siebelState == null) {
			   siebelState = new SiebelCrawlerState();
			}
			if (extractTime != null) {
			   siebelState.setCrawlTimestampForIncremental(extractTime);
			   extractTime = null;
			}
			state.set(siebelState);
			// The collection is assured before the state is stored, and statistics are filled
			// before the update and the commit.
			CollectionInfo ci = cs.assureCollection(conf);
			cs.setCrawlerState(state, conf);
			cs.populateCrawlerCollectionStatistics(ci);
			cs.updateCollection(ci);
			cs.commit();
	   } catch (ContentStoreException e1) {
	       log.event(LOG_FATAL, "Content Store Error",e1);
	   }

		// Deleted SRs are processed before updated ones; both add the flagged prior documents to
		// rc and count unmatched SRs in insertCount.
		taskStatus.setDeletedDocCount(handleDeletedAndUpdatedDocs(rc, deletedSet));
		taskStatus.setUpdatedDocCount(handleDeletedAndUpdatedDocs(rc, updatedSet));
		if (incremantal) {
         taskStatus.setAddedDocCount(insertCount);
         insertCount = 0;
		} else {
			taskStatus.setAddedDocCount(addedSet.size());
		}
      // Makes findComplete return true.
      complete = true;
      return rc;
   }

   /**
    * Requests the details for the SRs in the request and adds the resulting documents.
    *
    * @param requestXML the detail request, may be null
    * @param conf the crawler configuration
    * @param rc the list receiving the documents
    */
   public void handleDetailRequest(String requestXML, CrawlerConfig conf, ArrayList rc) throws CrawlerException {
      // A null request or a null detail response is only logged, and no documents are added.
      String detail = null;
      if(requestXML != null){
         Execution.context().log().event(LOG_INFORMATION," Request xml for get detail information ",requestXML);
         detail = this.getSiebelDocDetails(conf, requestXML);
         Execution.context().log().event(LOG_INFORMATION," Get detail information from Siebel",detail);
      }else{
         Execution.context().log().event(LOG_ERROR," There no any SR return by Siebel");
      }
      if(detail != null){
         populateSiebelDocuments(rc,detail, conf);
      }else{
         Execution.context().log().event(LOG_ERROR," There no any Detail SR return by Siebel");
      }
   }

   /**
    * Marks the prior documents of the changed SRs as deleted and adds them to the result;
    * SRs without a prior document are counted as inserted.
    *
    * @param rc the list receiving the documents
    * @param changed the changed SR numbers
    * @return the number of changed SRs that had a prior document
    */
	public int handleDeletedAndUpdatedDocs(List rc, List changed) {
		// Relies on priorObjects being built by findContent first. Example: with 3 changed SRs of
		// which 2 have prior documents, the result is 2 and insertCount grows by 1. A null or
		// empty list returns 0.
		int result = 0;
	   if (changed != null && changed.size() > 0) {
	   	result = changed.size();
	      String srNumebr = null;
	      for(Iterator it = changed.iterator(); it.hasNext() ;){
	         srNumebr = (String)it.next();
	         Document d = (Document)priorObjects.get(srNumebr);
	         if (d != null) {
	            // once we have a match, we can set the isDeleted flag and retrieve the document
	            d.setIsDeleted(true);
	            rc.add(d);
	         } else {
		         insertCount++;
	         	result--;
	         }
	      }
	   }
	   return result;
   }

   /**
    * Produce the content specified
    * 
		* @param doc the document signature 
		* @param conf the crawler configuration
    * @return always null; no separate content is fetched
    * @throws CrawlerException
    */
   public byte[] getContent (CrawlerConfig conf, Document doc) throws CrawlerException {
      // Document content comes from parsing the detail response, so nothing is fetched here.
      return null;
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.content.Crawler#rundown()
    */
   public void rundown() {
      // release the client
      client = null;
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.content.Crawler#start()
    */
   public void start() {      
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.content.Crawler#findComplete()
    */
   public boolean findComplete() {
      // True once rundown has released the client or findContent has finished.
      return client == null || complete;
   }

   /*
    * (non-Javadoc)
    * @see com.renrevia.content.Crawler#getType()
    */
   public ContentSourceType getType() {
      return ContentSourceType.SIEBEL;
   }

}
