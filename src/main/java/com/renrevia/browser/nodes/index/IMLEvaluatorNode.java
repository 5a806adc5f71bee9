package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.index.IMLQueryPanel;

import javax.swing.JPanel;

/**
 * The Class IMLEvaluatorNode.
 *
 */
public class IMLEvaluatorNode extends BrowserTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /**
   * Instantiates a new IML evaluator node.
   */
  public IMLEvaluatorNode() {
    // There is no user object and no children; the node exists only to open the query panel.
    super(null, false, BrowserIcons.EVAL_ICON, BrowserIcons.EVAL_ICON, "Direct IML Evaluator");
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
    // A fresh panel is built on each call, so no query state is kept on the node.
    return new IMLQueryPanel();
  }
}
