/*
 * Maps a document's type to one of a fixed set of icons, which are loaded once from bundled images
 * when the class initializes. getIcon for a Document reads its type and passes it to the
 * DocumentType overload, which tests the known types in turn and falls back to the plain icon.
 */
package com.renrevia.browser;

import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;

import javax.swing.ImageIcon;

public class DocumentIcons {
	/**
	 * Each icon is loaded through the BrowserIcons class from an absolute classpath path.
	 */
	public static final ImageIcon DOCUMENT_PLAIN_ICON = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/doc/default.gif"));
	public static final ImageIcon DOCUMENT_PDF_ICON = new ImageIcon(BrowserIcons.class.getResource(
	    "/com/renrevia/browser/images/doc/pdf.gif"));
	public static final ImageIcon DOCUMENT_TEXT_ICON = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/doc/textAlternate.gif"));
	public static final ImageIcon DOCUMENT_HTML_ICON = new ImageIcon(BrowserIcons.class.getResource(
	    "/com/renrevia/browser/images/doc/html.gif"));
	public static final ImageIcon DOCUMENT_XML_ICON = new ImageIcon(BrowserIcons.class.getResource(
	    "/com/renrevia/browser/images/doc/xmlObject.gif"));
	public static final ImageIcon DOCUMENT_UNKNOWN_ICON = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/doc/unknown.gif"));
	public static final ImageIcon DOCUMENT_WORD_ICON = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/doc/msword.gif"));
    public static final ImageIcon DOCUMENT_EXCEL_ICON = new ImageIcon(BrowserIcons.class.getResource(
        "/com/renrevia/browser/images/doc/msexcel.gif"));
    public static final ImageIcon DOCUMENT_POWERPOINT_ICON = new ImageIcon(BrowserIcons.class.getResource(
        "/com/renrevia/browser/images/doc/mspowerpoint.gif"));
    public static final ImageIcon DOCUMENT_OPENOFFICE_DOCUMENT_ICON = new ImageIcon(BrowserIcons.class.getResource(
        "/com/renrevia/browser/images/doc/openofficedocument.gif"));
    public static final ImageIcon DOCUMENT_OPENOFFICE_SPREADSHEET_ICON = new ImageIcon(BrowserIcons.class.getResource(
        "/com/renrevia/browser/images/doc/openofficespreadsheet.gif"));
    public static final ImageIcon DOCUMENT_OPENOFFICE_PRESENTATION_ICON = new ImageIcon(BrowserIcons.class.getResource(
        "/com/renrevia/browser/images/doc/openofficepresentation.gif"));
	
	public static ImageIcon getIcon(Document doc) {
		// A null doc throws NullPointerException here; otherwise its type goes straight to the
		// overload below.
		return getIcon(doc.getDocType());		
	}
	
	public static ImageIcon getIcon(DocumentType docType) {
		// Comparisons call equals on the argument, so a null docType throws instead of reaching
		// the plain-icon fallback.
		if (docType.equals(DocumentType.HTML)) {
			return DOCUMENT_HTML_ICON;
		} else if (docType.equals(DocumentType.PDF)) {
			return DOCUMENT_PDF_ICON;
		} else if (docType.equals(DocumentType.TEXT)) {
			return DOCUMENT_TEXT_ICON;
		} else if (docType.equals(DocumentType.XML)) {
			return DOCUMENT_XML_ICON;
		} else if (docType.equals(DocumentType.DTDXML)) {
			// DTDXML shares the XML icon, so both XML variants look the same in the browser.
			return DOCUMENT_XML_ICON;
		} else if (docType.equals(DocumentType.UNKNOWN)) {
				// UNKNOWN gets its own icon, distinct from the plain icon used for any type not
				// tested here.
				return DOCUMENT_UNKNOWN_ICON;
		} else if (docType.equals(DocumentType.MS_WORD)) {
			return DOCUMENT_WORD_ICON;
        } else if (docType.equals(DocumentType.MS_EXCEL)) {
            return DOCUMENT_EXCEL_ICON;
        } else if (docType.equals(DocumentType.MS_POWERPOINT)) {
            return DOCUMENT_POWERPOINT_ICON;
        } else if (docType.equals(DocumentType.OPEN_OFFICE_DOCUMENT)) {
            return DOCUMENT_OPENOFFICE_DOCUMENT_ICON;
        } else if (docType.equals(DocumentType.OPEN_OFFICE_SPREADSHEET)) {
            return DOCUMENT_OPENOFFICE_SPREADSHEET_ICON;
        } else if (docType.equals(DocumentType.OPEN_OFFICE_PRESENTATION)) {
            return DOCUMENT_OPENOFFICE_PRESENTATION_ICON;            
		} else {
			// Any type not matched above gets the plain document icon.
			return DOCUMENT_PLAIN_ICON;
		} 
	}	
}
