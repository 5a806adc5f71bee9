/*
 * Builds a detector from checks added with addCheck, each naming a document type, a byte or string
 * pattern, an offset and flags. Each test asks getDocumentType for the type of a sample's leading
 * bytes. Content that no check matches gives DocumentType.UNKNOWN.
 */
package com.renrevia.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Document type detection from the head of the content.
 */
public class MagicDocumentTypeDetectorTest {

    private static MagicDocumentTypeDetector detector() {
        MagicDocumentTypeDetector d = new MagicDocumentTypeDetector();
        // This check's pattern is given as bytes made from a hex string rather than as text, at
        // offset 0.
        d.addCheck(DocumentType.PDF, MagicDocumentTypeDetectorByteOperations.fromHexString("25504446"), 0, true);
        // Given the comment markers, a leading HTML comment before <html still matches, as the
        // second sample in htmlIgnoringCaseAndLeadingComment shows; the uppercase samples match
        // these lowercase patterns.
        d.addCheck(DocumentType.HTML, "<html", 0, true, false, new String[] { "<!--", "-->" }, null, null);
        d.addCheck(DocumentType.HTML, "<!doctype html", 0, true, false, null, null, null);
        d.addCheck(DocumentType.XML, "<?xml", 0, false, false, null, null, null);
        return d;
    }

    private static DocumentType detect(String s) throws Exception {
        // ISO-8859-1 turns each character of these ASCII samples into one byte, so the detector
        // sees exactly the string's characters.
        return detector().getDocumentType(s.getBytes("ISO-8859-1"));
    }

    @Test
    public void pdfByMagicBytes() throws Exception {
        assertEquals(DocumentType.PDF, detect("%PDF-1.4\n1 0 obj\n<< >>\nendobj\n"));
    }

    @Test
    public void htmlIgnoringCaseAndLeadingComment() throws Exception {
        assertEquals(DocumentType.HTML, detect("<HTML><body>x</body></HTML>"));
        assertEquals(DocumentType.HTML, detect("  <!-- generated --><html><body>x</body></html>"));
        assertEquals(DocumentType.HTML, detect("<!DOCTYPE html><html></html>"));
    }

    @Test
    public void xmlDeclaration() throws Exception {
        assertEquals(DocumentType.XML, detect("<?xml version=\"1.0\"?><a/>"));
    }

    @Test
    public void xmlDeclarationWithSingleQuotedEncoding() throws Exception {
        // Single quotes and an extra standalone attribute in the declaration must still give XML.
        assertEquals(DocumentType.XML, detect("<?xml version='1.0' encoding='UTF-8' standalone=\"yes\"?><a/>"));
    }

    @Test
    public void unknownContent() throws Exception {
        assertEquals(DocumentType.UNKNOWN, detect("just some words"));
    }

    @Test
    public void regexCheckFindsPatternInTheHead() throws Exception {
        MagicDocumentTypeDetector d = new MagicDocumentTypeDetector();
        // Combines the string pattern with a regular expression that requires From: at the start
        // and Subject: later; the second sample has both words but not in that order, and gets
        // UNKNOWN.
        d.addCheck(DocumentType.TEXT, "From:", 0, false, false, null, "^From: .*\\bSubject: ", null);
        assertEquals(DocumentType.TEXT, d.getDocumentType("From: a@b Subject: hi\n\nbody".getBytes("ISO-8859-1")));
        assertEquals(DocumentType.UNKNOWN, d.getDocumentType("Subject: hi From: a@b".getBytes("ISO-8859-1")));
    }
}
