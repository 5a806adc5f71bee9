/*
 * Leaf node for one crawler configuration, shown with the crawler's own icon in both closed and
 * open states, which keeps the crawler and content store in package-visible fields.
 */
package com.renrevia.browser.nodes.content;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.content.ContentUtils;
import com.renrevia.common.ContentStore;
import com.renrevia.content.CrawlerConfig;

public class CrawlerNode extends BrowserTreeNode
{
    private static final long serialVersionUID = 8100;

    ContentStore content;
    CrawlerConfig crawler;

    public CrawlerNode(String name, CrawlerConfig crawler, ContentStore content)
    {
        super(crawler, false, ContentUtils.getCrawlerIcon(crawler), ContentUtils.getCrawlerIcon(crawler), name);

        this.crawler = crawler;
        this.content = content;
    }
}
