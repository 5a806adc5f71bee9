/*
 * Base for content source crawlers: subclasses supply connecting, discovery and per-document
 * fetching, while the shared code here runs the fetch loop and the change detection.
 * getContent(conf, allDocuments, ...) takes documents in batches bounded by a byte budget. For
 * each one it asks the subclass for the bytes and then lets the CrawlerConfig detect type and
 * encoding and apply selectors. findUpdatedContent merges the existing and the newly found
 * documents, both sorted by external URL, into deletions, additions and replacements. Both loops
 * poll the TaskStatus before each step and stop with a TaskInterruptError once it reports an
 * interrupt.
 */
package com.renrevia.content;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class Crawler
	implements IContentLogConstants
{
    static { new String("$Id: Crawler.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

	/**
	 * Event tied to the current crawl; it starts null and is read and set only through the
	 * protected accessors at the end of the class.
	 */
	private EventInstance crawlEvent = null;
	
    protected Crawler()
    {
    }

    public abstract Collection findContent(Collection searchPaths, CrawlerConfig config, 
    							CrawlerState state, TaskStatus task) 
    							throws CrawlerException;

    public abstract byte [] getContent(CrawlerConfig config, Document document) 
    							throws CrawlerException;

	/**
	 * Default for crawlers that keep no state between runs: the CrawlerState is ignored and the
	 * call goes to the one-argument connect.
	 */
	public void connect(CrawlerConfig configuration, CrawlerState state) throws CrawlerException
	{
		connect(configuration);
	}

	public abstract void connect(CrawlerConfig config) throws CrawlerException;

	public abstract void rundown() throws CrawlerException;

	public abstract void start();

	public abstract boolean findComplete();

    public abstract ContentSourceType getType();

    /**
     * The long is narrowed to int for the array size, so docLength must lie between 0 and
     * Integer.MAX_VALUE; a negative size makes the allocation throw NegativeArraySizeException.
     */
    protected static byte[] getBuffer( long docLength )
    {
        return new byte[ (int)docLength ];
    }
    
    /**
     * Fetches content of the documents until transferSizeLimit bytes have been read.
     * Processed documents are removed from allDocuments and returned.
     */
    public Collection getContent( CrawlerConfig conf, Collection allDocuments, int transferSizeLimit, TaskStatus taskStatus )
      throws ContentStoreException
    {
        // Running total of bytes fetched in this call; a fetch that returns null adds nothing.
        int size = 0;
        ArrayList rc = new ArrayList();
        ArrayList removeDocs = new ArrayList();
				
		// The budget is tested before each document, so the last one fetched may overrun it: with
		// a limit of 100 and documents of 60 and 70 bytes, both are fetched and size ends at 130.
		for(Iterator it = allDocuments.iterator(); it.hasNext() && size < transferSizeLimit; )
        {
        	// An interrupt throws before the removeAll after the loop is reached, so allDocuments
        	// keeps every document, including those already processed in this call.
        	checkForTaskInterrupt( taskStatus );
            Document doc = (Document) it.next();
            
			// Documents that should not be crawled are not fetched, but they are still removed and
			// returned, so each call drains them from the input.
			if( doc.shouldCrawl() )
			{
				try
				{
					byte[] buffer = this.getContent(conf, doc);
					if( buffer != null ) {
						size += buffer.length;
					}
					
					// Type, encoding and selector steps run only after the fetch returned, in this
					// order; an exception from any of them is caught below just like a fetch
					// failure.
					conf.detectDocumentType(doc);
					conf.detectDocumentEncoding(doc);
	     			conf.applyDocumentAttributeSelectors(doc);
					conf.applyDocumentSupertitleSelectors(doc);

					/* set the document's locale and language attributes. */
					Language lang = doc.getLanguage();
					doc.addAttribute(lang.getLocaleDocumentAttribute());
					doc.addAttribute(lang.getLanguageDocumentAttribute());

					// A status of 0 means nothing set one during the steps above; a code already
					// set, for example by getContent, is kept.
					if( doc.getStatusCode() == 0 ) doc.setStatusCode(Document.STATUS_OK);
				}
				catch (CrawlerException ex)
				{
                    Execution.context().log().event(LOG_FATAL, 
                            "getContent for " + doc + " failed. Reason: " + ex.toString());
                    // Codes of 500 and above already on the document are kept; lower codes,
                    // including 0, become STATUS_FAILURE.
                    if( doc.getStatusCode() < 500 ) doc.setStatusCode(Document.STATUS_FAILURE);
				}
				catch (RuntimeException ex)
				{
					// a failed document does not stop the whole crawling
                    Execution.context().log().event(LOG_FATAL, 
							"getContent for " + doc + " failed. Reason: " + ex.toString());
                    if( doc.getStatusCode() < 500 ) doc.setStatusCode(Document.STATUS_FAILURE);
				}
		    }

			// Every visited document is returned whatever its status, and afterwards it is removed
			// from allDocuments.
			removeDocs.add( doc );
			rc.add( doc );
       }
       // Removal runs after the loop and not through the iterator, so the collection is not
       // changed while it is being iterated.
       allDocuments.removeAll( removeDocs );
       return rc;
    }


    /**
     * Compares the current and the new documents, both ordered by external URL, and
     * returns the documents that changed: deleted current documents, new documents and,
     * for modified documents, the current one marked deleted followed by the new one.
     * Unchanged documents are left out.
     */
    public Collection findUpdatedContent(
        Execution cntx,
        CrawlerConfig conf,
        Collection inCurrentContent,
        Collection inNewContent,
        TaskStatus taskStatus)
    {
        ArrayList updatedContent = new ArrayList();

        try
        {
            cntx.log().event(LOG_INFORMATION, "ACTION_STARTED", new Object[] { "findUpdatedContent", conf.getCollectionName() });

            // Both inputs are put in external-URL order so the loop below can walk them side by
            // side like a merge.
            Collection currentContent = assureOrderByExternalURL(inCurrentContent);
            Collection newContent = assureOrderByExternalURL(inNewContent);

            Iterator itCurrent = currentContent.iterator();
            Iterator itNew = newContent.iterator();

            Document newDoc = null;
            Document currentDoc = null;

            int rc;
            boolean logEndOfNewDocument = true;
            boolean logEndOfOldDocument = true;
            // Each pass holds at most one pending document from each side and consumes one or both
            // of them, until both iterators are drained and both slots are empty. With current a,
            // b, d and new b, c, d: a is deleted, the b pair is compared, c is added and the d
            // pair is compared.
            while (currentDoc != null
                || itCurrent.hasNext()
                || newDoc != null
                || itNew.hasNext())
            {
                checkForTaskInterrupt(taskStatus);
                if (newDoc == null && itNew.hasNext())
                    newDoc = (Document) itNew.next();
                if (currentDoc == null && itCurrent.hasNext())
                    currentDoc = (Document) itCurrent.next();

                rc = 0;
                // Once the new side is exhausted, every remaining current document is treated as
                // deleted; once the current side is exhausted, every remaining new one is treated
                // as added. Each of the two cases is logged only once.
                if (newDoc == null)
                {
                    if (logEndOfNewDocument)
                    {
                        cntx.log().event(LOG_EVENT, "NEW_DOCUMENTS_EXHAUSTED");
                        logEndOfNewDocument = false;
                    }

                    rc = -1; //deletion for current doc
                }
                else if (currentDoc == null)
                {
                    if (logEndOfOldDocument)
                    {
                        cntx.log().event(LOG_EVENT, "EXISTING_DOCUMENTS_EXHAUSTED");
                        logEndOfOldDocument = false;
                    }
                    rc = 1; //add new doc
                }
                else
                    rc = Document.compareByExternalURL.compare(currentDoc, newDoc);

                if (rc == 0)
                {
                    // A current document already marked deleted is passed on again, and the
                    // matching new document is consumed without being added.
                    if (!currentDoc.isDeleted())
                    {
                        // Whether a pair with the same URL counts as modified is decided by the
                        // CrawlerConfig.
                        if (conf.isModifiedDocument(currentDoc, newDoc))
                        {
                            cntx.log().event(LOG_INFORMATION, "MODIFIED_DOCUMENT",  new Object[] { newDoc.getExternalURL(), new Integer(currentDoc.getDocId())});
                            currentDoc.markDeleted(true);
                            updatedContent.add(currentDoc);
                            updatedContent.add(newDoc);
                        }
                        else //no action
                            cntx.log().event(LOG_INFORMATION, "UNCHANGED_DOCUMENT",  new Object[] { newDoc.getExternalURL(), new Integer(currentDoc.getDocId())});
                    }
                    else
                    {
                        cntx.log().event(LOG_INFORMATION, "DELETED_DOCUMENT_BY_CRAWLER",  new Object[] { currentDoc.getExternalURL(), new Integer(currentDoc.getDocId())});
                        updatedContent.add(currentDoc);
                    }
                    currentDoc = null;
                    newDoc = null;
                }
                else if (rc < 0)
                {
                    // The current URL sorts before the pending new one, so it has no counterpart
                    // among the new documents.
                    currentDoc.markDeleted(true);
                    cntx.log().event(LOG_INFORMATION, "DELETED_DOCUMENT_BY_CRAWLER",  new Object[] { currentDoc.getExternalURL(), new Integer(currentDoc.getDocId())});
                    updatedContent.add(currentDoc);
                    currentDoc = null;
                }
                else
                {	
                    // Either the new URL sorts before the pending current one or the current side
                    // is done, so this document has no stored counterpart.
                    cntx.log().event(LOG_INFORMATION, "NEW_DOCUMENT",  new Object[] { newDoc.getExternalURL() });
                    updatedContent.add(newDoc);
                    newDoc = null;
                }
            }

            return updatedContent;
        }
        finally
        {
            // Runs even when an interrupt is thrown, so every ACTION_STARTED event gets a matching
            // ACTION_FINISHED.
            cntx.log().event(LOG_INFORMATION, "ACTION_FINISHED", new Object[] { "findUpdatedContent", conf.getCollectionName() });
        }
    }

    protected static Collection assureOrderByExternalURL( Collection docs )
    {
        TreeSet rc = null;
        if( docs != null &&
            docs instanceof TreeMap )
        {
            TreeSet tmp = (TreeSet) docs;
            if( tmp.comparator().equals( Document.compareByExternalURL ) ) rc = tmp;
        }
        if( rc == null )
        {
            // Copies docs into a new TreeSet ordered by Document.compareByExternalURL; when
            // documents compare equal under it, only the first one added is kept.
            rc = new TreeSet( Document.compareByExternalURL );
            rc.addAll( docs );
        }
        return rc;
    }

    /**
     * Called before each step of both loops; taskStatus must not be null, and the thrown error is
     * the one built by ContentLogEvents.recordContentTaskInterrupted().
     */
    protected void checkForTaskInterrupt( TaskStatus taskStatus )
        throws TaskInterruptError
    {
        if( taskStatus.isInterrupted() ) throw ContentLogEvents.recordContentTaskInterrupted();
    }

	protected EventInstance getCrawlEvent() {
		return crawlEvent;
	}
	protected void setCrawlEvent(EventInstance crawlEvent) {
		this.crawlEvent = crawlEvent;
	}
}
