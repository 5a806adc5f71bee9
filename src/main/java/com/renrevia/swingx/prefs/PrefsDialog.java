/*
 * Shows a dialog whose tabs each hold a PreferencesPanel, with a title banner above them and
 * Cancel, Apply and OK buttons below. The dialog itself implements PreferencesPanel and forwards
 * each call to every tab in tab order, so one call to displayPreferences, applyPreferences or
 * setPreferencesRoot reaches all panels. Apply pushes changes and keeps the dialog open, OK
 * applies and then disposes, and Cancel or closing the window disposes without applying. Every
 * component placed in the tabs must implement PreferencesPanel, because the forwarding loops cast
 * each tab to it.
 */
package com.renrevia.swingx.prefs;

import com.renrevia.swingx.BannerPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A Dialog for editing preferences. This supports the
 * com.renrevia.swingx.prefs package.
 * 
 */
public class PrefsDialog
   extends JDialog
   implements PreferencesPanel
{

   private static final long serialVersionUID = 8100L;

   /**
    * A simple constructor.
    * 
    * @param parent
    *           The parent frame.
    * @param modality
    *           Modal or not.
    */
   public PrefsDialog(Frame parent, boolean modality)
   {
      super(parent, modality);
      initComponents();
   }

   /**
    * Add a preferences panel.
    * 
    * @param p
    *           A panel of type PreferencesPanel.
    */
   public void addPreferencesPanel(PreferencesPanel p)
   {
      // p must also be a Component or the cast throws ClassCastException. Given no title,
      // JTabbedPane labels the tab with the component's name.
      tabs.add((Component) p);
   }

   /**
    * Add a preferences panel with a given title.
    * 
    * @param title
    *           The panel's title.
    * @param p
    *           A panel of type PreferencesPanel.
    */
   public void addPreferencesPanel(String title, PreferencesPanel p)
   {
      tabs.addTab(title, (Component) p);
   }

   /**
    * The empty body means calls to setTitle change neither the window title nor the banner, which
    * keeps the "Preferences" title set in initComponents.
    */
   @Override
   public void setTitle(String title)
   {
      // The title is currently hardwired.
   }

   public void setDescription(String description)
   {
      // The description is currently hardwired.
   }

   /**
    * Root node last passed to setPreferencesRoot; null until then. Both getters return it.
    */
   Preferences rootNode = null;

   public void applyPreferences()
   {
      for (int i = 0; i < tabs.getTabCount(); ++i)
      {
         PreferencesPanel p = (PreferencesPanel) tabs.getComponentAt(i);

         // Catch any errors that occur trying to update the preferences.
         // An error in one panel shouldn't prevent preferences in
         // the other panels from being updated.
         try
         {
            p.applyPreferences();
         }
         catch (Exception e)
         {
        	// The panel's toString identifies the tab that failed; the loop then goes on to the
        	// next tab.
        	System.err.println("Error applying preferences for panel " + p);
        	e.printStackTrace();
         }
      }
   }

   public void displayPreferences()
   {
      // Unlike applyPreferences, this loop catches no exception, so a panel that throws stops the
      // loop and the later tabs are not refreshed.
      for (int i = 0; i < tabs.getTabCount(); ++i)
      {
         PreferencesPanel p = (PreferencesPanel) tabs.getComponentAt(i);
         p.displayPreferences();
      }
   }

   public void setPreferencesRoot(Preferences rootNode)
   {
	   this.rootNode = rootNode;
	   // Only panels already added receive the node. A panel added afterwards needs its own
	   // setPreferencesRoot call or a repeat of this one.
	   for (int i = 0; i < tabs.getTabCount(); ++i)
	    {
	       PreferencesPanel p = (PreferencesPanel) tabs.getComponentAt(i);
	       p.setPreferencesRoot(rootNode);
	    }
   }

	@Override
	public Preferences getPreferencesRoot()
	{
		return rootNode;
	}
	
	@Override
	public Preferences getPreferencesNode()
	{
		// The dialog has no child node of its own, so this is the same node as the root.
		return rootNode;
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
   private void initComponents()
   {
	   tabs = new JTabbedPane();
	   buttonPanel = new JPanel();
	   buttonSeparator = new JSeparator();
	   buttonBarPanel = new JPanel();
	   dialogButtonsPanel = new JPanel();
	   cancelButton = new JButton();
	   applyButton = new JButton();
	   okButton = new JButton();
	   bannerPanel = new JPanel();
	   banner = new BannerPanel();
	   bannerSeparator = new JSeparator();

	   //======== this ========
	   addWindowListener(new WindowAdapter() {
	      @Override
		public void windowClosing(WindowEvent e) {
	         closeDialog(e);
	      }
	   });
	   Container contentPane = getContentPane();

	   //======== tabs ========
	   {
	      tabs.setBackground(new Color(179, 179, 179));
	      tabs.setBorder(new EmptyBorder(new Insets(6, 6, 6, 6)));
	   }
	   // The tabs fill the center and take any extra space when the dialog is resized; the buttons
	   // go south and the banner north.
	   contentPane.add(tabs, BorderLayout.CENTER);

	   //======== buttonPanel ========
	   {
	      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
	      buttonPanel.setToolTipText("");
	      buttonPanel.add(buttonSeparator);

	      //======== buttonBarPanel ========
	      {
	         buttonBarPanel.setLayout(new BorderLayout());
	         buttonBarPanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

	         //======== dialogButtonsPanel ========
	         {
	            dialogButtonsPanel.setLayout(new GridBagLayout());
	            dialogButtonsPanel.setBorder(new EmptyBorder(new Insets(6, 6, 6, 6)));

	            //---- cancelButton ----
	            cancelButton.setMnemonic('C');
	            cancelButton.setText("Cancel");
	            cancelButton.addActionListener(new ActionListener() {
	               @Override
				public void actionPerformed(ActionEvent e) {
	                  cancelButtonActionPerformed(e);
	               }
	            });
	            // RELATIVE places Cancel and then Apply one after another in the first row; OK is
	            // pinned to column 2, so it ends up rightmost.
	            dialogButtonsPanel.add(cancelButton, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
		            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
		            new Insets(0, 0, 0, 2), 0, 0));

	            //---- applyButton ----
	            applyButton.setMnemonic('A');
	            applyButton.setText("Apply");
	            // Apply and OK share a preferred size of 73 by 26 so they match, while Cancel
	            // keeps its natural size.
	            applyButton.setPreferredSize(new Dimension(73, 26));
	            applyButton.addActionListener(new ActionListener() {
	               @Override
				public void actionPerformed(ActionEvent e) {
	                  applyButtonActionPerformed(e);
	               }
	            });
	            dialogButtonsPanel.add(applyButton, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
		            GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
		            new Insets(0, 2, 0, 2), 0, 0));

	            //---- okButton ----
	            okButton.setMnemonic('O');
	            okButton.setText("OK");
	            okButton.setPreferredSize(new Dimension(73, 26));
	            okButton.addActionListener(new ActionListener() {
	               @Override
				public void actionPerformed(ActionEvent e) {
	                  okButtonActionPerformed(e);
	               }
	            });
	            // An ipadx of 5 widens OK by 5 pixels, from 73 to 78.
	            dialogButtonsPanel.add(okButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
		            GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
		            new Insets(0, 2, 0, 0), 5, 0));
	         }
	         // EAST keeps the button group at the right edge of the bar whatever the dialog's
	         // width.
	         buttonBarPanel.add(dialogButtonsPanel, BorderLayout.EAST);
	      }
	      buttonPanel.add(buttonBarPanel);
	   }
	   contentPane.add(buttonPanel, BorderLayout.SOUTH);

	   //======== bannerPanel ========
	   {
	      bannerPanel.setLayout(new BoxLayout(bannerPanel, BoxLayout.Y_AXIS));

	      //---- banner ----
	      banner.setDescription("");
	      banner.setTitle("Preferences");
	      bannerPanel.add(banner);
	      bannerPanel.add(bannerSeparator);
	   }
	   contentPane.add(bannerPanel, BorderLayout.NORTH);
	   // pack sizes the dialog to its children's preferred sizes at construction. Tabs added later
	   // do not resize it unless pack is called again.
	   pack();
   }

	private JButton applyButton;
	private JPanel bannerPanel;
	private BannerPanel banner;
	private JPanel buttonPanel;
	private JButton cancelButton;
	private JPanel dialogButtonsPanel;
	private JPanel buttonBarPanel;
	private JSeparator bannerSeparator;
	private JSeparator buttonSeparator;
	private JButton okButton;
	private JTabbedPane tabs;
   	
   private void cancelButtonActionPerformed(ActionEvent e)
   {
      // Cancel disposes the dialog without calling applyPreferences, so edits made in the panels
      // are not applied here.
      setVisible(false);
      dispose();
   }

   private void applyButtonActionPerformed(ActionEvent e)
   {
      // Apply leaves the dialog open for further edits.
      applyPreferences();
   }

   private void okButtonActionPerformed(ActionEvent e)
   {
      // Preferences are applied before the dialog is hidden. applyPreferences only logs a panel
      // that fails, so OK still closes.
      applyPreferences();
      setVisible(false);
      dispose();
   }

   private void closeDialog(WindowEvent e)
   {
      // Closing the window acts like Cancel: nothing is applied.
      setVisible(false);
      dispose();
   }
}
