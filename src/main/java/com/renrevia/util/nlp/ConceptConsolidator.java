package com.renrevia.util.nlp;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.infra.ArchExecution;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.Sentence;

import gnu.trove.TIntIntHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to consolidate a Map of discovered concepts into a single Map.  A number of steps are used
 * to attempt to find variants of a single concept, and then to consolidate all of the occurrences of
 * such a concept.
 */
public class ConceptConsolidator {

    private LanguageAnalysis _LLLA = null;

    /**
     * The unstemmed name is kept only if it occurs more than 20 times as often as the stemmed
     * name.
     */
    private static final double useTokenRatio =  20.0;
    private static final int useTokenMinimumOccurrence = 10;

    ConceptConsolidator () {

        try {

            _LLLA = ArchExecution.assureContext().languageanalysis();

        } catch (LanguageAnalysisException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consolidate the given concept map, optionally consolidating with dictionary.
     * @param concepts Map of concepts from a ConceptDiscoverer.
     * @param withDictionary if true, then consolidate with dicionary as well.
     */
    public void Consolidate (Map concepts, boolean withDictionary) {
        // Name variants are merged first so that the synonym and dictionary steps work on the
        // merged names.
        consolidateNameVariants(concepts);
        consolidateDiscoveredConcepts(concepts);
        if (withDictionary) {
            consolidateWithDictionary(concepts);
        }
    }

    /*
     * Merges concepts whose names differ only in capitalization or stemming.
     * The unstemmed name is kept only if its occurrences exceed useTokenRatio times the
     * occurrences of the stemmed name and exceed useTokenMinimumOccurrence; otherwise the
     * stemmed name is used. A concept without a stemmed counterpart that occurs fewer than
     * useTokenMinimumOccurrence times is renamed to its stemmed name.
     */
    private void consolidateNameVariants(Map concepts) {

        // Iterates over a copy of the keys because the map is changed inside the loop.
        Set keys = new HashSet(concepts.keySet());
        Iterator it = keys.iterator();
        // First, do we have two concepts which only differ in capitalization or stemming?
        while (it.hasNext()) {

            String concept1name = (String) it.next();

            DiscoveredConceptData dcd1 = (DiscoveredConceptData) concepts.get(concept1name);
            // A key may already have been removed from the map by an earlier merge.
            if (dcd1 == null) {
                // ConceptName is deleted in some previous step
                continue;
            }

            String concept1StemName = dcd1.getStemmedName();

            if (!concept1StemName.equalsIgnoreCase(concept1name)) {
                DiscoveredConceptData dcd2 = (DiscoveredConceptData) concepts.get(concept1StemName);

                if (dcd2 != null) {
                    String chosenName = null;
                    int tokenNameOccurrences =  dcd1.getTotalOccurrences();
                    int stemNameOccurrences = dcd2.getTotalOccurrences();

                    // E.g. 220 unstemmed against 10 stemmed gives 22, above 20, and 220 is above
                    // 10, so the unstemmed name wins.
                    double tokenStemRatio = (double) tokenNameOccurrences / (double) stemNameOccurrences;
                    if (tokenStemRatio > useTokenRatio && tokenNameOccurrences > useTokenMinimumOccurrence) {
                        chosenName =  concept1name;
                    } else {
                        chosenName =  concept1StemName;
                    }
                    DiscoveredConceptData newDCD = combineDiscoveredConcepts(dcd1, dcd2);

                    newDCD.setName(chosenName);
                    // Compares by reference; chosenName is always one of these two objects.
                    if (chosenName == concept1StemName) {  newDCD.removeSynonym(concept1name); } else { newDCD.removeSynonym(concept1StemName); }

                    // Removes the entries under the concepts' own names, which need not equal the
                    // key being looked up.
                    concepts.remove(dcd1.getName());
                    concepts.remove(dcd2.getName());
                    concepts.put(chosenName, newDCD);
 
                } else if (dcd1.getTotalOccurrences() < useTokenMinimumOccurrence) {
                    concepts.remove(dcd1.getName());
                    dcd1.setName(concept1StemName);
                    concepts.put(concept1StemName, dcd1);
 
                }
            }
        }
    }

    /*
     * Consolidate Discovered Concept Data, exclusively
     * by sentence references (i.e. occurrences), with discovered data (e.g. synonyms).
     */
    private void consolidateDiscoveredConcepts(Map concepts) {

        Set keys = new HashSet<String>(concepts.keySet());
        Iterator it = keys.iterator();

        while (it.hasNext()) {

            String concept1name = (String) it.next();
            DiscoveredConceptData dcd1 = (DiscoveredConceptData) concepts.get(concept1name);

            if (dcd1 == null) {
                // ConceptName is deleted in some previous step
                continue;
            }
            Set synonyms = dcd1.getSynonyms();

            Iterator synIt = synonyms.iterator();
            while (synIt.hasNext()) {

                String synonym = (String) synIt.next();

                // The concept's own name in its synonym set is skipped, so it is not combined with
                // itself.
                if (synonym.equalsIgnoreCase(concept1name)) {
                    continue;
                } else {

                    // Keys are looked up in lower case, so synonyms are lowercased first.
                    String concept2name = synonym.toLowerCase();

                    DiscoveredConceptData dcd2 = (DiscoveredConceptData) concepts.get(concept2name);

                    if (dcd2 != null && dcd2 != dcd1) {
                        String combinedName = dcd1.getName().length() >= dcd2.getName().length()
                                ? dcd1.getName() : dcd2.getName();
                        combine(dcd1, dcd2, concepts);
                        dcd1 = (DiscoveredConceptData) concepts.get(combinedName);
                    }
                }
            }
        }

    }

    /*
     * Consolidate Discovered Concept Data with Uni/dictionary.
     * If a synonym exists in the dictionary, then the synonym set
     * of the discovered concept is updated with any new synonyms.
     */
    private void consolidateWithDictionary(Map concepts) {

        int synCount = -1;
        String synonym = null;

        Set keys = new HashSet<String>(concepts.keySet());
        Iterator concit = keys.iterator();
        Sentence s;

        while (concit.hasNext()) {

            String name = (String) concit.next();
            DiscoveredConceptData dcd = (DiscoveredConceptData) concepts.get(name);

            Object[] synonyms = dcd.getSynonyms().toArray();

            for (synCount = 0; synCount < synonyms.length; synCount++) {

                synonym = ((String) (synonyms[synCount])).toLowerCase();

                DiscoveredConceptData existingDiscoveredConcept = (DiscoveredConceptData) concepts.get(synonym);
                // Looks up only synonyms that are not already concepts; words with no vowel count
                // as acronyms and are skipped.
                if (existingDiscoveredConcept == null && isAcronym(synonym) == false) {

                    try {

                        s = _LLLA.newSentence(synonym);

                        // Find concepts for the synonym in the current sentence.
                        List conceptList = s.get(s.type("SYNSET"), 0);

                        // Needs exactly one SYNSET match; an ambiguous or empty result leaves the
                        // concept alone.
                        if (conceptList != null && conceptList.size() == 1) {

                            // Get the first concept found.
                            Annotation a = (Annotation) conceptList.get(0);

                            // Make sure that the entire synonym was found.
                            if (a.getEnd() == (s.size() - 1)) {

                                // The sentence is equals to the synonym. The concept is identified.
                                Concept c = (Concept) a.value;

                                // Add Dictionary synonyms to discovered concept as well.
                                Collection lemmas = c.getSynonyms();

                                Set combinedSynonyms = new HashSet(dcd.getSynonyms());
                                boolean foundNewSynonym = false;

                                Iterator lemmait = lemmas.iterator();
                                while (lemmait.hasNext()) {
                                    Lemma lemma = (Lemma) lemmait.next();
                                    String lemmaName = lemma.getName();
                                    // Tests membership in the unchanged synonym set, so only
                                    // dictionary names it lacks set the flag.
                                    if (!dcd.getSynonyms().contains(lemmaName)) {
                                        foundNewSynonym = true;
                                        combinedSynonyms.add(lemmaName);
                                    }
                                }

                                // A new synonym was found. Modify the discovered concepts.
                                if (foundNewSynonym) {

                                    String newConceptName = c.getName();
                                    DiscoveredConceptData other = (DiscoveredConceptData) concepts.get(newConceptName);

                                    if (other == null || other == dcd) {
                                        // add found synonyms to discovered concept data
                                        DiscoveredConceptData newDCD = new DiscoveredConceptData(newConceptName, newConceptName,
                                                dcd.getTotalOccurrences(), dcd.getDocOccurrencesMap(),
                                                combinedSynonyms, dcd.getContext(), dcd.getContextSize(), dcd.getNotesSet(),
                                                dcd.getEntireSentenceOccurrences(), dcd.getTitleOccurences(),
                                                dcd.getCapitalizedOccurrences(), true, dcd.getNoncandidateOccurrences());

                                        // Replaces the entry under the dictionary concept's name; it
                                        // is marked as coming from the dictionary (true).
                                        concepts.remove(name);
                                        concepts.put(newConceptName, newDCD);
                                        dcd = newDCD;
                                        name = newConceptName;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure skips only this synonym; the loop goes on.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void combine(DiscoveredConceptData dcd1, DiscoveredConceptData dcd2, Map concepts) {
        DiscoveredConceptData combinedConceptData = combineDiscoveredConcepts(dcd1, dcd2);

        String concept1name = dcd1.getName();
        String concept2name = dcd2.getName();

        // Both entries are removed before the merged entry is stored under the longer name.
        concepts.remove(concept1name);
        concepts.remove(concept2name);

        String combinedConceptName = combinedConceptData.getName();

        concepts.put(combinedConceptName, combinedConceptData);
    }
    /*
     *  Combines two DiscoveredConceptData objects into one new object
     */
    private DiscoveredConceptData combineDiscoveredConcepts(DiscoveredConceptData dcd1, DiscoveredConceptData dcd2) {

        // keep longer representation
        String comboName;
        String comboStemName;
        // On equal lengths the first concept's name and stem are kept.
        if (dcd1.getName().length() >= dcd2.getName().length()) {
            comboName = dcd1.getName();
            comboStemName = dcd1.getStemmedName();
        } else {
            comboName = dcd2.getName();
            comboStemName = dcd2.getStemmedName();
        }

        // sum totals
        int comboTotalOccurrences = dcd1.getTotalOccurrences() + dcd2.getTotalOccurrences();

        // combine occurrences
        TIntIntHashMap comboDocOccurrences = new TIntIntHashMap();
        TIntIntHashMap DO1 = dcd1.getDocOccurrencesMap();
        TIntIntHashMap DO2 = dcd2.getDocOccurrencesMap();

        // originate from the first object
        int [] Docs1 = DO1.keys();
        for (int i = 0; i < Docs1.length; i++) {
            int doc = Docs1[i];
            int occs1 = DO1.get(doc);
            int comboOccs = occs1;
            int occs2 = DO2.get(doc);
            // TIntIntHashMap returns 0 for a missing key, so documents only in dcd1 keep their own
            // count.
            if (occs2 > 0) {
                comboOccs += occs2;
            }
            comboDocOccurrences.put(doc, comboOccs);
        }
        // originate only from the second object
        int [] Docs2 = DO2.keys();
        for (int i = 0; i < Docs2.length; i++) {
            int doc = Docs2[i];
            int occs2 = DO2.get(doc);
            // Adds only documents not already counted in the first loop.
            if (comboDocOccurrences.get(doc) <= 0) {
                comboDocOccurrences.put(doc, occs2);
            }
        }
        // combine synonyms
        Set comboSynonyms = new HashSet(dcd1.getSynonyms());
        comboSynonyms.addAll(dcd2.getSynonyms());

        // keep the longer context
        String comboContext;
        // On equal lengths the second concept's context is kept.
        if (dcd1.getContext().length() > dcd2.getContext().length()) {
            comboContext = dcd1.getContext();
        } else {
            comboContext = dcd2.getContext();
        }

        // keep the larger context size
        int comboContextSize;
        comboContextSize = Math.max(dcd1.getContextSize(), dcd2.getContextSize());

        // combine notes
        Set comboNotes = new HashSet(dcd1.getNotesSet());
        comboNotes.addAll(dcd2.getNotesSet());

        // sum general co-occurrence data
        int comboEntireSents = dcd1.getEntireSentenceOccurrences() + dcd2.getEntireSentenceOccurrences();
        int comboTitleOccurrences = dcd1.getTitleOccurences() + dcd2.getTitleOccurences();
        int comboCapOccurrences = dcd1.getCapitalizedOccurrences() + dcd2.getCapitalizedOccurrences();
        int comboNonCandidateOccurrences = dcd1.getNoncandidateOccurrences() + dcd2.getNoncandidateOccurrences();

        // create aggregate concept
        DiscoveredConceptData comboData = new DiscoveredConceptData(comboName, comboStemName,
                comboTotalOccurrences, comboDocOccurrences, comboSynonyms, comboContext, comboContextSize,
                comboNotes, comboEntireSents, comboTitleOccurrences, comboCapOccurrences,
                false, comboNonCandidateOccurrences);

        return comboData;
    }

    /**
     * Simple test for an acronym: check for lack of vowels.
     * @return true if s is an acronym
     */
    boolean isAcronym(String s) {
        // E.g. "NLP" has no vowel, so it counts as an acronym.
        return !DiscoveryUtilities.containsAVowel(s);
    }
}
