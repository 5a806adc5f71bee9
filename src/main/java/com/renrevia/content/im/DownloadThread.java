package com.renrevia.content.im;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentLogEvents;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.DocData;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.content.javahttp.HttpCrawlerConfig;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.Log;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.prep.Prep;
import com.renrevia.prep.PrepLogEvents;
import com.renrevia.prep.PreprocessingException;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.util.io.LoggingInputStream;
import com.renrevia.util.regex.RegexUtil;
import com.renrevia.util.security.IMSecurityTokenHelper;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Thread class that will download documents assigned to it by the DownloadQueue.
 * <p>
 * The thread uses HttpClient (or file access) to retrieve documents and uses the following steps to process a document:
 * <ol>
 * 	<li>apply pre-classification filters</li>
 * 	<li>download the document</li>
 * 	<li>parse the document and create a CMS document for indexing </li>
 * 	<li>apply any post-processing filters to the document</li>
 * 	<li>customize the document using the CrawlCustomizer plugin (if supplied)</li>
 * 	<li>add the document to the repository</li>
 * 	<li>update the status of the active crawl task.</li>
 * </ol>
 * <p>
 * DownloadThread uses 2 parsers for processing XML: 
 * <ul>
 * <li>NodeBuilder is the parser which creates a parse-tree representing the attributes and text of a XML
 * document.</li>
 * <li>XMLProcessor implements two interfaces - NodePreprocessor and NodeProcessor<br></li>
 * <ol>
 * <li>
 * NodePreprocessor is the class that gets notified as the parser begins processing each of the nodes in the XML 
 * document, including before any children node are processed.
 * </li>
 * <li>
 * NodeProcessor is the class that gets called for a node after all of its child nodes have been processed.
 * </li>
 * </ol>
 * 
 * @see IMDocument
 * @see IMReplacementTokens
 */
public class DownloadThread extends Thread implements IIMLogConstants, ICMSXMLConstants {
	public final static String DOC_CONTENT_TAG 				= "CONTENT";
	public final static String DOC_CATEGORY_LIST_TAG 		= "CATEGORIES";
	public final static String DOC_CATEGORY_TAG 			= "CATEGORY";
	public final static String DOC_VIEW_LIST_TAG 			= "VIEWS";
	public final static String DOC_VIEW_TAG 				= "VIEW";
	public final static String DOC_SECURITY_TAG 			= "SECURITY";
	public final static String DOC_USER_GROUP_TAG 			= "USERGROUP";
	public static final String DOC_EDITOR_GROUP_LIST_TAG	= "EDITORGROUPS";
	public final static String DOC_EDITOR_GROUP_TAG 		= "EDITORGROUP";
	public final static String DOC_MASTER_IDENTIFIER_TAG 	= "MASTERIDENTIFIER";
	public final static String DOC_OBJECT_ID_TAG 			= "OBJECTID";
	public final static String DOC_REF_KEY_TAG 				= "REFERENCE_KEY";
	public final static String DOC_DISPLAY_VALUE_TAG		= "NAME";
	public final static String DOC_AUTHOR_TAG 				= "AUTHOR";
	public final static String DOC_OWNER_TAG 				= "OWNER";
	public final static String DOC_MODIFIER_TAG 			= "LASTMODIFIER";

	public final static String DOC_RECORD_ID_ATTR 			= "RECORDID";
	public final static String DOC_DOCUMENT_ID_TAG			= "DOCUMENTID";

	public final static String META_SCHEMA_REF_KEY			= "META";
	
	public final static String SECURED_ATTACHMENT_ATTR		= "SECUREDRESOURCE";
	public final static String SECURED_ATTACHMENT_USER_GROUP_ATTR = "SECURITY";
	
	public final static String DOC_START_TIME_TAG 			= "STARTTIMESTAMP_MILLIS";
	public final static String DOC_END_TIME_TAG 			= "ENDTIMESTAMP_MILLIS";
	public final static String DOC_LAST_MODIFIED_TIME_TAG	= "LASTMODIFIEDTIMESTAMP_MILLIS";
	public final static String DOC_PUBLISHED_TIME_TAG		= "PUBLISHEDTIMESTAMP_MILLIS";
	
	public final static String DOC_MAJOR_VERSION_TAG = "VERSION";
	
	public final static String DOC_SIZE_ATTR = "SIZE";

	public static final String SECURE_ATTACH_FILE_MARK = "/~secure/";
	public static final String SECURE_TOKEN_QUERY_STR = "?token=";

	public static final String SCHEDULER_USER_AGENT = "IQ-WWW";

	public static final String USERGROUP_TYPE_ID = "USER_GROUP";

  public static final String META_SCHEMA_ATTRIBUTE_PREFIX = "META/";

  /*
   *  Grants used for attachments that have no grants of their own, or that are granted to the public user group.
   */
	protected final static List DEFAULT_ATTACHMENT_GRANT_LIST;
	static {
		DEFAULT_ATTACHMENT_GRANT_LIST = new ArrayList();
		DEFAULT_ATTACHMENT_GRANT_LIST.add(new String[] { "PUBLIC", "PUBLIC", "PUBLIC", "PUBLIC", "GRANT" });
	}

  /**
   * Pattern object to be used to find dot (.) separators that are not escaped.
   */
  protected static Pattern FIND_FACET_SEPARATOR = Pattern.compile("[^\\\\]\\.");

  static {
    new String("$Id: DownloadThread.java 61879 2014-06-19 10:32:12Z dev@vcs.example $");
  }

  /**
   * The parent DownloadQueue for the task being executed by this thread
   */
  protected DownloadQueue queue;

  /**
   * The HttpClient instance to be used by this thread
   */
  protected CloseableHttpClient client;
  /**
   * The request configuration; its socket timeout is reported when a request times out.
   */
  protected RequestConfig requestConfig;

  /**
   * DownloadThread needs access to some configuration settings on the IMChannelCrawlerConfig instance
   * for which the crawl task is being performed.
   */
  protected IMChannelCrawlerConfig cc;

  /**
   * The IMCrawler instance executing the current crawl task.
   */
  protected IMCrawler crawler;

  /**
   * The ContentStore where the downloaded documents are stored.
   */
  protected ContentStore content;

  /**
   * Random number generator.
   */
  protected Random random;

  /**
   * Maximum wait between retry attempts.
   */
  protected int maxWaitBetweenAttempts = 5000;

  /**
   * The context Log object
   */
  protected Log log;

  /**
   * Maximum value which the DownloadThread will keep for the *uncommitted* doc size in bytes 
   * between (intermediate) commits.
   */
  protected long maxCommitSize = 250*1024*1024;

  /**
   * Amount of data which the DownloadThread has added to the document store since the last commit.
   */
  protected long commitSize;

  /**
   * Maximum number of documents between intermediate commits.
   */
  protected int commitInterval = 1000;

  /**
   * Number of documents to be committed during next intermediate commit.
   */
  protected int docCount;

  /**
   * The XML DTD which should be used for IQXML created by the DownloadThread
   */
  protected String iqxmlDtd;

  /**
   * DownloadThread uses 2 parsers for processing XML.
   * <p>XMLProcessor is used for processing entity definition information
   * 
   * @see XMLProcessor
   */
  protected XMLProcessor xmlProcessor;

  /**
   * DownloadThread uses 2 parsers for processing XML.
   * <p>NodeBuilder is used for processing textual content
   * 
   * @see com.renrevia.util.xml.NodeBuilder
   */
  protected NodeBuilder nodeBuilder;

  /**
   * flag indicating whether some portion of the content being downloaded by the thread
   * requires preprocessing.
   */
  protected boolean channelRequiresPreprocessing;

  /**
   * Public constructor
   * 
   * @param group - ThreadGroup parameter
   * @param name - Name parameter
   * @param queue - DownloadQueue parameter. 
   * @param client - HttpClient parameter
   * @param requestConfig - Request configuration of the HttpClient.
   */
  public DownloadThread(ThreadGroup group, String name, DownloadQueue queue, CloseableHttpClient client, RequestConfig requestConfig) {
    super(group, name);
    this.queue = queue;
    this.client = client;
    cc = queue.getCrawlerConfig();
    crawler = queue.getCrawler();

    log = Execution.context().log();

    xmlProcessor = new XMLProcessor(cc);
    nodeBuilder = new NodeBuilder(xmlProcessor);

    this.requestConfig = requestConfig; 
  }

  @Override
  public String toString() {
    return super.toString() + "( name =\"" + getName() + "\" )";
  }

  public boolean requiresPreprocessing() {
    return channelRequiresPreprocessing;
  }

    @Override
    public void run() {
        try {
            IMDocument document = null;
            try {
                content = Execution.context().content();
            } catch(ContentStoreException e) {
                // Without a content store, the queue is told of a fatal error, and the loop that
                // follows still runs.
                queue.fatalError(this, e);
            }

            while (true) {
                try {
                    // A null from the queue means no documents are left, which ends the loop.
                    if ((document = queue.getDocument()) == null) break;

                    try {
                        handleDocument(document);
                    } finally {
                        // Progress advances even when handling throws, so the task's count always
                        // reaches the number of documents.
                        queue.getTaskStatus().incrementDocProgress();
                    }
                }
                catch (ThreadDeath e) {
                    // Don't log anything for exceptions as those threads were asked
                    // to stop because some unrecoverable error has occurred in the task.
                    throw e;
                }
                catch (InterruptedException e) {
                    // Stop if the queue is shutting down, otherwise go on with the next document.
                    if (queue.shouldExit())
                        return;
                    continue;
                }
                catch (Throwable e) {
                    IMLogEvents.logImCrawlerUnexpectedException(document.getFetchURL());
                }

                // Commits once more than commitInterval documents or more than maxCommitSize
                // characters are pending. The check runs after every document, including documents
                // that failed.
                if (docCount > commitInterval || commitSize > maxCommitSize) {
                    try {
                        IMLogEvents.logImCrawlerIntermediateCommit(docCount, commitSize);
                        content.commit();
                        docCount = 0;
                        commitSize = 0L;
                    }
                    catch (ContentStoreException e) {
                        queue.fatalError(this, e);
                        return;
                    }
                }
            }

            // Commits whatever is still pending when the queue runs dry. A fatal commit error
            // returns before the thread reports completion.
            if (docCount > 0) {
                try {
                    IMLogEvents.logImCrawlerIntermediateCommit(docCount, new Long(commitSize / 1024 / 1024).longValue());
                    content.commit();
                }
                catch (ContentStoreException e) {
                    queue.fatalError(this, e);
                    return;
                }
            }

            // completedThread and notify run while holding the queue's monitor, so a thread
            // waiting on the queue wakes up and sees the updated count.
            synchronized (queue) {
                queue.completedThread(this);
                queue.notify();
            }
            IMLogEvents.logImCrawlerDownloadThreadExiting();
        } finally{ 
            // Remove the execution context from the thread.
            ArchExecution.resetContext();
        }
    }

    private void populateHeaders(HttpGet method) {
        List httpHeaders = HttpCrawlerConfig.DEFAULT_HTTP_REQUEST_HEADERS;
        if (httpHeaders != null) {
          int count = httpHeaders.size();
          for (int i = 0; i < count; i++) {
            BasicHeader h = (BasicHeader) httpHeaders.get(i);
            method.addHeader(h);
          }
        }
    }

  /**
   * Selects the IS-XML document from a network hosted location if the IM Crawler
   * has determined that is the best location to download the content.
   * 
   * @param document - The document to download
   */
  protected Object[] getNetworkStream(IMDocument document) {
    InputStream is = null;
    String docAccessURL = document.getAccessURL();

    // Append a security token to the access URL of secured attachments.
    if (docAccessURL.contains(SECURE_ATTACH_FILE_MARK)) {
      docAccessURL = addSecureAttachmentToken(document.contentId, docAccessURL, SCHEDULER_USER_AGENT);
      if (Execution.context().log().shouldLog(4)) {
        Execution.context().log().event(4, "DownloadThread secure file access URL with token: ", document.getAccessURL());
      }
    }

    HttpGet httpGetMethod = new HttpGet(docAccessURL);
    populateHeaders(httpGetMethod);

    try {
      CloseableHttpResponse response = client.execute(httpGetMethod);
      HttpEntity entity = response.getEntity();
      int status = response.getStatusLine().getStatusCode();
      document.setStatusCode(status);

      // Only status 200 yields a stream. Any other status leaves it null, after the status is
      // stored on the document and logged.
      if (status == Document.STATUS_OK) {
        is = entity.getContent();
      } else {
        String collectionName = document.getCollection().getName();
        String fetchURL = document.getFetchURL();
        String accessURL = document.getAccessURL();
        if (status == Document.STATUS_UNAUTHORIZED)
          ContentLogEvents.recordDocumentAccessDeniedWithAccessUrl(collectionName, fetchURL, accessURL);
        else if (status == Document.STATUS_NOT_FOUND)
          ContentLogEvents.recordDocumentNotFoundWithAccessUrl(collectionName, fetchURL, accessURL);
        else
          ContentLogEvents.recordDocumentAccessFailedStatusCodeWithAccessUrl(collectionName, fetchURL, accessURL, status);
      }

      if (is != null) {
        // Boolean.getBoolean reads the system property im.logdocs. When it is set, the stream is
        // copied into a local file named after the display id.
        if (Boolean.getBoolean("im.logdocs")) {
          IMDocument parentDocument = document.getParentDocument();
          if (parentDocument == null) {
            is = new LoggingInputStream(is, new File(document.getDisplayId() + ".cms"));
          } else {
            // For attachments the part after '#' of the external URL names the log file
            String fetchURL = document.getExternalURL();
            // When the URL has no '#', lastIndexOf returns -1 and the whole URL becomes the
            // suffix.
            String suffix = fetchURL.substring(fetchURL.lastIndexOf("#") + 1);
            is = new LoggingInputStream(is, new File(document.getDisplayId() + "-" + suffix));
          }
        }
      }
    }
    catch (IOException e) {
      ContentLogEvents.recordDocumentAccessFailed(document.getCollection().getName(), document.getFetchURL(), e);
      // An I/O failure is recorded as status 500 so the document is still stored with indexing
      // disabled.
      document.setStatusCode(Document.STATUS_FAILURE);
    }
    
    // The request is returned even when no stream was obtained, so the caller can always release
    // its connection.
    return new Object[] { is, httpGetMethod };
  }

  private String addSecureAttachmentToken(String collectionName, String fileAccessURL, String userAgent) {
    String fileName = fileAccessURL.substring(fileAccessURL.lastIndexOf('/') + 1, fileAccessURL.length());
    try {
      // The token is built from the last path segment and the full URL. If token creation throws,
      // access denial is logged and the URL is used without a token.
      fileAccessURL += SECURE_TOKEN_QUERY_STR + IMSecurityTokenHelper.createToken(fileName, fileAccessURL, userAgent);
    } catch (Exception e) {
      ContentLogEvents.recordDocumentAccessDenied(collectionName, fileAccessURL);
    }
    return fileAccessURL;
  }

  /**
   * Selects the IS-XML document from the file system if the Crawler has determined
   * that is the best location to download the content.
   * 
   * @param document - The document to be downloaded
   */
  protected InputStream getFileStream(IMDocument document) {
    InputStream is = null;
    try {
      is = new FileInputStream(document.getFileAccessURL());
      if (is != null) {
        if (Boolean.getBoolean("im.logdocs")) {
          IMDocument parentDocument = document.getParentDocument();
          if (parentDocument == null) {
            is = new LoggingInputStream(is, new File(document.getDisplayId() + ".cms"));
          } else {
            // For attachments the part after '#' of the external URL names the log file
            String fetchURL = document.getExternalURL();
            String suffix = fetchURL.substring(fetchURL.lastIndexOf("#") + 1);
            is = new LoggingInputStream(is, new File(document.getDisplayId() + "-" + suffix));
          }
        }
      }
      // A file that opens is treated as HTTP 200, a missing file as 404 and any other read error
      // as 500.
      document.setStatusCode(Document.STATUS_OK);
    }
    catch (FileNotFoundException e) {
      document.setStatusCode(Document.STATUS_NOT_FOUND);
      ContentLogEvents.recordDocumentNotFound(document.getCollection().getName(),
        "External URL:" + document.getFetchURL() + ":\t Access URL:" + document.getFileAccessURL());
    }
    catch (IOException e) {
      document.setStatusCode(Document.STATUS_FAILURE);
      ContentLogEvents.recordDocumentAccessFailed(document.getCollection().getName(),
        "External URL:" + document.getFetchURL() + ":\t Access URL:" + document.getFileAccessURL(), e);
    }
    return is;
  }

  /**
   * Implements the logic to determine whether a document should be stored as-is raw or be converted
   * to an IQXML document. By default, the document is stored raw when it requires preprocessing.
   * Subclasses can override this method to apply their own logic for deciding on which format
   * to be used for storing documents downloaded from IM
   */
  protected boolean shouldStoreAsRaw(XMLProcessor processor) {
    return processor.documentRequestPreprocessing();
  }

  /**
   * Returns the DTD to use for all IQXML documents created by the IMCrawler.
   * <p>
   * The DTD is fetched from the preprocessor once and then cached.
   * 
   * @return The DTD to use for all IQXML documents created by the IMCrawler.
   * @throws CrawlerException
   */
  protected String getIqxmlDtd() throws CrawlerException {
    // The DTD is fetched once per thread and reused for every IQXML document that thread builds.
    if (iqxmlDtd == null) {
      try {
        iqxmlDtd = Prep.getPreprocessor().getDTD();
      }
      catch (PreprocessingException e) {
        PrepLogEvents.recordPrepConfigError(e);
        throw new CrawlerException(e);
      }
    }
    return iqxmlDtd;
  }

  /**
   * Main method for processing documents assigned the thread.
   * <p>
   * Once the contents of the document have been downloaded, its corresponding contents are then added to the
   * CMS for indexing.  If the document has any attachments, those linked attachments are also downloaded and
   * added to the CMS as well.  For each attachment, the crawl task progress is updated.</p>
   * 
   * @param document The document being downloaded
   * @throws CrawlerException Any unrecoverable exceptions that may result from processing the document
   */
  protected void handleDocument(IMDocument document) throws CrawlerException {
    // Deleted documents are never downloaded. The stored copy and its children are marked deleted,
    // and the operation counts toward the next commit.
    if (document.isDeleted()) {
      Document delDocument = null;
      EventInstance eventInstance = IMLogEvents.startImProcessDeletedDocument(document.getFetchURL());
      try {
        delDocument = content.getDocument(document.getCrawlerConfig(), document.getFetchURL());
        if (delDocument != null) {
          delDocument.markDeleted(true);
          content.updateDocument(document.getCrawlerConfig(), delDocument);
          content.markChildDocumentsAsDeleted(document.getCrawlerConfig(), delDocument);
          docCount++;
        } else if (cc.getCrawlMode().equals(IMCrawlMode.PUBLISHED)) {
            // Unknown documents are only reported when crawling published content
            IMLogEvents.recordImUnknownDocumentToDelete(document.getFetchURL());
        }
      } catch(Exception e) {
        ContentLogEvents.recordDocumentStoreUpdateFailed(document.getCollection().getName(), 
                              document.getFetchURL(), e);        
      } finally {
        if (delDocument != null)
          delDocument.releaseContent();
        IMLogEvents.endEvent(eventInstance);
      }
      return;
    }

    // Apply pre-classification filters
    IMChannelCrawlerConfig conf = (IMChannelCrawlerConfig) document.getCrawlerConfig();
    // With the pre-filter on, filters run before the download. Skipped documents are taken off the
    // task's added count and are not stored.
    if (conf.isAllowIMPreFilter()) {
      conf.applyDocumentFilters(document);
      if (!document.isIndexingAllowed()) {
        queue.getTaskStatus().decrementAddedDocCount();
        IMLogEvents.logSkippedDocument(document.getFetchURL());
        return;
      }
    }

    EventInstance eventInstance = IMLogEvents.startImProcessDocument(document.getFetchURL());
    document.setCrawlEventId(eventInstance.getExternalId());
    // Download the contents of the document
    HttpGet httpMethod = null;
    try {
      InputStream is = null;

      // The crawler config chooses between file access and HTTP. Only the HTTP path has a request
      // whose connection must be released.
      if (!conf.useFileAccess()) {
        Object[] tmp = getNetworkStream(document);
        is = (InputStream)tmp[0];
        httpMethod = (HttpGet) tmp[1];
      }
      else
        is = getFileStream(document);

      if (is != null) {
        try {
          BufferedReader br = null;
          try {
            br = new BufferedReader(
              new InputStreamReader(
                is, "UTF-8"));
              
            // convert the text document into a IQXML Document, run the postprocessors on it
            // and then store the document in the repository

            // Initialize the Preprocessing objects for processing the contents of the document
            xmlProcessor.init(document);
            // Parsing drives the processor callbacks. The IQXML tree exists only if the record's
            // CONTENT element closes.
            nodeBuilder.process(br);

            // If the XMLProcessor is unable to process the document, for any reason, then log an 
            // message indicating the error and set the document status code to 500
            if (!xmlProcessor.processingCompleted()) {
              document.setStatusCode(Document.STATUS_FAILURE);
              IMLogEvents.logProcessImDocumentIncomplete(document.getFetchURL());
            }

            // Get the root node and store it as a IQXML document
            Node node = xmlProcessor.getRootNode();

            // Raw storage omits the DTD. The same choice below decides whether the data is stored
            // under RAW or IQXML.
            boolean storeAsRaw = shouldStoreAsRaw(xmlProcessor);

            StringBuffer buf = new StringBuffer();

            if (!storeAsRaw) {
              // Append the DTD 
              buf.append(getIqxmlDtd());
            }
              
            // Build the stringbuffer for creating a DocData instance and then store this DocData in the
            // document instance
            node.buildXML(buf, 0);
            DocData data = new DocData(buf.toString());
            // Counts characters, not bytes, toward the commit threshold.
            long length = buf.length();
            commitSize += length;
            docCount++;

            // check if we should store the document as raw or not
            if (storeAsRaw) {
              // true - then leave document as raw, store the document as raw
              document.setContent(DataComponent.RAW, data);
            } else {
              // no - then store the document as IQXML
              document.setContent(DataComponent.IQXML, data);
            }
            document.setDocSize(data.getInputStreamLength());

            // With the pre-filter off, filters run on the parsed content. Returning here still
            // runs the finally block below, which closes the stream, but the document is neither
            // stored nor are its attachments processed.
            if (!conf.isAllowIMPreFilter()) {
              conf.applyDocumentFilters(document);
              if (!document.isIndexingAllowed()) {
                queue.getTaskStatus().decrementAddedDocCount();
                IMLogEvents.logSkippedDocument(document.getFetchURL());
                return;
              }
              queue.getTaskStatus().incrementCrawlDocSizeK(document.getDocSizeK());
            }
          }
          catch (Exception e) {
            // A parse or filter failure still stores the document, with status 500.
            document.setStatusCode(Document.STATUS_FAILURE);
            String collectionName = document.getCollection().getName();
            String fetchURL = document.getFetchURL();
            if (RenreviaException.instanceOf(e, SocketTimeoutException.class)) 
              ContentLogEvents.recordDocumentAccessTimeout(collectionName, fetchURL, requestConfig.getSocketTimeout());
            else
              ContentLogEvents.recordDocumentAccessFailed(collectionName, fetchURL, e);
          }

          try {
            if (queue.isTestMode()) {
              queue.addTestModeDetail("im: Repository:" + conf.getRepository() + " Channel:" + conf.getChannel(), document.getFetchURL(),
                document.getDocSizeK());
            }
            content.updateDocument(document.getCrawlerConfig(), document);
          }
          catch (Exception e) {
            ContentLogEvents.recordDocumentStoreUpdateFailed(document.getCollection().getName(), document.getFetchURL(), e);
          }
        }
        finally {
          try { is.close(); }
          catch (IOException e) { }
          is = null;
          // Releasing content after the store keeps the parsed data from being held in memory
          // while attachments are processed.
          document.releaseContent();
        }

        // After storing a document, process any links to files that are attached
        // to the document
        List attachments = document.getAttachments();
        if (attachments != null) {
          for (int i = 0; i < attachments.size(); i++) {
            IMDocument attachment = (IMDocument) attachments.get(i);
            try {
              handleAttachment(attachment);
            } finally {
              queue.getTaskStatus().incrementDocProgress();
            }
          }
        }
      } else {
        // With no stream, the document is still written with indexing disabled, and it counts
        // toward the next commit.
        try {
          document.setIndexingAllowed(false);
          docCount++;
          content.updateDocument(document.getCrawlerConfig(), document);
        }
        catch (Exception e) {
          ContentLogEvents.recordDocumentStoreUpdateFailed(document.getCollection().getName(), document.getFetchURL(), e);
        }
      }
    }
    finally {
      IMLogEvents.endEvent(eventInstance);
      // The connection goes back to the client's pool only after all of this document's
      // attachments have been processed.
      if (httpMethod != null) {
        httpMethod.releaseConnection();
      }
    }
  }

  /**
   * Process documents that have been attached to the primary document
   */
  protected void handleAttachment(IMDocument attachment) {
    EventInstance eventInstance = IMLogEvents.startImProcessAttachment(attachment.getFetchURL());
    attachment.setCrawlEventId(eventInstance.getExternalId());
    HttpGet httpMethod = null;
    try {
      // Verify whether the attachment needs to be processed based on the defined filters.
      if (attachment.getCrawlerConfig().applyDocumentFilters(attachment)) {
        InputStream is = null;
        IMChannelCrawlerConfig conf = (IMChannelCrawlerConfig) (attachment.getCrawlerConfig());

        // Download the attachment
        if (!conf.useFileAccess()) {
          Object[] tmp = getNetworkStream(attachment);
          is = (InputStream)tmp[0];
          httpMethod = (HttpGet)tmp[1];
        } else {
          is = getFileStream(attachment);
        }

        if (is != null) {
          try {
            try {
              DocData data = new DocData(is);
              long length = data.getInputStreamLength();
              commitSize += length;
              docCount++;

              attachment.setContent(DataComponent.RAW, data);
              // The size is narrowed to int for the document, while the full long is added to the
              // commit size.
              attachment.setDocSize((int) length);
              attachment.setIndexingAllowed(true);

              attachment.getCrawlerConfig().detectDocumentType(attachment);
              attachment.setEncoding(CharacterEncoding.CE_AUTO);

              // Skip indexing documents with UNKNOWN document type.
              DocumentType docType = attachment.getDocType();
              // An attachment whose type is unknown or undetected is stored, but not indexed.
              if (docType == null || docType.equals(DocumentType.UNKNOWN)) {
                attachment.setIndexingAllowed(false);
              }
              else {
                if (docType.isBinary()) {
                  // Event to indicate that a binary mime-type has been detected based on the configuration
                  IMLogEvents.logImCrawlerBinaryAttachmentDetected(attachment.getDisplayId());
                }
                attachment.getCrawlerConfig().detectDocumentEncoding(attachment);

                // Once more apply filters, this time we may know the document type
                // and encoding and know the actual text of the document.
                attachment.getCrawlerConfig().applyDocumentFilters(attachment);
              }

              // Add the default attributes
              attachment.addAttribute(getTaxonomyName(attachment, "CHANNEL", (String)null).append(".")
                .append(attachment.getChannelDefinition().getDisplayValue()).toString(), true);
              attachment.addAttribute("CMS-CHANNEL_REF." + attachment.getRepositoryRefKey() + "." + attachment.getChannelDefinition().getRefKey(), true);
              attachment.addAttribute("CMS-SOURCE-TYPE." + ContentSourceType.IM.getName(), true);
              attachment.addAttribute("CMS-ATTRIBUTES." + attachment.getRepositoryRefKey() + "." + attachment.getChannelRefKey() + "." + attachment.getAttachmentRefKey(), true);
              processAttachmentCategories(attachment, attachment.getCategories());
              processAttachmentAttributes(attachment, attachment.getViews(), getTaxonomyName(attachment, "VIEW", (String)null).append(".").toString());
              processAttachmentAttributes(attachment, attachment.getViews(), "CMS-VIEW_REF." + attachment.getRepositoryRefKey() + ".", 2);
              processAttachmentAttributes(attachment, attachment.getEditorGroups(), "CMS-EDITORGROUP_REF." + attachment.getRepositoryRefKey() + ".", 2);
              List attachmentGrants = attachment.getGrants();
              if(attachmentGrants != null && attachmentGrants.size() > 0){
                // process the grants found for this attachment
                processAttachmentAttributes(attachment, attachmentGrants, "CMS-USERGROUP_REF." + attachment.getRepositoryRefKey() + ".", 2);
                // Legacy grants use column 3 (display value) and other grants column 2 (ref key),
                // matching buildGrantNode.
                processAttachmentAttributes(attachment, attachmentGrants, "grant.", cc.generateLegacyGrants() ? 3 : 2);
                // if one of the grants is the public user group, then also add the default PUBLIC grant
                for(int i = 0; i < attachmentGrants.size(); i++){
                  String[] tmp = (String[]) attachmentGrants.get(i);
                  // One public user group among the grants also adds the default PUBLIC grant, at
                  // most once.
                  if(tmp != null && tmp[2] != null && cc.isPublicUserGroup(tmp)){
                    processAttachmentAttributes(attachment, DEFAULT_ATTACHMENT_GRANT_LIST, "grant.", cc.generateLegacyGrants() ? 3 : 2);
                    break;
                  }
                }
              } else { // default attachment grants if there were no grants found
                // An attachment without grants of its own is public.
                processAttachmentAttributes(attachment, DEFAULT_ATTACHMENT_GRANT_LIST, "grant.", cc.generateLegacyGrants() ? 3 : 2);
              }
              if(attachment.isPublished()){
                attachment.addAttribute("CMS-STATUS.Published", true);
              } else{
                attachment.addAttribute("CMS-STATUS.Draft", true);
              }

              String author = attachment.getAuthor();
              if (author != null) 
                attachment.addAttribute("CMS-AUTHOR." + author, true);
              String owner = attachment.getOwner();
              if (owner != null) 
                attachment.addAttribute("CMS-OWNER." + owner, true);
              String modifier = attachment.getModifier();
              if ( modifier != null) 
                attachment.addAttribute("CMS-MODIFIER." + modifier, true);

              // Allow the customizer plug-in to customize where necessary
              cc.customizeDocument(attachment, null);
            }
            catch (Exception e) {
              attachment.setStatusCode(Document.STATUS_FAILURE);
              if (RenreviaException.instanceOf(e, SocketTimeoutException.class)) // check if socket timeout occurred.
                ContentLogEvents.recordDocumentAccessTimeout(attachment.getCollection().getName(), attachment.getFetchURL(), 
                  requestConfig.getSocketTimeout());
              else
                ContentLogEvents.recordDocumentAccessFailed(attachment.getCollection().getName(), attachment.getFetchURL(), e);
            }

            try {
              if (queue.isTestMode()) {
                queue.addTestModeDetail("im: Repository:" + conf.getRepository() + " Channel:" + conf.getChannel(), attachment.getFetchURL(), attachment.getDocSizeK());
              }
              content.updateDocument(attachment.getCrawlerConfig(), attachment);
            }
            catch (Exception e) {
              ContentLogEvents.recordDocumentStoreUpdateFailed(attachment.getCollection().getName(), attachment.getFetchURL(), e);
            }
          }
          finally {
            try { is.close(); }
            catch (IOException e) { }
            is = null;
            attachment.releaseContent();
          }
        } else {
          try {
            attachment.setIndexingAllowed(false);
            docCount++;
            content.updateDocument(attachment.getCrawlerConfig(), attachment);
          }
          catch (Exception e) {
            ContentLogEvents.recordDocumentStoreUpdateFailed(attachment.getCollection().getName(), attachment.getFetchURL(), e);
          }
        }
      } else
        IMLogEvents.logImAttachmentRejected(attachment.getFetchURL());
    } finally {
      IMLogEvents.endEvent(eventInstance);
      if (httpMethod != null) {
        httpMethod.releaseConnection();
      }
    }
  }

  /**
   * Compose the taxonomy base for a type of hierarchy attribute on a document.
   * For example, to build a category or view name, invoke the method with the type
   * "CATEGORY" (or "VIEW") and the ref key from the channel definition for
   * which the document was found.
   *
   * @param document the document for which the taxonomy base is being built
   * @param type either "CATEGORY", or "VIEW"
   * @param refKey the sub-category or sub-view ref key
   *
   * @return a StringBuffer containing the taxonomy name
   */
  protected StringBuffer getTaxonomyName(IMDocument document, String type, String refKey) {
    return IMCrawler.getTaxonomyName((IMChannelCrawlerConfig) document.getCrawlerConfig(), type, refKey);
  }

  /**
   * Compose the taxonomy base for a type of hierarchy attribute on a document.
   * For example, to build a category or view name, invoke the method with the type
   * "CATEGORY" (or "VIEW") and the hierarchy information from the channel definition for
   * which the document was found.
   *
   * @param document the document for which the taxonomy base is being built
   * @param type either "CATEGORY", or "VIEW"
   * @param hierarchyInfo the sub-category or sub-view information defined in the channel definition
   *
   * @return a StringBuffer containing the taxonomy name
   */
  protected StringBuffer getTaxonomyName(IMDocument document, String type, String[] hierarchyInfo) {
    String name = hierarchyInfo[2];
    
    boolean facetDotCompatibleWith812 = false;

    try {
      facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
    }
    catch (NavigationException e) {
      Execution.context().log().event(LOG_ERROR, "FacetDotCompatibleWith812_NOT_FOUND", e);
    }

    //Default is to use the refKey to build facet path.
    boolean facetPathUseLabelNotRefKey = false;
    try {
      facetPathUseLabelNotRefKey = Execution.context().navigation().getParameters().facetPathUseLabelNotRefKey();
    }
    catch (NavigationException e) {
      Execution.context().log().event(LOG_ERROR, "facetPathUseLabelNotRefKey_NOT_FOUND", e);
    }

    if (facetPathUseLabelNotRefKey) {
      name = hierarchyInfo[3];
    }
    
    // Calculate the end position of taxonomy name so that only the top level taxonomy name is extracted
    if (!facetDotCompatibleWith812) { //If 8.1.2 Dot compatibility do not substring
      Matcher m = FIND_FACET_SEPARATOR.matcher(name);
      int idx = 0;
      if (m.find())
        idx = m.start(0);
      if (idx > 0) {
        // Keeps everything up to the character before the first unescaped dot, so only the
        // top-level name is passed to the taxonomy. For example, "A.B.C" becomes "A", and "A\.B.C"
        // becomes "A\.B" because the escaped dot is skipped.
        name = name.substring(0, idx + 1);
      }
    }

    return IMCrawler.getTaxonomyName((IMChannelCrawlerConfig) document.getCrawlerConfig(), type, name);
  }

  /**
   * Process a single dimension of attachment attributes derived from a document's hierarchy list.
   *
   * @param attachment the attachment document being processed
   * @param list the list of hierarchy information items on the attachment
   * @param name the name of the attachment's attribute
   */
  protected void processAttachmentAttributes(IMDocument attachment, List list, String name) {
    processAttachmentAttributes(attachment, list, name, 3);
  }

  /**
   * Process a single dimension of attachment attributes derived from a document's hierarchy list.
   *
   * @param attachment the attachment document being processed
   * @param list the list of hierarchy information items on the attachment
   * @param name the name of the attachment's attribute
   * @param dimensionIndex the dimension of attribute to add
   */
  protected void processAttachmentAttributes(IMDocument attachment, List list, String name, int dimensionIndex) {
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        String[] hierarchyInfo = (String[])list.get(i);
        // Entries missing the requested column are logged, not added; entries that are null tags
        // are skipped silently.
        if (hierarchyInfo[dimensionIndex] == null) {
          IMLogEvents.logImCrawlerUndefinedAttachmentInfo(dimensionIndex, hierarchyInfo[2], hierarchyInfo[0], hierarchyInfo[3], hierarchyInfo[1], hierarchyInfo[4]);
        }
        else {
          if (!cc.isNullTag(hierarchyInfo)) {
            attachment.addAttribute(name + hierarchyInfo[dimensionIndex], true);
          }
        }
      }
    }
  }

  /**
   * Process the category attributes for an attachment document.
   *
   * @param attachment the attachment document being processed
   * @param list the list of hierarchy information items on the attachment
   */
  protected void processAttachmentCategories(IMDocument attachment, List list) {
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        String[] hierarchyInfo = (String[])list.get(i);
        // A category without a ref key is logged and skipped.
        if (hierarchyInfo[2] == null) {
          IMLogEvents.logImCrawlerUndefinedAttachmentInfo(0, hierarchyInfo[2], hierarchyInfo[0], hierarchyInfo[3], hierarchyInfo[1], hierarchyInfo[4]);
        } else {
          StringBuffer buf = getTaxonomyName(attachment, "CATEGORY", hierarchyInfo);
          buildFacetName(buf, hierarchyInfo);
          attachment.addAttribute(buf.toString(), true);
          attachment.addAttribute("CMS-CATEGORY_REF." + attachment.getRepositoryRefKey() + "." + hierarchyInfo[2], true);
        }
      }
    }
  }

  public static StringBuffer buildFacetName(StringBuffer buf, String[] hierarchyInfo) {
    // With dot compatibility on, the buffer is returned unchanged, so the facet keeps only the
    // taxonomy name.
    boolean facetDotCompatibleWith812 = false;

    try {
      facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
    }
    catch (NavigationException e) {
      Execution.context().log().event(LOG_ERROR, "FacetDotCompatibleWith812_NOT_FOUND", e);
    }
    //If 8.1.2 Dot compatibility return immediately
    if (facetDotCompatibleWith812)
      return buf;

    boolean facetPathUseLabelNotRefKey = false;
    try {
      facetPathUseLabelNotRefKey = Execution.context().navigation().getParameters().facetPathUseLabelNotRefKey();
    }
    catch (NavigationException e) {
    }
    // If the reference key is composed of dot separated paths/keys, the taxonomy name only holds the top
    // level, so append the rest of the name to allow refinement against the sub-category or sub-view.
    if (FIND_FACET_SEPARATOR.matcher(hierarchyInfo[2]).find()) {
      String partialName = null;
      if (facetPathUseLabelNotRefKey)
        partialName = hierarchyInfo[3];
      else
        partialName = hierarchyInfo[2];
      Matcher m = FIND_FACET_SEPARATOR.matcher(partialName);
      if (m.find()) {
        int idx = m.start(0) + 1;
        // The separator match begins one character before the dot, so start + 1 is the dot itself
        // and idx + 1 is the first character after it. For example, "A.B.C" matches "A." at 0, so
        // idx = 1 and the appended remainder is "B.C".
        partialName = partialName.substring(idx + 1);
        buf.append(".").append(partialName);
      }
    }
    return buf;
  }

  protected static String escapeURLFacetName(String facet) {
    // Escapes every dot so a URL stays one facet level. For example, "a.b/c" becomes "a\.b/c".
    return facet.replaceAll("\\.", "\\\\.");
  }

  /**
   * Parses instances of content-types in a repository definition file and 
   * creates IQXML documents representing the contents defined in the file. 
   * <p>
   * Since the NodeBuilder interface does not have access to the IMDocument instance currently being
   * processed, the DownloadThread needs to keep track of that information. This member class provides
   * the method used to track this information so that document and attachment information can
   * be correctly associated with their parent documents.
   */
  class XMLProcessor implements NodePreprocessor, NodeProcessor {

    /**
     * Pattern object that is used to detect the occurrence of any replacement tokens used when building
     * the document title.
     */
    protected Pattern pattern = Pattern.compile("[{](EXTERNAL_DOC_ID|MRI)[}]");

    /**
     * Reference to the instance of the crawler config being used for the crawl task being processed by
     * the DownloadThread
     */
    protected IMChannelCrawlerConfig cc;

    /**
     * Reference to the instance of the IMDocument currently being processed.  This member variable
     * must be set to the next document being processed through init(IMDocument).
     * 
     * @see IMDocument
     */
    protected IMDocument document;

    /**
     * Reference to the instance of the IMChannelDefinition for which the document has been instantiated
     */
    protected IMChannelDefinition channelDefinition;

    /**
     * The replacement tokens for the language of the current document.
     * 
     * @see IMReplacementTokens
     */
    protected IMReplacementTokens replacementTokens;

    /**
     * Map of languages to replacement tokens
     */
    protected Map language2Tokens;

    /**
     * Boolean flag indicating whether or not the current node being pre-processed is part of
     * the contents portion of the document or not.
     */
    protected boolean processingContent; 

    /**
     * Boolean flag indicating whether or not the current node being pre-processed is part of
     * a category list.
     */
    protected boolean processingCategories; 

    /**
     * Boolean flag indicating whether or not the current node being pre-processed is part of
     * a view list.
     */
    protected boolean processingViews;
    
    /**
     * Boolean flag indicating whether the current node being pre-processed is part of
     * the security settings or not.
     */
    protected boolean processingSecurity;
    
    /**
     * Boolean flag indicating whether or not the current node being pre-processed is part of
     * an editor group list.
     */
    protected boolean processingEditorGroups; 
    
    /**
     * Boolean flag indicating that the current node being processed is one of the category, view, security
     * or editor group nodes in the document.
     */
    protected boolean processingHierarchy;

    /**
     * Boolean flag indicating that the node currently being pre-processed is part of an HTML-style list.
     */
    protected boolean processingList;

    /**
     * Current path of the node being processed.
     */
    protected StringBuffer path;

    /**
     * The iqxml root, created when the channel element starts and null again after every reset.
     */
    protected Node rootNode;

    /**
     * The most recently retrieved GUID from the documents last parsed by the XMLProcessor.
     */
    protected String guid;

    /**
     * The most recently retrieved master identifier from the documents last parsed by the XMLProcessor.
     */
    protected String masterIdentifier;

    /**
     * The most recently available category data from the documents last parsed by the XMLProcessor.
     */
    protected ArrayList categories = new ArrayList();

    /**
     * The most recently available view data from the documents last parsed by the XMLProcessor.
     */
    protected ArrayList views = new ArrayList();

    /**
     * The most recently available user group data from the documents last parsed by the XMLProcessor.
     */
    protected ArrayList grants = new ArrayList();
    
    /**
     * The most recently available editor group data from the documents last parsed by the XMLProcessor.
     */
    protected ArrayList editorGroups = new ArrayList();
    
    /**
     * The field definition of the node currently being processed.
     */
    protected IMChannelDefinition.IMFieldDefinition fieldDefinition;

    /**
     * The most recently created <document/> node from documents last parsed by the XMLProcessor.
     */
    protected Node documentNode;

    /**
     * The most recently available author name from the documents last parsed by the XMLProcessor.
     */
    protected String author;
    /**
     * The most recently available owner name from the documents last parsed by the XMLProcessor.
     */
    protected String owner;
    /**
     * The most recently available last modifier name from the documents last parsed by the XMLProcessor.
     */
    protected String modifier;

    /**
     * The most recently available start timestamp from the documents last parsed by the XMLProcessor.
     */
    protected Timestamp startTimestamp;
    /**
     * The most recently available end timestamp from the documents last parsed by the XMLProcessor.
     */
    protected Timestamp endTimestamp;
    /**
     * The most recently available last modified timestamp from the documents last parsed by the XMLProcessor.
     */
    protected Timestamp modifiedTimestamp;
    /**
     * The most recently available last publishing timestamp from the documents last parsed by the XMLProcessor.
     */
    protected Timestamp publishedTimestamp;
    /**
     * The most recently available major version from the documents last parsed by the XMLProcessor.
     */
    protected String majorVersion;

    /**
     * Boolean indicating whether the document being parsed requires preprocessing.
     */
    protected boolean documentRequiresPreprocessing;

    /**
     * The objectId for the currently active hierarchy instance being processed.
     */
    protected String hierarchyObjectId;

    /**
     * The ref key for the currently active hierarchy instance being processed.
     */
    protected String hierarchyRefKey;

    /**
     * The display value for the currently active hierarchy instance being processed.
     */
    protected String hierarchyDisplayValue;
    
    /**
     * XMLProcessor combines all of the items of an HTML list into a single paragraph.
     * <p>
     * The <p/> node used to represent the list is cached until all of the text for the list is available.
     */
    protected Node listParagraphNode;

    /** 
     * As with the list paragraph node, the list field definition needs to be cached because
     * the list is constructed from multiple text nodes.
     */
    protected IMChannelDefinition.IMFieldDefinition listFieldDefinition;

    /**
     * The log of the execution context that was active when the processor was created.
     */
    protected Log log;

    /**
     * The ArrayList that tracks textual content of the document.  All textual
     * content is represented as a encapsulated field data object, FieldData.  This ArrayList is used
     * to create an IQXML document once the contents of the entire document has been parsed.
     * 
     * @see FieldData
     */
    protected ArrayList fieldDataList;

    /**
     * The most recently available external document ID from the documents last parsed by the XMLProcessor.
     */
    protected String externalDocId;

    /**
     * Boolean flag indicating that the iqxml document has been built for the IMDocument instance being processed.
     */
    protected boolean completed = false;

    /**
     * Public constructor.
     * <p>
     * 
     * @param cc - IMChannelCrawlerConfig instance.
     */
    public XMLProcessor(IMChannelCrawlerConfig cc) {
      this.cc = cc;
      this.path = new StringBuffer();
      log = Execution.context().log();
      fieldDataList = new ArrayList();
      // Reads queue from the enclosing thread, so the thread's queue must be assigned before this
      // processor is created, as the constructor does.
      language2Tokens = queue.getLanguag2ReplacementTokens();
    }

    /**
     * Associates an instance of a document with the XMLProcessor.
     *
     * @param document the document with which the XMLProcessor will be associated and will process
     * 
     * @see IMDocument
     */
    public void init(IMDocument document) {
      this.document = document;
      // The result is null when no tokens exist for the document's language, so every use checks
      // replacementTokens for null.
      this.replacementTokens = (IMReplacementTokens) language2Tokens.get(document.getLanguage());
      this.channelDefinition = document.getChannelDefinition();
      // The field list is cleared here rather than in reset(), because reset() also runs when
      // CONTENT starts and the list must only be emptied once per document.
      fieldDataList.clear();
      reset();
    }

    /**
     * The NodePreprocessor interface implementation.  This method is called as the XML parser starts building
     * each node, before any of its children are processed.
     * 
     * @param name The name of the node being preprocessed.
     * @param attrs Collection of name-value pairs that represent the attributes of the 
     * node being created.
     * 
     */
    @Override
    public void preprocessNode(String name, Map attrs) throws Exception {
      // CONTENT starts a new record only when it is not already inside content, so a nested
      // CONTENT element does not wipe the state collected so far. CONTENT itself is never added to
      // the path, which makes every path relative to it.
      if (name.equals(DOC_CONTENT_TAG) && !processingContent) {
        reset();
        guid = (String) attrs.get(DOC_RECORD_ID_ATTR);
        // A record without a non-blank RECORDID aborts the parse. Because of this, processEpilogue
        // is never reached and processingCompleted() stays false for the document.
        if (guid == null || (guid = guid.trim()).length() == 0) {
          throw new CrawlerException("NO_DOC_RECORD_ID", new Object[] { name, attrs });
        }
      } else {
        if (path.length() > 0) 
          path.append("/");
        path.append(name);
      }

      if (name.equals(channelDefinition.getRefKey())) {
        processPrologue();
        processingContent = true;
      }
      else if (name.equals(META_SCHEMA_REF_KEY)) {
          processingContent = true; 
      }
      else if (processingContent) {
        preprocessContent(name, attrs);
      }
      else if (name.equals(DOC_CATEGORY_LIST_TAG)) {
        processingCategories = true;
      }
      else if (processingCategories) {
        preprocessCategories(name, attrs);
      }
      else if (name.equals(DOC_VIEW_LIST_TAG)) {
        processingViews = true;
      }
      else if (processingViews) {
        preprocessViews(name, attrs);
      }
      else if (name.equals(DOC_SECURITY_TAG)) {
          processingSecurity = true;
      }
      else if (processingSecurity) {
          preprocessSecurity(name, attrs);
      }
      else if (name.equals(DOC_EDITOR_GROUP_LIST_TAG)) {
        processingEditorGroups = true;
      }
      else if (processingEditorGroups) {
        preprocessEditorGroups(name, attrs);
      }
    }

    /**
     * Preprocesses a node that is part of the contents of the document. A searchable list field
     * starts a new paragraph node that collects the list items.
     * 
     * @param name - The name of the node being preprocessed
     *   
     * @param attrs - The collection of name-value pairs representing the attributes of the
     * node being preprocessed.
     * 
     * @see IMDocument
     */
    public void preprocessContent(String name, Map attrs) throws Exception {
      fieldDefinition = channelDefinition.getField(path.toString(), false);
	  if (fieldDefinition != null) {
        IMFieldType fieldType = fieldDefinition.getFieldType();
        if (fieldDefinition.isSearchable() || fieldType.equals(IMFieldType.NODE)) {
          // Create a <p/> node to store the list contents
          if (fieldType.equals(IMFieldType.LIST)) {
            listParagraphNode = new Node("p");
			addSecurityNodes(listParagraphNode, 0, attrs);
            fieldDataList.add(new FieldData(fieldDefinition.getFieldIndex(), listParagraphNode));
            processingList = true;
            listFieldDefinition = fieldDefinition;
          }
        }
      }
    }

    /**
     * Adds the grant and user group facet nodes for the user groups listed in the security settings.
     *            
     * @param node The node representing the parent node.
     * @param index The index in the parent node's children collection where the security node
     * should be inserted.
     * @param attrs The Map of attributes for the parent node. 
     */
    protected void addSecurityNodes(Node node, int index, Map attrs) {
      List securityInfo = getSecurityInfo(attrs);
      if (securityInfo != null && securityInfo.size() > 0) {
        int idx = 0;
        boolean addedPublicGrant = false;

        for (int i = 0; i < securityInfo.size(); i++) {
          String[] userGroupInfo = (String[]) securityInfo.get(i);
          if (userGroupInfo[2] != null) {
            if ( !addedPublicGrant && cc.isPublicUserGroup(userGroupInfo)) {
              // found a public tag
              node.addChild(index + idx, buildGrantNode("PUBLIC", "PUBLIC"));
              addedPublicGrant = true;
        }
            if (!cc.isNullTag(userGroupInfo)) {
              // Each insert goes to index + idx, pushing earlier inserts at that position to the
              // right. For one group, the user group facet therefore ends up before its grant
              // node.
              node.addChild(index + idx, buildGrantNode(userGroupInfo[2], userGroupInfo[3]));
              node.addChild(index + idx, buildFacetNode("CMS-USERGROUP_REF." + channelDefinition.getRepositoryDefinition().getRefKey() + "." + userGroupInfo[2]));
            }
          }
          idx++;
        }
      }
    }

      /**
       * Examines the attributes for the secured resource flag.
       *                  
       * @param attrs The Map of attributes of the node being examined.
       * 
       * @return Returns true if the document represented by the attributes is a secured document
       */
    protected boolean isSecuredAttachment(Map attrs) {
      boolean rc = false;
      String tmp = (String) attrs.get(SECURED_ATTACHMENT_ATTR);
      // Only the value "Y" marks a secured attachment, ignoring case and surrounding blanks.
      if (tmp != null && (tmp = tmp.trim()).equalsIgnoreCase("Y"))
        rc = true;
      return rc;
    }
    
    /**
     * The attribute holds user group ref keys separated by "+". Each key is matched against the
     * channel's top-level user groups. Unknown keys are logged and skipped, and null is returned
     * when the attribute is absent or blank.
     */
    protected List getSecurityInfo(Map attrs) {
      List rc = null;
      String temp = (String) attrs.get(SECURED_ATTACHMENT_USER_GROUP_ATTR);
      // A blank SECURITY attribute is treated as no security.
      if (temp != null && (temp = temp.trim()).length() > 0) {
        rc = new ArrayList();
        StringTokenizer st = new StringTokenizer(temp, "+");
        while (st.hasMoreTokens()) {
          String userGroupRefKey = st.nextToken();
          List topLevelObjects = channelDefinition.getTopLevelObjects(USERGROUP_TYPE_ID);
          String[] userGroupInfo = null;
          // Get the User group display value as well by searching through
          // topLevelObjects
          for (int i = 0; i < topLevelObjects.size(); i++) {
            userGroupInfo = (String[]) topLevelObjects.get(i);
            if (userGroupInfo[0] != null && userGroupInfo[0].equals(userGroupRefKey)) {
              break;
            }
            // Resetting to null after each miss ensures that a loop which finds no match leaves
            // userGroupInfo null rather than pointing at the last entry.
            userGroupInfo = null;
          }
          // If a user group is not found for the user group ref key log an
          // error
          if (userGroupInfo == null)
            IMLogEvents.logImCrawlerUnknownProtectionUserGroupFound(userGroupRefKey);
          else {
            rc.add(userGroupInfo);
            // Log an event to mark the link between a user group and the
            // protected content
            IMLogEvents.logImCrawlerSecuredContent(userGroupRefKey, userGroupInfo[3]);
          }
        }
      }
      return rc;
    }
    /**
     * Method that detects when a category list is being processed.
     * 
     * @param name - The name of the node being preprocessed
     *   
     * @param attrs - The collection of name-value pairs representing the attributes of the
     * node being preprocessed.
     */
    public void preprocessCategories(String name, Map attrs) throws Exception {
      preprocessHierarchy(name, attrs, DOC_CATEGORY_TAG);
    }

    /**
     * Method that detects when a view data is being processed.
     * 
     * @param name - The name of the node being preprocessed
     *   
     * @param attrs - The collection of name-value pairs representing the attributes of the
     * node being preprocessed.
     */
    public void preprocessViews(String name, Map attrs) throws Exception {
      preprocessHierarchy(name, attrs, DOC_VIEW_TAG);
    }

    /**
     * Method that detects when a user group list is being processed.
     * 
     * @param name - The name of the node being preprocessed
     *   
     * @param attrs - The collection of name-value pairs representing the attributes of the
     * node being preprocessed.
     */
    public void preprocessSecurity(String name, Map attrs) throws Exception {
        preprocessHierarchy(name, attrs, DOC_USER_GROUP_TAG);
    }

    /**
     * Method that detects when a editor group list is being processed.
     * 
     * @param name - The name of the node being preprocessed
     *   
     * @param attrs - The collection of name-value pairs representing the attributes of the
     * node being preprocessed.
     */
    public void preprocessEditorGroups(String name, Map attrs) throws Exception {
        preprocessHierarchy(name, attrs, DOC_EDITOR_GROUP_TAG);
    }

    /**
     * Method that detects when category, view, user group or editor group items are being processed.
     * 
     * @param name - The name of the node being preprocessed
     *   
     * @param attrs - The collection of name-value pairs representing the attributes of the
     * node being preprocessed.
     */
    public void preprocessHierarchy(String name, Map attrs, String hierarchyTag) throws Exception {
      if (name.equals(hierarchyTag)) {
        processingHierarchy = true;
      }
    }

    /**
     * Tracks the names of nodes as the xml document is parsed and returns an 
     * object that represents the contents of the node.
     * 
     * @param name The name of the node where the processing starts.
     * @param attrs The collection of name-value pairs representing the attributes of the
     * node where the processing starts.
     * @param children The Array List of the child nodes of the node.
     */
    @Override
    public Object processNode(String name, Map attrs, List children) throws Exception {
      Object rc = null;

      // fieldDefinition is cleared after every node below, so it is looked up again by the current
      // path, which still ends with this node's name until the path is popped at the end of the
      // method.
      if (fieldDefinition == null) {
        fieldDefinition = channelDefinition.getField(path.toString(), false);
      }

      if (name.equals(DOC_MASTER_IDENTIFIER_TAG)) {
        processMasterIdentifier(name, attrs, children);
      }
      else if (name.equals(DOC_DOCUMENT_ID_TAG)) {
        processDocumentId(name, attrs, children);
      }
      else if (name.equals(channelDefinition.getRefKey()) && path.toString().equals(name)) {
        processingContent = false;
      }
      else if (name.equals(META_SCHEMA_REF_KEY)) {
        processingContent = false;
      }
      // Is the attribute an attachment ?
      else if (fieldDefinition != null && fieldDefinition.getFieldType().equals(IMFieldType.ATTACHMENT)) {
        processAttachment(name, attrs, children);
      }
      else if (processingList) {
        rc = processList(name, attrs, children);
      }
      else if (processingContent) {
        processContent(name, attrs, children);
      }
      else if (name.equals(DOC_CATEGORY_LIST_TAG)) {
        processingCategories = false;
      }
      else if (processingCategories) {
        processCategories(name, attrs, children);
      }
      else if (name.equals(DOC_VIEW_LIST_TAG)) {
        processingViews = false;
      }
      else if (processingViews) {
        processViews(name, attrs, children);
      }
      else if (name.equals(DOC_SECURITY_TAG)) {
        processingSecurity = false;
      }
      else if (processingSecurity) {
        processSecurity(name, attrs, children);
      }
      // Process the author information
      else if (name.equals(DOC_AUTHOR_TAG)) {
        author = getNodeText(children, path.toString());
      }
      // Process the owner information
      else if (name.equals(DOC_OWNER_TAG)) {
        owner = getNodeText(children, path.toString());
      }
      // Process the modifier information
      else if (name.equals(DOC_MODIFIER_TAG)) {
        modifier = getNodeText(children, path.toString());
      }
      else if (name.equals(DOC_EDITOR_GROUP_LIST_TAG)) {
          processingEditorGroups = false;
      }
      else if (processingEditorGroups) {
          processEditorGroups(name, attrs, children);
      }
      else if (name.equals(DOC_START_TIME_TAG)) {
        // Process the startTimestamp information
        startTimestamp = getTimestamp(children, path.toString());
      }
      else if (name.equals(DOC_END_TIME_TAG)) {
        // Process the endTimestamp information
        endTimestamp = getTimestamp(children, path.toString());
      }
      else if (name.equals(DOC_LAST_MODIFIED_TIME_TAG)) {
        // Process the modifiedTimestamp information
        modifiedTimestamp = getTimestamp(children, path.toString());
      }
      else if (name.equals(DOC_PUBLISHED_TIME_TAG)) {
        // Process the publishedTimestamp information
        publishedTimestamp = getTimestamp(children, path.toString());
      }
      else if (name.equals(DOC_MAJOR_VERSION_TAG)) {
        // Process the majorVersion information
        majorVersion = getNodeText(children, path.toString());
      }
      else if (name.equals(DOC_CONTENT_TAG)) { 
        processEpilogue();
      }

      // Pops this node's name off the path. For the root-level element there is no "/", so the
      // path becomes empty.
      int idx = path.lastIndexOf("/");
      path.setLength(idx >= 0 ? idx : 0);
      // Clearing the definition here ensures the next node never inherits the definition of its
      // sibling or child.
      fieldDefinition = null;

      return rc;
    }

    /**
     * Processes nodes creating a {@link FieldData} to be embedded into the final IQ-XML.
     * 
     * @param name The name of the node to be processed as a content
     * @param attrs The attributes associated with <code>name</code>, held in a <code>Map</code>.
     * @param children The children nodes of the <code>name</code> node, held in a <code>List</code>.
     * @return Returns always null
	 *
     * @throws Exception is there is any errors encountered processing the content nodes
     */
    public Object processContent(String name, Map attrs, List children) throws Exception {
      try {
      Node node;
        if (fieldDefinition != null) {
          IMFieldType fieldType = fieldDefinition.getFieldType();
          boolean handled = false;

          // Fields that are part of the MRI are skipped.
          if (!fieldDefinition.isPartOfMRI()) {
            // Check if we will index the field content in IS-XML
          if (fieldDefinition.isSearchable()) {
            int fieldIndex;
            String tmp;

            fieldIndex = fieldDefinition.getFieldIndex(); 

              // Some field types require the document to be preprocessed.
              if (fieldType.requiresPreprocessing()) {
                // Also sets the thread-wide flag, which is never cleared, so it reports whether
                // any document handled by this thread needed preprocessing.
                documentRequiresPreprocessing = true;
                channelRequiresPreprocessing = true;
              }

              // A field that can be the title and is not secured becomes a title node.
              if (!handled && fieldDefinition.canBeTitle() && !attrs.containsKey(SECURED_ATTACHMENT_USER_GROUP_ATTR)) {
                tmp = fieldDefinition.processFieldData(cc, children, name);
                if (tmp != null && (tmp = tmp.trim()).length() > 0) {
                  if (tmp.length() > 0) {
                    if (handleCategoryAttribute(fieldDefinition, tmp)) {
                      // Replace content prior to adding to the Node
                      node = new Node("title");
                      if (replacementTokens != null)
                        tmp = replacementTokens.replaceTokens(tmp);
                      Matcher m = IMCrawler.containsTags(tmp);
                      if (m != null)
                        tmp = XMLUtil.unescapeXML(IMCrawler.cleanText(m, tmp));
                      node.setText(tmp);
                      // Store the component to be used in building the document body after all the fields
                      // and their values have been parsed
                      fieldDataList.add(new FieldData(fieldIndex, node));
                      handled = true;
                    }
                  }
                }
              }

              if (!handled) {
		        tmp = fieldDefinition.processFieldData(cc, children, name);
		        if (tmp != null && (tmp = tmp.trim()).length() > 0) {

	                if (replacementTokens != null)
	                  tmp = replacementTokens.replaceTokens(tmp);
                if (fieldType.equals(IMFieldType.RICH_TEXT_AREA)) {
                  node = new Node("richtext");
                  node.putAttribute("type", DocumentType.HTML.getName());
                  addSecurityNodes(node, 0, attrs);
                  node.setText(tmp);
                  // Store the component to be used in building the document body after all the fields
                  // and their values have been parsed
                  fieldDataList.add(new FieldData(fieldIndex, node));
                    } else if (handleCategoryAttribute(fieldDefinition, tmp)) {
                  // Only handle category nodes from normal fields
                  node = new Node("p");
                  addSecurityNodes(node, 0, attrs);
                        Matcher m = IMCrawler.containsTags(tmp);
                        if (m != null)
                          tmp = XMLUtil.unescapeXML(IMCrawler.cleanText(m, tmp));
                      node.setText(tmp);
                  // Store the component to be used in building the document body after all the fields
                  // and their values have been parsed
                  fieldDataList.add(new FieldData(fieldIndex, node));
                }
              }
            }
          }
          else {
              // Fields that are not searchable can still yield categories, but they add no text.
              String tmp = fieldDefinition.processFieldData(cc, children, name);
              if (tmp != null && (tmp = tmp.trim()).length() > 0 && replacementTokens != null)
                tmp = replacementTokens.replaceTokens(tmp);
              handleCategoryAttribute(fieldDefinition, tmp);
          }
        }
        }
        return null;
      } catch (Throwable t) {
          throw new RenreviaRuntimeException(t);
      }
    }
    
    protected boolean handleCategoryAttribute(IMChannelDefinition.IMFieldDefinition fieldDef, String value) {
      boolean rc = true;
      IMLogEvents.logImCrawlerCategoryAttributeTest(fieldDef.getFullReferenceKey(), fieldDef.getFullDisplayValue());
      if (value != null && value.length() > 0) {
        IMChannelCrawlerConfig.CategoryAttributeInstructions cai = cc.getCategoryAttributeInstructions(fieldDef);
        if (cai != null) {
          IMLogEvents.logImCrawlerCategoryAttributeFound(fieldDef.toString(), value);
          String escapedValue = IMCrawler.escapeFacetName(value, cai.escapeValue());
          value = cai.escapeValue() ? Facet.encodeName(value) : value;
          StringBuffer sb = new StringBuffer(256);
          String categoryPrefix = cai.getCategoryPrefix(); // When not provided, composed from the relative reference key.
          if (categoryPrefix == null) {
            // Builds the prefix from the relative reference key, encoding each "/"-separated
            // segment and following it with a dot. For example, "A/B" gives "A.B." before
            // encoding.
            StringTokenizer st = new StringTokenizer(fieldDef.getRelativeReferenceKey(), "/");
            while (st.hasMoreTokens())
              sb.append(Facet.encodeName(st.nextToken())).append(".");
            categoryPrefix = sb.toString();
          }
          // The array follows the hierarchy info layout used elsewhere: [0] escaped value, [1]
          // value, [2] ref key path, [3] display value path, [4] unused.
          String[] tmp = new String[] { escapedValue, value, null, null, null };
          // A boolean field whose value is the marker string produces a category for the prefix
          // alone, with the trailing dot removed.
          if (fieldDef.getFieldType().equals(IMFieldType.BOOLEAN)
            && value.equals("__CATEGORY_PREFIX_ONLY__")) {
            if (categoryPrefix.endsWith(".")) 
              categoryPrefix = categoryPrefix.substring(0, categoryPrefix.length() - 1);
            tmp[2] = categoryPrefix; // ref key
            tmp[3] = categoryPrefix; // display value path
          }
          else {
            tmp[2] = categoryPrefix + escapedValue; // ref key
            tmp[3] = categoryPrefix + value; // display value path
          }
          categories.add(tmp);
          // The return value tells the caller whether the field text should still be indexed once
          // it has been turned into a category.
          rc = cai.includeText();
        }
      }
      else {
        // A null or empty value adds no category, and the method returns true so the text is still
        // handled.
        IMLogEvents.logImCrawlerCategoryAttributeIsNull(fieldDef.toString());
      }
      return rc;
    }

    public Object processList(String name, Map attrs, List children) throws Exception {
      // For an HTML style list, merge all the <s/> items in to a single <p/> element
      if (name.equals(listFieldDefinition.getReferenceKey())) {
        processingList = false;
        String tmp = listFieldDefinition.processFieldData(cc, children, name);
        if (tmp != null && (tmp = tmp.trim()).length() > 0) {
          boolean includeText = handleCategoryAttribute(listFieldDefinition, tmp);
          if (includeText) {
            Node node = new Node("s");
            if (replacementTokens != null)
              tmp = replacementTokens.replaceTokens(tmp);
          node.setText(tmp);
            listParagraphNode.addChild(node);
          }
        }
        return null;
      }
      return new Node(name, attrs, children);
    }

    /**
     * Method that process the category list and returns an object representing the node.
     * 
     * @param name The name of the node where the processing starts.
     * @param attrs The collection of name-value pairs representing the attributes of the
     * node where the processing starts.
     * @param children The Array List of the child nodes of the node.
     * 
     * @return null The value null of the object
     */
    public Object processCategories(String name, Map attrs, List children) throws Exception {
      return processHierarchy(name, attrs, children, categories, DOC_CATEGORY_TAG);
    }

    /**
     * Method that process view data and returns an object representing the node.
     * 
     * @param name The name of the node where the processing starts.
     * @param attrs The collection of name-value pairs representing the attributes of the
     * node where the processing starts.
     * @param children The Array List of the child nodes of the node.
     * 
     * @return null The value null of the object
     */
    public Object processViews(String name, Map attrs, List children) throws Exception {
      return processHierarchy(name, attrs, children, views, DOC_VIEW_TAG);
    }

    /**
     * Method that process user group data and returns an object representing the node.
     * 
     * @param name The name of the node where the processing starts.
     * @param attrs The collection of name-value pairs representing the attributes of the
     * node where the processing starts.
     * @param children The Array List of the child nodes of the node.
     * 
     * @return null The value null of the object
     */
    public Object processSecurity(String name, Map attrs, List children) throws Exception {
        return processHierarchy(name, attrs, children, grants, DOC_USER_GROUP_TAG);
    }
    
    /**
     * Method that process editor group data and returns an object representing the node.
     * 
     * @param name The name of the node where the processing starts.
     * @param attrs The collection of name-value pairs representing the attributes of the
     * node where the processing starts.
     * @param children The Array List of the child nodes of the node.
     * 
     * @return null The value null of the object
     */
    public Object processEditorGroups(String name, Map attrs, List children) throws Exception {
        return processHierarchy(name, attrs, children, editorGroups, DOC_EDITOR_GROUP_TAG, "EDITOR_GROUP");
    }

    /**
     * Method that process hierarchy data and returns an object representing the node.
     * 
     * @param name The name of the node where the processing starts.
     * @param attrs The collection of name-value pairs representing the attributes of the
     * node where the processing starts.
     * @param children The Array List of the child nodes of the node.
     * 
     * @param items The underlying collection where the hierarchical data is stored before being added
     * to the {@link #documentNode document node}.
     * @param hierarchyTag The tag identifying a hierarchy element in the document; this
     * can be one of view, editor group, category or user group.
     * 
     * @return null The value 'null' of the object
     */
    public Object processHierarchy(String name, Map attrs, List children, ArrayList items, String hierarchyTag) throws Exception {
        return processHierarchy(name, attrs, children, items, hierarchyTag, hierarchyTag);
    }
    
    public Object processHierarchy(String name, Map attrs, List children, ArrayList items, String hierarchyTag, String infoTag) throws Exception {
      if (name.equals(hierarchyTag)) 
      {
        if (hierarchyObjectId != null) {
          IMRepositoryDefinition rep = channelDefinition.getRepositoryDefinition();
          // Categories are resolved against the repository definition of the default locale, while
          // the other hierarchies use the channel's own repository definition.
          if (infoTag.equals("CATEGORY")) // Categories are looked up in the repository definition of the default locale.
            rep = crawler.getRepositoryDefinition(cc, rep.getDefaultLocale());
          String[] tmp = rep.getObjectInfo(hierarchyObjectId, infoTag);
          // An object missing from the repository is registered on the channel definition, so
          // later documents find it. A missing display value is replaced by an empty string before
          // it is logged and stored.
          if (tmp == null) {    
        	  if(hierarchyDisplayValue == null)  
      	    	  hierarchyDisplayValue = "" ;
        	  IMLogEvents.logImCrawlerUnknownObjectFound(infoTag, hierarchyObjectId, hierarchyRefKey, hierarchyDisplayValue);
              channelDefinition.addObject(hierarchyObjectId, hierarchyRefKey, hierarchyDisplayValue, infoTag);
              tmp = channelDefinition.getObjectInfo(hierarchyObjectId, infoTag);
          }      
          items.add(tmp);
        }
        // Clearing these fields ends the current item, so values from one item never leak into the
        // next. An item without an OBJECTID is dropped silently.
        hierarchyObjectId = null;
        hierarchyRefKey = null;
        hierarchyDisplayValue = null;
        processingHierarchy = false;
      }
      else if (processingHierarchy) {
        if (name.equals(DOC_OBJECT_ID_TAG)) {
          hierarchyObjectId = getNodeText(children, path.toString());
        }
        else if (name.equals(DOC_REF_KEY_TAG)) {
          hierarchyRefKey = getNodeText(children, path.toString());
        }
        // The display value may be missing.
        else if (name.equals(DOC_DISPLAY_VALUE_TAG)) {
          // NAME is optional, so an empty NAME element leaves the display value null instead of
          // failing the document.
          try {
              hierarchyDisplayValue = getNodeText(children, path.toString());
          } catch (CrawlerException e) {
              // Ignore missing information.
          }
        }
      }

      return null;
    }

    public Object processAttachment(String name, Map attrs, List children) throws Exception {
      String attachmentFullRefKey = fieldDefinition.getFullRefKey();
      
      if (fieldDefinition.isSearchable()) {
        // Any searchable attachment marks the thread as needing preprocessing.
        channelRequiresPreprocessing = true;

        String attachmentFileName = null;
        try {
          // The attachment file name is held in the child <ATTACHMENT_NAME/> tag.
          attachmentFileName = getNodeText(children, "ATTACHMENT_NAME");
        }
        catch (CrawlerException e) {
          // The attachment may have no name so it can be safely ignored.
        }
  
        // An attachment element with no name, or a blank one, creates no attachment.
        if (attachmentFileName != null && (attachmentFileName = attachmentFileName.trim()).length() > 0) {
          IMDocument attachment = new IMDocument(document.getCrawlerConfig(), document, attachmentFileName, attachmentFullRefKey, isSecuredAttachment(attrs));
          // Get the user group list for the attachment and add them the attachment object
          List securityInfo = getSecurityInfo(attrs);
          
          if (securityInfo != null && securityInfo.size() > 0) 
            attachment.addGrants(securityInfo);

          Object size = attrs.get(DOC_SIZE_ATTR);
          if (size != null) {
            long docSize = Long.parseLong((String) size);
            // always round up.
            int docSizeK = (int) (docSize + 1023) / 1024;
            attachment.setDocSizeK(docSizeK); 
          } 
          document.addAttachment(attachment);
        }
      }

      return null;
    }

    /**
     * Processes the master identifier from the document and stores its value in the member variable.
     * 
     * @param name The name of the node, containing the master identifier
     * @param attrs The attributes associated with <code>name</code>, held in a <code>Map</code>.
     * @param children The children nodes of the <code>name</code> node, held in a <code>List</code>.
     */
    protected void processMasterIdentifier(String name, Map attrs, List children) {
      try {
        masterIdentifier = getNodeText(children, name);
      }
      catch (CrawlerException e) {
        // The master identifier is optional so do not complain if it is not present.
      }
    }

    /**
     * Processes the external document ID instance from the document and stores its value in the member variable.
     * 
     * @param name The name of the node, containing the external document ID
     * @param attrs The attributes associated with <code>name</code>, held in a <code>Map</code>.
     * @param children The associated children nodes of the <code>name</code> node, held in a <code>List</code>.
     */
    protected void processDocumentId(String name, Map attrs, List children) {
      try {
        externalDocId = getNodeText(children, name);
      }
      catch (CrawlerException e) {
        // The document id is optional so do not complain if it is not present.
      }
    }

    /**
     * Creates the iqxml root node and its document node.
     */
    protected void processPrologue() {
      rootNode = new Node("iqxml");
      documentNode = new Node("document");
      rootNode.addChild(documentNode);
    }

      /**
       * Completes the document once all of its content has been parsed: sets its metadata, adds the facet,
       * grant and title nodes and builds the section structure from the collected fields.
       * 
       * @throws CrawlerException if there are any errors building the document
       */
    protected void processEpilogue() throws CrawlerException {
      // Both branches mark the document as CMS XML. Only documents that need no preprocessing are
      // flagged as direct IQXML.
      if (documentRequiresPreprocessing) {
        document.setDocType(DocumentType.CMS_XML);
      }
      else {
        document.setDocType(DocumentType.CMS_XML);
        document.setDirectIQXML(true);
        IMLogEvents.logImDocumentConvertedToIqxml(document.getFetchURL());
      }
      document.setLastModificationTime(modifiedTimestamp);
      document.setPublishingTime(publishedTimestamp);
      document.setValidStartTime(startTimestamp);
      document.setValidEndTime(endTimestamp);
      document.setMajorVersion(majorVersion);

      List childNodes = documentNode.getChildren();
      
      childNodes.add(buildFacetNode(getTaxonomyName("CHANNEL", (String)null), channelDefinition.getRefKey(), channelDefinition.getDisplayValue()));
      childNodes.add(buildFacetNode("CMS-CHANNEL_REF." + document.getRepositoryRefKey() + "." + channelDefinition.getRefKey()));
      childNodes.add(buildFacetNode("CMS-SOURCE-TYPE." + ContentSourceType.IM.getName()));

      // Use facets, not attributes to identify the document's guid
      childNodes.add(buildFacetNode("CMS-GUID.", null, guid));

      // The same applies for any alternate ID assigned to the document
      if (externalDocId != null && externalDocId.length() > 0) {
        document.setExternalDocId(externalDocId);
        childNodes.add(buildFacetNode("CMS-EXT_DOC_ID.", null, externalDocId));
      }

      // Set the documents display URL
      document.setDisplayURL(cc.buildDisplayURL(document));

      log.event(4, "IM_CRAWLER_DISPLAY_URL", document.getFetchURL(), document.getDisplayURL());

      if (document.isPublished())
        childNodes.add(buildFacetNode("CMS-STATUS.", null, "Published"));
      else
        childNodes.add(buildFacetNode("CMS-STATUS.", null, "Draft"));

      // Add a category facet and a category ref key facet for each category
      for (int i = 0; i < categories.size(); i++) {
        String[] tmp = (String[]) categories.get(i);
        if (tmp != null && tmp[2] != null) {
          childNodes.add(buildFacetNode("CATEGORY", tmp));
          childNodes.add(buildFacetNode("CMS-CATEGORY_REF." + document.getRepositoryRefKey() + "." + tmp[2]));
        }
      }
      // Add a view facet and a view ref key facet for each view
      for (int i = 0; i < views.size(); i++) {
        String[] tmp = (String[]) views.get(i);
        if (tmp != null && tmp[2] != null) {
          childNodes.add(buildFacetNode(getTaxonomyName("VIEW", (String)null), tmp[2], tmp[3]));
          childNodes.add(buildFacetNode("CMS-VIEW_REF." + document.getRepositoryRefKey() + "." + tmp[2]));
        }
      }

      if (author != null)
        childNodes.add(buildFacetNode("CMS-AUTHOR.", null, author));
      if (owner != null) 
        childNodes.add(buildFacetNode("CMS-OWNER.", null, owner));
      if ( modifier != null) 
        childNodes.add(buildFacetNode("CMS-MODIFIER.", null, modifier));

      // Add facet elements for each attachment and link each attachment to its owner document.
      List attachments = document.getAttachments();
      if (attachments != null) {
        for (int i = 0; i < attachments.size(); i++) {
          IMDocument attachment = (IMDocument) attachments.get(i);
          attachment.buildAttachmentDisplayURL();
          childNodes.add(buildFacetNode("CMS-ATTACHMENTS.", null, DownloadThread.escapeURLFacetName(attachment.getDisplayURL())));
          attachment.addAttribute("CMS-OWNER_DOCUMENT." + DownloadThread.escapeURLFacetName(document.getDisplayURL()), true);
        }
      }

      // Add a facet for each editor group of the document.
      for (int i = 0; i < editorGroups.size(); i++) {
        String[] tmp = (String[]) editorGroups.get(i);
        if (tmp != null && tmp[2] != null){
          childNodes.add(buildFacetNode("CMS-EDITORGROUP_REF." + document.getRepositoryRefKey() + "." + tmp[2]));
        }
        else{
          IMLogEvents.logImUnknownEditorGroup(tmp[2]); // log the unknown editor group ref_key
        }
      } 

      // Add grants for the user groups of the document; a document without user groups is public.
      if (grants.size() > 0) {
        boolean addedPublicGrant = false;
        for (int i = 0; i < grants.size(); i++) {
          String[] tmp = (String[]) grants.get(i);
          if (tmp != null && tmp[2] != null) {
            if (!addedPublicGrant && cc.isPublicUserGroup(tmp)) {
              // A document granted to the public user group must be explicitly
              // marked as being available to the public.
              childNodes.add(buildGrantNode("PUBLIC", "PUBLIC"));
              addedPublicGrant = true;
            }

            if (!cc.isNullTag(tmp)) {
              childNodes.add(buildGrantNode(tmp[2], tmp[3]));
              childNodes.add(buildFacetNode("CMS-USERGROUP_REF." + document.getRepositoryRefKey() + "." + tmp[2]));
            }
          }
        }
      }
      else {
        // There are no user group specified for this document. As such it needs to be explicitly marked
        // as being available to the public.
        childNodes.add(buildGrantNode("PUBLIC", "PUBLIC"));
      }

      // Use the MRI to set the main title for the document
      String docTitle = buildDocumentTitle();
      // An empty title adds no title node.
      if (docTitle != null && docTitle.length() > 0) {
        Node titleNode = new Node("title");
        titleNode.setText(docTitle);
        childNodes.add(titleNode);
      }
      
      // Build nested section and subsection nodes from the field levels of the collected fields.
      int level = 0;
      List fieldList = channelDefinition.getFieldList();
      LinkedList nodes = new LinkedList();
      Node sectionNode = new Node("section");
      documentNode.addChild(sectionNode);
      nodes.addFirst(sectionNode);
      for (int i = 0; i < fieldDataList.size(); i++) {
        FieldData fieldData = (FieldData) fieldDataList.get(i);
        int fieldIndex = fieldData.getFieldIndex();
        Node fieldNode = fieldData.getFieldNode();

        IMChannelDefinition.IMFieldDefinition fieldDef = (IMChannelDefinition.IMFieldDefinition) fieldList.get(fieldIndex);
        int fieldLevel = fieldDef.getFieldLevel();

        // Section nesting follows the field levels. For example, going from level 0 to level 2
        // adds two nested subsections, and going from 2 back to 1 pops one node off the stack.
        int fieldLevelDelta = fieldLevel - level;
        if (fieldLevelDelta > 0) {
          // We are moving to a deeper level so add new subsection nodes until the
          // appropriate lower level of nesting has been reached
          for (int k = 0; k < fieldLevelDelta; k++) {
              Node node = new Node("subsection");
              sectionNode.addChild(node);
              nodes.addLast(node);
              sectionNode = node;
          }
        }
        else if (fieldLevelDelta < 0) {
          // We are rising to an higher level in the hierarchy so remove the unnecessary levels of nested section
          // nodes
          for (int k=0; k > fieldLevelDelta; k--) {
              nodes.removeLast();
          }
          sectionNode = (Node) nodes.getLast();
        }

        // Add facets containing the field's display name and ref key
        if (fieldNode != null && fieldDef.isAttributeSearchable()) {
          String fieldNodeType = fieldNode.getName();
          // Field nodes other than p, section and subsection are wrapped in a subsection so the
          // facets have a container to go into instead of being added to a title or richtext
          // element.
          if (!fieldNodeType.equals("p") &&
              !fieldNodeType.equals("subsection") &&
              !fieldNodeType.equals("section")) {
            Node newFieldNode = new Node("subsection");
            newFieldNode.addChild(fieldNode);
            fieldNode = newFieldNode;
          }
          // Both facets are inserted at index 0, so the ATTRIBUTES_REF facet ends up first,
          // followed by ATTRIBUTES, followed by the field's own children.
          fieldNode.getChildren().add(0, buildFacetNode("CMS-ATTRIBUTES.", null, fieldDef.getFullDisplayValue()));
          fieldNode.getChildren().add(0, buildFacetNode("CMS-ATTRIBUTES_REF.", null, document.getRepositoryRefKey() + "." + fieldDef.getFullRefKey().replace('/','.')));

        }
        if (fieldNode != null) 
          sectionNode.addChild(fieldNode);

        // The level is tracked per collected field, not per definition, so skipped fields do not
        // affect nesting.
        level = fieldLevel;
      }

      // The collected lists are copied onto the document, which handleAttachment and later stages
      // read through its getters.
      if (document != null) {
        document.addCategories(categories);
        document.addViews(views);
        document.addGrants(grants);
        document.addEditorGroups(editorGroups);
        document.setAuthor(author);
        document.setOwner(owner);
        document.setModifier(modifier);
      }

      // Allow the customizer plug-in to customize where necessary
      cc.customizeDocument(document, documentNode);

      // Set only once the whole record has been assembled. If the parse fails or CONTENT never
      // closes, it stays false and the caller marks the document with status 500.
      completed = true;
    }

    /**
     * Returns the title of the document, built from the title pattern when one is configured, otherwise
     * the master identifier, falling back to the external document ID.
     * 
     * @return String object containing the title of the document
     */
    protected String buildDocumentTitle() {
      String rc = null;

      // If a document title pattern was specified for the repository crawl
      // task, create the document title using this pattern 
      String titlePattern = cc.getDocumentTitlePattern();
      if (titlePattern != null && titlePattern.length() > 0) {
        try {
          Matcher m = pattern.matcher(titlePattern);
          StringBuffer sb = new StringBuffer();
          while (m.find()) {
            String match = m.group();

            if (match.equals("{EXTERNAL_DOC_ID}")) {
              // A missing external ID is rendered as "N/A" rather than leaving the token
              // unresolved.
              if (externalDocId != null)
                m.appendReplacement(sb, externalDocId);
              else
                m.appendReplacement(sb, "N/A");
            }
            else if (match.equals("{MRI}")) {
              // When the master identifier is null, appendReplacement is not called for this
              // match, so appendTail copies the literal "{MRI}" into the title. The identifier is
              // escaped first because appendReplacement treats '$' and '\' in the replacement text
              // as special.
              if (masterIdentifier != null)
                m.appendReplacement(sb, RegexUtil.escapeRegex(masterIdentifier));
            }
          }
          m.appendTail(sb);
          rc = sb.toString();
        }
        catch (Exception e) {
          IMLogEvents.logImCrawlerBuildDocTitleError(document.getFetchURL());
          rc = masterIdentifier;
        }
      }
      else {
        rc = masterIdentifier;
      }

      // Use the external document ID as the title if no title was found
      if (rc == null || rc.length() == 0) rc = externalDocId;

      if (replacementTokens != null)
        rc = replacementTokens.replaceTokens(rc);

      return rc;
    }

    /**
     * Creates a facet node instance for the document using only the provided <code>facetName</code>.
     * 
     * @param facetName the text of the node to be created
     * @return Returns the facet node instance created
     */
    protected Node buildFacetNode(String facetName) {
      Node rc = new Node("facet");
      rc.setText(facetName);
      return rc;
    }

    /**
     * Creates a facet node whose text is the prefix followed by the value.
     *  
     * @param hierarchy The prefix of the facet text.
     * @param id Not used.
     * @param name The value of the new facet node; when null the facet has no text.
     * @return Returns a facet node instance created
     */
    protected Node buildFacetNode(String hierarchy, String id, String name) {
      // The id argument is ignored. A null name produces an empty facet element.
      Node rc = new Node("facet");
      if (name != null) 
        rc.setText(hierarchy + name);

      return rc;
    }
    
    /**
     * Appends the name to the buffer it is given, so the caller's buffer is modified.
     */
    protected Node buildFacetNode(StringBuffer hierarchy, String id, String name) {
      Node rc = new Node("facet");
      if (name != null) {
        hierarchy.append(".").append(name);
        rc.setText(hierarchy.toString());
      }

      return rc;
    }

    /**
     * Creates a facet node instance for the document from the taxonomy name of the hierarchy information.
     * 
     * @param hierarchy The taxonomy type of the facet node.
     * @param tmp An array containing the hierarchy information used to build the facet node.
     * 
     * @see Facet
     */
    protected Node buildFacetNode(String hierarchy, String[] tmp) {
      Node rc = new Node("facet");
      if (tmp != null) {
        StringBuffer buf = getTaxonomyName(hierarchy, tmp);
        buildFacetName(buf, tmp);
        rc.setText(buf.toString());
      }
      return rc;
    }

    /**
     * Creates a grant node instance for a user group.  Legacy grants use the display value,
     * other grants use the id.
     * 
     * @param id the user group id
     * @param displayValue the user group display value
     */
    protected Node buildGrantNode(String id, String displayValue) {
      Node rc = new Node("grant");
      // Legacy grants carry the display value and other grants carry the id; a null for the chosen
      // value gives an empty grant element.
      if (cc.generateLegacyGrants()) {
        if(displayValue != null)
          rc.setText(displayValue);
      } else {
        if (id != null) rc.setText(id);
      }
      return rc;
    }

    /**
     * Compose the taxonomy base for a type of hierarchy attribute on a document.
     * For example, to build a category or view name, invoke the method with the type
     * "CATEGORY" (or "VIEW") and the ref key from the channel definition for
     * which the document was found.
     *
     * @param type either "CATEGORY", or "VIEW"
     * @param refKey the sub-category or sub-view ref key
     *
     * @return a StringBuffer containing the taxonomy name
     */
    protected StringBuffer getTaxonomyName(String type, String refKey) {
      return IMCrawler.getTaxonomyName((IMChannelCrawlerConfig) document.getCrawlerConfig(), type, refKey);
    }

    /**
     * Compose the taxonomy base for a type of hierarchy attribute on a document.
     * For example, to build a category or view name, invoke the method with the type
     * "CATEGORY" (or "VIEW") and the hierarchy information from the channel definition for
     * which the document was found.
     *
     * @param type either "CATEGORY", or "VIEW"
     * @param hierarchyInfo the sub-category or sub-view information defined in the channel definition
     *
     * @return a StringBuffer containing the taxonomy name
     */
    protected StringBuffer getTaxonomyName(String type, String[] hierarchyInfo) {
     String name = hierarchyInfo[2];
      
      boolean facetDotCompatibleWith812 = false;

      try {
        facetDotCompatibleWith812 = Execution.context().navigation().getParameters().isFacetDotCompatibleWith812();
      }
      catch (NavigationException e) {
        Execution.context().log().event(LOG_ERROR, "FacetDotCompatibleWith812_NOT_FOUND", e);
      }

      //Default is to use the refKey to build facet path.
      boolean facetPathUseLabelNotRefKey = false;
      try {
        facetPathUseLabelNotRefKey = Execution.context().navigation().getParameters().facetPathUseLabelNotRefKey();
      }
      catch (NavigationException e) {
        //Do not log an exception
      }

      if (facetPathUseLabelNotRefKey) {
        name = hierarchyInfo[3];
      }
      
      // Calculate the end position of taxonomy name so that only the top level taxonomy name is extracted
      if (!facetDotCompatibleWith812) { //If 8.1.2 Dot compatibility do not substring
        Matcher m = FIND_FACET_SEPARATOR.matcher(name);
        int idx = 0;
        if (m.find()) 
          idx = m.start(0);
        if (idx > 0) {
          // The cut works the same way as in the outer getTaxonomyName: "A.B.C" keeps "A", while
          // an escaped dot such as in "A\.B" stays part of the name.
          name = name.substring(0, idx + 1);
        }
      }

      return IMCrawler.getTaxonomyName((IMChannelCrawlerConfig) document.getCrawlerConfig(), type, name);
    }

    /**
     * Method that gets the node text
     * 
     * @param children The Array List that contains the child nodes or text
     * @param tag The name of the tag from which the text is to be retrieved.
     * @return rc The text string contained in the element.
     * @throws CrawlerException When the indicated tag contains no text.
     */
    protected String getNodeText(List children, String tag) throws CrawlerException {
      String rc = null;
      if (children.size() > 0) {
        // Only the first child is read, and it is expected to be text. Surrounding whitespace is
        // trimmed, but an empty string is returned as is rather than treated as missing.
        rc = (String) children.get(0);
        if (rc != null) rc = rc.trim();
      }
      if (rc == null) {
        throw new CrawlerException("NO_NODE_TEXT", new Object[] { tag });
      }
      return rc;
    }

    /**
     * Method that gets the Timestamp from the children Array List
     * 
     * @param children The list containing the timestamp in milliseconds
     * @return rc The timestamp value from the list
     * @throws CrawlerException When no timestamp is found in the children list
     */
    protected Timestamp getTimestamp(List children, String tag) throws CrawlerException {
      String temp = getNodeText(children, tag);
      // The text must be a decimal count of milliseconds since the epoch; anything else makes
      // Long.parseLong throw and aborts the parse.
      Timestamp rc = new Timestamp(Long.parseLong(temp));
      return rc;
    }

    /**
     * Resets the contents of the reusable member variables used in processing the contents of a document.
     */
    protected void reset() {
      processingContent = false;
      processingCategories = false;
      processingViews = false;
      processingSecurity = false;
      processingHierarchy = false;
      documentRequiresPreprocessing = false;
      completed = false;
      views.clear();
      categories.clear();
      grants.clear();
      editorGroups.clear();
      // Empties the path so the next record starts from the top level.
      path.delete(0, Integer.MAX_VALUE);
      rootNode = null;
      guid = null;
      masterIdentifier = null;
      fieldDefinition = null;
      documentNode = null;
      author = null;
      owner = null;
      modifier = null;
      externalDocId = null;
      startTimestamp = null;
      endTimestamp = null;
      modifiedTimestamp = null;
      publishedTimestamp = null;
    }

    /**
     * Returns the root iqxml node built for the last document processed by the XMLProcessor.
     * 
     * @return The root node built by the XMLProcessor
     */
    public Node getRootNode() {
      return rootNode;
    }

    /**
     * Returns a boolean flag indicating whether or not the document being processed by the 
     * XMLProcessor requires preprocessing by the Prep Framework.
     *
     * @return true if the document requires preprocessing
     */
    public boolean documentRequestPreprocessing() {
      return documentRequiresPreprocessing;
    }
    
    /**
     * Returns a boolean flag indicating that the processing of a document completed successfully.
     * @return true if XMLProcessor was able to process the last document being parsed in the DownloadThread and
     * false otherwise.
     */
    public boolean processingCompleted() { return completed; }
  }

  /**
   * The encapsulation of a field of a document.
   * <p>
   * <CODE>XMLProcessor</CODE> collects each field as it parses an XML document and
   * then builds the final XML document when the end of the document has been reached. This class holds
   * the index of the field definition and the node built for the field.
   * 
   * @see IMChannelDefinition.IMFieldDefinition
   */
  class FieldData {
    /**
     * The unique field index within the field list where this field's definition is located
     */
    private int mFieldIndex;

    /**
     * Reference to a Node object that represents the contents of the field
     */
    private Node mFieldNode;

    /**
     * Public constructor
     * @param pFieldIndex - The unique field index within the field list where this field's definition is located
     * @param pFieldNode - Reference to a Node object that represents the contents of the field
     */
    public FieldData(int pFieldIndex, Node pFieldNode) {
      mFieldIndex = pFieldIndex;
      mFieldNode = pFieldNode;
    }

    /**
     *  @return Returns the unique field index within the field list where this field's definition is located
     */
    protected int getFieldIndex()  {
      return mFieldIndex;
    }

    /**
     * @return Reference to a Node object that represents the contents of the field
     */
    protected Node getFieldNode() {
      return mFieldNode;
    }

    /**
     * String representation of the field details
     */
    @Override
    public String toString() {
      return "Field definition Index = " + mFieldIndex + ", node = " + mFieldNode;
    }
  }
}
