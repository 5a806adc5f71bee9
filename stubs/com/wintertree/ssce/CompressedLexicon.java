// Stand-in for com.wintertree.ssce.CompressedLexicon of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): a read-only lexicon stored as the gzip of a
// text lexicon (see StreamTextLexicon for the text format).
package com.wintertree.ssce;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

public class CompressedLexicon implements Lexicon
{
    private final StreamTextLexicon words;

    public CompressedLexicon(String fileName) throws IOException, UnsupportedException
    {
        this(new FileInputStream(fileName));
    }

    public CompressedLexicon(InputStream in) throws IOException, UnsupportedException
    {
        InputStream unzipped;
        try {
            unzipped = new GZIPInputStream(in);
        }
        catch (java.util.zip.ZipException e) {
            in.close();
            throw new UnsupportedException("not a compressed lexicon");
        }
        try {
            words = new StreamTextLexicon(unzipped);
        }
        catch (FileFormatException e) {
            throw new UnsupportedException(e.getMessage());
        }
    }

    /** True when the file starts with the gzip magic number. */
    public static boolean isCompressedLexicon(String fileName)
    {
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                return in.read() == 0x1f && in.read() == 0x8b;
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            return false;
        }
    }

    public int findWord(String word, boolean caseSensitive, StringBuffer otherWord)
    {
        return words.findWord(word, caseSensitive, otherWord);
    }

    public int getLanguage()
    {
        return words.getLanguage();
    }

    public Enumeration words()
    {
        return words.words();
    }

    public int size()
    {
        return words.size();
    }
}
