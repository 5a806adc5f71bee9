/*
 * Builds the tree node for one configured collection, which reports six children up front and
 * creates them lazily on expansion: navigation, open-class, block, token, stem and sense
 * namespaces, each a Namespace view wrapped in an IndexNamespaceNode.
 */
package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.nodes.LazyChildrenNode;
import com.renrevia.retrieve.index.EntryType;
import com.renrevia.retrieve.index.IndexNamespace;

/**
 * The Class CollectionNode.
 *
 */
public class CollectionNode extends LazyChildrenNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The Collection name. */
  String _collectionName;

  /** The Child count. */
  int _childCount = 6;

  /**
   * Instantiates a new collection node.
   *
   * @param collectionName the collection name
   */
  public CollectionNode(final String collectionName) {
    super(null, BrowserIcons.INDEX_ICON, BrowserIcons.INDEX_ICON, collectionName);
    _collectionName = collectionName;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.nodes.LazyChildrenNode#doGetChildCount()
   */
  @Override
  public int doGetChildCount() {
    // This count is reported before generateChildren runs, so the fixed 6 must match the six nodes
    // added there; changing one without the other makes the tree's count disagree with its
    // children.
    return _childCount;
  }

  @Override
  public void generateChildren() {

    IndexNamespace.Name nav = IndexNamespace.Name.add("Navigation", EntryType.RANGE);
    // Navigation and open-class views pass -1 as the second selector because Namespace decides
    // them by the first selector alone and never reads the second.
    this.add(new IndexNamespaceNode(new Namespace(nav, _collectionName, Namespace.NAVIGATE, -1)));

    IndexNamespace.Name oc = IndexNamespace.Name.add("Open Class", EntryType.RANGE);
    this.add(new IndexNamespaceNode(new Namespace(oc, _collectionName, Namespace.OPENCLASS, -1)));


    this.add(new IndexNamespaceNode(
            new Namespace(IndexNamespace.BLOCKS, _collectionName, Namespace.FULLTEXT, Namespace.BLOCK)));

    this.add(new IndexNamespaceNode(new Namespace(IndexNamespace.FULLTEXT_TOKENS, _collectionName, Namespace.FULLTEXT,
            Namespace.TOKEN)));

    this.add(new IndexNamespaceNode(new Namespace(IndexNamespace.FULLTEXT_STEMS, _collectionName, Namespace.FULLTEXT,
            Namespace.STEM)));

    this.add(new IndexNamespaceNode(new Namespace(IndexNamespace.FULLTEXT_SENSES, _collectionName, Namespace.FULLTEXT,
            Namespace.CONCEPT)));


    this.setText(_collectionName);
  }

}
