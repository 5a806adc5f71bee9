/*
 * Crawls one channel of a content repository over SOAP, reads the XML it returns with a
 * callback-driven node builder, and turns each content record into a new, modified or deleted
 * document. connect() restores the saved crawl state and decides whether this run must be a full
 * crawl. It forces one when the crawl mode, the language set or the replacement tokens have
 * changed, and on a full crawl it deletes all previous documents. start() creates the download
 * queue. findContent() then runs one request per language through processWithLang, where an
 * XMLProcessor builds IMDocument objects and passes them to addDocument and on into the queue,
 * while deletions are written straight to the content store. The deletedContentIds set is shared
 * by every per-language processor, so in modes other than PUBLISHED a content id's old versions
 * are removed only once per crawler instance.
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
import com.renrevia.content.Document;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.navigate.NavigationException;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.FinishingNodeProcessor;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodeBuildingException;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.soap.Fault;
import org.apache.soap.encoding.soapenc.StringDeserializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

public class IMChannelCrawler extends IMCrawler implements IIMLogConstants,
		ICMSXMLConstants {
	static {
		String cvsid = new String(
				"$Id: IMChannelCrawler.java 65063 2014-10-14 09:04:25Z builder@vcs.example $");
	}

	/**
	 * XML element names matched by the XMLProcessor callbacks; LIVE_TAG, STAGING_TAG and
	 * PUBLISHED_TAG also serve as path segments in fetch URLs built by buildFetchURL.
	 */
	protected static final String HTTP_PATH_TAG = "http-path";

	protected static final String RESOURCE_PATH_TAG = "resource-path";

	protected static final String META_HTTP_PATH_TAG = "meta-http-path";

	protected static final String META_RESOURCE_PATH_TAG = "meta-resource-path";

	protected static final String PATH_TAG = "path";

	protected static final String META_PATH_TAG = "meta-path";

	protected static final String CHANNEL_REFKEY_TAG = "channel-refkey";

	protected static final String CONTENT_RECORDS_TAG = "content-records";

	protected static final String CONTENT_TAG = "content";

	protected static final String CHANNEL_TAG = "channel";

	protected static final String STAGING_TAG = "staging";

	protected static final String LIVE_TAG = "live";

	protected static final String CONTENT_ID_TAG = "contentid";

	protected static final String CONTENT_TEXT_ID_TAG = "contenttextid";

	protected static final String ACTION_TIME_TAG = "action-time-millis";

	protected static final String PUBLISHED_TAG = "published";

	protected static final String SECURED_DIRECTORY_NAME = "~secure";

	/**
	 * Its element text must parse to exactly 2, the same protocol number that getReader sends.
	 */
	protected static final String PROTOCOL_VERSION_TAG = "protocol";

	/**
	 * Typed view of the configuration passed to the constructor, used by connect, the SOAP calls
	 * and findComplete.
	 */
	protected IMChannelCrawlerConfig conf;

	/**
	 * Set by findContent and updated by the processors' added, modified and deleted counters, so
	 * it is only valid once findContent has started.
	 */
	protected TaskStatus taskStatus;

	/**
	 * Content ids whose removal has already been issued in modes other than PUBLISHED, kept across
	 * all languages of this crawler so a second delete or update for the same id does not remove
	 * the old versions again.
	 */
	protected HashSet deletedContentIds = new HashSet();

	/**
	 * Languages whose response parsed to the end in the current findContent run; findComplete uses
	 * it for labelling and then clears it.
	 */
	ArrayList activeLans;

	/**
	 * The cast means any config that is not an IMChannelCrawlerConfig fails here with a
	 * ClassCastException.
	 */
	public IMChannelCrawler(IMCrawlerConfig conf) {
		this.conf = (IMChannelCrawlerConfig) conf;
	}

	public ContentSourceType getType() {
		return ContentSourceType.IM;
	}

	/**
	 * Runs before start and findContent; each check below that finds a change nulls
	 * lastCrawlTimestamp and marks the collection full, and a null timestamp is what makes
	 * getReader ask for everything.
	 */
	public void connect(CrawlerConfig genConf, CrawlerState genState)
			throws CrawlerException {
		// A state saved by an earlier run is reused; without one, a new state built with -1L is
		// created and stored back so later runs can compare against it.
		if (genState != null) {
			this.state = (IMCrawlerState) genState.get();
		}
		if (this.state == null) {
			this.state = new IMCrawlerState(-1L);
			genState.set(this.state);
		}
		// In unit-test mode the base URL later replaces the server paths in createDocument; a
		// malformed property value aborts the connect.
		if (Boolean.getBoolean("im.unittest")) {
			this.unittest = true;
			String tmp = System.getProperty("im.unittestBase",
					"file:///c:/work/content/im/");
			try {
				this.unittestBaseURL = new URL(tmp);
			} catch (MalformedURLException ex) {
				throw new CrawlerException(ex);
			}
		}
		log = Execution.context().log();
		this.lastCrawlTimestamp = this.state.getCrawlTimestamp();
		// Determine if mode has changed
		IMCrawlMode priorMode = this.state.getCrawlMode();

		// A change is counted only when a prior mode was recorded, so the first connect with a
		// fresh state does not force a full crawl on this ground.
		if ((priorMode != null) && (!this.conf.getCrawlMode().equals(priorMode))) {
			this.lastCrawlTimestamp = null;
			this.conf.getCollection().setIsFull(true);
			log.event(LOG_EVENT, "IM_CRAWLER_MODE_CHANGE",
					new Object[] { priorMode, this.conf.getCrawlMode() });
		}

		// Determine if the set of selected languages has changed

		List priorLanguages = this.state.getLanguages();
		List languages = this.conf.getLanguages();
		// only check against the prior set of languages if we know what
		// they are...
		if (this.lastCrawlTimestamp != null) {
			// Languages are compared by name and only when both lists have the same nonzero size.
			// For example, prior [en, fr] against current [fr, en] stays incremental, while prior
			// [en, fr] against current [en, de] fails containsAll and forces a full crawl. A size
			// mismatch goes to the else branch and also forces one.
			if ((languages != null) && (languages.size() > 0)
					&& (priorLanguages != null)
					&& (languages.size() == priorLanguages.size())) {
				List priorLanguageNames = new ArrayList();
				List currentLanguageNames = new ArrayList();
				Iterator it = priorLanguages.iterator();
				while (it.hasNext()) {
					priorLanguageNames.add(((Language) it.next()).getName());
				}

				Iterator it1 = languages.iterator();
				while (it1.hasNext()) {
					currentLanguageNames.add(((Language) it1.next()).getName());
				}
				if (!priorLanguageNames.containsAll(currentLanguageNames)) {// full crawl unless every
													// current language was
													// crawled before
					this.lastCrawlTimestamp = null;
					this.conf.getCollection().setIsFull(true);
					IMLogEvents.logImFullCrawlLanguageChange(
							languages.toString(), priorLanguages.toString());
				}
			} else {
				this.lastCrawlTimestamp = null;
				this.conf.getCollection().setIsFull(true);
				IMLogEvents.logImFullCrawlLanguageChange(languages.toString(),
						"");
			}
		}
		// The configured list, still holding LANG_AUTO if present, is what gets saved, so the next
		// run compares configured selections rather than the expanded set.
		if (languages != null) {
			this.state.setLanguages(languages);
		} else {
			IMLogEvents.logImCrawlerLangSettingIsnull(this.conf.getCollection()
					.toString());
			languages = new ArrayList();
		}

		/*
		 * Determine if the replacement tokens have changed. The loop processes
		 * all languages
		 */
		if (languages.contains(Language.LANG_AUTO)) {
			languages = Language.getEnabledLanguages();
		}
		Map oldLanguagesToken = this.state.getLanguag2ReplacementTokens();
		Map newLanguagesToken = new HashMap();
		List oldTokens = new ArrayList();
		List newTokens = new ArrayList();
		IMReplacementTokens newToken = null;
		IMReplacementTokens oldToken = null;
		Language seleLanguage = null;
		// Each old token is removed from the saved map as its language is visited, so after the
		// loop the map holds only tokens of languages no longer crawled. A "Repository not found"
		// failure becomes the NOOP token so connect can go on; any other failure aborts the
		// connect.
		for (int i = 0; i < languages.size(); i++) {
			seleLanguage = (Language) languages.get(i);
			try {
				newToken = obtainReplacementTokens(this.conf, seleLanguage,
						this.lastCrawlTimestamp);
			} catch (CrawlerException ce) {
				if (ce.getFullMessage().indexOf("Repository not found") < 0) {
					throw ce;
				} else {
					newToken = IMReplacementTokens.NOOP;
				}
			}
			oldToken = (IMReplacementTokens) oldLanguagesToken
					.remove(seleLanguage);

			// A null token is neither compared nor saved, so that language has no token entry in
			// the new state.
			if (newToken != null) {
				newTokens.add(newToken);
				newLanguagesToken.put(seleLanguage, newToken);
			}
			if (oldToken != null) {
				oldTokens.add(oldToken);
			}
		}
		// Event at level 4 only; having no tokens does not stop the crawl.
		if (newTokens.size() < 1) {
			Execution.context().log().event(
					4,
					"NO_IM_REPLACEMENT_TOKENS_AVAILABLE for channel "
							+ this.conf.getChannel() + " in repository "
							+ this.conf.getRepository());
		}
		// Adding the tokens of dropped languages lengthens the old list. For example, prior tokens
		// for en and fr with only en crawled now gives 2 old against 1 new, and the size mismatch
		// below forces a full crawl.
		oldTokens.addAll(oldLanguagesToken.values());
		this.state.setLanguag2ReplacementTokens(newLanguagesToken);
		// Tokens are compared only when both sides hold at least one entry. With no tokens on
		// either side, a token change does not force a full crawl here.
		if ((this.lastCrawlTimestamp != null) && (oldTokens.size() > 0)
				&& (newTokens.size() > 0)) {
			int oldT = oldTokens.size();
			int newT = newTokens.size();
			// Tokens are paired by list position, which matches language to language only when
			// every language added to both lists; the first pair whose requiresFullCrawl returns
			// true forces a full crawl and stops the loop.
			if (oldT == newT) {
				IMReplacementTokens newToken2 = null;
				IMReplacementTokens oldToken2 = null;
				for (int i = 0; i < newT; i++) {
					newToken2 = (IMReplacementTokens) newTokens.get(i);
					oldToken2 = (IMReplacementTokens) oldTokens.get(i);
					if (newToken2.requiresFullCrawl(oldToken2)) {
						this.lastCrawlTimestamp = null;
						this.conf.getCollection().setIsFull(true);
						IMLogEvents.logImFullCrawlReplacementTokensChange(
								newToken2.getKeys().toString(), "");
						break;
					}
				}
			} else {
				this.lastCrawlTimestamp = null;
				this.conf.getCollection().setIsFull(true);
				IMLogEvents.logImFullCrawlReplacementTokensChange(newTokens
						.toString(), oldTokens.toString());
			}
		}
		// The mode is recorded after all comparisons so the next connect compares against this
		// run's mode.
		this.state.setCrawlMode(this.conf.getCrawlMode());
		this.state.log(4);

		// Delete all old documents if this is a full crawl
		if (this.conf.getCollection().isFull())
			deletePreviousDocuments(this.conf);
	}

	/**
	 * Must run before findContent, which uses the queue without checking for null.
	 */
	public void start() {
		// Initialize the DownloadQueue
		this.queue = new DownloadQueue(this.conf, this);
	}

	/**
	 * Always returns an empty list: documents reach the queue through addDocument, and deletions
	 * go straight to the content store.
	 */
	public Collection findContent(Collection priorContent,
			CrawlerConfig genConf, CrawlerState genState, TaskStatus taskStatus)
			throws CrawlerException {
		IMChannelCrawlerConfig conf = (IMChannelCrawlerConfig) genConf;
		this.taskStatus = taskStatus;
		this.queue.setTaskStatus(taskStatus);
		// The event is closed in the finally block on both success and failure.
		EventInstance eventInstance = startIdentifyRecordsEvent();
		XMLProcessor xmlProcessor = null;

		try {
			ContentStore cs = ArchExecution.context().content();
			// The number of documents this config already has in the store decides below whether a
			// crawl error is fatal or treated as the channel having gone away.
			int previousCount = cs.getAcceptedCount(conf);
			// Start the queue process
			this.queue.start();
			List languages = conf.getLanguages();
			boolean auto = false;
			// With the auto setting, the server's own locale list for the channel replaces the
			// configured list.
			if (languages.contains(Language.LANG_AUTO)) {
				languages = getLocalesFromIM(conf);
				auto = true;
			}
			int i = 0;
			activeLans = new ArrayList();
			try {
				// Languages the server reports as not configured are skipped inside
				// processWithLang and are left out of activeLans; other errors leave the loop.
				for (i = 0; i < languages.size(); i++) {
					Language lang = (Language) languages.get(i);
					processWithLang(eventInstance, activeLans, lang);
				}
				// When no configured language produced a response, the default language, or all
				// enabled languages if the default is auto, is tried, skipping those already
				// tried. For example, configured [fr] that the server rejects, with default en,
				// crawls en. There is no such fallback in auto mode.
				if (activeLans.size() == 0 && !auto) {
					Language defaultLang = conf.getDefaultLanguage();
					List defaultLangs = null;
					if (defaultLang == Language.LANG_AUTO) {
						defaultLangs = Language.getEnabledLanguages();
					} else {
						defaultLangs = new ArrayList();
						defaultLangs.add(defaultLang);
					}
					for (int j = 0; j < defaultLangs.size(); j++) {
						Language lang = (Language) defaultLangs.get(j);
						if (!languages.contains(lang)) {
							processWithLang(eventInstance, activeLans, lang);
						}
					}
				}
			} catch (CrawlerException ce) {
				// With nothing stored before, the error is rethrown and wrapped by the outer
				// catch. Otherwise every previous document of the config is deleted and counted,
				// and the run goes on to complete the queue.
				if (previousCount <= 0) {
					throw ce;
				} else {
					// If we get an error then we assume that the IM repository
					// or channel has been deleted or somehow disabled.
					if (ce.getFullMessage().indexOf("Repository not found") >= 0) {
						IMLogEvents.logImCrawlerRepositoryNotfound(conf
								.getRepository());
					}
					if (ce.getFullMessage().indexOf(
							"Content Channel not found") >= 0) {
						IMLogEvents.logImCrawlerChannelNotfound(conf
								.getChannel());
					}
					deletePreviousDocuments(conf);
					taskStatus.addDeletedDocCount(previousCount);
				}
			}
			// Marked complete only after every language has been parsed, so the queue's counts
			// below cover the whole run.
			this.queue.markComplete();
			int documentCount = this.queue.getTaskStatus().getTotalDocCount();
			IMLogEvents.logImQueueStatistics(this.queue.getNewCount(),
					this.queue.getModifiedCount(),
					this.queue.getDeletedCount(), documentCount);
		} catch (Exception ex) {
			// Any failure stops the download queue before it is reported as
			// IM_FIND_CONTENT_FAILED.
			this.queue.terminate();
			throw new CrawlerException("IM_FIND_CONTENT_FAILED", ex);
		} finally {
			try {
				if (xmlProcessor != null) {
					xmlProcessor.rollbackContentStore();
				}
			} catch (ContentStoreException ex2) {
				IMLogEvents.recordImUnexpectedException(ex2);
			}
			IMLogEvents.endEvent(eventInstance);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Fetches and parses one language's response; the language joins activeLans only if the whole
	 * response parsed. A "locale not configured" fault is logged and the method returns without
	 * adding it. The reader is closed on every path.
	 */
	private void processWithLang(EventInstance eventInstance,
			ArrayList activeLans, Language lang) throws NodeBuilderException,
			IOException, CrawlerException {
		Reader r = null;
		try {
			// The unit-test reader also switches the config to file access, which changes how
			// createDocument builds access URLs.
			if (!Boolean.getBoolean("im.unittest"))
				r = getReader(this.conf, lang);
			else {
				r = getUnitTestReader(this.conf, lang);
				this.conf.setUseFileAccess();
			}
			// A new processor for each language, so per-record fields, paths and the dotted
			// element path never carry over from one language to the next.
			NodeBuilder nb = new NodeBuilder(getXMLProcessor(eventInstance,
					lang));
			nb.process(r);
			activeLans.add(lang);
		} catch (CrawlerException ce) {
			if (ce
					.getFullMessage()
					.indexOf(
							"The requested locale is not configured in Oracle Knowledge") >= 0) {
				IMLogEvents.recordImLocalNotFound(this.conf.getRepository(),
						this.conf.getChannel(), "", "");
				return;
			} else {
				throw ce;
			}
		} finally {
			if (r != null)
				r.close();
		}
	}

	/**
	 * Overridable factory for the per-language parsing callbacks.
	 */
	protected NodeProcessor getXMLProcessor(EventInstance eventInstance,
			Language lang) {
		return new XMLProcessor(eventInstance, this.conf, lang);
	}

	/**
	 * Creates and starts the eventInstance for the find identify records
	 * process.
	 * 
	 * @return EventInstance The event instance that was created.
	 */
	protected EventInstance startIdentifyRecordsEvent() {
		return IMLogEvents.startImIdentifyRecords(this.conf.getRepository(),
				this.conf.getChannel());
	}

	/**
	 * Obtains an XML input stream reader containing results of querying the
	 * IM server for content. This method executes a SOAP call.
	 */
	protected Reader getReader(IMCrawlerConfig _cc, Language lang)
			throws CrawlerException {
		Reader rc = null;
		try {

			// Setup the SOAP call
			Call call = new Call();
			call.setTargetObjectURI(this.conf.getURN());
			call.setMethodName(this.conf.getContentMethod());

			// Registers the SOAP-encoding string deserializer so the return value comes back as a
			// plain String holding the XML.
			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
			StringDeserializer stringDeser = new StringDeserializer();

			call.getSOAPMappingRegistry().mapTypes(
					"http://schemas.xmlsoap.org/soap/encoding/",
					new QName("http://schemas.xmlsoap.org/soap/encoding/",
							"string"), String.class, null, stringDeser);

			Vector params = new Vector();
			// Parameters are sent in this order: siterefkey, locale (the language's resource
			// bundle prefix), channel, fromdate, mode and protocol.
			Parameter p = new Parameter("siterefkey", String.class,
					this.conf.getRepository(), null);
			params.addElement(p);

			p = new Parameter("locale", String.class, lang
					.getResourceBundlePrefix(), null);
			params.addElement(p);

			p = new Parameter("channel", String.class, this.conf.getChannel(),
					null);
			params.addElement(p);

			// Sends -1 when a full crawl was decided in connect; otherwise it sends the last crawl
			// time in epoch milliseconds, for example a timestamp of 1000 ms is sent as 1000.
			Long lastCrawlTime = new Long(-1L);
			if (this.lastCrawlTimestamp != null) {
				lastCrawlTime = new Long(this.lastCrawlTimestamp.getTime());
			}
			p = new Parameter("fromdate", Long.class, lastCrawlTime, null);
			params.addElement(p);

			p = new Parameter("mode", Integer.class, new Integer(this.state
					.getCrawlMode().getId()), null);
			params.addElement(p);

			// Protocol 2 is the same value that processMetaInfo requires back from the server.
			p = new Parameter("protocol", Integer.class, new Integer(2), null);
			params.addElement(p);

			call.setParams(params);

			// Invoke call
			Response response = call.invoke(this.conf.getConnectURL(), "");

			// Check response
			if (response.generatedFault()) {
				Fault fault = response.getFault();
				String faultString = fault.getFaultString();

				// Translate known faults into specific crawler errors
				if (faultString.indexOf("Repository not found") >= 0) {
					throw IMLogEvents.recordImBadRepositoryRefkey(this.conf
							.getRepository(), fault.getFaultCode(), fault
							.getFaultString());
				} else if (faultString.indexOf("Content Channel not found") >= 0) {
					throw IMLogEvents.recordImBadChannelRefkey(this.conf
							.getRepository(), this.conf.getChannel(), fault
							.getFaultCode(), fault.getFaultString());
				} else if (faultString
						.indexOf("The requested locale is not configured in Oracle Knowledge") >= 0) {
					throw IMLogEvents.recordImLocalNotFound(this.conf.getRepository(), this.conf.getChannel(), fault.getFaultCode(), fault.getFaultString());
				} else {
					throw IMLogEvents.recordImGetModifiedRecordsFailed(this.conf
							.getConnectURL(), this.conf.getRepository(),
							this.conf.getChannel(), fault.getFaultCode(), fault
									.getFaultString());
				}
			}

			// Get the return value
			Parameter result = response.getReturnValue();
			String xmlString = result.getValue().toString();

			// At log level 4 the XML is parsed an extra time only to log it; a parse failure there
			// aborts the fetch, while at lower levels bad XML is found only by the real parse in
			// processWithLang.
			if (Execution.context().log().shouldLog(4)) {
				try {
					IMLogEvents.logImCrawlerGetContentMsg("Raw Content XML From IM "
							+ xmlString);
					NodeBuilder nb = new NodeBuilder();
					Node n = (Node) nb.process(new StringReader(xmlString));
					IMLogEvents.logImCrawlerGetContentMsg(n.toString());
				} catch (NodeBuilderException ex) {
					IMLogEvents.logImCrawlerGetContentResponse(xmlString);
					throw new CrawlerException(
							"IM_CRAWLER_GET_CONTENT_PARSE_EXCEPTION", ex);
				}
			}

			rc = new StringReader(xmlString);
		} catch (ThreadDeath td) {
			IMLogEvents.recordImUnexpectedException(td);
			throw td;
		} catch (CrawlerException ex) {
			throw ex;
		} catch (Throwable t) {
			if (t.toString().indexOf("java.net.ConnectException:") >= 0) {
				throw IMLogEvents.recordImConnectFailure(this.conf
						.getConnectURL(), t);
			} else {
				throw new CrawlerException("IM_CRAWLER_GET_CONTENT_FAILED", t);
			}
		}
		return rc;
	}

	public static StringBuffer buildBasePath(String path, String contentPath) {
		StringBuffer buf = new StringBuffer(path);
		buf.append(contentPath);
		if (!contentPath.endsWith("/"))
			buf.append("/");
		return buf;
	}

	/**
	 * Synchronized so that the first-document work runs once even with concurrent callers. op 0
	 * goes with the added count and op 1 with the modified count in processDocument.
	 */
	protected synchronized void addDocument(Document doc, int op)
			throws CrawlerException, NavigationException {

		if (this.firstDoc) {
			this.firstDoc = false;
			if (!Boolean.getBoolean("im.skipTaxonomyUpdate")) {
			}
			// Checks and logs are based only on the first document's channel definition.
			validateCategoryAttributes(doc);
			logCrawlStateDetail(doc);
		}
		this.queue.addDocument(doc, op);
	}

	/**
	 * Verifies that all configured category attributes exist.
	 * 
	 * @param doc
	 *            The document
	 * @throws CrawlerException
	 */
	protected void validateCategoryAttributes(Document doc)
			throws CrawlerException, NavigationException {
		IMDocument imDocument = (IMDocument) doc;
		IMChannelDefinition channelDefinition = imDocument
				.getChannelDefinition();
		Collection categoryAttributes = this.conf
				.getCategoryAttributeInstructions();
		if (categoryAttributes != null) {
			Iterator it = categoryAttributes.iterator();
			while (it.hasNext()) {
				IMChannelCrawlerConfig.CategoryAttributeInstructions cai = (IMChannelCrawlerConfig.CategoryAttributeInstructions) it
						.next();
				if (channelDefinition.getField(cai.getName(), false) == null) {
					IMLogEvents.recordImUnknownCategoryAttribute(
							channelDefinition.getRepositoryDefinition()
									.getRefKey(),
							channelDefinition.getRefKey(), cai.getName());
				}
			}
		}
	}

	/**
	 * Builds a download thread over the given queue, HTTP client and request config; overriding it
	 * changes the thread type used.
	 */
	DownloadThread createDownloadThread(ThreadGroup tg, String name,
			DownloadQueue queue, CloseableHttpClient client,
			RequestConfig requestConfig) {
		return new DownloadThread(tg, name, queue, client, requestConfig);
	}

	/**
	 * Logs the channel definition at level 4; the cast assumes every document passed in is an
	 * IMDocument.
	 */
	protected void logCrawlStateDetail(Document doc) {
		((IMDocument) doc).getChannelDefinition().log(4);
	}

	/**
	 * Parse callbacks for one language's response. preprocessNode runs when an element opens and
	 * processNode when it closes with its children. Meta-info elements and the path elements must
	 * close before content-records opens, and each closing content element yields one document via
	 * processDocument. finish commits any deletions still pending.
	 */
	class XMLProcessor implements NodePreprocessor, FinishingNodeProcessor {
		protected EventInstance eventInstance;

		protected IMChannelCrawlerConfig conf;

		protected String repositoryRefKey;

		/**
		 * Set from server-time-millis; the closing meta-info element fails without it.
		 */
		protected Timestamp serverTimestamp;

		/**
		 * Toggled by the live and staging elements; it picks the guid (content id or content text
		 * id) and the fetch URL segment for every later record.
		 */
		boolean processingLiveContent;

		/**
		 * Server HTTP base path as received, then normalized when content-records opens;
		 * accessHttpPath is its form after the config's access base URL replacement.
		 */
		protected String httpPath;
		
		protected String accessHttpPath;

		protected String resourcePath;

		protected String metaHttpPath;
		
		protected String metaAccessHttpPath;

		protected String metaResourcePath;

		/**
		 * Name of the last inserted, updated or deleted element opened; it is not reset per
		 * record, so it applies to every following content record.
		 */
		protected String action;

		protected String channelRefKey;

		/**
		 * Language decoded from the response's locale-code, used for documents, whereas lang is
		 * the language this processor was created to crawl.
		 */
		protected Language language;

		protected IMChannelDefinition channelDefinition;

		protected String contentId;

		protected String contentTextId;

		protected String contentPath;

		protected String metaContentPath;

		protected Timestamp actionTimestamp;

		/**
		 * Defaults to true and is reset to true after each record, so only an explicit "N" marks a
		 * record as unpublished.
		 */
		protected boolean isPublished = true;
		
		protected String protocol;

		boolean processingMetaInfo = false;

		boolean processingContent = false;

		/**
		 * Dotted path of the currently open elements, for example "root.meta-info.locale-code",
		 * used as the tag in node text lookups.
		 */
		protected StringBuffer path = new StringBuffer();

		/**
		 * When set and non-empty, these system properties replace the server's HTTP paths.
		 */
		protected String overrideHttpPath = System.getProperty("im.httpPath");

		protected String overrideHttpMetaPath = System
				.getProperty("im.metaHttpPath");

		protected ContentStore contentStore = null;

		/**
		 * Deletions are committed to the content store in batches of this size.
		 */
		protected int commitInterval = 100;

		protected int deletedDocCount = 0;

		protected Language lang;

		protected XMLProcessor(EventInstance eventInstance,
				IMChannelCrawlerConfig conf, Language lang) {
			this.eventInstance = eventInstance;
			this.conf = conf;
			this.lang = lang;
		}

		/**
		 * Clears only per-record fields; action, language, paths and channel stay set for the rest
		 * of the response.
		 */
		protected void resetDocument() {
			this.contentId = null;
			this.contentTextId = null;
			this.contentPath = null;
			this.metaContentPath = null;
			this.actionTimestamp = null;
			this.isPublished = true;
		}

		@Override
		public void preprocessNode(String name, Map attrs) throws Exception {
			// Extends the dotted path; processNode trims it back by one segment when the element
			// closes.
			if (this.path.length() > 0)
				this.path.append(".");
			this.path.append(name);

			if (name.equals("meta-info")) {
				this.processingMetaInfo = true;
			} else if (name.equals(CONTENT_RECORDS_TAG)) {
				if (this.httpPath == null) {
					throw new CrawlerException("NO_HTTP_PATH");
				}
				if (this.httpPath.startsWith("N/A")) {
					String tmp = this.conf.getConnectURL().toExternalForm();
					int idx = tmp.indexOf("/", tmp.indexOf("://") + 3);
					if (idx > 0) {
						tmp = tmp.substring(0, idx);
					}
					this.httpPath = tmp + "/resources"
							+ this.httpPath.substring(3);
				}
				if (!this.httpPath.endsWith("/")) {
					this.httpPath += "/";
				}
				this.accessHttpPath = this.conf.processAccessBaseURLReplacement(this.httpPath);
				if (this.metaHttpPath == null) {
					throw new CrawlerException("NO_HTTP_META_PATH");
				}
				if (this.metaHttpPath.startsWith("N/A")) {
					String tmp = this.conf.getConnectURL().toExternalForm();
					int idx = tmp.indexOf("/", tmp.indexOf("://") + 3);
					if (idx > 0) {
						tmp = tmp.substring(0, idx);
					}
					this.metaHttpPath = tmp + "/resources"
							+ this.metaHttpPath.substring(3);
				}
				if (!this.metaHttpPath.endsWith("/")) {
					this.metaHttpPath += "/";
				}
				this.metaAccessHttpPath = this.conf.processAccessBaseURLReplacement(this.metaHttpPath);
				// Resource paths are optional and stay null if absent; when present they get a
				// trailing slash so buildBasePath can append to them.
				if ((this.resourcePath != null)&&(!this.resourcePath.endsWith("/"))) {
						this.resourcePath += "/";
				}
				if ((this.metaResourcePath != null)&&(!this.metaResourcePath.endsWith("/"))) {
					this.metaResourcePath += "/";
				}
				if (this.language == null) {
					throw new CrawlerException("NO_LANGUAGE");
				}
			} else if (name.equals("inserted")) {
				this.action = name;
			} else if (name.equals("updated")) {
				this.action = name;
			} else if (name.equals("deleted")) {
				this.action = name;
			} else if (name.equals(LIVE_TAG)) {
				// Live and staging records need the channel definition looked up from
				// channel-refkey in meta-info.
				this.processingLiveContent = true;
				if (this.channelDefinition == null) {
					throw new NodeBuildingException("NO_CHANNEL_DEFINITION");
				}
			} else if (name.equals(STAGING_TAG)) {
				this.processingLiveContent = false;
				if (this.channelDefinition == null) {
					throw new NodeBuildingException("NO_CHANNEL_DEFINITION");
				}
			} else if (name.equals(CONTENT_TAG)) {
				this.processingContent = true;
			} else if (this.processingMetaInfo) {
				preprocessMetaInfo(name, attrs);
			} else if (this.processingContent) {
				preprocessContent(name, attrs);
			}
		}

		/**
		 * Does nothing here; it is called for each element opened inside meta-info that has no
		 * handling of its own.
		 */
		public void preprocessMetaInfo(String name, Map attrs)
				throws Exception {
		}

		/**
		 * Does nothing here; it is called for each element opened inside a content record other
		 * than content itself.
		 */
		public void preprocessContent(String name, Map attrs) throws Exception {
		}

		public Object processNode(String name, Map attrs, List children)
				throws Exception {
			// setMetaInfo is called once, after all meta-info children have been read.
			if (name.equals("meta-info")) {
				this.processingMetaInfo = false;
				if (this.serverTimestamp == null) {
					throw new CrawlerException("NO_SERVER_TIMESTAMP");
				}
				setMetaInfo(this.serverTimestamp);
			} else if (this.processingMetaInfo) {
				processMetaInfo(name, attrs, children);
			} else if (name.equals(HTTP_PATH_TAG)) {
				// The value is stored in the config before any "N/A" rewriting, which happens only
				// when content-records opens.
				this.httpPath = getNodeText(children, this.path.toString());
				if ((this.overrideHttpPath != null)
						&& (this.overrideHttpPath.length() > 0)) {
					this.httpPath = this.overrideHttpPath;
				}
				this.conf.setHttpPath(this.httpPath);
			} else if (name.equals(RESOURCE_PATH_TAG)) {
				// Optional text, so a missing or empty resource path leaves the field null and
				// createDocument falls back to the HTTP access path.
				this.resourcePath = getNodeText(children, this.path.toString(),
						false);
				this.conf.setResourcePath(this.resourcePath);
			} else if (name.equals(META_HTTP_PATH_TAG)) {
				this.metaHttpPath = getNodeText(children, this.path.toString());
				if ((this.overrideHttpMetaPath != null)
						&& (this.overrideHttpMetaPath.length() > 0)) {
					this.metaHttpPath = this.overrideHttpMetaPath;
				}
				this.conf.setMetaHttpPath(this.metaHttpPath);
			} else if (name.equals(META_RESOURCE_PATH_TAG)) {
				this.metaResourcePath = getNodeText(children, this.path
						.toString(), false);
				this.conf.setMetaResourcePath(this.metaResourcePath);
			} else if (name.equals(CONTENT_TAG)) {
				// The document is built when its content element closes, after all its child
				// fields have been collected.
				processDocument();
				this.processingContent = false;
			} else if (this.processingContent) {
				processContent(name, attrs, children);
			}
			// Pops the closing element's name; a path with a single segment becomes empty.
			int idx = this.path.lastIndexOf(".");
			if (idx >= 0) {
				this.path.setLength(idx);
			} else {
				this.path.setLength(0);
			}
			return null;
		}

		/**
		 * Reads the meta-info fields; a number that fails to parse or an unknown locale throws,
		 * which aborts the parse for this language.
		 */
		public Object processMetaInfo(String name, Map attrs, List children)
				throws Exception {
			if (name.equals("server-time-millis")) {
				long l = Long.parseLong(getNodeText(children, this.path.toString()));
				this.serverTimestamp = new Timestamp(l);
			} else if (name.equals("repository-refkey")) {
				this.repositoryRefKey = getNodeText(children, this.path
						.toString());
			} else if (name.equals("locale-code")) {
				// Underscores become hyphens before decoding, so "en_US" is looked up as "en-US".
				String tmp = getNodeText(children, this.path.toString());
				if ((tmp != null) && (!tmp.equals(""))) {
					tmp = tmp.replace("_", "-");
				}
				this.language = Language.decode(tmp);
				if (this.language == null) {
					throw new NodeBuildingException("UNKNOWN_LocaleCode: "
							+ tmp);
				}
				// the crawl's own (configured) language instance when it is the one answered for, so
				// the replacement tokens kept by configured language are found for the documents
				if (this.language.getName().equals(this.lang.getName()))
					this.language = this.lang;
			} else if (name.equals(CHANNEL_REFKEY_TAG)) {
				// The channel definition is taken from the repository definition for the crawl
				// language, not the decoded response language.
				this.channelRefKey = getNodeText(children, this.path.toString());

				// Determine the channel
				this.channelDefinition = IMChannelCrawler.this
						.getRepositoryDefinition(this.conf, this.lang)
						.getChannelDefinition(this.channelRefKey);
				if (this.channelDefinition == null) {
					throw new CrawlerException("NO_CHANNEL_DEFINITION_FOUND",
							new Object[] { this.channelRefKey });
				}
			} else if (name.equals(PROTOCOL_VERSION_TAG)) {
				this.protocol =  getNodeText(children, this.path.toString());
				// Any version other than 2 fails. For example, "3" means the crawler needs
				// upgrading and "1" means the server does.
				int p = Integer.parseInt(this.protocol);
				if (p != 2) {
					StringBuffer buf = new StringBuffer("  INFO_MANAGER_VERSION: ").append(p).append("  IM_CRAWLER_VERSION: ").append(2);
					if (p > 2) {
						throw new CrawlerException("NEED_UPGRADE_FOR_IM_CRAWLER" + buf.toString());
					} else if (p < 2) {
						throw new CrawlerException("NEED_UPGRADE_FOR_INFO_MANAGER" + buf.toString());
					}
				}
			}
			return null;
		}

		/**
		 * Collects one record's fields; a missing numeric timestamp text fails in parseLong.
		 */
		public Object processContent(String name, Map attrs, List children)
				throws Exception {
			if (name.equals(CONTENT_ID_TAG)) {
				this.contentId = getNodeText(children, this.path.toString());
			} else if (name.equals(CONTENT_TEXT_ID_TAG)) {
				this.contentTextId = getNodeText(children, this.path.toString());
			} else if (name.equals(PATH_TAG)) {
				this.contentPath = getNodeText(children, this.path.toString());
			} else if (name.equals(META_PATH_TAG)) {
				this.metaContentPath = getNodeText(children, this.path
						.toString());
			} else if (name.equals(ACTION_TIME_TAG)) {
				long l = Long.parseLong(getNodeText(children, this.path.toString()));
				this.actionTimestamp = new Timestamp(l);
			} else if (name.equals(PUBLISHED_TAG)) {
				String temp = getNodeText(children, this.path.toString());
				// Only "N", in any letter case, unsets the flag; any other value leaves the record
				// published.
				if (temp.equalsIgnoreCase("N")) {
					this.isPublished = false;
				}
			}
			return null;
		}

		/**
		 * Trims the text returned for the required element.
		 */
		protected String getNodeText(List children, String tag)
				throws Exception {
			return NodeBuilder.getNodeText(children, tag).trim();
		}

		/**
		 * With requireText false the text may be absent, in which case null is returned without
		 * trimming.
		 */
		protected String getNodeText(List children, String tag,
				boolean requireText) throws Exception {
			String rc = NodeBuilder.getNodeText(children, tag, requireText);
			if (rc != null) {
				rc = rc.trim();
			}
			return rc;
		}

		/**
		 * Checks the record's required fields first; staging records also need a content text id
		 * because it becomes their guid.
		 */
		protected void processDocument() throws CrawlerException,
				ContentStoreException, NavigationException {
			if (this.contentId == null)
				throw new CrawlerException("NO_CONTENT_ID");
			if (this.actionTimestamp == null)
				throw new CrawlerException("NO_ACTION_TIMESTAMP");
			if ((!this.processingLiveContent) && (this.contentTextId == null))
				throw new CrawlerException("NO_CONTENT_TEXT_ID");
			// In modes other than PUBLISHED a delete or update removes both the published and the
			// draft variant of the fetch URL, but only the first time a content id is seen by this
			// crawler, across all languages.
			if (!this.conf.getCrawlMode().equals(IMCrawlMode.PUBLISHED)) {
				// In modes other than PUBLISHED both the published and the
				// draft variant of a document are removed
				if (this.action.equals("deleted")) {
					if (!IMChannelCrawler.this.deletedContentIds
							.contains(this.contentId)) {
						// Handle the document as normal, this is the first
						// time we're seeing a
						// delete for the document.
						IMChannelCrawler.this.deletedContentIds
								.add(this.contentId);
						IMDocument doc = createDeletedDocument(this.httpPath,
								this.resourcePath, this.processingLiveContent,
								this.contentId, this.contentTextId,
								this.actionTimestamp, this.isPublished,
								this.language);
						IMLogEvents
								.logImCrawlerFoundDeletedDocument(doc
										.toString());
						// The first variant is not counted and the second is, so one deletion adds
						// one to the deleted count.
						handleDeletedDocument(doc, false);
						// Handle the deleted document in the other
						// publication state
						doc = createDeletedDocument(this.httpPath,
								this.resourcePath, this.processingLiveContent,
								this.contentId, this.contentTextId,
								this.actionTimestamp, !this.isPublished,
								this.language);
						handleDeletedDocument(doc, true);
					} else {
						// We've already processed a delete for this Id so we
						// don't need
						// to process it again.
						IMLogEvents
								.logImCrawlerDeletedDocumentForUpdate(this.contentId);
					}
				} else {
					if (this.contentPath == null)
						throw new CrawlerException("NO_CONTENT_PATH");
					if (this.metaContentPath == null)
						throw new CrawlerException("NO_CONTENT_META_PATH");
					IMDocument doc = createDocument(this.httpPath,
							this.resourcePath, this.accessHttpPath, this.contentPath,
							this.metaHttpPath, this.metaResourcePath, this.metaAccessHttpPath,
							this.metaContentPath, this.processingLiveContent,
							this.contentId, this.contentTextId,
							this.actionTimestamp, this.isPublished,
							this.language);
					if (this.action.equals("updated")) {
						// Both old variants are removed without counting, because the update is
						// counted as modified below.
						if (!IMChannelCrawler.this.deletedContentIds
								.contains(this.contentId)) {
							// Handle the document as normal, this is the first
							// time we're seeing a
							// delete for the document.

							// It is time to delete the document from the
							// index.
							IMChannelCrawler.this.deletedContentIds
									.add(this.contentId);
							IMDocument delDocument = createDeletedDocument(
									this.httpPath, this.resourcePath,
									this.processingLiveContent,
									this.contentId, this.contentTextId,
									this.actionTimestamp, this.isPublished,
									this.language);
							IMLogEvents
									.logImCrawlerFoundModifiedDocument(delDocument
											.toString());

							handleDeletedDocument(delDocument, false);

							// Add additional deleted document for the other
							// publication state
							delDocument = createDeletedDocument(this.httpPath,
									this.resourcePath,
									this.processingLiveContent, this.contentId,
									this.contentTextId, this.actionTimestamp,
									!this.isPublished, this.language);
							handleDeletedDocument(delDocument, false);
						} else {
							// We've already processed a delete for this Id so
							// we don't need
							// to process it again.
							IMLogEvents
									.logImCrawlerDeletedDocumentForUpdate(this.contentId);
						}

						// Process the updated document now that we know it has
						// been deleted.
						IMChannelCrawler.this.addDocument(doc, 1);
						IMChannelCrawler.this.taskStatus
								.incrementModifiedDocCount();
					} else {
						IMLogEvents.logImCrawlerFoundNewDocument(doc.toString());
						// Process the new document
						IMChannelCrawler.this.addDocument(doc, 0);
						IMChannelCrawler.this.taskStatus
								.incrementAddedDocCount();
					}
				}
			} else if (this.action.equals("deleted")) {
				// In PUBLISHED mode only the record's own variant is deleted and counted, with no
				// tracking across records.
				IMDocument doc = createDeletedDocument(this.httpPath,
						this.resourcePath, this.processingLiveContent,
						this.contentId, this.contentTextId,
						this.actionTimestamp, this.isPublished, this.language);
				IMLogEvents.logImCrawlerFoundDeletedDocument(doc.toString());
				handleDeletedDocument(doc, true);

			} else {
				if (this.contentPath == null)
					throw new CrawlerException("NO_CONTENT_PATH");
				if (this.metaContentPath == null)
					throw new CrawlerException("NO_CONTENT_META_PATH");
				IMDocument doc = createDocument(this.httpPath,
						this.resourcePath, this.accessHttpPath, this.contentPath,
						this.metaHttpPath, this.metaResourcePath,  this.metaAccessHttpPath,
						this.metaContentPath, this.processingLiveContent,
						this.contentId, this.contentTextId,
						this.actionTimestamp, this.isPublished,
						this.language);
				// An update deletes the stored version, uncounted, and then queues the new one as
				// modified.
				if (this.action.equals("updated")) {
					IMDocument delDocument = createDeletedDocument(
							this.httpPath, this.resourcePath,
							this.processingLiveContent, this.contentId,
							this.contentTextId, this.actionTimestamp,
							this.isPublished, this.language);
					IMLogEvents.logImCrawlerFoundModifiedDocument(delDocument
							.toString());

					handleDeletedDocument(delDocument, false);

					// Process the updated document now that we know it has
					// been deleted.
					IMChannelCrawler.this.addDocument(doc, 1);
					IMChannelCrawler.this.taskStatus
							.incrementModifiedDocCount();
				} else {
					IMLogEvents.logImCrawlerFoundNewDocument(doc.toString());
					// Process the new document
					IMChannelCrawler.this.addDocument(doc, 0);
					IMChannelCrawler.this.taskStatus.incrementAddedDocCount();
				}
			}
			// Clears the per-record fields so a following record cannot reuse missing values from
			// this one.
			resetDocument();
		}

		/**
		 * Gets or creates a ContentStore instance for this processor
		 * 
		 * @throws ContentStoreException
		 */
		protected ContentStore getContentStore() throws ContentStoreException {
			// Fetched once per processor and kept, so deletions, commits and rollback all use the
			// same store.
			synchronized (this) {
				if (this.contentStore == null) {
					this.contentStore = Execution.context().content();
				}
			}
			return this.contentStore;
		}

		/**
		 * Looks up the stored document by fetch URL and language name, marks it and its child
		 * documents deleted, and adds it to the batch count. Failures are logged, not thrown, so
		 * one bad delete does not stop the crawl.
		 */
		protected void handleDeletedDocument(IMDocument document,
				boolean increaseDeletedCount) throws CrawlerException,
				ContentStoreException {
			Document delDocument = null;
			EventInstance eventInstance = IMLogEvents
					.startImProcessDeletedDocument(document.getFetchURL());
			try {
				// Mark the document as deleted

				ContentStore content = getContentStore();
				delDocument = content.getDocument(document.getCrawlerConfig(),
						document.getFetchURL(), document.getLanguage()
								.getName());
				if (delDocument != null) {
					delDocument.markDeleted(true);
					content.updateDocument(document.getCrawlerConfig(),
							delDocument);
					content.markChildDocumentsAsDeleted(document
							.getCrawlerConfig(), delDocument);
					this.deletedDocCount++;
					if (increaseDeletedCount) {
						IMChannelCrawler.this.taskStatus
								.incrementDeletedDocCount();
					}
				} else {
					// A missing document is expected in ALL mode, so it is reported only in other
					// modes.
					if (!conf.getCrawlMode().equals(IMCrawlMode.ALL)) {
						IMLogEvents
								.recordImUnknownDocumentToDelete(document.getFetchURL());
					}
				}
				// Commits once 100 deletions are pending, for example after the 100th, then
				// restarts the batch count.
				if (this.deletedDocCount >= this.commitInterval) {
					commitContentStore(content);
					this.deletedDocCount = 0;
				}
			} catch (Exception ex) {
				ContentLogEvents.recordDocumentStoreUpdateFailed(document
						.getCollection().getName(), document.getFetchURL(), ex);
			} finally {
				if (delDocument != null) {
					delDocument.releaseContent();
				}
				IMLogEvents.endEvent(eventInstance);
			}
		}

		protected void commitContentStore(ContentStore content)
				throws ContentStoreException {
			// Logs the pending deletion count and then commits.
			IMLogEvents.logImCrawlerIntermediateCommit(this.deletedDocCount, 0L);
			content.commit();
		}

		/**
		 * Creates a new document
		 * 
		 * @param httpPath
		 *            This is the http path that is to be prepended to the
		 *            contentPath.
		 * @param filePath
		 *            This is the path that is to be prepended to the
		 *            contentPath. The path may be a file path or an HTTP path.
		 * @param contentPath
		 *            The content path
		 * @param liveContent
		 *            True if this is a live record (different rules apply)
		 * @param contentId
		 *            The content id
		 * @param contentTextId
		 *            The content text id
		 * @param actionTimestamp
		 *            The action timestamp
		 */
		protected IMDocument createDocument(String httpPath, String filePath,
				String accessHttpPath, String contentPath, String metaHttpPath,
				String metaFilePath, String metaAccessHttpPath, String metaContentPath, boolean liveContent,
				String contentId, String contentTextId,
				Timestamp actionTimestamp, boolean isPublished, Language language)
				throws CrawlerException, ContentStoreException {

			// The guid is the content id for live records and the content text id for staging
			// records.
			String fetchURL = buildFetchURL(contentId, liveContent, isPublished);
			String accessBaseURL = null;
			StringBuffer accessURL = null;
			StringBuffer metaAccessBaseURL = null;
			StringBuffer metaHttpBaseURL = null;
			StringBuffer httpBaseURL = null;
			String guid;
			if (liveContent) {
				guid = contentId;
			} else {
				guid = contentTextId;
			}
			if (!unittest) {
				httpBaseURL = buildBasePath(httpPath, contentPath);
				// If there is no file path, then we're actually just
				// crawling over HTTP
				if (this.conf.useFileAccess() && (filePath != null)) {
					accessURL = buildBasePath(filePath, contentPath);
					// Meta URLs are built only for channels with a meta attachment, and the two
					// are always set together, which the null check before setMetaURLs relies on.
					if (this.channelDefinition.hasMetaAttachment()) {
						metaAccessBaseURL = buildBasePath(metaFilePath,metaContentPath);
						metaHttpBaseURL = buildBasePath(metaHttpPath,metaContentPath);
					}
				} else {
					accessURL = buildBasePath(accessHttpPath, contentPath);
					if (this.channelDefinition.hasMetaAttachment()) {
						metaAccessBaseURL = buildBasePath(metaAccessHttpPath,metaContentPath);
						metaHttpBaseURL = buildBasePath(metaHttpPath,metaContentPath);
					}
				}
				accessBaseURL = accessURL.toString();
				accessURL.append("content_");
				accessURL.append(guid);
				accessURL.append(".xml");
			} else {
				// Unit-test documents are read from the base URL's path as "<guid>.cms", with no
				// content path involved.
				accessURL = new StringBuffer(unittestBaseURL.getPath());
				accessBaseURL = accessURL.toString();
				accessURL.append(guid);
				accessURL.append(".cms");
				httpBaseURL = buildBasePath(httpPath, contentPath);
				if (this.channelDefinition.hasMetaAttachment()) {
					metaAccessBaseURL = new StringBuffer(unittestBaseURL
							.getPath());
					metaHttpBaseURL = buildBasePath(metaHttpPath,
							metaContentPath);
				}
			}

			IMDocument rc = new IMDocument(this.conf, contentId, liveContent,
					isPublished, fetchURL, accessBaseURL, accessURL.toString(),
					httpBaseURL.toString());
			rc.setChannelDefinition(this.channelDefinition);
			rc.setLastModificationTime(actionTimestamp);
			rc.setEncoding(CharacterEncoding.UTF_8());
			rc.setLanguage(language);
			if (contentTextId != null) {
				rc.setContentTextId(contentTextId);
			}
			if (metaAccessBaseURL != null) {
				rc.setMetaURLs(metaAccessBaseURL.toString(), metaHttpBaseURL
						.toString());
			}
			return rc;
		}

		/**
		 * Creates a new document to delete
		 * 
		 * @param httpPath
		 *            This is the http path that is to be prepended to the
		 *            contentPath.
		 * @param filePath
		 *            This is the path that is to be prepended to the
		 *            contentPath. The path may be a file path or an HTTP path.
		 * @param liveContent
		 *            True if this is a live record (different rules apply)
		 * @param contentId
		 *            The content id
		 * @param contentTextId
		 *            The content text id
		 * @param actionTimestamp
		 *            The action timestamp
		 */
		protected IMDocument createDeletedDocument(String httpPath,
				String filePath, boolean liveContent, String contentId,
				String contentTextId, Timestamp actionTimestamp,
				boolean isPublished, Language language) throws CrawlerException,
				ContentStoreException {

			// Deleted documents carry no access URLs; they are matched in the store only by fetch
			// URL and language, and they are tagged with the crawl event id.
			String fetchURL = buildFetchURL(contentId, liveContent, isPublished);
			IMDocument rc = new IMDocument(this.conf, contentId, liveContent,
					isPublished, fetchURL, null, null, null);
			rc.setChannelDefinition(this.channelDefinition);

			rc.setLanguage(language);
			rc.markDeleted(true);
			rc.setCrawlEventId(this.eventInstance.getExternalId());
			return rc;
		}

		/**
		 * Builds the document fetchURL
		 */

		protected String buildFetchURL(String contentId, boolean liveContent,
				boolean isPublished) throws CrawlerException {
			// The fetch URL is : im:<repository>/<channel (refkey)>/live/<content id>
			// or im:<repository>/<channel (refkey)>/staging/draft/<content id>
			// or im:<repository>/<channel (refkey)>/staging/published/<content id>
			StringBuffer buf = new StringBuffer("im:").append(
					IMChannelCrawler.this
							.getRepositoryDefinition(this.conf, this.lang)
							.getRefKey());
			buf.append("/").append(this.channelRefKey);
			buf.append("/").append(liveContent ? LIVE_TAG : STAGING_TAG);
			if (!liveContent) {
				buf.append("/").append(isPublished ? PUBLISHED_TAG : "draft");
			}
			buf.append("/").append(contentId);
			return buf.toString();
		}

		/**
		 * Called by the node builder after the last element; it commits deletions left in an
		 * unfinished batch, and a store failure becomes a NodeBuilderException.
		 */
		public Object finish(Object rc) throws NodeBuilderException {
			try {
				if (this.deletedDocCount > 0) {
					commitContentStore(getContentStore());
				}
				return rc;
			} catch (ContentStoreException ex) {
				throw new NodeBuilderException(-1, -1,
						"Content Store Update failed", ex);
			}
		}

		/**
		 * Does nothing if no store was ever fetched, that is, if no deletion happened.
		 */
		public void rollbackContentStore() throws ContentStoreException {
			if (this.contentStore != null) {
				contentStore.rollback();
			}
		}
	}

	/**
	 * Queries the IM server for the locales of the channel and returns the
	 * parsed response. This method executes a SOAP call.
	 */
	protected Node getLocalesForChannel(IMCrawlerConfig _cc)
			throws CrawlerException {
		Node n = null;
		Log log = Execution.context().log();
		try {
			// Setup the SOAP call
			Call call = new Call();
			call.setTargetObjectURI(this.conf.getURN());
			call.setMethodName(this.conf.getLocalesForChannelMethod());

			call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
			StringDeserializer stringDeser = new StringDeserializer();

			call.getSOAPMappingRegistry().mapTypes(
					"http://schemas.xmlsoap.org/soap/encoding/",
					new QName("http://schemas.xmlsoap.org/soap/encoding/",
							"string"), String.class, null, stringDeser);

			Vector params = new Vector();
			Parameter p = new Parameter("siterefkey", String.class,
					this.conf.getRepository(), null);
			params.addElement(p);

			p = new Parameter("channel", String.class, this.conf.getChannel(),
					null);
			params.addElement(p);

			p = new Parameter("mode", Integer.class, new Integer(this.state
					.getCrawlMode().getId()), null);
			params.addElement(p);

			call.setParams(params);

			// Invoke call
			Response response = call.invoke(this.conf.getConnectURL(), "");

			// Check response
			if (response.generatedFault()) {
				Fault fault = response.getFault();
				String faultString = fault.getFaultString();

				// Translate known faults into specific crawler errors
				if (faultString.indexOf("Repository not found") >= 0) {
					throw IMLogEvents.recordImBadRepositoryRefkey(this.conf
							.getRepository(), fault.getFaultCode(), fault
							.getFaultString());
				} else if (faultString.indexOf("Content Channel not found") >= 0) {
					throw IMLogEvents.recordImBadChannelRefkey(this.conf
							.getRepository(), this.conf.getChannel(), fault
							.getFaultCode(), fault.getFaultString());
				} else if (faultString
						.indexOf("The requested locales is not configured in Oracle Knowledge") >= 0) {
					throw IMLogEvents.recordImLocalNotFound(this.conf
							.getRepository(), this.conf.getChannel(), fault
							.getFaultCode(), fault.getFaultString());
				} else {
					throw IMLogEvents.recordImGetModifiedRecordsFailed(this.conf
							.getConnectURL(), this.conf.getRepository(),
							this.conf.getChannel(), fault.getFaultCode(), fault
									.getFaultString());
				}
			}

			// Get the return value
			Parameter result = response.getReturnValue();
			String xmlString = result.getValue().toString();

			if (log.severity() >= 4) {
				log
						.event(
								4,
								"IM_CRAWLER_GET_LOCALES_FOR_CHANNEL service method output :\n  "
										+ xmlString);
			}

			// Parse the response
			NodeBuilder nb = new NodeBuilder();
			n = (Node) nb.process(new StringReader((xmlString)));

			if (log.severity() >= 4) {
				log
						.event(
								4,
								"IM_CRAWLER_GET_LOCALES_FOR_CHANNEL xml node builder output :\n  "
										+ n.toString());
			}

		} catch (ThreadDeath td) {
			IMLogEvents.recordImUnexpectedException(td);
			throw td;
		} catch (CrawlerException ex) {
			throw ex;
		} catch (Throwable t) {
			if (t.toString().indexOf("java.net.ConnectException:") >= 0) {
				throw IMLogEvents.recordImConnectFailure(this.conf
						.getConnectURL(), t);
			} else {
				throw new CrawlerException(
						"IM_CRAWLER_GET_LOCALES_FOR_CHANNEL_FAILED", t);
			}
		}
		return n;
	}

	/* Retrieves the IM locales available for the channel and checks them
		 * against the locales enabled on the search side
		 */

	private List<Language> getLocalesFromIM(IMCrawlerConfig _cc) {
		Log log = Execution.context().log();
		List<String> locales = new ArrayList<String>(); //used to hold IM locales 
		List<Language> enabledIMLocales = new ArrayList<Language>(); //used to hold enabled IM locales 
		List<Language> enabledLanguages = Language.getEnabledLanguages();
		try {
			Node rc = getLocalesForChannel(_cc);
			if (rc != null) {
				List<Node> rcLocales = rc.getChildren();
				if (rcLocales != null && rcLocales.size() >0) {
					for (Node locale : rcLocales) {
						// A locale without a locale-code child throws a NullPointerException here,
						// which the catch below turns into the all-enabled fallback.
						Node localeCode = locale.child("locale-code");
						String lcode = localeCode.getRawText();
						if(lcode != null ) {
							lcode = lcode.trim();
							lcode = lcode.replace("_", "-");
							locales.add(lcode);
							if (log.severity() >= 4)
								log.event(4, "IM_LOCALE_FETCHED  "+lcode+
										" for channel "
									+ this.conf.getChannel() + " in repository "
									+ this.conf.getRepository());
						}
					}

					for (String locale : locales) {
						Language lang = Language.decode(locale);
						if(lang != null) {
							if(lang.isEnabled()){
								enabledIMLocales.add(lang);
								if (log.severity() >= 4)
									log.event(4, "IM_LOCALE_ALLOWED  "+locale+
											" for channel "
											+ this.conf.getChannel() + " in repository "
											+ this.conf.getRepository());
							}else{
								log.event(LOG_ERROR, "IM_LOCALE is not enabled on search side "+locale+
										" for channel "
										+ this.conf.getChannel() + " in repository "
										+ this.conf.getRepository());
							}
						}else{
							log.event(LOG_ERROR, "IM_LOCALE is not available on search side "+locale+
									" for channel "
									+ this.conf.getChannel() + " in repository "
									+ this.conf.getRepository());
						}
					}
					return enabledIMLocales;
				} else {
					log.event(LOG_EVENT,
							"IM_LOCALES_NOT_AVAILABLE for channel  "
							+ this.conf.getChannel() + " in repository "
							+ this.conf.getRepository());
					return enabledLanguages;
				}
			} else {
				log.event(LOG_EVENT, "IM_LOCALES_NOT_AVAILABLE for channel  "
						+ this.conf.getChannel() + " in repository "
						+ this.conf.getRepository());
				return enabledLanguages;
			}
		} catch (CrawlerException ce) {
			IMLogEvents.recordImLocalNotFound(this.conf.getRepository(),
					this.conf.getChannel(), "", "");
			log.event(LOG_EVENT, "IM_LOCALES_NOT_AVAILABLE for channel  "
					+ this.conf.getChannel() + " in repository "
					+ this.conf.getRepository());
			return enabledLanguages;
		} catch (NullPointerException ex) {
			log.event(LOG_EVENT, "IM_LOCALES_NOT_AVAILABLE for channel  "
					+ this.conf.getChannel() + " in repository "
					+ this.conf.getRepository());
			return enabledLanguages;
		}
	}

	/**
	 * Labels the config with the languages that answered in findContent and then clears the list
	 * for the next run.
	 */
	public boolean findComplete() {
		super.findComplete();
		addLabel(conf, activeLans);
		activeLans = null;
		return true;
	}

}
