/*
 * Drives content-store work for crawler collections: updating a collection through a pluggable
 * acquisition step and recording the result as a revision, plus reset, baseline, override,
 * validation, listing, reapplying document attributes and supertitles, and ranking. Most
 * per-collection methods follow one pattern: log ACTION_STARTED, check state through assureState,
 * move the CollectionInfo to an in-progress status and commit, do the work, store a completion
 * status and commit, and on a ContentStoreException store a failure status and rethrow, logging
 * ACTION_FINISHED in finally. The protected array methods run the per-collection methods over
 * several CrawlerConfig objects. Store, log and revision access is obtained from the current
 * Execution or ArchExecution context.
 */
package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.config.Key;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.prep.PreprocessorHelper;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionNotAvailableException;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

public class ContentProcessor
  implements IContentLogConstants, IContentConfigConstants
{
  static
  {
    new String("$Id: ContentProcessor.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  /**
   * Set from config in the constructor; when true, validateContent records a failed statistics
   * check as VALIDATION_COMPLETE instead of VALIDATION_FAILED, though the fatal statistics event
   * is still logged.
   */
  protected boolean inStatisticsDebug = false;

  /**
   * Performs the actual crawl in _updateContent; set once by the constructor to the configured
   * acquisition or to a StandardAcquisition default.
   */
  ContentAcquisition ca = null;

  /**
   * Reads both settings from the current execution context's config, so a context must be active
   * when the object is built.
   */
  public ContentProcessor()
    throws ContentStoreException
  {
    // Any failure reading the debug flag, including a value that is not a Boolean, leaves
    // inStatisticsDebug false rather than failing construction.
    try
    {
      Boolean temp = (Boolean)Execution.context().config().get(CONTENT_DEBUG_KEY);
      if (temp != null)
        inStatisticsDebug = temp.booleanValue();
      else
        inStatisticsDebug = false;
    }
    catch (Exception ex)
    {
    }
    try
    {
      // A configured value that is not a ContentAcquisition throws ClassCastException here, which,
      // like any other lookup failure, becomes a ContentStoreException with code
      // NO_CONTENT_ACQUISITION; only a missing value falls back to StandardAcquisition.
      ca = (ContentAcquisition)Execution.context().config().get(new Key("content.contentAcquisition"));
      if (ca == null) {
        ca = new StandardAcquisition();
      }
    }
    catch (Exception ex)
    {
      throw new ContentStoreException("NO_CONTENT_ACQUISITION", ex);
    }
  }

  /**
   * Updates one collection inside a revision: switches to CONTENT_UPDATE mode, reads the
   * collection's revision metadata to choose full or incremental, opens a revision, runs
   * _updateContent, then records the range of new document ids and marks the revision complete. A
   * failure rolls back the content store, marks the revision failed and rethrows as a
   * ContentStoreException, with ThreadDeath rethrown as is. The mode in effect before the call is
   * restored in finally.
   */
  public void updateContent(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    // Holds the mode returned by setExecutionMode, i.e. the one in effect before; finally uses it
    // to decide whether to commit and switch back.
    ExecutionMode currentMode = null;

    RevisionManager rm = null;

    ArchExecution context = ArchExecution.context();
    String comment = "Updating collection " + cc.getCollectionName();
    int revision = -1;

    ContentStore cs = context.content();
    RevisionMetaData rmd = null;

    // fullFlag records that no revision history existed; performFullCrawl starts from it but is
    // cleared when existing store data is reused, so the revision can still be recorded as full
    // through fullFlag.
    boolean fullFlag = false;
    boolean performFullCrawl = false;
    EventInstance event = null;
    try
    {
      event = ContentLogEvents.startCollectionUpdate(cc.getCollectionName());

      currentMode = context.setExecutionMode(ExecutionMode.CONTENT_UPDATE);

      rm = context.revisionManager();

      try
      {
        rmd = rm.getMetaData(ContentStoreHelper.buildRevisionedPath(cc.getCollectionName()));
      }
      catch (RevisionNotAvailableException ex)
      {
        // No earlier revision for this collection, so both the revision and the crawl are treated
        // as full.
        fullFlag = true;
        performFullCrawl = true;
      }
      catch (RevisionException ex)
      {
        // Clearing rm keeps the outer catch from calling markFailed, since no revision has been
        // opened yet.
        rm = null;
        throw new ContentStoreException(ex);
      }
      // rmd is null here when no revision was found.
      context.log().event(LOG_INFORMATION, "CONTENT_UPDATE_RMD", cc.getCollectionName(), rmd);

      // The revision number is passed to _updateContent, which stores it on the collection as the
      // crawl number.
      revision = rm.createRevision(comment);
      // This first create registers the content entry before crawling; the second create after
      // crawling adds the document range and deleted count.
      rm.create("content", ContentStoreHelper.buildRevisionedPath(cc.getCollectionName()), comment, fullFlag);

      CollectionInfo ci = cs.assureCollection(cc);
      // Next id after the highest stored document; a last id of 40 gives 41, and an empty store
      // (last id 0) gives 1.
      int firstDoc = cs.getLastDocumentId(ci) + 1;
      if (rmd == null)
      {
        // No revision exists yet; reuse any documents already in the content store
        if (firstDoc > 1)
        {
          // With 40 stored documents and no revision, new documents continue at id 41, while
          // firstDoc drops to 1 so the recorded range also covers the 40 existing documents; the
          // crawl itself becomes incremental.
          context.log().event(LOG_EVENT, "CONTENT_STORE_USE_EXISTING_DATA", cc.getCollectionName(), new Integer(firstDoc));
          rm.addComment("Content exists for collection " + cc.getCollectionName() + " in the content store, but no revisions. " + "It is assumed that the revision store has been reset but not the content store. " + "The system will honor the data in the content store and adjust the data in this revision accordingly!");

          ci.setNextDocId(firstDoc);
          firstDoc = 1;

          performFullCrawl = false;
        }
        else
        {
          // Empty store and no revision: numbering starts at 1.
          firstDoc = 1;
          ci.setNextDocId(firstDoc);
        }
      }
      else {
        // A revision exists: new documents continue after the last stored id, and the recorded
        // range covers only them.
        ci.setNextDocId(firstDoc);
      }
      // ci.isFull() is read back below, together with fullFlag, when the revision's full flag is
      // written.
      ci.setIsFull(performFullCrawl);

      _updateContent(status, cc, revision);

      int lastDoc = cs.getLastDocumentId(ci);
      int deletedDocs = cs.getDeletedDocumentCount(ci);

      // Nothing was added by this run, e.g. firstDoc 41 while lastDoc is still 40; both become -1
      // to record an empty range.
      if (firstDoc > lastDoc)
      {
        firstDoc = -1;
        lastDoc = -1;
      }

      rm.create("content", ContentStoreHelper.buildRevisionedPath(cc.getCollectionName()), comment, (ci.isFull()) || (fullFlag), firstDoc, lastDoc, deletedDocs);

      rm.markComplete(comment + " completed successfully.");

      // For crawlers that emit IQXML directly, a second revision is created under the preprocessor
      // path with the same range and full flag and marked complete at once.
      if (cc.generatesIQXML())
      {
        // The context is run down only after the content revision is complete; the mode is then
        // set again and a fresh revision manager fetched before the preprocessor revision is
        // opened.
        context.rundown();

        // currentMode is overwritten with the mode returned here, so finally restores the mode in
        // effect after rundown.
        currentMode = context.setExecutionMode(ExecutionMode.CONTENT_UPDATE);

        rm = context.revisionManager();
        rm.createRevision("Crawler created IQXML directly.");

        rm.create("preprocessor", PreprocessorHelper.buildRevisionedPath(cc.getCollectionName()), "Prep for Collection" + cc.getCollectionName(), (ci.isFull()) || (fullFlag), firstDoc, lastDoc, deletedDocs);

        rm.markComplete("Crawl completed generating IQXML.");
      }

    }
    catch (ContentStoreException ex)
    {
      ContentLogEvents.recordCollectionUpdateFailed(cc.getCollectionName(), ex);
      // Uncommitted store changes from the failed update are discarded before the revision is
      // marked failed.
      cs.rollback();
      if (rm != null) {
        try
        {
          rm.markFailed(comment + " failed.", ex);
        }
        catch (RevisionException ex2)
        {
          // A failure while marking the revision failed is only logged; the original exception
          // still propagates.
          context.log().event(LOG_FATAL, "UNEXPECTED_EXCEPTION", ex2);
        }
      }
      throw ex;
    }
    catch (Throwable t)
    {
      ContentLogEvents.recordCollectionUpdateFailed(cc.getCollectionName(), t);
      cs.rollback();
      if (rm != null) {
        try
        {
          rm.markFailed(comment + " failed.", t);
        }
        catch (RevisionException ex2)
        {
          context.log().event(LOG_FATAL, "UNEXPECTED_EXCEPTION", ex2);
        }
      }
      // ThreadDeath is rethrown unwrapped so thread termination is not turned into a
      // ContentStoreException.
      if ((t instanceof ThreadDeath))
        throw ((ThreadDeath)t);
      throw new ContentStoreException(t);
    }
    finally {
      try {
        // Commit and restore happen only when a different mode was active before; if the caller
        // was already in CONTENT_UPDATE, or setting the mode failed, neither happens. A
        // TransportException from restoring becomes a ContentStoreException that replaces any
        // exception already propagating.
        if ((currentMode != null) && (!currentMode.equals(ExecutionMode.CONTENT_UPDATE))) {
          cs.commit();
          try {
            context.setExecutionMode(currentMode);
          } catch (TransportException ex) {
            throw new ContentStoreException(ex);
          }
        }
      } finally {
        // The inner finally ends the collection-update event even when commit or mode restoration
        // throws.
        if (event != null)
          context.eventManager().end(event);
      }
    }
  }

  /**
   * Runs the crawl for one collection: checks state with allowFailed false, stamps the crawl
   * number, lets the acquisition fetch content and commits. It marks the status failed only on a
   * ContentStoreException and does not set success itself.
   */
  protected void _updateContent(TaskStatus status, CrawlerConfig cc, int crawlNum)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Start update content " + cc.getCollectionName());
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "updateContent", cc.getCollectionName() });

      try
      {
        // An inconsistency reported by the state check is swallowed and the update proceeds; any
        // other ContentStoreException ends it.
        assureState(cs, cc, false, "updateContent");
      }
      catch (ContentStoreInconsistencyException csiex)
      {
      }
      ci = cs.assureCollection(cc);
      ci.setCrawlNum(crawlNum);

      status.setMessage("Acquiring content " + cc.getCollectionName());

      ca.acquireContent(status, cc);

      // Commits acquired content before updateContent reads the last document id to compute the
      // range.
      cs.commit();

      status.setMessage("End update content " + cc.getCollectionName());
    }
    catch (ContentStoreException ex)
    {
      status.setMessage("Failed update content setting " + cc.getCollectionName());
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "updateContent", cc.getCollectionName() });
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "updateContent", cc.getCollectionName() });
    }
  }

  /**
   * Resets one collection's content in three separately committed steps, so a RESET status left in
   * the store marks a reset that started but did not reach RESET_COMPLETE.
   */
  public void resetContent(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Start reset content " + cc.getCollectionName());
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "resetContent", cc.getCollectionName() });

      try
      {
        // Passes true for allowFailed, as validateContent does; update, attribute, supertitle and
        // ranking calls pass false.
        assureState(cs, cc, true, "resetContent");
      }
      catch (ContentStoreInconsistencyException csiex)
      {
      }
      ci = cs.assureCollection(cc);

      ci.setStatus(CollectionStatus.RESET);
      cs.updateCollection(ci);
      cs.commit();

      cs.resetCollection(ci);
      cs.commit();

      ci.setStatus(CollectionStatus.RESET_COMPLETE);
      cs.updateCollection(ci);
      cs.commit();

      status.setMessage("End reset content " + cc.getCollectionName());
      status.setSuccess();
    }
    catch (ContentStoreException ex)
    {
      status.setMessage("Failed reset content " + cc.getCollectionName());
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "resetContent", cc.getCollectionName() });
      // ci is null when the failure happened before assureCollection returned, so no failure
      // status can be written.
      if (ci != null) {
        try
        {
          ci.setStatus(CollectionStatus.FAILED);
          cs.updateCollection(ci);
          cs.commit();
        }
        catch (Exception ex2)
        {
          // The stack trace printed is the original failure's; the secondary failure from writing
          // the FAILED status goes to the log as COLLECTION_INCONSISTENT.
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { cc.getCollectionName() }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "resetContent", cc.getCollectionName() });
    }
  }

  /**
   * Sets a baseline for one collection and, unlike reset, runs no state check. The BASELINE status
   * is set on ci and handed to baselineCollection without its own updateCollection call;
   * BASELINE_COMPLETE is then stored and committed.
   */
  public void baselineContent(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Start baseline setting " + cc.getCollectionName());
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "baselineContent", cc.getCollectionName() });

      ci = cs.assureCollection(cc);

      ci.setStatus(CollectionStatus.BASELINE);
      cs.baselineCollection(ci);
      cs.commit();

      ci.setStatus(CollectionStatus.BASELINE_COMPLETE);
      cs.updateCollection(ci);
      cs.commit();

      status.setMessage("End baseline setting " + cc.getCollectionName());
      status.setSuccess();
    }
    catch (ContentStoreException ex) {
      status.setMessage("Failed baseline setting " + cc.getCollectionName());
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "baselineContent", cc.getCollectionName() });
      if (ci != null) {
        try
        {
          ci.setStatus(CollectionStatus.FAILED);
          cs.updateCollection(ci);
          cs.commit();
        }
        catch (Exception ex2)
        {
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { cc.getCollectionName() }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "baselineContent", cc.getCollectionName() });
    }
  }

  /**
   * Stores and commits OVERRIDE, then runs baselineContent when any of the content, preprocessor
   * or indexer baselines is missing. A failure inside baselineContent is recorded there as FAILED
   * and reaches this catch, which writes FAILED again and rethrows.
   */
  public void overrideContent(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Start override status " + cc.getCollectionName());
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "overrideContent", cc.getCollectionName() });

      ci = cs.assureCollection(cc);

      ci.setStatus(CollectionStatus.OVERRIDE);
      cs.updateCollection(ci);
      cs.commit();

      if ((!ci.hasContentBaseline()) || (!ci.hasPreprocessorBaseline()) || (!ci.hasIndexerBaseline()))
      {
        // baselineContent sets its own status messages and success; the message below then
        // replaces them.
        baselineContent(status, cc);
      }

      status.setMessage("End override status " + cc.getCollectionName());
      status.setSuccess();
    }
    catch (ContentStoreException ex) {
      status.setMessage("Failed override content " + cc.getCollectionName());
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "overrideContent", cc.getCollectionName() });
      if (ci != null) {
        try
        {
          ci.setStatus(CollectionStatus.FAILED);
          cs.updateCollection(ci);
          cs.commit();
        }
        catch (Exception ex2)
        {
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { cc.getCollectionName() }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "overrideContent", cc.getCollectionName() });
    }
  }

  /**
   * Validates crawler statistics for one collection; it takes the task status from the config
   * rather than a parameter and sets no status message.
   */
  public void validateContent(CrawlerConfig cc)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "validateContent", cc.getCollectionName() });
      try
      {
        assureState(cs, cc, true, "validateContent");
      }
      catch (ContentStoreInconsistencyException csiex)
      {
      }
      ci = cs.assureCollection(cc);

      ci.setStatus(CollectionStatus.VALIDATING);
      cs.updateCollection(ci);
      cs.commit();

      // evaluateCrawlerStatistics writes its findings to this writer; the text is logged only when
      // the check returns false.
      StringWriter writer = new StringWriter();
      PrintWriter info = new PrintWriter(writer);

      if (cs.evaluateCrawlerStatistics(ci, info, cc.getTaskStatus())) {
        ci.setStatus(CollectionStatus.VALIDATION_COMPLETE);
      } else {
        // In debug mode a failed check still completes validation, but the fatal event below is
        // logged in both branches.
        if (inStatisticsDebug)
          ci.setStatus(CollectionStatus.VALIDATION_COMPLETE);
        else {
          ci.setStatus(CollectionStatus.VALIDATION_FAILED);
        }
        Execution.context().log().event(LOG_FATAL, "CONTENT_STATISTICS_FAILED", ci.getName(), writer.toString());
      }

      cs.updateCollection(ci);
      cs.commit();
    }
    catch (ContentStoreException ex)
    {
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "validateContent", cc.getCollectionName() });
      if (ci != null) {
        try
        {
          ci.setStatus(CollectionStatus.FAILED);
          cs.updateCollection(ci);
          cs.commit();
        }
        catch (Exception ex2)
        {
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { cc.getCollectionName() }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "validateContent", cc.getCollectionName() });
    }
  }

  /**
   * Prints each document of a collection to standard output and reports the count in the status
   * message. Returns true when listed and false when the store reports the collection
   * inconsistent; other ContentStoreExceptions propagate. It never sets success or failure on the
   * status.
   */
  public boolean listContent(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    boolean rc = false;
    Execution cntx = Execution.context();
    Log log = cntx.log();
    try {
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "listContent", cc.getCollectionName() });
      System.out.println("Collection: " + cc.getCollectionName());
      Collection c = Execution.context().content().getContent(cc);
      if ((c != null) && (c.size() > 0))
      {
        Iterator it = c.iterator();
        int count = 0;
        while (it.hasNext())
        {
          Document doc = (Document)it.next();
          // Output per document: id, a tab and the display URL, then the fetch URL on the next
          // line after a tab.
          System.out.println(doc.getDocId() + "\t" + doc.getDisplayURL() + "\n\t" + doc.getFetchURL());

          count++;
        }
        status.setMessage("Collection " + cc.getCollectionName() + " contains " + count + " documents.");
      }
      else
      {
        status.setMessage("Collection " + cc.getCollectionName() + " contains no documents.");
      }
      rc = true;
    }
    catch (ContentStoreInconsistencyException csiex)
    {
      Execution.context().log().event(LOG_FATAL, "COLLECTION_UNAVAIL", cc.getCollectionName());
      status.setMessage("Collection " + cc.getCollectionName() + " is not available");
      rc = false;

      // The finally block still logs ACTION_FINISHED before this value reaches the caller.
      return rc;
    }
    catch (ContentStoreException ex) {
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "listContent", cc.getCollectionName() });
      throw ex;
    }
    finally {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "listContent", cc.getCollectionName() });
    }
    return rc;
  }

  /**
   * Recomputes supertitles for every document of a collection: clears them, reapplies the
   * configured selectors and writes back only documents whose modified supertitles are non-null.
   * Updates are committed once after the loop; progress is reported as, e.g., "Completed 3 of 10".
   */
  public void applyDocumentSupertitles(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Begin doc attribute setting " + cc.getCollectionName());
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "applyDocumentSupertitles", cc.getCollectionName() });

      try
      {
        assureState(cs, cc, false, "applyDocumentSupertitles");
      }
      catch (ContentStoreInconsistencyException csiex)
      {
      }
      ci = cs.assureCollection(cc);

      ci.setStatus(CollectionStatus.DOC_SUPERTITLE);
      cs.updateCollection(ci);
      cs.commit();

      Collection docs = cs.getContent(cc);
      // A null result from the store counts as zero documents and skips the loop.
      int total = (docs != null) ? docs.size() : 0;
      int counter = 0;
      if (docs != null)
      {
        Iterator it = docs.iterator();
        while (it.hasNext())
        {
          Document doc = (Document)it.next();

          doc.clearSupertitles();
          cc.applyDocumentSupertitleSelectors(doc);
          if (doc.getModifiedSupertitles() != null)
          {
            cs.updateDocument(doc);
          }
          counter++;
          status.setMessage("Completed " + counter + " of " + total);
        }
      }

      cs.commit();

      ci.setStatus(CollectionStatus.DOC_SUPERTITLE_COMPLETE);
      cs.updateCollection(ci);
      cs.commit();

      status.setMessage("End doc attribute setting " + cc.getCollectionName());
      status.setSuccess();
    }
    catch (ContentStoreException ex) {
      status.setMessage("Failed doc attribute setting " + cc.getCollectionName());
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "applyDocumentSupertitles", cc.getCollectionName() });
      if (ci != null) {
        try
        {
          ci.setStatus(CollectionStatus.FAILED);
          cs.updateCollection(ci);
          cs.commit();
        }
        catch (Exception ex2)
        {
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { cc.getCollectionName() }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "applyDocumentSupertitles", cc.getCollectionName() });
    }
  }

  /**
   * Same flow as applyDocumentSupertitles but for attributes: non-permanent attributes are cleared
   * and the attribute selectors reapplied, and only documents with non-null modified attributes
   * are written back.
   */
  public void applyDocumentAttributes(TaskStatus status, CrawlerConfig cc)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Begin doc attribute setting " + cc.getCollectionName());
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "applyDocumentAttributes", cc.getCollectionName() });
      try
      {
        assureState(cs, cc, false, "applyDocumentAttributes");
      } catch (ContentStoreInconsistencyException ex) {
      }
      ci = cs.assureCollection(cc);

      ci.setStatus(CollectionStatus.DOC_ATTR);
      cs.updateCollection(ci);
      cs.commit();

      Collection docs = cs.getContent(cc);
      int total = (docs != null) ? docs.size() : 0;
      int counter = 0;
      if (docs != null)
      {
        Iterator it = docs.iterator();
        while (it.hasNext())
        {
          Document doc = (Document)it.next();

          doc.clearNonPermanentAttributes();
          cc.applyDocumentAttributeSelectors(doc);
          if (doc.getModifiedAttributes() != null) {
            cs.updateDocument(doc);
          }

          counter++;
          status.setMessage("Completed " + counter + " of " + total);
        }
      }

      cs.commit();

      ci.setStatus(CollectionStatus.DOC_ATTR_COMPLETE);
      cs.updateCollection(ci);
      cs.commit();

      status.setMessage("End doc attribute setting " + cc.getCollectionName());
      status.setSuccess();
    }
    catch (ContentStoreException ex) {
      status.setMessage("Failed doc attribute setting " + cc.getCollectionName());
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "applyDocumentAttributes", cc.getCollectionName() });
      if (ci != null) {
        try
        {
          ci.setStatus(CollectionStatus.FAILED);
          cs.updateCollection(ci);
          cs.commit();
        }
        catch (Exception ex2)
        {
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { cc.getCollectionName() }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "applyDocumentAttributes", cc.getCollectionName() });
    }
  }

  /**
   * Ranks documents across the given collections together: marks each RANKING after its state
   * check, computes rankings once for the whole store (calculateRankings takes no collection),
   * then marks every collection RANKING_COMPLETE.
   */
  public void rank(TaskStatus status, CrawlerConfig[] ccs)
    throws ContentStoreException
  {
    Execution cntx = Execution.context();
    Log log = cntx.log();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    try {
      status.setMessage("Start doc ranking/recency");
      log.event(LOG_EVENT, "ACTION_STARTED", new Object[] { "rankContent", "all collections" });

      int i = 0;
      // An inconsistency on one collection stops this loop there, leaving later collections
      // unmarked and skipping this commit, yet ranking still proceeds below.
      try
      {
        for (i = 0; i < ccs.length; i++)
        {
          assureState(cs, ccs[i], false, "rankContent");
          ci = cs.assureCollection(ccs[i]);

          ci.setStatus(CollectionStatus.RANKING);
          cs.updateCollection(ci);
        }
        cs.commit();
      } catch (ContentStoreInconsistencyException csiex) {
      }
      // Runs even when ccs is empty.
      cs.calculateRankings();
      cs.commit();

      for (int j = 0; j < ccs.length; j++)
      {
        ci = cs.assureCollection(ccs[j]);

        ci.setStatus(CollectionStatus.RANKING_COMPLETE);
        cs.updateCollection(ci);
      }
      cs.commit();

      status.setMessage("End doc ranking/recency");
      status.setSuccess();
    }
    catch (ContentStoreException ex) {
      status.setMessage("Failed doc ranking/recency");
      status.setFailed();
      log.event(LOG_EVENT, "ACTION_FAILED", new Object[] { "rankContent", "all collections" });
      // ci is non-null once any collection was resolved; then every given collection is set to
      // RANKING_FAILED, not only the one that failed.
      if (ci != null) {
        try
        {
          for (int i = 0; i < ccs.length; i++)
          {
            ci = cs.assureCollection(ccs[i]);
            ci.setStatus(CollectionStatus.RANKING_FAILED);
            cs.updateCollection(ci);
          }
          cs.commit();
        }
        catch (Exception ex2)
        {
          ex.printStackTrace();
          cntx.log().event(LOG_EVENT, "COLLECTION_INCONSISTENT", new Object[] { "all collections" }, ex2);
        }
      }
      throw ex;
    }
    finally
    {
      log.event(LOG_EVENT, "ACTION_FINISHED", new Object[] { "rankContent", "all collections" });
    }
  }

  /**
   * Resolves the collection record and delegates the state check to the store; callers decide
   * whether a ContentStoreInconsistencyException from here is swallowed.
   */
  protected void assureState(ContentStore cs, CrawlerConfig cc, boolean allowFailed, String operation)
    throws ContentStoreException
  {
    CollectionInfo ci = cs.assureCollection(cc);
    cs.assureState(ci, allowFailed, operation);
  }

  /**
   * Updates each collection independently: an Exception from one is logged and the loop continues,
   * and the status is set failed at the end if any failed. Errors such as ThreadDeath are not
   * caught and stop the loop.
   */
  protected void update(TaskStatus status, CrawlerConfig[] crawlers)
    throws CrawlerException, ContentStoreException
  {
    boolean foundError = false;
    for (int i = 0; i < crawlers.length; i++) {
      CrawlerConfig cc = crawlers[i];
      try
      {
        updateContent(status, cc);
      }
      catch (Exception ex) {
        foundError = true;
        Execution.context().log().event(LOG_FATAL, "CONTENT_UPDATE_FAILED", cc.getCollectionName(), ex);
      }
    }
    if (foundError)
      status.setFailed();
  }

  /**
   * Stops at the first collection whose reset throws; later collections are not reset.
   */
  protected void reset(TaskStatus status, CrawlerConfig[] crawlers)
    throws CrawlerException, ContentStoreException
  {
    for (int i = 0; i < crawlers.length; i++) {
      CrawlerConfig cc = crawlers[i];
      resetContent(status, cc);
    }
  }

  /**
   * Lists every collection, even after one fails, and sets success only when all were listed;
   * otherwise the status is left unchanged.
   */
  protected void list(TaskStatus status, CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    boolean success = true;
    for (int i = 0; i < crawlers.length; i++)
    {
      boolean listed = listContent(status, crawlers[i]);
      if (!listed) {
        success = false;
      }
    }
    if (success)
      status.setSuccess();
  }

  /**
   * Stops at the first collection whose baseline throws.
   */
  protected void baseline(TaskStatus status, CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    for (int i = 0; i < crawlers.length; i++)
    {
      baselineContent(status, crawlers[i]);
    }
  }

  /**
   * Stops at the first collection whose override throws.
   */
  protected void override(TaskStatus status, CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    for (int i = 0; i < crawlers.length; i++)
    {
      overrideContent(status, crawlers[i]);
    }
  }

  /**
   * Stops at the first collection that throws; each call reports progress on the same status.
   */
  protected void applyDocumentAttributes(TaskStatus status, CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    for (int i = 0; i < crawlers.length; i++)
    {
      applyDocumentAttributes(status, crawlers[i]);
    }
  }

  /**
   * Stops at the first collection that throws; each call reports progress on the same status.
   */
  protected void applyDocumentSupertitles(TaskStatus status, CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    for (int i = 0; i < crawlers.length; i++)
    {
      applyDocumentSupertitles(status, crawlers[i]);
    }
  }

  /**
   * Delegates entirely to the content store, passing all crawlers at once.
   */
  protected void analyticsUpdate(TaskStatus status, CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    Execution.context().content().analyticsUpdate(status, crawlers);
  }

  /**
   * Validates in the given order and stops at the first exception.
   */
  protected void validate(CrawlerConfig[] crawlers)
    throws ContentStoreException
  {
    for (int i = 0; i < crawlers.length; i++)
    {
      CrawlerConfig cc = crawlers[i];
      validateContent(cc);
    }
  }
}
