package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.AbstractNamePanel;
import com.renrevia.workbench.language.search.ProfilePicker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Manages the name panel, which is a dialog component used for displaying and editing
 * fundamental information about an answer.
 */
public class AnswerNamePanel extends AbstractNamePanel
{
  //--------------------------------------------------------------------------
  // Static Fields
  //--------------------------------------------------------------------------

  /**
   * Used as pseudo profile ID to designate the intended audience for the answer
   * is any and all profiles.
   */
  public static final int ALL_USERS_ID = 0;

  /**
   * Used by the profile picker to display an indication that the answer applies to all profiles.
   */
  public static final String ALL_USERS_LABEL = "All Users";

  //--------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------
  /**
   * Control for selecting the purpose of the answer.
   */
  private JComboBox mPurposeComboBox;

  /**
   * Stores reference to the frame that contains this panel.
   */
  private AnswerFrame mAnswerFrame;

  /**
   * Used to collect target audience for the answer under construction.
   */
  private ProfilePicker mProfilePicker;

  //--------------------------------------------------------------------------
  // Constructors
  //--------------------------------------------------------------------------

  /**
   * Initialize this instance by creating fields and
   * adding them in the appropriate sequence to a container.
   *
   * @param pAnswerFrame the frame that contains this panel.
   */
  public AnswerNamePanel(AnswerFrame pAnswerFrame)
    throws Exception
  {
    // The superclass supplies the shared fields and layout objects (mBanner, mNameField,
    // mConstraints, mGridBag, mBodyPanel and others) used below.
    super(pAnswerFrame);
    
    // Save reference to the frame that contains this panel.
    mAnswerFrame = pAnswerFrame;

    // Profile picker used to manage a menu set of menu items for each supported audience
    mProfilePicker = new ProfilePicker();

    // Create an item for each type of purpose that an answer can be used for.
    mPurposeComboBox = new JComboBox();

    // Only purposes with a non-empty matched template name are offered, so the combo box can hold
    // fewer items than getPurposeTypes returns.
    int[] purposes = AnswerPart.getPurposeTypes();
    for (int i = 0; i < purposes.length; i++)
    {
      int purposeID = purposes[i];
      String label = AnswerPart.getPurposeTypeLabel(purposeID);
      String templateName = AnswerPart.getMatchedTemplateName(purposeID);

      // For some purpose IDs, no template name is returned.
      if (templateName != null && templateName.length() > 0)
      {
        // Each item keeps the purpose ID as its type, which getPurpose and setPurpose use for
        // matching.
        ChoiceItem item = new ChoiceItem(purposeID, label);
        mPurposeComboBox.addItem(item);
      }
    }

    // Create label for various controls
    WLabel purposeLabel = new WLabel(Resources.get("ANSWER_PURPOSE") + ": ",
                                   SwingConstants.RIGHT);
    WLabel profileLabel = new WLabel(Resources.get("PROFILES") + ": ",
                                   SwingConstants.RIGHT);

    // Establish dependency relationships between label elements and field elements
    purposeLabel.setLabelFor(mPurposeComboBox);
    // Linking each label to its control lets the label's mnemonic and accessibility point at that
    // control.
    profileLabel.setLabelFor(mProfilePicker);

    // ==========LAYOUT SETUP========================================================================

    // Set up the row
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.gridx = 0;
    mConstraints.gridy = 0;
    mConstraints.weightx = 0;
    // The banner covers two rows, so the name and description rows both sit to its right, starting
    // in column 1.
    mConstraints.gridheight = 2;
    mGridBag.setConstraints(mBanner, mConstraints);
    mBodyPanel.add(mBanner);

    // Add the label for the Answer name field
    mConstraints.gridheight = 1;
    // gridheight goes back to 1 so later cells occupy a single row.
    mConstraints.gridx++;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.EAST;
    mGridBag.setConstraints(mNameLabel, mConstraints);
    mBodyPanel.add(mNameLabel);

    // Answer name
    mConstraints.gridx++;
    mConstraints.weightx = 1;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.HORIZONTAL;
    mGridBag.setConstraints(mNameField, mConstraints);
    mBodyPanel.add(mNameField);

    // add the label for the purpose of the answer and the
    // control for the purpose.
    mConstraints.gridx++;
    mConstraints.weightx = 0;
    mConstraints.insets = new Insets(0, 10, 2, 0);
    mConstraints.anchor = GridBagConstraints.EAST;
    mGridBag.setConstraints(purposeLabel, mConstraints);
    mBodyPanel.add(purposeLabel);

    // This cell keeps weight 1, so spare width is split between the name field and the purpose
    // combo; fill NONE keeps the combo at its preferred width.
    mConstraints.gridx++;
    mConstraints.weightx = 1;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.NONE;
    mGridBag.setConstraints(mPurposeComboBox, mConstraints);
    mBodyPanel.add(mPurposeComboBox);

    // add the description label and text area
    mConstraints.gridx = 1;
    mConstraints.gridy++;
    mConstraints.weightx = 0;
    mConstraints.anchor = GridBagConstraints.EAST;
    mGridBag.setConstraints(mDescriptionLabel, mConstraints);
    mBodyPanel.add(mDescriptionLabel);

    // Spanning columns 2 to 5 lines the description up under the name field, purpose label and
    // purpose combo.
    mConstraints.gridwidth = 4; // allow description area to fill gap
    mConstraints.gridx++;
    mConstraints.weightx = 1;
    mConstraints.weighty = 1;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.BOTH;
    JScrollPane descPane = new JScrollPane(mDescriptionArea);
    // Setting both minimum and preferred size keeps GridBagLayout from shrinking the scroll pane
    // to nothing when space is tight.
    descPane.setMinimumSize(new Dimension(500,33));
    descPane.setPreferredSize(new Dimension(500,33));
    mGridBag.setConstraints(descPane, mConstraints);
    mBodyPanel.add(descPane);

    // add the enabled check box and the notes
    // Row 3 =================================================

    mConstraints.gridwidth = 1;
    mConstraints.gridheight = 1;
    mConstraints.gridx = 0;
    // The enabled check box sits in column 0, below the two rows the banner covers.
    mConstraints.gridy++;
    mConstraints.insets = new Insets(4, 0, 0, 0);
    mConstraints.anchor = GridBagConstraints.WEST;
    mGridBag.setConstraints(mEnabledCB, mConstraints);
    mBodyPanel.add(mEnabledCB);

    mConstraints.gridwidth = 1;
    mConstraints.gridheight = 1;
    mConstraints.gridx = 1;
    mConstraints.weightx = 0;
    // Insets are reset here because the check box above used a top inset of 4.
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.EAST;
    mGridBag.setConstraints(mNotesLabel, mConstraints);
    mBodyPanel.add(mNotesLabel);

    JScrollPane notesPane = new JScrollPane(mNotesArea);
    notesPane.setMinimumSize(new Dimension(500,33));
    notesPane.setPreferredSize(new Dimension(500,33));
    // The notes area spans the same four columns as the description area so both line up.
    mConstraints.gridwidth = 4;
    mConstraints.gridx++;
    mConstraints.weightx = 1;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.HORIZONTAL;
    mGridBag.setConstraints(notesPane, mConstraints);
    mBodyPanel.add(notesPane);

    // Row 4 =============================================

    mConstraints.gridwidth = 1;
    mConstraints.gridx = 1;
    mConstraints.gridy++;
    // weightx is still 1 from the notes pane until this reset, and the domain combo inherits this
    // 0.
    mConstraints.weightx = 0;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.EAST;
    mGridBag.setConstraints(mDomainLabel, mConstraints);
    mBodyPanel.add(mDomainLabel);

    mConstraints.gridx++;
    mConstraints.fill = GridBagConstraints.NONE;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mGridBag.setConstraints(mDomainComboBox, mConstraints);
    mBodyPanel.add(mDomainComboBox);

    mConstraints.gridx++;
    mConstraints.weightx = 0;
    mConstraints.insets = new Insets(0, 10, 2, 0);
    mConstraints.fill = GridBagConstraints.NONE;
    mConstraints.anchor = GridBagConstraints.EAST;
    mGridBag.setConstraints(profileLabel, mConstraints);
    mBodyPanel.add(profileLabel);

    // The picker fills its cell horizontally but takes no spare width, so it stays near its
    // preferred size.
    mConstraints.gridx++;
    mConstraints.weightx = 0;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.fill = GridBagConstraints.HORIZONTAL;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mGridBag.setConstraints(mProfilePicker, mConstraints);
    mBodyPanel.add(mProfilePicker);



  }

  //--------------------------------------------------------------------------
  // Public Methods
  //--------------------------------------------------------------------------

  /**
   * Retrieve the currently selected purpose for the answer.
   *
   * @return purpose code indicated by this component.
   */
  public int getPurpose()
  {
    // Throws NullPointerException if nothing is selected, for example when no purpose has a
    // template name and the combo is empty.
    return ((ChoiceItem) mPurposeComboBox.getSelectedItem()).getType();
  }

  /**
   * Retrieve the String name for the currently selected purpose.
   *
   * @return name of purpose for answer.
   */
  public String getPurposeName()
  {
    return ((ChoiceItem) mPurposeComboBox.getSelectedItem()).getName();
  }

  /**
   * Set the current purpose indicator for this answer.
   *
   * @param pPurpose purpose code to be set for this answer.
   */
  public void setPurpose(int pPurpose)
  {
    // If no item has the given ID, the current selection is kept; if several match, the last one
    // found is selected.
    int purposeCount = mPurposeComboBox.getItemCount();
    for (int i = 0; i < purposeCount; i++)
    {
      ChoiceItem purposeItem = (ChoiceItem) mPurposeComboBox.getItemAt(i);
      if (purposeItem.getType() == pPurpose)
      {
        mPurposeComboBox.setSelectedItem(purposeItem);
      }
    }
  }

  /**
   * Retrieve the profiles selected for the answer.
   *
   * @return Set of selected profiles.
   */
  public Set getProfiles()
  {
    return mProfilePicker.getSelectedItems();
  }

  /**
   * Set profiles that the answer applies to.
   *
   * @param pProfiles set of profiles to select.
   */
  public void setProfiles(Set pProfiles)
  {
    // clear profile picker to prepare for the
    // new profiles for the answer being displayed.
    mProfilePicker.clear();

    // A null set leaves the picker cleared with nothing checked; adjustDisplay is not called in
    // that case.
    if (pProfiles != null)
    {
      Map pickerMap = mProfilePicker.getMap();

      // Check to see if the role is part of the set.
      Set entrySet = pickerMap.entrySet();
      Iterator i = entrySet.iterator();
      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry) i.next();
        // Picker map keys are menu items and values are profiles, so matching is done on values
        // and depends on the profiles' equals.
        if (pProfiles.contains(entry.getValue()))
        {
          JCheckBoxMenuItem item = (JCheckBoxMenuItem) entry.getKey();
          item.setState(true);
        }
      }
      // Runs once after all checks are set, so the picker display shows the final selection.
      mProfilePicker.adjustDisplay();
    }
  }

  /**
   * Method used to remove the passed profile from the profile control.
   *
   * @param pProfile profile to remove.
   */
   public void removeProfile(Profile pProfile)
   {
      // Null profiles are ignored instead of being passed on to the picker.
      if(pProfile != null && mProfilePicker != null)
      {
          mProfilePicker.removeItem(pProfile);
      }
   }



} // end AnswerNamePanel
