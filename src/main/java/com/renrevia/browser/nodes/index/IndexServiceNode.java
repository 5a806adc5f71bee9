/*
 * Builds the Index service's subtree eagerly: the constructor calls generateChildren once, adding
 * a parameters node, an IML evaluator node and a Collections folder. The folder holds one lazily
 * expanded CollectionNode per configured collection name, in sorted order.
 */
package com.renrevia.browser.nodes.index;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.nodes.ExceptionTreeNode;
import com.renrevia.browser.nodes.ServiceTreeNode;
import com.renrevia.content.CollectionUtils;
import com.renrevia.retrieve.index.IndexService;

import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * The Class IndexServiceNode.
 *
 */
public class IndexServiceNode extends ServiceTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The service. */
  IndexService service = null;

  /**
   * Instantiates a new index service node.
   *
   * @param s the s
   */
  public IndexServiceNode(final IndexService s) {
    super("Index", s, true);

    service = s;

    // The field must be set before this call, since the parameters node is built from it.
    this.generateChildren();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.base.BrowserTreeNode#generateChildren()
   */
  @Override
  public void generateChildren() {
    add(new IndexParametersNode(service));
    add(new IMLEvaluatorNode());
    BrowserTreeNode coll = new BrowserTreeNode(service, true, null, null, "Collections");
    try {

      final List collections = CollectionUtils.getConfiguredCollections();

      Collections.sort(collections);

      for (int i = 0; i < collections.size(); ++i) {
        final String cn = (String) collections.get(i);
        coll.add(new CollectionNode(cn));
      }

    } catch (Exception e) {
      // If listing or sorting fails, the whole folder, including any nodes already added, is
      // replaced by a node showing the exception.
      coll = new ExceptionTreeNode("Collections", e);
    }
    this.add(coll);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.renrevia.browser.nodes.ServiceTreeNode#createPopupMenu()
   */
  @Override
  public JPopupMenu createPopupMenu() {
    return super.createPopupMenu();
  }
}
