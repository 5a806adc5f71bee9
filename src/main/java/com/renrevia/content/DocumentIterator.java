package com.renrevia.content;

import java.util.Iterator;

/**
 * Provides an iterator for walking documents from a <code>DocumentStore</code>.
 */
public interface DocumentIterator extends Iterator {

  /**
   * Returns the next {@link Document} representation in the content store.
   * @return the next document representation in the content store.
   * @throws ContentStoreException when there is a problem building the document.
   */
  public Document nextDocument() throws ContentStoreException;
  
}
