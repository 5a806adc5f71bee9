package com.renrevia.content.javahttp;

import java.net.URL;
import java.util.List;

import net.lanbebex.html.HtmlDocument;

/**
 * Use to customize a httpCrawler.
 * An implementation of this interface is fed with content to
 * get further URLs.
 */
public interface CustomUrlExtractor {
	/**
	 * @param htmlDoc
	 * @return a list of java.net.URL
	 */
	public List<URL> getCustomFoundLinks(HtmlDocument htmlDoc);
}
