package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.index.IndexPanel;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.IndexNamespace;

import javax.swing.JPanel;

/**
 * The Class IndexNamespaceNode.
 *
 */
public class IndexNamespaceNode extends BrowserTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The ns. */
  IndexNamespace ns = null;

  /** The sent. */
  Sentence[] sent = null;

  /**
   * Instantiates a new index namespace node.
   *
   * @param e the e
   * @param st the st
   */
  public IndexNamespaceNode(final IndexNamespace e, final Sentence[] st) {
    // The sentences may stay null; they are forwarded to the panel unchanged.
    this(e);
    sent = st;
  }

  /**
   * Instantiates a new index namespace node.
   *
   * @param e the e
   */
  public IndexNamespaceNode(final IndexNamespace e) {
    // Building the label calls size(), which on a Namespace loads the whole token list at
    // construction.
    super(e, true, BrowserIcons.INDEX_NAMESPACE_ICON, BrowserIcons.INDEX_NAMESPACE_ICON,
            e.getName().getName() + " (" + e.size() + ")");
    ns = e;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#generateChildren()
   */
  @Override
  public void generateChildren() {

  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#hasDetailPanel()
   */
  @Override
  public boolean hasDetailPanel() {

    // Every namespace node opens an IndexPanel even though it has no children.
    return true;
  }

  /**
   * Sets the sentences.
   *
   * @param s the new sentences
   */
  public void setSentences(final Sentence[] s) {
    sent = s;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#createDetailPanel()
   */
  @Override
  public JPanel createDetailPanel() {
    // A new panel is built on each call, taking the sentences held at that moment.
    final IndexPanel ip =
            new IndexPanel();
    ip.setNamespace(ns);
    ip.setSentences(sent);
    return ip;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // This calls size() again; for a Namespace the token array is cached after the first load.
    return ns.getName().getName() + ": " + ns.size() + " "
            + ns.getName().getEntryType().getName() + " entries.";
  }

}
