// Stand-in for com.wintertree.ssce.FileTextLexicon of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): a text lexicon loaded from a file.
package com.wintertree.ssce;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTextLexicon extends StreamTextLexicon
{
    private final String fileName;

    public FileTextLexicon(String fileName) throws IOException, FileFormatException, LexiconUpdateException
    {
        super();
        this.fileName = fileName;
        if (new File(fileName).exists()) {
            load(new FileInputStream(fileName));
        }
    }

    public String getFileName()
    {
        return fileName;
    }

    /** Writes the lexicon back to its file. */
    public void save() throws IOException
    {
        save(new FileOutputStream(fileName));
    }
}
