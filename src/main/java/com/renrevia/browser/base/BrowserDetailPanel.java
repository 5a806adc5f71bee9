/*
 * Hosts one detail view and forwards every BrowserDetail call to it. The view is chosen from the
 * detail_style preference as a single panel, tabs or desktop windows. A change to that preference,
 * or a direct setStyle call, swaps in a new view and carries the open nodes over.
 */
package com.renrevia.browser.base;

import com.renrevia.browser.BrowserPrefs;

import java.awt.BorderLayout;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BrowserDetailPanel extends JPanel 
implements PreferenceChangeListener,BrowserDetail{

    
    private static final long serialVersionUID = 8100L;
    
    /**
     * The active view, which every BrowserDetail method delegates to; setStyle replaces it, so a
     * reference obtained from getDetailPanel points to the old view after a style change.
     */
    DetailPanel detail=null;
	
    int index = -1;
	int style=0;
	public static final int STYLE_SINGLE=0;
	public static final int STYLE_TAB=1;
	public static final int STYLE_DESKTOP=2;
	
    /** Creates the detail panel */
    public BrowserDetailPanel() {
        initComponents();
        Preferences node = BrowserPrefs.Display.getPreferencesNode();   
        node.addPreferenceChangeListener(this);
        style = BrowserPrefs.Display.getDetailStyle();
        // Any code other than the three known ones falls back to the tabbed view.
        switch(style) {
        case STYLE_SINGLE:
        	detail = new SingleDetailPanel();
        	break;
        case STYLE_TAB:
        	detail = new TabbedDetailPane();
        	break;
        case STYLE_DESKTOP:
        	detail = new WindowedDetailPanel();
        	break;
        default:
        	detail = new TabbedDetailPane();
        	break;
        }
        add(detail, BorderLayout.CENTER);
    }

    public DetailPanel getDetailPanel() {
        return detail;
    }
    
    public void preferenceChange(PreferenceChangeEvent evt) {
        if (evt.getNode().name().equals("Display") &&
            evt.getKey().equals("detail_style")) {
            
            // The event arrives on the preferences thread; the panel is changed on the event
            // dispatch thread.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
            int newStyle = BrowserPrefs.Display.getDetailStyle();
            // A preference write of the same value, for example 1 while tabs are already shown,
            // leaves the view untouched.
            if (newStyle != style ) {
                // value was changed.
                setStyle (newStyle);
            }
                }
            });
        }
    }

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		// style is updated before the switch; with an unknown code the default branch keeps the
		// previous view, which is removed and then added back unchanged.
		this.style = style;
        // Nodes are read from the old view before it is detached so the new view can reopen them.
        BrowserTreeNode[] nodes = detail.getNodes();
        // With a DetailPanel argument this resolves to Container.remove(Component), detaching the
        // view, not to this class's remove(BrowserTreeNode).
        remove(detail);
		switch(style) {
		case STYLE_SINGLE:
			detail = new SingleDetailPanel();
			break;
		case STYLE_TAB:
			detail = new TabbedDetailPane();
			break;
		case STYLE_DESKTOP:
			detail = new WindowedDetailPanel();
			break;
		default:
			break;
		}
		add(detail,BorderLayout.CENTER);
        detail.setNodes(nodes);
        // The component tree changed after the panel may already be on screen, so layout and
        // painting are redone.
        revalidate();
        repaint();
	}

    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#display(com.renrevia.browser.base.BrowserTreeNode)
     */
    public JPanel display(BrowserTreeNode node) {
        return detail.display(node);
    }

    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#remove(com.renrevia.browser.base.BrowserTreeNode)
     */
    public void remove(BrowserTreeNode node) {
        detail.remove(node);
    }

    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#getCurrentNode()
     */
    public BrowserTreeNode getCurrentNode() {
        return detail.getCurrentNode();
    }

    public void setCurrentNode(int index) {
        detail.setCurrentNode(index);
    }

    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#getCurrentPanel()
     */
    public JPanel getCurrentPanel() {
        return detail.getCurrentPanel();
    }

    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#getNodes()
     */
    public BrowserTreeNode[] getNodes() {
        return detail.getNodes();
    }

    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#setNodes(com.renrevia.browser.base.BrowserTreeNode[])
     */
    public void setNodes(BrowserTreeNode[] nodes) {
        detail.setNodes(nodes);
    }
    
    /* (non-Javadoc)
     * @see com.renrevia.browser.base.BrowserDetail#clear()
     */
    public void clear() {
        detail.clear();
    }

    private void initComponents() {
        // BorderLayout must be set before the constructor adds the view at CENTER.
        setLayout(new BorderLayout());
    }

}
