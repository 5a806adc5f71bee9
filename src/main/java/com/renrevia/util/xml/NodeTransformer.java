/*
 * Applies an XSLT stylesheet to XML input and writes the result to a Writer. The stylesheet is
 * compiled once into a Templates object at construction. Each transform call then creates its own
 * Transformer from it, sets the caller's parameters and reads input from either an InputStream or
 * a Reader. Configuration and transformation failures surface as NodeTransformerException.
 */
package com.renrevia.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * NodeTransformer uses XSLT to transform the xml
 * into a different format, text or xml.
 *
 */
public class NodeTransformer {
static {
  new String("$Id: NodeTransformer.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
}

private Templates templates;

  /**
   * Create a new NodeTransformer.
   */
  public NodeTransformer(InputStream templateInputStream)
    throws NodeTransformerException
  {
    try {
      // Compiling here makes a bad stylesheet fail at construction rather than on the first
      // transform.
      templates =
        TransformerFactory.newInstance().
          newTemplates(new StreamSource(templateInputStream));
    } catch (TransformerConfigurationException tce) {
      throw new NodeTransformerException(tce);
    }
  }

  public NodeTransformer(Reader templateReader)
    throws NodeTransformerException
  {
    try {
      templates =
        TransformerFactory.newInstance().
          newTemplates(new StreamSource(templateReader));
    } catch (TransformerConfigurationException tce) {
      throw new NodeTransformerException(tce);
    }
  }


  public void transform (InputStream input, Map params, Writer writer)
    throws NodeTransformerException
  {
    try {
      // A new Transformer per call keeps parameters set for one call from carrying over into the
      // next.
      Transformer transformer = templates.newTransformer();
      // params must be non-null, and every key must be a String or the cast throws
      // ClassCastException; values are handed to the stylesheet as given.
      Iterator it = params.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry)it.next();
        transformer.setParameter((String)e.getKey(), e.getValue());
      }
      // Output goes straight to the caller's writer, which this method leaves open.
      transformer.transform(new StreamSource(input), new StreamResult(writer));
    } catch (TransformerException te) {
      throw new NodeTransformerException(te);
    }
  }

  public void transform (Reader reader, Map params, Writer writer)
    throws NodeTransformerException
  {
    try {
      Transformer transformer = templates.newTransformer();
      Iterator it = params.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry e = (Map.Entry)it.next();
        transformer.setParameter((String)e.getKey(), e.getValue());
      }
      transformer.transform(new StreamSource(reader), new StreamResult(writer));
    } catch (TransformerException te) {
      throw new NodeTransformerException(te);
    }
  }

  public static void main(String[] args) {
    // Expects exactly a stylesheet path, an input path and an output path, and runs with no
    // parameters; any failure is printed rather than thrown.
    if (args.length != 3) {
      System.err.println("Usage NodeTransformer xsl-template input-file output-file");
      return;
    }

    try {
      FileInputStream  ft = new FileInputStream(new File(args[0]));
      NodeTransformer nt = new NodeTransformer(ft);
      FileInputStream fis = new FileInputStream(new File(args[1]));
      FileWriter fw = new FileWriter(new File(args[2]));
      HashMap map = new HashMap();
      nt.transform(fis,map,fw);
      fw.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
