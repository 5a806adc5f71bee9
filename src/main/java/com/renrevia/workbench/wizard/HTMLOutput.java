package com.renrevia.workbench.wizard;

import com.renrevia.infra.gateway.CustomResolver;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms GIML answers to HTML.
 * <p>
 * There are three HTML pages that derive from GIML -- one for an answer result, one for an answer
 * set, and one for an answer set for facet search. Each is transformed from GIML by a different XSL
 * stylesheet.
 * 
 */
public class HTMLOutput {
  private static Object sLock = new Object(); // Makes sure only one process at a time is initializing the
  // XSL Templates
  private static Templates sAnswerTemplate = null; // Compiled XSL stylesheet for an answer result
  private static Templates sResponseTemplate = null; // Compiled XSL stylesheet for an answer set
  private static Templates sFacetResponseTemplate = null; // Compiled XSL stylesheet for an answer set for
                                                          // facet search
  private static boolean sCacheXSL = true;

  // =============================================================
  // PRIVATE METHODS

  /**
   * Compiles the XSL stylesheets if they have not been compiled yet, or every time when caching of the
   * stylesheets is turned off.
   */
  // -------------------------------------------------------------------------------
  private static void clinit() throws TransformerException {
    // The lock keeps two callers from compiling at once and from reading a half-built set, since
    // only sAnswerTemplate is checked before all three are assigned.
    synchronized (sLock) {
      // With caching off, all three stylesheets are recompiled on every call, so edits to the XSL
      // files show up on the next transform without a restart.
      if ((sAnswerTemplate == null) || (!sCacheXSL)) {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        CustomResolver resolver = new CustomResolver();
        sAnswerTemplate = tFactory.newTemplates(resolver.resolve("regression/answer.xsl", ""));
        sResponseTemplate = tFactory.newTemplates(resolver.resolve("regression/main.xsl", ""));
        sFacetResponseTemplate = tFactory.newTemplates(resolver.resolve("regression/facet_main.xsl", ""));
      }
    }
  }

  static void setCacheXSL(boolean pCacheXSL) {
    System.err.println("wizard.HTMLOutput.setCacheXSL() = " + pCacheXSL);
    // Takes effect on the next transform call; templates already compiled are kept until then.
    sCacheXSL = pCacheXSL;
  }

  static boolean getCacheXSL() {
    return sCacheXSL;
  }

  /**
   * Convert a GIML document into HTML.
   * 
   * @param pGIML the GIML document
   * @param pPrintWriter receives the HTML; closed when done
   * @param pFullPage true for an answer set page, false for a single answer result
   * @param pFacets true to use the facet search stylesheet for a full page
   * @return Object with HTML in it.
   */
  public static StreamResult transform(String pGIML, PrintWriter pPrintWriter, boolean pFullPage,
      boolean pFacets) throws TransformerException {
    // Must run before any template is used; it is the only place the templates are assigned.
    clinit();
    StreamResult result = new StreamResult(pPrintWriter);
    Transformer tTransformer;

    // pFacets is only consulted for full pages; a single answer result always uses the answer
    // stylesheet.
    if (pFullPage)
      tTransformer = (pFacets ? sFacetResponseTemplate.newTransformer() : sResponseTemplate.newTransformer());
    else
      tTransformer = sAnswerTemplate.newTransformer();
    // A new Transformer per call, because a Transformer is not meant to be shared across threads,
    // while the compiled Templates are.
    tTransformer.transform(new StreamSource(new StringReader(pGIML)), result);
    // The writer is closed here, so the caller must not write to it afterwards; the returned
    // result wraps a closed writer.
    pPrintWriter.close();
    return result;
  }
} // Class
