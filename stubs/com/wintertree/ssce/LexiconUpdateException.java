// Stand-in for com.wintertree.ssce.LexiconUpdateException of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): thrown when a lexicon cannot be changed.
package com.wintertree.ssce;

public class LexiconUpdateException extends Exception
{
    public LexiconUpdateException(String message)
    {
        super(message);
    }
}
