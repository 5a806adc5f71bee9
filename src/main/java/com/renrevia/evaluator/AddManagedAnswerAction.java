/*
 * Adds a managed answer to the current transaction's result state under the answer part's purpose
 * name, in one of two modes chosen by which constructor built it. With a sentence span, it looks
 * the span's text up in the glossary alias list, splits the joined definitions and adds one
 * GlossaryResult per distinct phrase. Otherwise it adds a single CustomTextResult carrying fixed
 * text, title, URL, rule and score. Because it implements AffectsResultsHandler, running it during
 * deferred evaluation makes Action.execute flag the more-results handler for a rerun.
 */
package com.renrevia.evaluator;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.GlossaryAnswerSource;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.match.vil.expressions.AliasExpression;
import com.renrevia.match.vil.expressions.StringExpression;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.CustomTextResult;
import com.renrevia.response.GlossaryResult;
import com.renrevia.response.ResultState;

import gnu.trove.THashSet;

import java.util.List;

public class AddManagedAnswerAction extends Action
implements ILogConstants, AffectsResultsHandler {
	public static final String MSGID_GLOSSARY_ERROR = "MSGID_EVALUATOR_GLOSSARY_ERROR";

	private AnswerPart _part;

	private String _custom_text;

	private String _title;

	private String _url;

	private Sentence _sentence;

	/**
	 * -1 means no span was given, and toString then omits start and end.
	 */
	private int _start = -1;

	private int _end = -1;

	private String _purpose = null;

	/**
	 * The StringExpression puts this between joined alias matches, and the split loop searches for
	 * the same string, so the two uses must stay identical.
	 */
	private static final String _SEPSTRING = "*sep*";

	public AddManagedAnswerAction(final AnswerPart p, final String text,
			final Condition c, final String title, final String url) {
		super(c);
		_part = p;
		_title = title;
		_url = url;
		_custom_text = text;
		// The purpose name is computed once and used both as the section name and as the
		// result-list key.
		_purpose = AnswerPart.getPurposeTypeName(_part.getPurpose());
	}

	/**
	 * Constructor for ManagedAnswerTextSource where not dependent on match
	 */
	public AddManagedAnswerAction(final AnswerPart p, final String text, final String title, final String url) {
		// With no condition the action is not deferred, so it runs with the immediate actions.
		this(p, text, null, title, url);
	}

	public AddManagedAnswerAction(final AnswerPart p, final Sentence sentence,
			final int start, final int end, final Condition c) {
		super(c);
		_part = p;
		_sentence = sentence;
		_start = start;
		_end = end;
		_purpose = AnswerPart.getPurposeTypeName(_part.getPurpose());
	}

	public AddManagedAnswerAction(final AnswerPart p, final Sentence sentence,
			final int start, final int end) {
		this(p, sentence, start, end, null);
	}

	@Override
	public String getPurpose() {
		return _purpose;
	}

	@Override
	public boolean performOperation(final List results, final RequestContext rc,
			final Sentence s) {
		// Answer this glossary question
		if (_sentence != null) {
			// Only the span constructors set a sentence, so a non-null sentence selects glossary
			// mode.
			return performGlossaryOperation(rc);
		}
		// Just add the managed answer text to the result list
		return performManagedAnswerText(rc, results);
	}

	/**
	 * Handles glossary question processing.
	 */
	private boolean performGlossaryOperation(final RequestContext rc) {
		// Request for "<word>" SENTENCE[_start.._end]
		String term = null;
		try {
			// Build up an alias expression using the list of definitions
			final GlossaryAnswerSource gas = (GlossaryAnswerSource) _part.getSource();
			final String glossary = gas.getAliasList();

			final VILExpression alias = new AliasExpression();
			alias.setArgument("list", glossary);
			alias.setArgument("prefix", "=");

			// Define a stringexpression to combine entries which alias to the
			// same definition
			// This expression is like a projection from aliases to values
			final VILExpression str = new StringExpression();
			str.setArgument("begin", "");
			str.setArgument("end", "");
			str.setArgument("sep", _SEPSTRING);
			// Chains the string expression after the alias lookup, so all matches come back as one
			// string joined by _SEPSTRING.
			alias.setNext(str, false);
			// Put the sentence correpsonding to the pattern into a test
			// environment
			final VILData sentData = new VILData(_sentence, _start,
					_end);
			// The span text is kept in term so the warning and the error log can name what was
			// asked about.
			term = sentData.toString();
			// Now use the alias expression to retrieve the matching definitions
			final VILData output = alias.evaluate(sentData);
			// Output the result
			final String alldefs = output.toString();
			// Null or empty output means no definition matched; this is only warned about on
			// stderr, and the method still returns true.
			if ((alldefs != null) && (alldefs.length() != 0)) {
				final QuestionHistory qh = rc.getQuestionHistory();
				final QuestionEntry qe = qh.getEntry(rc.getTransactionId());
				final ResultState rs = qe.getResultState();
				// Alias expressions can be duplicative -- don't keep adding the
				// same one
				final THashSet dupset = new THashSet();

				int start = 0;
				final int len = alldefs.length();
				final int seplen = _SEPSTRING.length();
				// Example: with alldefs "Foo=bar*sep*foo=baz", the first pass takes "Foo=bar" and
				// start jumps past the separator. The second pass takes "foo=baz", which is
				// skipped because its lowercased phrase is already in dupset.
				while (start < len) {
					// Split into phrase=definition
					int end = alldefs.indexOf(_SEPSTRING, start);
					if (end < 0) {
						end = len;
					}
					final String line = alldefs.substring(start, end).trim();
					// After the last piece, start is set past len, which ends the loop.
					start = end + seplen;
					final int sep = line.indexOf('=');
					// Pieces without '=' are dropped silently; the split is at the first '='.
					if (sep >= 0) {
						String phrase = line.substring(0, sep);
						String definition = line.substring(sep + 1).trim();
						// Allow custom override of displayed phrase by opening
						// the definition with [phrase]
						if (definition.startsWith("[")) {
							final int close = definition.indexOf("]");
							// The override applies only when a ']' exists and text follows it. For
							// example, "[Foo Bar] a thing" shows phrase "Foo Bar" with definition
							// "a thing", while "[x]" is left as is.
							if ((close > 0) && (close < definition.length() - 1)) {
								phrase = definition.substring(1, close);
								definition = definition.substring(close + 1).trim();
							}
						}
						final String phrase_lower = phrase.toLowerCase();
						// Duplicates are found case-insensitively; the first phrase wins and keeps
						// its original case.
						if (dupset.contains(phrase_lower)) {
							continue;
						}
						dupset.add(phrase_lower);
						final GlossaryResult gloss = new GlossaryResult(phrase, definition);
						gloss.setSectionName(getPurpose());
						rs.addResultList(getPurpose(), gloss);
					}
				}
			} else {
				System.err.println("Warning.  Ignoring request for definition of "
						+ '"' + term + '"' + '.');
			}
		} catch (final Exception e) {
			// Any failure is printed and logged with the term and the glossary message id, then
			// reported as false; results added before the failure stay in the result state.
			e.printStackTrace();
			Execution.context().log().event(0, MSGID_GLOSSARY_ERROR,
					term, e);
			return false;
		}
		return true;
	}

	/**
	 * Handles ManagedAnswerText processing.
	 */
	private boolean performManagedAnswerText(final RequestContext rc, final List results) {
		// Custom-text mode: the result carries the part's rule and score and the current
		// transaction id.
		final CustomTextResult result = new CustomTextResult(_custom_text, _title, _url, _part.getRule());
		result.setSectionName(getPurpose());
		result.setScore(_part.getScore());
		result.setTransactionId(rc.getTransactionId());
		final QuestionHistory qh = rc.getQuestionHistory();
		final QuestionEntry qe = qh.getEntry(rc.getTransactionId());
		final ResultState rs = qe.getResultState();
		// The result goes to the transaction's entry in question history, not to the results list
		// argument.
		rs.addResultList(getPurpose(), result);

		return true;
	}

	@Override
	public void logAnalyticsInfo() {
		Execution.context().log().event(LOG_EVENT, "EVALUATOR_PURPOSE",
				getPurpose());
	}

	@Override
	public String toString() {
		// Shows only what is set: text in custom-text mode, the span in glossary mode, and any
		// condition.
		String str = "addManagedAnswerAction{";
		str += _custom_text != null ? ("text = " + _custom_text + " ")
				: "";
		str += _start != -1 ? ("start = " + _start + " end = " + _end + " ")
				: "";
		str += _condition != null ? ("condition = " + _condition + " ")
				: "";
		str += "}";
		return str;
	}
}
