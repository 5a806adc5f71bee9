package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.index.InfoCachePanel;
import com.renrevia.retrieve.index.Index;

import javax.swing.JPanel;

/**
 * The Class DocumentInfoNode.
 *
 */

public class DocumentInfoNode extends BrowserTreeNode {



  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The index. */
  Index index = null;

  /**
   * Instantiates a new document info node.
   *
   * @param index the index
   * @param title the title
   */
  public DocumentInfoNode(final Index index, final String title) {
    // A placeholder user object is passed because the detail panel needs only the collection id of
    // the index.
    super(new Object(), false, BrowserIcons.CACHE_ICON, BrowserIcons.CACHE_ICON, title);

    this.index = index;

  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#hasDetailPanel()
   */

  @Override
  public boolean hasDetailPanel() {
    return true;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#createDetailPanel()
   */

  @Override
  public JPanel createDetailPanel() {
    // This throws if the node was built with a null index.
    return new InfoCachePanel(index.getCollectionId());
  }
}
