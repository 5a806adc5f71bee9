/*
 * Keeps the browser's per-user settings in java.util.prefs, under the user node for this package
 * that getPreferencesRoot returns. Each nested holder class owns one child node and offers static
 * getters with fixed fallback defaults and matching setters, so callers never handle keys
 * directly. Nodes are created on first access by Preferences.node, and no flush is called here, so
 * when a put reaches the backing store is left to the Preferences implementation. Filters also
 * saves whole filter objects as serialized byte blobs.
 */
package com.renrevia.browser;

import com.renrevia.swingx.table.TableRowFilter;

import java.io.Serializable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang.SerializationUtils;

public class BrowserPrefs {

	/**
	 * Private so the class is reached only through its static members and nested classes.
	 */
	private BrowserPrefs() {
		super();
	}
	
	/**
	 *  Get the root node for user specific preferences
	 */
	public static Preferences getPreferencesRoot() {
		// The node path follows this class's package, so every group below is a child of the same
		// per-user node.
		return Preferences.userNodeForPackage(BrowserPrefs.class);
	}
	
	public static abstract class Look {
		public static final String NODE_NAME = "LookAndFeel";
		public static final String LOOK_KEY = "Look";
		public static final String THEME_KEY = "Theme";
		
		public static Preferences getPreferencesNode() {
			return getPreferencesRoot().node(NODE_NAME);
		}
		
		public static String getLookAndFeel() {
			Preferences prefs = getPreferencesNode();
			// Yields null when no look and feel has been stored, so callers must supply their own
			// choice in that case.
			String val = prefs.get(LOOK_KEY, null);
			return val;
		}
	}
	
	
	public static abstract class General {
		public static final String NODE_NAME = "General";
		public static final String CHARTS_NODE_NAME = "Charts";
		
		// Interactive charts
		public static final String INTERACTIVE_PREFS_KEY = "interactive";
		public static final String CHART_HORIZ_SIZE_KEY = "horiz_size";
		public static final String CHART_VERT_SIZE_KEY = "vert_size";
		
		// Excerpt limits
		public static final String EXCERPT_NODE_NAME = "Excerpting";
		public static final String SCOPE_TREE_LIMIT_KEY = "scope_excerpt_limit";
		public static final String INDEX_PANEL_LIMIT_KEY = "index_panel_excerpt_limit";
		public static final String INDEX_TABLE_LIMIT_KEY = "index_table_excerpt_limit";
		
		public static Preferences getPreferencesNode() {
			return getPreferencesRoot().node(NODE_NAME);
		}
		
		public static Preferences getChartsNode() {
			return getPreferencesNode().node(CHARTS_NODE_NAME);
		}
		
		// Whether or not charts should be interactive
		public static boolean getInteractive() {
			Preferences prefs = getChartsNode();
			// Defaults to false, so charts stay non-interactive until the setting is stored.
			return prefs.getBoolean(INTERACTIVE_PREFS_KEY, false);
		}
		public static void setInteractive(boolean b) {
			Preferences prefs = getChartsNode();
			prefs.putBoolean(INTERACTIVE_PREFS_KEY, b);
		}
		
		
		// Chart dimensions
		public static int getHoriz() {
			Preferences prefs = getChartsNode();
			// An unset or non-integer stored value falls back to 600; the vertical size below
			// falls back to 400.
			return prefs.getInt(CHART_HORIZ_SIZE_KEY, 600);
		}
		public static void setHoriz(int i) {
			Preferences prefs = getChartsNode();
			prefs.putInt(CHART_HORIZ_SIZE_KEY, i);
		}
		public static int getVert() {
			Preferences prefs = getChartsNode();
			return prefs.getInt(CHART_VERT_SIZE_KEY, 400);
		}
		public static void setVert(int i) {
			Preferences prefs = getChartsNode();
			prefs.putInt(CHART_VERT_SIZE_KEY, i);
		}
		
		
		// Excerpting node
		public static Preferences getExcerptsNode() {
			return getPreferencesNode().node(EXCERPT_NODE_NAME);
		}
		
		public static int getScopeExcerptLimit() {
			// The excerpt limits are read from and written to the General node itself, not under
			// getExcerptsNode; the default here is 300.
			Preferences prefs = getPreferencesNode();
			return prefs.getInt(SCOPE_TREE_LIMIT_KEY, 300);
		}
		public static void setScopeExcerptLimit(String s) {
			// Text that does not parse as an int, for example "abc" or null, stores 300, the same
			// value the getter falls back to.
			setScopeExcerptLimit(BrowserPrefs.parseInt(s, 300));
		}
		public static void setScopeExcerptLimit(int i) {
			Preferences prefs = getPreferencesNode();
			prefs.putInt(SCOPE_TREE_LIMIT_KEY, i);
		}
		
		public static int getIndexPanelExcerptLimit() {
			Preferences prefs = getPreferencesNode();
			return prefs.getInt(INDEX_PANEL_LIMIT_KEY, 100);
		}
		public static void setIndexPanelExcerptLimit(String s) {
			// Unparseable text stores 100, matching the default of getIndexPanelExcerptLimit.
			setIndexPanelExcerptLimit(BrowserPrefs.parseInt(s, 100));
		}
		public static void setIndexPanelExcerptLimit(int i) {
			Preferences prefs = getPreferencesNode();
			prefs.putInt(INDEX_PANEL_LIMIT_KEY, i);
		}
		
		public static int getIndexTableExcerptLimit() {
			Preferences prefs = getPreferencesNode();
			return prefs.getInt(INDEX_TABLE_LIMIT_KEY, 50);
		}
		public static void setIndexTableExcerptLimit(int i) {
			Preferences prefs = getPreferencesNode();
			prefs.putInt(INDEX_TABLE_LIMIT_KEY, i);
		}
	}
	
	public static abstract class Services {
		public static final String NODE_NAME = "Services";
		
		public static Preferences getPreferencesNode() {
			return getPreferencesRoot().node(NODE_NAME);
		}
	}

	public static abstract class Display {
		public static final String NODE_NAME = "Display";
		
		public static final String DETAIL_STYLE_KEY = "detail_style";

		public static Preferences getPreferencesNode() {
			return getPreferencesRoot().node(NODE_NAME);
		}
		
		public static int getDetailStyle() {
			Preferences prefs = getPreferencesNode();
			// Returns 0 when no style has been stored.
			return prefs.getInt(DETAIL_STYLE_KEY, 0);
		}
		
		public static void setDetailStyle(int style) {
			Preferences prefs = getPreferencesNode();
			prefs.putInt(DETAIL_STYLE_KEY, style);
		}
	}
	
	public static abstract class SentenceEvaluator {
	    public static final String NODE_NAME = "SentenceEvaluator";	    
	    public static final String GROUP_KEY = "group_sentences";
        public static final String DETECT_KEY = "detect_sentences";
        
        public static Preferences getPreferencesNode() {
            return getPreferencesRoot().node(NODE_NAME);
        }
        
        public static boolean getGroupSentences() {
            Preferences prefs = getPreferencesNode();
            return prefs.getBoolean(GROUP_KEY, false);
        }
        public static void setGroupSentences(boolean b) {
            Preferences prefs = getPreferencesNode();
            prefs.putBoolean(GROUP_KEY, b);
        }
        public static boolean getDetectSentences() {
            Preferences prefs = getPreferencesNode();
            return prefs.getBoolean(DETECT_KEY, false);
        }
        public static void setDetectSentences(boolean b) {
            Preferences prefs = getPreferencesNode();
            prefs.putBoolean(DETECT_KEY, b);
        }
	}
	
	
	public static abstract class Filters {
		public static final String NODE_NAME = "Filters";
		
        public static Preferences getPreferencesNode() {
            return getPreferencesRoot().node(NODE_NAME);
        }
        
        // Remember the filter state		
		public void store(String name, TableRowFilter f) {
			// Get/create the filter node
			Preferences parent = getPreferencesNode();
			// node(name) creates the child if it is missing, so storing under an existing name
			// replaces that filter's blob.
			Preferences node = parent.node(name);
			// Serialize the object into a blob
			byte[] data =  SerializationUtils.serialize((Serializable) f);
			// The cast above throws ClassCastException for a filter that is not Serializable; the
			// bytes go under the fixed key "object", which load reads back.
			node.putByteArray("object", data);
		}
		
		public TableRowFilter load(String name) {
			// Get the filter node
			Preferences parent = getPreferencesNode();
			// Looking up a name that was never stored still creates an empty node here, and load
			// then returns null.
			Preferences node = parent.node(name);
			
			// Retrieve the object
			byte[] data = node.getByteArray("object", null);
			if (data == null) {
				return null;
			} else {
				// Build the object from the serialized blob
				TableRowFilter f = (TableRowFilter)SerializationUtils.deserialize(data);
				// Deserializing needs the filter classes on the classpath; a blob that no longer
				// matches them makes SerializationUtils throw instead of returning null.
				return f;
			}
		}
		
		/**
		 * List the saved filters
		 */
		public String[] list() {
			try {
				Preferences prefs = getPreferencesNode();
            	// Each child of the Filters node is one saved filter, so the child names are the
            	// names passed to store.
            	return prefs.childrenNames();
			} catch (BackingStoreException e) {
				// A backing store failure gives null rather than an empty array, so callers must
				// check for it.
				return null;
			}
		}
	}
	
	
	/**
	 * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so each
	 * of these yields def; for example parseInt("42", 300) gives 42, while parseInt(" 42", 300)
	 * gives 300 because spaces are not trimmed.
	 */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
