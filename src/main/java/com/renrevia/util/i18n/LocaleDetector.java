/*
 * A contract for detecting the locale of a file, a stream, raw text or an XML node. The file,
 * stream and node variants take a threshold string, and every variant reports failure as
 * I18NException.
 */
package com.renrevia.util.i18n;

import com.renrevia.content.DocumentType;
import com.renrevia.util.xml.Node;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public interface LocaleDetector
{       
    Locale detectFileLocale(File f, DocumentType type, String encoding, String threshold) throws I18NException;
    Locale detectStreamLocale(InputStream is, DocumentType type, String encoding, String threshold) throws I18NException;
    Locale detectRawTextLocale(String text, String encoding) throws I18NException;
    Locale detectIQXMLNodeLocale(Node node, String threshold) throws I18NException;
}
