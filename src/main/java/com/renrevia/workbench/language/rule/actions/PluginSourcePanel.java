/*
 * Edits a plugin answer source: the user picks a plugin by name, and a table of labelled text
 * panes, one per parameter that plugin declares, collects the parameter values. changePlugin
 * builds the tables lazily and caches one per plugin name in mBackupParams, so values entered for
 * one plugin survive switching to another and back. getAnswerSource and setAnswerSource read and
 * write the table of the selected plugin, pairing each label's text with its pane's text.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.config.ConfigException;
import com.renrevia.dictionary.PluginAnswerSources;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.gui.TablePanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.util.Debug;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class PluginSourcePanel extends AnswerSourcePanel
{
  private PluginAnswerSources mPlugins;
  private JComboBox mPluginNames;
  private WLabel mPluginNamesLabel = new WLabel("Plugin: ");
  private WScrollPane mScrollpane = new WScrollPane();
  private JLabel mDescription = new JLabel();
  private WLabel mDescriptionLabel = new WLabel("Description: ");
  /**
   * Maps a plugin name to its TablePanel. An entry is made the first time that plugin is selected
   * and is never removed.
   */
  private HashMap mBackupParams = new HashMap();
  
  public PluginSourcePanel(ActionFrame pActionFrame)
  {
    super();
    mScrollpane.getViewport().setBackground(null);
    mScrollpane.setBorder(null);

    try {
      mPlugins = PluginAnswerSources.get();
    }
    catch(ConfigException ex) {
      // If the plugin configuration cannot be loaded, an empty combo box is created and the error
      // reported. The constructor then returns before adding any controls or listeners.
      mPluginNames = new JComboBox();
      Kit.handleProgramException(ex);
      return;
    }
    mPluginNames = new JComboBox(mPlugins.getPluginNames().toArray());
    mPluginNames.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              changePlugin();
            }
          });

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    setLayout(gridbag);

    constraints.insets = new Insets(0,0,2,0);
    constraints.anchor = GridBagConstraints.EAST;
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    gridbag.setConstraints(mPluginNamesLabel, constraints);
    add(mPluginNamesLabel);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridx = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    gridbag.setConstraints(mPluginNames, constraints);
    add(mPluginNames);

    constraints.anchor = GridBagConstraints.EAST;
    constraints.weightx = 0.0;
    constraints.gridy++;
    constraints.gridx = 0;
    gridbag.setConstraints(mDescriptionLabel, constraints);
    add(mDescriptionLabel);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1.0;
    constraints.gridx = 1;
    gridbag.setConstraints(mDescription, constraints);
    add(mDescription);

    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.weighty = 1.0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(mScrollpane, constraints);
    add(mScrollpane);

    // Builds the table for the initially selected plugin, so the panel shows its parameters before
    // the user makes any choice.
    changePlugin();
  }

  private void changePlugin()
  {
    String plugin = (String)mPluginNames.getSelectedItem();
    TablePanel tp = (TablePanel)mBackupParams.get(plugin);
    if (tp == null)
    {
      // A plugin with no parameter list gets an empty table. Each value pane keeps fixed 2-pixel
      // insets on every side.
      List paramNames = mPlugins.getParameters(plugin);
      int size = paramNames == null ? 0 : paramNames.size();
      Component [] values = new Component[size];
      for (int i=0; i < values.length;i++)
      {
        final Insets insets = new Insets(2,2,2,2);
        final ExpandoPane pane = new ExpandoPane(true) {
            public Insets getInsets() {
              return insets;
            }
          };
        pane.setContentType("text/vil");
        pane.setFont(Kit.BOLD_FONT_12);
        values[i] = pane;
      }
    
      Component [] labels = new JLabel[size];
      for (int i=0; i < labels.length;i++)
      {
        labels[i] = new JLabel((String)paramNames.get(i));
      }
    
      tp = new TablePanel(labels, values);
      mBackupParams.put(plugin, tp);
    }
    
    // The scroll pane's content is swapped, so it is revalidated and repainted to show the new
    // table at once.
    mScrollpane.fill(tp);
    mScrollpane.invalidate();
    mScrollpane.validate();
    mScrollpane.repaint();
    mDescription.setText(mPlugins.getDescription(plugin));
    
  }
  
  public AnswerSource getAnswerSource()
  {
    String plugin = (String)mPluginNames.getSelectedItem();
    PluginAnswerSource source = new PluginAnswerSource(plugin);
    TablePanel tp = (TablePanel)mBackupParams.get(plugin);
    // Only the selected plugin's table is read, so values typed into other plugins' cached tables
    // are left out. If no table exists yet, the source carries only the plugin name.
    if (tp != null)
    {
      Component [] labels = tp.getLabels();
      Component [] data = (Component [])tp.getData();
      for (int i =0; i < labels.length; i++)
      {
        source.addParameter(((JLabel)labels[i]).getText(),
                            ((ExpandoPane)data[i]).getText());
      }
    }
    return source;
  }

  public void setAnswerSource(AnswerSource pAnswerSource)
  {
    PluginAnswerSource source = (PluginAnswerSource)pAnswerSource;
    String plugin = source.getName();
    // check for change in name from "Decision Tree" to "Process Wizard"
    if (plugin.equals("Decision Tree"))
      plugin = "Process Wizard";
    // setSelectedItem fires the combo's action listener, so changePlugin has built or reused this
    // plugin's table before the lookup below. A name that is not in the list leaves tp null, and
    // no values are set.
    mPluginNames.setSelectedItem(plugin);
    TablePanel tp = (TablePanel)mBackupParams.get(plugin);
    if (tp != null)
    {
      Component [] labels = tp.getLabels();
      Component [] data = (Component [])tp.getData();
      for (int i =0; i < labels.length; i++)
      {
        Debug.pl("setting text to: "+source.getParameter(((JLabel)labels[i]).getText()));
        String s = source.getParameter(((JLabel)labels[i]).getText()); 
        // A parameter missing from the source leaves that pane's current text unchanged.
        if (s!= null)
          ((ExpandoPane)data[i]).setText(s);
      }
    }
  }

  public boolean isEmpty()
  {
    // This panel never reports itself empty and makes no checks, so it always reports itself
    // healthy.
    return false;
  }
  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    return true;
  }

}
