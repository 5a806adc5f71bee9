// Stand-in for com.oracle.OLT.OLTConfiguration of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): holds the loaded languages and their properties, and
// creates analyzers. A language may bring a lexicon file <lang dir>/<language>.lex of lines
// "word TAB stem TAB POS" that overrides the built-in rules; loadCache keeps a bounded cache of
// analysed words.
package com.oracle.OLT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class OLTConfiguration
{
    private static boolean nlsInitialized;

    private boolean created;
    private String langDir;
    private final Properties properties = new Properties();
    private final Map<OLTLanguage, Properties> languageProperties = new HashMap<OLTLanguage, Properties>();
    private final Map<OLTLanguage, Map<String, String[]>> lexicons = new HashMap<OLTLanguage, Map<String, String[]>>();
    private final Map<OLTLanguage, Map<String, OLTStem>> caches = new HashMap<OLTLanguage, Map<String, OLTStem>>();

    /** Reads the languages known to the analyzers from <nlsDataDir>/languages.txt, when present. */
    public static synchronized void initializeNLS(String nlsDataDir) throws OLTException
    {
        File file = new File(nlsDataDir, "languages.txt");
        if (file.isFile()) {
            java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String[] f = line.trim().split("\t");
                        if (f.length == 4 && !line.startsWith("#")) {
                            rows.add(f);
                        }
                    }
                }
                finally {
                    r.close();
                }
            }
            catch (IOException e) {
                throw new OLTException(OLTResult.ERR_FATAL, "cannot read " + file + ": " + e.getMessage());
            }
            OLTLanguage.setLanguages(rows.toArray(new String[rows.size()][]));
        }
        nlsInitialized = true;
    }

    public static synchronized void terminateNLS()
    {
        nlsInitialized = false;
    }

    public OLTConfiguration()
    {
    }

    public void create() throws OLTException
    {
        if (!nlsInitialized) {
            throw new OLTException(OLTResult.ERR_STATE, "NLS not initialized");
        }
        created = true;
    }

    public void initialize(String langDir) throws OLTException
    {
        if (!created) {
            throw new OLTException(OLTResult.ERR_STATE, "configuration not created");
        }
        this.langDir = langDir;
    }

    public void setProperty(String name, String value) throws OLTException
    {
        properties.setProperty(name, value);
    }

    public void setProperty(OLTLanguage language, String name, String value) throws OLTException
    {
        Properties p = languageProperties.get(language);
        if (p == null) {
            languageProperties.put(language, p = new Properties());
        }
        p.setProperty(name, value);
    }

    /** Loads the language, with its lexicon file when the language directory holds one. */
    public void loadLanguage(OLTLanguage language) throws OLTException
    {
        if (langDir == null) {
            throw new OLTException(OLTResult.ERR_STATE, "configuration not initialized");
        }
        Map<String, String[]> lexicon = new HashMap<String, String[]>();
        File file = new File(langDir, language.getName() + ".lex");
        if (file.isFile()) {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String[] f = line.split("\t");
                        if (f.length >= 3 && !line.startsWith("#")) {
                            lexicon.put(f[0].toLowerCase(), new String[] {f[1], f[2]});
                        }
                    }
                }
                finally {
                    r.close();
                }
            }
            catch (IOException e) {
                throw new OLTException(OLTResult.ERR_FATAL, "cannot read " + file + ": " + e.getMessage());
            }
        }
        lexicons.put(language, lexicon);
    }

    public void loadCache(final OLTLanguage language, final Long size) throws OLTException
    {
        if (!lexicons.containsKey(language)) {
            throw new OLTException(OLTResult.ERR_STATE, "language not loaded: " + language);
        }
        final long max = size == null ? 0 : size.longValue();
        caches.put(language, Collections.synchronizedMap(new LinkedHashMap<String, OLTStem>(16, 0.75F, true) {
            protected boolean removeEldestEntry(Map.Entry<String, OLTStem> eldest)
            {
                return size() > max;
            }
        }));
    }

    public OLTAnalyzer createAnalyzer(OLTLanguage language) throws OLTException
    {
        Map<String, String[]> lexicon = lexicons.get(language);
        if (lexicon == null) {
            throw new OLTException(OLTResult.ERR_STATE, "language not loaded: " + language);
        }
        Properties p = new Properties();
        p.putAll(properties);
        if (languageProperties.get(language) != null) {
            p.putAll(languageProperties.get(language));
        }
        return new OLTAnalyzer(language, lexicon, caches.get(language), p);
    }

    public void logClose()
    {
    }

    public void destroy()
    {
        lexicons.clear();
        caches.clear();
        created = false;
    }
}
