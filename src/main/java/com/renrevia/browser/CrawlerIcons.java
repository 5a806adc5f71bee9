/*
 * Loads one shared icon per crawler kind from images bundled on the classpath when the class is
 * first used, resolving the paths through BrowserIcons.
 */
package com.renrevia.browser;

import javax.swing.ImageIcon;

public class CrawlerIcons {
	public static final ImageIcon DEFAULT = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/default.gif"));
	public static final ImageIcon HTTP = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/web.gif"));
	public static final ImageIcon FILE = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/disk.gif"));
	public static final ImageIcon DB = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/columns.gif"));
	public static final ImageIcon SIEBEL = new ImageIcon(BrowserIcons.class.getResource(
	   	"/com/renrevia/browser/images/siebel.gif"));
	/**
	 * CUSTOM reuses the DEFAULT instance instead of loading another image.
	 */
	public static final ImageIcon CUSTOM = DEFAULT;
}
