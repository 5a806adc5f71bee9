/*
 * A Swing panel that edits one search component of a rule: a variable name, a search type and
 * subtype, an importance, a purpose, three flags and ten entry panes, each with a numeric label.
 * The constructor builds and wires every widget, getSearchComponent reads the widgets into a new
 * SearchComponent, and setSearchComponent writes one back into them. When an ActionFrame is
 * supplied, the panel renames its tab through resetName and the delete button removes the panel
 * from that frame; without a frame, renaming is skipped and the delete button is hidden. Changing
 * the type switches every entry pane's content type, and changing the importance renumbers the
 * entry labels.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ScrollablePanel;
import com.renrevia.workbench.gui.TablePanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.ontology.NodeDropPane;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SearchComponentBox extends JPanel
{
  /**
   * Type and subtype names are held as plain strings because the combo boxes hold names, not enum
   * values, so selections are compared and decoded by name.
   */
  public final static String TYPE_INDEX = SearchComponent.Type.INDEX.getName();
  public final static String TYPE_SQL = SearchComponent.Type.SQL.getName();
  public final static String SUBTYPE_STANDARD = SearchComponent.SubType.INDEX_STANDARD.getName();

  /**
   * May be null when the no-argument constructor is used; resetName checks for that, and the
   * constructor hides the delete button whose action calls this frame.
   */
  private ActionFrame mRuleFrame;
  private CutAndPasteField mVariableField = new CutAndPasteField(10);
  private JComboBox mTypeComboBox = new JComboBox();
  private JComboBox mSubtypeComboBox = new JComboBox();
  private JComboBox mImportanceComboBox = new JComboBox();
  private JComboBox mPurposeComboBox = new JComboBox();
  private JCheckBox mScoreBoosterCB = new JCheckBox(Resources.get("SRCHCOMP_SCORE_BOOSTER_LABEL"), true);
  private JCheckBox mSubsumeCB = new JCheckBox(Resources.get("SRCHCOMP_SUBSUME_LABEL"), false);
  private JCheckBox mSupplementCB = new JCheckBox(Resources.get("SRCHCOMP_SUPPLEMENT_LABEL"), true);
  /**
   * Holds the subsume and supplement checkboxes; its visibility is set from a user preference at
   * construction and later changed by setSubsume, setSupplement and showSubsumeSupplementPanel.
   */
  private JPanel mSubsumeSupplPanel = new JPanel();

  private TablePanel mTable;
  /**
   * Ten NodeDropPane entries, index-aligned with mIqLabelsList; getEntries and setEntries rely on
   * this order.
   */
  private ArrayList mIqPanesList = new ArrayList();
  private ArrayList mIqLabelsList = new ArrayList();

  public SearchComponentBox()
  {
    this(null);
  }

  /**
   * The type combo must be filled and given a selection before setSubTypeOptions runs, because
   * that method decodes the selected type to choose which subtypes to list.
   */
  public SearchComponentBox(ActionFrame pRuleFrame)
  {
    mRuleFrame = pRuleFrame;
    mTypeComboBox.addItem(TYPE_INDEX);
    mTypeComboBox.addItem(TYPE_SQL);
    mTypeComboBox.setSelectedItem(TYPE_INDEX);

    setSubTypeOptions();
    // The subtype combo is editable, so a user can type a subtype that is not listed;
    // getSearchComponent registers such a name through SubType.add.
    mSubtypeComboBox.setEditable(true);
    mSubtypeComboBox.setSelectedItem(SUBTYPE_STANDARD);

    // Label text 1000 - i gives 1000, 999, down to 991, which matches the default importance of 2,
    // since the importance listener uses 10^(2+1) = 1000.
    for(int i = 0; i < 10; i++)
    {
      // Each pane overrides getInsets to return the same fixed margins instead of whatever its own
      // border would supply.
      final Insets insets = new Insets(2,3,2,2);
      NodeDropPane pane = new NodeDropPane()
          {
            public Insets getInsets()
            {
              return insets;
            }
          };
      mIqPanesList.add(pane);
      WLabel label = new WLabel((1000 - i)+"");
      mIqLabelsList.add(label);
    }

    // The tab title depends on the variable text, so the tab is renamed once editing of the field
    // ends.
    mVariableField.addFocusListener(new FocusListener()
                                    {
                                      public void focusGained(FocusEvent e)
                                      {
                                      }
                                      public void focusLost(FocusEvent e)
                                      {
                                        resetName();
                                      }
                                    });
    // On a type change the tab is renamed, the subtype list is rebuilt for the new type, and each
    // entry pane's content type is switched.
    mTypeComboBox.addActionListener(new ActionListener()
                                    {
                                      public void actionPerformed(ActionEvent e)
                                      {
                                        try
                                        {
                                          Kit.assureUser();
                                          resetName();
                                          setSubTypeOptions();
                                          boolean index_chosen = mTypeComboBox.getSelectedItem().equals(TYPE_INDEX);
                                          for(int i = 0; i < mIqPanesList.size(); i++)
                                          {
                                            NodeDropPane pane = (NodeDropPane)mIqPanesList.get(i);
                                            // The text is read before setContentType and set again
                                            // afterwards, so each entry keeps its contents under
                                            // the new content type.
                                            String text = pane.getText();
                                            if(index_chosen)
                                            {
                                              // Index searches use "text/iml" and every other type
                                              // uses "text/sql".
                                              pane.setContentType("text/iml");
                                              pane.setText(text);
                                            }
                                            else
                                            {
                                              pane.setContentType("text/sql");
                                              pane.setText(text);
                                            }
                                          }
                                        }
                                        catch (Exception ex)
                                        {
                                          Kit.handleProgramException(ex);
                                        }
                                      }
                                    });
    // Both the combo and its editor component get focus listeners, because in an editable combo
    // the typing happens in the editor, which owns focus.
    mSubtypeComboBox.addFocusListener(new FocusListener()
                                    {
                                      public void focusGained(FocusEvent e)
                                      {
                                      }
                                      public void focusLost(FocusEvent e)
                                      {
                                        resetName();
                                      }
                                    });
    mSubtypeComboBox.getEditor().getEditorComponent().addFocusListener(new FocusListener()
                                                                       {
                                                                         public void focusGained(FocusEvent e)
                                                                         {

                                                                         }
                                                                         public void focusLost(FocusEvent e)
                                                                         {
                                                                           resetName();
                                                                         }
                                                                       });
    setOpaque(false);

    // Importance ids run from 4 for required down to 0 for trivial; the item with id 2 is kept in
    // imp_item so it can be made the default selection.
    mImportanceComboBox.addItem(new ChoiceItem(4, Resources.get("SC_IMPORTANCE_REQUIRED")));
    mImportanceComboBox.addItem(new ChoiceItem(3, Resources.get("SC_IMPORTANCE_VERY_IMPORTANT")));
    ChoiceItem imp_item = new ChoiceItem(2, Resources.get("SC_IMPORTANCE_IMPORTANT"));
    mImportanceComboBox.addItem(imp_item);
    mImportanceComboBox.addItem(new ChoiceItem(1,Resources.get("SC_IMPORTANCE_MINOR")));
    mImportanceComboBox.addItem(new ChoiceItem(0,Resources.get("SC_IMPORTANCE_TRIVIAL")));
    mImportanceComboBox.setSelectedItem(imp_item);
    mImportanceComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          Kit.assureUser();
          int value = ((ChoiceItem)mImportanceComboBox.getSelectedItem()).getType();
          // The top label is 10^(id+1). For Required (4) the labels run 100000 down to 99991; for
          // Trivial (0) they run 10 down to 1. The double from Math.pow is exact for these small
          // powers, so the int cast loses nothing.
          int label_value = (int)Math.pow(10,value+1);
          for(int i = 0; i < mIqLabelsList.size(); i++)
          {
            WLabel label = (WLabel)mIqLabelsList.get(i);
            label.setText((label_value - i)+"");
          }
        }
        catch (Exception ex)
        {
          Kit.handleProgramException(ex);
        }
      }
    });
    int[] purposes = AnswerPart.getPurposeTypes();
    // Id -1 stands for all purposes and is listed first; getSearchComponent uses the same -1 when
    // nothing is selected.
    mPurposeComboBox.addItem(new ChoiceItem(-1, Resources.get("SC_ALL_PURPOSE")));
    for(int i = 0; i < purposes.length; i++)
    {
      String label = AnswerPart.getPurposeTypeLabel(purposes[i]);
      ChoiceItem item = new ChoiceItem(purposes[i], label);
      mPurposeComboBox.addItem(item);
    }

    // The arrays for TablePanel are built from the two lists, so both lists must already hold all
    // ten panes and labels at this point.
    mTable = new TablePanel(getSearchForLabels(),getSearchForFields());
    ScrollablePanel table_panel = new ScrollablePanel();
    WLabel table_label = new WLabel(Resources.get("SRCHCOMP_TABLE_LABEL"));
    table_panel.setLayout(new BorderLayout());
    table_panel.add(table_label,BorderLayout.NORTH);
    table_panel.add(mTable,BorderLayout.CENTER);

    // The prompt is built once here, while the variable field is still empty, so getName supplies
    // the generic resource label rather than a variable-based name.
    final String really_delete = Resources.get("SRCHCOMP_DELETE_PROMPT",new String[]{getName()});
    AbstractAction delete_action = new AbstractAction("", GUIKit.icon("REMOVE_ELEMENT"))
                              {
                                public void actionPerformed(ActionEvent e)
                                {
                                  try
                                  {
                                    Kit.assureUser();
                                    if(LEKSKit.confirmed(really_delete,Resources.get("CONFIRM_DELETE_TITLE"),GUIKit.icon("DELETE_BIG")))
                                    {
                                      // The tab is removed first, and then the frame is asked to
                                      // adjust its remaining actions.
                                      mRuleFrame.removeActionTab(SearchComponentBox.this);
                                      mRuleFrame.adjustActions();
                                    }
                                  }
                                  catch (Exception ex)
                                  {
                                    Kit.handleProgramException(ex);
                                  }
                                }
                              };
    JButton delete_button = new JButton(delete_action);
    delete_button.setToolTipText(Resources.get("SRCHCOMP_TOOLTIP_DELETE"));
    delete_button.setBorder(null);

    //show the subsumption and supplementation CBs only if the Preference is set to true
    mSubsumeSupplPanel.setLayout(new BorderLayout());
    mSubsumeSupplPanel.add(mSubsumeCB,BorderLayout.CENTER);
    mSubsumeSupplPanel.add(mSupplementCB,BorderLayout.WEST);
    mSubsumeSupplPanel.setBorder(null);
    // The preference key is itself read from resources; if the preference is missing, the panel
    // starts hidden.
    mSubsumeSupplPanel.setVisible((Preferences.userNodeForPackage(Launcher.class).getBoolean(Resources.get("MENU_SUBSUME_PREF"), false)));

    WLabel variableLabel = new WLabel(Resources.get("SRCHCOMP_VARIABLE_LABEL")+":");
    WLabel type_label = new WLabel(Resources.get("SRCHCOMP_SEARCH_TYPE_LABEL")+":");
    WLabel importance_label = new WLabel(Resources.get("SRCHCOMP_IMPORTANCE_LABEL")+":");
    WLabel purpose_label = new WLabel(Resources.get("SRCHCOMP_PURPOSE_LABEL")+":");

    // Header grid: row 0 holds the variable label and field, the type and subtype combos and the
    // delete button; row 1 holds importance, purpose and the subsume panel; row 2 holds the score
    // booster.
    GridBagLayout sectionGridBag = new GridBagLayout();
    GridBagConstraints sectionConstraints = new GridBagConstraints();
    JPanel section_type_panel = new JPanel();
    section_type_panel.setLayout(sectionGridBag);


    sectionConstraints.insets = new Insets(0,2,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHEAST;
    sectionConstraints.gridwidth = 1;
    sectionConstraints.gridx = 0;
    sectionConstraints.gridy = 0;
    sectionConstraints.weightx = 0;
    sectionConstraints.weighty = 0;
    sectionGridBag.setConstraints(variableLabel, sectionConstraints);
    section_type_panel.add(variableLabel);

    sectionConstraints.insets = new Insets(0,0,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHWEST;
    sectionConstraints.fill = GridBagConstraints.HORIZONTAL;
    // Columns are assigned by incrementing gridx, so inserting a widget here shifts every later
    // cell in the row.
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 1;
    sectionGridBag.setConstraints(mVariableField, sectionConstraints);
    section_type_panel.add(mVariableField);

    sectionConstraints.insets = new Insets(0,2,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHEAST;
    sectionConstraints.fill = GridBagConstraints.NONE;
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 0;
    sectionGridBag.setConstraints(type_label, sectionConstraints);
    section_type_panel.add(type_label);

    sectionConstraints.insets = new Insets(0,0,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHWEST;
    sectionConstraints.fill = GridBagConstraints.HORIZONTAL;
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 1;
    sectionGridBag.setConstraints(mTypeComboBox, sectionConstraints);
    section_type_panel.add(mTypeComboBox);

    sectionConstraints.gridx++;
    sectionGridBag.setConstraints(mSubtypeComboBox, sectionConstraints);
    section_type_panel.add(mSubtypeComboBox);

    sectionConstraints.anchor = GridBagConstraints.NORTHEAST;
    sectionConstraints.fill = GridBagConstraints.NONE;
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 0;
    sectionGridBag.setConstraints(delete_button, sectionConstraints);
    section_type_panel.add(delete_button);
    // The delete action dereferences mRuleFrame, so the button is hidden when no frame was
    // supplied.
    if(mRuleFrame == null)
    {
      delete_button.setVisible(false);
    }

    sectionConstraints.insets = new Insets(0,2,0,0);
    sectionConstraints.gridx = 0;
    sectionConstraints.gridy++;
    sectionConstraints.weightx = 0;
    sectionConstraints.anchor = GridBagConstraints.NORTHEAST;
    sectionConstraints.fill = GridBagConstraints.NONE;
    sectionGridBag.setConstraints(importance_label, sectionConstraints);
    section_type_panel.add(importance_label);

    sectionConstraints.insets = new Insets(0,0,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHWEST;
    sectionConstraints.fill = GridBagConstraints.HORIZONTAL;
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 1;
    sectionGridBag.setConstraints(mImportanceComboBox, sectionConstraints);
    section_type_panel.add(mImportanceComboBox);

    sectionConstraints.insets = new Insets(0,2,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHEAST;
    sectionConstraints.fill = GridBagConstraints.NONE;
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 0;
    sectionGridBag.setConstraints(purpose_label, sectionConstraints);
    section_type_panel.add(purpose_label);

    sectionConstraints.insets = new Insets(0,0,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHWEST;
    sectionConstraints.fill = GridBagConstraints.HORIZONTAL;
    sectionConstraints.gridx++;
    sectionConstraints.weightx = 1;
    sectionGridBag.setConstraints(mPurposeComboBox, sectionConstraints);
    section_type_panel.add(mPurposeComboBox);

    sectionConstraints.fill = GridBagConstraints.NONE;
    // The subsume panel sits at column 4 of row 1 and spans two columns.
    sectionConstraints.gridwidth = 2;
    sectionConstraints.gridx++;
    sectionGridBag.setConstraints(mSubsumeSupplPanel, sectionConstraints);
    section_type_panel.add(mSubsumeSupplPanel);

    //score booster here
    sectionConstraints.insets = new Insets(0,0,0,0);
    sectionConstraints.anchor = GridBagConstraints.NORTHWEST;
    sectionConstraints.fill = GridBagConstraints.HORIZONTAL;
    sectionConstraints.gridwidth = 2;
    // Column 4 places the score booster directly under the subsume panel.
    sectionConstraints.gridx = 4;
    sectionConstraints.gridy++;
    sectionConstraints.weightx = 1;
    sectionGridBag.setConstraints(mScoreBoosterCB, sectionConstraints);
    section_type_panel.add(mScoreBoosterCB);


    // Outer layout: the header panel fills row 0 horizontally, and the scrolling table in row 1
    // takes all extra vertical space because its weighty is 1.
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 0;
    gridbag.setConstraints(section_type_panel, constraints);
    add(section_type_panel);

    JScrollPane scrollpane = new JScrollPane(table_panel);
    scrollpane.setBorder(null);
    // Font metrics come from the first pane, which relies on the ten panes created above.
    NodeDropPane sample_pane = (NodeDropPane)mIqPanesList.get(0);
    FontMetrics fm = sample_pane.getFontMetrics(sample_pane.getFont());
    int font_height = fm.getHeight();
    scrollpane.getVerticalScrollBar().setUnitIncrement(font_height);    //scroll one line at a time rather than jerky pixel increments

    constraints.insets = new Insets(3,3,3,3);
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridy++;
    constraints.weighty = 1;
    gridbag.setConstraints(scrollpane,constraints);
    add(scrollpane);
    validate();
  }

  /**
   * Clears the subtype combo and refills it with the subtypes that SearchComponent.SubType reports
   * for the currently selected type name.
   */
  private void setSubTypeOptions()
  {
    mSubtypeComboBox.removeAllItems();
    SearchComponent.SubType[] subs = SearchComponent.SubType.getSubTypes(SearchComponent.Type.decode((String)mTypeComboBox.getSelectedItem()));
    for (int i = 0; i < subs.length; i++)
    {
      mSubtypeComboBox.addItem(subs[i].getName());
    }
  }

  /**
   * Forces the subsume and supplement checkboxes into view, whatever the preference said at
   * construction.
   */
  public void showSubsumeSupplementPanel()
  {
   if(mSubsumeSupplPanel != null)
    {
      mSubsumeSupplPanel.setVisible(true);
    }
  }

  public boolean getScoreBooster()
  {
    return mScoreBoosterCB.isSelected();
  }

  public void setScoreBooster(boolean pScoreBoosterSelected)
  {
    mScoreBoosterCB.setSelected(pScoreBoosterSelected);
  }
  
  public boolean getSubsume()
  {
    return mSubsumeCB.isSelected();
  }

  /**
   * Unchecking subsume shows the panel, and checking it while supplement is also checked hides it.
   * Checking subsume with supplement unchecked leaves the visibility as it was.
   */
  public void setSubsume(boolean pSubsumeSelected)
  {
    mSubsumeCB.setSelected(pSubsumeSelected);
    if(!pSubsumeSelected)
    {
      mSubsumeSupplPanel.setVisible(true);
    }
    if(pSubsumeSelected && getSupplement())
    {
     mSubsumeSupplPanel.setVisible(false);
    }
  }

  public boolean getSupplement()
  {
    return mSupplementCB.isSelected();
  }

  /**
   * Mirrors setSubsume: unchecking shows the panel, and checking it while subsume is also checked
   * hides it.
   */
  public void setSupplement(boolean pSupplementSelected)
  {
    mSupplementCB.setSelected(pSupplementSelected);
    if(!pSupplementSelected)
    {
     mSubsumeSupplPanel.setVisible(true);
    }
    if(pSupplementSelected && getSubsume())
    {
     mSubsumeSupplPanel.setVisible(false);
    }
  }

  /**
   * Returns the id of the selected importance item, from 0 to 4.
   */
  public int getImportance()
  {
    return ((ChoiceItem)mImportanceComboBox.getSelectedItem()).getType();
  }

  public String getSection()
  {
    return mVariableField != null ?  mVariableField.getText():"";
  }

  public String getType()
  {
    return mTypeComboBox != null ? mTypeComboBox.getSelectedItem().toString() : "";
  }

  /**
   * The result can be typed text that is not in the list, because the combo is editable.
   */
  public String getSubtype()
  {
    return mSubtypeComboBox != null ? (String)mSubtypeComboBox.getSelectedItem() : "";
  }

  /**
   * Returns the panes in list order; the constructor passes this array to TablePanel alongside the
   * labels.
   */
  public Component[] getSearchForFields()
  {
    Component c[] = new Component[mIqPanesList.size()];
    return (Component[])mIqPanesList.toArray(c);
  }

  public Component[] getSearchForLabels()
  {
    Component c[] = new Component[mIqLabelsList.size()];
    return (Component[])mIqLabelsList.toArray(c);
  }

  /**
   * Moves focus away from the subtype editor so that its focus-lost handling runs before the
   * values are read. Then it pauses for half a second on the calling thread, ignoring any
   * interruption.
   */
  public SearchComponent getSearchComponent()
  {
    mSubtypeComboBox.getEditor().getEditorComponent().transferFocus();    //get focus off the editable combo box if we have one
    try
    {
      Thread.sleep(500);
    }
    catch (InterruptedException ex)
    {
    }
    SearchComponent.Type sctype = SearchComponent.Type.decode(mTypeComboBox.getSelectedItem().toString());
    // The subtype text is trimmed; if no known subtype has that name, a new one is registered
    // under it.
    String subtypeString = ((String)mSubtypeComboBox.getSelectedItem()).trim();
    SearchComponent.SubType scsubtype = SearchComponent.SubType.decode(subtypeString);
    if (scsubtype == null)
    {
      scsubtype = SearchComponent.SubType.add(subtypeString);
    }
    ChoiceItem item = (ChoiceItem)mPurposeComboBox.getSelectedItem();
    int purpose_type;
    if(item == null)
    {
      purpose_type = -1;
    }
    else
    {
      purpose_type = item.getType();
    }
    // The first constructor argument is passed as null, and the entries come from getEntries in
    // pane order.
    SearchComponent search_component = new SearchComponent(null,
                                                           mVariableField.getText(),
                                                           sctype,
                                                           scsubtype,
                                                           mScoreBoosterCB.isSelected(),
                                                           mSubsumeCB.isSelected(),
                                                           mSupplementCB.isSelected(),
                                                           SearchComponent.Importance.decode(getImportance()),
                                                           purpose_type,
                                                           getEntries()
                                                          );
    return search_component;
  }

  /**
   * The type is set before the subtype because a type change rebuilds the subtype list, which
   * would discard a subtype selected earlier.
   */
  public void setSearchComponent(SearchComponent pSearchComponent)
  {
    mVariableField.setText(pSearchComponent.getSection());
    mTypeComboBox.setSelectedItem(pSearchComponent.getType().getName());
    // An editable JComboBox accepts setSelectedItem for a name that is not in its list, so a
    // custom subtype is shown as stored.
    mSubtypeComboBox.setSelectedItem(pSearchComponent.getSubType().getName());
    setScoreBooster(pSearchComponent.getScoreBooster());
    // Supplement is set last, so it decides the final visibility: if both flags are true the panel
    // is hidden, and if either is false it is shown.
    setSubsume(pSearchComponent.getSubsume());
    setSupplement(pSearchComponent.getSupplement());
    // The importance loop stops at the first item whose id matches; if none matches, the current
    // selection stays.
    int imp_int = pSearchComponent.getImportance().getId();    //select the importance item by matching its id
    for( int i = 0; i<mImportanceComboBox.getItemCount(); i++)
    {
     ChoiceItem ci = (ChoiceItem)mImportanceComboBox.getItemAt(i);
      if(ci.getType() == imp_int)
      {
        mImportanceComboBox.setSelectedItem(ci);
        break;
      }
    }
    int purpose = pSearchComponent.getPurpose();
    // This loop has no break, so the last item with a matching id wins; an unknown purpose leaves
    // the current selection unchanged.
    for(int i=0; i<mPurposeComboBox.getItemCount(); i++)
    {
      ChoiceItem purpose_item = (ChoiceItem)mPurposeComboBox.getItemAt(i);
      if(purpose_item.getType() == purpose)
      {
        mPurposeComboBox.setSelectedItem(purpose_item);
      }
    }
    setEntries(pSearchComponent.getEntries());
  }

  /**
   * Returns one string per pane, ten in all, in the same order as the labels.
   */
  public  ArrayList getEntries()
  {
    ArrayList iq_values = new ArrayList();
    for(int i = 0; i <mIqPanesList.size(); i++)
    {
      ExpandoPane pane = (ExpandoPane)mIqPanesList.get(i);
      iq_values.add(pane.getText());
    }
    return iq_values;
  }

  /**
   * Returns the current label texts, which depend on the selected importance.
   */
  public ArrayList getEntryLabels()
  {
    ArrayList iq_labels = new ArrayList();
    for(int i = 0; i < mIqLabelsList.size(); i++)
    {
      JLabel label = (JLabel)mIqLabelsList.get(i);
      iq_labels.add(label.getText());
    }
    return iq_labels;
  }

  /**
   * A null list does nothing. A shorter list fills only the first panes and leaves the rest
   * untouched. A list of more than ten makes mIqPanesList.get throw IndexOutOfBoundsException.
   */
  public void setEntries(List pIqs)
  {
    if(pIqs != null)
    {
      for(int i=0; i < pIqs.size(); i++)
      {
        ExpandoPane pane = (ExpandoPane)mIqPanesList.get(i);
        String text = (String)pIqs.get(i);
        pane.setText(text);
      }
    }
  }

  /**
   * The variable text is not trimmed here, so a field holding only spaces counts as non-empty.
   * Entries are trimmed, so blank ones are ignored.
   */
  public boolean isEmpty()
  {
    if(!getSection().equals(""))
    {
      return false;
    }

    ArrayList iq_values = getEntries();
    for(int i = 0; i < iq_values.size(); i++)
    {
      String s = (String)iq_values.get(i);
      s = s.trim();
      if(!s.equals(""))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * With variable text "v", the name is "v (TYPE:SUBTYPE)", built from the selected names. With no
   * variable text, it is the generic resource label.
   */
  public String getName()
  {
    if(!getSection().equals(""))
    {
      return  getSection() + " ("+getType()+":"+getSubtype()+")";
    }
    return Resources.get("SEARCHCOMPONENT");
  }

  /**
   * Pushes the current name to the owning frame's tab; without a frame nothing happens.
   */
  public void resetName()
  {
    if(mRuleFrame != null)
    {
      mRuleFrame.renameActionTab(this,getName());
    }
  }

  /**
   * A blank variable after trimming appends a message naming this panel to pMsgBuffer and returns
   * false; any other variable passes.
   */
  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    if(getSection().trim().equals(""))
    {
      pMsgBuffer.append(Resources.get("SRCHCOMP_NO_VARIABLE_MSG",new String[]{getName()}));
      return false;
    }
    return true;
  }
}
