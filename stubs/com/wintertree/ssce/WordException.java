// Stand-in for com.wintertree.ssce.WordException of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): thrown when a word is not in the lexicon.
package com.wintertree.ssce;

public class WordException extends Exception
{
    public WordException(String message)
    {
        super(message);
    }
}
