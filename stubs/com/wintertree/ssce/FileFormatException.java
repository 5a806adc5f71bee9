// Stand-in for com.wintertree.ssce.FileFormatException of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): thrown when a lexicon file is not in the expected text format.
package com.wintertree.ssce;

public class FileFormatException extends Exception
{
    public FileFormatException(String message)
    {
        super(message);
    }
}
