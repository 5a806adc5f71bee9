/*
 * Wraps a list of ScoringResult objects as an UnstructuredResultList and exposes each entry's
 * score and an id encoded from its collection and document ids. setMinScore trims the list at the
 * first entry below a threshold. getResult and getUnstructuredResults turn entries into
 * UnstructuredResult objects through the context's excerpt service. Along the way they stamp each
 * entry with the inherited custom title and rule, and they log each result when the severity is 3
 * or above.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.Log;
import com.renrevia.request.RequestContext;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.UnstructuredResultList;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScoringResultList extends UnstructuredResultList {
	private static final long serialVersionUID = 8100L;
	public static final String MSGID_GOT_RESULT = "RESPONSE_GOT_RESULT";
	
	private List _results;

	/**
	 * A null list is reported on standard error and replaced by the immutable empty list, so size
	 * then returns 0.
	 */
	public ScoringResultList(List l) {
		if (l != null)
			_results = l;
		else {
			System.err.println("ScoringResultList: underlying List is null!!!");
			_results = Collections.EMPTY_LIST;
		}
		
	}

	
	public int getID(int pos) {
		ScoringResult sr = (ScoringResult) _results.get(pos);
		// Combines the collection and document ids into the single id format defined by the
		// content store helper.
		return ContentStoreHelper.encodeUniqueId(sr.getCollectionID(),sr.getDocumentID());
	}

	public int size() {
		return _results.size();
	}


	public void setMinScore(double minScore) {
		if ( minScore == 0.0 )
			return;  // Just for efficiency, avoid looping through entire list.

		int tooLowScoringPos = -1;

		// Stops at the first score below the threshold and drops that entry and everything after
		// it, which relies on the list being sorted by descending score. With scores 0.9, 0.7 and
		// 0.4 and a minimum of 0.5, only the first two remain.
		for (int i = 0; i < size(); i++) {
			if (getScore(i) < minScore) {
				tooLowScoringPos = i;
				break;
			}
		}
		// When no entry is too low, the original list is kept; otherwise a fresh ArrayList holding
		// the kept prefix replaces it.
		if (tooLowScoringPos != -1) {
			ArrayList newResults = new ArrayList();
			for (int i = 0; i < tooLowScoringPos; i++) {
				newResults.add(_results.get(i));
			}
			_results = newResults;
		}
	}

	public double getScore(int pos) {
		ScoringResult sr = (ScoringResult) _results.get(pos);
		return sr.getScore();
	}

	public Object getOriginalData(int pos) throws RenreviaException {
		return _results.get(pos);
	}
	protected com.renrevia.response.Result getUnstructuredResult(int pos)
			throws RenreviaException {
		ExcerptService excerptServ = Execution.context().excerpt();
		RequestContext rc = Execution.context().getRequestContext();
		final Log log = Execution.context().log();
		int loggingLevel = log.severity();
		// Gathers the services from the current execution context and delegates, so callers that
		// already hold them can call getResult directly.
		return getResult( pos, excerptServ, rc, log, loggingLevel );
	}

	public com.renrevia.response.Result getResult(int pos, ExcerptService excerptService, RequestContext rc, final Log log, final int loggingLevel)
		throws RenreviaException 
	{
		ScoringResult sr = (ScoringResult) _results.get(pos);
		sr.setCustomTitle(_customTitle);
		int transactionId = rc.getAnswerTransactionId();

		UnstructuredResult ur = excerptService.getResult(_purpose, sr, 0.0, transactionId, rc.getRequestArguments());
		ur.setRule(_rule);
		if (loggingLevel >= 3) {
			log.event(3, MSGID_GOT_RESULT, sr, ur, _rule);
		}
		return ur;
	}

	protected List getUnstructuredResults(TIntArrayList posList)
	throws RenreviaException {

		ExcerptService excerptServ = Execution.context().excerpt();
		RequestContext rc = Execution.context().getRequestContext();
		final Log log = Execution.context().log();
		int loggingLevel = log.severity();
		ArrayList srs = new ArrayList();
		for (int i = 0; i < posList.size(); i++) {
			ScoringResult sr = (ScoringResult) _results.get(posList.get(i));
			sr.setCustomTitle(_customTitle);
			srs.add(sr);
		}
		int transactionId = rc.getAnswerTransactionId();

		// Fetches all excerpts in one batch. Results line up with srs by index and may contain
		// nulls, which both loops below skip.
		List results = excerptServ.getResults(_purpose, srs, 0.0, transactionId, rc.getRequestArguments());
		for (int i = 0; i < results.size(); i++) {
			UnstructuredResult r = (UnstructuredResult) results.get(i);
			if ( r != null )
			{
				r.setRule(_rule);
			}
		}

		if (loggingLevel >= 3) {
			for (int i = 0; i < results.size(); i++) {
				UnstructuredResult ur = (UnstructuredResult) results.get(i);
				if ( ur != null )
				{
					ScoringResult sr = (ScoringResult) srs.get(i);			
					log.event(3, MSGID_GOT_RESULT, sr, ur, _rule);
				}
			}
		}
		return results;
	}

	public ScoringResult getScoringResult(int pos) throws IndexException {
		return (ScoringResult) _results.get(pos);
	}
}
