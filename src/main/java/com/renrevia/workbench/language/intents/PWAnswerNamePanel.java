package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.AbstractNamePanel;
import com.renrevia.workbench.util.StringKit;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Name panel for perspectives answers
 */
public class PWAnswerNamePanel extends AbstractNamePanel
{
    /////////////////////////////////////////////////////////////////////
    //      DATA MEMBERS
    /////////////////////////////////////////////////////////////////////
    /**
     * Answer frame that this panel exists on
     */
    private PWAnswerFrame mAnswerFrame;
    /**
     * Profile combobox
     */
    private JComboBox mProfileComboBox;
    /**
     * Answer purpose combo box
     */
    private JComboBox mPurposeComboBox;

    /**
     * Construct this panel with a reference to the frame to which it is added
     */
    public PWAnswerNamePanel( PWAnswerFrame pAnswerFrame )
        throws Exception
    {
        // Initialize superclass
        super( pAnswerFrame );
        // Keep our frame
        mAnswerFrame = pAnswerFrame;
        // Create our combo boxes
        mProfileComboBox = new JComboBox();
        // Each combo box holds ChoiceItem entries, and the panel's getters cast selected items
        // back to ChoiceItem.
        mPurposeComboBox = new JComboBox();
        // Populate the purpose combo box
        int[] purposes = AnswerPart.getPurposeTypes();
        // Purposes are added in the order AnswerPart.getPurposeTypes returns them, so the first
        // purpose is the initial selection. getPurpose falls back to that same first entry.
        for( int i = 0; i < purposes.length; i++ )
        {
            // Create a choice item
            String label = AnswerPart.getPurposeTypeLabel( purposes[i] );
            ChoiceItem item = new ChoiceItem( purposes[i], label );
            // Add to combo box
            mPurposeComboBox.addItem( item );
        }
        // Populate the profile combo box.
        // Add all users profile
        ChoiceItem profileItem = new ChoiceItem( 0, "All Users" );
        // All Users always sits at index 0 with type 0. getProfiles and setProfiles treat type 0
        // as meaning no specific profile.
        mProfileComboBox.addItem( profileItem );
        try
        {
            // Get the rule service
            RuleService ruleService = Execution.context().rules();
            // Add all profiles.
            Iterator pi = ruleService.getProfiles();
            // A null iterator leaves only the All Users entry in the combo box.
            if( pi != null )
            {
                // Get a list of names, sorted
                ArrayList profileNames = new ArrayList();
                while( pi.hasNext() )
                {
                    Profile profile = (Profile)pi.next();
                    // Only names are collected at this point. Each profile is looked up again by
                    // name once the list is sorted, so the combo box follows the case-insensitive
                    // name order.
                    profileNames.add( profile.getName() );
                }
                // Sort the names
                StringKit.sortIgnoringCase( profileNames );
                // Add to combo box sorted order
                Iterator i = profileNames.iterator();
                while( i.hasNext() )
                {
                    String profileName = (String)i.next();
                    // Get the profile
                    Profile profile = ruleService.getProfileByName( profileName );
                    // A name that no longer resolves to a profile is left out of the combo box.
                    if( profile != null )
                    {
                        // The item type is the profile's hashCode, not a stored id. setProfiles
                        // matches on that same value, so the two methods must keep using the same
                        // key. A profile whose hashCode is 0 would be mistaken for All Users.
                        profileItem = new ChoiceItem( profile.hashCode(), profileName );
                        mProfileComboBox.addItem( profileItem );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Handle program exceptions
            Kit.handleProgramException( ex );
        }

        // Add panel items
        // Template label
        WLabel answerTemplateNameLabel = new WLabel(
            Resources.get("ANS_TEMPLATE_LABEL") + ": ", SwingConstants.RIGHT );
        // Purpose label
        WLabel purposeLabel = new WLabel( Resources.get("ANSWER_PURPOSE") + ": ",
            SwingConstants.RIGHT );
        // Profile label
        WLabel profileLabel = new WLabel( Resources.get("PROFILE") + ": ",
            SwingConstants.RIGHT );
        // Associate the labels with their combo boxes
        purposeLabel.setLabelFor( mPurposeComboBox );
        // setLabelFor ties each label to its combo box for mnemonics and accessibility.
        profileLabel.setLabelFor( mProfileComboBox );
        // Add all of our components to the panel using GridBagLayout
        // Position our components
        // Add banner
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The grid is five columns wide. Column 0 holds the banner, which spans five rows. Columns
        // 1–4 hold label/field pairs on rows 0–3.
        mConstraints.gridx = 0;
        mConstraints.gridy = 0;
        mConstraints.weightx = 0.0;
        // gridheight is set to 5 here for the banner and reset to 1 just below. Any component
        // added in between would inherit the five-row height.
        mConstraints.gridheight = 5;
        mGridBag.setConstraints( mBanner, mConstraints );
        mBodyPanel.add( mBanner );
        // Add name label
        mConstraints.gridheight = 1;
        // gridx++ moves the constraint one column right. Each step relies on the column reached by
        // the previous component.
        mConstraints.gridx++;
        mConstraints.weightx = 0.0;
        mConstraints.insets = new Insets( 0, 0, 2, 0 );
        mConstraints.anchor = GridBagConstraints.EAST;
        mGridBag.setConstraints( mNameLabel, mConstraints );
        mBodyPanel.add( mNameLabel );
        // Name field
        mConstraints.gridx++;
        mConstraints.weightx = 1.0;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        // From here on, fill stays HORIZONTAL until it is reset. The purpose combo box below turns
        // it off explicitly.
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints( mNameField, mConstraints );
        mBodyPanel.add( mNameField );
        // Add purpose label
        mConstraints.gridx++;
        mConstraints.weightx = 0.0;
        // A 10-pixel left inset separates the second label/field pair on a row from the first
        // pair.
        mConstraints.insets = new Insets( 0, 10, 2, 0 );
        mConstraints.anchor = GridBagConstraints.EAST;
        mGridBag.setConstraints( purposeLabel, mConstraints );
        mBodyPanel.add( purposeLabel );
         // Add purpose combo box
        mConstraints.gridx++;
        mConstraints.weightx = 1.0;
        mConstraints.insets = new Insets( 0, 0, 2, 0 );
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mConstraints.fill = GridBagConstraints.NONE;
        mGridBag.setConstraints( mPurposeComboBox, mConstraints );
        mBodyPanel.add( mPurposeComboBox );
        // Add a description label
        mConstraints.gridx = 1;
        mConstraints.gridy++;
        mConstraints.weightx = 0.0;
        mConstraints.anchor = GridBagConstraints.EAST;
        mGridBag.setConstraints( mDescriptionLabel, mConstraints );
        mBodyPanel.add( mDescriptionLabel );
        // Add description area
        mConstraints.gridwidth = 4;
        mConstraints.gridx++;
        mConstraints.weightx = 1.0;
        // weighty is set to 1.0 here and never reset. Every later component in this panel also
        // takes a share of the extra vertical space.
        mConstraints.weighty = 1.0;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mConstraints.fill = GridBagConstraints.BOTH;
        JScrollPane descPane = new JScrollPane( mDescriptionArea );
        // Minimum and preferred height are both 33 pixels, which keeps the area short. The scroll
        // pane handles longer text.
        descPane.setMinimumSize( new Dimension( 500, 33 ) );
        descPane.setPreferredSize( new Dimension( 500, 33 ) );
        mGridBag.setConstraints( descPane, mConstraints );
        mBodyPanel.add( descPane );
        // Add enabled checkbox
        mConstraints.gridwidth = 1;
        // The checkbox sits in column 0 and spans rows 2–3, because the banner's five-row span
        // ends at row 4.
        mConstraints.gridheight = 2;
        mConstraints.gridx = 0;
        mConstraints.gridy++;
        mConstraints.insets = new Insets( 4, 0, 0, 0 );
        mConstraints.anchor = GridBagConstraints.WEST;
        mGridBag.setConstraints( mEnabledCB, mConstraints );
        mBodyPanel.add( mEnabledCB );
        // Add notes label
        mConstraints.gridwidth = 1;
        mConstraints.gridheight = 1;
        mConstraints.gridx = 1;
        mConstraints.weightx = 0.0;
        mConstraints.insets = new Insets( 0, 0, 2, 0 );
        mConstraints.anchor = GridBagConstraints.EAST;
        mGridBag.setConstraints( mNotesLabel, mConstraints );
        mBodyPanel.add( mNotesLabel );
        // Add notes area
        JScrollPane notesPane = new JScrollPane( mNotesArea );
        notesPane.setMinimumSize( new Dimension( 500, 33 ) );
        notesPane.setPreferredSize( new Dimension( 500, 33 ) );
        mConstraints.gridwidth = 4;
        mConstraints.gridx++;
        mConstraints.weightx = 1.0;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints( notesPane, mConstraints );
        mBodyPanel.add( notesPane );
        // Add domain label
        mConstraints.gridwidth = 1;
        // Row 3 holds two pairs: domain in columns 1–2 and profile in columns 3–4.
        mConstraints.gridx = 1;
        mConstraints.gridy++;
        mConstraints.weightx = 0.0;
        mConstraints.insets = new Insets( 0, 0, 2, 0 );
        mConstraints.anchor = GridBagConstraints.EAST;
        mGridBag.setConstraints( mDomainLabel, mConstraints );
        mBodyPanel.add( mDomainLabel );
        // Add domain combo box
        mConstraints.gridx++;
        mConstraints.fill = GridBagConstraints.NONE;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints( mDomainComboBox, mConstraints );
        mBodyPanel.add( mDomainComboBox );
        // Add profile label
        mConstraints.gridx++;
        mConstraints.weightx = 0.0;
        mConstraints.insets = new Insets( 0, 10, 2, 0 );
        mConstraints.fill = GridBagConstraints.NONE;
        mConstraints.anchor = GridBagConstraints.EAST;
        mGridBag.setConstraints( profileLabel, mConstraints );
        mBodyPanel.add( profileLabel );
        // Add profile combo box
        mConstraints.gridx++;
        mConstraints.weightx = 1.0;
        mConstraints.insets = new Insets( 0, 0, 2, 0 );
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints( mProfileComboBox, mConstraints );
        mBodyPanel.add( mProfileComboBox );
    }

    /**
     * Get the purpose for the answer
     */
    public int getPurpose()
    {
        // Get the selected purpose
        ChoiceItem item = (ChoiceItem)mPurposeComboBox.getSelectedItem();
        // If nothing is selected, the first purpose type is returned rather than an invalid value.
        return ( ( item != null ) ? item.getType() : AnswerPart.getPurposeTypes()[0] );
    }

    /**
     * Set the purpose for the answer
     */
    public void setPurpose( int pPurpose )
    {
        // Select the combo box item with the given ID
        for( int i = 0; i < mPurposeComboBox.getItemCount(); i++ )
        {
            // Get the item at this index
            ChoiceItem purpose_item = (ChoiceItem)mPurposeComboBox.getItemAt( i );
            // Do they match?
            if( purpose_item.getType() == pPurpose )
            {
                // The loop does not stop at the first match. If more items share the type, the
                // last one ends up selected. A purpose not found leaves the selection unchanged.
                mPurposeComboBox.setSelectedItem( purpose_item );
            }
        }

    }

    /**
     * Get the single selected profile for this answer.
     * The set is empty if All Users is selected.
     */
    public Set getProfiles()
    {
        // Get the selected profile
        Set profiles = new TreeSet();
        // The returned set holds zero profiles or one, never more, because only a single item can
        // be selected.
        ChoiceItem profileItem = (ChoiceItem)mProfileComboBox.getSelectedItem();
        if( profileItem != null )
        {
            // If not the All User profile then
            // add the profile to the set
            int profileID = profileItem.getType();
            // Type 0 is the All Users entry, so the set is left empty.
            if( profileID != 0 )
            {
                // The profile is looked up by the item's name at call time. A profile removed
                // since the combo box was built gives an empty set.
                try
                {
                    // Get the rule service
                    RuleService ruleService = Execution.context().rules();
                    // Get the selected profile
                    Profile profile = ruleService.getProfileByName( profileItem.getName() );
                    if( profile != null )
                    {
                        profiles.add( profile );
                    }
                }
                catch( Exception ex )
                {
                    // Handle program exceptions
                    Kit.handleProgramException( ex );
                }
            }
        }
        // Profiles go into a TreeSet, so the Profile objects must be mutually comparable.
        return profiles;
    }

    /**
     * Select a single profile.
     */
     public void setProfiles( Set pProfiles )
     {
        // Walk the entries in the profile combo box to select
        // the desired item
        ChoiceItem selectedItem = null;
        // Items are read through the model so they can be scanned by index.
        ComboBoxModel cbModel = mProfileComboBox.getModel();
        int profileCount = cbModel.getSize();
        // Default to the All Users item
        Profile profile = null;
        if( pProfiles != null )
        {
            // Get the first profile.
            Iterator i = pProfiles.iterator();
            // Only the first profile the set's iterator yields is used. Any others are ignored,
            // because this combo box selects one profile.
            if( i.hasNext() )
            {
                profile = (Profile)i.next();
            }
        }
        // Get the profile ID or use
        // the All Users (0) id
        int profileID = ( profile != null ) ?
            profile.hashCode() : 0;
        // The match uses hashCode, the same key the constructor stored as the item type. A null or
        // empty set matches All Users (type 0).
        for( int i = 0; i < profileCount; i++ )
        {
            // Get the item
            ChoiceItem item =
                (ChoiceItem)cbModel.getElementAt( i );
            if( item.getType() == profileID )
            {
                // If no item matches, selectedItem stays null and the combo box is cleared, not
                // reset to All Users.
                selectedItem = item;
                break;
            }
        }
        // Select the item
        mProfileComboBox.setSelectedItem( selectedItem );
     }

}
