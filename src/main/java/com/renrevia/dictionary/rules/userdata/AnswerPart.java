package com.renrevia.dictionary.rules.userdata;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;

import gnu.trove.TIntArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a helper class used internally by answer books to maintain answers
 * 
 */
public class AnswerPart implements Serializable {

	private static final long serialVersionUID = 8100L;

	/**
	 * Specifies the maximum number of answers associated with this answer plan.
	 */
	public static final String MAX_ANSWERS = "max-answers";

	/** Number of answers to show per page */
	public static final String PAGE_SIZE = "page-size";

	/**
	 * Flag whether explicit navigation candidates are ignored for this purpose.
	 */
	public static final String IGNORE_NAVIGATION = "ignore-navigation-candidates";

	/**
	 * Specifies the minimum candidate score threshold for answers of this purpose.
	 */
	public static final String MIN_SCORE = "min-score";

	/**
	 * A textual description for this purpose, used to look up a purpose by description.
	 */
	public static final String DESCRIPTION = "description";

	/**
	 * The purposes that override this purpose.
	 */
	public static final String OVERRIDDEN_BY = "overridenBy";

	/**
	 * If specified, this string is used to describe the content of the answer.
	 */
	public static final String LABEL = "label";

	/**
	 * The display position of answers with this purpose.
	 */
	public static final String DISPLAY_POSITION = "display-position";

	/**
	 * The display area of the page for answers with this purpose.
	 */
	public static final String DISPLAY_AREA = "display-area";

	/**
	 * Name of the template to use for answers with this purpose.
	 */
	public static final String MATCHED_TEMPLATE = "purpose-template";

	/**
	 * This is the name of the channel associated with this purpose type.
	 */
	public static final String MATCHED_CHANNEL = "matched-channel";

	/**
	 * 
	 * Gets all the enabled purpose types from media rules.
	 */
	public static int[] getPurposeTypes() {
		// A purpose type is the index of its entry in the rules' answer target list. Only entries
		// whose "enabled" value is Boolean.TRUE are returned. If the rules cannot be read, the
		// result is null, not an empty array.
		try {
			ArchExecution.assureContext();
			List l = Execution.context().rules().getAnswerTargets();
			TIntArrayList array = new TIntArrayList();
			for (int i = 0; i < l.size(); i++) {
				Map m = (Map) l.get(i);
				if (m.get("enabled") == Boolean.TRUE) {
					array.add(i);
				}
			}
			return array.toNativeArray();
		} catch (DictionaryException E) {
			return null;
		}
	}

	public static Object getPurposeAttribute(final int type, final String attribute) {
		try {
			List l = Execution.context().rules().getAnswerTargets();
			// An out-of-range type yields null, so the typed getters below fall back to their
			// defaults.
			if (type < 0 || type >= l.size()) {
				return null;
			}
			Map m = (Map) l.get(type);
			return m.get(attribute);
		} catch (DictionaryException E) {
			E.printStackTrace();
			return null;
		}
	}

	public static int getPurposeMaxAnswers(final int type) {
		Object o = getPurposeAttribute(type, MAX_ANSWERS);
		// -1 means the purpose sets no maximum. A stored value must be an Integer or the cast
		// fails.
		return o == null ? -1 : ((Integer) o).intValue();
	}

	public static int getDisplayPosition(final int type) {
		Object o = getPurposeAttribute(type, DISPLAY_POSITION);
		return o == null ? -1 : ((Integer) o).intValue();
	}

	public static String getDisplayArea(final int type) {
		String s = (String) getPurposeAttribute(type, DISPLAY_AREA);
		// An unset string attribute comes back as "", never null.
		return s == null ? "" : s;
	}

	public static String getMatchedTemplateName(final int type) {
		String s = (String) getPurposeAttribute(type, MATCHED_TEMPLATE);
		return s == null ? "" : s;
	}

	public static String getMatchedChannelName(final int type) {
		String s = (String) getPurposeAttribute(type, MATCHED_CHANNEL);
		return s == null ? "" : s;
	}

	public static int getPurposePageSize(final int type) {
		Object o = getPurposeAttribute(type, PAGE_SIZE);
		return o == null ? -1 : ((Integer) o).intValue();
	}

	public static boolean getPurposeIgnoreExplicitNavigationCandidates(final int type) {
		Object o = getPurposeAttribute(type, IGNORE_NAVIGATION);
		// Defaults to false when unset; a stored value must be a Boolean.
		return o == null ? false : ((Boolean) o).booleanValue();
	}

	public static double getPurposeMinScoreAnswers(final int type) {
		Object o = getPurposeAttribute(type, MIN_SCORE);
		// Defaults to -1 when unset; a stored value must be a Double.
		return o == null ? -1 : ((Double) o).doubleValue();
	}

	public static String getPurposeTypeName(final int type) {
		String s = (String) getPurposeAttribute(type, DESCRIPTION);
		return s == null ? "" : s;
	}

	public static java.util.List getPurposeOverridenBys(final int type) {
		List l = (List) getPurposeAttribute(type, OVERRIDDEN_BY);
		// Returns a new empty list when unset, never null.
		return l == null ? new ArrayList() : l;
	}

	public static String getPurposeTypeLabel(final int type) {
		String s = (String) getPurposeAttribute(type, LABEL);
		return s == null ? "" : s;
	}

	/**
	 * Matching ignores case and only looks at enabled purposes. With no match it reports the miss
	 * on stderr and returns purpose 0, whether or not 0 is enabled.
	 */
	public static int getPurposeFromDescription(final String description) {
		int[] purposes = AnswerPart.getPurposeTypes();
		for (int i = 0; i < purposes.length; i++) {
			if (AnswerPart.getPurposeTypeName(purposes[i]).equalsIgnoreCase(description)) {
				return purposes[i];
			}
		}
		System.err.println("UNKNOWN PURPOSE: " + description + " USING " + AnswerPart.getPurposeTypeName(0));
		return 0;
	}

	/**
	 * Same lookup as getPurposeFromDescription, but matched against the purpose label.
	 */
	public static int getPurposeFromLabel(final String label) {
		int[] purposes = AnswerPart.getPurposeTypes();
		for (int i = 0; i < purposes.length; i++) {
			if (AnswerPart.getPurposeTypeLabel(purposes[i]).equalsIgnoreCase(label)) {
				return purposes[i];
			}
		}
		System.err.println("UNKNOWN PURPOSE: " + label + " USING " + AnswerPart.getPurposeTypeName(0));
		return 0;
	}

	protected static final String SCORE_STRING = "generalscore";

	private static final String PURPOSE_STRING = "purpose";

	private static final String SOURCE_STRING = "source";

	// A side pointer to the answer plan that formed this part
	private ActionRule _rule;

	private int purpose;

	private AnswerSource source;

	protected float score;

	public AnswerPart(final int _purpose, final AnswerSource _source, final float _score) {

		score = 1;
		purpose = _purpose;
		source = _source;
		score = _score;
	}

	/** Gets the purpose */
	public int getPurpose() {
		return purpose;
	}

	/** Gets the actual source data **/
	public AnswerSource getSource() {
		return source;
	}

	/** Get the general score for this answer **/
	public float getScore() {
		return score;
	}

	public void setScore(final float value) {
		score = value;
	}

	/** Side pointer to the plan that formed this **/
	public void setRule(final ActionRule rule) {
		_rule = rule;
	}

	public ActionRule getRule() {
		return _rule;
	}

	/**
	 * The purpose may be stored as an Integer index or as a description string. Any other value,
	 * including a missing one, falls back to purpose 0. A missing score becomes 1.
	 */
	public static AnswerPart createFromMap(final Map values) {
		Object purposeValue = values.get(PURPOSE_STRING);
		int purpose = 0;
		if (purposeValue instanceof Integer) {
			purpose = ((Integer) purposeValue).intValue();
		} else if (purposeValue instanceof String) {
			purpose = AnswerPart.getPurposeFromDescription((String) purposeValue);
		} else {
			System.err.println("UNKNOWN PURPOSE: " + purposeValue + " USING " + AnswerPart.getPurposeTypeName(purpose));
		}
		Float fScore = ((Float) values.get(SCORE_STRING));
		float score = fScore == null ? 1f : fScore.floatValue();
		Map sourceValue = (Map) values.get(SOURCE_STRING);
		AnswerSource source = sourceValue == null ? null : AnswerSource.createFromMap(sourceValue);
		return new AnswerPart(purpose, source, score);
	}

	/**
	 * The purpose is written as an Integer and the score as a Float, matching the casts in
	 * createFromMap. Changing either type breaks reading the map back.
	 */
	public static Map createMap(final AnswerPart ap) {
		Map map = new HashMap();
		map.put(PURPOSE_STRING, new Integer(ap.getPurpose()));
		if (ap.getSource() != null) {
			map.put(SOURCE_STRING, ap.getSource().createMap());
		}
		map.put(SCORE_STRING, new Float(ap.getScore()));
		return map;
	}
}
