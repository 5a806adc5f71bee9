// Stand-in for com.oracle.OLT.OLTLanguage of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): the languages the stand-in analyses, looked up by name,
// ISO code or description. Only languages written with spaces between words are offered; the
// NLS data directory's languages.txt, when initializeNLS finds one, replaces the built-in table.
package com.oracle.OLT;

public final class OLTLanguage
{
    private static String[][] LANGUAGES = {
        // name, ISO 639-1, ISO 639-2, description
        {"english", "en", "eng", "English"},
        {"german", "de", "deu", "German"},
        {"french", "fr", "fra", "French"},
        {"spanish", "es", "spa", "Spanish"},
        {"italian", "it", "ita", "Italian"},
        {"dutch", "nl", "nld", "Dutch"},
        {"portuguese", "pt", "por", "Portuguese"},
        {"turkish", "tr", "tur", "Turkish"},
    };

    private final String name;
    private final String iso;

    /** Replaces the table of languages (name, ISO 639-1, ISO 639-2, description per row). */
    static synchronized void setLanguages(String[][] languages)
    {
        LANGUAGES = languages;
    }

    private OLTLanguage(String name, String iso)
    {
        this.name = name;
        this.iso = iso;
    }

    /** The language for a name, ISO code (en, en-US, eng) or description; null when unknown. */
    public static synchronized OLTLanguage lookup(String key)
    {
        if (key == null) {
            return null;
        }
        String k = key.trim().toLowerCase().replace('_', '-');
        if (k.length() > 2 && k.charAt(2) == '-') {
            k = k.substring(0, 2);
        }
        for (int i = 0; i < LANGUAGES.length; i++) {
            for (int j = 0; j < LANGUAGES[i].length; j++) {
                if (LANGUAGES[i][j].toLowerCase().equals(k)) {
                    return new OLTLanguage(LANGUAGES[i][0], LANGUAGES[i][1]);
                }
            }
        }
        return null;
    }

    public String getName()
    {
        return name;
    }

    public String getISOCode()
    {
        return iso;
    }

    public boolean equals(Object o)
    {
        return o instanceof OLTLanguage && ((OLTLanguage) o).name.equals(name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
