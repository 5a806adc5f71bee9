// Stand-in for com.oracle.OLT.OLTAnalyzer of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry). Splits text into sentences (end punctuation followed by
// a capital, digit or quote; abbreviations and initials kept), sentences into tokens (words,
// numbers, single punctuation marks) and gives each token a stem and a Penn Treebank part of
// speech: from the language's lexicon file when it holds the word, else for English by the
// inflection rules and closed-class word lists below, else the lower-cased word.
package com.oracle.OLT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OLTAnalyzer
{
    private static final Pattern TOKEN = Pattern.compile(
        "\\d+(?:[.,:/]\\d+)*%?"                                   // numbers, dates, times
        + "|(?:\\p{L}\\.){2,}"                                      // U.S.A. e.g.
        + "|(?i:mrs?|ms|dr|prof|st|jr|sr|vs|etc|inc|ltd|corp|approx|dept|fig)\\."  // abbreviations
        + "|[\\p{L}\\p{M}\\d]+(?:['\u2019\\-][\\p{L}\\p{M}\\d]+)*"   // words, hyphenated, clitics
        + "|\\S");                                                  // one punctuation mark
    private static final String[] ABBREVIATIONS = {"mr", "mrs", "ms", "dr", "prof", "st", "jr", "sr",
        "vs", "etc", "inc", "ltd", "co", "corp", "no", "fig", "approx", "dept", "jan", "feb", "mar",
        "apr", "jun", "jul", "aug", "sep", "sept", "oct", "nov", "dec", "z.b", "usw", "bzw", "sr", "sra"};

    private static final Map<String, String> CLOSED = new HashMap<String, String>();
    private static final Map<String, String[]> IRREGULAR = new HashMap<String, String[]>();
    static {
        tag("DT", "the a an this that these those every each some any no another all both either neither");
        tag("IN", "of in on at by for with about from into onto over under after before between through during without within against among upon via per than if because while although though since until unless whether");
        tag("PRP", "i you he she it we they me him her us them myself yourself himself herself itself ourselves themselves");
        tag("PRP$", "my your his its our their");
        tag("MD", "can could may might must shall should will would");
        tag("WDT", "which");
        tag("WP", "who whom what whoever whatever");
        tag("WP$", "whose");
        tag("WRB", "how when where why");
        tag("CC", "and or but nor yet so");
        tag("TO", "to");
        tag("RB", "not n't very also too only just here there now then always never often again almost");
        tag("EX", "");
        irregular("be", "VB", "be"); irregular("am", "VBP", "be"); irregular("is", "VBZ", "be");
        irregular("are", "VBP", "be"); irregular("was", "VBD", "be"); irregular("were", "VBD", "be");
        irregular("been", "VBN", "be"); irregular("being", "VBG", "be");
        irregular("has", "VBZ", "have"); irregular("have", "VBP", "have"); irregular("had", "VBD", "have");
        irregular("does", "VBZ", "do"); irregular("do", "VBP", "do"); irregular("did", "VBD", "do");
        irregular("done", "VBN", "do"); irregular("went", "VBD", "go"); irregular("gone", "VBN", "go");
        irregular("goes", "VBZ", "go"); irregular("made", "VBD", "make"); irregular("got", "VBD", "get");
        irregular("took", "VBD", "take"); irregular("taken", "VBN", "take"); irregular("gave", "VBD", "give");
        irregular("given", "VBN", "give"); irregular("saw", "VBD", "see"); irregular("seen", "VBN", "see");
        irregular("knew", "VBD", "know"); irregular("known", "VBN", "know"); irregular("found", "VBD", "find");
        irregular("sent", "VBD", "send"); irregular("paid", "VBD", "pay"); irregular("bought", "VBD", "buy");
        irregular("told", "VBD", "tell"); irregular("said", "VBD", "say"); irregular("left", "VBD", "leave");
        irregular("kept", "VBD", "keep"); irregular("lost", "VBD", "lose"); irregular("ran", "VBD", "run");
        irregular("wrote", "VBD", "write"); irregular("written", "VBN", "write");
        irregular("children", "NNS", "child"); irregular("men", "NNS", "man"); irregular("women", "NNS", "woman");
        irregular("people", "NNS", "person"); irregular("feet", "NNS", "foot"); irregular("teeth", "NNS", "tooth");
        irregular("mice", "NNS", "mouse"); irregular("data", "NNS", "datum");
        irregular("better", "JJR", "good"); irregular("best", "JJS", "good"); irregular("worse", "JJR", "bad");
        irregular("worst", "JJS", "bad");
    }

    private static void tag(String pos, String words)
    {
        for (String w : words.split(" ")) {
            if (w.length() > 0) {
                CLOSED.put(w, pos);
            }
        }
    }

    private static void irregular(String word, String pos, String stem)
    {
        IRREGULAR.put(word, new String[] {stem, pos});
    }

    private final OLTLanguage language;
    private final Map<String, String[]> lexicon;
    private final Map<String, OLTStem> cache;
    private final Properties properties;

    private String text;
    private int consumed;
    private String[] lastSentences = new String[0];
    private final List<String> sentences = new ArrayList<String>();
    private boolean destroyed;

    OLTAnalyzer(OLTLanguage language, Map<String, String[]> lexicon, Map<String, OLTStem> cache, Properties properties)
    {
        this.language = language;
        this.lexicon = lexicon;
        this.cache = cache;
        this.properties = properties;
    }

    public void setProperty(String name, String value) throws OLTException
    {
        properties.setProperty(name, value);
    }

    public void openString(String text) throws OLTException
    {
        check();
        this.text = text == null ? "" : text;
        this.consumed = 0;
        this.sentences.clear();
        this.lastSentences = new String[0];
    }

    /** Analyses all the text opened. */
    public OLTResult process() throws OLTException
    {
        return processSection(Integer.MAX_VALUE);
    }

    /**
     * Analyses the next section of at most about maxChars chars, ending at a sentence end when
     * one falls inside it; getSentences() then returns the sentences of this section.
     */
    public OLTResult processSection(int maxChars) throws OLTException
    {
        check();
        if (text == null) {
            throw new OLTException(OLTResult.ERR_STATE, "no text opened");
        }
        List<String> found = new ArrayList<String>();
        int start = consumed;
        if (start >= text.length() || text.substring(start).trim().length() == 0) {
            consumed = text.length();
            lastSentences = new String[0];
            return new OLTResult(0);
        }
        int limit = maxChars >= text.length() - start ? text.length() : start + maxChars;
        int pos = start;
        int sectionEnd = start;
        while (pos < limit) {
            int end = sentenceEnd(pos);
            if (end > limit && !found.isEmpty()) {
                break;
            }
            String s = text.substring(pos, end).trim();
            if (s.length() > 0) {
                found.add(s);
            }
            sectionEnd = end;
            pos = end;
        }
        consumed = sectionEnd;
        lastSentences = found.toArray(new String[found.size()]);
        sentences.addAll(found);
        return new OLTResult(sectionEnd - start);
    }

    /** The index just past the sentence starting at from. */
    private int sentenceEnd(int from)
    {
        int n = text.length();
        for (int i = from; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n' && i + 1 < n && text.charAt(i + 1) == '\n') {
                return i + 1;
            }
            if (c != '.' && c != '!' && c != '?') {
                continue;
            }
            int j = i + 1;
            while (j < n && "!?.\"')]\u201d\u2019".indexOf(text.charAt(j)) >= 0) {
                j++;
            }
            if (j >= n) {
                return n;
            }
            if (!Character.isWhitespace(text.charAt(j))) {
                continue;
            }
            int k = j;
            while (k < n && Character.isWhitespace(text.charAt(k))) {
                k++;
            }
            if (k < n && Character.isLowerCase(text.charAt(k))) {
                continue;
            }
            if (c == '.' && isAbbreviation(from, i)) {
                continue;
            }
            return j;
        }
        return n;
    }

    private boolean isAbbreviation(int from, int dot)
    {
        int b = dot;
        while (b > from && !Character.isWhitespace(text.charAt(b - 1))) {
            b--;
        }
        String word = text.substring(b, dot).toLowerCase();
        if (word.length() == 1 && Character.isLetter(word.charAt(0))) {
            return true;
        }
        for (String a : ABBREVIATIONS) {
            if (a.equals(word)) {
                return true;
            }
        }
        return word.indexOf('.') > 0;
    }

    /** The sentences of the last section processed. */
    public String[] getSentences() throws OLTException
    {
        check();
        return lastSentences;
    }

    public OLTSentenceIterator createSentenceIterator() throws OLTException
    {
        check();
        return new OLTSentenceIterator(this, new ArrayList<String>(sentences));
    }

    /** Iterates the tokens of all the text processed, across sentences. */
    public OLTTokenIterator createTokenIterator() throws OLTException
    {
        check();
        List<OLTToken> tokens = new ArrayList<OLTToken>();
        for (String s : sentences) {
            tokens.addAll(tokenize(s));
        }
        return new OLTTokenIterator(this, tokens);
    }

    public void destroy()
    {
        destroyed = true;
        text = null;
        sentences.clear();
    }

    private void check() throws OLTException
    {
        if (destroyed) {
            throw new OLTException(OLTResult.ERR_STATE, "analyzer destroyed");
        }
    }

    List<OLTToken> tokenize(String sentence)
    {
        List<OLTToken> tokens = new ArrayList<OLTToken>();
        Matcher m = TOKEN.matcher(sentence);
        while (m.find()) {
            tokens.add(new OLTToken(m.group(), m.start()));
        }
        return tokens;
    }

    /** Stem and part of speech of a token; first says whether it opens its sentence. */
    OLTStem analyse(OLTToken token, boolean first, boolean unknownToo)
    {
        String word = token.getOriginalText();
        String key = (first ? "^" : "") + word;
        OLTStem stem = cache == null ? null : cache.get(key);
        if (stem == null) {
            stem = analyse(word, first);
            if (cache != null) {
                cache.put(key, stem);
            }
        }
        if (!unknownToo && stem.getPartOfSpeechString().equals("UNK")) {
            return null;
        }
        return stem;
    }

    private OLTStem analyse(String word, boolean first)
    {
        String lower = word.toLowerCase();
        String[] entry = lexicon.get(lower);
        if (entry != null) {
            return new OLTStem(entry[0], entry[1]);
        }
        char c = word.charAt(0);
        if (Character.isDigit(c)) {
            return new OLTStem(lower, "CD");
        }
        if (!Character.isLetter(c)) {
            return new OLTStem(word, ".!?".indexOf(c) >= 0 ? "." : word);
        }
        if (!"english".equals(language.getName())) {
            return new OLTStem(lower, Character.isUpperCase(c) && !first ? "NNP" : "NN");
        }
        if (lower.endsWith("'s") && lower.length() > 2) {
            // possessive: the stem of the owner
            OLTStem owner = analyse(word.substring(0, word.length() - 2), first);
            return new OLTStem(owner.getString(), owner.getPartOfSpeechString());
        }
        String pos = CLOSED.get(lower);
        if (pos != null) {
            return new OLTStem(lower, pos);
        }
        String[] irr = IRREGULAR.get(lower);
        if (irr != null) {
            return new OLTStem(irr[0], irr[1]);
        }
        if (Character.isUpperCase(c) && !first) {
            return new OLTStem(lower, "NNP");
        }
        return englishRules(lower);
    }

    private static boolean vowel(char c)
    {
        return "aeiou".indexOf(c) >= 0;
    }

    /** Endings after which a stem lost a final e before -ing/-ed (making, created, produced). */
    private static final Pattern E_DROPPED = Pattern.compile(
        ".*(?:v|[^z]z|c|ud|ut|.at|ur|[^e]ar|[^aeiou]ir|[bdgkptzc]l|ang|eng|rg|dg|[^s]s|[mbf]in|let|pet|vid|cid|uid"
        + "|[^aeiou][aeiou]k)|[^aeiou][aeiou][^aeiouwxy]");

    /** Undoes doubling (stopped -> stop) or restores a dropped e (making -> make). */
    static String restore(String stem)
    {
        int n = stem.length();
        if (n >= 3 && stem.charAt(n - 1) == stem.charAt(n - 2) && "aeiouylsz".indexOf(stem.charAt(n - 1)) < 0) {
            return stem.substring(0, n - 1);
        }
        if (n >= 2 && E_DROPPED.matcher(stem).matches() && !stem.endsWith("ss")) {
            return stem + "e";
        }
        return stem;
    }

    private static OLTStem englishRules(String w)
    {
        int n = w.length();
        if (n > 4 && w.endsWith("ing")) {
            return new OLTStem(restore(w.substring(0, n - 3)), "VBG");
        }
        if (n > 3 && w.endsWith("ied")) {
            return new OLTStem(w.substring(0, n - 3) + "y", "VBD");
        }
        if (n > 3 && w.endsWith("eed")) {
            return new OLTStem(n > 4 ? w.substring(0, n - 1) : w, n > 4 ? "VBD" : "NN");
        }
        if (n > 4 && w.endsWith("ed")) {
            return new OLTStem(restore(w.substring(0, n - 2)), "VBD");
        }
        if (n > 3 && w.endsWith("ly")) {
            return new OLTStem(w, "RB");
        }
        if (n > 4 && w.endsWith("ies")) {
            return new OLTStem(w.substring(0, n - 3) + "y", "NNS");
        }
        if (n > 4 && (w.endsWith("sses") || w.endsWith("xes") || w.endsWith("zes") || w.endsWith("ches") || w.endsWith("shes"))) {
            return new OLTStem(w.substring(0, n - 2), "NNS");
        }
        if (n > 3 && w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") && !w.endsWith("is")) {
            return new OLTStem(w.substring(0, n - 1), "NNS");
        }
        if (w.endsWith("ous") || w.endsWith("ful") || w.endsWith("able") || w.endsWith("ible") || w.endsWith("ive")
            || w.endsWith("less") || w.endsWith("ical") || w.endsWith("ary")) {
            return new OLTStem(w, "JJ");
        }
        if (n > 4 && w.endsWith("er") && !w.endsWith("eer")) {
            return new OLTStem(w, "NN");
        }
        return new OLTStem(w, "NN");
    }
}
