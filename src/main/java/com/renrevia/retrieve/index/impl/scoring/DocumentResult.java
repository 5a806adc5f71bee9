package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.HashUtil;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.junit.RenreviaTestCase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
	*  Simple struct-like class for ranking documents.
	*  
	*/
public class DocumentResult implements Comparable, Serializable {
	
	private static final long serialVersionUID = 8100L;

	int doc = 0;
	String collectionName = null;

	int searchScore = 0;
	double tokenTFIDFSum = 0.0;
	double stemTFIDFSum = 0.0;
	double conceptTFIDFSum = 0.0;
	double maxWeightedScopeSearchScore = 0.0;
	
	double relevance = 0.0;
	double recency = 0.0;
	double ranking = 1.0;
	double score = 0.0;
	double minScore = 0.0;
	
	public List slotMatches = null;
	public DocumentSlotMatch TFSlotMatch = null;
	
	// for tracing
	int docLength = 0;
	double docLengthSquareRoot = 1.0;
	DocumentType docType = null;
	ContentSourceType csType = null;
	Language lang = null;
	CharacterEncoding charEnc = null;
	private ImplicitMatchSet implicitMatches;

	static { new String("$Id: DocumentResult.java 42649 2012-06-18 16:26:55Z dev@corp.example $"); }
	
	DocumentResult(String collectionName, int doc, int searchScore) {
		this.doc = doc;
		this.searchScore = searchScore;
		this.collectionName = collectionName;
	}

	DocumentResult(String collectionName, int doc, int searchScore, IndexService service) throws IndexException {
		this.doc = doc;
		this.searchScore = searchScore;
		this.collectionName = collectionName;
		init(service);
	}

	void init(IndexService service) throws IndexException {

			UnstructuredDataService uds = Execution.context().getUDS();
			CollectionDataStoreFinder cdsf = null;
			try {
				cdsf = uds.getCDSFinder(doc);
			} catch (Exception ex) {
				throw new IndexException("NO_UDS", new Object[] { new Integer(doc), collectionName }, ex);
			}
			int docTypeInfo = cdsf.getDocTypeInfo();
			lang = CollectionDataStore.decodeDocLanguage(docTypeInfo);
			docType = CollectionDataStore.decodeDocType(docTypeInfo);
			csType = CollectionDataStore.decodeContentSourceType(docTypeInfo);
			charEnc = CollectionDataStore.decodeDocCharacterEncoding(docTypeInfo);
			recency = cdsf.getRecency();
			ranking = cdsf.getRanking();
			// document length is not computed
			docLength = -1;
			  if(docLength> 0) {
			  docLengthSquareRoot = Math.sqrt(docLength);
			  }
		}

	/**
	 * Returns the unique id of the document
	 */
	public int getUniqueID() {
		return doc;
	}

	/**
	 * Returns the (weighted) score of the document.
	 */
	public double getScore() {
		return score;
	}

	public double getMinScore() {
		return minScore;
	}

	/**
	 * Returns the relevance score.
	 */
	public double getRelevance() {
		return relevance;
	}

	/**
	 * Returns the recency score.
	 */
	public double getRecency() {
		return recency;
	}

	/**
	 * Returns the ranking score.
	 */
	public double getRanking() {
		return ranking;
	}

	public int getSearchScore() {
		return searchScore;
	}

	public ImplicitMatchSet getImplicitMatches() {
		if (implicitMatches == null) {
			implicitMatches = new ImplicitMatchSet();
		}
		return implicitMatches;
	}

	/** Returns the type of the document */
	public DocumentType getDocumentType() {
		return docType;
	}

	/**
	 * Returns the content source type of the document.
	 */
	public ContentSourceType getContentSourceType() {
		return csType;
	}

	/**
	 * Returns the name of the collection containing the document
	 */
	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * Returns the language of the content in the document.
	 */
	public Language getLanguage() {
		return lang;
	}

	public CharacterEncoding getCharacterEncoding() {
		return charEnc;
	}

	/**
	 * Performs "manual" scoring.
	 */

	public void score(double relevanceNormalizer, int searchNormalizer, RelativeWeights weights) {
		// Weighted sum of normalized relevance, normalized raw search score and recency; ranking
		// is not used. With relevance 2, normalizer 4, relevance weight 0.5, search 6 of 12,
		// search weight 0.4, recency 0.1 and recency weight 1, the score is 0.25 + 0.2 + 0.1 =
		// 0.55. A zero normalizer yields infinity or NaN for a double, but a zero int
		// searchNormalizer divides a double, so it also yields infinity rather than an exception.
		score = ((relevance / relevanceNormalizer) * weights.getRelevance() + ((double) searchScore / searchNormalizer) *
			weights.getSearch() + recency * weights.getRecency());
	}

	/**
	 * Compares two instances -- the IDs and the final scores must be the same
	 * for them to be considered as equal.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other instanceof DocumentResult) {
			DocumentResult d = (DocumentResult)other;
		  // Equality uses the id and the final score only, so two results for one document become
		  // unequal once their scores differ. hashCode uses the same id and final score.
		  return (d.doc == doc && d.score == score);
		} else {
		  return false;
		}
	}

	/**
	 * Compares two instances, first by score (order in desc. number), then by
	 * the ID.
	 */
	public int compareTo(Object object) {

		DocumentResult other = (DocumentResult)object;

		// Equal instances return 0 before any score or id comparison.
		if (this.equals(other)) {
			return 0;
		}

		// descending score order
		if (this.score > other.score)
			{
			return -1;
		} else if (this.score < other.score) {
			return 1;
		} else {
			// tie-break on the document id, then on the collection
			int doc1 = ContentStoreHelper.getUniqueIdDocument(doc);
			int doc2 = ContentStoreHelper.getUniqueIdDocument(other.doc);
			// Ties are ordered first by the low three bits of the per-collection document id, then
			// by the full id, then by the collection id.
			int smallBits1 = doc1 & 7; //bitwise and for mod by 8
			int smallBits2 = doc2 & 7; //bitwise and for mod by 8
			if (smallBits1 != smallBits2)
			{
				return smallBits1 - smallBits2;
			} 
			else
			{
				if(doc1 != doc2) {
					// Subtraction of two ints can overflow when the ids lie far apart in sign.
					return doc1 - doc2;
				}
				else {
					return ContentStoreHelper.getUniqueIdCollection(doc) - ContentStoreHelper.getUniqueIdCollection(other.doc); 
				}
			}
	  }
	}

	public int hashCode() {
		int hash = HashUtil.hashSeed(this);
		hash = HashUtil.hash(hash, doc);
		long scoreBits = Double.doubleToLongBits(score + 0.0);
		hash = HashUtil.hash(hash, (int) (scoreBits ^ (scoreBits >>> 32)));
		return hash;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<uid: ").append(doc).append(", ");
		sb.append("coll: ").append(collectionName).append(", ");
		sb.append("doc: ").append(ContentStoreHelper.getUniqueIdDocument(doc)).append(", ");
		sb.append("docLength: ").append(docLength).append(", ");
		sb.append("score: ").append(score).append(", ");
		sb.append("recency: ").append(recency).append(", ");
		sb.append("relevance: ").append(relevance).append(", ");
		sb.append("TFIDF: ").append(tokenTFIDFSum).append(", ");
		sb.append("raw search: ").append(searchScore).append(">");
		return sb.toString();
	}

	public static class Test extends RenreviaTestCase {

		public Test(String test) {
			super(test);
		}

		public static String toString(List l) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < l.size(); i++) {
				DocumentResult s = (DocumentResult)l.get(i);
				sb.append(s);
				if (i < l.size() - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}

		public static boolean equals(List l1, List l2) {

			if (l1.size() != l2.size()) {
				return false;
			}
			else {

				for (int i = 0; i < l1.size(); i++) {

					DocumentResult s1 = (DocumentResult)l1.get(i);
					DocumentResult s2 = (DocumentResult)l2.get(i);
					if (!s1.equals(s2)) {
						return false;
					}
				} // end for
			}
			// all is fine
			return true;
		}

		/**
		 * Both results start with score 0, so this order comes from the tie-break alone: doc 10
		 * has low bits 2 and doc 11 has low bits 3, so s1 sorts first and compareTo returns a
		 * positive value only if the helper maps these ids differently.
		 */
		public void testBasicScoringEvaluator_DocumentResult_compare() {

			DocumentResult s1 = new DocumentResult("", 10, 10);
			DocumentResult s2 = new DocumentResult("", 11, 12);

			assertTrue(s1.compareTo(s2) > 0);
			assertTrue(s2.compareTo(s1) < 0);
			assertTrue(s2.compareTo(s2) == 0);
			assertTrue(s1.compareTo(s1) == 0);
		}

		/**
		 * All four results have score 0 and the two entries for doc 10 compare as equal, so the
		 * expected order rests entirely on the id tie-break.
		 */
		private List sortedList() {

			List data = new ArrayList();
			data.add(new DocumentResult("", 10, 10));
			data.add(new DocumentResult("", 10, 11));
			data.add(new DocumentResult("", 101, 12));
			data.add(new DocumentResult("", 1, 13));
			Collections.sort(data);
			return data;
		}

		private List expectedList() {

			List data = new ArrayList();
			data.add(new DocumentResult("", 1, 13));
			data.add(new DocumentResult("", 101, 12));
			data.add(new DocumentResult("", 10, 11));
			data.add(new DocumentResult("", 10, 10));
	  return data;
	}

	public void testBasicScoringEvaluator_DocumentResult_sort() {

	   List sorted = sortedList();
	   List expected = expectedList();
	   System.out.println("sorted: " + toString(sorted));
	   System.out.println("expected: " + toString(expected));
	   assertTrue(equals(sorted, expected));
	}
  }
}
