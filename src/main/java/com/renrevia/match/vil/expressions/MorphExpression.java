package com.renrevia.match.vil.expressions;

import com.renrevia.infra.Execution;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.morph.Generator;
import com.renrevia.nlp.morph.GeneratorException;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.List;

/**
 * The MorphExpression returns the MORPHologically derived alternatives for the current Range. the
 * FORMS argument can be used to further specify the type of forms expected the choices are as
 * follows: "O" - original "I" - infinitive (for verbs) "A" - actor (os or or suffix) "B" - base
 * "G" - gerund "P" - plural "S" - simple past ed or d
 */
public class MorphExpression extends VILExpression {

  public final static String MSGID_VIL_GENERATOR_ERROR = "VIL_GENERATOR_ERROR";

  // default name
  private static final String _DEFAULT_NAME = "morph";

  // generator used to get at the Morphological analysis support.
  private static Generator _generator = null;

  private final static String _FORMS = "forms"; // Forms argument indicates what type(s) of
                                                // inflections are allowed

  private final static String _SEP = "sep"; // The separator that will separate multiple values

  // inflection constants
  private final static char _SIMPLEPAST = 's';
  private final static char _PLURAL = 'p';
  private final static char _ACTOR = 'a';
  private final static char _ORIGINAL = 'o';
  private final static char _INFINITIVE = 'i';
  private final static char _STEM = 'b';
  private final static char _GERUND = 'g';

  // Set of valid keys for this expression, all other keys will be ignored.
  private final static String[] _VALIDKEYS = { _FORMS, _SEP };

  // Set of required keys for this expression, all other keys will throw an error if missing
  private final static String[] _REQUIREDKEYS = null;

  // The default setting for the morph expression.
  private final static String[][] _DEFAULTS = { { _FORMS, Character.toString(_ORIGINAL) },
      { _SEP, " OR " }, };

  protected String[] getValidKeys() {
    return _VALIDKEYS;
  }

  protected String[] getRequiredKeys() {
    return _REQUIREDKEYS;
  }

  protected String[][] getDefaultSettings() {
    return _DEFAULTS;
  }

  public MorphExpression() {
    super(_DEFAULT_NAME);

    // The generator is shared across all instances and is created once, by the first constructor
    // call that succeeds; after a failure every later construction tries again.
    if (_generator == null)
      try {
        Language language = Execution.context().language();
        _generator = Execution.context().languageanalysis().getGenerator(language);
      } catch (Exception E) {
        // A failure is only logged and the generator stays null, so the forms that need it are
        // skipped or echo the input.
        Execution.context().log().event(0, MSGID_VIL_GENERATOR_ERROR, E);
      }
  }

  /**
   * evaluateSelf is called whenever the morph expression is invoked. The expression will be
   * evaluated when the current Range is non-empty. Furthermore, the expression will not be
   * evaluated for Ranges that have already been converted. An exception will only be thrown if
   * there is an actual Java error.
   */
  protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {
    // Any failure, including a generator or sentence error, is rethrown as a VILException carrying
    // this expression's name, so callers see a single exception type.
    try {
      String variations = getArgument(_FORMS);
      if (variations == null)
        return;
      // The form letters are compared against lowercase constants, so "P" and "p" both select
      // plurals.
      variations = variations.toLowerCase();
      String sep = getArgument(_SEP);
      Sentence sentence = data.getSentence();

      int len = data.size();

      String currentValue;
      List currentValues;
      List newValues;

      for (int i = 0; i < len; i++) {
        if (data.allowedToSet(i)) {
          currentValues = data.getValue(i);
          // The sentence index of entry i; a negative index makes the stem form get skipped below.
          int sentenceIndex = data.getID(i);
          // skip entries without any current value
          if (currentValues == null || currentValues.size() <= 0)
            continue;

          // Each entry's values are rebuilt from scratch; the original value is kept only when the
          // forms include "o".
          newValues = new ArrayList();

          for (int j = 0; j < currentValues.size(); j++) {
            currentValue = (String) currentValues.get(j);
            getVariations(newValues, currentValue, variations, sep, sentence, sentenceIndex);
          }
          data.setValue(i, newValues);
        }
      }
    } catch (Exception e) {
      throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
    }
  }

  /**
   * Results are a flat list with the separator stored as its own element between values, e.g.
   * [cars, " OR ", car] for two variants.
   */
  private void addValue(List values, String value, String sep) {
    if (values.size() > 0)
      values.add(sep);
    values.add(value);
  }

  private void getVariations(List values, String value, String variations, String sep,
      Sentence sentence, int sentenceIndex) throws GeneratorException, SentenceException {
    if (values == null || value == null)
      return;

    // original
    if (variations.indexOf(_ORIGINAL) >= 0)
      addValue(values, value, sep);

    // actor
    if (variations.indexOf(_ACTOR) >= 0 && _generator != null) {
      // The actor form is dropped without error when no generator could be created.
      String[] variants = _generator.determineDerivation(value, 0, 0);
      if (variants != null)
        for (int i = 0; i < variants.length; i++)
          addValue(values, variants[i], sep);
    }

    // The stem comes from the sentence token, not from the current value, so it ignores any
    // earlier rewrite of that entry.
    if (variations.indexOf(_STEM) >= 0 && sentenceIndex >= 0) {
      String stem = getSentenceStem(sentence, sentenceIndex);
      addValue(values, stem, sep);
    }

    // past tense
    if (variations.indexOf(_SIMPLEPAST) >= 0)
      addInflection(values, value, sep, 0, 2);

    // plural
    if (variations.indexOf(_PLURAL) >= 0)
      addInflection(values, value, sep, 1, 1);

    // infinitive
    if (variations.indexOf(_INFINITIVE) >= 0)
      addInflection(values, value, sep, 0, 0);

    // gerund
    if (variations.indexOf(_GERUND) >= 0)
      addInflection(values, value, sep, 0, 3);

  }

  /**
   * Stem annotations are looked up by the fixed type id 1; the first such annotation wins when a
   * token has several.
   */
  public String getSentenceStem(Sentence sentence, int index) throws SentenceException {
    // use the stem annotation if there is one, otherwise the token itself
    String stem = sentence.token(index);
    int id = 1;// stem annotation type
    List l = sentence.get(id, index);
    if (l != null && l.size() > 0)
      return (String) ((Annotation) l.get(0)).value;
    return stem;
  }

  private void addInflection(List values, String value, String sep, int pos, int type)
      throws GeneratorException {
    // Without a generator the inflection falls back to the unchanged value, so each requested form
    // still adds one entry.
    if (_generator != null) {
      String[] variants = _generator.determineInflection(value, pos, type);
      if (variants != null)
        for (int i = 0; i < variants.length; i++)
          addValue(values, variants[i], sep);
    } else
      addValue(values, value, sep);
  }
}
