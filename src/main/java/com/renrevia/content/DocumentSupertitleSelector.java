package com.renrevia.content;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Selects the supertitles that are to be associated with a <code>Document</code>
 */
public class DocumentSupertitleSelector implements IContentLogConstants,
                                                   IContentConfigConstants {

  static {
    String rc = new String("$Id: DocumentSupertitleSelector.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $"); 
  }
  
  /** The list of supertitles that should be assigned to documents. */
  protected java.util.List superTitles;
  /** The <code>MinTerm</code> expression that determines if the supertitles should be assigned. */
  protected MinTerm mt;

  /**
   * Creates a new <code>DocumentSupertitleSelector</code>, which will assign the given
   * list of supertitles to <code>Document</code>s that evaluate to <code>true</code>
   * in the provided expression.
   * @param superTitles the list of supertitles to apply to <code>Document</code> objects.
   * @param mt the <code>MinTerm</code> expression that determines whether the supertitles
   * will be applied to a <code>Document</code> or not.
   */
  public DocumentSupertitleSelector(java.util.List superTitles, MinTerm mt) {
    this.superTitles = superTitles;
    this.mt = mt;
  }

  /**
   * Evaluates the <code>MinTerm</code> expression associated with this selector.  If the
   * expression evaluates to <code>true</code>, the list of associated supertitles are 
   * added to the <code>Document</code>.
   * @return the result of the expression.
   */
  public boolean apply(Document doc) {
    // The supertitles are added only when the expression holds. The return value lets callers tell
    // whether anything was assigned.
    boolean rc = mt.execute(doc);

    if(rc) {
      Log log = Execution.context().log();
      // Titles are added in list order. An empty list makes a true expression change nothing.
      java.util.Iterator it = superTitles.iterator();
      while(it.hasNext()) {
        String superTitle = (String)it.next();
        log.event(LOG_INFORMATION, "ADDING_SUPERTITLE", superTitle);
        // Titles the document already has are passed to addSupertitle again, so duplicate handling
        // rests with Document.
        doc.addSupertitle(superTitle);
      }
    }

    return(rc);
  }

  
  /**
* A tester for com.renrevia.content.DocumentSupertitleSelector
*/
public static class Test extends RenreviaTestCase {
  /**
  * Constructor
  *
  * @param name the name of the test
  */
  public Test(String name) {
    super(name);
  }

  /**
  * Main test runner
  *
  * @param args command line arguments
  */
  public static void main(String [] args) throws Exception {
    testDocSupertitleSelector();
    System.out.println("ok");
  }

    /**
    * Unit Test.
    */
  public static void testDocSupertitleSelector() {

    String SUPERTITLE_1 = "super title 1";
    String SUPERTITLE_2 = "super title 2";
    String SUPERTITLE_3 = "super title 3";

    // The document starts with one supertitle, so the selector must add to the existing ones
    // rather than replace them.
    Document doc = new Document(new CollectionInfo("test"), 0);

    doc.addSupertitle(SUPERTITLE_1);

    java.util.ArrayList superTitles = new java.util.ArrayList();
    superTitles.add(SUPERTITLE_2);
    superTitles.add(SUPERTITLE_3);

    // An always-true term makes apply add every listed title.
    MinTerm mt = MinTerm.Test.trueTerm();

    DocumentSupertitleSelector sdas = new DocumentSupertitleSelector(superTitles, mt);
  
    // check that we do not yet have super title 2
    assertTrue(!doc.hasSupertitle(SUPERTITLE_2));

    // apply the superTitles
    sdas.apply(doc);

    // we should have all 3 supertitles
    assertTrue(doc.getSupertitles().size() == 3);
    assertTrue(doc.hasSupertitle(SUPERTITLE_1));
    assertTrue(doc.hasSupertitle(SUPERTITLE_2));
    assertTrue(doc.hasSupertitle(SUPERTITLE_3));

    // clear the existing supertitles
    doc.clearSupertitles();

    // After clearing, titles 1, 2 and 3 are all expected gone.
    assertTrue(doc.getSupertitles().size() == 0);
    assertTrue(!doc.hasSupertitle(SUPERTITLE_1));
    assertTrue(!doc.hasSupertitle(SUPERTITLE_2));
    assertTrue(!doc.hasSupertitle(SUPERTITLE_3));
  }
  
}

}
