package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.index.QueryCachePanel;
import com.renrevia.retrieve.index.cache.QueryCache;

import javax.swing.JPanel;

/**
 * The Class QueryCacheNode.
 *
 */


public class QueryCacheNode extends BrowserTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The cache. */
  QueryCache cache = null;

  /**
   * Instantiates a new query cache node.
   *
   * @param cache the cache
   * @param title the title
   */
  public QueryCacheNode(final QueryCache cache, final String title) {
    super(cache, false, BrowserIcons.CACHE_ICON, BrowserIcons.CACHE_ICON, title);

    this.cache = cache;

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
    return new QueryCachePanel(cache);
  }
}
