package com.renrevia.content;

/**
 * Represents the standard implementation for determining the <code>DocumentType</code>
 * for a given <code>Document</code>.
 */
public interface DocumentTypeDetector {

  /**
   * Returns the <code>DocumentType</code> for the provided <code>Document</code> object instance.
   * @param doc the <code>Document</code> to get the <code>DocumentType</code> for.
   * @return the <code>DocumentType</code> for the given document.
   */
  public DocumentType getDocumentType(Document doc);
  
}
