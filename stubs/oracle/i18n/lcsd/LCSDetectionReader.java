// Stand-in for oracle.i18n.lcsd.LCSDetectionReader of the Oracle Globalization Development Kit
// language and character set detector (commercial, not served by any registry). Reads up to the
// given number of bytes; the character set is UTF-16 or UTF-8 by byte-order mark, UTF-8 when the
// bytes are valid UTF-8, else windows-1252 or ISO-8859-1; the language is the one whose most
// frequent short words occur most often in the text (none when no such word occurs).
package oracle.i18n.lcsd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

public class LCSDetectionReader
{
    /**
     * Only these seven languages can ever be reported, found by counting listed words; the Oracle
     * detector scores text statistically and recognises many more languages.
     */
    private static final String[][] LANGUAGES = {
        {"ENGLISH", "en", "the of and to in is that for it with as was on are be this by not or have from which you can how what do does"},
        {"GERMAN", "de", "der die und den das ist nicht mit sich des auf für ein eine dem zu im von wie kann ich was"},
        {"FRENCH", "fr", "le la les de des et est un une du que qui pour pas dans en sur au avec ce je comment"},
        {"SPANISH", "es", "el la los las de del y que en un una es por para con no se su al como puedo"},
        {"ITALIAN", "it", "il lo la gli le di che è non un una per con del della sono come posso nel"},
        {"DUTCH", "nl", "de het een van en is dat niet op te met voor zijn ik hoe kan wat"},
        {"PORTUGUESE", "pt", "o a os as de do da e que em um uma não para com por no na como posso"},
    };
    private static final Map<String, int[]> WORDS = new HashMap<String, int[]>();
    static {
        for (int l = 0; l < LANGUAGES.length; l++) {
            for (String w : LANGUAGES[l][2].split(" ")) {
                int[] in = WORDS.get(w);
                if (in == null) {
                    WORDS.put(w, in = new int[LANGUAGES.length]);
                }
                in[l] = 1;
            }
        }
    }

    private final byte[] bytes;

    public LCSDetectionReader(InputStream in, int maxBytes) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (out.size() < maxBytes && (n = in.read(buf, 0, Math.min(buf.length, maxBytes - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        bytes = out.toByteArray();
    }

    public LCSDResultSet getResult()
    {
        String[] charset = detectCharset();
        String text = new String(bytes, Charset.forName(charset[2]));
        return new LCSDResultSet(charset, detectLanguage(text));
    }

    /**
     * Only UTF-16, UTF-8, windows-1252 and ISO-8859-1 are ever returned here, whereas the Oracle
     * detector can report many more character sets.
     */
    private String[] detectCharset()
    {
        if (bytes.length >= 2 && ((bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE))) {
            return new String[] {"AL16UTF16", "UTF-16", "UTF-16"};
        }
        try {
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes, 0, utf8End()));
            return new String[] {"AL32UTF8", "UTF8", "UTF-8"};
        }
        catch (CharacterCodingException e) {
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                if (b >= 0x80 && b <= 0x9F) {
                    return new String[] {"WE8MSWIN1252", "Cp1252", "windows-1252"};
                }
            }
            return new String[] {"WE8ISO8859P1", "ISO8859_1", "ISO-8859-1"};
        }
    }

    /** The length without a UTF-8 sequence cut off by the byte limit. */
    private int utf8End()
    {
        int end = bytes.length;
        for (int back = 1; back <= 3 && end - back >= 0; back++) {
            int b = bytes[end - back] & 0xFF;
            if (b >= 0xC0) {
                int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2;
                return need > back ? end - back : end;
            }
            if (b < 0x80) {
                return end;
            }
        }
        return end;
    }

    private static String[] detectLanguage(String text)
    {
        int[] hits = new int[LANGUAGES.length];
        for (String w : text.toLowerCase().split("[^\\p{L}]+")) {
            int[] in = WORDS.get(w);
            if (in != null) {
                for (int l = 0; l < hits.length; l++) {
                    hits[l] += in[l];
                }
            }
        }
        int best = -1;
        for (int l = 0; l < hits.length; l++) {
            if (hits[l] > 0 && (best < 0 || hits[l] > hits[best])) {
                best = l;
            }
        }
        return best < 0 ? null : new String[] {LANGUAGES[best][0], LANGUAGES[best][1]};
    }
}
