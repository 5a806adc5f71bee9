package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.infra.Execution;
import com.renrevia.util.sort.Sort;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A list of Documents within a collection which are the result of a query to a
 * crawler's fetchDocuments() method. At minimum, the doc_id is kept in this
 * list.
 *
 * Documents can be iterated in the order of their doc_id's and, when the fetch
 * URLs were supplied, in the order of their external URL.
 *
 * The ContentStore is not serialized; when it is missing it is lazily set to
 * the Execution's ContentStore when needed.
 */

public class MinimalDocumentList
    implements Serializable, IContentLogConstants
{
    static
    {
        // The local string is never stored or read; the block only keeps the revision id inside
        // the compiled class.
        String rcsid = new String("$Id: MinimalDocumentList.java 42649 2012-06-18 16:26:55Z dev.builder@build.example $");
    }

    /**
     * Class UID
     */
    private static final long serialVersionUID = 8100L;

    /** doc_id's of the documents in this list */
    protected int[] docIds;

    /** doc_id's of the documents in this list ordered by FETCH_URL */
    protected int[] docIdsByFetchURL;

    /** ContentStore that was used to fetch this list of Documents */
    protected transient ContentStore cs;

    /** CollectionInfo for the collection used to fetch this list */
    protected CollectionInfo ci;

    /** The fetch profile used to perform the fetch. */
    protected DocumentFetchProfile dfp;


    /**
     * Creates a list of documents from a collection used to perform the
     * fetchDocuments() method.
     *
     * @param cs the ContentStore used to fetch the list of Documents
     * @param ci the CollectionInfo for the collection used to fetch this list
     * @param docIds a list of integers identifying the documents from the collection
     */
    public MinimalDocumentList(ContentStore cs,CollectionInfo ci,int[] docIds)
           throws ContentStoreException
    {
        // Each required argument is checked before any field is set, so a failed construction
        // never leaves a partly filled list.
        if(cs == null)throw new ContentStoreException("NO_CONTENT_STORE",(Object[])null);
        if(ci == null)throw new ContentStoreException("NO_COLLECTION_INFO",(Object[])null);
        if(docIds == null)throw new ContentStoreException("NO_DOCUMENTS",(Object[])null);
        this.cs = cs;
        this.ci = ci;
        // The array is kept as passed, not copied; later changes by the caller show through
        // iteratorByDocId().
        this.docIds = docIds;
    }


    /**
     * Creates a list of documents from a collection used to perform the
     * fetchDocuments() method.
     *
     * @param cs the ContentStore used to fetch the list of Documents
     * @param ci the CollectionInfo for the collection used to fetch this list
     * @param docIds a list of integers identifying the documents from the collection
     * @param fetchURLs a list of fetch URLs, 1-1 with the array of docIds;
     *        used to maintain an iterator of Documents in sorted order by fetchURL
     */
    public MinimalDocumentList(ContentStore cs,CollectionInfo ci,int[] docIds,String fetchURLs[])
           throws ContentStoreException
    {
        // Runs the null checks first, so docIds is known to be non-null when its length is
        // compared below.
        this(cs,ci,docIds);

        if(fetchURLs == null)throw new ContentStoreException("NO_FETCH_URLS",(Object[])null);
        // The two arrays must be parallel: index i of fetchURLs is the URL of docIds[i]. For
        // example, 3 ids with 2 URLs fails here.
        if(docIds.length != fetchURLs.length)throw new InconsistencyException("DOC_ID_URL_MISMATCH",
                                                new Object[]{new Integer(docIds.length),
                                                             new Integer(fetchURLs.length)});


        // make a copy of the docIds and order the int's by the fetchURLs so they'll be
        // in sorted order corresponding to the order of the fetchURLs.

        this.docIdsByFetchURL = docIds.clone();
        // Sorts fetchURLs in place together with the copied ids, so the caller's fetchURLs array
        // is reordered while docIds keeps its order.
        Sort.sortAssociatedArray(fetchURLs, docIdsByFetchURL,Document.compareByExternalURL);
    }


    /**
     * Creates a DocumentIterator to iterate over the Documents in the same order that
     * their doc_id's occur in this list.
     */
    public Iterator iteratorByDocId()
    {
        // Each call returns a new cursor that starts at index 0, so several iterations can run
        // independently.
        return new DocIdIterator(this.docIds);
    }


    /**
     * Creates a DocumentIterator to iterate over the Documents in the order by
     * their external URL.
     */
    public Iterator iteratorByExternalURL()
    {
        // When the three-argument constructor was used, docIdsByFetchURL is null and this iterator
        // reports no elements at all instead of failing.
        return new DocIdIterator(this.docIdsByFetchURL);
    }


    /**
     * Creates an Iterator which may be used to iterate over the Documents in this List.
     */

	class DocIdIterator
        implements DocumentIterator
    {
        protected int idx = 0;
        protected int[] docs = null;


        public DocIdIterator(int[] docs)
        {
            this.docs = docs;

        }


        public synchronized boolean hasNext()
        {
            boolean rc = true;

            // A null array is treated as an empty list.
            if(this.docs == null || this.idx >= this.docs.length)
            {
                rc = false;
            }
            return rc;
        }


        public synchronized Document nextDocument()
               throws ContentStoreException
        {
            int doc_id = 0;
            Document doc = null;

            // Checked before the index advances, so a failed call leaves the cursor where it was.
            if(!hasNext())
            {
                throw new NoSuchElementException("index = " + this.idx);
            }

            // The index advances before the lookup, so a document that cannot be loaded is skipped
            // on the next call rather than retried.
            doc_id = this.docs[this.idx++];

            if(MinimalDocumentList.this.cs == null)
            {
                // cs is transient, so it is null after deserialization; the store of the current
                // Execution context is filled in on first use and then kept.
                MinimalDocumentList.this.cs = Execution.context().content();
            }
            if(MinimalDocumentList.this.cs == null)
            {
                throw new ContentStoreException("NO_CONTENT_STORE",(Object[])null);
            }
            doc =  MinimalDocumentList.this.cs.getDocument(MinimalDocumentList.this.ci,doc_id);
            if(doc == null)
            {
                // A doc_id that no longer resolves ends the call with the unchecked
                // NoSuchElementException, not a ContentStoreException.
                throw new NoSuchElementException("doc_id = " + doc_id);
            }

            // fetch doc data according to the profile if necessary
            if(MinimalDocumentList.this.dfp != null)
            {
                 // Loads the document data into doc in place; the return value is not used.
                 MinimalDocumentList.this.cs.getDocumentData(doc,MinimalDocumentList.this.dfp);
            }

            return doc;
        }


        public synchronized Object next()
        {
            Object rc = null;

            // Iterator.next() cannot throw checked exceptions, so the ContentStoreException is
            // wrapped as the cause of a RuntimeException.
            try{rc = nextDocument();}
            catch(ContentStoreException ex)
            {
                RuntimeException ex2 = new RuntimeException("EMBEDDED_ERROR");
                ex2.initCause((Throwable)ex);
                throw ex2;
            }

            return rc;
        }


        public synchronized void remove()
        {
            // The list is read-only through its iterators.
            throw new UnsupportedOperationException();
        }

	}
}
