/*
 * Builds a font encoding from a PDF encoding dictionary. It starts from the encoding named under
 * BaseEncoding, or from the standard encoding when none is named, and copies that encoding's
 * name-to-code and code-to-name maps. It then overlays the entries listed in the Differences
 * array. The dictionary itself is kept and returned as the COS object.
 */
package org.pdfbox.encoding;

import java.io.IOException;

import org.pdfbox.cos.COSArray;
import org.pdfbox.cos.COSBase;
import org.pdfbox.cos.COSDictionary;
import org.pdfbox.cos.COSName;
import org.pdfbox.cos.COSNumber;

public class DictionaryEncoding extends Encoding {
    private COSDictionary encoding = null;

    public DictionaryEncoding(final COSDictionary fontEncoding) throws IOException {
        encoding = fontEncoding;

        Object baseEncoding = new StandardEncoding();
        final COSName baseEncodingName = (COSName) encoding.getDictionaryObject(
            COSName.BASE_ENCODING);

        if (baseEncodingName != null) {
            EncodingManager manager = new EncodingManager();
            baseEncoding = manager.getEncoding(baseEncodingName);
        }

        nameToCode.putAll(((Encoding) baseEncoding).nameToCode);
        codeToName.putAll(((Encoding) baseEncoding).codeToName);

        final COSArray differences = (COSArray) encoding.getDictionaryObject(
            COSName.DIFFERENCES);
        // Each number in Differences sets the code for the names after it, and each name takes the
        // current code and then advances it; for example [32 /space /exclam] maps 32 to space and
        // 33 to exclam.
        int currentIndex = -1;

        for (int i = 0; differences != null && (i < differences.size()); i++) {
            final COSBase next = differences.getObject(i);

            if (next instanceof COSNumber) {
                currentIndex = ((COSNumber) next).intValue();
            } else if (next instanceof COSName) {
                COSName name = (COSName) next;

                // Unknown glyph names are not added, but they still advance the code so that later
                // names keep their positions.
                if (IQ_PDFFontEncoding.isKnownGlyph(name.getName())) {
                    addCharacterEncoding(currentIndex, name);
                }
                currentIndex++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public COSBase getCOSObject() {
        return encoding;
    }
}
