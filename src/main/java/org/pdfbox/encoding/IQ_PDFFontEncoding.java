package org.pdfbox.encoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Glyph names that the PDF text extraction can turn into characters: the names of the Adobe
 * Glyph List that PDFBox ships (Resources/glyphlist.txt), and the "uniXXXX" and "uXXXX[XX]" names
 * that carry a Unicode value. DictionaryEncoding takes only such names from a font's Differences
 * array; made-up names of embedded fonts ("g42", "cid17") would give no text.
 */
public final class IQ_PDFFontEncoding {

    private static final String GLYPH_LIST = "Resources/glyphlist.txt";
    /**
     * Whole-name match, uppercase hex only: "uni" with one or more groups of four digits
     * ("uni00E9", "uni00660301"), or "u" with four to six digits ("u1F600"). "uni00e9" is not
     * known.
     */
    private static final Pattern UNI_NAME = Pattern.compile("uni([0-9A-F]{4})+|u[0-9A-F]{4,6}");
    /**
     * Filled once on first use and kept for the life of the class.
     */
    private static Set knownGlyphs = null;

    private IQ_PDFFontEncoding() {
    }

    /**
     * @param glyphName a glyph name without the leading slash, e.g. "space" or "uni00E9"
     * @return true when the name stands for a known character
     */
    public static boolean isKnownGlyph(String glyphName) {
        if (glyphName == null || glyphName.length() == 0) {
            return false;
        }
        if (getKnownGlyphs().contains(glyphName)) {
            return true;
        }
        // "a.sc" or "f_i" style variants: the part before the first period names the glyph
        int dot = glyphName.indexOf('.');
        // dot > 0 keeps a name that starts with a period from being looked up by an empty prefix.
        if (dot > 0 && getKnownGlyphs().contains(glyphName.substring(0, dot))) {
            return true;
        }
        return UNI_NAME.matcher(glyphName).matches();
    }

    private static synchronized Set getKnownGlyphs() {
        if (knownGlyphs == null) {
            Set names = new HashSet();
            // A missing resource leaves the set empty, and it stays empty: only the uni/u pattern
            // then accepts names.
            InputStream in = IQ_PDFFontEncoding.class.getClassLoader().getResourceAsStream(GLYPH_LIST);
            if (in != null) {
                // A read error keeps the names read so far, and that partial set is cached like a
                // full one.
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.startsWith("#")) {
                            continue;
                        }
                        int semi = line.indexOf(';');
                        // The name is the text before the first semicolon, trimmed; lines without
                        // one, or starting with one, are skipped.
                        if (semi > 0) {
                            names.add(line.substring(0, semi).trim());
                        }
                    }
                } catch (IOException e) {
                    // keep what was read
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            knownGlyphs = names;
        }
        return knownGlyphs;
    }
}
