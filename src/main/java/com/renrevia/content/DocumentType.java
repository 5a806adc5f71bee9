package com.renrevia.content;

import com.renrevia.util.IQEnum;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a specific type for a document that will be in the content store or
 * index.  The list of <code>DocumentType</code> objects can be extended by an
 * optional <code>CustomDocumentType</code> class.
 */
public class DocumentType extends IQEnum {

  static {
    String rc = new String("$Id: DocumentType.java 61689 2014-06-12 06:20:52Z dev.two@vendor.example $"); 
  }

  static final private long serialVersionUID = 8100L;
  
  private boolean isBinary = false;
  private String facetDescription; // facet selection label to render in UI
  private boolean facetEnabled = true; // public facets that can be selected in UI 
  private boolean createFacet = true; // not shown in UI as choices but is a valid enum of possible types.
  private List documentTypesAssociated; // names of the document types grouped under this type
  
  /**
   * Each constant is registered with IQEnum when the class loads, so ids follow declaration order.
   * Reordering these lines changes the ids that decode(int) maps to.
   */
  public static transient DocumentType UNKNOWN                  = add("UNKNOWN", true, true, true,"OTHER", 
                                                                      Arrays.asList( new String[] { "UNKNOWN"}));
  public static transient DocumentType HTML                     = add("HTML", false, true, true,null, 
                                                                     Arrays.asList(new String[] {"HTML"}));
  public static transient DocumentType PDF                      = add("PDF", true, true, true,null, 
                                                                      Arrays.asList(new String[] { "PDF"}));
  public static transient DocumentType MS_WORD                  = add("MS-WORD", true, false, false,null, 
                                                                      Arrays.asList(new String[] { "MS-WORD"}));
  public static transient DocumentType MS_EXCEL                 = add("MS-EXCEL", true, false, false,null, 
                                                                      Arrays.asList(new String[] { "MS-EXCEL"}));
  public static transient DocumentType MS_POWERPOINT            = add("MS-POWERPOINT", true, false, false,null, 
                                                                       Arrays.asList(new String[] { "MS-POWERPOINT"}));
  public static transient DocumentType NEWS                     = add("NEWS", false, false, false,null, 
                                                                      Arrays.asList(new String[] { "NEWS"}));
  public static transient DocumentType TEXT                     = add("TEXT", false, true, true,null, 
                                                                      Arrays.asList(new String[] { "TEXT"}));
  public static transient DocumentType XML                      = add("XML", false, true, true,null, 
                                                                      Arrays.asList(new String[] { "XML"}));
  public static transient DocumentType DTDXML                   = add("IQXML", false, false, true,null, 
                                                                           Arrays.asList(new String[] { "IQXML"}));
  public static transient DocumentType RTF                      = add("RTF", true, false, false,null, 
                                                                      Arrays.asList(new String[] { "RTF"}));
  public static transient DocumentType NEWS_HTML                = add("NEWS-HTML", false, false, false,null,
                                                                      Arrays.asList(new String[] { "NEWS-HTML"}));
  /**
   * CMS-XML groups both CMS formats under the "ARTICLES" facet label.
   */
  public static transient DocumentType CMS_XML                  = add("CMS-XML", false, true, true,"ARTICLES",
                                                                      Arrays.asList(new String[] { "CMS-XML", "CMS-HTML"}));
  /**
   * CMS-HTML is neither facet-enabled nor creates a facet, and its associated list names CMS-XML,
   * not itself.
   */
  public static transient DocumentType CMS_HTML                 = add("CMS-HTML", false, false, false,"ARTICLES",
                                                                      Arrays.asList( new String[] { "CMS-XML"}));
  public static transient DocumentType FLEXIONDOC_XML           = add("FLEXIONDOC-XML", false, false, false,null,
                                                                      Arrays.asList( new String[] { "FLEXIONDOC-XML"}));
  // public facet not exposed by default
  public static transient DocumentType PDF_SECONDARY            = add("PDF-SECONDARY", false, false, false,null,
                                                                       Arrays.asList( new String[] { "PDF-SECONDARY"}));
  public static transient DocumentType OPEN_OFFICE_DOCUMENT     = add("OPEN-OFFICE-DOCUMENT", true, false, false,null, 
                                                                      Arrays.asList(new String[] {"OPEN-OFFICE-DOCUMENT"}));  
  public static transient DocumentType OPEN_OFFICE_SPREADSHEET  = add("OPEN-OFFICE-SPREADSHEET", true, false, false,null, 
                                                                      Arrays.asList(new String[] {"OPEN-OFFICE-SPREADSHEET"}));  
  public static transient DocumentType OPEN_OFFICE_PRESENTATION = add("OPEN-OFFICE-PRESENTATION", true, false, false,null, 
                                                                      Arrays.asList(new String[] {"OPEN-OFFICE-PRESENTATION"}));
  /**
   * The grouping types are not binary. They stand for the listed formats under one facet label.
   */
  public static transient DocumentType DOCUMENT  = add("DOCUMENT", false, true, true,"DOCUMENT", 
                                                                      Arrays.asList(new String[] {"MS-WORD", "OPEN-OFFICE-DOCUMENT", "RTF"}));
  public static transient DocumentType SPREADSHEET = add("SPREADSHEET", false, true, true,"SPREADSHEET", 
                                                                      Arrays.asList(new String[] {"MS-EXCEL", "OPEN-OFFICE-SPREADSHEET"}));
  public static transient DocumentType PRESENTATION = add("PRESENTATION", false, true, true,"PRESENTATION", 
                                                                      Arrays.asList(new String[] {"MS-POWERPOINT", "OPEN-OFFICE-PRESENTATION"}));
  static {
    try {
      // This loads an optional extension class whose own static setup can register more types. It
      // runs after the built-in constants, so the extra types get later ids.
      Class.forName("com.renrevia.content.CustomDocumentType");
    }
    catch(ClassNotFoundException ex) {
      // no custom document types defined
    }
  }  

  /**
  *  Registers a document type.
  *  @param flag is this document type binary
  *  @param strFacetDescription is the description of document type in documentType facet to be used in UI.
  */
  public static DocumentType add(String name, boolean flag, boolean facetEnabledFlag, boolean createFacetFlag, String strFacetDescription, List documentTypesAssociated) {
    // IQEnum.add gives the instance its name and id. The fields below then overwrite whatever an
    // earlier add under the same name left.
    DocumentType rc = (DocumentType)IQEnum.add(DocumentType.class, name);
    rc.isBinary = flag;
    rc.facetEnabled = facetEnabledFlag;
    rc.createFacet = createFacetFlag;
    // With no label given, the type's own name is shown in the facet.
    if(strFacetDescription==null) //settle with default case
      rc.facetDescription = name;
    else
      rc.facetDescription = strFacetDescription;
    // With no list given, the type stands for itself only.
    if(documentTypesAssociated==null) //settle with default case
        rc.documentTypesAssociated = Arrays.asList(new String[] {name});
    else
        rc.documentTypesAssociated = documentTypesAssociated;

    return(rc);
  }
  
  public List getDocumentTypesAssociated(){
    return documentTypesAssociated;
  }
  
  public void setDocumentTypesAssociated( List documentTypesAssociated ){
    this.documentTypesAssociated = documentTypesAssociated;
  }
  
  /**
  * Returns whether or not the document type is binary.
  * @return <code>true</code> if the document type is binary, <code>false</code> otherwise.
  */
  public boolean isBinary() {
    return(isBinary);
  }
  
  public String getFacetDescription() {
    return(facetDescription);
  }

  public boolean isFacetEnabled() {
    return(facetEnabled);
  }
  
  public boolean isCreateFacet() {
    return(createFacet);
  }

  @Override
  public String toString() {
    return name;
  }
  
  /**
  * Static method to convert an integer index into an instance of this 
  * class.
  * @param id the id to convert 
  * @return the corresponding instance of DocumentType
  */
  public static DocumentType decode(int id) {
    return (DocumentType)IQEnum.decode(DocumentType.class, id);	
  }

  /**
  * Static method to convert a string into an instance of this class
  * @param name the string name of the enum
  * @return the corresponding instance of DocumentType
  */
  public static DocumentType decode(String name) {
    return (DocumentType)IQEnum.decode(DocumentType.class, name);
  }

  /**
   * Returns a list of defined DocumentType instances.
   * @return the list of defined DocumentType instances
   */
  public static List getInstances() {
    return IQEnum.getInstances(DocumentType.class);
  }
  
  /**
   * Get the Document type instances as a List, sorted according to
   * their name. Additionally, make sure that the
   * UNKNOWN Document type is always last in the list of document type
   * instances.
   */
  public static List getDocumentTypeInstances() {
    // The list from IQEnum is sorted and changed in place, so this relies on getInstances
    // returning a list that can be modified.
    final List<DocumentType> types = (List<DocumentType>)DocumentType.getInstances();
    Collections.sort(types, new Comparator<DocumentType>() {
        @Override
        public int compare(DocumentType o1, DocumentType o2) {
          return o1.getName().compareTo(o2.getName());
        }
    });
    // Make sure that the UNKNOWN document type is always last
    if (types.contains(DocumentType.UNKNOWN)) types.remove(DocumentType.UNKNOWN);
    // Example: sorting HTML, PDF and UNKNOWN yields HTML, PDF, UNKNOWN. A type added after UNKNOWN
    // but named later in sort order still sorts ahead of it.
    types.add(DocumentType.UNKNOWN);
    return types;
  }

  /**
* A tester for com.renrevia.content.DocumentType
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
    Test t = new Test("command line");
    t.testDocumentType();
    System.out.println("ok");
  }

    /**
    * Unit Test.
    */
  public void testDocumentType() {

    // These calls reuse names the class already registered. The id asserts below assume each add
    // returns an instance whose id grows with call order.
    IQEnum a = DocumentType.add("UNKNOWN", true, true,true,null, 
                                                       Arrays.asList(new String[] {"UNKNOWN"}));
    IQEnum b = DocumentType.add("HTML", false, true,true,null, 
                                                       Arrays.asList(new String[] {"HTML"}));
    
    IQEnum c = DocumentType.add("PDF", true, true,true,null, 
                                              Arrays.asList(new String[] {"PDF"}));
    IQEnum d = DocumentType.add("MS-WORD", true, true,true,"DOCUMENT", 
                                                       Arrays.asList(new String[] {"MS-WORD", "OPEN_OFFICE_DOCUMENT"}));

    IQEnum e = DocumentType.add("MS-EXCEL", true, true,true,"SPREADSHEET", 
                                                       Arrays.asList(new String[] {"MS-EXCEL", "OPEN-OFFICE-SPREADSHEET"}));

    IQEnum f = DocumentType.add("MS-POWERPOINT", true, true,true,"PRESENTATION", 
                                                       Arrays.asList(new String[] {"MS-POWERPOINT", "OPEN-OFFICE-PRESENTATION"}));

    IQEnum g = DocumentType.add("NEWS", false, false,false,null, 
                                                       Arrays.asList(new String[] {"NEWS"}));    

    IQEnum h = DocumentType.add("TEXT", false, true,true,null, 
                                                       Arrays.asList(new String[] {"TEXT"}));

    IQEnum i = DocumentType.add("XML", false, true,true,null, 
                                                       Arrays.asList(new String[] {"XML"}));

    // Here CMS-XML is given only itself as its associated list, replacing the group set by the
    // constant.
    IQEnum j = DocumentType.add("CMS-XML", false, true,true,null, 
                                                       Arrays.asList(new String[] {"CMS-XML"}));
    
    IQEnum k = DocumentType.add("OPEN-OFFICE-DOCUMENT", true, true,true,"DOCUMENT", 
                                                       Arrays.asList(new String[] {"MS-WORD"}));
    
    IQEnum l = DocumentType.add("OPEN-OFFICE-SPREADSHEET", true, true,true,"SPREADSHEET", 
                                                       Arrays.asList(new String[] {"MS-EXCEL"}));
    
    IQEnum m = DocumentType.add("OPEN-OFFICE-PRESENTATION", true, true,true,"PRESENTATION", 
                                                       Arrays.asList(new String[] {"MS-POWERPOINT"}));
        
    assertTrue(a.getId() < b.getId());
    assertTrue(b.getId() < c.getId());
    assertTrue(c.getId() < d.getId());
    assertTrue(d.getId() < e.getId());
    assertTrue(e.getId() < f.getId());
    
    assertTrue(f.getId() < g.getId());
    assertTrue(g.getId() < h.getId());
    assertTrue(h.getId() < i.getId());
    assertTrue(i.getId() < j.getId());
    assertTrue(j.getId() < k.getId());
    assertTrue(k.getId() < l.getId());
    assertTrue(l.getId() < m.getId());
        
    assertTrue(DocumentType.decode(a.getId()) == a);
    assertTrue(DocumentType.decode(b.getId()) == b);
    assertTrue(DocumentType.decode(c.getId()) == c);
    assertTrue(DocumentType.decode(d.getId()) == d);
    assertTrue(DocumentType.decode(e.getId()) == e);
    assertTrue(DocumentType.decode(f.getId()) == f);
    assertTrue(DocumentType.decode(g.getId()) == g);
    assertTrue(DocumentType.decode(h.getId()) == h);
    assertTrue(DocumentType.decode(i.getId()) == i);
    // This compares j with the instance that its own id decodes to.
    assertTrue(DocumentType.decode(j.getId()) == j);
    assertTrue(DocumentType.decode(k.getId()) == k);
    assertTrue(DocumentType.decode(l.getId()) == l);
    assertTrue(DocumentType.decode(m.getId()) == m);

    assertTrue(DocumentType.decode(a.getName()) == a);
    assertTrue(DocumentType.decode(b.getName()) == b);
    assertTrue(DocumentType.decode(c.getName()) == c);
    assertTrue(DocumentType.decode(d.getName()) == d);
    assertTrue(DocumentType.decode(e.getName()) == e);
    assertTrue(DocumentType.decode(f.getName()) == f);
    assertTrue(DocumentType.decode(g.getName()) == g);
    assertTrue(DocumentType.decode(h.getName()) == h);
    assertTrue(DocumentType.decode(i.getName()) == i);
    assertTrue(DocumentType.decode(j.getName()) == j);
    assertTrue(DocumentType.decode(k.getName()) == k);
    assertTrue(DocumentType.decode(l.getName()) == l);
    assertTrue(DocumentType.decode(m.getName()) == m);

    assertEquals((DocumentType.decode(a.getName())).isBinary(), true);
    assertEquals((DocumentType.decode(b.getName())).isBinary(), false);
    
    // At least the twenty-two constants the class declares are expected. An optional custom class
    // may register more.
    assertTrue(DocumentType.getInstances().size() >= 22);
  }
  
}

}
