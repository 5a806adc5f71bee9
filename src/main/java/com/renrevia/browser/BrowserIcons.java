/*
 * Holds the tree's icons as shared constants, each built once when the class is first used by
 * reading a GIF from the images folder on the classpath.
 */
package com.renrevia.browser;

import javax.swing.ImageIcon;

/**
 * The icons of the Service Browser's tree, loaded once from /com/renrevia/browser/images/.
 */
public class BrowserIcons {

	/**
	 * Private, so no instances are made; only the static icons are used.
	 */
	private BrowserIcons() {
	}

	/**
	 * Resolves the name against the absolute classpath folder. getResource returns null for a
	 * missing file and the ImageIcon constructor then throws, so a missing image stops the class
	 * from initializing.
	 */
	private static ImageIcon icon(String name) {
		return new ImageIcon(BrowserIcons.class.getResource("/com/renrevia/browser/images/" + name));
	}

	public static final ImageIcon DEFAULT_ICON = icon("default.gif");

	/**
	 * FOLDER_ICON and FOLDER_OPEN_ICON form a pair: a tree renderer picks one by whether the node
	 * is expanded.
	 */
	public static final ImageIcon FOLDER_ICON = icon("folder.gif");

	public static final ImageIcon FOLDER_OPEN_ICON = icon("folderOpen.gif");

	public static final ImageIcon SERVICE_ICON = icon("service.gif");

	public static final ImageIcon SERVICE_ERROR_ICON = icon("serviceError.gif");

	public static final ImageIcon INDEX_ICON = icon("index.gif");

	public static final ImageIcon INDEX_NAMESPACE_ICON = icon("indexNamespace.gif");

	public static final ImageIcon CACHE_ICON = icon("cache.gif");

	public static final ImageIcon DISK_ICON = icon("disk.gif");

	public static final ImageIcon ENUM_ICON = icon("enum.gif");

	public static final ImageIcon EVAL_ICON = icon("eval.gif");

	public static final ImageIcon PROPERTIES_ICON = icon("properties.gif");

	public static final ImageIcon TEST_DRIVE_ICON = icon("testDrive.gif");

	public static final ImageIcon SCOPE_DOCUMENT_ICON = icon("scopeDocument.gif");

	public static final ImageIcon SCOPE_SECTION_ICON = icon("scopeSection.gif");

	public static final ImageIcon SCOPE_SENTENCE_ICON = icon("scopeSentence.gif");

	public static final ImageIcon SCOPE_PHRASE_ICON = icon("scopePhrase.gif");

	public static final ImageIcon SCOPE_RAW_ICON = icon("scopeRaw.gif");
}
