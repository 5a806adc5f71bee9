package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.nodes.LazyChildrenNode;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.Index;

/**
 * The Class IndexNode.
 *
 */
public class IndexNode extends LazyChildrenNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The index. */
  Index index;

  /** The child count. */
  int childCount;

  /** The collection name. */
  String collectionName;

  /** The sent. */
  Sentence[] sent = null;

  /**
   * Instantiates a new index node.
   *
   * @param index the index
   * @param sent the sent
   */
  public IndexNode(final Index index, final Sentence[] sent) {
    // The sentences are kept on the node but are not used when the children are generated.
    this(index);
    this.sent = sent;
  }

  /**
   * Instantiates a new index node.
   *
   * @param index the index
   */
  public IndexNode(final Index index) {
    super(index, BrowserIcons.INDEX_ICON, BrowserIcons.INDEX_ICON, index.getCollectionName());
    this.index = index;
    collectionName = index.getCollectionName();
    // A fixed count of 18 is reported before the children are generated, but generateChildren adds
    // only one child, the Caches folder.
    childCount = 18;
  }

  /**
   * Instantiates a new index node.
   *
   * @param index the index
   * @param nodeName the node name
   */
  public IndexNode(final Index index, final String nodeName) {
    super(index, BrowserIcons.INDEX_ICON, BrowserIcons.INDEX_ICON, nodeName);
    this.index = index;
    collectionName = index.getCollectionName();
    childCount = 18;
  }


  /**
   * Instantiates a new index node.
   *
   * @param collectionName the collection name
   */
  public IndexNode(final String collectionName) {
    // With a null index, generateChildren throws when it is expanded.
    super(null, BrowserIcons.INDEX_ICON, BrowserIcons.INDEX_ICON, collectionName);
    index = null;
    this.collectionName = collectionName;
    childCount = 18;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.nodes.LazyChildrenNode#doGetChildCount()
   */
  @Override
  public int doGetChildCount() {
    return childCount;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.nodes.LazyChildrenNode#generateChildren()
   */
  @Override
  public void generateChildren() {
    // The label is replaced with the collection name, even when a custom nodeName was passed in.
    this.setText(index.getCollectionName());

    final BrowserTreeNode caches = new BrowserTreeNode("Caches", true);

    caches.add(new DocumentStructureNode(this.index, "Document Structure Cache"));

    caches.add(new DocumentInfoNode(this.index, "Document Info Cache"));

    // The expression cache is taken from the index at expansion time, not at construction.
    caches.add(new ExpressionCacheNode(this.index.getExpressionCache(), this.index));

    this.add(caches);

  }

}
