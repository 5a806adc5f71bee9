package com.renrevia.excerpt;

import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.ScoringResult;

import java.util.List;
import java.util.Properties;

public interface ExcerptService extends ServiceLifecycle {

	void rundown() throws TransportException;

	/**
	 * get result with coloring
	 * 
	 * @param purpose
	 *            for displaying doc or driving context
	 * @param results
	 *            result objects containing document id,doc start, doc end and services need
	 * @param approximationThreshold
	 *            threshold to approximate evaluate of matches
	 * @param transactionId
	 *            the current transaction
	 * @return the results
	 */
	List getResults(String purpose, List results, double approximationThreshold, int transactionId, Properties requestArguments)
			throws ExcerptException;

	/**
	 * get result with coloring
	 * 
	 * @param purpose
	 *            for displaying doc or driving context
	 * @param r
	 *            result object containing document id,doc start, doc end and services need
	 * @param approximationThreshold
	 *            threshold to approximate evaluate of matches
	 * @return the result
	 */
	UnstructuredResult getResult(String purpose, ScoringResult r, double approximationThreshold, int transactionId, Properties requestArguments)
			throws ExcerptException;

	/**
	 * get the items of sentence
	 * 
	 * @param id
	 *            containing document id and item id that points to the first item of the query sentence
	 * @return sentence items
	 */
	String[] getTokenStrings(int collectionId, int id, int start, int end) throws ExcerptException;

	/**
	 * get the item of sentence
	 * 
	 * @param id
	 *            containing document id and item id that points to one item of the query sentence
	 * @return sentence items
	 */
	String[] getTokenStrings(int collectionId, int id, int start) throws ExcerptException;

	/**
	 * Get the auxillary information for a given result defined by start and end tokens of the result boundary.
	 * 
	 * @param id
	 *            containing document id and item id
	 * @return sentence items
	 */
	List getAuxillarySentenceInfo(int collectionId, int id, int start, int end) throws ExcerptException;

	/**
	 * Get the partial auxillary information for a given result defined by the start token. This method will not return aux for the whole sentence; just aux info up to the given start.
	 * 
	 * @param id
	 *            containing document id and item id
	 * @return sentence items
	 */
	String getAuxillarySentenceInfo(int collectionId, int id, int start) throws ExcerptException;

	String getAuxillarySentenceInfo(int collectionId, int id) throws ExcerptException;

	/**
	 * determine the url of the result
	 * 
	 * @param id
	 *            containing document id and item id
	 * @return url
	 */
	String getURLInfo(int collectionId, int id, int start, int[] range) throws ExcerptException;

	/**
	 * determine the url of the result
	 * 
	 * @param id
	 *            containing document id and item id
	 * @return url
	 */
	String getURLInfo(int collectionId, int id) throws ExcerptException;

	/**
	 * get the embedded content of the given type between start and end
	 */
	List getEmbeddedContent(int collectionId, int id, int start, int end, String type) throws ExcerptException;

	/**
	 * gets the items from DocumentDad.
	 * 
	 * @param id
	 *            the document id
	 * @param startOffset
	 * @param endOffset
	 * @return items
	 * @throws NoDocumentDataException
	 */
	String[] getTokens(int collectionId, int id, int startOffset, int endOffset) throws ExcerptException;

	/**
	 * get the hierarchy for the map
	 * 
	 * @param id
	 *            the document id
	 * @return the title hierarchy the contains doc title, sentence title, and paragraph title
	 */
	List getTitleResultHierarchy(int collectionId, int id, int start) throws ExcerptException;

	/**
	 * getResult treats a count of 0 or less as a document with no text and builds no excerpt.
	 */
	int numTokens(int collectionId, int id) throws ExcerptException;

}
