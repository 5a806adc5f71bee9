/*
 * Runs an exact-phrase search built from an answer part's title and answer text, and adds each
 * returned result list to the current transaction's result state. The constructor tokenizes the
 * title and answer once into a query of quoted tokens. performOperation sends that query, with the
 * request's language and a facet restriction, to the query service over every collection the UDS
 * reports. Because it implements AffectsResultsHandler, running it during deferred evaluation
 * makes Action.execute flag the more-results handler for a rerun.
 */
package com.renrevia.evaluator;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.ExactAnswerSource;
import com.renrevia.dictionary.rules.userdata.FacetRestriction;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.nlp.Sentence;
import com.renrevia.query.QueryService;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.ResultState;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.List;

public class ExactSearchAction extends Action
implements ILogConstants, AffectsResultsHandler {
	private AnswerPart _part = null;

	private String _iml = null;

	private String _purpose = null;

	private String _customLinkText = null;

	private FacetRestriction _restrictedFacets = null;

	public ExactSearchAction(final AnswerPart p, final FacetRestriction rFacets) {
		_restrictedFacets = rFacets;
		_part = p;
		_purpose = AnswerPart.getPurposeTypeName(_part.getPurpose());
		// The source must be an ExactAnswerSource; any other type makes the constructor throw
		// ClassCastException.
		final ExactAnswerSource eas = (ExactAnswerSource) _part.getSource();
		_customLinkText = eas.getCustomLinkText();

		String title = eas.getTitle();
		// A blank answer gives just TITLE(tokens). Otherwise a non-empty title wraps both parts:
		// if "Reset" and "change password" tokenize into those words, the query becomes
		// TITLE("Reset" ) OVERLAP ("change" "password" ).
		if (eas.getAnswer().trim().equals("")) {
			_iml = "TITLE(" + makeIML(title) + ")";
		} else {
			_iml = makeIML(eas.getAnswer());
			if (!title.equals("")) {
				title = makeIML(title);
				_iml = "TITLE(" + title + ") " + "OVERLAP" + " (" + _iml + ")";
			}
		}
	}

	@Override
	public String getPurpose() {
		return _purpose;
	}

	private String makeIML(final String str) {
		try {
			final Sentence sentence = Execution.context()
					.languageanalysis().newSentence(str);
			final StringBuffer sb = new StringBuffer();
			// Each token is wrapped in double quotes and followed by a space, leaving a trailing
			// space.
			for (int i = 0; i < sentence.size(); i++) {
				sb.append("\"").append(sentence.token(i)).append("\" ");
			}

			return sb.toString();
		} catch (final RenreviaException E) {
			E.printStackTrace();
			return "";
		}
	}

	@Override
	public boolean performOperation(final List results, final RequestContext rc,
			final Sentence s) {
		try {
			// get the language from the request context
			Language language = rc.getLanguage();

			// If that fails, get the language from the execution context
			if (language == null) {
				language = Execution.context().language();
			}
			final List collections = Execution.context().getUDS()
					.getAllCollectionNames();

			// Without a collection list nothing is searched, and the action reports false.
			if (collections == null) {
				return false;
			}

			final QuestionHistory qh = rc.getQuestionHistory();
			final QuestionEntry qe = qh.getEntry(rc.getTransactionId());
			final ResultState rs = qe.getResultState();

			// The query input is built on each call, so it picks up this request's language and
			// facet restriction.
			final DirectInput input = new DirectInput(_iml, language,
					getFacets(rc), null, 1, -1, _part.getPurpose());

			final QueryService qry_svc = ArchExecution.context().queryService();
			final ArrayList queries = qry_svc.performQuery(input, collections);

			for (int i = 0; i < queries.size(); i++) {
				final DirectQuery query = (DirectQuery) queries.get(i);

				// Null entries in the returned query list are skipped.
				if (query != null) {
					/**
					 * Set the score.
					 */
					query.setScore(_part.getScore());
					query.setRuleID(_part.getRule().getUuid());

					final UnstructuredResultList resultList = query
							.getResultList();
					resultList.setPurpose(getPurpose());
					resultList.setRule(_part.getRule().getUuid());
					rs.addResultList(getPurpose(),
							resultList);
				}
			}

			return true;
		} catch (final Exception E) {
			E.printStackTrace();
			return false;
		}
	}

	/**
	 * A null restriction object or null restriction string means the transaction's own facets are
	 * used. An empty rule restriction means no facets when replace is set, and otherwise the
	 * transaction's. A non-empty rule restriction is used alone when replace is set or the
	 * transaction has none; otherwise it is merged with the transaction's through NavigationUtil.
	 */
	private String getFacets(final RequestContext rc) throws NavigationException {
		if ((_restrictedFacets != null) && (_restrictedFacets.getRestriction() != null)) {
			if (_restrictedFacets.getRestriction().equals("")) {
				if (_restrictedFacets.getReplace()) // no restriction at all
				{
					return null;
				} else // just what the transaction wanted
				{
					return rc.getRestrictedFacets();
				}
			} else {
				if (_restrictedFacets.getReplace()
						|| (rc.getRestrictedFacets() == null)) // just what
				// the rule
				// wants
				{
					return _restrictedFacets.getRestriction();
				} else {
					/**
					 * Combine the rule's restriction with the transaction's.
					 */
					return NavigationUtil.integrateRestrictions(_restrictedFacets
							.getRestriction(), rc.getRestrictedFacets());
				}
			}
		}
		return rc.getRestrictedFacets();
	}

	@Override
	public void logAnalyticsInfo() {
		Execution.context().log().event(LOG_EVENT, "EVALUATOR_PURPOSE",
				getPurpose());
	}
}
