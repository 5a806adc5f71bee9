// Stand-in for com.wintertree.ssce.ParameterException of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): thrown when an argument is out of range (an empty word, an unknown action).
package com.wintertree.ssce;

public class ParameterException extends Exception
{
    public ParameterException(String message)
    {
        super(message);
    }
}
