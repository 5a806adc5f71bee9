package net.lanbebex.spider;

import com.renrevia.content.common.CrawlRuleStatus;
import com.renrevia.content.common.URLCheck;
import com.renrevia.content.javahttp.BasicAuthSupport;
import com.renrevia.content.javahttp.HttpLogEvents;
import com.renrevia.content.javahttp.HttpStartPoint;
import com.renrevia.content.javahttp.IURLHandler;
import com.renrevia.content.javahttp.NtlmSupport;
import com.renrevia.content.javahttp.ProxySupport;
import com.renrevia.content.javahttp.httpCrawler;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableBoolean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.lanbebex.html.FormHandler;
import net.lanbebex.html.HtmlDocument;
import net.lanbebex.http.DocManagerException;
import net.lanbebex.http.DownloadRuleSet;
import net.lanbebex.http.HttpDoc;
import net.lanbebex.http.HttpDocManager;
import net.lanbebex.http.HttpTool;

/**
 * The web robot: starting from the tasks it is given (start points and known documents) it
 * retrieves pages with a pool of RobotTaskThreads, hands each document to the document manager
 * and follows the links of HTML pages down to the configured depth. A URL is visited when the
 * host check, the URL check (crawl rules) and robots.txt allow it; each URL is visited once per
 * crawl unless it matches a "visit many" entry.
 * <p>
 * The depth of a task is the number of levels still to crawl: a start point gets the maximum
 * depth, its links one less, and pages at depth 1 are retrieved but their links not followed.
 * </p>
 */
public class WebRobot implements ILogConstants {

	/** Flag the HttpTools wait on; false once the whole crawl is complete. */
	private MutableBoolean threadsShouldContinue = new MutableBoolean(true);
	/** Flag of the worker threads of the current run. */
	private MutableBoolean runShouldContinue = new MutableBoolean(true);
	private MutableBoolean downloadShouldPause = new MutableBoolean(false);

	private HttpTool httpTool;
	private httpCrawler crawler = null;
	private String collectionName = "";
	private IURLHandler urlHandler = null;
	private boolean checkDuplicates = false;
	private HttpDocManager docManager = null;
	private Vector allowedURLs = new Vector();
	private Vector formHandlers = new Vector();
	private Vector visitMany = new Vector();
	private DownloadRuleSet downloadRuleSet = null;
	private URLCheck urlCheck = null;
	private int maxDownloadingThreads = 1;
	private boolean ignoreRobotsTxt = false;
	private boolean allowAnyHost = false;
	private boolean flexibleHostCheck = false;
	private int maxDepth = 1;
	private String startReferer = "-";
	private int maxBlockedThreads = 5;

	private HttpStartPoint startPoint = null;
	private URL startURL = null;

	/** Tasks accepted but not yet handed to the threads. */
	private LinkedList todo = new LinkedList();
	/** The list the RobotTaskThreads take their tasks from. */
	private ArrayList toDownloadList = new ArrayList();
	/** Tasks handed to the threads, waiting for their download to complete. */
	private List inProgress = new ArrayList();
	/** Keys of the tasks accepted in this crawl. */
	private Set visited = new HashSet();
	/** URLs of the known documents queued by the crawler. */
	private Set configured = new HashSet();
	/** Content MD5 to URL of the documents stored, to find duplicates. */
	private Map contentHashes = new HashMap();
	/** Disallowed path prefixes of robots.txt by protocol://host:port. */
	private Map robotsRules = new HashMap();
	/**
	 * robotsRules has its own lock because isAllowed is public and not synchronized on the robot.
	 */
	private Object robotsLock = new Object();

	private RobotTaskThread[] threads = new RobotTaskThread[0];
	private BlockedThreads blockedThreads = null;
	private boolean fail = false;
	private TaskStatus taskStatus = null;

	private long countWeb = 0;
	private long countRefresh = 0;
	private long countNoRefresh = 0;
	private long countStored = 0;

	public WebRobot() {
		this.httpTool = new HttpTool(this);
	}

	/** The flag all HttpTools of this robot check while waiting for a download. */
	public MutableBoolean threadsShouldContinue() {
		return threadsShouldContinue;
	}

	public void setCrawler(httpCrawler crawler) { this.crawler = crawler; }

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
		httpTool.setCollectionName(collectionName);
	}

	public void setURLHandler(IURLHandler urlHandler) { this.urlHandler = urlHandler; }
	public void setTimeout(int seconds) { httpTool.setTimeout(seconds); }
	public void setCheckDuplicates(boolean check) { this.checkDuplicates = check; }
	public void setHttpHeaders(List headers) { httpTool.setHttpHeaders(headers); }
	public void setNtlm(boolean activate, NtlmSupport ntlm) { httpTool.setNtlm(activate, ntlm); }
	public void setBasicAuth(boolean activate, BasicAuthSupport basic) { httpTool.setBasicAuth(activate, basic); }
	public void setProxy(boolean activate, ProxySupport proxy) { httpTool.setProxy(activate, proxy); }
	public void setDocManager(HttpDocManager docManager) { this.docManager = docManager; }
	public HttpDocManager getDocManager() { return docManager; }
	public void setAllowedURLs(Vector urls) { this.allowedURLs = urls == null ? new Vector() : urls; }
	public void setFormHandlers(Vector handlers) { this.formHandlers = handlers == null ? new Vector() : handlers; }
	public void setVisitMany(Vector visitMany) { this.visitMany = visitMany == null ? new Vector() : visitMany; }

	public void setDownloadRuleSet(DownloadRuleSet rules) {
		this.downloadRuleSet = rules;
		httpTool.setDownloadRuleSet(rules);
	}

	public void setURLCheck(URLCheck check) { this.urlCheck = check; }
	/**
	 * Clamped to one. With zero threads, allThreadsStopped() would be true at once and run() would
	 * report failure.
	 */
	public void setMaxDownloadingThreads(int n) { this.maxDownloadingThreads = Math.max(1, n); }
	public void setIgnoreRobotsTxt(boolean ignore) { this.ignoreRobotsTxt = ignore; }
	public void setAllowAnyHost(boolean allow) { this.allowAnyHost = allow; }
	public void setFlexibleHostCheck(boolean flexible) { this.flexibleHostCheck = flexible; }
	public void setEnableCookies(boolean enable) { httpTool.setEnableCookies(enable); }
	public void setCookiePolicy(int policy) { httpTool.setCookiePolicy(policy); }
	public void setBandwidth(int bandwidth) { httpTool.setBandwidth(bandwidth); }
	public void setMaxDepth(int maxDepth) { this.maxDepth = maxDepth; }
	public int getMaxDepth() { return maxDepth; }
	public void setStartReferer(String referer) { this.startReferer = referer; }
	public void setMaxBlockedThreads(int n) { this.maxBlockedThreads = n; }

	/**
	 * Sets the start point of the next run: the host check compares with its URL, and its cookies
	 * go into the cookie cache.
	 */
	public void setStartPoint(HttpStartPoint sp) {
		this.startPoint = sp;
		try {
			// When startURL is null, only the start point, known documents, allowed URLs or
			// allowAnyHost pass the host check.
			this.startURL = new URL(sp.getStartPointURL());
		} catch (MalformedURLException e) {
			HttpLogEvents.logMalformedUrlError(e);
			this.startURL = null;
		}
		httpTool.setStartPoint(sp);
	}

	/** Marks the URL of a known document; it passes the host check like a start point. */
	public void addConfiguredTask(String url) {
		if (url != null) {
			configured.add(url);
		}
	}

	/** True when a worker thread stopped on a fatal error (out of memory). */
	public boolean getFailStatus() {
		return fail;
	}

	/**
	 * Accepts a task unless it is empty, already visited, beyond the crawl depth or not allowed.
	 */
	public synchronized void addTask(RobotTask task, TaskStatus taskStatus) {
		// A null status keeps the one already set. Links and HEAD follow-ups pass null.
		if (taskStatus != null) {
			this.taskStatus = taskStatus;
		}
		if (task == null) {
			HttpLogEvents.logNullTaskNotAllowed();
			return;
		}
		URL u = task.getUrl();
		if (u == null) {
			HttpLogEvents.logEmptyTaskFoundIngoring();
			return;
		}
		// A depth below 1 means nothing is left to crawl at this level.
		if (task.getMaxDepth() < 1) {
			HttpLogEvents.logMaxSearchDepthReachedUrl(u.toExternalForm());
			return;
		}
		String key = task.getKey();
		// URLs under a "visit many" prefix skip the visited test and may be queued again.
		if (visited.contains(key) && !isVisitMany(u)) {
			HttpLogEvents.logLinkAlreadyVisited(u.toExternalForm());
			return;
		}
		CrawlRuleStatus status = new CrawlRuleStatus();
		if (!isAllowed(u, status)) {
			HttpLogEvents.logUrlFilteredOut(u.toExternalForm());
			return;
		}
		// The key is recorded only after the checks pass, so a refused URL is checked afresh when
		// it is seen again.
		visited.add(key);
		task.setCookieManager(httpTool.getCookieManager());
		todo.add(task);
	}

	private boolean isVisitMany(URL u) {
		String s = u.toExternalForm();
		for (int i = 0; i < visitMany.size(); i++) {
			Object o = visitMany.get(i);
			// This is a plain prefix test on the external form of the URL.
			if (o != null && s.startsWith(o.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is the robot allowed to visit the URL? Checks the host, then the URL check (crawl rules),
	 * then robots.txt. The reason of a refusal goes into the status.
	 */
	public boolean isAllowed(URL u, CrawlRuleStatus status) {
		String s = u.toExternalForm();
		HttpLogEvents.logUrlcheck(s);
		if (!basicURLCheck(u)) {
			if (status != null) {
				status.setMessage("Host not allowed: " + u.getHost());
			}
			return false;
		}
		// The URL check writes its own reason into the status.
		if (urlCheck != null && !urlCheck.checkURL(u, status)) {
			HttpLogEvents.logUrlNotAllowedByUrlcheck(s);
			return false;
		}
		if (ignoreRobotsTxt) {
			HttpLogEvents.logUrlAllowedIgnoredByRobots(s);
		} else if (!robotsAllowed(u)) {
			HttpLogEvents.logUrlNotAllowedByRobots(s);
			if (status != null) {
				status.setMessage("Disallowed by robots.txt");
			}
			return false;
		}
		// A reason set by the URL check is kept. "allowed" only fills an empty message.
		if (status != null && status.getMessage() == null) {
			status.setMessage("allowed");
		}
		return true;
	}

	/**
	 * The host check: the start point and known documents pass; other URLs must be on the host of
	 * the start point (with the flexible check: on the same domain), begin with an allowed URL, or
	 * any host must be allowed.
	 */
	protected boolean basicURLCheck(URL u) {
		String s = u.toExternalForm();
		// This is an exact string comparison with the start point URL, without any normalisation.
		if (startPoint != null && s.equals(startPoint.getStartPointURL())) {
			HttpLogEvents.logUrlAllowedStartingPoint(s);
			return true;
		}
		if (configured.contains(s)) {
			return true;
		}
		// Start point and known documents are checked first, so they pass even when the host check
		// would refuse them.
		if (allowAnyHost) {
			HttpLogEvents.logBasicUrlCheckAllowedByOtherHosts();
			return true;
		}
		HttpLogEvents.logBasicUrlCheckAllowedOtherHostsOff();
		for (int i = 0; i < allowedURLs.size(); i++) {
			Object o = allowedURLs.get(i);
			if (o != null && s.startsWith(o.toString())) {
				return true;
			}
		}
		if (startURL == null) {
			HttpLogEvents.logBasicUrlCheckFail(s);
			return false;
		}
		HttpLogEvents.logBasicUrlCheckCompareToStartUrl(s, startURL.toExternalForm());
		String host = u.getHost().toLowerCase();
		String startHost = startURL.getHost().toLowerCase();
		if (host.equals(startHost)) {
			HttpLogEvents.logBasicUrlCheckMatchesStartHost();
			return true;
		}
		if (flexibleHostCheck) {
			if (domainOf(host).equals(domainOf(startHost))) {
				HttpLogEvents.logBasicUrlCheckAllowedFlexHostCheck();
				return true;
			}
			HttpLogEvents.logBasicUrlCheckNotAllowedFlexHostFail(host, startHost);
		} else {
			HttpLogEvents.logBasicUrlCheckFlexHostCheckOff();
		}
		HttpLogEvents.logBasicUrlCheckFail(s);
		return false;
	}

	/** The last two labels of a host name ("www.a.example.com" gives "example.com"). */
	static String domainOf(String host) {
		if (host.matches("[0-9.]+")) {
			return host;
		}
		String[] parts = host.split("\\.");
		if (parts.length <= 2) {
			return host;
		}
		return parts[parts.length - 2] + "." + parts[parts.length - 1];
	}

	/** Checks the path of the URL against the Disallow lines of its host's robots.txt. */
	protected boolean robotsAllowed(URL u) {
		List disallow = robotsRulesFor(u);
		// getFile includes the query string, so a Disallow prefix is compared with the path plus
		// its query.
		String path = u.getFile();
		if (path == null || path.length() == 0) {
			path = "/";
		}
		for (int i = 0; i < disallow.size(); i++) {
			String pattern = (String) disallow.get(i);
			HttpLogEvents.logRobotComparingFileToPattern(path, pattern);
			// Disallow values are literal prefixes. "/private" refuses "/private/x" and
			// "/privateer".
			if (path.startsWith(pattern)) {
				HttpLogEvents.logRobotPatternDisallowsUrl();
				return false;
			}
		}
		HttpLogEvents.logRobotUrlAllowed();
		return true;
	}

	private List robotsRulesFor(URL u) {
		int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
		String key = u.getProtocol() + "://" + u.getHost().toLowerCase() + ":" + port;
		// The fetch runs under the lock. Concurrent checks wait, and each protocol, host and port
		// is fetched once.
		synchronized (robotsLock) {
			List rules = (List) robotsRules.get(key);
			if (rules == null) {
				rules = readRobotsTxt(u);
				// An empty list is stored after a failed fetch too, so the fetch is not retried
				// while the entry stays.
				robotsRules.put(key, rules);
				HttpLogEvents.logRobotDisallowSummaryInfo(key, rules.size());
			}
			return rules;
		}
	}

	/**
	 * Reads the host's robots.txt and returns the Disallow prefixes of the records for all robots
	 * ("User-agent: *"). A missing or unreadable file allows everything.
	 */
	private List readRobotsTxt(URL u) {
		List rc = new ArrayList();
		try {
			// A port of -1 leaves the protocol's default port in the robots.txt URL.
			URL robots = new URL(u.getProtocol(), u.getHost(), u.getPort(), "/robots.txt");
			HttpLogEvents.logRetrievingRobotsTxtFile(robots.toExternalForm());
			HttpDoc doc = httpTool.retrieveDocument(null, robots, RobotTask.METHOD_GET, null);
			if (doc == null || !doc.isOk() || doc.getContent() == null) {
				return rc;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(doc.getContent()), "ISO-8859-1"));
			String line;
			boolean forUs = false;
			boolean inAgents = false;
			while ((line = in.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash >= 0) {
					line = line.substring(0, hash);
				}
				line = line.trim();
				int colon = line.indexOf(':');
				// Blank lines and lines without a colon are skipped, so they do not end a record.
				if (colon < 0) {
					continue;
				}
				String field = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if (field.equals("user-agent")) {
					// Consecutive User-agent lines form one group. A User-agent line after other
					// fields starts a new record.
					if (!inAgents) {
						forUs = false;
					}
					inAgents = true;
					// Only "*" applies; records naming particular robots are ignored.
					if (value.equals("*")) {
						forUs = true;
					}
				} else {
					inAgents = false;
					// An empty Disallow line allows everything, so it adds no prefix.
					if (forUs && field.equals("disallow") && value.length() > 0) {
						rc.add(value);
						HttpLogEvents.logRobotsDisallowAdded(value);
					}
				}
			}
		} catch (Throwable t) {
			// Prefixes read before the failure are still returned.
			HttpLogEvents.logCannotReadRobotsTxtFile(t);
		}
		return rc;
	}

	/**
	 * Runs the robot until all accepted tasks are done: hands tasks to the worker threads,
	 * processes each retrieved document on this thread and queues its links.
	 */
	public void run(TaskStatus taskStatus) {
		if (taskStatus != null) {
			this.taskStatus = taskStatus;
		}
		// Set again on every run, since setDownloadComplete clears it at the end of a crawl.
		threadsShouldContinue.set(true);
		startThreads();
		try {
			while (true) {
				if (crawler != null) {
					crawler.checkForTaskInterrupt();
				}
				dispatchTasks();
				boolean progressed = processCompletedTasks();
				synchronized (this) {
					if (todo.isEmpty() && inProgress.isEmpty()) {
						break;
					}
				}
				// Work is left but no worker is alive, so the run is marked failed.
				if (allThreadsStopped()) {
					fail = true;
					break;
				}
				if (!progressed) {
					try {
						// The loop polls every 20 ms only when nothing finished in this pass.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// An interrupt ends the loop; the finally block still stops the threads.
						break;
					}
				}
			}
		} finally {
			stopThreads();
			HttpLogEvents.recordDisplayCrawledInfoForStartingPoint(countWeb, 0, countRefresh,
					countNoRefresh, countStored);
		}
	}

	private void startThreads() {
		// A fresh flag per run, so threads left from an earlier run keep the old flag, already
		// false.
		runShouldContinue = new MutableBoolean(true);
		blockedThreads = new BlockedThreads(maxBlockedThreads);
		threads = new RobotTaskThread[maxDownloadingThreads];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new RobotTaskThread(toDownloadList, runShouldContinue, downloadShouldPause,
					httpTool, collectionName, i, blockedThreads);
			// Daemon threads, so a thread hung in a read does not keep the JVM alive.
			threads[i].setDaemon(true);
			threads[i].start();
		}
	}

	private void stopThreads() {
		synchronized (runShouldContinue) {
			runShouldContinue.set(false);
		}
		synchronized (toDownloadList) {
			// Pending tasks are dropped and waiting threads woken, so they see the cleared flag.
			toDownloadList.clear();
			toDownloadList.notifyAll();
		}
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] != null) {
				if (threads[i].getFailStatus()) {
					fail = true;
				}
				try {
					// Waits at most 2 s per thread; a thread still blocked is left running.
					threads[i].join(2000);
				} catch (InterruptedException e) {
					// go on stopping the others
				}
			}
		}
	}

	private boolean allThreadsStopped() {
		for (int i = 0; i < threads.length; i++) {
			if (threads[i].getFailStatus()) {
				fail = true;
			}
			if (threads[i].isAlive()) {
				return false;
			}
		}
		return true;
	}

	private synchronized void dispatchTasks() {
		if (todo.isEmpty()) {
			return;
		}
		synchronized (toDownloadList) {
			while (!todo.isEmpty()) {
				RobotTask t = (RobotTask) todo.removeFirst();
				toDownloadList.add(t);
				// A task stays in inProgress until its download is marked complete, which keeps
				// run() looping.
				inProgress.add(t);
			}
			toDownloadList.notifyAll();
		}
		if (inProgress.size() > threads.length) {
			HttpLogEvents.logAllWorkerThreadsBusy();
		}
	}

	private boolean processCompletedTasks() {
		List done = new ArrayList();
		// The lock is held only while collecting finished tasks. Processing, which may call
		// addTask and the document manager, runs after it.
		synchronized (this) {
			for (Iterator it = inProgress.iterator(); it.hasNext();) {
				RobotTask t = (RobotTask) it.next();
				if (t.isDownloadComplete()) {
					it.remove();
					done.add(t);
				}
			}
		}
		for (int i = 0; i < done.size(); i++) {
			processTask((RobotTask) done.get(i));
		}
		return !done.isEmpty();
	}

	/**
	 * Handles one retrieved document: HEAD checks of known documents, errors (a 404 or 410 is
	 * passed on, so the store marks the document deleted), download rules, duplicates, and the
	 * links of HTML pages.
	 */
	protected void processTask(RobotTask task) {
		HttpDoc doc = task.doc;
		task.doc = null;
		URL u = task.getActualUrl();
		if (doc == null) {
			HttpLogEvents.logUrlNotDownloaded(task.getUrl().toExternalForm());
			return;
		}
		countWeb++;
		HttpLogEvents.logProcessingRetrievedUrl(u.toExternalForm());
		// The document level is the remaining depth of its task.
		doc.setDocLevel(task.getMaxDepth());
		try {
			if (doc.isRedirect()) {
				// a redirect to a URL the robot may not visit was not followed
				HttpLogEvents.logGotRedirect(u.toExternalForm());
				return;
			}
			// A HEAD that found the document gone falls through to the delete handling below.
			if (task.getMethod() == RobotTask.METHOD_HEAD && !doc.shouldDelete()) {
				// A failed HEAD counts as modified, so the document is fetched again with GET.
				if (doc.isOk() && docManager != null && docManager.compareModificationDates(doc)) {
					HttpLogEvents.logDocumentNotModified(u.toExternalForm());
					countNoRefresh++;
				} else {
					HttpLogEvents.logHeadUpdatedDoc(u.toExternalForm());
					countRefresh++;
					RobotTask get = new RobotTask(task.getUrl(), task.getMaxDepth(), task.getReferer(),
							RobotTask.METHOD_GET, task.getStartPointId());
					// The GET key differs from the HEAD key by its method, so the visited test
					// does not refuse it.
					addTask(get, null);
				}
				return;
			}
			if (doc.isUnauthorized()) {
				HttpLogEvents.logHttpUnauthorized(u.toExternalForm());
				return;
			}
			if (doc.shouldDelete()) {
				if (docManager != null) {
					docManager.processDocument(startPoint, doc, taskStatus);
				}
				return;
			}
			if (!doc.isOk()) {
				HttpLogEvents.logUrlNotDownloaded(u.toExternalForm());
				return;
			}
			if (downloadRuleSet != null && !downloadRuleSet.processAllowed(doc)) {
				HttpLogEvents.logDocProcessingNotAllowedByRuleset(u.toExternalForm());
				return;
			}
			// After a redirect, the final URL must pass the same checks as the task URL did in
			// addTask.
			if (!u.equals(task.getUrl()) && !isAllowed(u, new CrawlRuleStatus())) {
				HttpLogEvents.logDocProcessingNotAllowedByUrlcheck(u.toExternalForm());
				return;
			}
			HtmlDocument html = null;
			if (doc.isHTML()) {
				try {
					html = new HtmlDocument(u, doc.getContent(), doc.getCharset());
					// noindex and nofollow in the page are honoured unless robots rules are
					// ignored.
					doc.setShouldIndex(!html.isNoIndex() || ignoreRobotsTxt);
					doc.setShouldFollowLinks(!html.isNoFollow() || ignoreRobotsTxt);
				} catch (RuntimeException ex) {
					// html stays null. The document is still stored, but its links are not
					// followed.
					HttpLogEvents.recordUnableToParseHtmlDocument(u.toExternalForm(), ex.toString());
				}
			}
			// A duplicate is neither stored nor searched for links.
			if (checkDuplicates && isDuplicate(doc, u)) {
				return;
			}
			if (docManager != null) {
				docManager.processDocument(startPoint, doc, taskStatus);
				countStored++;
			}
			if (html != null) {
				if (!doc.shouldFollowLinks()) {
					HttpLogEvents.logNotFollowingLinksRobots();
				} else {
					followLinks(task, html);
				}
			}
		} catch (DocManagerException ex) {
			HttpLogEvents.logCouldNotProcessDocumentError(ex);
		} catch (RuntimeException ex) {
			// Matched by class name so that cancelling the crawl passes through instead of being
			// logged.
			if (ex.getClass().getName().endsWith("TaskInterruptError")) {
				throw ex;
			}
			HttpLogEvents.logErrorExtractingLinksFromDoc(u.toExternalForm(), ex);
		}
	}

	private boolean isDuplicate(HttpDoc doc, URL u) throws DocManagerException {
		String dup;
		try {
			dup = docManager == null ? null : docManager.findDuplicate(doc);
		} catch (IOException e) {
			throw new DocManagerException(e);
		}
		if (dup != null) {
			HttpLogEvents.logDuplicateContentCache(u.toExternalForm(), dup);
			return true;
		}
		String md5 = doc.getContentMD5();
		dup = (String) contentHashes.get(md5);
		// The same URL fetched again is not its own duplicate.
		if (dup != null && !dup.equals(u.toExternalForm())) {
			HttpLogEvents.logDuplicateContent(u.toExternalForm(), dup);
			return true;
		}
		// Recorded only when not a duplicate, so the first URL seen with this content stays the
		// reference.
		contentHashes.put(md5, u.toExternalForm());
		return false;
	}

	/** Queues the links and the handled forms of a page one level deeper. */
	protected void followLinks(RobotTask task, HtmlDocument html) {
		// A page at depth 3 queues its links at depth 2; a page at depth 1 queues none.
		int depth = task.getMaxDepth() - 1;
		String referer = task.getActualUrl().toExternalForm();
		HttpLogEvents.logBeginLinkExtraction();
		if (depth < 1) {
			HttpLogEvents.logMaxSearchDepthReached();
		} else {
			List links = html.getLinks();
			for (int i = 0; i < links.size(); i++) {
				URL link = (URL) links.get(i);
				if (urlHandler != null) {
					// The handler may rewrite a link or drop it by returning null.
					link = urlHandler.getURL(link.toExternalForm());
					if (link == null) {
						continue;
					}
				}
				addTask(new RobotTask(link, depth, referer, RobotTask.METHOD_GET, task.getStartPointId()), null);
			}
			List forms = html.getForms();
			for (int i = 0; i < forms.size(); i++) {
				HtmlDocument.Form form = (HtmlDocument.Form) forms.get(i);
				FormHandler fh = findFormHandler(form.getAction());
				if (fh == null) {
					HttpLogEvents.logNoFormHandlerForUrl(form.getAction().toExternalForm());
					continue;
				}
				HttpLogEvents.logFormHandlerForUrl(form.getAction().toExternalForm());
				// Compared case-sensitively; any other method, or none, gives a GET.
				int method = "POST".equals(form.getMethod()) ? RobotTask.METHOD_POST : RobotTask.METHOD_GET;
				RobotTask t = new RobotTask(form.getAction(), depth, referer, method, task.getStartPointId());
				// The parameters are part of the task key, so different parameter strings give
				// different tasks.
				t.setParamString(fh.buildParamString(form.getFields()));
				addTask(t, null);
			}
		}
		HttpLogEvents.logEndLinkExtraction();
	}

	private FormHandler findFormHandler(URL action) {
		for (int i = 0; i < formHandlers.size(); i++) {
			FormHandler fh = (FormHandler) formHandlers.get(i);
			// The form action must equal the handler's URL string exactly.
			if (fh.getUrl() != null && fh.getUrl().equals(action.toExternalForm())) {
				return fh;
			}
		}
		return null;
	}

	/**
	 * Ends the crawl: stops the worker threads and the download threads of the HttpTools.
	 */
	public void setDownloadComplete() {
		// The worker threads are stopped before the HttpTool flag is cleared and its threads shut
		// down.
		stopThreads();
		threadsShouldContinue.set(false);
		httpTool.shutdownThreads();
		httpTool.finish();
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getStartReferer() {
		return startReferer;
	}
}
