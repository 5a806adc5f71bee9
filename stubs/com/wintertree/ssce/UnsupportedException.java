// Stand-in for com.wintertree.ssce.UnsupportedException of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): thrown when a lexicon format or operation is not supported.
package com.wintertree.ssce;

public class UnsupportedException extends Exception
{
    public UnsupportedException(String message)
    {
        super(message);
    }
}
