/*
 * A Swing panel that edits one content restriction, shown as a tab in an ActionFrame: the user
 * picks collections and attributes from two lists and an AND or OR relation between them. The
 * constructor fills both list models through loadModels, wires the select-all, clear and delete
 * controls, and lays everything out on a grid. getContentRestriction packs the selection into a
 * three-element list: collection set, attribute set, then a Boolean that is true for AND.
 * setContentRestriction reads that same shape back and needs the models already loaded, because it
 * selects items by their position in the models. isEmpty and isHealthy report on the current
 * selection.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.content.CollectionUtils;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.util.Debug;

import gnu.trove.TIntArrayList;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class ContentRestrictionPanel extends JPanel {

  WLabel blurb = new WLabel(Resources.get("RESTRICTIONS_DESCRIPTION_MSG"));

  JList coll_list = new JList();

  JList attr_list = new JList();
  
  /**
   * Backs coll_list. The select-all button and setContentRestriction both select rows by index
   * into this model.
   */
  DefaultListModel mCollectionsModel = new DefaultListModel();
  
  DefaultListModel mAttributesModel = new DefaultListModel();

  WLabel coll_label = new WLabel(Resources.get("RESTRICTIONS_COLLECTIONS_LABEL")+": ");

  WLabel attr_label = new WLabel(Resources.get("RESTRICTIONS_ATTRIBUTES_LABEL")+": ");

  JButton coll_button = new JButton(Resources.get("RESTRICTIONS_BUTTON_SELECT_ALL"));

  JButton attr_button = new JButton(Resources.get("RESTRICTIONS_BUTTON_SELECT_ALL"));

  JButton coll_clear_button = new JButton(Resources.get("BUTTON_CLEAR"));

  JButton attr_clear_button = new JButton(Resources.get("BUTTON_CLEAR"));

  /**
   * Built in the constructor, not here, because its action removes this panel from mRuleFrame.
   */
  JButton delete_button;

  /**
   * The frame that owns this tab; main passes null.
   */
  ActionFrame mRuleFrame;

  JRadioButton and_radio = new JRadioButton(Resources.get("RESTRICTIONS_BUTTON_AND_RELATION"));

  JRadioButton or_radio = new JRadioButton(Resources.get("RESTRICTIONS_BUTTON_OR_RELATION"));

  public ContentRestrictionPanel(ActionFrame pRuleFrame)
  {
    mRuleFrame = pRuleFrame;
    // The ButtonGroup keeps the two radios exclusive; OR is the starting relation.
    ButtonGroup group = new ButtonGroup();
    group.add(and_radio);
    group.add(or_radio);
    or_radio.setSelected(true);

    // Checks Kit.assureUser, then asks for confirmation with a prompt naming this panel through
    // getName. Only if the user confirms is the tab removed and adjustActions called, in that
    // order. Any exception goes to Kit.handleProgramException.
    Action delete_action = new AbstractAction("", GUIKit.icon("REMOVE_ELEMENT")) {
      public void actionPerformed(ActionEvent e)
      {
        try {
          Kit.assureUser();
          if (LEKSKit.confirmed(mRuleFrame,
                                Resources.get("RESTRICTIONS_DELETE_PROMPT",
                              new String[] {getName()}
                                ),
                                Resources.get("CONFIRM_DELETE_TITLE"),
                                GUIKit.icon(
              "DELETE_BIG"))) {
            mRuleFrame.removeActionTab(ContentRestrictionPanel.this);
            mRuleFrame.adjustActions();
          }
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    };

    delete_button = new JButton(delete_action);
    delete_button.setToolTipText(Resources.get("RESTRICTIONS_TOOLTIP_DELETE"));
    delete_button.setBorder(null);

    coll_list.setModel(mCollectionsModel);
    attr_list.setModel(mAttributesModel);

    JScrollPane coll_scrollpane = new JScrollPane(coll_list);
    JScrollPane attr_scrollpane = new JScrollPane(attr_list);

    coll_button.setMargin(new Insets(0, 2, 0, 2));
    attr_button.setMargin(new Insets(0, 2, 0, 2));
    coll_clear_button.setMargin(new Insets(0, 2, 0, 2));
    attr_clear_button.setMargin(new Insets(0, 2, 0, 2));

    // Selects every row by listing all indices, e.g. a model of three items gives [0, 1, 2]. The
    // TIntArrayList supplies the int[] that setSelectedIndices takes; an empty model gives an
    // empty array.
    coll_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        try {
          Kit.assureUser();
          TIntArrayList coll_array = new TIntArrayList();
          for (int i = 0; i < mCollectionsModel.size(); i++) {
            coll_array.add(i);
          }
          coll_list.setSelectedIndices(coll_array.toNativeArray());
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }

      }
    });

    attr_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        try {
          Kit.assureUser();
          TIntArrayList attr_array = new TIntArrayList();
          for (int i = 0; i < mAttributesModel.size(); i++) {
            attr_array.add(i);
          }
          attr_list.setSelectedIndices(attr_array.toNativeArray());
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    });

    // Clearing is done on the JList selection only; the model items stay.
    coll_clear_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        try {
          Kit.assureUser();
          coll_list.clearSelection();
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    });

    attr_clear_button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        try {
          Kit.assureUser();
          attr_list.clearSelection();
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    });


    // Configured items are loaded first, so any Debug entries are appended after them.
    loadModels();

    // When Debug is on, three fixed entries are added to each list.
    if (Debug.isOn()) {
      mCollectionsModel.addElement("coll1");
      mCollectionsModel.addElement("coll2");
      mCollectionsModel.addElement("coll3");
      mAttributesModel.addElement("attr1");
      mAttributesModel.addElement("attr2");
      mAttributesModel.addElement("attr3");
    }


    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    setLayout(gridbag);

    JPanel and_or_panel = new JPanel();

    and_or_panel.setLayout(new BorderLayout());
    and_or_panel.add(and_radio, BorderLayout.NORTH);
    and_or_panel.add(or_radio, BorderLayout.SOUTH);

    JPanel coll_button_panel = new JPanel();

    coll_button_panel.add(coll_button);
    coll_button_panel.add(coll_clear_button);

    JPanel attr_button_panel = new JPanel();

    attr_button_panel.add(attr_button);
    attr_button_panel.add(attr_clear_button);

    // Blurb.
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 3;
    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.gridx = 0;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.WEST;

    gridbag.setConstraints(blurb, constraints);
    add(blurb);

    // Delete button.
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridx = 0;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.NORTHEAST;

    gridbag.setConstraints(delete_button, constraints);
    add(delete_button);

    // COL/ATTR labels and button.
    constraints.gridwidth = 1;
    constraints.insets = new Insets(5, 5, 0, 0);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.SOUTHWEST;

    gridbag.setConstraints(coll_label, constraints);
    add(coll_label);

    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.gridx++;
    constraints.anchor = GridBagConstraints.SOUTHEAST;

    gridbag.setConstraints(coll_button_panel, constraints);
    add(coll_button_panel);

    constraints.anchor = GridBagConstraints.SOUTHWEST;
    constraints.insets = new Insets(5, 0, 0, 5);
    constraints.gridx++;

    gridbag.setConstraints(attr_label, constraints);
    add(attr_label);

    constraints.anchor = GridBagConstraints.SOUTHEAST;
    constraints.insets = new Insets(0, 0, 0, 5);
    constraints.gridx++;

    gridbag.setConstraints(attr_button_panel, constraints);
    add(attr_button_panel);

    // Collections list.
    constraints.gridwidth = 2;
    constraints.gridheight = 2;
    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.fill = GridBagConstraints.BOTH;

    gridbag.setConstraints(coll_scrollpane, constraints);
    add(coll_scrollpane);

    // And-Or radio button.
    constraints.anchor = GridBagConstraints.SOUTHWEST;
    constraints.gridheight = 1;
    constraints.gridx = 2;
    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0;
    constraints.weighty = 0;

    gridbag.setConstraints(and_or_panel, constraints);
    add(and_or_panel);

    // Attribute list.
    constraints.anchor = GridBagConstraints.SOUTHEAST;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(0, 0, 5, 5);

    gridbag.setConstraints(attr_scrollpane, constraints);
    add(attr_scrollpane);
  }

  /**
   * Overrides Component.getName, so the resource text is returned whatever setName was given. The
   * delete prompt and the health message both show it.
   */
  public String getName()
  {
    return Resources.get("CONTENT_RESTRICTION");
  }

  /**
   * The result order is fixed at [collections, attributes, AND flag], because
   * setContentRestriction reads it by position. Selected values are cast to String, so the models
   * must hold strings. With nothing selected, the two sets are empty.
   */
  public List getContentRestriction()
  {
    ArrayList list = new ArrayList();
    HashSet coll_set = new HashSet();

    // Load selected collections.
    Object[] cvalues = coll_list.getSelectedValues();
    for (int i = 0; i < cvalues.length; i++) {
      String str = (String) cvalues[i];
      coll_set.add(str);
    }

    HashSet attr_set = new HashSet();

    // Load selected attributes.
    Object[] avalues = attr_list.getSelectedValues();
    for (int i = 0; i < avalues.length; i++) {
      String str = (String) avalues[i];
      attr_set.add(str);
    }

    list.add(coll_set);
    list.add(attr_set);
    list.add(Boolean.valueOf(and_radio.isSelected()));

    return list;
  }

  /**
   * pList needs at least two elements. When the third is missing the relation falls back to OR:
   * for example, a two-element list selects or_radio.
   */
  public void setContentRestriction(List pList)
  {
    Set coll_set = (Set) pList.get(0);
    Set attr_set = (Set) pList.get(1);
    Boolean and_selected = Boolean.FALSE;

    if (pList.size() > 2) {
      and_selected = (Boolean) pList.get(2);
    }

    TIntArrayList coll_array = new TIntArrayList();
    TIntArrayList attr_array = new TIntArrayList();

    // Each stored name is turned back into a row index with indexOf, so the restored selection
    // depends on the current model contents.
    Iterator i = coll_set.iterator();

    while (i.hasNext()) {
      String cstr = (String) i.next();
      int index = mCollectionsModel.indexOf(cstr);
      coll_array.add(index);
    }

    Iterator j = attr_set.iterator();

    while (j.hasNext()) {
      String astr = (String) j.next();
      int index = mAttributesModel.indexOf(astr);
      attr_array.add(index);
    }

    coll_list.setSelectedIndices(coll_array.toNativeArray());
    attr_list.setSelectedIndices(attr_array.toNativeArray());
    and_radio.setSelected(and_selected.booleanValue());
    or_radio.setSelected(!and_selected.booleanValue());
  }

  /**
   * Counts both "nothing selected in either list" and "everything selected in both" as empty. A
   * mixed state, such as all collections with no attributes, returns false. With two empty models
   * the first branch already returns true.
   */
  public boolean isEmpty()
  {
    if ((coll_list.getSelectedValues().length == 0)
        && (attr_list.getSelectedValues().length == 0)) {
      return true;
    }
    else if ((coll_list.getSelectedValues().length
              == mCollectionsModel.size())
             && (attr_list.getSelectedValues().length
                 == mAttributesModel.size())) {
      return true;
    }

    return false;
  }

  /**
   * Fails only when neither list has a selection, appending a message that names this panel. A
   * full selection passes here even though isEmpty reports it as empty.
   */
  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    if ((coll_list.getSelectedValue() == null)
        && (attr_list.getSelectedValue() == null)) {
      pMsgBuffer.append(Resources.get("RESTRICTIONS_EMPTY_MSG",
                                      new String[] {getName()}));
      return false;
    }

    return true;
  }

  /**
   * Shows a wait cursor on the DictionaryManager instance and a status message for each phase. The
   * configured items are appended in the order they are returned. A caught exception is reported
   * and leaves whatever was already added. The status is cleared and the cursor restored whether
   * loading succeeded or an exception was caught.
   */
  private void loadModels()
  {
    DictionaryManager.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try{
      LEKSKit.STATUS.set(Resources.get("RESTRICTIONS_STATUS_LOADING_COLL"));
      List collections = CollectionUtils.getConfiguredCollections();
      Iterator i = collections.iterator();
      while (i.hasNext()){
        mCollectionsModel.addElement(i.next());
      }
      
      LEKSKit.STATUS.set(Resources.get("RESTRICTIONS_STATUS_LOADING_ATTR"));
      List attrs = CollectionUtils.getConfiguredAttributes();
      Iterator j = attrs.iterator();
      while (j.hasNext()){
        mAttributesModel.addElement(j.next());
      }
    }catch(Exception ex){
      Kit.handleProgramException(ex);
    }
    LEKSKit.STATUS.clear();
    DictionaryManager.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Shows the panel alone in a 500 by 200 frame with no owning ActionFrame.
   */
  public static void main(String[] pArgs)
  {
    JFrame frame = new JFrame();

    frame.getContentPane().add(new ContentRestrictionPanel(null));
    frame.setSize(500, 200);
    frame.setVisible(true);
  }
}
