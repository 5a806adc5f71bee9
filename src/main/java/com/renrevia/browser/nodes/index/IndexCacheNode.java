package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.retrieve.index.Index;

import javax.swing.JPanel;

/**
 * The Class IndexCacheNode.
 *
 */
public class IndexCacheNode extends BrowserTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The cache. */
  Object cache = null;

  /** The index. */
  Index index = null;

  /**
   * Instantiates a new index cache node.
   *
   * @param idx the idx
   * @param cache the cache
   * @param name the name
   */
  public IndexCacheNode(final Index idx, final Object cache, final String name) {
    // This is a leaf by default; use the four-argument constructor to allow children.
    super(cache, false, BrowserIcons.CACHE_ICON, BrowserIcons.CACHE_ICON, name);
    this.cache = cache;
    index = idx;
  }

  /**
   * Instantiates a new index cache node.
   *
   * @param idx the idx
   * @param cache the cache
   * @param name the name
   * @param childrenAllowed the children allowed
   */
  public IndexCacheNode(final Index idx, final Object cache, final String name,
          final boolean childrenAllowed) {
    // Whether children are allowed is left to the caller here.
    super(cache, childrenAllowed, BrowserIcons.CACHE_ICON, BrowserIcons.CACHE_ICON, name);
    this.cache = cache;
    index = idx;
  }



  /**
   * Gets the cache.
   *
   * @return the cache
   */
  public Object getCache() {
    return cache;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#hasDetailPanel()
   */
  @Override
  public boolean hasDetailPanel() {

    // No detail panel is offered, so createDetailPanel returning null is never asked for.
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#createDetailPanel()
   */
  @Override
  public JPanel createDetailPanel() {


    return null;
  }

}
