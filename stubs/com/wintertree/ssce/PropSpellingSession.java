// Stand-in for com.wintertree.ssce.PropSpellingSession of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): a spelling session configured from Properties.
// check() looks a word up in the session's lexicons, the first lexicon holding it deciding;
// suggest() ranks the lexicon words by edit distance to the misspelt word.
// Properties read: <OPTION_NAME>=true|false for the *_OPT options below, MinSuggestDepth (0..100,
// how far suggestions may stray: a word scoring below 100 - depth is not suggested) and
// Suggestions (typographical or phonetic).
package com.wintertree.ssce;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class PropSpellingSession
{
    /** check() results (bits) */
    public static final int OK_RSLT = 0;
    public static final int AUTO_CHANGE_WORD_RSLT = 0x1;
    public static final int CONDITIONALLY_CHANGE_WORD_RSLT = 0x2;
    public static final int DOUBLED_WORD_RSLT = 0x4;
    public static final int END_OF_BLOCK_RSLT = 0x8;
    public static final int MISSPELLED_WORD_RSLT = 0x10;
    public static final int UNCAPPED_WORD_RSLT = 0x20;
    public static final int MIXED_CASE_WORD_RSLT = 0x40;

    /** options (bits) */
    public static final int IGNORE_ALL_CAPS_WORD_OPT = 0x2;
    public static final int IGNORE_CAPPED_WORD_OPT = 0x4;
    public static final int IGNORE_MIXED_CASE_OPT = 0x8;
    public static final int IGNORE_MIXED_DIGITS_OPT = 0x10;
    public static final int IGNORE_NON_ALPHA_WORD_OPT = 0x20;
    public static final int REPORT_DOUBLED_WORD_OPT = 0x40;
    public static final int SPLIT_HYPHENATED_WORDS_OPT = 0x1000;

    /** How far suggest() searches: words scoring below 100 - minSuggestDepth are left out. */
    public int minSuggestDepth = 50;

    /** The comparator suggest() scores words with. */
    public WordComparator comparator;

    private int options = IGNORE_MIXED_DIGITS_OPT | IGNORE_NON_ALPHA_WORD_OPT | IGNORE_MIXED_CASE_OPT;
    private Lexicon[] lexicons = new Lexicon[0];

    public PropSpellingSession(Properties props)
    {
        boolean phonetic = false;
        if (props != null) {
            for (Iterator it = props.keySet().iterator(); it.hasNext();) {
                String key = String.valueOf(it.next());
                String value = props.getProperty(key);
                if (key.endsWith("_OPT")) {
                    try {
                        Field f = PropSpellingSession.class.getField(key);
                        setOption(f.getInt(null), Boolean.valueOf(value.trim()).booleanValue());
                    }
                    catch (Exception e) {
                        // an option this session does not know is left out
                    }
                }
            }
            String depth = props.getProperty("MinSuggestDepth");
            if (depth != null) {
                minSuggestDepth = Integer.parseInt(depth.trim());
            }
            phonetic = "phonetic".equalsIgnoreCase(props.getProperty("Suggestions", "").trim());
        }
        comparator = new WordComparator(phonetic);
    }

    public void setLexicons(Lexicon[] lexicons)
    {
        this.lexicons = lexicons;
    }

    public Lexicon[] getLexicons()
    {
        return lexicons;
    }

    public boolean getOption(int option)
    {
        return (options & option) != 0;
    }

    public void setOption(int option, boolean on)
    {
        options = on ? (options | option) : (options & ~option);
    }

    public int check(String word)
    {
        return check(word, new StringBuffer());
    }

    /**
     * Checks one word. otherWord receives the replacement of an auto or conditional change.
     */
    public int check(String word, StringBuffer otherWord)
    {
        otherWord.setLength(0);
        if (word == null || word.length() == 0) {
            return END_OF_BLOCK_RSLT;
        }
        StringBuffer found = new StringBuffer();
        for (int i = 0; i < lexicons.length; i++) {
            if (lexicons[i] == null) {
                continue;
            }
            found.setLength(0);
            int action = lexicons[i].findWord(word, false, found);
            switch (action) {
                case 0:
                    continue;
                case Lexicon.IGNORE_ACTION:
                    return OK_RSLT;
                case Lexicon.EXCLUDE_ACTION:
                    return MISSPELLED_WORD_RSLT;
                case Lexicon.AUTO_CHANGE_ACTION:
                case Lexicon.CONDITIONAL_CHANGE_ACTION:
                    otherWord.append(matchCase(word, found.toString()));
                    return action == Lexicon.AUTO_CHANGE_ACTION ? AUTO_CHANGE_WORD_RSLT : CONDITIONALLY_CHANGE_WORD_RSLT;
                default:
                    // the preserve-case actions replace with the lexicon's form as it is
                    otherWord.append(found);
                    return action == Lexicon.AUTO_CHANGE_PRESERVE_CASE_ACTION ? AUTO_CHANGE_WORD_RSLT : CONDITIONALLY_CHANGE_WORD_RSLT;
            }
        }
        boolean hasLetter = false;
        boolean hasDigit = false;
        boolean hasLower = false;
        boolean innerUpper = false;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            hasLetter |= Character.isLetter(c);
            hasDigit |= Character.isDigit(c);
            hasLower |= Character.isLowerCase(c);
            innerUpper |= i > 0 && Character.isUpperCase(c);
        }
        if (!hasLetter && getOption(IGNORE_NON_ALPHA_WORD_OPT)) {
            return OK_RSLT;
        }
        if (hasDigit && getOption(IGNORE_MIXED_DIGITS_OPT)) {
            return OK_RSLT;
        }
        if (!hasLower && getOption(IGNORE_ALL_CAPS_WORD_OPT)) {
            return OK_RSLT;
        }
        if (Character.isUpperCase(word.charAt(0)) && getOption(IGNORE_CAPPED_WORD_OPT)) {
            return OK_RSLT;
        }
        if (innerUpper && hasLower && getOption(IGNORE_MIXED_CASE_OPT)) {
            return OK_RSLT;
        }
        return MISSPELLED_WORD_RSLT;
    }

    /**
     * Checks the parser's current word; END_OF_BLOCK_RSLT once the parser is past its last word.
     */
    public int check(StringWordParser parser, StringBuffer otherWord)
    {
        otherWord.setLength(0);
        if (!parser.hasWord()) {
            return END_OF_BLOCK_RSLT;
        }
        return check(parser.getWord(), otherWord);
    }

    /**
     * Adds to suggestions the lexicon words (and change-action replacements) closest to the word,
     * scored by the comparator; words scoring below 100 - depth are left out.
     */
    public void suggest(String word, int depth, WordComparator comparator, SuggestionSet suggestions)
    {
        if (word == null || word.length() == 0) {
            return;
        }
        int minScore = 100 - Math.max(0, Math.min(100, depth));
        StringBuffer other = new StringBuffer();
        for (int i = 0; i < lexicons.length; i++) {
            if (lexicons[i] == null) {
                continue;
            }
            for (Enumeration e = lexicons[i].words(); e.hasMoreElements();) {
                String candidate = (String) e.nextElement();
                other.setLength(0);
                int action = lexicons[i].findWord(candidate, true, other);
                if (action == Lexicon.EXCLUDE_ACTION) {
                    continue;
                }
                if (action != Lexicon.IGNORE_ACTION) {
                    // a known misspelling: its score leads to its replacement
                    if (comparator.compare(word, candidate) >= minScore && other.length() > 0) {
                        suggestions.add(matchCase(word, other.toString()), comparator.compare(word, candidate));
                    }
                    continue;
                }
                if (candidate.equalsIgnoreCase(word)) {
                    continue;
                }
                int score = comparator.compare(word, candidate);
                if (score >= minScore) {
                    suggestions.add(matchCase(word, candidate), score);
                }
            }
        }
    }

    /** Gives the replacement the capitalisation of the word it replaces (Capitalised, ALL CAPS). */
    static String matchCase(String word, String replacement)
    {
        if (replacement.length() == 0 || !Character.isUpperCase(word.charAt(0))) {
            return replacement;
        }
        if (word.length() > 1 && word.equals(word.toUpperCase())) {
            return replacement.toUpperCase();
        }
        return Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
    }

    public String toString()
    {
        return getClass().getSimpleName() + "{options=" + Integer.toHexString(options) + ",depth=" + minSuggestDepth + ",lexicons=" + lexicons.length + "}";
    }
}
