/*
 * Static helpers that turn search data into analytics values: listing enabled answer purposes from
 * configuration, choosing a query source label, building a sorted normalized question string from
 * a SearchEventInfo, and picking a title for a result object. The methods do not call each other;
 * constructNormalizeText reads the normalized and question keys SearchEventInfo defines, and
 * detectQuerySource returns its LVItemType labels.
 */
package com.renrevia.analytics.event.message;

import com.renrevia.analytics.messages.Portlet;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.response.Result;
import com.renrevia.response.TemplateResult;
import com.renrevia.response.UnstructuredResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SearchEventUtil {

	/**
	 * Get the enabled answer purposes as portlets
	 */
	public static List getPortlets() {
		List<Portlet> portletList = new ArrayList<Portlet>();
		try {
			// The context is set up before config() is read; any failure here or in the loop, such
			// as a missing or non-list "answer-purpose" entry, makes the method return null rather
			// than a partial list.
			ArchExecution.assureContext();
			List purposes = (List) ArchExecution.context().config()
					.get(new Key("answer-purpose"));
			for (int i = 0; i < purposes.size(); i++) {
				Map purpose = (Map) purposes.get(i);

				// Identity comparison: only the Boolean.TRUE instance, as autoboxed true is,
				// counts as enabled. The key is the index in the full list, so for [disabled,
				// enabled] the one portlet gets key 1.
				if (purpose.get("enabled") == Boolean.TRUE) {
					Portlet portlet = new Portlet();
					portlet.setKey(i);
					portlet.setValue((String) purpose.get("description"));
					portletList.add(portlet);
				}
			}
			return portletList;
		} catch (Exception E) {
			return null;
		}
	}

	/**
	 * Determine query source based on inbound request type
	 */
	public static String detectQuerySource(String requestType,
			String querySource) {
		// The assignment inside the test trims the input, so a non-blank source comes back trimmed
		// (" Email " gives "Email"); requestType is read only when the source is null or blank.
		// The CCA prefix is tested first, so "CCAContact" yields "CRM", not "Case".
		if (querySource == null || (querySource = querySource.trim()).length() == 0) {
			if (requestType.startsWith("CCA")) {
				querySource = SearchEventInfo.LVItemType.CRM_QUERY_SRC.getType();
			} else if (requestType.endsWith("Contact")) {
				querySource = SearchEventInfo.LVItemType.CASE_QUERY_SRC.getType();
			} else {
				querySource = SearchEventInfo.LVItemType.WEB_QUERY_SRC.getType();
			}
		}
		return querySource;
	}

	/**
	 * Concatenate relevant normalized keywords as a question text
	 */
	public static String constructNormalizeText(SearchEventInfo searchEventInfo) {
		StringBuffer normalizeQuestion = new StringBuffer();
		String conceptStr = (String) searchEventInfo
				.get(SearchEventInfo.NORMALIZED_CONCEPTS);
		String[] strConceptTokens = null;
		if (conceptStr != null && !conceptStr.equals("")) {
			// The character class makes '|' a literal separator, and sorting makes the result
			// independent of token order. A string of only separators such as "|" splits to an
			// empty array, which skips the fallback below and yields an empty result.
			strConceptTokens = conceptStr.split("[|]");
			Arrays.sort(strConceptTokens);
		}
		String unknownStr = (String) searchEventInfo
				.get(SearchEventInfo.NORMALIZED_UNKNOWN);
		String[] strStemTokens = null;
		if (unknownStr != null && !unknownStr.equals("")) {
			strStemTokens = unknownStr.split("[|]");
			Arrays.sort(strStemTokens);
		}

		if (strStemTokens == null && strConceptTokens == null) {
			String question = null;
			// With neither part present, spell-checked text is preferred over the raw question; if
			// both are missing, "null" is appended.
			question = (String) searchEventInfo
					.get(SearchEventInfo.SPELL_CHECKED_QUESTION_TEXT) == null ? (String) searchEventInfo
					.get(SearchEventInfo.QUESTION_TEXT)
					: (String) searchEventInfo
							.get(SearchEventInfo.SPELL_CHECKED_QUESTION_TEXT);
			normalizeQuestion.append(question);
		} else {
			if (strConceptTokens != null && strConceptTokens.length > 0) {
				for (int i = 0; i < strConceptTokens.length; i++) {
					normalizeQuestion.append("{");
					normalizeQuestion.append(strConceptTokens[i]);
					normalizeQuestion.append("}");
				}
			}
			if (strStemTokens != null && strStemTokens.length > 0) {
				// The ';' separates the groups only when concepts were written: concepts "b|a"
				// with unknown "x" give "{a}{b};(x)", unknown "x" alone gives "(x)".
				if (normalizeQuestion.length() > 0) {
					normalizeQuestion.append(";");
				}
				for (int i = 0; i < strStemTokens.length; i++) {
					normalizeQuestion.append("(");
					normalizeQuestion.append(strStemTokens[i]);
					normalizeQuestion.append(")");
				}
			}
		}
		return normalizeQuestion.toString();
	}

	/**
	 * Determine text string for AnswerText value
	 */
	public static String determineTextForAnalytics(Object o) {
		String returnAnswerTitle = "";
		if (o instanceof UnstructuredResult) {
			List list = ((UnstructuredResult) o).getTitles();
			String _title = null;
			String text = null;
			String title = null;

			if (list != null && list.size() > 0) {
                _title = "";
                // Titles are joined with no separator, so ["How", "To"] gives "HowTo".
                for (int i = 0; i < list.size(); i++) {
                    _title = _title + list.get(i);
                }
            }

			text = ((UnstructuredResult) o).getText();
			if (_title != null) {
				title = _title;
			} else if (((UnstructuredResult) o).getURL() != null) {
				File file = new File(((UnstructuredResult) o).getURL());
				title = file.getName();
			} else {
				title = text;
			}

			returnAnswerTitle = title;

		} else if (o instanceof TemplateResult) {
			returnAnswerTitle = ((TemplateResult) o).getTitle();
		} else {
			String title = null;
			String url = null;
			// Any other object is cast to Result: its rule name if set, else its id as text; a
			// null argument reaches here and fails on getRule.
			String ruleName = ((Result) o).getRule();
			url = ruleName != null ? ruleName : String.valueOf(((Result) o).getId());
			title = url;
			returnAnswerTitle = title;
		}

		return returnAnswerTitle;
	}

}
