/*
 * Serves excerpt results and raw document data. getResults and getResult take the per-purpose
 * algorithm lists built by ExcerptServiceController and ask each algorithm in order until one
 * produces a result. The remaining methods resolve a document's collection where needed and
 * forward to the UnstructuredDataService of the current execution context, wrapping its failures
 * as ExcerptException. Methods marked synchronized run one at a time per instance.
 */
package com.renrevia.excerpt;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ExcerptServiceImpl implements ExcerptService, IExcerptConstants
{
	static
	{
		String whatString = new String( "$Id: ExcerptServiceImpl.java 42649 2012-06-18 16:26:55Z builder@vendor.example $" );
	}
	
	/**
	 * Looks the service up on each call instead of caching it, so the result follows whichever
	 * execution context is current.
	 */
	public UnstructuredDataService uds(){
		return Execution.context().getUDS();
	}

	
	/**
	 * Maps a purpose name to its purpose config, whose "algorithm" entry is an ordered List of
	 * ExcerptAlgorithm.
	 */
	private Map algorithms;
	/**
	 * Set by shutdown and reported by isShutdown.
	 */
	private boolean isShutdown = false;

	public ExcerptServiceImpl( Map algorithms, Map excerptServiceConfig )
	{
		this.algorithms = algorithms;
	}

	

	public void rundown() throws TransportException
	{
	}

	/**
	 * Returns one entry per scored result, in the same order, so callers can pair entries by
	 * index; a null purpose or a null scoredResults list yields an empty list.
	 */
	public synchronized List getResults( String purpose, List scoredResults, double belowLowThreshold, int transactionId, Properties requestArguments ) throws ExcerptException
	{
		ArrayList unstructuredResults = new ArrayList();
		if ( purpose == null) {
			Execution.context().log().event( 0, "NULL_PURPOSE");
			return unstructuredResults;
		}
		purpose = purpose.trim();	
		
		if (scoredResults != null )
		{
			Iterator i = scoredResults.iterator();
			UnstructuredResult unstructuredResult;
			ScoringResult sr;
			while ( i.hasNext() )
			{
				sr = (ScoringResult)i.next();
				//a null entry is added on failure to maintain the same length as scoredResults
				try
				{
					// Each result goes through getResult, so an unknown purpose or algorithms that
					// all return null also contribute a null slot.
					unstructuredResult = getResult( purpose, sr, belowLowThreshold, transactionId, requestArguments );
					unstructuredResults.add( unstructuredResult );
				}
				catch( Exception ex )
				{
					// Any Exception, not just ExcerptException, is logged with the purpose and
					// scored result and becomes a null slot, so one failing document does not
					// abort the batch.
					Execution.context().log().event( 0, "GET_RESULTS_EXCEPTION",
						new Object[] { purpose, sr }, ex );
					unstructuredResults.add( null );	
				}
			}
		}
		return unstructuredResults;
	}

	public synchronized UnstructuredResult getResult( String purpose, ScoringResult sr, double belowLowThreshold, int transactionId, Properties requestArguments ) throws ExcerptException
	{
		UnstructuredResult result = null;
		if ( purpose == null) {
			Execution.context().log().event( 0, "NULL_PURPOSE");
			return result;
		}
		// Purpose names are trimmed before lookup, so " web " finds the "web" config.
		purpose = purpose.trim();
		Map purposeConfig = (Map)algorithms.get( purpose );
		if ( purposeConfig == null )
		{
			// An unknown purpose is logged and answered with null rather than an exception.
			Execution.context().log().event( 2, "NO_PURPOSE_CONFIG", purpose );
			return result;
		}
		List algs = (List)purposeConfig.get( "algorithm" );
		Iterator i = algs.iterator();
		ExcerptAlgorithm alg;
		// Algorithms are tried in list order and the first non-null result wins; with [A, B] where
		// A returns null, B's result is returned, and if both return null so does this method.
		while ( i.hasNext() && result == null )
		{
			alg = (ExcerptAlgorithm)i.next();
			result = alg.getResult( purpose, sr, belowLowThreshold, transactionId, requestArguments );
		}
		return result;
	}
	/**
	* No purpose
	*/
	public final synchronized String[] getTokenStrings( int docid, int startOffset, int endOffset ) throws ExcerptException
	{
		// Resolves the document's collection from its unique id, then reads the token strings
		// through the cid overload.
		int cid = ContentStoreHelper.getUniqueIdCollection( docid );
		return getTokenStrings( cid, docid, startOffset, endOffset );
	}
	
	public final synchronized String[] getTokenStrings( int cid, int docid, int startOffset, int endOffset ) throws ExcerptException
	{
		try {
						return uds().getTokens( cid, docid, startOffset, endOffset, TOKEN_OFFSET_NAME );
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
		
	}
	
	public synchronized String getAuxillarySentenceInfo( int docid, int sentenceNumber ) throws ExcerptException
	{
		// Same collection lookup as getTokenStrings, then delegates to the three-argument
		// overload.
		int cid = ContentStoreHelper.getUniqueIdCollection( docid );
		return getAuxillarySentenceInfo( cid, docid, sentenceNumber );
		
	}

	/**
	 * Retrieves one Sentence Info using the Sentence offset number
	 * @param cid
	 * @param docid
	 * @param sentenceNumber
	 * @throws com.renrevia.excerpt.ExcerptException
	 */
	public synchronized String getAuxillarySentenceInfo( int cid, int docid, int sentenceNumber ) throws ExcerptException
	{
		try {
			return uds().getAuxillarySentenceInfo( cid, docid, sentenceNumber );
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
	}
	/**
	 * Retrieves the list of Sentence Infos using the specified range of sentence offsets
	 * @param cid
	 * @param docid
	 * @param sentenceNumber As range.start
	 * @param mSelectSentenceOffsets As range.end
	 * @throws com.renrevia.excerpt.ExcerptException
	 */
	public synchronized List getAuxillarySentenceInfo(int cid, int docid, int sentenceNumber, int mSelectSentenceOffsets) throws ExcerptException {
		try {
			return uds().getAuxillarySentenceInfo( cid, docid, sentenceNumber, mSelectSentenceOffsets  );
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
    }
	
	/**
	 * Looks up the collection of the document and returns the URL info at byteOffset
	 */
	public final synchronized String getURLInfo( int docid, int byteOffset ) throws ExcerptException
	{
		int cid = ContentStoreHelper.getUniqueIdCollection( docid );
		// A fresh two-element array is passed only to satisfy the four-argument overload; its
		// contents are not returned.
		int[] result = new int[2];
		return getURLInfo( cid, docid, byteOffset, result );
	}

	public final synchronized String getURLInfo(int cid,  int docid, int byteOffset, int[]  result ) throws ExcerptException
	{
		try {
			return uds().getURLInfo( cid, docid, byteOffset, result);
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
	}
    
	public boolean isShutdown()
	{
		return isShutdown;
	}

	public synchronized void shutdown( Context context ) throws TransportException
	{
		// Only raises the flag; nothing else is released.
		isShutdown = true;
	}

	/**
	 * Not synchronized, unlike getTokenStrings, so calls here can run alongside the locked
	 * methods.
	 */
	public List getEmbeddedContent(int cid, int docid, int start, int end, String purpose) throws ExcerptException {
		
		try {
			return uds().getEmbeddedContent( cid, docid, start, end, purpose);
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
	}

	/**
	 * Same read as the cid overload of getTokenStrings, but without the instance lock.
	 */
	public String[] getTokens(int cid, int docid, int firstToken, int lastToken) throws ExcerptException {
		try {
			return uds().getTokens( cid, docid, firstToken, lastToken, TOKEN_OFFSET_NAME);
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
	}

	public int numTokens(int cid, int docid) throws ExcerptException {
		System.err.println("This module is not implemented");
		Exception ex = new Exception();
		ex.printStackTrace();
		return -1;		
	}
    
	/**
	 * Forwards the offset unchanged and is not synchronized.
	 */
	public List getTitleResultHierarchy( int cid, int docid, int offset ) throws ExcerptException {
		try {
			return uds().getTitleResultHierarchy( cid, docid, offset);
		} catch (UnstructuredDataException ex) {
			throw new ExcerptException( ex );
		}
    }


}
