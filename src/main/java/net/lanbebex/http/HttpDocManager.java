package net.lanbebex.http;

import com.renrevia.content.StartPoint;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.IOException;
import java.net.URL;

/**
 * Receives the documents a WebRobot retrieves, and answers the robot's questions about documents
 * it has seen before (for incremental crawls and duplicate detection).
 */
public interface HttpDocManager {

	/** Stores a document (a cache of retrieved documents). */
	public void storeDocument(HttpDoc doc) throws DocManagerException;

	/** Hands a retrieved document to the content store. */
	public void processDocument(StartPoint startPoint, HttpDoc doc, TaskStatus taskStatus)
		throws DocManagerException;

	/** Removes a document that no longer exists. */
	public void removeDocument(URL url);

	/** The URL of a document with the same content, or null. */
	public String findDuplicate(HttpDoc doc) throws IOException;

	/** A stored copy of the URL's document, or null. */
	public HttpDoc retrieveFromCache(URL u);

	/**
	 * Compares the modification date of a document (from a HEAD request) with the stored copy.
	 * @return true when the stored copy is up to date (not modified)
	 */
	public boolean compareModificationDates(HttpDoc doc) throws DocManagerException;

	/** True when a HEAD request found the URL not modified. */
	public boolean hasHEADBeenSeenAndNotModified(String url);

	/** Called at the end of the crawl. */
	public void finish();
}
