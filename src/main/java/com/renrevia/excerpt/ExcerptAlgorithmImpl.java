package com.renrevia.excerpt;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.ScoredRange;
import com.renrevia.response.LegacyUnstructuredResult;
import com.renrevia.response.Snippet;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.StringList;
import com.renrevia.util.net.URLUtils;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ExcerptAlgorithmImpl extends ExcerptAlgorithm {
	private static final String _ID = "$Id: ExcerptAlgorithmImpl.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";

	private static final double _NORMALIZER_FOR_POTENTIALLY_REDUNDANT_SCMATCHES = 10d;

	private static final double _SCORE_OF_POTENTIALLY_REDUNDANT_SCMATCHES = 0.1d;

	private static final double _PENALTY_FOR_OUTSIDE_SENTENCE_CONTEXT = 10;

	private static final double _MAX_SC_TOKENS_BEFORE_IGNORING = 15;

	private int MAX_RANGE_TOKENS = 50;

	private int MAX_SC_MATCHES = 50;

	private int loggingLevel = Execution.context().log().severity();

	/**
	 * Tokens scoring below this are dropped once enough tokens remain.
	 */
	private static final double _MINTOKENSCORE = 0d;

	/**
	 * after given n tokens, if there is any score < 0 then remove it.
	 */
	private static final double _MINTOKENCOUNT_TO_REMOVE_LOWSCORING = 10;

	/**
	 * Set when we call getResult()...
	 */
	private transient DocumentStructure documentStructure;

	/**
	 * Set when we call getResult(), used when scoring matches and adding context.
	 */
	private transient DocumentStructureFinder finder;

	private ExcerptService es() throws ExcerptException {
		return Execution.context().excerpt();
	}

	protected void setConfig(Map config) {
		if (config == null) {
			throw new IllegalArgumentException("NULL configuration!!!");
		}
		Integer i = (Integer) config.get("maxRangeTokens");
		if (i != null) {
			int maxRangeTokens = i.intValue();
			// A zero or negative setting keeps the current value of 50 instead of disabling the
			// token cap.
			MAX_RANGE_TOKENS = (maxRangeTokens <= 0 ? MAX_RANGE_TOKENS : maxRangeTokens);
		}
	}

	/**
	 * get result with coloring
	 * 
	 * @param purpose
	 *            for displaying doc or driving context
	 * @param sr
	 *            result object containing document id,doc start, doc end and services need
	 * @param highScoringThreshold
	 *            score threshold
	 * @param transactionId
	 *            the current transaction for logging purposes
	 * @return the result with its snippets, or null when no excerpt can be built
	 */
	public UnstructuredResult getResult(String purpose, ScoringResult sr, double highScoringThreshold, int transactionId, Properties requestArguments) throws ExcerptException {
		if (sr == null) {
			throw new NullPointerException();
		}
		int start = sr.start();
		int end = sr.end();
		Collection matches = sr.getRawMatches();
		if (start > end) {
			throw new IllegalArgumentException(start + ">" + end);
		}
		int size = 0;
		if (matches == null || (size = matches.size()) == 0) {
			Execution.context().log().event("EXCERPT_NO_SEARCH_COMPONENTS");
			return null;
		}
		// SC_MATCHES_COMPARATOR sorts by raw score ascending, so it is reversed to keep the
		// MAX_SC_MATCHES highest raw scores.
		if (size > MAX_SC_MATCHES) {
			List hiScoreMatches = new ArrayList(matches);
			Collections.sort(hiScoreMatches, Collections.reverseOrder(SC_MATCHES_COMPARATOR));
			matches = hiScoreMatches.subList(0, MAX_SC_MATCHES);
			Execution.context().log().event(4, "EXCERPT_TRUNCATING_MATCHES");
		}
		int docid = sr.getUniqueID();
		int collectionId = sr.getCollectionID();
		if (loggingLevel == 4) {
			Execution.context().log().event(4, "EXCERPT_SCORED_RESULT", new Object[] { new Integer(collectionId), new Integer(docid), new Integer(start), new Integer(end),
					new Integer(matches.size()) });
		}

		try {
			// Without a document structure no excerpt can be built.
			documentStructure = Execution.context().getUDS().getDocumentStructure(docid);
		} catch (UnstructuredDataException ex) {
			Execution.context().log().event(2, "EXCERPT_NO_DOCUMENT_STRUCTURE", new Integer(collectionId), new Integer(docid));
			return null;
		}

		// The finder is held in a field because scoreSCMatches and addContext both move it with
		// find() and then read start() from it.
		finder = documentStructure.finder();
		double[] scores = scoreSCMatches(collectionId, docid, matches);

		decreaseScoreOfRedundantMatches(matches, scores);

		TIntObjectHashMap scoredTokens = new TIntObjectHashMap();
		// First pass skips matches longer than 15 tokens so short, precise matches drive the
		// excerpt; the second pass only runs when that left nothing.
		addSCTokens(scoredTokens, matches, scores, MAX_RANGE_TOKENS, true);
		if (scoredTokens.size() == 0) {
			// all search terms have ranges > 15 so get all...
			addSCTokens(scoredTokens, matches, scores, MAX_RANGE_TOKENS, false);
		}
		// Negative when the search-component tokens already exceed MAX_RANGE_TOKENS, in which case
		// no context is added.
		int moreTokensNeeded = MAX_RANGE_TOKENS - scoredTokens.size();
		int maxTokensAvailable = 0;

		try {
			maxTokensAvailable = es().numTokens(collectionId, docid);
		} catch (NoDocumentDataException e) {
			Execution.context().log().event(2, "EXCERPT_NO_DOCUMENT_DATA", new Integer(collectionId), new Integer(docid));
		}
		if (maxTokensAvailable <= 0) {
			return null;
		}
		if (moreTokensNeeded > 0) {
			if (moreTokensNeeded > maxTokensAvailable) {
				// For example, with 50 wanted, 10 already scored and a 30-token document, this
				// gives 30 - 10 = 20.
				moreTokensNeeded = maxTokensAvailable - scoredTokens.size();
			}
			try {
				addContext(collectionId, docid, scoredTokens, moreTokensNeeded);
			} catch (IOException e) {
				throw new ExcerptException(e);
			}
		}

		List displayTokens = sortByScore(scoredTokens);
		// two more passes: truncate MAX_RANGE_TOKENS then remove low scoring tokens:
		for (int i = displayTokens.size() - 1; i >= MAX_RANGE_TOKENS; i--) {
			displayTokens.remove(i);
		}

		// Negative tokens come from context outside the sentence; they are dropped only when more
		// than 10 tokens remain, so short excerpts keep them.
		if (displayTokens.size() > _MINTOKENCOUNT_TO_REMOVE_LOWSCORING) {
			// still have MAX_RANGE_TOKENS tokens but lets eliminate the ones that are very low below 0
			for (int i = displayTokens.size() - 1; i >= 0; i--) {
				ScoredToken token = (ScoredToken) displayTokens.get(i);
				if (token.getScore() < _MINTOKENSCORE) {
					displayTokens.remove(i);
				}
			}
		}

		for (int i = displayTokens.size() - 1; i >= 0; i--) {
			ScoredToken token = (ScoredToken) displayTokens.get(i);
			// Context and match ranges can reach past the document's last token, so such positions
			// are dropped before any token text is fetched.
			if (token.getToken() >= maxTokensAvailable) {
				displayTokens.remove(i);
			}
		}
		// now, sort by position:
		Collections.sort(displayTokens, SCORED_TOKEN_BY_POS_COMPARATOR);

		TIntDoubleHashMap rawTokenScores = getRawScores(matches);
		List snippets = null;
		List auxList = null;
		List titles = null;

		String urlStr = null;
		try {
			snippets = generateSnippets(collectionId, docid, displayTokens, rawTokenScores);
			ExcerptService es = es();
			auxList = es.getAuxillarySentenceInfo(collectionId, docid, start, end);
			titles = es.getTitleResultHierarchy(collectionId, docid, start);
			int[] range = new int[2];
			urlStr = es.getURLInfo(collectionId, docid, start, range);
		} catch (NoDocumentDataException e) {
			Execution.context().log().event(2, "EXCERPT_NO_DOCUMENT_DATA", e);
			return null;
		}

		// Isolate URL & Anchor
		String anchor = null;
		if (urlStr != null) {
			try {
				URLUtils uu = new URLUtils(urlStr);
				urlStr = uu.getURLNoAnchor();
				anchor = uu.getAnchor();
			} catch (MalformedURLException e) {
				// do nothing. urlStr is not well-formed. Trust that the URL is
				// already isolated
			}
		}

		UnstructuredResult result = new LegacyUnstructuredResult(sr, titles, urlStr, anchor, sr.getScore(), snippets, auxList, sr.getDocumentType(), sr.getLanguage(), sr.getCharacterEncoding(),
				transactionId);
		result.setDocumentID(docid);
		return result;
	}

	/**
	 * scores[k] is the summed influence on the k-th match that the inner loop reaches; matches
	 * without sentence data keep their slot.
	 */
	private final double[] scoreSCMatches(int collectionId, int docid, Collection matches) throws ExcerptException {
		int i = -1;
		double[] scores = new double[matches.size()];
		Iterator outer = matches.iterator();
		while (outer.hasNext()) {
			ScoredRange iMatch = (ScoredRange) outer.next();
			int idx = finder.find(iMatch.start());
			if (idx < 0) {
				continue;
			}
			int oStart = finder.start();

			Iterator inner = matches.iterator();
			while (inner.hasNext()) {
				ScoredRange jMatch = (ScoredRange) inner.next();
				i++;
				idx = finder.find(jMatch.start());
				if (idx < 0) {
					continue;
				}
				// finder.start() is the start of the sentence found last, so equal starts mean
				// both matches lie in one sentence.
				boolean same = (oStart == finder.start());
				scores[i] += influence(iMatch, jMatch, same);
			}
			i = -1;
		}
		return scores;
	}

	/**
	 * Influence of thatMatch on thisMatch: the full raw score when this contains that, a share by
	 * length when that contains this, and otherwise the score divided by gap + 1, halved across
	 * sentences. For example, a raw score of 6 at a gap of 2 in another sentence gives 6 / 3 / 2 =
	 * 1.
	 */
	private static final double influence(ScoredRange thisMatch, ScoredRange thatMatch, boolean sameSent) throws ExcerptException {
		double influence;
		double thisScore = thisMatch.getRawScore();
		double thatScore = thatMatch.getRawScore();

		if (thisMatch == thatMatch) {
			influence = thisScore; // Each word has influence on itself. Thus:
			// Word_score = sum-scores-of-all-same-words-in-document
			return influence;
		}

		SearchComponent thisSC = thisMatch.getSearchComponent();
		SearchComponent thatSC = thatMatch.getSearchComponent();
		if (thisSC != null && thatSC != null) {
			if (thisSC.equals(thatSC)) {
				// Two ranges on same search component: reduce influence of thatSC except for when the influence covers
				// this sc...
				thatScore = thatScore / _NORMALIZER_FOR_POTENTIALLY_REDUNDANT_SCMATCHES;
			}
		}

		if (thisMatch.includes(thatMatch)) {
			influence = thatScore;
			return influence;
		}

		if (thatMatch.includes(thisMatch)) {
			int thisLen = thisMatch.length();
			int thatLen = thatMatch.length();
			// Integer multiply before the divide: with thatScore 9, thisLen 2 and thatLen 3, the
			// result is 9 * 2 / 3 = 6.
			influence = thatScore * thisLen / thatLen;
			return influence;
		}

		int distance = getDistance(thisMatch, thatMatch);
		influence = thatScore / (distance + 1);
		if (!sameSent) {
			influence /= 2d;
		}
		return influence;
	}

	/**
	 * Score given to a match that is not the best match of its search component.
	 */
	private static final double redundantSCScore(double tokenScore) {
		// The argument is ignored, so every redundant match gets the fixed score 0.1.
		return _SCORE_OF_POTENTIALLY_REDUNDANT_SCMATCHES;
	}

	/**
	 * Computes the score of a context token at the given distance from a scored token. The weight is the token score
	 * (capped at 1) divided by one plus the distance.
	 * 
	 * @param tokenScore
	 * @param distance
	 * @param outsideSentence
	 * @return 0 if the token score is negative, -1 if the context token is outside the sentence, else the weight
	 */
	private static final double contextScore(double tokenScore, int distance, boolean outsideSentence) {
		double weight = 1d;
		if (tokenScore < 0) {
			return 0;
		} else if (tokenScore < 1d) {
			weight = tokenScore;
		}
		// A distance of 3 and a token score of 0.5 give 0.5 / 4 = 0.125; scores of 1 or more are
		// capped at weight 1.
		weight /= (1d + Math.abs(distance));

		if (outsideSentence) {
			weight = -1; // invalidate anything outside the range as a context.
		}
		return weight;
	}

	private static final TIntDoubleHashMap getRawScores(Collection matches) {
		TIntDoubleHashMap result = new TIntDoubleHashMap();
		Iterator it = matches.iterator();
		while (it.hasNext()) {
			ScoredRange match = (ScoredRange) it.next();
			int start = match.start();
			int end = match.end();
			// Ranges are inclusive, so start 4 and end 6 span 3 tokens.
			int len = end - start + 1;
			if (len > _MAX_SC_TOKENS_BEFORE_IGNORING) {
				continue;
			}
			// Where ranges overlap, each token keeps the highest raw score of the ranges covering
			// it, which later sets the snippet's coloring.
			int newscore = match.getRawScore();
			for (int token = start; token <= end; token++) {
				if (result.containsKey(token)) {
					double oldscore = result.get(token);
					if (newscore > oldscore) {
						result.put(token, newscore);
					}
				} else {
					result.put(token, newscore);
				}
			}
		}
		return result;
	}

	private static final void addSCTokens(TIntObjectHashMap scoredTokens, Collection matches, double[] scores, int MAX_RANGE_TOKENS, boolean ignoreLongSCMatches) {
		ScoredToken st;
		int i = -1;
		Iterator it = matches.iterator();
		while (it.hasNext()) {
			ScoredRange match = (ScoredRange) it.next();
			int start = match.start();
			int end = match.end();
			int len = end - start + 1;
			i++;
			if (ignoreLongSCMatches && len > _MAX_SC_TOKENS_BEFORE_IGNORING) {
				continue;
			}
			// The match score is shared across its tokens: a score of 12 over a 4-token range
			// gives 3 per token. When a token is covered twice it keeps the higher share.
			double score = scores[i] / len;
			// Caps the tokens added from one match at maxRangeTokens, counted from its start.
			for (int token = start; token <= end && token - start < MAX_RANGE_TOKENS; token++) {
				if ((st = (ScoredToken) scoredTokens.get(token)) == null) {
					scoredTokens.put(token, new ScoredToken(token, score));
				} else {
					st.setScoreToMax(score);
				}
			}
		}
	}

	/**
	 * Spreads each scored token's score onto neighbours up to tokensNeeded away on both sides;
	 * neighbours already scored accumulate the added context scores.
	 */
	private final void addContext(int collectionId, int docid, TIntObjectHashMap scoredTokens, int tokensNeeded) throws IOException, ExcerptException {
		ScoredToken scoredToken;
		// Keys are taken once up front, so context tokens added during the loop do not spread
		// context further.
		int[] keys = scoredTokens.keys();
		int maxDist = tokensNeeded;
		for (int i = 0; i < keys.length; i++) {
			int token = keys[i];
			scoredToken = (ScoredToken) scoredTokens.get(token);
			double tokenScore = scoredToken.getScore();
			// determine sentence information:
			int idx = finder.find(token);
			if (idx < 0) {
				// no sentence information:
				continue;
			}
			int iStart = finder.start();

			int limit = token + maxDist;
			int start = token - maxDist;
			start = (start >= 0 ? start : 0);
			// look around but very particular not to go beyond the highest token...
			for (int cntx = start; cntx <= limit; cntx++) {
				if (cntx != token && cntx >= 0) {
					// determine sentence information:
					idx = finder.find(cntx);
					if (idx < 0) {
						// don't index pass last type token.
						break;
					}
					// The flag is true when the neighbour lies in a different sentence, and
					// contextScore then gives it -1.
					boolean sameSentence = iStart != finder.start();
					double cntxScore = contextScore(tokenScore, cntx - token, sameSentence);
					ScoredToken st = (ScoredToken) scoredTokens.get(cntx);
					if (st == null) {
						scoredTokens.put(cntx, new ScoredToken(cntx, cntxScore));
					} else {
						st.addScore(cntxScore);
					}
				}
			}
		}

	}

	/**
	 * Gap in tokens between two ranges, 0 when they overlap; ranges ending at 5 and starting at 8
	 * are 3 apart.
	 */
	private final static int getDistance(ScoredRange thisMatch, ScoredRange thatMatch) {
		int thisStart = thisMatch.start();
		int thisEnd = thisMatch.end();
		int thatStart = thatMatch.start();
		int thatEnd = thatMatch.end();
		int distance = 0;
		if (thisStart <= thatStart && thisEnd <= thatStart) {
			distance = thatStart - thisEnd;
		} else if (thatStart <= thisStart && thatEnd <= thisStart) {
			distance = thisStart - thatEnd;
		} else {
			distance = 0;
		}
		return distance;
	}

	/**
	 * Keeps the score of the chosen match of each search component and lowers the score of all other matches of
	 * that search component. Does nothing further once a match without a search component is met.
	 */
	private static final void decreaseScoreOfRedundantMatches(Collection matches, double[] scores) {
		Map mapID2SC = new HashMap();
		Map mapSC2Score = new HashMap();
		int i = -1;
		Iterator it = matches.iterator();
		while (it.hasNext()) {
			ScoredRange match = (ScoredRange) it.next();
			SearchComponent sc = match.getSearchComponent();
			if (sc == null) {
				// Returns before the second loop too, so no scores are lowered at all when any
				// match lacks a component.
				return;
			}
			i++;
			double score = scores[i];
			ScoredRange currentBest = (ScoredRange) mapID2SC.get(sc);
			// Compares this match's influence sum with the current best's influence sum.
			if (currentBest == null || score > ((Double) mapSC2Score.get(sc)).doubleValue()) {
				mapID2SC.put(sc, match);
				mapSC2Score.put(sc, new Double(score));
			}
		}
		i = -1;
		it = matches.iterator();
		while (it.hasNext()) {
			ScoredRange match = (ScoredRange) it.next();
			SearchComponent sc = match.getSearchComponent();
			i++;
			double score = scores[i];
			ScoredRange best = (ScoredRange) mapID2SC.get(sc);
			if (match != best) {
				double newScore = redundantSCScore(score);
				scores[i] = newScore;
			}
		}
	}

	private static final List sortByScore(TIntObjectHashMap scoredTokens) {
		int len = scoredTokens.size();
		int[] keys = scoredTokens.keys();
		List displayTokens = new ArrayList(len);
		for (int i = 0; i < keys.length; i++) {
			displayTokens.add(scoredTokens.get(keys[i]));
		}
		Collections.sort(displayTokens, SCORED_TOKEN_COMPARATOR);
		return displayTokens;
	}

	private static final boolean isPunc(String text) {
		boolean punc = false;
		if (text.length() == 1) {
			char c = text.charAt(0);
			if (!Character.isJavaIdentifierPart(c) && !isParen(c)) {
				punc = true;
			}
		}
		return punc;
	}

	private static final boolean isParen(char c) {
		final String _PARENS = "()[]{}";
		return _PARENS.indexOf(c) >= 0;
	}

	/**
	 * Descending by score, so the highest-scoring tokens come first before truncation.
	 */
	private static final Comparator SCORED_TOKEN_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			ScoredToken r1 = (ScoredToken) o1;
			ScoredToken r2 = (ScoredToken) o2;
			double s1 = r1.getScore();
			double s2 = r2.getScore();
			if (s2 > s1) {
				return 1;
			} else if (s1 > s2) {
				return -1;
			} else {
				return 0;
			}
		}

		public boolean equals(Object o) {
			return super.equals(o);
		}
	};

	/**
	 * Ascending by raw score.
	 */
	private static final Comparator SC_MATCHES_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			ScoredRange s1 = (ScoredRange) o1;
			ScoredRange s2 = (ScoredRange) o2;
			int score1 = s1.getRawScore();
			int score2 = s2.getRawScore();
			int rc = 0;
			if (score1 > score2) {
				rc = 1;
			} else if (score1 < score2) {
				rc = -1;
			}
			return rc;
		}
	};

	private static final Comparator SCORED_TOKEN_BY_POS_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			ScoredToken r1 = (ScoredToken) o1;
			ScoredToken r2 = (ScoredToken) o2;
			int s1 = r1.getToken();
			int s2 = r2.getToken();
			if (s2 > s1) {
				return -1;
			} else if (s1 > s2) {
				return 1;
			} else {
				return 0;
			}
		}

		public boolean equals(Object o) {
			return super.equals(o);
		}
	};

	private List generateSnippets(int collectionId, int docid, List displayTokens, TIntDoubleHashMap rawTokenScores) throws ExcerptException {
		ArrayList snippets = new ArrayList();
		int size = displayTokens.size();
		StringBuffer text = new StringBuffer(100);
		int startOffset, endOffset;
		boolean addEllipses = false;
		for (int i = 0; i < size; i++) {
			// The ellipsis is added before the next snippet, so a gap after the last snippet adds
			// none.
			if (addEllipses) {
				snippets.add(ELIPSES_SNIPPET);
			}
			addEllipses = false;
			ScoredToken iSToken = (ScoredToken) displayTokens.get(i);
			startOffset = iSToken.getToken();
			endOffset = startOffset;
			double iScore = iSToken.getScore();
			if (rawTokenScores.contains(startOffset)) {
				iScore = rawTokenScores.get(startOffset);
			}

			for (int j = i + 1; j < size; j++) {
				ScoredToken jSToken = (ScoredToken) displayTokens.get(j);
				int jOffset = jSToken.getToken();
				double jScore = jSToken.getScore();
				if (rawTokenScores.contains(jOffset)) {
					jScore = rawTokenScores.get(jOffset);
				}

				// A run continues only over consecutive positions with equal coloring score; i is
				// set so the outer loop resumes at the token that broke the run.
				if (jOffset - 1 != endOffset) {
					// non-continuous
					i = j - 1;
					addEllipses = true;
					break;
				} else if (jScore != iScore) {
					// coloring break
					i = j - 1;
					break;
				}
				endOffset = jOffset;
				i = j;
			}

			String[] tokens = es().getTokens(collectionId, docid, startOffset, endOffset);

			// no space before punctuation.
			for (int k = 0; k < tokens.length; k++) {
				// Single-character tokens that are neither identifier characters nor brackets are
				// joined without a leading space.
				if (k != 0 && !isPunc(tokens[k])) {
					text.append(' ');
				}
				text.append(tokens[k]);
			}

			StringList annotations = null;
			Snippet snippet = new Snippet(annotations, iScore, text.toString());
			snippets.add(snippet);
			// The buffer is reused for each snippet, so it must be emptied after each one.
			text.delete(0, text.length());
		}
		return snippets;
	}
}
