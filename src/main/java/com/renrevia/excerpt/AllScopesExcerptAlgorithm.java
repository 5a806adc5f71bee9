/*
 * Builds excerpt results that cover every non-title sentence scope of a document rather than only
 * the scopes with query matches. The constructor reads an optional title and an optional
 * comma-separated collection list, turning names into collection ids. getResult skips documents
 * outside those collections and overrides the result title. getSentenceScopes picks the scopes,
 * and getSentenceMatchesAndExcerpt turns each one into a URL, match ranges and excerpt positions.
 */
package com.renrevia.excerpt;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This customization is used to excerpt all the "scopes" in a specific set of collections ignoring query matches.
 * If any documents in the collection set have say 20 scopes, all 20 excerpts will show up in the result.
 * 
 * This algorithm accepts an optional "title" property as well as a list of collections to consider. If no
 * collections are specified, all collections are considered.
 */
public class AllScopesExcerptAlgorithm extends TransSentenceScopeExcerptAlgorithm {

	private final static String PARAMETER = "parameter";
	private final static String TITLE = "title";
	private final static String COLLECTIONS = "collections";
	
	private String _title;
	private TIntHashSet _collections;

	static {
		new String("$Id: AllScopesExcerptAlgorithm.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
	}

	/**
	 * When a nested "parameter" map is present, title and collections are read from it instead of
	 * from the top-level map.
	 */
	public AllScopesExcerptAlgorithm(Map params) {
		super(params);
		
		if(params.containsKey(PARAMETER)) {
			params = (Map)params.get(PARAMETER);
		}
		if(params.containsKey(TITLE)) {
			_title = (String)params.get(TITLE);
		}
		if(params.containsKey(COLLECTIONS)) {
			String collectionString = (String)params.get(COLLECTIONS);
			// A missing or blank collection list leaves _collections null, which lets getResult
			// accept every collection.
			if(collectionString != null && !collectionString.trim().equals("")) {
				_collections = new TIntHashSet();
				String[] collections = collectionString.split(",");
				UnstructuredDataService uds = Execution.context().getUDS();
				for(int i = 0; i < collections.length; i++) {
					String collection = collections[i].trim();
					// Each name is trimmed before lookup, so "a, b" yields the ids of "a" and "b".
					_collections.add(uds.getCollectionId(collection));
				}
			}
		}

}

	@SuppressWarnings("rawtypes")
	public UnstructuredResult getResult(String purpose, ScoringResult scoringResult, double highScoringThreshold, int transactionId, Properties requestArguments) throws ExcerptException {
		try {
			int collectionID = scoringResult.getCollectionID();
			// Documents from collections outside the configured set produce a null result.
			if(_collections != null && !_collections.contains(collectionID)) {
				return null;
			}

			// The result must be a TransSentenceScopeResult so the configured title can be written
			// into it.
			TransSentenceScopeResult r = (TransSentenceScopeResult)getTransSentenceResult(scoringResult, transactionId);
			if(_title != null) {
				r._title = _title;
			}
			return r;

		} catch (RenreviaException e) {
		  throw new ExcerptException(e);
		}
	}
	
	@SuppressWarnings("rawtypes")
	protected void getSentenceMatchesAndExcerpt(
			TIntArrayList scopes, TIntArrayList excerpt, TIntArrayList matches,
			List urls, ScoringResult scoringResult, int collectionID, int docid, DocumentStructureFinder finder) throws RenreviaException {
		// For each scope the finder is moved to it first, since the URL, the match ranges and the
		// excerpt all read the finder's start and end.
		for (int i = 0; i < scopes.size(); i++)
		{
			int scope = scopes.get(i);
			finder.reset(scope);
		
			urls.add(getURL(collectionID, docid, finder.start()));
			
			int[] scopeMatches = getMatchRanges(scoringResult.getRawMatches(),finder.start()- excerpt.size() - 1,finder.start(),finder.end());
			
			// The last argument tells getExcerpt whether the scope holds any match ranges.
			int scopeExcerpts[] = getExcerpt(collectionID,docid,finder, scopeMatches.length>0);
				
			matches.add(scopeMatches);
			excerpt.add(scopeExcerpts);
		}
	}

	@Override
	protected TIntArrayList getSentenceScopes(DocumentStructure docStructure,
			DocumentStructureFinder finder, ScoringResult scoringResult) {
		// Walks every structure position from 0 to totalCount - 1 and keeps those that are
		// sentences but not titles; if any step throws, the trace is printed and the scopes
		// gathered so far are returned.
		TIntArrayList scopes = new TIntArrayList();
		
		// Get all the sentence scopes excluding title scopes.
		int count = 0;
		try {
			while ( count < docStructure.totalCount())
			{
				finder.reset(count);
				if (finder.isSentence() && ! finder.isTitle())
				{
					scopes.add(count);
				}
				count++;
		   	}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}		
		
		
		return scopes;
	}
}
