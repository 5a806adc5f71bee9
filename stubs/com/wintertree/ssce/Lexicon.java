// Stand-in for com.wintertree.ssce.Lexicon of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): a word list the spelling session looks words up in.
// Language ids pack two ASCII letters into an int ('a' << 8 | 'm' for American English);
// com.renrevia.util.i18n.Language reads these fields by name through reflection.
package com.wintertree.ssce;

import java.util.Enumeration;

public interface Lexicon
{
    int AMERICAN_ENGLISH_LANG = 'a' << 8 | 'm';
    int BRITISH_ENGLISH_LANG = 'b' << 8 | 'r';
    int CZECH_LANG = 'c' << 8 | 'z';
    int DUTCH_LANG = 'd' << 8 | 'u';
    int FRENCH_LANG = 'f' << 8 | 'r';
    int GERMAN_LANG = 'g' << 8 | 'e';
    int ITALIAN_LANG = 'i' << 8 | 't';
    int BRAZILIAN_PORTUGUESE_LANG = 'p' << 8 | 'b';
    int PORTUGUESE_LANG = 'p' << 8 | 'o';
    int POLISH_LANG = 'p' << 8 | 'l';
    int RUSSIAN_LANG = 'r' << 8 | 'u';
    int SPANISH_LANG = 's' << 8 | 'p';
    int ANY_LANG = 'x' << 8 | 'x';

    /** Word actions: what a session does when it meets the word. */
    int AUTO_CHANGE_ACTION = 'a';
    int AUTO_CHANGE_PRESERVE_CASE_ACTION = 'A';
    int CONDITIONAL_CHANGE_ACTION = 'c';
    int CONDITIONAL_CHANGE_PRESERVE_CASE_ACTION = 'C';
    int EXCLUDE_ACTION = 'e';
    int IGNORE_ACTION = 'i';

    /**
     * Looks the word up. Returns its action, or 0 when the lexicon does not hold it; the
     * replacement of a change action, or the word as the lexicon holds it for the ignore and
     * exclude actions, is appended to otherWord.
     */
    int findWord(String word, boolean caseSensitive, StringBuffer otherWord);

    /** The language id of the words in this lexicon. */
    int getLanguage();

    /** All words of the lexicon, in the order they were added. */
    Enumeration words();

    int size();
}
