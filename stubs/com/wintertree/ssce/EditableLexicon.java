// Stand-in for com.wintertree.ssce.EditableLexicon of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): a lexicon whose words can be added and removed.
package com.wintertree.ssce;

public interface EditableLexicon extends Lexicon
{
    /** Adds the word with the given action and replacement, replacing an entry for the same word. */
    void addWord(String word, int action, String otherWord) throws LexiconUpdateException, ParameterException;

    /** Adds the word as a correct word (ignore action). */
    void addWord(String word) throws LexiconUpdateException, ParameterException;

    void deleteWord(String word) throws WordException, LexiconUpdateException;

    void clear();
}
