/*
 * Base for writers of suggestion reports; because the abstract methods are package-private,
 * subclasses in this package supply the header, suggestion, free-text and closing output.
 */
package com.renrevia.dictionary.intents.tools;

import java.util.List;

public abstract class SuggestionsWriter
{

    private static final String __ident = "$Revision: 1.2 $";
    abstract void writeHeaders();
    abstract void write(IntentSuggestion argIntentSuggestion);
    abstract void write(String argInfo);
    abstract void close();

    /**
     * Writes the header once, then each suggestion in list order; closing is left to the caller.
     */
    public void write(List argSuggestions)
    {
        writeHeaders();
        for (int i=0; i<argSuggestions.size(); i++)
        {
            IntentSuggestion suggestion = (IntentSuggestion)argSuggestions.get(i);
            
            write(suggestion);
        }
    }
}
