package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.index.ExpressionCachePanel;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.cache.ExpressionCache;

import javax.swing.JPanel;

/**
 * The Class ExpressionCacheNode.
 *
 */

public class ExpressionCacheNode extends BrowserTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The cache. */
  ExpressionCache cache = null;

  /** The index. */
  Index index = null;

  /**
   * Instantiates a new expression cache node.
   *
   * @param cache the cache
   * @param index the index
   */
  public ExpressionCacheNode(final ExpressionCache cache, final Index index) {
    // The cache is both the tree user object and the source for the panel, and the node is a leaf.
    super(cache, false, BrowserIcons.CACHE_ICON, BrowserIcons.CACHE_ICON, "IML Expression Cache");
    this.cache = cache;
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
    // The panel is given the cache and the index together.
    return new ExpressionCachePanel(cache, index);
  }
}
