/*
 * Preferences panel that lists the installed Swing look and feels by name, previews the selected
 * one, and on apply switches UIManager to it, refreshes the registered component trees and stores
 * its class name under the key "Look" in a LookAndFeel child node of the preferences root. The
 * constructor builds the widgets before filling the list, because initialize() uses lookList and
 * preview. The preferences root must be set through setPreferencesRoot before applyPreferences
 * runs, since the node is created lazily from it.
 */
package com.renrevia.swingx.prefs;

import com.renrevia.swingx.LabelSeparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LookAndFeelPrefsPanel extends PreferencesPanelBase 
{
	private static final long serialVersionUID = 8100L;
	
	public LookAndFeelPrefsPanel()
	{
		initComponents();
		initialize();
	}
	
	/**
	 * Overrides Component.getName with a fixed label, so setName has no effect on the value
	 * returned here.
	 */
	public String getName() { return "Look & Feel"; }
	
	/**
	 * Maps each installed look and feel's display name to its class name; the list shows the keys,
	 * and lookups turn a selected name back into a class name. If two share a display name, only
	 * the later class is kept.
	 */
	Map lafMap = null;
	
	private void initLAFMap() 
	{
		lafMap = new HashMap();
		UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
		for(int i=0; i<lafs.length; i++)
		{
			lafMap.put(lafs[i].getName(), lafs[i].getClassName());
		}
	}

	private void initialize()
	{
		initLAFMap();
		// List order follows HashMap key order, not the order UIManager reports.
		lookList.setModel(new DefaultComboBoxModel(lafMap.keySet().toArray()));
		
        lookList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // filter out redundant events
                if(e.getValueIsAdjusting())
                    return;

                // get selected look and feel and configure preview
                JList theList = (JList) e.getSource();
                String name = (String)theList.getSelectedValue();
                // A cleared selection yields a null name, so the preview receives a null class
                // name.
                preview.preview((String)lafMap.get(name));          	
            }
        });

	}
	
	Preferences prefs = null;
	Preferences themesNode = null;
	
	/**
	 * Root components whose whole trees are restyled when a new look and feel is applied; filled
	 * through addComponentToUpdate.
	 */
	List componentsToUpdate = new ArrayList();
	
	JDialog owner = null;

	public void setOwner(JDialog dialog)
	{
		owner = dialog;
	}
	
	public void addComponentToUpdate(Component root)
	{
		componentsToUpdate.add(root);
	}

	public void setPreferencesRoot(Preferences root) 
	{	
		super.setPreferencesRoot(root);		
	}
	
	//  Applies the selected look and feel and stores it
	public void applyPreferences()
	{
        String lookname = (String)lookList.getSelectedValue();
		// With no selection, nothing is applied and nothing is stored.
		if(lookname == null) return;
		String laf = (String)lafMap.get(lookname);

        try
        {
            // If setLookAndFeel throws, the exception is swallowed and the registered trees keep
            // their old look, but the class name is still stored below.
            UIManager.setLookAndFeel(laf);
            Iterator i = componentsToUpdate.iterator();
            while(i.hasNext())
            {
                Component c = (Component)i.next();
                SwingUtilities.updateComponentTreeUI(c);
            }
        }
        catch(Exception e) {  }
        
        // getPreferencesNode also assigns prefs, which flush then writes out; a flush failure is
        // ignored.
        getPreferencesNode().put("Look", laf);
        try 
        {
			prefs.flush();
		} 
        catch (Exception e) {}
	}

	public void displayPreferences()
	{
	}

	//  Get the Preferences node for this panel
	public Preferences getPreferencesNode() 
	{
		// Created on first use from the root given to setPreferencesRoot, then cached for later
		// calls.
		if(prefs == null)
		{
			Preferences root = getPreferencesRoot();
			prefs = root.node("LookAndFeel");
		}
		return prefs;
	}
	
	public Preferences getThemesNode()
	{
		if(themesNode == null)
		{
			Preferences prefs = getPreferencesNode();
			// Child of the LookAndFeel node, likewise created on first use and cached.
			themesNode = prefs.node("MetalThemes");
		}
		return themesNode;
	}
	
	private JScrollPane lookScroller;
    private JPanel lookPanel;
    private JList lookList;
    private LookAndFeelPreviewPanel preview;
    private LabelSeparator previewSeparator;
    private LabelSeparator lookSeparator;
    
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		java.awt.GridBagConstraints gridBagConstraints;

		lookPanel = new javax.swing.JPanel();
		preview = new com.renrevia.swingx.prefs.LookAndFeelPreviewPanel();
		lookSeparator = new com.renrevia.swingx.LabelSeparator();
		previewSeparator = new com.renrevia.swingx.LabelSeparator();
		lookScroller = new javax.swing.JScrollPane();
		lookList = new javax.swing.JList();

		// Grid layout: the look heading sits at row 0, the scrolling list of looks at row 1, then
		// a two-column Preview heading at row 2 and the preview panel at row 3.
		setLayout(new java.awt.BorderLayout());

		lookPanel.setLayout(new java.awt.GridBagLayout());

		preview.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(8, 8, 8, 8)));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.6;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 4, 0);
		lookPanel.add(preview, gridBagConstraints);

		lookSeparator.setText("Look");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.4;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 4, 3);
		lookPanel.add(lookSeparator, gridBagConstraints);

		previewSeparator.setText("Preview");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.6;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 4, 0);
		lookPanel.add(previewSeparator, gridBagConstraints);

		lookList.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
		lookList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				lookListValueChanged(evt);
			}
		}
		);

		lookScroller.setViewportView(lookList);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.4;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 4, 3);
		lookPanel.add(lookScroller, gridBagConstraints);

		// Placed at NORTH, so the grid keeps its preferred height and only stretches across the
		// width.
		add(lookPanel, java.awt.BorderLayout.NORTH);

	}

	private void lookListValueChanged(javax.swing.event.ListSelectionEvent evt) {
	}

}
