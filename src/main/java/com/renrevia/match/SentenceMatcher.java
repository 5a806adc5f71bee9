/*
 * Matches IML expressions against one analysed sentence. The constructor collects the basic
 * expressions the sentence can satisfy: the single-word wildcard, each token's word form and
 * stems, synset and open-class synset concepts, and label and custom-label values. match
 * normalizes a query against that set and tries the delegate matchers in order until one reports
 * matchAllowed. It then turns every "#"-prefixed variable of the result into a LABEL annotation
 * and a new basic expression. addSynSet and addOpenClass keep the set and the delegates in step.
 */
package com.renrevia.match;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SentenceMatcher implements Matcher {
    Sentence _sentence;

    /**
     * Basic expressions that match normalizes queries against; the set grows after construction
     * through addSynSet, addOpenClass and addLabels.
     */
    Set _basicExprSet = new THashSet();

    /**
     * Delegates, tried in array order by match.
     */
    Matcher[] _matchers;

    static {
        String version = "$Id: SentenceMatcher.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
    }

    public SentenceMatcher(Sentence s) throws MatchException {
        if (s == null)
            throw new MatchException("Cannot match null sentence");
        _sentence = s;

        // The regexp matcher is used only below 62 tokens: a 61-token sentence gets both
        // delegates, a 62-token one only the all-answers matcher.
        _matchers = _sentence.size() < 62 ? new Matcher[] {
                new RegexpSentenceMatcher(_sentence),
                new AllAnswersSentenceMatcher(_sentence) }
                : new Matcher[] { new AllAnswersSentenceMatcher(_sentence) };

        // initialize wordform and stem exprs
        _basicExprSet.add(IMLWildCard.SINGLE_WORD);
        try {
            // A SentenceException from the STEM type lookup or from any token's get ends this
            // loop; expressions added before it stay and the remaining tokens are skipped.
            int stemType = _sentence.type("STEM");
            for (int i = 0; i < _sentence.size(); i++) {
                String token = _sentence.token(i);

                IMLWordForm imlWordForm = new IMLWordForm();
                imlWordForm.init(token, false);
                _basicExprSet.add(imlWordForm);

                List l = _sentence.get(stemType, i);
                // A null list means the token has no stem annotations.
                if (l != null) {
                    int size = l.size();
                    for (int j = 0; j < size; j++) {
                        String str = (String) ((Annotation) l.get(j)).value;
                        IMLStem imlStem = new IMLStem();
                        imlStem.init(str);
                        _basicExprSet.add(imlStem);
                    }
                }
            }
        } catch (SentenceException E) {
        }

        // initialize synset and open class synset exprs
        List l = null;
        try {
            // If the SYNSET lookup throws, l stays null and no synsets are added.
            l = _sentence.get(_sentence.type("SYNSET"));
        } catch (SentenceException E) {
        }
        if (l != null) {
            int size = l.size();
            for (int i = 0; i < size; i++) {
                Annotation a = (Annotation) l.get(i);
                Concept entity = (Concept) a.value;
                _basicExprSet.add(new IMLSynSet(entity));
            }
        }

        // If this lookup throws, l keeps the SYNSET list and those concepts are added again, which
        // the set makes harmless; the same holds for the custom label block.
        try {
            l = _sentence.get(_sentence.type("OPEN_CLASS_SYNSET"));
        } catch (SentenceException E) {
        }
        if (l != null) {
            int size = l.size();
            for (int i = 0; i < size; i++) {
                Annotation a = (Annotation) l.get(i);
                Concept entity = (Concept) a.value;
                _basicExprSet.add(new IMLSynSet(entity));
            }
        }

        // add label exprs; the POS and BRACKET annotators write labels too, and reading their
        // types runs them
        String[] labelWriters = { "POS", "BRACKET" };
        for (int i = 0; i < labelWriters.length; i++) {
            try {
                _sentence.get(_sentence.type(labelWriters[i]));
            } catch (SentenceException E) {
            }
        }
        // Reset so that a failing LABEL lookup leaves l null instead of holding concept
        // annotations, whose values the String cast below would reject.
        l = null;
        try {
            l = _sentence.get(_sentence.type("LABEL"));
        } catch (SentenceException E) {
        }
        if (l != null) {
            int size = l.size();
            for (int i = 0; i < size; i++) {
                Annotation a = (Annotation) l.get(i);
                String label = (String) a.value;
                IMLLabel imlLabel = new IMLLabel();
                imlLabel.init(label);
                _basicExprSet.add(imlLabel);
            }
        }
        try {
            l = _sentence.get(_sentence.type("CUSTOMLABEL"));
        } catch (SentenceException E) {
        }
        if (l != null) {
            int size = l.size();
            for (int i = 0; i < size; i++) {
                Annotation a = (Annotation) l.get(i);
                String label = (String) a.value;
                IMLLabel imlLabel = new IMLLabel();
                imlLabel.init(label);
                _basicExprSet.add(imlLabel);
            }
        }
    }

    /**
     * Open-class concepts are stored as the same IMLSynSet as plain synsets; only the delegates
     * see the difference, through the call they receive.
     */
    public void addOpenClass(Concept c, Range r) throws MatchException {
        _basicExprSet.add(new IMLSynSet(c));
        for (int i = 0; i < _matchers.length; i++)
            _matchers[i].addOpenClass(c, r);
    }

    public void addSynSet(Concept c, Range r) throws MatchException {
        _basicExprSet.add(new IMLSynSet(c));
        for (int i = 0; i < _matchers.length; i++)
            _matchers[i].addSynSet(c, r);
    }

    /**
     * Fixed answers: no recursion count is kept here, and matchAllowed is always true.
     */
    public int getRecurseCnt() {
        return 0;
    }

    public boolean matchAllowed() {
        return true;
    }

    /**
     * A null query, or a query that normalize reduces to null, returns null without consulting any
     * delegate.
     */
    public VariableInstantiation match(IMLExpression query, int numberOfResults) throws MatchException {
        if (query == null)
            return null;

        query = query.normalize(_basicExprSet);
        if (query == null)
            return null;

        VariableInstantiation vi = null;

        // Each delegate's result replaces the previous one, and the loop stops after the first
        // delegate whose matchAllowed is true; if none allows, the last delegate's result is
        // returned. With both delegates present, a false from the regexp matcher lets the
        // all-answers matcher decide.
        for (int i = 0; i < _matchers.length; i++) {
            vi = _matchers[i].match(query, numberOfResults);
            if (_matchers[i].matchAllowed())
                break;
        }

        // add labels from VariableInstantiation
        if (vi != null) {
            // Labels go into this sentence and set first, then each delegate gets the same
            // instantiation.
            addLabels(vi);
            for (int i = 0; i < _matchers.length; i++)
                _matchers[i].addLabels(vi);
        }
        return vi;
    }

    /**
     * For every variable map in vi, a key such as "#A" yields the label "A" over the range bound
     * to it. The label is added to the LABEL annotations and to the basic set unless an annotation
     * with the same text already spans exactly that range. SentenceExceptions are rethrown as
     * MatchException.
     */
    public void addLabels(VariableInstantiation vi) throws MatchException {
        final int type = _sentence.type("LABEL");

        vi.forEach(new VariableInstantiation.Procedure() {
            public void execute(Map map) throws MatchException {
                Iterator i = map.keySet().iterator();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    if (key.startsWith("#")) {
                        String label = key.substring(1);
                        Range range = (Range) map.get(key);
                        List l = null;
                        try {
                            l = _sentence.get(type, range);
                        } catch (SentenceException E) {
                            throw new MatchException(E);
                        }
                        // look for match in current label list
                        boolean exists = false;
                        if (l != null) {
                            int size = l.size();
                            for (int j = 0; j < size; j++) {
                                Annotation ann = (Annotation) l.get(j);
                                // Both the text and the exact first and last token must agree, so
                                // the same label on a different span is still added.
                                if (label.equals((String) ann.value)
                                        && range.start() == ann.tokens[0]
                                        && range.end() == ann.tokens[ann.tokens.length - 1]) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                        if (!exists) {
                            try {
                                _sentence.add(type, range, label);
                            } catch (SentenceException E) {
                                throw new MatchException(E);
                            }
                            IMLLabel imlLabel = new IMLLabel();
                            imlLabel.init(label);
                            // Adding the label to the basic set means later queries are normalized
                            // with it.
                            _basicExprSet.add(imlLabel);
                        }
                    }
                }
            }
        });
    }

    /**
     * Matches sample NOOVERLAP expressions against a fixed sentence and prints each instantiation
     * or NO MATCH.
     */
    public static void main(String[] args) throws Exception {
        String s = "a b c d e f a b x y";
        String[] exprs = { "(a b NOOVERLAP b c)=A", "(a b NOOVERLAP f a)=A",
                "(a b NOOVERLAP b)=A", "(a b NOOVERLAP a)=A",
                "(a b NOOVERLAP a b)=A", "(a b NOOVERLAP c d)=A", };

        LanguageAnalysis languageAnalysis = Execution.context().languageanalysis();
        Language language = Execution.context().language();

        Sentence sentence = languageAnalysis.newSentence(s, language);
        SentenceMatcher matcher = new SentenceMatcher(sentence);

        for (int i = 0; i < exprs.length; i++) {
            IMLExpression expr = IMLExpression.fromString(exprs[i]);
            System.out.println();
            VariableInstantiation vi = matcher.match(expr, ALL_RESULTS);
            if (vi == null)
                System.out.println("NO MATCH");
            else {
                System.out.println("MATCH!!!");
                vi.print();
            }
        }
    }
}
