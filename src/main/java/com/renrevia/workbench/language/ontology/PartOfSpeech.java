/*
 * Holds the part-of-speech abbreviations and two static helpers. One tests whether text starts
 * with an abbreviation followed by a period. The other maps an abbreviation to a display name.
 */
package com.renrevia.workbench.language.ontology;

public class PartOfSpeech {

    public static final String ANY = "any";
    public static final String NOUN = "noun";
    public static final String VERB = "verb";
    public static final String ADJ = "adj";
    public static final String ADV = "adv";
    public static final String[] ABBREVIATIONS = { ANY, NOUN, VERB, ADJ, ADV };

    public static boolean hasPosPrefix(String pText) {
        if (pText == null) {
            return false;
        }

        for (int i = 0; i < ABBREVIATIONS.length; i++) {
            String abbr = ABBREVIATIONS[i];
            // The period is required, so "noun.dog" matches but "nouns" and a bare "noun" do not.
            if (pText.startsWith(abbr + ".")) {
                return true;
            }
        }
        return false;
    }

    public static String getFullName(String pAbbrev) {
        if (pAbbrev == null) {
            return ANY;
        } else if (pAbbrev.equals(ANY)) {
            return ANY;
        } else if (pAbbrev.equals(NOUN)) {
            return NOUN;
        } else if (pAbbrev.equals(VERB)) {
            return VERB;
        } else if (pAbbrev.equals(ADJ)) {
            return "adjective";
        } else if (pAbbrev.equals(ADV)) {
            return "adverb";
        } else {
            return "";
        }
    }
}
