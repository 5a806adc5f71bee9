/*
 * For each page the crawler fetches, decides whether to add, replace, mark deleted or skip its
 * stored copy, and writes the result to the content store or, in spider-to-disk mode, to a file.
 * compareModificationDates fills two URL sets from HEAD results, and processDocument uses them to
 * skip unchanged pages or to force replacement. processDocument commits every 2000 counted pages,
 * and finish commits the rest and clears both sets.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.StartPoint;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.perf.MemoryUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashSet;

import net.lanbebex.http.DocManagerException;
import net.lanbebex.http.HttpDoc;
import net.lanbebex.http.HttpDocManager;

public class httpDocumentManager
	extends Document
	implements HttpDocManager, IConfigConstants {

	private static final long serialVersionUID = 8100;

	static {
		new String("$Id: httpDocumentManager.java 48565 2013-03-22 17:02:29Z dev.two@vendor.example $");
	}

	private String collectionName = null;
	private HttpCrawlerConfig conf = null;
	/**
	 * URLs whose HEAD date matched the stored copy; processDocument skips them.
	 */
	private HashSet HEADSeenNotModified = new HashSet(1000);
	/**
	 * URLs whose HEAD date differed; they send an existing stored copy into the replace path.
	 */
	private HashSet HEADSeenModified = new HashSet(1000);
	private int incrementalMethod;
	/**
	 * Counts pages that got past the early returns in processDocument, whether or not anything was
	 * stored; it drives the periodic commit.
	 */
	private int commitCount = 0;
	private EventInstance crawlEvent = null;

	public httpDocumentManager(
		HttpCrawlerConfig conf,
		EventInstance crawlEvent) {
		super();
		this.conf = conf;
		this.collectionName = conf.getCollectionName();
		this.setCollectionName(collectionName);
		this.incrementalMethod = conf.getIncrementalMethod();
		this.crawlEvent = crawlEvent;
	}

	public HttpCrawlerConfig getCrawlerConfig() {
		return this.conf;
	}

	public String getCollectionName() {
		return this.collectionName;
	}
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}



	public void storeDocument(HttpDoc doc) throws DocManagerException {
	}


	public void removeDocument(URL url) {
	}


	public String findDuplicate(HttpDoc doc) throws IOException {
		return null;
	}

	public void finish() {
		try {
			// Commit failures are logged rather than thrown so the set reset still runs.
			Execution.context().content().commit();
			Execution.context().log().event(
				LOG_EVENT,
				"DEBUG_MESSAGE",
				"Committed " + this.commitCount + " documents.");
		} catch (Exception ex) {
			Execution.context().log().event(
				LOG_FATAL,
				"DEBUG_MESSAGE",
				"Commit of " + this.commitCount + " documents failed: " + ex);
		}

		// Fresh sets keep HEAD results from carrying past this finish call.
		this.HEADSeenNotModified = new HashSet(1000);
		this.HEADSeenModified = new HashSet(1000);

	}

	public HttpDoc retrieveFromCache(URL u) {
		return null;
	}

	public boolean compareModificationDates(HttpDoc doc)
		throws DocManagerException {
		// Only incremental method 1 compares dates; any other value returns false for every page.
		if (incrementalMethod == 1) {
			try {
				ContentStore cs = Execution.context().content();
				Document oldDoc =
					cs.getDocument(this.collectionName, doc.getURL().toExternalForm());
				if (oldDoc == null) {
					return false;
				} else {
					Timestamp oldTS = oldDoc.getLastModificationTime();
					Timestamp newTS = new Timestamp(doc.getLastModifiedAsMilliSecondsRounded());
					// Equal timestamps, such as 1000 ms stored and 1000 ms from HEAD, report the
					// page unchanged; any difference, earlier or later, counts as modified.
					if (oldTS.compareTo(newTS) == 0) {
						this.HEADSeenNotModified.add(
							doc.getURL().toExternalForm());
						return true;
					} else {
						this.HEADSeenModified.add(
							doc.getURL().toExternalForm());
						return false;
					}
				}
			} catch (ContentStoreException cse) {
				throw new DocManagerException(cse);
			}

		}
		return false;
	}

	/**
	 * Each page passes three early exits (not indexable, unchanged by HEAD, spider-to-disk), then
	 * is compared with the stored copy to set createDoc and newDoc, which decide whether to store
	 * it and which counter rises.
	 */
	public void processDocument(
		StartPoint startPoint,
		HttpDoc doc,
		TaskStatus taskStatus)
		throws DocManagerException {

		if (!doc.shouldIndex()) {
			HttpLogEvents.logDocmgrDocIndexingNotAllowed(
				doc.getURL().toExternalForm());
			return;
		}

		Document oldDoc = null;
		try {

			if (HEADSeenNotModified
				.contains(doc.getURL().toExternalForm())) {
				return;
			}

			httpDocument httpDoc = new httpDocument(this.conf);
			httpDoc.sync(startPoint, doc);

			// Spider-to-disk mode writes the raw body to a file and never reads or writes the
			// content store for this page.
			if (this.conf.getSpiderToDisk()) {

				this.saveDocToDisk(httpDoc);
				httpDoc.releaseContent();
				Execution.context().log().event(
					LOG_EVENT,
					"DEBUG_MESSAGE",
					"Spider to disk stored document.");
				return;
			}

			// Detection runs again because sync has now set the URLs that the constructor lacked.
			conf.detectDocumentType(httpDoc);
			conf.detectDocumentEncoding(httpDoc);

			boolean createDoc = false;
			boolean newDoc = false;
			oldDoc =
				Execution
					.context()
					.content()
					.getDocumentData(this.conf, doc.getURL().toExternalForm());

			if (oldDoc == null) {
				if (!doc.shouldDelete()) {
					createDoc = true;
					newDoc = true;
				} else {
					httpDoc.setIsDeleted(true);
					Execution.context().content().updateDocument(
						this.conf,
						httpDoc);
				}
			} else {
				// An existing copy that is being deleted, was seen modified by HEAD, or differs by
				// the config's test is marked deleted, and a new one is created unless deleting. A
				// HEAD-modified page whose content proves unchanged returns with no update.
				if (doc.shouldDelete()
					|| HEADSeenModified.contains(oldDoc.getFetchURL())
					|| this.conf.isModifiedDocument(oldDoc, httpDoc)) {
					if (HEADSeenModified.contains(oldDoc.getFetchURL())) {
						if (!this.conf
								.isModifiedDocument(oldDoc, httpDoc)) {
							return;
						}
					}
					// Replacing a copy that was already deleted counts as an addition, not a
					// modification.
					if (oldDoc.isDeleted())
					{
						newDoc = true;
					}
					if (!doc.shouldDelete()) {
						createDoc = true;
					} else {
						oldDoc.setStatusCode(Document.STATUS_NOT_FOUND);
						if (!oldDoc.isDeleted()) {
							// Only copies not yet deleted raise the deleted count, so a repeated
							// delete counts once.
							taskStatus.incrementDeletedDocCount();
						}
					}
					HttpLogEvents.logDocmgrMarkDocDeleted(
						oldDoc.getFetchURL(),
						oldDoc.getDocSizeK());
					oldDoc.markDeleted(true);
					Execution.context().content().updateDocument(
						this.conf,
						oldDoc);
				} else {
					// An unchanged copy is left alone unless it was deleted and the page is live
					// again, in which case it is recreated as new.
					createDoc = false;

					if (oldDoc.isDeleted()) {
						if (!doc.shouldDelete()) {
							newDoc = true;
							createDoc = true;
						}
					}

				}

			}

			if (createDoc) {
				httpDoc.setIndexingAllowed(true);

				this.conf.applyDocumentAttributeSelectors(httpDoc);
				this.conf.applyDocumentSupertitleSelectors(httpDoc);

				HttpLogEvents.logDocmgrStoringNewDoc(
					httpDoc.getFetchURL(),
					httpDoc.getDocSizeK());
				if (newDoc) {
					taskStatus.incrementAddedDocCount();
				} else {
					taskStatus.incrementModifiedDocCount();
				}

				// The page at a jump start point's own URL is stored but not indexed.
				if ((httpDoc
					.getFetchURL()
					.equals(startPoint.getStartPointURL()))
					&& ((startPoint instanceof HttpStartPoint
						&& ((HttpStartPoint) startPoint).isJump()))) {
					httpDoc.setIndexingAllowed(false);
				}

				updateStatusForCrawledDocument(
					httpDoc.getFetchURL(),
					httpDoc.getDocSizeK(),
					taskStatus,
					startPoint);

				if (this.crawlEvent != null) {
					httpDoc.setCrawlEventId(this.crawlEvent.getExternalId());
				}

				try {

					Execution.context().content().updateDocument(
						this.conf,
						httpDoc);
					// When a page is re-added over a copy deleted as not found, the old record's
					// status goes back to OK.
					if ((oldDoc != null)
						&& (oldDoc.isDeleted())
						&& (oldDoc.getStatusCode() == Document.STATUS_NOT_FOUND)) {
						oldDoc.setStatusCode(Document.STATUS_OK);
						Execution.context().content().updateDocument(
							this.conf,
							oldDoc);
					}

				} catch (ContentStoreException ex) {
					Execution.context().log().event(
						LOG_FATAL,
						"HTTP_CRAWLER_DOC_UPDATE_FAILED",
						new Object[] {
							httpDoc.getFetchURL(),
							httpDoc.getDisplayURL(),
						new Integer(httpDoc.getDocId())},
						ex);

				}

			}

			// For example, the 2000th and 4000th pages to reach here trigger a commit; finish
			// commits whatever remains.
			this.commitCount++;
			if (this.commitCount % 2000 == 0) {
				Execution.context().content().commit();
				Execution.context().log().event(
					LOG_EVENT,
					"DEBUG_MESSAGE",
					"Committed " + this.commitCount + " documents.");
			}
			if (Execution.context().log().shouldLog(4)) {
				Execution.context().log().event(
					4,
					"HTTP_CRAWLER_MEMORY_USAGE_BEFORE_RELEASE",
					MemoryUtil.memoryString());
			}

			// Content is released and references are cleared so large bodies do not stay in memory
			// between pages; the level 4 memory logs bracket this step.
			if (oldDoc != null) {
				oldDoc.releaseContent();
			}
			oldDoc = null;

			if (httpDoc != null) {
				httpDoc.releaseContent();
			}
			httpDoc = null;

			if (Execution.context().log().shouldLog(4)) {
				Execution.context().log().event(
					4,
					"HTTP_CRAWLER_MEMORY_USAGE_AFTER_RELEASE",
					MemoryUtil.memoryString());
			}
		} catch (ContentStoreException e) {
			throw new DocManagerException(e);
		}
	}

	private void updateStatusForCrawledDocument(
		String fetchURL,
		int docSizeK,
		TaskStatus taskStatus,
		StartPoint startPoint) {
		if (taskStatus.isTestMode()) {
			taskStatus.addTestModeDetail(
				startPoint.getStartPointURL(),
				fetchURL,
				docSizeK);
		}
		taskStatus.incrementDocCount();
	}

	/**
	 * Copies the raw component to spiderDirectory/content/collection/<collection>/<path built from
	 * the URL>, creating the parent directories first.
	 */
	private void saveDocToDisk(httpDocument doc) {
		try {

			String fetchURL = doc.getFetchURL();
			String url = URLEncoder.encode(fetchURL, "UTF-8");
			int index = url.indexOf("http%3A%2F%2F");
			if (index >= 0) {
				index += 12;
			} else {
				index = url.indexOf("https%3A%2F%2F");
				if (index >= 0) {
					index += 13;
				}
			}

			// With neither scheme prefix, every encoded slash in the URL becomes a path separator.
			if (index < 0) {
				index = 0;
			}
			String prefix = url.substring(0, index);
			String suffix = url.substring(index);
			suffix = suffix.replaceAll("%2F", "/");
			url = prefix + suffix;

			String baseName =
				this.conf.getSpiderDirectory()
					+ "/content/collection/"
					+ collectionName;
			String fileName =
				baseName
					+ "/"
					+ url;

			File target = new File(fileName);
			String basePath = new File(baseName).getCanonicalPath();
			// Canonical paths resolve any .. segments. A target outside the collection directory
			// throws, the catch below prints the exception, and nothing is written.
			if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
				throw new IOException(
					"Document path outside of collection directory: " + fileName);
			}
			File parent = new File(target.getParent());
			parent.mkdirs();

			DataInputStream dis =
				new DataInputStream(doc.getInputStream(DataComponent.RAW));
			DataOutputStream dos = new DataOutputStream(
				new BufferedOutputStream(
					new FileOutputStream(new File(fileName))));
			FileUtils.copyStream(dis, dos, 1024);
			dis.close();
			dos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean hasHEADBeenSeenAndNotModified(String url) {

		if (HEADSeenNotModified.contains(url)) {
			return true;
		} else {
			return false;
		}
	}
}
