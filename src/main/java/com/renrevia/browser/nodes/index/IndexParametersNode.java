/*
 * Shows the index service's settings as a leaf node whose detail panel is built fresh on each
 * createDetailPanel call from service.getParams() and the service's evaluator, normalizer and
 * scorer. Single-value settings go into one map shown as the Misc. tab, while the weights, cache
 * sizes and thresholds each get their own tab. BrowserUtils.createPanel turns every map, and
 * finally the tabbed pane itself, into panels.
 */
package com.renrevia.browser.nodes.index;

import com.renrevia.browser.BrowserIcons;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.retrieve.index.IndexService;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * The Class IndexParametersNode.
 *
 */
public class IndexParametersNode extends BrowserTreeNode {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 8100L;

  /** The service. */
  IndexService service = null;

  /**
   * Instantiates a new index parameters node.
   *
   * @param s the s
   */
  public IndexParametersNode(final IndexService s) {
    super(s, false, BrowserIcons.PROPERTIES_ICON, BrowserIcons.PROPERTIES_ICON,
            "Index Service Parameters");
    // Each createDetailPanel call reads the service's values at that moment rather than values
    // copied at construction.
    service = s;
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

    // This is a raw HashMap keyed by dotted setting names, and its iteration order is unspecified,
    // so any ordering of the Misc. rows is up to createPanel.
    final Map params = new HashMap();


    params.put("scope.weight.document", new Double(service.getParams()
            .getScopeDocumentWeight()));

    params.put("scope.weight.sentence", new Double(service.getParams()
            .getScopeSentenceWeight()));


    params.put("scope.weight.section.min", new Double(service.getParams()
            .getScopeSectionMinWeight()));

    params.put("scope.weight.section.max", new Double(service.getParams()
            .getScopeSectionMaxWeight()));

    params.put("scope.weight.section.exp", new Double(service.getParams()
            .getScopeSectionExponent()));

    // Only the implementation classes are shown, not the objects' state.
    params.put("class.evaluator", service.evaluator().getClass());

    params.put("class.normalizer", service.normalizer().getClass());

    params.put("class.scorer", service.scorer().getClass());
    params.put("cache.enabled.result", service.getParams().isQueryCacheEnabled());
    params.put("cache.enabled.IML", service.getParams()
            .isExpressionCacheEnabled());

    params.put("threaded.store", service.getParams().isThreadedStoreEnabled());

    params.put("max.document.results", new Integer(service.getParams()
            .getMaxResultsPerDoc()));

    // With a page rank weight of 0.3, this row shows 0.3 and weight.tfidf shows 0.7.
    params.put("weight.pagerank",
            new Double(service.getParams().getPageRankWeight()));
    // the tf-idf weight is the complement of the page rank weight
    params.put("weight.tfidf", new Double(1 - service.getParams().getPageRankWeight()));


    final JTabbedPane tp = new JTabbedPane();

    tp.addTab("Misc.", BrowserUtils.createPanel(params));

    tp.addTab("Weights", BrowserUtils.createPanel(service.getParams().getWeights()));

    tp.addTab("Cache Sizes", BrowserUtils.createPanel(service.getParams().getCacheSizes()));

    tp.addTab("Thresholds", BrowserUtils.createPanel(service.getParams().getThresholds()));

    tp.setTabPlacement(SwingConstants.BOTTOM);

    return BrowserUtils.createPanel(tp);

  }

}
