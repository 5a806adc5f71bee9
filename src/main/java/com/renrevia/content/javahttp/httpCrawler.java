package com.renrevia.content.javahttp;

import com.renrevia.common.ContentStore;
import com.renrevia.config.NamePairs;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.CrawlerState;
import com.renrevia.content.Document;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.lanbebex.html.FormHandler;
import net.lanbebex.http.DownloadRuleSet;
import net.lanbebex.spider.RobotTask;
import net.lanbebex.spider.WebRobot;

/**
 * httpCrawler, Http crawler implementation
 */
public class httpCrawler extends Crawler {
    static {
        new String ("$Id: httpCrawler.java 48565 2013-03-22 17:02:29Z dev.three@corp.example $");
    }

    private TaskStatus taskStatus = null;

    /**
     * Find content using an HTTP robot. Documents are handed to the document
     * manager while crawling.
     *
     * @param priorContent top perform incremental processing, set the previous
     *  doc collection, else leave as null
     * @param conf the CrawlerConfig
     * @param state the crawler state
     * @param taskStatus the TaskStatus
     *
     * @return an empty collection
     *
     * @exception CrawlerException thrown on error
     */
    public Collection findContent(Collection priorContent, CrawlerConfig conf, CrawlerState state,
        TaskStatus taskStatus) throws CrawlerException {
        httpDocumentManager docmgr = null;
        WebRobot            robby  = null;
        // This is stored on the instance so that checkForTaskInterrupt can pass it to the
        // superclass during the run.
        this.taskStatus = taskStatus;
        try {
            EventInstance crawlEvent = getCrawlEvent();
            HttpCrawlerConfig httpConfig = (HttpCrawlerConfig)conf;

            docmgr = new httpDocumentManager(httpConfig, crawlEvent);

            // Set the web robot defaults from the crawler configuration.
            robby = new WebRobot();

            robby.setCrawler(this);
            robby.setCollectionName(conf.getCollectionName());
            robby.setURLHandler(httpConfig.getURLHandler());

            robby.setTimeout(httpConfig.getDownloadTimeout());

            robby.setCheckDuplicates(httpConfig.shouldDetectDuplicates());

            // run the spider.
            runRobot(robby, httpConfig, docmgr);
            // Documents are handed to docmgr while crawling, so no collection is returned.
            return Collections.EMPTY_SET;
        }catch (Exception ex) {
            throw new CrawlerException(ex);
        }finally {
            // This runs on failure too, so the robot is always marked complete and the document
            // manager always finished.
            if (robby != null) {
                robby.setDownloadComplete();
            }

            if (docmgr != null) {
                docmgr.finish();
            }

        }
    }

    public void runRobot (WebRobot robby, HttpCrawlerConfig conf, httpDocumentManager docmgr) throws Exception {
        /*
         *  Configure the robot.
         */
        robby.setHttpHeaders(conf.getHttpHeaders());

        NtlmSupport ntlmSupport = conf.getNtlmSupport();

        if (ntlmSupport != null) {
            robby.setNtlm(true, ntlmSupport);
        }

        //add basic authentication support settings
        BasicAuthSupport basicAuthSupport = conf.getBasicAuthSupport();
        if (basicAuthSupport != null) {
            robby.setBasicAuth(true, basicAuthSupport);
        }

        // set the proxy server settings
        ProxySupport proxySupport = conf.getProxySupport();

        if (proxySupport != null) {
            robby.setProxy(true, proxySupport);
        }

        robby.setDocManager(docmgr);

        List tempList = conf.getAllowUrls();
        if (tempList != null && tempList.size() > 0 ) {
            // The robot takes Vectors, so the configured lists are copied into new ones.
            Vector urls = new Vector (tempList);
            robby.setAllowedURLs(urls);
        }

        tempList = conf.getFormFields();
        if (tempList != null && tempList.size() > 0 ) {
            Vector formHandlers = new Vector ();

            for (Iterator it = tempList.iterator(); it.hasNext(); ) {
                FormHandler fh = new FormHandler();
                FormField ff = (FormField)it.next();
                fh.setUrl (ff.actionUrl);
                
                for (Iterator it2 = ff.nameValues.iterator(); it2.hasNext(); ) {
                    NamePairs np = (NamePairs)it2.next();
                    fh.addDefault(np.name, np.value);
                }
                formHandlers.add(fh);
            }
            robby.setFormHandlers(formHandlers);
        }

        tempList = conf.getVisitMany();
        if (tempList != null && tempList.size() > 0 ) {
            Vector visit = new Vector (tempList);
            robby.setVisitMany(visit);
        }

        tempList = conf.getCrawlRules();
        if (tempList != null && tempList.size() > 0 ) {
            DownloadRuleSet ruleSet = new DownloadRuleSet();
   
            for (int i=0; i<tempList.size(); i++) {
                CrawlRule rule = (CrawlRule) tempList.get(i);
                // add these rules to the RuleSet
                ruleSet.addRule(rule.mimeType, rule.mimeSubType, rule.minSize,
                    rule.maxSize, rule.allow);
   
                // any explicite allow rule will switch off the default rule that blocks
                // all
                if (ruleSet.getDefault()) {
                    if (rule.allow) {
                        ruleSet.setDefault(false);
                    }
                }
            }
            robby.setDownloadRuleSet(ruleSet);
        }

        robby.setURLCheck(conf.getURLChecker());
        robby.setMaxDownloadingThreads(conf.getMaxDownloadingThreads());
        robby.setIgnoreRobotsTxt(conf.getIgnoreRobots());
        robby.setAllowAnyHost(conf.getAllowAnyHost());
        robby.setFlexibleHostCheck(conf.getFlexibleHostCheck());
        robby.setEnableCookies(conf.getEnableCookies());
        robby.setCookiePolicy(conf.getCookiePolicy());
        robby.setBandwidth(conf.getBandwidth());
        robby.setMaxDepth(conf.getMaxDepth());
        robby.setStartReferer(conf.getStartReferer());
        robby.setMaxBlockedThreads(conf.getMaxBlockedThreads());
        
        List startList = conf.getStartPoints();
        if(startList == null) {
           startList = new ArrayList();
        }
        // getAllowUrls may return null, as checked above, so an empty list stands in for it.
        List allAllowedURLs = conf.getAllowUrls();
        if (allAllowedURLs == null) {
           allAllowedURLs = Collections.EMPTY_LIST;
        }
        Iterator it = allAllowedURLs.iterator();
        while(it.hasNext()) {
           String allowedURL = (String) it.next();
           HttpStartPoint allowedURLStartPoint = new HttpStartPoint(allowedURL, null);
	   // Each allowed URL is also crawled as its own start point, limited to depth 1.
	   allowedURLStartPoint.setMaxDepth(1);
           startList.add(allowedURLStartPoint);  
        }
        ContentStore cs = Execution.context().content();
        
        // The delete count is taken from the start list before setStartPoints replaces it.
        int toDeleteCount = cs.toDeleteDocCount(conf, startList);
        startList = cs.setStartPoints(conf, startList);
        taskStatus.addDeletedDocCount(toDeleteCount);
 
        for(int i = 0; i < startList.size(); i++) {
           int shiftLevel = 0;
           boolean refreshContent = false;
           HttpStartPoint sp = (HttpStartPoint) startList.get(i);
           Collection tempDocs = Execution.context().content().getOldDocuments(conf.getCollectionName(), sp);
           List oldDocList;
           
           if (tempDocs != null && tempDocs.size() > 0) {
              oldDocList = new ArrayList(tempDocs);
              refreshContent = true;
           } else {
              oldDocList = Collections.EMPTY_LIST; 
           }
           String start = sp.getStartPointURL();
           EventInstance startCrawlingStartPointEvent = HttpLogEvents.startStartCrawlingStartingPoint(start);
           try {
              robby.setStartPoint(sp);
              int startPointDepth = conf.getMaxDepth();
              // A start point's own depth overrides the configured depth whenever it is 0 or more.
              if (sp.getMaxDepth() >= 0) startPointDepth = sp.getMaxDepth();
              Document metaInfo = Execution.context().content().getDocument(conf, start);
              if(metaInfo != null) {
	        int currLevel = startPointDepth;
                int prevLevel = metaInfo.getDocLevel();
                // shiftLevel is how much the start point's depth changed since the last crawl. For
                // example, a depth that moves from 3 to 5 gives +2, and every stored level is
                // shifted by that amount.
                shiftLevel =  currLevel - prevLevel;
                if( shiftLevel != 0) {
                   metaInfo.setDocLevel(metaInfo.getDocLevel() + shiftLevel);
                   Execution.context().content().updateDocument(conf , metaInfo);
                   Execution.context().content().commit();
                }
              } else shiftLevel = 0;
              RobotTask task;
              // If doc is not in content store just add it to the robot task 
              // If using checksum-only change the task's fetchtype to fetch only (optimization)            
              if (refreshContent && conf.getIncrementalMethod() != IncrementalMethodHelper.INCREMENTAL_CHECKSUM_ONLY_METHOD) {
                 task = new RobotTask(start, startPointDepth, conf.getStartReferer(), 3, sp.getStartPointID());
              } else {
                 task = new RobotTask(start, startPointDepth, conf.getStartReferer(), sp.getStartPointID());      
              }
              robby.addTask(task, taskStatus);
              // Each start point's old documents are queued and shifted by that start point's
              // shiftLevel.
              if (refreshContent) {
                 for(int j=0; j < oldDocList.size(); j++) {
                    Document doc = (Document) oldDocList.get(j);
                    String fetchURL = doc.getFetchURL();
                    if (!start.equals(fetchURL)) {
                       // If previous doc level is different from current doc level adjust 
                       // shift level and update accordingly for new starting point
                       int newDocLevel = doc.getDocLevel() + shiftLevel;
                       if( shiftLevel != 0) {
                          // A shifted level of 0 or below is past the new depth limit, so the
                          // document is marked deleted and given level -1.
                          if( newDocLevel <= 0) {
                             doc.markDeleted(true);
                             doc.setDocLevel(-1);
                             newDocLevel=-1;
                          } else {
                             newDocLevel = doc.getDocLevel() + shiftLevel;
                             doc.setDocLevel(newDocLevel);
                          }
                          Execution.context().content().updateDocument(conf , doc);
                       }
                       robby.addConfiguredTask(fetchURL);
                       // If doc is not in content store just add it to the robot task  
                       // If using checksum-only change the task's fetchtype to fetch only (optimization)            
                       if (refreshContent && conf.getIncrementalMethod() != IncrementalMethodHelper.INCREMENTAL_CHECKSUM_ONLY_METHOD) {
                          task = new RobotTask(fetchURL, newDocLevel, conf.getStartReferer(),  3, doc.getStartPointID());
                       } else {
                          task = new RobotTask(fetchURL, newDocLevel, conf.getStartReferer(), doc.getStartPointID());     
                       }
                       robby.addTask(task, taskStatus);
                    }
                 }
              }
              robby.run(taskStatus);
              // The shifted levels of old documents are committed only after the run, and only
              // when there was a shift.
              if(shiftLevel != 0) {
                 Execution.context().content().commit();
              }
              
              // A failure stops the remaining start points; the finally block still ends this
              // start point's log event.
              if(robby.getFailStatus()) {
                 throw new Exception("Web crawling Failure");
              } 
           } finally {
              HttpLogEvents.endEvent(startCrawlingStartPointEvent);
           }

        }
        robby.setDownloadComplete();
    }

    /**
     * The HTTP crawler does not compute updated content here.
     *
     * @return an empty list
     */
    public Collection findUpdatedContent(Execution cntx, CrawlerConfig conf, Collection currentContent, Collection availableContent, TaskStatus status) {
        return Collections.EMPTY_LIST;
    }

    /**
     * Get the content source type this content finder binds to.
     *
     * @return the ContentSourceType
     */
    public ContentSourceType getType() {
        return ContentSourceType.HTTP;
    }

    /**
     * The HTTP crawler does not re-fetch document content here.
     *
     * @param doc the documement
     *
     * @return always null
     *
     * @exception CrawlerException thrown on error
     */
    public byte[] getContent(CrawlerConfig conf, Document doc) throws CrawlerException {
        return null;
    }

    /**
     * Connect to the crawled data source.
     *
     * @exception CrawlerException thrown on error
     */
    public void connect(CrawlerConfig configuration) throws CrawlerException {
    }

    /**
     * Rundown and cleanup any state for this crawler instance.
     */
    public void rundown() {
    }

    /**
     * Call at the beginning of a content crawl job. If the crawler needs to build a list before crawling
     * this function can be called.
     */
    public void start() {
    }

    /**
     * Call at the end of a content crawl job. If the crawler needs to close
     * it's content collection list this function can be called
     *
     * @return boolean indicating whether the find is complete,
     * true indicates that no further finding is expected
     * false indicates further finding may be called
     */
    public boolean findComplete() {
        return true;
    }

    public void checkForTaskInterrupt() {
        super.checkForTaskInterrupt(taskStatus);
    }
}
