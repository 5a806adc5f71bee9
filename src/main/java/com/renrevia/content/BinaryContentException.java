package com.renrevia.content;

/**
 * Thrown when an attempt is made to retrieve binary content from a document when
 * no value exists.
 * This is analogous to the following code:
 * <code><pre>
 *   document.getBinary( documentType ).getContent( );
 * </pre></code>
 *
 */
public class BinaryContentException extends ContentStoreException {
    static {
        new String("$Id: BinaryContentException.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
    }

    private static final long serialVersionUID = 8100L;

  /**
   * Attempt to retrieve the binary content from a <code>Document</code> failed.
   *
   * @param doc the document.
   * @param dt document type.
   */
  protected BinaryContentException( Document doc, DocumentType dt ) {
    // The document and type are passed as message arguments for the "BINARY_CONTENT_EXCEPTION"
    // message key, in that order.
    super( "BINARY_CONTENT_EXCEPTION", new Object[] { doc, dt } );
  }
}
