package com.renrevia.content.file;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentLogEvents;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.CrawlerState;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentFilter;
import com.renrevia.content.StartPoint;
import com.renrevia.content.common.CrawlRuleStatus;
import com.renrevia.content.common.RegExpURLCheck;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableInteger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Checksum;

@SuppressWarnings( { "UnusedDeclaration", "unchecked" })
public class FileCrawler extends Crawler implements ILogConstants, IConfigConstants {
    static {
        String revision = "$Id: FileCrawler.java 48565 2013-03-22 17:02:29Z dev.user@vendor.example $";
    } // end of static initializer block

    public void connect(CrawlerConfig configuration) throws CrawlerException {
    }

    public void rundown() {
    }

    public void start() {
    }

    /**
     * define member persistent state data 
     */
    private FileCrawlerConfig crawlerConfig = null;
    private CollectionInfo collectionInfo = null;
    private ContentStore contentService = null;
    private long filesAdded = 0;
    private long changedDocCount = 0;
    private int commitInterval = 25;
    private long contentSizeLimit = 104857600;
    private RegExpURLCheck urlChecker = null;
    private CrawlRuleStatus ruleStatus = null;
    private boolean traverseAllDirectories = false;
    private IURLBuilder urlBuilder = null;
    private boolean ignoreTimestamps = false;
    private boolean checkExistingDocumentsAgainstCrawlRules = true;
    private boolean prepAtCrawlTime = false;
    private List docFilters = new ArrayList();
    private int startPointId;
    // fetch URL -> last modification time of the documents already in the content store
    private HashMap previousContent = new HashMap();

    public boolean findComplete() {
        return true;
    } // end method findComplete

    public Collection findUpdatedContent(Execution cntx, CrawlerConfig conf, Collection currentContent, Collection availableContent, TaskStatus status) {
        return Collections.EMPTY_LIST;
    } //end method findUpdatedContent

    @Override
    public ContentSourceType getType() {
        return ContentSourceType.FILE;
    } //end method getType

    // Called at the start of every findContent. The configuration must be a FileCrawlerConfig or
    // the cast fails. The fields set here are read by every helper below, so nothing else may run
    // before it.
    private void init(CrawlerConfig conf) throws FileConfigurationException {

        this.crawlerConfig = (FileCrawlerConfig) conf;

        this.collectionInfo = crawlerConfig.getCollection();
        this.traverseAllDirectories = crawlerConfig.getTraverseAllDirectories();
        this.urlBuilder = crawlerConfig.getURLBuilder();
        this.ruleStatus = new CrawlRuleStatus();
        this.contentSizeLimit = crawlerConfig.getTransferSizeLimit();

        // If the content store cannot be obtained, the failure is only recorded and contentService
        // stays null.
        try {
            this.contentService = Execution.context().content();
        } catch (ContentStoreException ex1) {
            ContentLogEvents.recordContentStoreFailure();
        }

        this.ignoreTimestamps = crawlerConfig.getIgnoreTimestamps();

        this.checkExistingDocumentsAgainstCrawlRules = crawlerConfig.getCheckExistingDocumentsAgainstCrawlRules();

        DocumentFilter[] configuredDocumentFilters = crawlerConfig.getDocumentFilters();

        if (configuredDocumentFilters != null) {
            for (int i = 0; i < configuredDocumentFilters.length; i++) {
                docFilters.add(configuredDocumentFilters[i]);
            }
        } //end if block

        this.urlChecker = crawlerConfig.getURLChecker();

        this.prepAtCrawlTime = crawlerConfig.shouldPrepAtCrawltime();

    } //end method init

    // The steps run in a fixed order. The deletion check fills previousContent, incremental
    // processing reads the stored timestamps from it, and the start-point crawl skips every URL it
    // holds. Moving the crawl ahead would add known files a second time.
    public Collection findContent(Collection priorContent, CrawlerConfig conf, CrawlerState state, TaskStatus taskStatus) throws CrawlerException {
        init(conf);

        try {
            EventInstance startDeleteCheckEvent = FileLogEvents.startCheckForDeletedDocuments();

            try {
                checkPreviousContentForDeletableDocuments(priorContent, taskStatus);
            } finally {
                FileLogEvents.endEvent(startDeleteCheckEvent);
            } //end finally


            EventInstance startIncrementalProcessingEvent = FileLogEvents.startIncrementalProcessing(collectionInfo.getName());

            try {
                incrementalProcessing(priorContent, taskStatus);
            } finally {
                FileLogEvents.endEvent(startIncrementalProcessingEvent);
            } //end finally

            List startingPoints = crawlerConfig.getStartPoints();

            if (startingPoints == null || startingPoints.size() == 0) {

                FileLogEvents.recordNoStartingPointsDefined(collectionInfo.getName());

            } else {
                List initialized = null;
                ContentStore cs = null;

                try {

                    cs = Execution.context().content();

                } catch (ContentStoreException e) {
                    Execution.context().log().event(LOG_FATAL, e.getMessage());
                } //end catch block

                FileCrawlerConfig fcc = (FileCrawlerConfig) conf;

                //number the start points starting from 0
                ArrayList startingPoings = new ArrayList();
                ArrayList startingPoingURlS = (ArrayList) fcc.getStartPoints();
                for (int i = 0; i < startingPoingURlS.size(); i++) {
                    // Start points are numbered from 0 in configuration order, before the content
                    // store assigns the ids that are used from here on.
                    StartPoint sp = new StartPoint(i, startingPoingURlS.get(i).toString());
                    startingPoings.add(sp);
                } //end for block

                int toDeleteCount;

                try {

                    if (cs != null) {
                        // count the documents to delete, then register the start points
                        toDeleteCount = cs.toDeleteDocCount(conf, startingPoings);
                        initialized = cs.setStartPoints(conf, startingPoings);
                        taskStatus.addDeletedDocCount(toDeleteCount);
                    } //end if block
                } catch (Exception e) {
                    // Any content store failure here aborts the whole crawl as a CrawlerException.
                    throw new CrawlerException(e);
                } //end catch block

                fcc.setNewStartingPonts(initialized);

                Iterator it = initialized.iterator();

                while (it.hasNext()) {
                    StartPoint startPoint = (StartPoint) it.next();
                    String startPointName = startPoint.getStartPointURL();
                    // This is kept in a field because constructFileDocumentFromFile stamps it onto
                    // every document built while this start point is crawled.
                    startPointId = startPoint.getStartPointID();
                    EventInstance startStartPointEvent = FileLogEvents.startProcessStartingPoint(collectionInfo.getName(), startPointName);

                    try {
                        File startingPoint = new File(startPointName);

                        // In test mode a directory start point gets its own detail entry with size
                        // 0, ahead of the entries for its files.
                        if (taskStatus.isTestMode() && startingPoint.isDirectory()) {
                            taskStatus.addTestModeDetail(startingPoint.getPath(), startingPoint.getPath(), 0);
                        } //end if block

                        findAllFilesInStartingPoint(startingPoint, taskStatus);
                    } finally {
                        FileLogEvents.endEvent(startStartPointEvent);
                    } //end finally
                } //end while block
            } //end if block...else
        } catch (TaskInterruptError tie) {
            // Task interrupts raised by checkForTaskInterrupt leave findContent unchanged.
            throw tie;
        } //end try...catch

        // Documents are written straight to the content store, so nothing is returned.
        return Collections.EMPTY_SET;
    } // end method findContent

    // Deletes stored documents that the crawl rules now exclude, when that check is enabled, and
    // documents whose file no longer exists. A fetch URL that cannot be parsed is logged and skips
    // both checks.
    private void checkPreviousContentForDeletableDocuments(Collection priorContent, TaskStatus taskStatus) {
        int deletedDocCount = 0;
        int excludedDocCount = 0;
        int totalDocs = priorContent.size();
        int processedDocs = 0;

        Iterator it = priorContent.iterator();

        while (it.hasNext()) {
            checkForTaskInterrupt(taskStatus);

            Document doc = (Document) it.next();
            URL fetchURL = null;

            try {
                fetchURL = new URL(doc.getFetchURL());

                if (checkExistingDocumentsAgainstCrawlRules && !isAllowed(fetchURL, ruleStatus)) {
                    FileLogEvents.logPreviousDocumentExcludedByRules(doc.getFetchURL());
                    excludedDocCount++;
                    deleteDocument(doc);
                } //end if block
            } catch (MalformedURLException ex) {
                FileLogEvents.logBadDocFetchUrl(doc.getFetchURL(), ex);
            } //end try...catch

            if (fetchURL != null) {
                File docFile = new File(fetchURL.getPath());

                if (!docFile.exists()) {
                    FileLogEvents.logPreviousDocumentDeleted(doc.getFetchURL());
                    deletedDocCount++;
                    taskStatus.incrementDeletedDocCount();
                    deleteDocument(doc);
                } //end if block
            } //end if block

            // Every prior document is recorded, including ones just deleted or excluded. The later
            // start-point crawl therefore never adds a URL the store already held.
            previousContent.put(doc.getFetchURL(), doc.getLastModificationTime());

            processedDocs++;

            // Progress is logged once every 10000 documents. For example, 25000 documents give two
            // messages.
            if (processedDocs % 10000 == 0) {
                Execution.context().log().event(LOG_INFORMATION, "DEBUG_MESSAGE", "Processed " + processedDocs + "- Deleted " + deletedDocCount + "- Excluded " +
                                               excludedDocCount + " of " + totalDocs);
            } //end if block
        } //end while block

        FileLogEvents.recordCheckForDeletedDocumentsInfoRemovedFiles(deletedDocCount);

        FileLogEvents.recordCheckForDeletedDocumentsInfoExcludedByRules(excludedDocCount);

        FileLogEvents.recordCheckForProcessedDeleteDocumentsInfo(processedDocs);
    } //end method checkPreviousContentForDeletableDocuments

    //process any documents from the content store to see
    //if they've been modified.
    private void incrementalProcessing(Collection priorContent, TaskStatus taskStatus) {
        int processedDocCount = 0;

        Iterator it = priorContent.iterator();

        while (it.hasNext()) {
            checkForTaskInterrupt(taskStatus);

            Document priorDocFromContentStore = (Document) it.next();

            processedDocCount++;

            // Progress is logged every 100 documents here.
            if (processedDocCount % 100 == 0) {
                Execution.context().log().event(LOG_INFORMATION, "DEBUG_MESSAGE", "Processed " + processedDocCount + " documents of " + priorContent.size());
            } //end if block

            //Get the document again from the file system
            try {
                File sourceFile = getFileFromFetchURL(priorDocFromContentStore.getFetchURL());

                // No start point is passed, because this document is rebuilt from its stored fetch
                // URL. A null result means the file could not be turned into a document and was
                // already logged.
                Document priorDocFromFileSystem = constructFileDocumentFromFile(sourceFile, null);

                if (priorDocFromFileSystem != null) {
                    processDocument(priorDocFromFileSystem, false, taskStatus);
                } //end if block
            } catch (MalformedURLException e) {
                FileLogEvents.logErrorGettingFileFromFetchUrl(priorDocFromContentStore.getFetchURL(), e);
            } //end try...catch
        } //end while block

        FileLogEvents.recordIncrementalProcessingInformation(collectionInfo.getName(), changedDocCount);
        FileLogEvents.recordIncrementalTotalProcessedDocumentInformation(collectionInfo.getName(), processedDocCount);
    } //end method incrementalProcessing

    private File getFileFromFetchURL(String fetchURL) throws MalformedURLException {
        URL url = new URL(fetchURL);

        File docFile = new File(url.getPath());

        return docFile;
    } //end method getFileFromFetchURL

    private FileDocument constructFileDocumentFromFile(File sourceFile, File startingPoint) {

        try {
            long contentSize = sourceFile.length();

            FileDocument fileDoc = new FileDocument(crawlerConfig, sourceFile, startingPoint);

            long modTime = sourceFile.lastModified();

            Timestamp timestamp = new Timestamp(modTime);
            // Drops the fraction of a second, so areDifferentTimes compares whole seconds only.
            // For example, 10:15:30.750 becomes 10:15:30.000.
            timestamp.setNanos(0);

            fileDoc.setLastModificationTime(timestamp);

            fileDoc.setDocSize((int) contentSize);

            fileDoc.setCollection(collectionInfo);

            fileDoc.setIndexingAllowed(true);

            //Set startPointId
            fileDoc.setStartPointID(startPointId);

            EventInstance crawlEvent = getCrawlEvent();

            if (crawlEvent != null) {
                fileDoc.setCrawlEventId(crawlEvent.getExternalId());
            } //end if block

            // A failing URL builder is only logged. buildDisplayURL has already fallen back to the
            // fetch URL, so the document is still returned.
            try {
                String builtURL = buildDisplayURL(fileDoc);

                FileLogEvents.logUrlbuilderSucceeded(builtURL);
            } catch (CrawlerException ex) {

                FileLogEvents.logUrlbuilderFailed(sourceFile.getPath(), ex);
            } //end try...catch

            return fileDoc;
        } catch (FileException ex) {
            FileLogEvents.logUnableToCreateDocumentFromFile(sourceFile.getPath(), ex);

            return null;
        } //end try...catch
    } //end method constructFileDocumentFromFile

    // Each deletion is committed on its own, not batched with the intermediate commits.
    private void deleteDocument(Document docToDelete) {
        docToDelete.markDeleted(true);

        try {
            Execution.context().content().updateDocument(docToDelete);

            Execution.context().content().commit();
        } catch (ContentStoreException cse) {
            FileLogEvents.logErrorUpdatedDocAsDeleted(docToDelete.getFetchURL(), cse);
        } //end try...catch
    } //end method deleteDocument

    /**
     * Crawls one starting point, which may be a single file or a directory.
     */
    private void findAllFilesInStartingPoint(File startingPoint, TaskStatus taskStatus) {
        checkForTaskInterrupt(taskStatus);

        if (startingPoint.isFile()) {
            //handle case where starting point is file.
            String urlToFile = FileDocument.toFileDocURL(startingPoint);

            // A file start point that the content store already holds is left to incremental
            // processing.
            if (previousContent.containsKey(urlToFile)) {
                FileLogEvents.logAlreadyProcessedDocument(urlToFile);
            } //end if block
            else {
                Document foundDoc = handleFoundFile(startingPoint, startingPoint, taskStatus);

                if (foundDoc != null && taskStatus.isTestMode()) {
                    taskStatus.addTestModeDetail(startingPoint.getPath(), foundDoc.getFetchURL(), foundDoc.getDocSizeK());
                } //end if block
            } //end if block...else
        } //end if block
        else if (startingPoint.isDirectory()) {
            // A fresh counter is used for each start point, so the test-mode limit applies per
            // start point.
            addAllFilesInDirectory(startingPoint, startingPoint, taskStatus, new MutableInteger(0));
        } //end if block
        else
            if (!startingPoint.exists()) {
                ContentLogEvents.recordInvalidStartingPoint(collectionInfo.getName(), startingPoint.getPath());
            } //end if block
            else {
                Execution.context().log().event(LOG_FATAL, "Unknown File type: " + startingPoint);
            } //end if block

        try {
            contentService.commit();
        } catch (ContentStoreException ex) {
            FileLogEvents.recordUnableToCommit(ex);
        } //end try...catch
    } //end method findAllFilesInStartingPoint

    /**
     * Recursively adds the files below a directory. A directory is descended into
     * if the crawl rules allow it or all directories are traversed.
     */
    private void addAllFilesInDirectory(File startFile, File originalStartingPoint, TaskStatus taskStatus, MutableInteger fileCounter) {
        checkForTaskInterrupt(taskStatus);

        if (taskStatus.isTestMode()) {
            int maxDocsToRetrieve = taskStatus.getTestModeCount();

            //stop once the test mode limit is reached
            if (fileCounter.value() >= maxDocsToRetrieve) {
                return;
            } //end if block
        } //end if block

        if (startFile.isFile()) {
            String urlToFile = FileDocument.toFileDocURL(startFile);

            if (previousContent.containsKey(urlToFile)) {
                FileLogEvents.logAlreadyProcessedDocument(urlToFile);
            } //end if block
            else {
                Document foundDoc = handleFoundFile(startFile, originalStartingPoint, taskStatus);

                if (foundDoc != null && taskStatus.isTestMode()) {
                    taskStatus.addTestModeDetail(originalStartingPoint.getPath(), foundDoc.getFetchURL(), foundDoc.getDocSizeK());

                    fileCounter.increment(1);
                } //end if block

                if (foundDoc != null && foundDoc.shouldProcess()) {
                    updateStatusForProcessedDocument(foundDoc, taskStatus);
                } //end if block
             } //end if block...else
        } //end if block
        else if (startFile.isDirectory()) {
            boolean allowed = isAllowed(startFile, ruleStatus);

            // Directories are descended into when the rules allow them or traverseAllDirectories
            // is set. Files are checked against the rules later, in addNewDocumentToContentStore.
            if (allowed || traverseAllDirectories) {
                File[] allFilesInDir = startFile.listFiles();

                // listFiles returns null when the directory cannot be listed. Such a directory is
                // skipped silently.
                if (allFilesInDir != null) {
                    for (int i = 0; i < allFilesInDir.length; i++) {
                        addAllFilesInDirectory(allFilesInDir[i], originalStartingPoint, taskStatus, fileCounter);
                    } //end for block
                } //end if block
           } //end if block
        } //end if block
        else {
            Execution.context().log().event(LOG_FATAL, "Unknown File type: " + startFile);
        } //end if block
    } //end method addAllFilesInDirectory

    /**
     * Builds a document for a found file and processes it as a new document.
     */
    private Document handleFoundFile(File fileToAdd, File startingPoint, TaskStatus taskStatus) {
        FileDocument fileDoc = null;

        FileLogEvents.logProcessFile(fileToAdd.getPath());

        fileDoc = constructFileDocumentFromFile(fileToAdd, startingPoint);

        if (fileDoc != null) {
            processDocument(fileDoc, true, taskStatus);
        } //end if block

        return fileDoc;
    } //end method handleFoundFile

    /**
     * Checks a URL against the crawl rules.
     */
    private boolean isAllowed(URL urlToCheck, CrawlRuleStatus ruleStatus) {
        String urlString = urlToCheck.toExternalForm();
        FileLogEvents.logCheckingFileAgainstCrawlRules(urlString);

        boolean allowed = urlChecker.checkString(urlString, ruleStatus);

        if (allowed) {
            FileLogEvents.logFileAllowed(urlString);
            return true;
        } //end if block
        else {

            FileLogEvents.logFileNotAllowed(urlString, ruleStatus.getMessage());
            return false;
        } //end if block...else
    } //end method isAllowed

    private boolean isAllowed(File fileToCheck, CrawlRuleStatus ruleStatus) {
        URL url = null;

        try {
            url = fileToCheck.toURI().toURL();
            return isAllowed(url, ruleStatus);
        } catch (MalformedURLException ex) {
            FileLogEvents.logUnableToCreateUrlFromFile(fileToCheck.getPath(), ex);

            return false;
        } //end try...catch
    } //end method isAllowed

    //Set the content and checksum
    //set the status code
    private void getContentForDocument(Document doc) throws CrawlerException {
        Checksum checkSummer = null;
        Class checkSumClass = Document.getChecksumClass();

        try {
            // A new checksum object is created for each document from the class Document names. It
            // needs a public no-argument constructor.
            checkSummer = (Checksum) checkSumClass.newInstance();
        } catch (Exception ex) {
            doc.setStatusCode(Document.STATUS_FAILURE);
            throw new FileConfigurationException("UNKNOWN_CHECKSUM_CLASS",new Object[] { checkSummer }, ex);
        } // end catch

        int len;
        int offset = 0;
        int chunkSize;
        int status;

        byte[] rc = null;


        URL url = null;

        String name = null;

        try {
            url = new URL(doc.getExternalURL());

            name = url.getFile();

            String tmp = url.getRef();

            // URL parsing splits a path at '#'. The fragment is joined back on so a file name
            // containing '#' still points at the same file.
            if (tmp != null && (tmp = tmp.trim()).length() > 0)
                name += ("#" + tmp);
        } catch (Exception ex) {
            doc.setStatusCode(Document.STATUS_FAILURE);
            throw new FileException("BAD_URL",new Object[] { doc.getExternalURL() }, ex);
        } //end try...catch

        File file = new File(name);

        // A file that does not exist also fails canRead. It is reported here as access denied, not
        // as not found.
        if (file.canRead()) {
            BufferedInputStream bis = null;

            try {
                len = (int) file.length();
                // Reads in chunks of at most 8096 bytes into one buffer sized to the whole file.
                // For example, 20000 bytes arrive as 8096, 8096 and 3808. A file of 0 bytes skips
                // the loop and yields an empty array.
                chunkSize = (len < 8096) ? len : 8096;
                rc = new byte[len];

                bis = new BufferedInputStream(new FileInputStream(file));

                while (len > 0 && (status = bis.read(rc, offset, chunkSize)) >= 0) {
                    checkSummer.update(rc, offset, status);
                    offset += status;
                    len -= status;
                    // Shrinks the last request to the bytes still expected, so a read never runs
                    // past the end of rc.
                    chunkSize = (len > chunkSize) ? chunkSize : len;
                } //end while block

                doc.setContent(DataComponent.RAW, rc);
                doc.setChecksum(checkSummer.getValue());
                doc.setStatusCode(Document.STATUS_OK);
            } catch (FileNotFoundException ex) {
                doc.setStatusCode(Document.STATUS_NOT_FOUND);
                ContentLogEvents.recordDocumentNotFound(collectionInfo.getName(), doc.getExternalURL());
                throw new FileException("FILE_NOT_FOUND",file,ex);
            } catch (Exception ex) {
                doc.setStatusCode(Document.STATUS_FAILURE);
                ContentLogEvents.recordDocumentAccessFailed(collectionInfo.getName(), doc.getExternalURL(), ex);
                throw new FileException("UNKNOWN_ERROR",file, ex);
            } finally {
                if (bis != null) {
                    try {
                        // Close failures are ignored because the content and status have already
                        // been set, or the exception is already on its way out.
                        bis.close();
                    } catch (Exception ex) {
                    } //end try...catch
                } //end if block
            } //end try...catch...finally

        }  //end if block
        else {
            doc.setStatusCode(Document.STATUS_UNAUTHORIZED);
            ContentLogEvents.recordDocumentAccessDenied(collectionInfo.getName(), doc.getExternalURL());
            throw new FileException("ACCESS_DENIED",file);
        } //end if block...else
    } //end method getContentForDocument

    // If the builder fails, the display URL falls back to the fetch URL before the exception is
    // rethrown. The document always leaves with a display URL.
    public String buildDisplayURL(FileDocument fd) throws CrawlerException {
        String builtURL = null;

        if (urlBuilder != null) {
            try {
                builtURL = urlBuilder.buildURL(fd);

                fd.setDisplayURL(builtURL);
            } catch (CrawlerException ce) {

                builtURL = fd.getFetchURL();

                fd.setDisplayURL(builtURL);

                throw ce;
            } //end try...catch
        } //end if block
        else {
            builtURL = fd.getFetchURL();

            fd.setDisplayURL(builtURL);
        } //end if block...else

        return builtURL;
    } //end buildDisplayURL

    public byte[] getContent(CrawlerConfig conf, Document doc) throws CrawlerException {
        return null;
    } //end method getContent

    private void processRejectedDocument(Document doc, CrawlRuleStatus ruleStatus) throws CrawlerException {

        try {
            doc.setIndexingAllowed(false);

            doc.setCSType(ContentSourceType.FILE);

            doc.setEncoding(CharacterEncoding.UTF_8());

            // Set the source type on the document
            crawlerConfig.detectDocumentType(doc);

            // Set the locale for the document
            crawlerConfig.detectDocumentLocale(doc);

            //Set the message from the rules status
            doc.setCrawlRuleInfo(ruleStatus.getMessage());

            // Rejected documents are stored with fixed placeholder content and indexing turned
            // off. The checksum is taken from these placeholder bytes, not from the file.
            byte[] docContents = "Not for indexing".getBytes();

            doc.setContent(DataComponent.RAW, docContents);
            doc.setChecksum(docContents);
        } catch (ContentStoreException ex) {
            throw new CrawlerException(ex);
        } //end try...catch
    } //end method processRejectedDocument

    private void processDocument(Document newDoc, boolean isNewDocument, TaskStatus taskStatus) {
        // Documents marked deleted are never added or compared.
        if (newDoc.isDeleted()) {
            return;
        } //end if block

        if (isNewDocument) {
            addNewDocumentToContentStore(newDoc, false, taskStatus);
        } //end if block
        else {
            //The document is being processed for the second time to see
            //if they have been modified.
            String fetchURL = newDoc.getFetchURL();

            //If the two time stamps do not equal check the contents
            Timestamp newdocTimestamp = newDoc.getLastModificationTime();
            Timestamp olddocTimestamp = (Timestamp) previousContent.get(fetchURL);

            // A URL missing from previousContent counts as changed, so its stored copy is fetched
            // and compared by content.
            if (olddocTimestamp != null && !areDifferentTimes(newdocTimestamp, olddocTimestamp)) {
                FileLogEvents.logDocumentContentsNotChangedByTimestamp(newDoc.getFetchURL());
            } //end if block
            else {
                if (!ignoreTimestamps) {
                    FileLogEvents.logDocumentTimeStampChanged(fetchURL);
                } //end if block

                //Get the stored document and compare it with the current file contents

                Document oldDoc = null;

                try {
                    oldDoc = Execution.context().content().getDocument(crawlerConfig, fetchURL);
                } catch (ContentStoreException csEx) {

                    FileLogEvents.logUnabledToGetOldDocFromContentStore(fetchURL, csEx);
                } //end try...catch

                // Without a stored copy there is nothing to replace, and the file is not added as
                // new here.
                if (oldDoc == null) {
                    FileLogEvents.logSkippingOldDocReplace(fetchURL);
                } //end if block
                else {
                    try {
                        getContentForDocument(newDoc);
                    } catch (CrawlerException ex1) {
                        FileLogEvents.logUnabledToGetDocumentContents(fetchURL, ex1);
                    } //end try...catch

                    //Now compare the old and new content
                    if (crawlerConfig.isModifiedDocument(oldDoc, newDoc)) {
                        FileLogEvents.logDocumentContentsChanged(newDoc.getFetchURL());
                        taskStatus.incrementModifiedDocCount();

                        try {
                            replaceDocumentInContentStore(oldDoc, newDoc, taskStatus);
                        } catch (ContentStoreException ex) {
                            FileLogEvents.logUnabledToReplaceDocument(newDoc.getFetchURL(), ex);
                         } //end try...catch
                     } //end if block
                    else {
                        //Update the timestamp in the doc.

                        FileLogEvents.logDocumentContentsNotChangedByChecksum(newDoc.getFetchURL());

                        try {
                            //only update the timestamps on the old document, if we're not ignoring them
                            if (!ignoreTimestamps) {
                                oldDoc.setLastModificationTime(newdocTimestamp);

                                contentService.commit();
                            } //end if block
                        } catch (ContentStoreException ex) {
                            FileLogEvents.logUnabledToUpdateTimestamp(oldDoc.getFetchURL(), ex);
                         } //end try...catch
                     } //end if block...else
                 } //end if block..else
             } //end if block...else
        } //end if block...else
    } //end method processDocument

    // With ignoreTimestamps set, every document counts as changed, which forces a content
    // comparison for all prior documents.
    private boolean areDifferentTimes(Timestamp first, Timestamp second) {
        if (ignoreTimestamps) {
            return true;
        } //end if block

        long firstTime = first.getTime();
        long secondTime = second.getTime();

        return firstTime != secondTime;
    } //end method areDifferentTimes

    // The new document is added without its own commit, so the deletion of the old copy and the
    // addition land in the single commit at the end.
    private void replaceDocumentInContentStore(Document oldDoc, Document newDoc, TaskStatus taskStatus) throws ContentStoreException {
        changedDocCount++;

        //Delete the old document
        oldDoc.markDeleted(true);

        contentService.updateDocument(oldDoc);

        addNewDocumentToContentStore(newDoc, true, taskStatus);

        contentService.commit();
    } //end method replaceDocumentInContentStore

    // Filters run first, and the first one that refuses the document stops it without any store
    // update. Documents refused by the crawl rules are stored only when isStoreRejectedUrl is set.
    private void addNewDocumentToContentStore(Document doc, boolean doNotCommit, TaskStatus taskStatus) {

        //Need to apply doc filter before adding document
        Iterator it = docFilters.iterator();

        while (it.hasNext()) {
            DocumentFilter filter = (DocumentFilter) it.next();

            //If the document is not accepted do not add the doc.
            if (!filter.accept(doc)) {
                FileLogEvents.logFileNotAllowedByFilter(filter.getName());

                return;
            } //end if block
        } //end while block

        try {
            // Only FileDocument instances reach this point, because every caller builds the
            // document with constructFileDocumentFromFile.
            if (isAllowed(((FileDocument) doc).getFile(), ruleStatus)) {
                getContentForDocument(doc);
             } //end if block
            else {
                if (!crawlerConfig.isStoreRejectedUrl()) {
                    return;
                } //end if block

                processRejectedDocument(doc, ruleStatus);
            } //end if block...else

            // Set the source type on the document
            crawlerConfig.detectDocumentType(doc);

            crawlerConfig.detectDocumentEncoding(doc);

            if (prepAtCrawlTime) {
                crawlerConfig.prepDocument(taskStatus, doc, 1, new Integer(1));
            } //end if block
        } catch (CrawlerException ex) {
            FileLogEvents.logUnabledToGetDocumentContents(doc.getFetchURL(), ex);
        } catch (ContentStoreException ex) {
            Execution.context().log().event(LOG_FATAL, ex.getMessage());
        } //end try...catch

        // This runs even when content retrieval failed above. The document is then stored with the
        // failure status set by getContentForDocument.
        try {
            contentService.updateDocument(doc);

            filesAdded++;

            intermediateCommit(doNotCommit);
        } catch (ContentStoreException csEx) {
            FileLogEvents.logUnabledToStoreDocument(csEx);
         } //end try...catch
    } //end method addNewDocumentToContentStore

    private void intermediateCommit(boolean neverCommit) throws ContentStoreException {
        if (neverCommit) {
            return;
        } //end if block

        // filesAdded is incremented before this check, so commits fall on the 25th, 50th and later
        // additions. Additions made during a replace still count but are committed by the replace.
        if ((filesAdded % commitInterval) == 0) {
            contentService.commit();
        } //end if block
    } //end method intermediateCommit

    private void updateStatusForProcessedDocument(Document doc, TaskStatus taskStatus) {
        //Update the added docs
        taskStatus.incrementDocCount();
        taskStatus.incrementAddedDocCount();
        taskStatus.incrementCrawlDocSizeK(doc.getDocSizeK());
    } //end method updateStatusForProcessedDocument

    private void updateStatusForProcessedDocument(File crawledFile, TaskStatus taskStatus) {
        long sizeInK = crawledFile.length() / 1024;

        //Update the crawled docs
        taskStatus.incrementDocCount();

        taskStatus.incrementCrawlDocSizeK(Math.round(sizeInK));
    } //end method updateStatusForProcessedDocument
} // end class
