package com.renrevia.content;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a generic class which is used to conditionally apply a set of attributes
 * to a document.
 */
public class DocumentAttributeSelector
  implements IContentLogConstants, IContentConfigConstants {

  static {
    String s = "$Id: DocumentAttributeSelector.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
  }

  protected List attributes;
  protected MinTerm mt;

  public DocumentAttributeSelector(List attributes, MinTerm mt) {
    this.attributes = attributes;
    this.mt = mt;
  }

  /**
   * Applies the given list of attributes to the submitted Document if all
   * the conditions as represented in the MinTerm were satisfied.
   *
   * @param doc The Document that to select attributes from
   * @return true if all of the conditions were met, false otherwise.
   */
  public boolean apply(Document doc) {
    // Attributes are added only when the MinTerm accepts the document, and in list order. The
    // result is returned whether or not anything was added.
    boolean rc = mt.execute(doc);
    if(rc) {
      Log log = Execution.context().log();
      Iterator it = attributes.iterator();
      while(it.hasNext()) {
        DocumentAttribute attr = (DocumentAttribute)it.next();
        // Each added attribute is logged at level 3.
        log.event(LOG_INFORMATION, "ADDING_ATTRIBUTE", attr);
        doc.addAttribute(attr);
      }
    }
    return rc;
  }

  public static class Test
    extends RenreviaTestCase {

    public Test(String name) {
      super(name);
    }

    public static void main(String[] args) throws Exception {
      testDocAttrSelector();
      System.out.println("ok");
    }

    /**
     * The document starts with one permanent attribute. Two attributes are added, making 3, and
     * clearing the non-permanent ones leaves only the permanent one.
     */
    public static void testDocAttrSelector() {
      String PERMANENT_ATTR = "permanent attribute";
      String ATTR10 = "attrs10";
      String ATTR11 = "attrs11";
      Document doc = new Document(new CollectionInfo("test"), 0);
      doc.addAttribute(new DocumentAttribute(PERMANENT_ATTR, true));

      ArrayList attrs = new ArrayList();
      attrs.add(new DocumentAttribute(ATTR10));
      attrs.add(new DocumentAttribute(ATTR11));

      // A term that is always true, so apply() always adds the attributes.
      MinTerm mt = MinTerm.Test.trueTerm();

      DocumentAttributeSelector sdas = new DocumentAttributeSelector(attrs, mt);

      assertTrue(!doc.hasAttribute(new DocumentAttribute(ATTR10)));

      sdas.apply(doc);
      assertTrue(doc.getAttributes().size() == 3);
      assertTrue(doc.hasAttribute(new DocumentAttribute(ATTR10)));
      assertTrue(doc.hasAttribute(new DocumentAttribute(ATTR11)));

      doc.clearNonPermanentAttributes();
      assertTrue(doc.getAttributes().size() == 1);
      assertTrue(!doc.hasAttribute(new DocumentAttribute(ATTR10)));
      assertTrue(doc.hasAttribute(new DocumentAttribute(PERMANENT_ATTR)));
    }
  }
}
