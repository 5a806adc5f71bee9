/*
 * Base for document predicates: subclasses implement accept, and each filter is named after its
 * runtime class.
 */
package com.renrevia.content;

public abstract class DocumentFilter {
  static {
  String s = "$Id: DocumentFilter.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
}

public static DocumentFilter acceptAll = new DocumentFilter() {
  public boolean accept(Document doc) {
    return true;
  }
};

protected String name;

public DocumentFilter() {
  // getClass yields the concrete subclass, so acceptAll is named after its anonymous class.
  this.name = this.getClass().getName();
}

public String getName() {
  return name;
}

abstract public boolean accept(Document doc);

}
