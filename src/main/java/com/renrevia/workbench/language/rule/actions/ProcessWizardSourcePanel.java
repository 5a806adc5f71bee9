/*
 * Lets the user pick a process wizard from a combo box and turns that choice into a
 * PluginAnswerSource of type "Process Wizard", storing the wizard's id under the "ID" parameter.
 * The combo box is filled once, from ProcessWizard's id card set, before the layout is built.
 * setAnswerSource reverses getAnswerSource by selecting the card whose id matches the stored one,
 * and shows a warning dialog when none matches. isEmpty and isHealthy both treat a combo box with
 * no selected item as unfilled.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.workbench.dialog.ProcessWizard;
import com.renrevia.workbench.dialog.WizardIdCard;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ProcessWizardSourcePanel extends AnswerSourcePanel {

   private JComboBox mWizardsComboBox = new JComboBox();
   private WLabel mDescription = new WLabel("Select the process wizard you want to use: ");
   private HashMap mWizardFileNameMap = new HashMap();

   public ProcessWizardSourcePanel(ActionFrame parent) {
      super();
      // Items are added in the id card set's iteration order; Swing's default combo model selects
      // the first item added, so a selection exists whenever the set is non-empty.
      loadWizardsComboBox();
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      setLayout(gridbag);
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      gridbag.setConstraints(mDescription, constraints);
      add(mDescription);
      constraints.gridx++;
      constraints.weightx = 1.0;
      gridbag.setConstraints(mWizardsComboBox, constraints);
      add(mWizardsComboBox);
      JPanel filler = new JPanel();
      // The filler gets weighty 1.0 and fill BOTH so it takes up leftover space instead of the
      // label and combo box.
      constraints.weighty = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(filler, constraints);
      add(filler);
      }

   /** Returns an answer source based on the user's input. */
   public AnswerSource getAnswerSource() {
      PluginAnswerSource pas = new PluginAnswerSource("Process Wizard");
      WizardIdCard selectedIdCard = (WizardIdCard)mWizardsComboBox.getSelectedItem();
      // With nothing selected the "ID" parameter is left out, and setAnswerSource later ignores
      // such a source.
      if (selectedIdCard != null) {
         pas.addParameter("ID", selectedIdCard.getWizardId());
         }
      return pas;
      }

   /** Configures this panel according to the metadata object passed in as an
      argument. */
   public void setAnswerSource(AnswerSource pAnswerSource) {
      String notFoundMsg = null;
      // The cast requires a PluginAnswerSource; any other AnswerSource type throws
      // ClassCastException.
      PluginAnswerSource pas = (PluginAnswerSource)pAnswerSource;
      String wizardID = pas.getParameter("ID");
      // A source with no "ID" leaves the current selection unchanged and shows no warning.
      if (wizardID != null) {
         int wizardCount = mWizardsComboBox.getItemCount();
         for (int i = 0; i < wizardCount; i++) {
            WizardIdCard idCard = (WizardIdCard)mWizardsComboBox.getItemAt(i);
            if (wizardID.equals(idCard.getWizardId())) {
               mWizardsComboBox.setSelectedItem(idCard);
               // The first card whose id equals the stored one wins, and returning here skips the
               // warning.
               return;
               }
            }
         // Reached only when no card matches; the previous selection stays in place.
         notFoundMsg = "The process wizard pointed to by this rule cannot be found!\n"
            + "Its ID is " + wizardID;
         }
      if (notFoundMsg != null) {
         JOptionPane.showMessageDialog(this, notFoundMsg,
            "Process Wizard Not Found", JOptionPane.WARNING_MESSAGE);
         }
      }

   public boolean isEmpty() {
      return (mWizardsComboBox.getSelectedIndex() < 0);
      }

   /**
    * On failure the reason is appended to the caller's buffer, so one buffer can gather messages
    * from several panels.
    */
   public boolean isHealthy(StringBuffer pMsgBuffer) {
      if (mWizardsComboBox.getSelectedIndex() < 0) {
         pMsgBuffer.append("Process Wizard Answer Source: "
            + "Please select a Process Wizard.\n\n");
         return false;
         }
      else {
         return true;
         }
      }

   private void loadWizardsComboBox() {
      Set idCardSet = ProcessWizard.getIdCardSet();
      Iterator i = idCardSet.iterator();
      while (i.hasNext()) {
         mWizardsComboBox.addItem(i.next());
         }
      }

   }
