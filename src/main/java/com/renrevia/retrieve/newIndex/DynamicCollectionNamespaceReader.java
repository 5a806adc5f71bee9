/*
 * Subclass of CollectionNamespaceReader that adds no behaviour of its own and only forwards its
 * constructor arguments.
 */
package com.renrevia.retrieve.newIndex;

/**
 * Class to facilitate reading a collection of namespaces
 *
 */

public class DynamicCollectionNamespaceReader extends CollectionNamespaceReader {
  static {
    String rcsfile = new String("$Id: DynamicCollectionNamespaceReader.java 42649 2012-06-18 16:26:55Z dev.user@example.com $");
  }

  /**
   * Package-private, so only classes in this package can construct one; every argument goes to the
   * superclass unchanged.
   */
  DynamicCollectionNamespaceReader(String baseDirectory, String collectionName, String namespace, int count, CollectionDataStore in_cds) {
    super(baseDirectory, collectionName, namespace, count, in_cds);
  }

}
