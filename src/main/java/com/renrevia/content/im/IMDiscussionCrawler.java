/*
 * Crawls discussion forums from a remote service over SOAP and writes each post as a document to a
 * content store, one forum and language at a time. findContent walks the configured languages,
 * registers one start point per forum, and then either purges a forum outside its time window or
 * fetches that forum's changes since the last crawl time held in the crawl state. The returned XML
 * is parsed by NodeBuilder into the inner XMLProcessor, whose open and close callbacks track the
 * current inserted, updated or deleted action and build, store or mark deleted one document per
 * topic or message element. After each forum the server timestamp becomes the next starting time
 * and the store is committed. connect must run before findContent, because it sets up the state
 * and content store that every later step uses.
 */
package com.renrevia.content.im;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentLogEvents;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.CrawlerState;
import com.renrevia.content.DataComponent;
import com.renrevia.content.DocData;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.content.StartPoint;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.navigate.Facet;
import com.renrevia.prep.Prep;
import com.renrevia.prep.PrepLogEvents;
import com.renrevia.prep.PreprocessingException;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.StringDeserializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

/**
 * IMDiscussionCrawler is responsible for retrieving discussion forum content
 */
public class IMDiscussionCrawler
    extends IMCrawler
    implements IIMLogConstants, ICMSXMLConstants
{
    static {
        new String("$Id: IMDiscussionCrawler.java 61689 2014-06-12 06:20:52Z jdoe@vendor.example $");
    }

    protected static final String FORUM_TAG                = "forum";
    protected static final String DISCUSSION_TAG           = "discussion";
    protected static final String NEW_TAG                  = "new";
    protected static final String MODIFIED_TAG             = "modified";
    protected static final String TOPIC_TAG                = "topic";
    protected static final String MESSAGE_TAG              = "message";
    protected static final String AUTHOR_NAME_TAG          = "author_name";
    protected static final String AUTHOR_ID_TAG            = "author_id";
    protected static final String IP_ADDRESS_TAG           = "ip-address";
    protected static final String LOCALE_CODE_TAG          = "locale-code";
    protected static final String SUBJECT_TAG              = "subject";
    protected static final String BODY_TAG                 = "body";
    protected static final String ACTUAL_RATING_TAG        = "actual-rating";
    protected static final String WEIGHTED_RATING_TAG      = "weighted-rating";
    protected static final String POST_DATE_TAG            = "post-date-millis";
    protected static final String DELETE_DATE_TAG          = "delete-date_millis";
    protected static final String OBJECT_ID_TAG            = "object-id";
    protected static final String PARENT_ID_TAG            = "parent-id";
    protected static final String PUBLISHED_TAG            = "published";
    protected static final String STATUS_TAG               = "status";
    protected static final String TYPE_TAG                 = "type";
    protected static final String CLOSED_TAG               = "closed";

    /**
     * Set in connect and handed to each XMLProcessor, so posts and start points go through the
     * same store.
     */
    protected ContentStore                    contentStore;
    /**
     * Holds the constructor argument downcast to the discussion config type.
     */
    protected IMDiscussionCrawlerConfig       conf;
    /**
     * Same object as the inherited state, typed so per-forum, per-language last crawl times can be
     * read and written.
     */
    protected IMDiscussionCrawlerState        discussionState;
    /**
     * Replaced on every findContent call; setStartingPointsForForums, handleDeletedForum and
     * XMLProcessor update its counters.
     */
    protected TaskStatus                      taskStatus;
    /**
     * List returned by contentStore.setStartPoints for the board being crawled; it is replaced for
     * each language and searched by URL in getForumStartPoint.
     */
    protected List                            forumStartPoints;
    /**
     * Filled on first use by getIqxmlDtd and reused for every later direct IQXML post.
     */
    protected String                          iqxmlDtd;
    /**
     * When inTestMode is set, testModeRemaining is the post budget: preprocessNode decrements it
     * and processNode stops storing once it is below zero.
     */
    protected boolean                         inTestMode;
    protected int                             testModeRemaining;
    /**
     * Languages whose board was processed without an exception; findComplete labels with them and
     * then clears the list.
     */
    protected ArrayList                       activeLans;


    /**
     * Constructor.
     * @param conf IMDiscussionCrawlerConfig
     */
    public IMDiscussionCrawler( IMCrawlerConfig conf )
    {
        // A config that is not an IMDiscussionCrawlerConfig fails here with a ClassCastException.
        this.conf = ( IMDiscussionCrawlerConfig )conf;
    }

    public ContentSourceType getType()
    {
        return ContentSourceType.IM_DISCUSSION;
    }

    public void connect( CrawlerConfig genConf, CrawlerState genState )
      throws CrawlerException
    {
        // Reuses the state stored in genState from an earlier run, so crawl times carry over
        // between runs.
        if ( genState != null )
            this.state = ( IMCrawlerState )genState.get();
        if ( state == null ) {
            // With no stored state, a fresh one is created and written back to genState so this
            // run's crawl times are kept.
            state = new IMDiscussionCrawlerState();
            genState.set( state );
        }
        discussionState = ( IMDiscussionCrawlerState )state;

        // Logger and content store come from the execution context; a store failure is wrapped as
        // a CrawlerException.
        this.log = Execution.context().log();
        try {
            contentStore = Execution.context().content();
        }
        catch ( ContentStoreException ex ) {
            throw new CrawlerException( ex );
        }
        state.log( 4 );
    }

    public void start()
    {
    }

    public void rundown()
      throws CrawlerException
    {
        // Does nothing if connect never obtained a store; a transport failure on rundown is
        // wrapped.
        if ( contentStore != null ) {
            try {
                contentStore.rundown();
            }
            catch ( TransportException ex ) {
                throw new CrawlerException( ex );
            }
        }
    }

    /**
     * Perform the discussion forum crawl.
     * @param priorContent Collection (not used)
     * @param genConf CrawlerConfig (not used)
     * @param genState CrawlerState (not used)
     * @param taskStatus TaskStatus
     * @return Collection
     */
    public Collection findContent( Collection priorContent,
                                   CrawlerConfig genConf,
                                   CrawlerState genState,
                                   TaskStatus taskStatus )
      throws CrawlerException
    {
        // Kept in a field so XMLProcessor and the start point helpers can update the same
        // counters.
        this.taskStatus = taskStatus;
        // The method always returns this empty list, because documents are written straight to the
        // content store during parsing.
        Collection rc = Collections.EMPTY_LIST;

        // initialize to 0.  Will be set by the following code block
        // if there are any previously existing documents
        int previousCount = 0;
        // get any previously existing documents
        try {
            // The count is used only on failure: if the store already holds accepted documents, a
            // failing language purges them instead of aborting the crawl.
            previousCount = contentStore.getAcceptedCount( conf );
        }
        catch ( ContentStoreException e ) {
            // A failed count leaves previousCount at 0, so any later language failure is rethrown.
            IMLogEvents.logDiscussionGetPreviousCountFailed( conf.getCollectionName() );
        }

        List languages = conf.getLanguages();
        // LANG_AUTO in the configured list stands for every enabled language.
        if ( languages.contains( Language.LANG_AUTO ) ) {
            languages = Language.getEnabledLanguages();
        }
        int i = 0;
        activeLans = new ArrayList();
        // Each language is handled in its own try block, so a caught failure in one language does
        // not stop the loop.
        for (i = 0; i < languages.size(); i++) {
        try 
        {
            Language language = (Language) languages.get( i );
            IMRepositoryDefinition repositoryDef = getRepositoryDefinition( conf, language );
            // The board name is passed through Facet.encodeName before the board definition is
            // looked up.
            IMDiscussionBoardDefinition boardDefinition = repositoryDef.getDiscussionBoardDefinition( Facet.encodeName( conf.getBoard() ) );
            
            // Start points must be registered before any forum is handled, because handleForum and
            // handleDeletedForum look them up in forumStartPoints.
            setStartingPointsForForums(boardDefinition);
        
            Collection forums = boardDefinition.getForums();
            Iterator it = forums.iterator();
            while ( it.hasNext() ) {
                IMDiscussionForumDefinition forum = ( IMDiscussionForumDefinition )it.next();
                // Example: with start 1000 and end 5000, time 3000 is crawled and time 6000 is
                // purged as expired; an end time of 0 means the forum never expires.
                Date now  = new Date();
                long startTime = forum.getStartTimeMillis();
                long expireTime = forum.getEndTimeMillis();
                if ( startTime > now.getTime() ||
                    ( expireTime != 0 && expireTime <= now.getTime()
                     ) )
                {
                    /*Forum in future or expired; delete any documents associated with it */
                    handleDeletedForum( forum, language );
                }
                else {
                    // The test budget is reset before each forum, so every forum may add up to
                    // getTestModeCount posts.
                    if ( taskStatus.isTestMode() ) {
                        this.inTestMode = true;
                        this.testModeRemaining = taskStatus.getTestModeCount();
                    }
                    handleForum( contentStore, forum, language );
                }
            }
            // Counts every forum of the board, both crawled and purged.
            IMLogEvents.logImDiscussionTotalProcessed( forums.size() );
            // Reached only when every forum of this language finished without an exception.
            activeLans.add(language);
                
        }
        catch(Exception ex) 
        {
            // Example: with 120 accepted documents, a failure deletes all previous documents, adds
            // 120 to the deleted count and moves on to the next language; with 0, the exception is
            // rethrown and the rest of the languages are skipped.
            if ( previousCount > 0 ) 
            {
                // delete all previously existing documents
                deletePreviousDocuments( conf );
                taskStatus.addDeletedDocCount( previousCount );
            }
            else 
            {
                // re-throw exception
                throw new CrawlerException( ex );
            }
        }
        }
        
        
        // Reports the totals held by taskStatus, which accumulate across all forums and languages
        // of this run.
        IMLogEvents.logImDiscussionStatistics( taskStatus.getAddedDocCount(),
                                                taskStatus.getModifiedDocCount(),
                                                taskStatus.getDeletedDocCount(),
                                                taskStatus.getDocCount() );
        state.log( 4 );
        return rc;
    }

    public boolean findComplete()
    {
        // Labels the collection with the languages that succeeded; the list is then cleared, so a
        // second call passes null.
        addLabel( conf, activeLans );
        activeLans = null;
        return true;
    }

    /**
     * Retrieve the discussion forum data, parse it and cache the XML.
     * @param forum IMDiscussionForumDefinition
     */
    protected void handleForum( ContentStore contentStore, IMDiscussionForumDefinition forum, Language language )
      throws CrawlerException
    {
        // One event per forum; it is always ended in the finally block.
        EventInstance eventInstance = IMLogEvents.startImDiscussionProcessForum( conf.getRepository(),
                                                                           conf.getBoard(),
                                                                           forum.getRefKey() );
        try {
            Reader r;
            // Setting the system property im.unittest switches from the SOAP service to local
            // files and sets the inherited unittest fields.
            if ( !Boolean.getBoolean("im.unittest") )
                r = getReader( forum, language );
            else {
                this.unittest = true;
                // The base URL comes from im.unittestBase and falls back to the fixed default when
                // the property is absent.
                this.unittestBaseURL = new URL( System.getProperty( "im.unittestBase", "file:///c:/work/content/im/" ) );
                r = getUnitTestReader( conf, forum );
            }

            // A null reader means the service reported the forum as missing and getReader has
            // already purged it, so nothing is parsed.
            if ( r != null ) {
                StartPoint startPoint = getForumStartPoint( forum );
                // A forum without a registered start point gives its posts start point id 0.
                XMLProcessor processor = new XMLProcessor( eventInstance, contentStore, this, conf, forum, startPoint!=null? startPoint.getStartPointID() : 0, language );
                NodeBuilder nb = new NodeBuilder( processor );
                // Parsing drives the XMLProcessor callbacks, which store and delete documents
                // while the XML is read.
                nb.process( r );

                // The crawl time is saved only after the whole forum has been parsed; if the XML
                // had no server-time-millis it is saved as -1.
                discussionState.setLastCrawlTime( forum, processor.getServerTimestamp(), language);
                discussionState.log( 5 );
                contentStore.updateCollection( conf );
                contentStore.commit();
            }
        }
        catch ( Exception ex ) {
            // Any failure is wrapped, and the caller's per-language catch decides between purging
            // and rethrowing.
            throw new CrawlerException( "IM_FIND_POST_FAILED",ex );
        }
        finally {
            // The store is run down after every forum, on success and on failure alike.
            try {
                if ( contentStore != null ) {
                    contentStore.rundown();
                }
            }
            catch ( TransportException ex ) {
                IMLogEvents.recordImUnexpectedException( ex );
            }
            IMLogEvents.endEvent( eventInstance );
        }
    }

    /**
     * Get the response input stream for a forum.
     * @param forum IMDiscussionForumDefinition
     */
    protected Reader getReader( IMDiscussionForumDefinition forum, Language language )
      throws CrawlerException
    {
        Reader rc = null;
        try {
            // Builds a SOAP RPC call whose target URI and method name come from the config.
            Call call = new Call();
            call.setTargetObjectURI( conf.getURN() );
            call.setMethodName( conf.getContentMethod() );
            call.setEncodingStyleURI( "http://schemas.xmlsoap.org/soap/encoding/" );
            StringDeserializer stringDeser = new StringDeserializer();
            // Maps the SOAP encoding string type to java.lang.String so the return value
            // deserializes as text.
            call.getSOAPMappingRegistry().mapTypes("http://schemas.xmlsoap.org/soap/encoding/",
                                                   new QName("http://schemas.xmlsoap.org/soap/encoding/", "string"),
                                                   String.class,
                                                   null,
                                                   stringDeser );
            Vector params = new Vector();
            // The fromdate parameter is the last crawl time stored for this forum and language, so
            // only changes since then are requested.
            Parameter p = new Parameter( "forumId", String.class, forum.getId(), null );
            params.addElement( p );
            p = new Parameter("locale", String.class, language.getResourceBundlePrefix(), null );
            params.addElement( p );
            p = new Parameter( "fromdate", Long.class, new Long(discussionState.getLastCrawlTime( forum, language )), null );
            params.addElement( p );
            p = new Parameter( "mode", Integer.class, new Integer(0), null );
            params.addElement( p );
            p = new Parameter( "protocol", Integer.class, new Integer(1), null );
            params.addElement( p );

            call.setParams( params );
            // Invoked on the configured connect URL with an empty SOAPAction.
            Response response = call.invoke( conf.getConnectURL(), "" );
            if ( response.generatedFault() ) {
                Fault fault = response.getFault();
                String faultString = fault.getFaultString();
                // Faults are classified by substrings of the fault string: a missing repository
                // throws, a missing forum purges it, and any other fault throws.
                if ( faultString.indexOf( "Repository not found" ) >= 0 ) {
                    throw IMLogEvents.recordImBadRepositoryRefkey( conf.getRepository(), fault.getFaultCode(), fault.getFaultString() );
                }
                else if ( faultString.indexOf( "Discussion Forum not found" ) >= 0 ) {
                    IMLogEvents.recordImDiscussionInvalidForumId( conf.getRepository(),
                                                                  conf.getBoard(),
                                                                  forum.getRefKey(),
                                                                  forum.getId(),
                                                                  fault.getFaultCode(),
                                                                  fault.getFaultString() );
                    // The forum's documents are purged and rc stays null, so handleForum parses
                    // nothing for this forum.
                    handleDeletedForum( forum, language );
                }
                else {
                    throw IMLogEvents.recordImDiscussionGetModifiedRecordsFailed( conf.getConnectURL(),
                                                                                  conf.getRepository(),
                                                                                  conf.getBoard(),
                                                                                  forum.getRefKey(),
                                                                                  fault.getFaultCode(),
                                                                                  fault.getFaultString() );
                }
            }
            else {
                // The response is parsed once only to validate it and log its tree; on a parse
                // error the raw text is logged and a CrawlerException is thrown.
                Parameter result = response.getReturnValue();
                String xmlString = result.getValue().toString();
                try {
                    NodeBuilder nb = new NodeBuilder();
                    Node n = ( Node )nb.process( new StringReader( xmlString ) );
                    IMLogEvents.logImCrawlerGetContentMsg( n.toString() );
                }
                catch ( NodeBuilderException ex ) {
                    IMLogEvents.logImCrawlerGetContentResponse( xmlString );
                    throw new CrawlerException( "IM_DISCUSSION_CRAWLER_GET_CONTENT_PARSE_EXCEPTION", ex );
                }
                // A new reader over the same string is returned because the check above consumed
                // the first one.
                rc = new StringReader( xmlString );
            }

            return( rc );
        }
        catch ( ThreadDeath td ) {
            IMLogEvents.recordImUnexpectedException( td );
            throw td;
        }
        catch ( CrawlerException ex ) {
            throw ex;
        }
        catch ( Throwable t ) {
            // A connection failure is recognised by the text of the throwable and reported with
            // the connect URL; anything else becomes a generic get-content failure.
            if ( t.toString().indexOf( "java.net.ConnectException:" ) >= 0 ) {
                throw IMLogEvents.recordImConnectFailure( conf.getConnectURL(), t );
            }
            else {
                throw new CrawlerException( "IM_DISCUSSION_CRAWLER_GET_CONTENT_FAILED", t );
            }
        }
    }

    /**
     * Used for unit testing only. This reads XML content directly from a file
     * rather than invoking a web service to retrieve it.
     * @return BufferedReader
     */
    protected Reader getUnitTestReader( IMCrawlerConfig conf, IMDiscussionForumDefinition forum )
      throws CrawlerException
    {
        BufferedReader rc = null;
        URL url = null;
        try {
            // Example: forum ref key f1 with unit test counter 3 reads in-f1-3.xml relative to
            // unittestBaseURL.
            url = new URL( unittestBaseURL, "in-" + forum.getRefKey() + "-" + state.getUnitTestCounter() + ".xml" );
            rc = new BufferedReader( new InputStreamReader( url.openStream(), "UTF-8" ) );
            // When shouldLog(4) holds, the file is read fully, checked and logged, then served
            // again from memory.
            if ( Execution.context().log().shouldLog( 4 ) ) {
                StringBuffer buffer = new StringBuffer();
                String line = null;
                // Lines are appended without separators, so line breaks in the file are dropped.
                while ( (line = rc.readLine() ) != null ) {
                    buffer.append( line );
                }
                String xmlString = buffer.toString();
                try {
                    NodeBuilder nb = new NodeBuilder();
                    Node n = ( Node )nb.process( new StringReader( xmlString ) );
                    IMLogEvents.logImCrawlerGetContentMsg( n.toString() );
                }
                catch ( NodeBuilderException ex ) {
                    IMLogEvents.logImCrawlerGetContentResponse( xmlString );
                    throw new CrawlerException( "IM_DISCUSSION_CRAWLER_GET_CONTENT_PARSE_EXCEPTION", ex );
                }

                rc = new BufferedReader( new StringReader( xmlString ) );
            }

            // The counter advances after each successful open, so the next call reads the next
            // numbered file.
            state.incUnitTestCounter();
            return( rc );
        }
        catch ( IOException ex ) {
            // On an I/O failure the reader is closed if it was opened, and the error reports the
            // URL being read.
            if ( rc != null ) {
                try {
                    rc.close();
                }
                catch ( IOException ex2 ) {
                }
            }
            throw new CrawlerException( "UNABLE_TO_CONNECT", new Object[] {url} );
        }
    }

    protected void logCrawlStateDetail( Document doc )
    {
    }

    /**
     * Returns no thread; this crawler fetches content through getReader instead.
     */
    DownloadThread createDownloadThread( ThreadGroup tg,
                                         String name,
                                         DownloadQueue queue,
                                         CloseableHttpClient client,
                                         RequestConfig requestConfig )
    {
        return null;
    }

    /**
     * Receives NodeBuilder callbacks: preprocessNode as each element opens and processNode as it
     * closes with its children. It keeps the current action, the post being built and a dotted
     * element path, and it writes each finished post to the store, committing in batches.
     */
    class XMLProcessor
      implements NodePreprocessor,
                 NodeProcessor
    {
        protected EventInstance eventInstance;
        protected EventInstance messageEvent;
        protected ContentStore contentStore;
        protected IMDiscussionCrawlerConfig conf;
        protected IMCrawler crawler;
        protected IMDiscussionForumDefinition forumDefinition;
        protected IMReplacementTokens replacementTokens;
        protected Language language;
        protected String repositoryRefKey;
        protected String boardRefKey;
        protected String forumRefKey;
        protected int startPointId;
        /**
         * Remains -1 unless meta-info supplies server-time-millis.
         */
        protected long serverTimestamp = -1;
        /**
         * Set by an enclosing inserted/new, updated/modified or deleted element and applied to
         * each post that follows; it must be set before the first post opens.
         */
        protected String action;
        protected Timestamp actionTimestamp;
        /**
         * True while a post whose fields should be read is open; it sends child elements to
         * preprocessContent and processPost.
         */
        boolean processingPost = false;
        boolean processingMetaInfo = false;
        /**
         * Dotted path of the open elements, for example forum.inserted.message, with one segment
         * removed as each element closes.
         */
        protected StringBuffer path = new StringBuffer();
        protected String messageId;
        protected IMPost post;
        /**
         * Tells processNode whether a topic element is a post of its own or a field inside a
         * message.
         */
        protected boolean processingMessage = false;
        protected boolean firstTime = true;
        /**
         * Bytes and a weighted count of posts since the last commit; processNode commits and
         * resets both when a limit is reached.
         */
        protected int updateSize = 0;
        protected int docCount = 0;

        protected XMLProcessor( EventInstance eventInstance,
                                ContentStore contentStore,
                                IMCrawler crawler,
                                IMDiscussionCrawlerConfig conf,
                                IMDiscussionForumDefinition forumDefinition,
                                int startPointId,
                                Language language )
        {
            this.eventInstance = eventInstance;
            this.contentStore = contentStore;
            this.crawler = crawler;
            this.conf = conf;
            this.forumDefinition = forumDefinition;
            this.startPointId = startPointId;
            this.language = language;

            repositoryRefKey = conf.getRepository();
            boardRefKey = conf.getBoard();
            forumRefKey = forumDefinition.getRefKey();

            // Tokens come from the outer crawler's getReplacementTokens, so a subclass can supply
            // its own.
            replacementTokens = getReplacementTokens();
        }

        /**
         * Clears the per-post fields after each post closes; processingPost is cleared separately
         * in processNode.
         */
        protected void reset()
        {
            this.messageId = null;
            this.post = null;
            this.processingMessage = false;
        }

        public void preprocessNode( String name , Map attrs)
          throws Exception
        {
            if ( path.length() > 0 ) {
                path.append( "." );
            }
            path.append( name );

            // Only when no post is open: for a topic, the || stops before the assignment, so
            // processingMessage keeps its value; for any other name it becomes whether the name is
            // message.
            if ( !processingPost &&
                 ( name.equals( TOPIC_TAG ) ||
                   ( processingMessage = name.equals( MESSAGE_TAG ) ) ) )
            {
                // Postfix decrement: with a budget of 2, posts one and two pass and leave 0, post
                // three fails and leaves -1, and from then on processNode's >= 0 check also fails.
                if ( !inTestMode || testModeRemaining-- > 0 ) {
                    messageId = ( String )attrs.get( "id" );
                    // A missing or blank id skips the element, leaving post null so processNode
                    // stores nothing for it; the id is trimmed.
                    if ( messageId == null || ( messageId = messageId.trim() ).length() == 0 )
                        return;

                    if ( firstTime ) {
                        firstTime = false;
                    }

                    // Example: repository r, board b, forum f and id 42 give the fetch URL
                    // im-discussion:r/b/f/42, which is the key used to find and store the
                    // document.
                    post = new IMPost( conf, forumDefinition, messageId, "im-discussion:" + repositoryRefKey + "/" + boardRefKey + "/" + forumRefKey + "/" + messageId );
                    // docCount is raised once here and again per action, so an updated post adds 3
                    // and an inserted or deleted post adds 2 toward the limit of 500.
                    this.docCount += 1;

                    // A message event still open here means the previous post never closed, which
                    // is recorded before the event is replaced.
                    if ( messageEvent != null ) {
                        IMLogEvents.recordImIncompletePost();
                    }
                    messageEvent = IMLogEvents.startImProcessPost( post.getFetchURL() );

                    // Updated and deleted posts first mark the stored document with the same fetch
                    // URL as deleted; an updated post is written again when it closes.
                    if ( action.equals( "updated" ) || action.equals( "deleted" ) ) {
                        this.docCount += 1;
                        processingPost = true;
                        // An updated post also raises the doc count again in processNode when it
                        // is stored.
                        taskStatus.incrementDocCount();
                        if ( action.equals( "updated" ) ) {
                            taskStatus.incrementModifiedDocCount();
                        }
                        else {
                            taskStatus.incrementDeletedDocCount();
                        }
                        Document delDocument = null;
                        try {
                            // A post with no stored document is only logged, and a store failure
                            // is logged without stopping the parse.
                            delDocument = contentStore.getDocument( conf, post.getFetchURL() );
                            if ( delDocument != null ) {
                                delDocument.markDeleted( true );
                                delDocument.setCrawlEventId( eventInstance.getExternalId() );
                                contentStore.updateDocument( conf, delDocument );
                            }
                            else {
				IMLogEvents.recordImUnknownPostToDelete( post.getFetchURL(), post.getMessageId() );
                            }
                        }
                        catch ( Exception ex ) {
                             ContentLogEvents.recordDocumentStoreUpdateFailed( post.getCollection().getName(),
                                                                               post.getFetchURL(),
                                                                               ex );
                        }
                        finally {
                            // Content of the looked-up document is released whether or not the
                            // update succeeded.
                            if ( delDocument != null )
                                delDocument.releaseContent();
                        }
                    }
                    post.setLanguage( language );

                    // Content is always treated as UTF-8 encoded text,
                    // regardless of source language.
                    post.setEncoding( CharacterEncoding.UTF_8() );

                    // Tags the post with this forum's crawl event and, below, with the start point
                    // id, which handleDeletedForum uses to remove the forum's documents.
                    post.setCrawlEventId( eventInstance.getExternalId() );

                    // Set the startpoint ID on the document; it identifies
                    // the forum's startpoint.
                    post.setStartPointID( startPointId );

                    // Inserted and updated posts have their fields collected; a deleted post
                    // already set processingPost above, so its child elements are read as well.
                    if ( action.equals( "inserted" ) || action.equals( "updated" ) ) {
                        this.docCount += 1;
                        processingPost = true;
                        if ( action.equals( "inserted" ) ) {
                            taskStatus.incrementAddedDocCount();
                        }
                    }
                }
            }
            else if ( name.equals( "inserted" ) ||
                 name.equals( NEW_TAG ) )
            {
                action = "inserted";
            }
            else if ( name.equals( "updated" ) ||
                 name.equals( MODIFIED_TAG ) )
            {
                action = "updated";
            }
            else if ( name.equals( "deleted" ) )
            {
                action = name;
            }
            else if ( name.equals( "meta-info" ) )
            {
                // While meta-info is open, closing elements are read as server metadata rather
                // than post fields.
                processingMetaInfo = true;
            }
            else if ( processingPost ) {
                // Other elements inside a post are passed to the preprocessContent hook.
                preprocessContent( name, attrs );
            }
        }

        public void preprocessContent( String name, Map attrs )
          throws Exception
        {
            // Derived class may overwrite this method
        }

        public Object processNode( String name, Map attrs, List children )
          throws Exception
        {
            try {
                if ( name.equals( "meta-info" ) ) {
                    processingMetaInfo = false;
                }
                else if ( processingMetaInfo ) {
                    // The text is parsed as a long; non-numeric text throws and aborts the parse
                    // of this forum.
                    if ( name.equals( "server-time-millis" ) ) {
                        String tmp = NodeBuilder.getNodeText( children, name );
                        serverTimestamp = Long.parseLong( tmp );
                    }
                    else if ( name.equals( DISCUSSION_TAG ) ) {
                        // If reading the discussion element's text throws, the forum is logged as
                        // invalid and its documents are purged.
                        try {
                            NodeBuilder.getNodeText( children, name );
                        }
                        catch ( Exception ex ) {
                            IMLogEvents.recordImDiscussionInvalidForum( conf.getRepository(),
                                                                  conf.getBoard(),
                                                                  forumDefinition.getRefKey(),
                                                                  forumDefinition.getId() );
                            handleDeletedForum( forumDefinition, language );
                        }
                    }
                }
                else if ( !processingMessage && name.equals( TOPIC_TAG ) ||
                          name.equals( MESSAGE_TAG ) )
                {
                    // post is null when the id was blank or the test budget was already spent at
                    // open.
                    if ( post != null && ( !inTestMode || testModeRemaining >= 0 ) ) {
                        // Deleted posts were already marked deleted when they opened, so nothing
                        // is built for them.
                        if ( !action.equals( "deleted" ) ) {
                            StringBuffer buf = new StringBuffer();
                            // Builds iqxml > document holding the forum and post facets, an
                            // optional title and a section for the body.
                            Node rootNode = new Node( "iqxml" );
                            Node documentNode = new Node( "document" );
                            rootNode.addChild( documentNode );

                            forumDefinition.addFacets( crawler, conf, documentNode );
                            post.addFacets( documentNode );

                            String subject = post.getSubject();
                            if ( subject != null ) {
                                Node titleNode = new Node( "title" );
                                titleNode.setText( subject );
                                documentNode.addChild( titleNode );
                            }

                            Node sectionNode = new Node( "section" );
                            documentNode.addChild( sectionNode );

                            // With HTML allowed and tags found in the body, the raw body goes into
                            // an HTML richtext node stored as RAW. Otherwise the cleaned body
                            // becomes a paragraph behind the IQXML DTD and is stored as IQXML.
                            if ( conf.allowHTML() && post.requiresPreprocessing() ) {
                                post.setDocType( DocumentType.CMS_XML );
                                // This path also clears the generates-IQXML flag on the shared
                                // config object.
                                conf.generatesIQXML( false );
                                String body = post.getRawBody();
                                if ( body != null ) {
                                    Node bodyNode = new Node( "richtext" );
                                    bodyNode.putAttribute( "type", DocumentType.HTML.getName() );
                                    bodyNode.setText( body );
                                    sectionNode.addChild( bodyNode );
                                }
                            }
                            else {
                                post.setDocType( DocumentType.CMS_XML );
                                post.setDirectIQXML( true );
                                IMLogEvents.logImDocumentConvertedToIqxml( post.getFetchURL() );
                                buf.append( getIqxmlDtd() );

                                String body = post.getBody();
                                if ( body != null ) {
                                    Node bodyNode = new Node( "p" );
                                    bodyNode.setText( body );
                                    sectionNode.addChild( bodyNode );
                                }
                            }

                            // customizePost may change the tree before it is turned into text.
                            conf.customizePost( post, rootNode );
                            rootNode.buildXML( buf, 0 );

                            DocData data = new DocData( buf.toString() );
                            if ( !post.isDirectIQXML() ) {
                                post.setContent( DataComponent.RAW, data );
                            }
                            else {
                                post.setContent( DataComponent.IQXML, data );
                            }

                            // The serialized size counts toward the transfer limit and is stored
                            // as the document size.
                            int dataSize = data.getInputStreamLength();
                            updateSize += dataSize;
                            post.setDocSize( dataSize );

                            post.setStatusCode( Document.STATUS_OK );
                            post.setDisplayURL( conf.buildDisplayURL( post ) );

                            // Document filters are applied before the post is stored.
                            conf.applyDocumentFilters( post );

                            taskStatus.incrementDocCount();
                            taskStatus.incrementCrawlDocSizeK( post.getDocSizeK() );
                            if ( inTestMode ) {
                                taskStatus.addTestModeDetail( "Forum: " + forumDefinition.getDisplayValue() + " (" + forumDefinition.getRefKey() + ")",
                                                             post.getFetchURL(),
                                                             post.getDocSizeK() );
                            }
                            contentStore.updateDocument( post );
                        }

                        // Cleared for every post that closes, including deleted ones.
                        processingPost = false;

                        // Example: inserted posts add 2 each, so the 251st since the last commit
                        // brings docCount to 502 and triggers a commit, unless the byte limit was
                        // reached first.
                        if ( updateSize >= conf.getTransferSizeLimit() || this.docCount > 500 ) {
                            contentStore.commit();
                            updateSize = 0;
                            this.docCount = 0;
                        }

                        IMLogEvents.endEvent( messageEvent );
                        messageEvent = null;
                    }
                    // Runs for every post close, including posts that were skipped.
                    reset();
                }
                else if ( processingPost ) {
                    processPost( name, attrs, children );
                }

                // Removes the last path segment: forum.inserted.message becomes forum.inserted,
                // and a single segment leaves the path empty.
                int idx = path.lastIndexOf( "." );
                if ( idx >= 0 ) {
                    path.setLength( idx );
                }
                else {
                    path.setLength( 0 );
                }

                return( null );
            }
            catch ( Exception ex ) {
                // A failure is logged against the open post event if there is one, and is then
                // rethrown, which aborts parsing of the forum.
                if ( messageEvent != null ) {
                    IMLogEvents.recordImProcessPostFailed( ex );
                    IMLogEvents.endEvent( messageEvent );
                    messageEvent = null;
                }
                else {
                    IMLogEvents.recordImUnexpectedException( ex );
                }
                throw ex;
            }
        }

        public Object processPost( String name, Map attrs, List children )
          throws Exception
        {
            // Each recognised child element sets one post field; ip-address, body, status and
            // parent-id are read with requireText false, so an empty value is allowed.
            if ( name.equals( AUTHOR_NAME_TAG ) ) {
                post.setAuthor( getNodeText( children, name ) );
            }
            else if ( name.equals( IP_ADDRESS_TAG ) ) {
                String tmp = getNodeText( children, name, false );
                if ( tmp != null ) {
                    post.setIPAddress( tmp );
                }
            }
            else if ( name.equals( SUBJECT_TAG ) ) {
                String tmp = getNodeText( children, name );
                // Tokens are replaced before the raw subject is stored, so both the raw and the
                // cleaned subject carry the replacements.
                if ( replacementTokens != null ) {
                    tmp = replacementTokens.replaceTokens( tmp );
                }
                post.setRawSubject( tmp );

                // The subject may include SGML entities like &apos;, which
                // should be encoded prior to indexing. So if the subject
                // includes any html tags, text will be unescaped from the
                // XML parser.
                Matcher m = IMCrawler.containsTags( tmp );
                // A cleaned, unescaped subject is set only when the text contains tags.
                if ( m != null ) {
                    tmp = XMLUtil.unescapeXML( IMCrawler.cleanText( m, tmp ) );
                    post.setSubject( tmp );
                }
            }
            else if ( name.equals( BODY_TAG ) ) {
                String tmp = getNodeText( children, name, false );
                if ( tmp != null ) {
                    if ( replacementTokens != null ) {
                        tmp = replacementTokens.replaceTokens( tmp );
                    }
                    post.setRawBody( tmp );

                    // The body may include SGML entities like &apos;, which
                    // should be encoded prior to indexing. So if the body
                    // includes any html tags, text will be unescaped from the
                    // XML parser.
                    Matcher m = IMCrawler.containsTags( tmp );
                    if ( m != null ) {
                        // A body with tags is flagged for preprocessing, which steers processNode
                        // to the HTML richtext path when HTML is allowed.
                        post.setRequiresPreprocessing();
                        tmp = XMLUtil.unescapeXML( IMCrawler.cleanText( m, tmp ) );
                        post.setBody( tmp );
                    }
                }
            }
            else if ( name.equals( ACTUAL_RATING_TAG ) ) {
                post.setActualRating( getNodeText( children, name ) );
            }
            else if ( name.equals( WEIGHTED_RATING_TAG ) ) {
                post.setWeightedRating( getNodeText( children, name ) );
            }
            else if ( name.equals( POST_DATE_TAG ) ) {
                // Post date and delete date both set the same time field, so whichever element
                // comes last wins.
                post.setTimeMillis( getNodeText( children, name ) );
            }
            else if ( name.equals( DELETE_DATE_TAG ) ) {
                post.setTimeMillis( getNodeText( children, name ) );
            }
            else if ( name.equals( STATUS_TAG ) ) {
                post.setPostStatus( getNodeText( children, name, false ) );
            }
            else if ( name.equals( TYPE_TAG ) ) {
                post.setPostType( getNodeText( children, name ) );
            }
            else if ( name.equals( TOPIC_TAG ) ) {
                post.setTopicId( getNodeText( children, name ) );
            }
            else if ( name.equals( OBJECT_ID_TAG ) ) {
                post.setStructureId( getNodeText( children, name ) );
            }
            else if ( name.equals( PARENT_ID_TAG ) ) {
                post.setParentId( getNodeText( children, name, false ) );
            }
            else if ( name.equals( CLOSED_TAG ) ) {
                post.setClosed( getNodeText( children, name ) );
            }
            return( null );
        }

        protected String getNodeText( List children, String tag )
          throws Exception
        {
            // Requires the element text to be present.
            return( getNodeText( children, tag, true ) );
        }

        protected String getNodeText( List children, String tag, boolean requireText )
          throws Exception
        {
            // Surrounding whitespace is trimmed; a null result stays null.
            String rc = NodeBuilder.getNodeText( children, tag, requireText );
            if ( rc != null ) {
                rc = rc.trim();
            }
            return( rc );
        }

        public long getServerTimestamp()
        {
            // -1 if no server-time-millis was read.
            return( serverTimestamp );
        }
    }

    /**
     * Set the startpoints for each forum.
     * @param boardDefinition IMDiscussionBoardDefinition
     */
    protected void setStartingPointsForForums( IMDiscussionBoardDefinition boardDefinition )
      throws CrawlerException
    {
        Collection forums = boardDefinition.getForums();
        // One start point per forum, each created with id -1, built from the same URL that
        // getForumStartPoint later compares.
        List startingPoints = new ArrayList( forums.size() );
        Iterator it = forums.iterator();
        while ( it.hasNext() ) {
            IMDiscussionForumDefinition forumDefinition = ( IMDiscussionForumDefinition )it.next();
            StartPoint st = new StartPoint( -1 , buildStartPointURL( forumDefinition ) );
            startingPoints.add( st );
        }
        try {
            // The count of documents to delete is taken before setStartPoints changes the stored
            // set, and it is added to the deleted count only after setStartPoints succeeds.
            int toDeleteCount = contentStore.toDeleteDocCount( conf, startingPoints );
            forumStartPoints = contentStore.setStartPoints( conf, startingPoints );
            taskStatus.addDeletedDocCount( toDeleteCount );
        }
        catch ( SQLException ex ) {
            throw new CrawlerException( ex );
        }
        catch ( ContentStoreException ex ) {
            throw new CrawlerException( ex );
        }
    }

    protected String buildStartPointURL( IMDiscussionForumDefinition forumDefinition )
    {
        // Example: board b and forum f give im-discussion:/b/f.
        return( "im-discussion:/" + forumDefinition.getDiscussionBoardDefinition().getRefKey()
              + "/" + forumDefinition.getRefKey() );
    }

    /**
     * Gets the startpoint associated with the specified forum.
     * @param forumDefinition IMDiscussionForumDefinition
     * @return StartPoint (null if the startpoint is not found)
     */
    protected StartPoint getForumStartPoint( IMDiscussionForumDefinition forumDefinition )
    {
        // Linear search by URL; returns null when no start point matches or none have been set
        // yet.
        StartPoint rc = null;
        String startPointURL = buildStartPointURL( forumDefinition );
        if ( forumStartPoints != null ) {
            for ( int i = 0; i < forumStartPoints.size(); i++ ) {
                StartPoint tmp = ( StartPoint )forumStartPoints.get( i );
                if ( tmp.getStartPointURL().equals( startPointURL ) ) {
                    rc = tmp;
                    break;
                }
            }
        }
        return( rc );
    }

    /**
     * Invoked when a forum that previously was processed no longer exists
     * or is out of date. All documents associated with the forum's startpoint
     * are deleted.
     * @param forumDefinition IMDiscussionForumDefinition
     */
    protected void handleDeletedForum( IMDiscussionForumDefinition forumDefinition, Language language )
      throws CrawlerException
    {
        // Without a start point nothing is deleted, and the case is only logged.
        StartPoint st = getForumStartPoint( forumDefinition );
        if ( st != null ) {
            try {
                ArrayList l = new ArrayList( 1 );
                l.add( st );
                IMLogEvents.logImDiscussionResetByStartPoint( st.getStartPointURL() );

                // Active documents are counted before the reset, so the deleted count reflects
                // what the reset removes.
                int deletedDocCount = contentStore.getActiveCountByStartPoints( conf, l );
                contentStore.resetByStartPoints( conf, l );
                taskStatus.addDeletedDocCount( deletedDocCount );

                // Reset the timestamp info
                discussionState.clearLastCrawlTimeForForum( forumDefinition, language );
            }
            catch ( SQLException ex ) {
                throw new CrawlerException( ex );
            }
            catch ( ContentStoreException ex ) {
                throw new CrawlerException( ex );
            }
        }
        else {
            IMLogEvents.logImDiscussionUnableToFindStartPoint( forumDefinition.toString() );
        }
    }

    protected String getIqxmlDtd()
      throws CrawlerException
    {
        // Fetched from the preprocessor on first use; on failure the field stays null, so the next
        // call tries again.
        if ( iqxmlDtd == null ) {
            try {
                 iqxmlDtd = Prep.getPreprocessor().getDTD();
            }
            catch ( PreprocessingException ex ) {
                PrepLogEvents.recordPrepConfigError( ex );
                throw new CrawlerException( ex );
            }
        }

        return( iqxmlDtd );
    }

    // Subclasses may override this method to supply custom replacement tokens
    public IMReplacementTokens getReplacementTokens()
    {
        // Supplies an empty token map; each XMLProcessor calls this once in its constructor.
        return new IMReplacementTokens( new HashMap() );
    }
}
