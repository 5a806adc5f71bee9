package com.renrevia.workbench.xml;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/** 
 * Applies an XSL stylesheet to an XML document to create a document of
 * resulting XML text. The document to transform is represented as a
 * Reader. The stylesheet is also represented as a Reader. 
 */

public class XMLTransform {

	static Document document;



	/** This method performs the transformation. It returns the result as
	 * a String.
	 * @param xml The Reader for XML data.
	 * @param xsl The Reader for XSL stylesheet.
	 * @return String. Will return empty string on failure.
	 */

	public static String transform( Reader xml, Reader xsl ) {
		// Any failure, from a bad stylesheet to a parse error, is printed and reported as an empty
		// string, so callers cannot tell failure from an empty result.
		try {
			TransformerFactory tFactory =
					TransformerFactory.newInstance();
			// The stylesheet is compiled once per call; nothing is cached between calls.
			StreamSource stylesource = new StreamSource( xsl );
			Transformer transformer = tFactory.newTransformer( stylesource );
			StringWriter sw = new StringWriter();
			StreamSource xmlsource = new StreamSource( xml );
			transformer.transform( xmlsource, new StreamResult( sw ) );
			// The whole result is held in memory as one string.
			return sw.getBuffer().toString();    
		} catch ( Exception e ) {
			e.printStackTrace();
			return "";
		}
	}



	/** 
	 * This main method can be executed by typing:
	 * java XMLTransform xmlFile.xml xsltFile.xsl 
	 */

	public static void main( String[] args ) throws Exception {
		// Expects two arguments, the XML file then the stylesheet; fewer throws
		// ArrayIndexOutOfBoundsException. The readers use the platform default encoding and are
		// never closed.
		File datafile = new File( args[0] );
		File stylesheet = new File( args[1] );
		System.out.println( XMLTransform.transform(
				new FileReader( datafile ), new FileReader( stylesheet ) ) );
	}

}
