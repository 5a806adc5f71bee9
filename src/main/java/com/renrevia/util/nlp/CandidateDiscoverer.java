/*
 * Turns one bracketed sentence into a set of ConceptCandidate objects over inclusive token spans,
 * from its NP bracket annotations, an optional whole-sentence candidate and, only when
 * _EntityCandidates is true, entity finders. Every candidate's names come from nameConcept and
 * stemNameConcept, which join tokens with the sentence's own separators and lowercase the result.
 * The entity path tags tokens per finder, groups tagged runs into candidates and writes the latest
 * tags into static maps.
 */
package com.renrevia.util.nlp;

import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import gnu.trove.THashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.util.Span;

/**
 * A class to discover candidate concepts within a sentence.
 * This class assumes that a sentence has been syntactically bracketed, as those needed to
 * discover Noun Phrases.
 */
public class CandidateDiscoverer {

    /**
     * Static, so setting it changes the behaviour of every instance for every later call.
     */
    private static boolean _WholeSentenceCandidates = false;

    /**
     * Sets whether the entire sentence should be considered a candidate.
     * The default behavior is that it is not a candidate.
     */
    public static void setWholeSentenceCandidates (boolean val) {
        _WholeSentenceCandidates = val;
    }

    /**
     * Boolean flag to do NPCandidates.  Default is true.
     */
    private static final boolean _NPCandidates = true; // always true currently
    /**
     * Boolean flag to do EntityCandidates.  Default is false.
     */
    private static final boolean _EntityCandidates = false; // always false currently


    CandidateDiscoverer () {
        initEntityFinding();
    }

    /**
     * Return concept candidates discovered within the sentence.
     */
    public Set getConceptCandidates(Sentence s, String[] stems, String[] tokens, boolean isTitle) {
        boolean capitalized;

        // ConceptCandidate declares no equals or hashCode, so two candidates over the same span
        // are both kept.
        Set candidates = new THashSet();

        // With no tokens the sentence is never read and an empty set is returned.
        if (tokens.length > 0) {

            if (_WholeSentenceCandidates) {
                int end = tokens.length-1;
                // A 4-token sentence gives the span 0..3; its name is the raw sentence text
                // lowercased, not a token join.
                capitalized = DiscoveryUtilities.isUniquelyCapitalized(0,end,tokens);

                ConceptCandidate cc = new ConceptCandidate(s.sentence().toLowerCase(),
                        stemNameConcept(0, end, stems, tokens, s),
                        0, end,
                        isTitle,
                        _NPCandidates,
                        capitalized,
                        null); // null parent, because the parent is the sentence itself.
                candidates.add(cc);
            }

            try {
                List NPs;
                if (_NPCandidates) {
                    // A null list means the sentence has no bracket annotations of that type and
                    // no NP candidates are made.
                    NPs = s.get(ConceptDiscoverer._bracketAnnotationType);
                    if (NPs != null) {
                        for (int i = 0; i < NPs.size(); i++) {
                            Annotation bracketAnnotation = (Annotation) NPs.get(i);
                            // The annotation value is cast to String, so a non-String value
                            // throws; only labels equal to NP in any case count.
                            boolean NP = ((String) bracketAnnotation.value).equalsIgnoreCase("NP");
                            if (NP) {
                                // The first and last entries of the annotation's token indexes
                                // give the inclusive span, e.g. {2,3,4} gives 2..4.
                                int start = bracketAnnotation.tokens[0];
                                int end = bracketAnnotation.tokens[bracketAnnotation.tokens.length-1];

                                if (end >= start)  {
                                    String name = nameConcept(start, end, stems, tokens, s);
                                    String stemmedName = stemNameConcept(start, end, stems, tokens, s);
                                    // True only for a span covering every token, e.g. 0..4 in a
                                    // 5-token sentence.
                                    boolean entireSentence = start == 0 && end == tokens.length-1;
                                    capitalized = DiscoveryUtilities.isUniquelyCapitalized(start,end,tokens);
                                    ConceptCandidate cc = new ConceptCandidate(name,
                                            stemmedName,
                                            start, end,
                                            isTitle,
                                            entireSentence,
                                            capitalized,
                                            null); // NP candidates have a null parent, because their parent is the sentence.
                                    candidates.add(cc);
                                }
                            }
                        }
                    }

                }

                if (_EntityCandidates) {
                    addEntityCandidates(tokens, stems, isTitle, s, candidates);
                }

            } catch (SentenceException e) {
                e.printStackTrace();
            }
        }

        return candidates;
    }

    private static Map[] createPrevTokenMaps(NameFinderME[] finders) {
        Map[] prevTokenMaps = new HashMap[finders.length];
        int fl = finders.length;

        for (int fi = 0; fi < fl; fi++) prevTokenMaps[fi] = new HashMap();

        return prevTokenMaps;
    }

    /** The "start"/"cont"/"other" tag of each token from the name spans found. */
    private static String[] tags(Span[] spans, int length) {
        // Tokens outside every span stay "other"; span ends are exclusive, so a span [1,3) over 5
        // tokens gives other, start, cont, other, other.
        String[] tags = new String[length];
        java.util.Arrays.fill(tags, "other");
        for (Span span : spans)
            for (int i = span.getStart(); i < span.getEnd(); i++) tags[i] = i == span.getStart() ? "start" : "cont";
        return tags;
    }

    /**
     * Each finder's map gets each token's tag from that finder's row; a token repeated in the
     * sentence keeps only its last tag.
     */
    private static void updatePrevTokenMaps(Map[] prevTokenMaps, Object[] tokens, String[][] finderTags) {
        int ml = prevTokenMaps.length;

        for (int mi = 0; mi < ml; mi++) {
            int tn = tokens.length;

            for (int ti = 0; ti < tn; ti++) {
                prevTokenMaps[mi].put(tokens[ti], finderTags[mi][ti]);
            }
        }
    }

    /**
     * Finders and _EntityNames are matched by index; the name at index i becomes the parent of
     * candidates found by finder i.
     */
    private static final NameFinderME[] _EntityFinders = new NameFinderME[3];

    private static final String[] _EntityNames = new String[3];

    private static Map[] _PrevTokenMaps = null;

    private void initEntityFinding() {
    }


    /**
     * Per finder, walks the tags left to right, closing a run when a new "start" or an "other"
     * follows it, and adds one candidate per closed run.
     */
    private void addEntityCandidates (String[] tokens, String[] stems, boolean isTitle, Sentence s, Set candidates) {
        boolean capitalized;

        String[][] finderTags = new String[_EntityFinders.length][];
        int fl = _EntityFinders.length;

        for (int fi = 0; fi < fl; fi++) {

            finderTags[fi] = tags(_EntityFinders[fi].find(tokens), tokens.length);

            boolean withinEntity = false;
            String entitySoFar = "";
            String completeEntity = null;
            int startESF=0;
            int startCE=0;
            int endCE=0;
            for (int ti = 0; ti < finderTags[fi].length; ti++) {

                // A start inside a run closes the previous run at ti-1 first, so adjacent entities
                // stay separate.
                if (finderTags[fi][ti].equals("start")) {
                    if (withinEntity) {
                        completeEntity = entitySoFar;
                        startCE = startESF;
                        endCE = ti-1;
                    }

                    withinEntity = true;
                    entitySoFar = "";
                    entitySoFar += tokens[ti];
                    startESF = ti;
                } else if (finderTags[fi][ti].equals("cont")) {
                    entitySoFar += s.separator(ti);
                    entitySoFar += tokens[ti];
                } else {
                    // Trace: tags other, start, cont, other close the run here at ti=3 with span
                    // 1..2.
                    if (withinEntity) {
                        completeEntity = entitySoFar;
                        entitySoFar = "";
                        startCE = startESF;
                        endCE = ti-1;
                        withinEntity = false;
                    }
                }

                // The built text only signals completion; the candidate's names are rebuilt from
                // the span by nameConcept and stemNameConcept.
                if (completeEntity != null) {
                    String name = nameConcept(startCE, endCE, stems, tokens, s);
                    String stemmedName = stemNameConcept(startCE, endCE, stems, tokens, s);
                    boolean entireSentence = startCE == 0 && endCE == tokens.length-1;
                    capitalized = DiscoveryUtilities.isUniquelyCapitalized(startCE,endCE,tokens);
                    ConceptCandidate cc = new ConceptCandidate(name,
                            stemmedName,
                            startCE, endCE,
                            isTitle,
                            entireSentence,
                            capitalized,
                            _EntityNames[fi]);
                    candidates.add(cc);

                    // Cleared so the same run is not added again on the next token.
                    completeEntity = null;
                }
            }

        }
        updatePrevTokenMaps(_PrevTokenMaps, tokens, finderTags);
    }

    /**
     * Construct the concept (unstemmed) from the given tokens, lowercase.
     */
    public static String nameConcept (int start, int end, String[] stemStrings, String[] tokenStrings, Sentence s) {
        // Joins tokens start..end inclusive, putting separator(t) between token t and t+1, then
        // lowercases; e.g. New, York with a space separator gives "new york".
        StringBuffer name = new StringBuffer();

        for (int t = start; t <= end; t++) {
            name.append(tokenStrings[t]);
            if (t != end) {
                name.append( s.separator(t));
            }
        }
        return name.toString().toLowerCase();
    }

    /**
     * Construct the concept (stemmed) from the given tokens, lowercase.
     */
    public static String stemNameConcept (int start, int end, String[] stemStrings, String[] tokenStrings, Sentence s) {
        StringBuffer name = new StringBuffer();
        // Same join, but only the last token is replaced by its stem, e.g. Data, Sources with
        // stems[end] "source" gives "data source".
        for (int t = start; t <= end; t++) {
            if (t == end) {
                name.append(stemStrings[t]);
            } else {
                name.append(tokenStrings[t]);
            }
            if (t != end) {
                name.append( s.separator(t));
            }
        }
        return name.toString().toLowerCase();
    }


    public static void main (String[] args) {

    }
}
