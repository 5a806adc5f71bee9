// Stand-in for oracle.i18n.lcsd.LCSDResultSet of the Oracle Globalization Development Kit
// language and character set detector (commercial, not served by any registry): the detected
// character set and language of a text, under Oracle, Java, IANA and ISO names.
package oracle.i18n.lcsd;

public class LCSDResultSet
{
    private final String[] charset;   // ORA, Java, IANA
    private final String[] language;  // ORA, ISO; null when no language was recognised

    LCSDResultSet(String[] charset, String[] language)
    {
        this.charset = charset;
        this.language = language;
    }

    public String getORACharacterSet()
    {
        return charset[0];
    }

    public String getJavaCharacterSet()
    {
        return charset[1];
    }

    public String getIANACharacterSet()
    {
        return charset[2];
    }

    public String getORALanguage()
    {
        return language == null ? null : language[0];
    }

    public String getISOLanguage()
    {
        return language == null ? null : language[1];
    }
}
