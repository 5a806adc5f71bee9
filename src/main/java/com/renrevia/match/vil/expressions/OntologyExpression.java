package com.renrevia.match.vil.expressions;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.dictionary.ontology.match.MatchState;
import com.renrevia.dictionary.ontology.match.OntologyMatcher;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.match.vil.VILParser;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The ONTOLOGY expression provides a a generalized way to traverse the ontology within VIL.
 */
public class OntologyExpression extends VILExpression {
    
    private final static String _CONCEPT_NAME = "concepts";

    private final static String _LEMMA_NAME = "lemmas";

    private final static String _CLUSTER_NAME = "clusters";

    private final static String _DEFAULT_NAME = "ontology";

    private final static String _SEP = "sep";

    private static final String _EXACT = "exact";

    private static final String _CONTAINED = "contained";

    private static final String _DESCENDANT_OF = "descendant_of";

    private static final String _NAME = "name";

    private static final String _TRAVERSAL = "traversal";

    private static final String _INPUT_TYPE = "input";

    private static final String[] _VALIDKEYS = { _TRAVERSAL, _SEP, _EXACT, _CONTAINED, _INPUT_TYPE,
            _DESCENDANT_OF, _NAME, };

    private static final String[] _REQUIREDKEYS = { _TRAVERSAL };

    private static final String[][] _DEFAULTS = { { _SEP, " " }, { _EXACT, Boolean.toString(false) },
            { _CONTAINED, Boolean.toString(false) }, { _INPUT_TYPE, _CONCEPT_NAME },
            { _DESCENDANT_OF, "" }, { _NAME, Boolean.toString(false) } };

    protected String[] getValidKeys() {
        return _VALIDKEYS;
    }

    protected String[] getRequiredKeys() {
        return _REQUIREDKEYS;
    }

    protected String[][] getDefaultSettings() {
        return _DEFAULTS;
    }

    public OntologyExpression() {
        super(_DEFAULT_NAME);
    }
    
    /**
     * For cleanliness, the RangedConcept is a small poorly-named helper class to keep track of what
     * range a certain concept starts and what range that lex it ends. Most of the algorithms here
     * deal with the fact that we only want non-contained or overridden concepts if possible:
     * <P>
     * Ex: credit card overrides credit and card alone (if card is even a concept). If we are
     * translating "credit card for bob", then credit card and credit overlap. If both were made,
     * then all three ranges would attempt to go into the new range, leaving the output with "credit
     * credit card". That would be unacceptable.
     */
    public static class RangedConcept {
        private OntologyEntity _concept;

        /**
         * Start and end are offsets into the data range, not sentence positions, and both are
         * inclusive.
         */
        private int _start;

        private int _end;

        public RangedConcept(OntologyEntity concept, int start, int end) {
            _concept = concept;
            _start = start;
            _end = end;
        }

        public int start() {
            return _start;
        }

        public int end() {
            return _end;
        }

        /**
         * @return Returns the length, in tokens, of this concept
         */
        public int len() {
            // Inclusive bounds: start 2 and end 4 give a length of 3.
            return _end - _start + 1;
        }

        public OntologyEntity concept() {
            return _concept;
        }

        /**
         * Sorts the given list of RangedConcepts by length, so the longest concept comes first in
         * the list.
         */
        public static void sortByLength(List l) {
            if (l != null) {
                Collections.sort(l, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        // Descending by length; subtracting is fine because lengths are small and
                        // positive.
                        return ((RangedConcept) o2).len() - ((RangedConcept) o1).len();
                    }
                });
            }
        }

        /**
         * Sorts the given list of RangedConcepts by start, so the earliest starting concept comes
         * first in the list.
         */
        public static void sortByStart(List l) {
            if (l != null) {
                Collections.sort(l, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return ((RangedConcept) o1).start() - ((RangedConcept) o2).start();

                    }
                });
            }
        }
    }

    /**
     * Pulls out every concept from the given data. It does so by cycling through the whole
     * range and, for each token, either 1. looking up the changed values as concept names, or
     * 2. gathering the annotated concepts which exactly span the range (exact=true) or which begin
     * on that token and end within the range (exact=false)
     * 
     * @param data - The current data we are parsing
     * @param ontology - The ontology service, used for concept lookups
     * @param sentence - The sentence from the data
     * @param start - The start token index we started collecting tokens on
     * @param end - The end token index we started collecting tokens on
     * @param exact - true if we only want concepts spanning exactly the current range
     * @return a List of RangedConcepts that are concepts in the given sentence and index range
     */
    private List getRangedConcepts(VILData data, int start, int end, boolean exact,
            Sentence sentence, OntologyService ontology) {
        List rangedConcepts = new ArrayList();
        // This resolves the annotation type id for synsets by name; it is looked up again for each
        // sentence rather than cached.
        int synsetID = sentence.type("SYNSET");
        for (int t = start; t <= end; t++) {
            // Data entries are indexed from 0 at the range start, while t is the sentence token
            // position.
            int indexInData = t - start;
            if (data.allowedToSet(indexInData)) {
                try {
                    // A rewritten value is looked up by name as a one-token concept; the entity
                    // may be null when the name is unknown.
                    List newConceptNames = newValue(data, t, start, sentence);
                    if (newConceptNames != null) {
                        int len = newConceptNames.size();
                        for (int i = 0; i < len; i++) {
                            String conceptName = (String) newConceptNames.get(i);
                            OntologyEntity entity = ontology.getData().lookup(
                                    OntologyEntity.CONCEPT, conceptName);
                            if (entity != null)
                                rangedConcepts.add(new RangedConcept(entity, indexInData, indexInData));
                        }
                    } else {
                        List annotations = sentence.get(synsetID, t);
                        if (annotations != null) {
                            int size = annotations.size();
                            for (int it = 0; it < size; it++) {
                                Annotation ann = (Annotation) annotations.get(it);
                                int[] toks = ann.tokens;
                                if (toks != null) {
                                    int first = toks[0];
                                    int last = toks[toks.length - 1];
                                    // An exact match needs one annotation covering the whole
                                    // range. For start 3 and end 4, only tokens 3..4 qualify.
                                    boolean foundExactAnnotation = first == start && last == end
                                            && first == t;
                                    // A non-exact match must begin on this token and must not run
                                    // past the range end.
                                    boolean foundGoodAnnotation = (first == t && last <= end);
                                    if ((exact && foundExactAnnotation)
                                            || (!exact && foundGoodAnnotation)) {
                                        OntologyEntity entity = (OntologyEntity) ann.value;
                                        rangedConcepts.add(new RangedConcept(entity,
                                                (first - start), (last - start)));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one token is reported and skipped, so that the other tokens
                    // still yield concepts.
                    e.printStackTrace();
                    System.err.println("IGNORING VALUE.");
                }
            }
        }
        return rangedConcepts;
    }

    /**
     * Returns a non-contained List of concepts. See the RangedConcept comments; it would be
     * extremely bad if "credit credit card" were the output
     * 
     * @param rangedConcepts - a sorted list of concepts that are ontology tokens in the current
     *        data
     * @return a List of RangedConcepts that are concepts but not completely contained in any other
     *         concept in that given list.
     */
    private List getNonContainedConcepts(List rangedConcepts) {
        // The input list is consumed: each element is removed, so callers must not reuse it.
        List goodConcepts = new ArrayList();

        // The concepts are sorted longest first, so each concept only has to be checked against
        // the good concepts collected so far. A concept that is contained in a longer good
        // concept is skipped; otherwise it is added.

        while (!rangedConcepts.isEmpty()) {
            // Taking from the front of a longest-first list ensures containers are seen before the
            // concepts inside them.
            RangedConcept current = (RangedConcept) rangedConcepts.remove(0);
            if (!containedIn(current, goodConcepts))
                goodConcepts.add(current);
        }
        return goodConcepts;
    }

    /**
     * This is a sanity check to ensure that the concept we are trying to 
     * add is not contained inside of a longer concept already in the list.
     * 
     * @param concept - The concept we want to know if it is contained in the current list
     * @param list - the list of concepts we are looking through
     * @return true if concept is contained in a longer concept of list, false if not
     */
    private boolean containedIn(RangedConcept concept, List list) {

        int targetStart = concept.start();
        int targetEnd = concept.end();
        int targetLen = concept.len();

        Iterator it = list.iterator();
        while (it.hasNext()) {
            RangedConcept thisConcept = (RangedConcept) it.next();
            // Only a strictly longer span counts. Two concepts with identical spans are both kept.
            if (thisConcept.start() <= targetStart && thisConcept.end() >= targetEnd) {
                if (thisConcept.len() > targetLen) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {
        try {
            String traversal = getArgument(_TRAVERSAL);
            String sep = getArgument(_SEP);
            String input_type = getArgument(_INPUT_TYPE);
            boolean exact = getBooleanArgument(_EXACT);
            boolean contained = getBooleanArgument(_CONTAINED);

            OntologyService ontology = Execution.context().ontology();

            String descendantOfName = getArgument(_DESCENDANT_OF);
            OntologyEntity descendantOf = null;
            // An empty name means no filter, and any traversal result passes.
            if (descendantOfName != null && !descendantOfName.equals(""))
                descendantOf = ontology.getData().lookup(OntologyEntity.CONCEPT,
                        descendantOfName);

            if (data.size() == 0) {
                log(1, "NOSENTENCEINDEXESFOUND");
                return;
            }

            Sentence sentence = data.getSentence();
            if (sentence == null) {
                log(1, "NOSENTENCEFOUND");
                return;
            }

            // The range is taken to be contiguous, from the first entry's token to the last's;
            // entries in between are addressed as t - start.
            int start = data.getID(0);
            int end = data.getID(data.size() - 1);

            if (start < 0 || end < 0) {
                log(1, "NOSENTENCEINDEXESFOUND");
                return;
            }

            if (input_type.equalsIgnoreCase(_CONCEPT_NAME)) {
                evaluateConcepts(data, ontology, sentence, start, end, traversal, sep, exact,
                        contained, descendantOf);
            } else if (input_type.equalsIgnoreCase(_LEMMA_NAME)) {
                evaluateLemmas(data, ontology, sentence, start, end, traversal, sep, descendantOf);
            } else if (input_type.equalsIgnoreCase(_CLUSTER_NAME)) {
                // Cluster input always throws, which ends up wrapped in a VILException.
                evaluateClusters();
            }

        } catch (Exception e) {
            throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
        }

    }

    protected void evaluateConcepts(VILData data, OntologyService ontology, Sentence sentence,
            int start, int end, String traversal, String sep, boolean exact, boolean contained,
            OntologyEntity descendantOf) throws RenreviaException {
        int synsetID = sentence.type("SYNSET");

        List goodConcepts = null;

        // When contained is true, nested concepts are kept, and each token is handled on its own.
        if (!contained) {
            List rangedConcepts = getRangedConcepts(data, start, end, exact, sentence, ontology);
            RangedConcept.sortByLength(rangedConcepts);
            goodConcepts = getNonContainedConcepts(rangedConcepts);
            // This sort only changes the order; handleGoodConcepts picks concepts whose start
            // equals the token offset.
            RangedConcept.sortByStart(goodConcepts);
        }
        for (int t = start; t <= end; t++) {
            int indexInData = t - start;
            if (data.allowedToSet(indexInData)) {

                StringBuffer bufValue = new StringBuffer();
                // This is always called so that a null value list raises an error even on the
                // non-contained path, whose result ignores it.
                List newConceptNames = newValue(data, t, start, sentence);

                if (!contained) {
                    handleGoodConcepts(ontology, traversal, goodConcepts, indexInData, bufValue,
                            sep, descendantOf);
                } else if (newConceptNames != null) {
                    handleChangedValue(ontology, traversal, newConceptNames, bufValue, sep,
                            descendantOf);
                } else {
                    handleUnchangedValues(ontology, traversal, synsetID, sentence, t, start, end,
                            exact, bufValue, sep, descendantOf);
                }

                if (bufValue.length() > 0)
                    data.setValue(bufValue.toString(), t);
                else
                    data.setValue(null, t);
            }
        }
    }

    private void evaluateLemmas(VILData data, OntologyService ontology, Sentence sentence,
            int start, int end, String traversal, String sep, OntologyEntity descendantOf)
            throws RenreviaException {
        for (int t = start; t <= end; t++) {
            int indexInData = t - start;
            if (data.allowedToSet(indexInData)) {
                StringBuffer bufValue = new StringBuffer();
                handleLemmaValues(ontology, traversal, data, t, start, sentence, bufValue, sep,
                        descendantOf);
                if (bufValue.length() > 0)
                    data.setValue(bufValue.toString(), t);
                else
                    data.setValue(null, t);
            }

        }
    }

    private void evaluateClusters() {
        throw new UnsupportedOperationException("Now able to traverse clusters yet.");

    }

    private void handleGoodConcepts(OntologyService ontology, String traversal, List goodConcepts,
            int indexInData, StringBuffer buf, String sep, OntologyEntity descendantOf)
            throws RenreviaException {
        // Only concepts that start on this token produce output, so a multi-token concept is
        // written once, at its first token.
        Iterator it = goodConcepts.iterator();
        while (it.hasNext()) {
            RangedConcept concept = (RangedConcept) it.next();
            if (concept.start() == indexInData) {
                addTraversalResults(ontology, traversal, concept.concept(), buf, sep, descendantOf);
            }
        }
    }

    private void addTraversalResults(OntologyService ontology, String traversal,
            OntologyEntity entity, StringBuffer buf, String sep, OntologyEntity descendantOf)
            throws RenreviaException {
        // A null seen-set means duplicate results are not removed.
        addTraversalResults(ontology, traversal, entity, buf, sep, null, descendantOf);
    }

    private void addTraversalResults(OntologyService ontology, String traversal,
            OntologyEntity entity, StringBuffer buf, String sep, Set seenAlready,
            OntologyEntity descendantOf) throws RenreviaException {
        try {
            Collection traversalResults = ontology.getTraversal(traversal).traverse(entity);
            this.appendResults(traversalResults, buf, sep, seenAlready, descendantOf);
        } catch (OntologyException e) {
            Execution.context().log().event("ERROR_MSG", "ONTOLOGY_TRAVERSE_FAILURE",
                    e);
            // Log first, then rethrow as a VILException naming the traversal that failed.
            throw new VILException("TRAVERSALFAILED", traversal, e);
        }
    }

    /**
     * newValue returns null if the data holds a single value equal (ignoring case) to the token
     * of the sentence. Otherwise, it returns the current values.
     * 
     * @param data - The VILData we are trying to evaluate
     * @param t - current token we are looking at
     * @param start - the starting token index for this range
     * @param sentence - The sentence in question
     * @return a List of new values for this token if it was changed. Otherwise, null
     */
    private List newValue(VILData data, int t, int start, Sentence sentence) throws RenreviaException {
        int index = t - start;
        List currentValues = data.getValue(index);
        if (currentValues == null) {
            // A null value cannot be looked up, so it aborts the whole expression.
            throw new VILException("NULLNOTINONTOLOGY");
        }

        int valueCount = currentValues.size();
        String tokenValueFromSentence = sentence.token(t);
        // This read assumes at least one value; an empty list makes get(0) throw.
        String currentSingleValue = (String) currentValues.get(0);

        // A single value equal to the sentence token, ignoring case, counts as unchanged. For
        // example, "Card" against the token "card" returns null.
        if (valueCount == 1 && currentSingleValue.equalsIgnoreCase(tokenValueFromSentence)) {
            return null;
        }

        return currentValues;

    }

    private void handleChangedValue(OntologyService ontology, String traversal, List concepts,
            StringBuffer buf, String sep, OntologyEntity descendantOf) throws RenreviaException {
        if (concepts == null)
            return;
        int len = concepts.size();
        for (int i = 0; i < len; i++) {
            String conceptName = (String) concepts.get(i);
            OntologyEntity entity = ontology.getData().lookup(2,
                    conceptName);
            // Unknown concept names are logged and skipped instead of failing.
            if (entity == null) {
                Execution.context().log().event(0, "VIL_TRAVERSAL_VALUES", conceptName,
                        null);
            } else {
                addTraversalResults(ontology, traversal, entity, buf, sep, descendantOf);
            }
        }
    }

    private void handleUnchangedValues(OntologyService ontology, String traversal, int synsetID,
            Sentence sentence, int t, int start, int end, boolean exact, StringBuffer bufValue,
            String sep, OntologyEntity descendantOf) throws RenreviaException {
        List annotations = sentence.get(synsetID, t);
        if (annotations == null)
            return;
        int size = annotations.size();
        for (int it = 0; it < size; it++) {
            Annotation ann = (Annotation) annotations.get(it);
            int[] toks = ann.tokens;
            if (toks != null) {
                int first = toks[0];
                int last = toks[toks.length - 1];
                boolean foundExactAnnotation = first == start && last == end;
                boolean foundGoodAnnotation = (first == t && last <= end);
                if ((exact && foundExactAnnotation) || (!exact && foundGoodAnnotation)) {
                    OntologyEntity entity = (OntologyEntity) ann.value;
                    addTraversalResults(ontology, traversal, entity, bufValue, sep, descendantOf);
                }
            }
        }
    }

    private void appendResults(Collection traversalResults, StringBuffer buf, String sep,
            Set seenAlready, OntologyEntity descendantOf) throws RenreviaException {
        if (traversalResults == null)
            return;
        Iterator i = traversalResults.iterator();
        while (i.hasNext()) {
            OntologyEntity traversalResult = (OntologyEntity) i.next();
            // This keeps results that descend from the filter, or that equal it, through ISA
            // links.
            if (descendantOf == null
                    || traversalResult.isDescendantOf(OntologyRelation.ISA, descendantOf)
                    || descendantOf.equals(traversalResult)) {

                String result = this.getTraversalString(traversalResult);
                // The dedup key is the bracketed string, not the displayed name.
                if (seenAlready != null) {
                    if (seenAlready.contains(result)) {
                        continue;
                    } else {
                        seenAlready.add(result);
                    }
                }
                // The separator goes only between entries, never before the first.
                if (buf.length() > 0)
                    buf.append(sep);

                // If the name attribute is true, then we will get the promoted cluster
                // names instead of the translated cluster IDs.
                boolean name = this.getBooleanArgument(_NAME);
                if (name) {
                    String nameVal = ((String) traversalResult.getAttribute(OntologyAttribute.GLOSS)).trim();
                    // A gloss that is empty or longer than 15 characters is replaced by the entity
                    // name with everything up to the first ":" removed. For example, "ab:cd"
                    // becomes "cd".
                    if (nameVal.length() > 15 || nameVal.length() == 0) {
                        nameVal = traversalResult.getName();
                        nameVal = nameVal.substring(nameVal.indexOf(":") + 1);
                    }
                    buf.append(nameVal);
                } else {
                    buf.append(result);
                }
            }
        }
    }

    private String getTraversalString(OntologyEntity traversalResult) throws RenreviaException {
        String resultString;
        int e = traversalResult.getType();

        // Add brackets/arrows around the value in case they want to perform a recursive traversal
        if (e == 3) {
            resultString = "[" + traversalResult.getName() + "]";
        } else if (e == 2) {
            resultString = "<" + traversalResult.getName() + ">";
        } else {
            resultString = traversalResult.getName();
        }

        return resultString;
    }

    private void handleLemmaValues(OntologyService ontology, String traversal, VILData data, int t,
            int start, Sentence sentence, StringBuffer buf, String sep, OntologyEntity descendantOf)
            throws RenreviaException {
        List newValues = newValue(data, t, start, sentence);
        OntologyEntity[] lemmas = null;
        if (newValues == null) {
            lemmas = getLemmas(ontology, sentence, t);
            // Lemmas from the sentence share one seen-set, so a result reached from two lemmas is
            // written once.
            Set seenAlready = new HashSet();
            if (lemmas != null) {
                for (int i = 0; i < lemmas.length; i++) {
                    addTraversalResults(ontology, traversal, lemmas[i], buf, sep, seenAlready,
                            descendantOf);
                }
            }
        } else {
            int len = newValues.size();
            String value;
            for (int i = 0; i < len; i++) {
                value = (String) newValues.get(i);
                // Rewritten values are matched as free text; duplicates across values are not
                // removed here.
                lemmas = getLemmas(ontology, value);
                if (lemmas != null) {
                    for (int j = 0; j < lemmas.length; j++) {
                        addTraversalResults(ontology, traversal, lemmas[j], buf, sep, descendantOf);
                    }
                }
            }
        }
    }

    public Lemma[] getLemmas(OntologyService ontology, String string) throws RenreviaException {
        return ontology.getMatcher().getMatch(string);
    }

    public Lemma[] getLemmas(OntologyService ontology, Sentence sentence, int pos)
            throws RenreviaException {
        OntologyMatcher matcher = ontology.getMatcher();
        MatchState state = matcher.getMatchState(sentence);
        // The match state is reset to this token, so matching starts at pos.
        state.reset(pos);
        return matcher.getMatch(state);
    }

    public OntologyEntity getCluster(OntologyService ontology, String clusterName)
            throws RenreviaException {
        return ontology.getData().lookup(3, clusterName);
    }

    public static final void main(String[] args) throws Exception {
        String str = "this is a credit card";
        Sentence sentence = Execution.context().languageanalysis().newSentence(str);
        String vil = "{A->ONTOLOGY(TRAVERSAL=\"hasTypes\")}";
        HashMap map = new HashMap();
        map.put("A", new SimpleRange(3, 4));
        System.out.println(VILParser.expand(vil, sentence, map));

    }

}
