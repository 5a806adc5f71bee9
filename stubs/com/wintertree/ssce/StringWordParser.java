// Stand-in for com.wintertree.ssce.StringWordParser of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): walks the words of a string, letting the
// current word be replaced in place.
package com.wintertree.ssce;

public class StringWordParser
{
    private final StringBuffer text;
    private final boolean hyphenIsDelimiter;
    private int start;
    private int end;

    /**
     * @param hyphenIsDelimiter when true "e-mail" is two words, otherwise one
     */
    public StringWordParser(String text, boolean hyphenIsDelimiter)
    {
        this.text = new StringBuffer(text == null ? "" : text);
        this.hyphenIsDelimiter = hyphenIsDelimiter;
        this.end = 0;
        nextWord();
    }

    private boolean inWord(int i)
    {
        char c = text.charAt(i);
        if (Character.isLetterOrDigit(c)) {
            return true;
        }
        // an apostrophe or hyphen joins two word characters
        if ((c == '\'' || (c == '-' && !hyphenIsDelimiter)) && i > 0 && i + 1 < text.length()) {
            return Character.isLetterOrDigit(text.charAt(i - 1)) && Character.isLetterOrDigit(text.charAt(i + 1));
        }
        return false;
    }

    /** Moves to the next word; false when there is none. */
    public boolean nextWord()
    {
        int i = end;
        while (i < text.length() && !inWord(i)) {
            i++;
        }
        start = i;
        while (i < text.length() && inWord(i)) {
            i++;
        }
        end = i;
        return hasWord();
    }

    public boolean hasWord()
    {
        return start < end;
    }

    /** The current word, or null past the last one. */
    public String getWord()
    {
        return hasWord() ? text.substring(start, end) : null;
    }

    public int getCursor()
    {
        return start;
    }

    /** Replaces the current word; the cursor stays on the replacement. */
    public void replaceWord(String word)
    {
        if (hasWord()) {
            text.replace(start, end, word);
            end = start + word.length();
        }
    }

    public String toString()
    {
        return text.toString();
    }
}
