/*
 * Serializable holder for the DataComponent entries to fetch for a document.
 */
package com.renrevia.content;

import java.io.Serializable;

public class DocumentFetchProfile
    implements Serializable {

  static {
    String s = "$Id: DocumentFetchProfile.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
  }

  protected DataComponent[] fetchComponents;
  /**
   * Public, static and not final, so other code can reassign it; it starts with zero components.
   */
  public static DocumentFetchProfile defaultProfile =
      new DocumentFetchProfile(new DataComponent[0]);

  public DocumentFetchProfile(DataComponent[] components) {
    // The array is kept as given, and the getter returns that same array.
    fetchComponents = components;
  }

  public DocumentFetchProfile(DataComponent dc) {
    this(new DataComponent[] {
         dc});
  }

  public DataComponent[] getFetchComponents() {
    return fetchComponents;
  }
}
