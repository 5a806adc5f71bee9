/*
 * Supplies questions through a temporary file. The file is created empty on the first getQuestions
 * call and reused afterwards, with each call opening a fresh reader on it. It is deleted when the
 * JVM exits or when this object is finalized. The start id given to the constructor is reported
 * back through getNotes.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.dictionary.intents.IntentException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/**
 * DataAccessor that reads its questions from a temporary file.
 */
public class OdsDataAccessor
    extends DataAccessorAdapter
{
    private static final String __ident = "$Revision: 1.2 $";
    File _dataFile;
    int _start;
    /**
     * Reported as the end of the processed range in getNotes; it starts at -1.
     */
    int _id=-1;

    public OdsDataAccessor()
    {
        this(0);
    }

    public OdsDataAccessor(int argIdStart)
    {
        _start = argIdStart;
    }

    public Reader getQuestions() throws IntentException
    {
        try
        {
            if (_dataFile == null)
            {
                _dataFile = File.createTempFile("odsQuestions", ".txt");
                _dataFile.deleteOnExit();
            }

            // Each call returns a new reader that the caller must close.
            return new FileReader(_dataFile);
        }
        catch (Exception e)
        {
            throw new IntentException(e);
        }
    }

    @Override
    public String getNotes()
    {
        return "Processed questions " + _start + " to " + _id;
    }

    protected void finalize()
    {
        if (_dataFile != null && _dataFile.exists())
        {
            _dataFile.delete();
        }
    }


    /**
     * Prints every line of the question file to standard output.
     */
    public static final void main(String[] args) throws Exception
    {
        BufferedReader reader = new BufferedReader(new OdsDataAccessor().getQuestions());
        String line = null;
        while ((line = reader.readLine()) != null)
        {
            System.out.println(line);
        }
    }
}
