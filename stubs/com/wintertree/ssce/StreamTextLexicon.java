// Stand-in for com.wintertree.ssce.StreamTextLexicon of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): an in-memory lexicon read from and written to
// a stream in the text lexicon format, UTF-8:
//   #LID <language id>
//   <word> TAB <action char><replacement>     (action i, e, a, A, c or C; a bare word means i)
package com.wintertree.ssce;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

public class StreamTextLexicon extends MemTextLexicon
{
    public StreamTextLexicon()
    {
        super();
    }

    public StreamTextLexicon(int language)
    {
        super(language);
    }

    public StreamTextLexicon(InputStream in) throws IOException, FileFormatException
    {
        super();
        load(in);
    }

    /** Adds the entries read from the stream (the stream is closed). */
    public void load(InputStream in) throws IOException, FileFormatException
    {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            int lineNo = 0;
            while ((line = r.readLine()) != null) {
                lineNo++;
                if (lineNo == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.trim().length() == 0) {
                    continue;
                }
                if (line.startsWith("#")) {
                    if (line.startsWith("#LID ")) {
                        try {
                            setLanguage(Integer.parseInt(line.substring(5).trim()));
                        }
                        catch (NumberFormatException e) {
                            throw new FileFormatException("line " + lineNo + ": bad language id");
                        }
                    }
                    continue;
                }
                int tab = line.indexOf('\t');
                String word = (tab < 0 ? line : line.substring(0, tab)).trim();
                int action = IGNORE_ACTION;
                String other = "";
                if (tab >= 0 && tab + 1 < line.length()) {
                    action = line.charAt(tab + 1);
                    other = line.substring(tab + 2).trim();
                }
                try {
                    addWord(word, action, other);
                }
                catch (ParameterException e) {
                    throw new FileFormatException("line " + lineNo + ": " + e.getMessage());
                }
                catch (LexiconUpdateException e) {
                    throw new FileFormatException("line " + lineNo + ": " + e.getMessage());
                }
            }
        }
        finally {
            r.close();
        }
    }

    /** Writes the lexicon to the stream in the text format (the stream is closed). */
    public void save(OutputStream out) throws IOException
    {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        try {
            w.write("#LID " + getLanguage() + "\n");
            StringBuffer other = new StringBuffer();
            for (Enumeration e = words(); e.hasMoreElements();) {
                String word = (String) e.nextElement();
                other.setLength(0);
                int action = findWord(word, true, other);
                w.write(word + "\t" + (char) action + (action == IGNORE_ACTION || action == EXCLUDE_ACTION ? "" : other.toString()) + "\n");
            }
        }
        finally {
            w.close();
        }
    }
}
