package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.language.NamePanel;
import com.renrevia.workbench.language.Validate;
import com.renrevia.workbench.language.rule.conditions.bus.BusinessCondPanel;
import com.renrevia.workbench.language.search.SearchFrame;
import com.renrevia.workbench.util.Debug;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 * Frame for creating/editing profiles.
 */
public class ProfileFrame extends DomainDataObjectFrame
{
    /////////////////////////////////////////////////////////////////////
    //      DATA MEMBERS
    /////////////////////////////////////////////////////////////////////
    /**
     * The profile being edited
     */
    private Profile mProfile;
    /**
     * The name panel
     */
    private NamePanel mLocalNamePanel;
    /**
     * Conditions panel.
     */
    private BusinessCondPanel mConditionsPanel;

    /////////////////////////////////////////////////////////////////////
    //      CONSTRUCTORS
    /////////////////////////////////////////////////////////////////////
    /**
     * Static method to create a new Profile frame. If the passed
     * object is a Profile that is already being edited, its frame
     * is brought to the front; otherwise a new frame is populated
     * from it. If no Profile is passed, a new Profile frame is
     * created to begin editing a Profile.
     */
    public static void createFrame( DomainDataObject pObject )
        throws Exception
    {
        // The new profile frame
        ProfileFrame frame = null;
        // If given a Profile
        if( pObject != null && pObject instanceof Profile )
        {
            // See if this dictionary item is
            // already being edited in a frame
            DomainDataObjectFrame ddoFrame = findObjectFrame( (pObject).getUuid() );
            // Only one frame per profile uuid is opened. An existing frame is brought forward
            // instead of a second copy being made.
            if( ddoFrame != null )
            {
                // Yes, use existing frame
                frontAndCenterFrame( ddoFrame );
                // Returning here skips the size, center and show steps below, which apply only to
                // newly created frames.
                return;
            }
            // Profile not being edited yet, create a frame
            // and populate it
            frame = new ProfileFrame();
            // When populating from an existing profile, exceptions propagate to the caller. The
            // fallback branch below catches only MissingDataException.
            frame.populateFromObject( pObject );
        }
        else
        {
            // New profile frame if the above cannot be done
            try
            {
                // If construction fails with MissingDataException, frame stays null and nothing is
                // shown. Other exceptions propagate.
                frame = new ProfileFrame();
            }
            catch( com.renrevia.workbench.language.MissingDataException ex )
            {
                Debug.pl( "Error creating Profile frame: " +
                    ex.getMessage() );
            }
        }
        // If we created a new frame
        if( frame != null )
        {
            // Set its size and show it at the
            // top of the desktop
            frame.setSize( new Dimension( 500, 300 ) );
            // The frame is sized and centered before it is added to the desktop and made visible.
            LEKSKit.center( frame );
            LEKSKit.DESKTOP.add( frame );
            frame.setVisible( true );
            try
            {
                // A veto on selection is ignored. The frame is still shown, just not focused.
                frame.setSelected( true );
            }
            catch( java.beans.PropertyVetoException ex )
            {}
        }
    } // end static method createFrame()

    /**
     * Get the set of responses that use the given profile
     */
    public static Set getResponsesForProfile( Profile pProfile )
    {
        // This returns null, not an empty set, when the profile is null or no response uses it.
        // Callers must check for null.
        Set responseSet = null;
        if( pProfile != null )
        {
            try
            {
                // Get the name
                String profileName = pProfile.getName();
                // Walk all Responses and find any that use the profile
                List answerList = DictionaryUtilities.getAllObjectsOfType(
                    "RULE/ANSWER" );
                // Saved responses are matched by profile name, not object identity, so copies of
                // the profile still match.
                if( answerList != null && answerList.size() > 0 )
                {
                    Iterator i = answerList.iterator();
                    while( i.hasNext() )
                    {
                        // Every object of type RULE/ANSWER is cast to GenericAnswer.
                        GenericAnswer answer = (GenericAnswer)i.next();
                        Set profileSet = answer.getProfiles();
                        if( profileSet != null )
                        {
                            Iterator pi = profileSet.iterator();
                            while( pi.hasNext() )
                            {
                                Profile profile = (Profile)pi.next();
                                // If this is the profile
                                if( profileName.equals(
                                    profile.getName() ) )
                                {
                                    // A TreeSet holds response names, so a response that is both
                                    // saved and open in a frame is listed once.
                                    if( responseSet == null )
                                    {
                                        responseSet = new TreeSet();
                                    }
                                    // Add the responses name to the set
                                    responseSet.add( answer.getName() );
                                    // Take next response
                                    break;

                                }
                            }
                        }
                    }
                }
                // Response that are being edited may have selected the
                // profile as well so check the open frames.
                JInternalFrame allFrames[] = LEKSKit.DESKTOP.getAllFrames();
                // Open answer frames are checked as well, so unsaved profile selections are also
                // found.
                for( int i = 0; i < allFrames.length; i++ )
                {
                    // Is this a response?
                    if( (allFrames[i] instanceof GenericAnswerFrame) )
                    {
                        // Get the response
                        GenericAnswerFrame answerFrame =
                            (GenericAnswerFrame)allFrames[i];
                        // Any GenericAnswerFrame on the desktop is assumed to have an
                        // AnswerNamePanel; a different panel would throw ClassCastException.
                        AnswerNamePanel namePanel =
                            (AnswerNamePanel)answerFrame.getNamePanel();
                        // Get the selected profile(s)
                        Set profileSet = namePanel.getProfiles();
                        if( profileSet != null )
                        {
                            Iterator pi = profileSet.iterator();
                            while( pi.hasNext() )
                            {
                                Profile profile = (Profile)pi.next();
                                // If this is the profile
                                if( profileName.equals(
                                    profile.getName() ) )
                                {
                                    if( responseSet == null )
                                    {
                                        responseSet = new TreeSet();
                                    }
                                    // Add the responses name to the set
                                    responseSet.add( namePanel.getName() );
                                    // Take next response
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch( Exception ex )
            {
                // Handle Program exceptions
                Kit.handleProgramException( ex );
            }

        }
        // If an exception is thrown partway through, whatever names were collected before it are
        // still returned.
        return responseSet;
    }

    /**
     * Construct this frame
     */
    public ProfileFrame()
        throws Exception
    {
        // Initialize with the new profile title
        super( Resources.get( "NEW_PROFILE" ), true, true, true, true );
        // Create name panel
        mNamePanel = mLocalNamePanel = new NamePanel( this );
        // Create business logic panel
        mConditionsPanel = new BusinessCondPanel( this, false );
        // Add validate profile tool
        // validate profile action
        Action validateProfileAction = new AbstractAction(
            Resources.get( "PROFILE_MENU_VALIDATE_PROFILE" ),
            GUIKit.icon( "BLANK_SMALL" ) )
        {
            // Run from the Tools menu with a null buffer, so the result is shown in a dialog.
            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    validateProfile( null );
                }
                catch( Exception ex )
                {
                    // Handle Program exceptions
                    Kit.handleProgramException( ex );
                }
            }
        };
        // Show the delete menu item, initially disabled
        mDeleteMenuItem.setVisible( true );
        // Delete starts disabled because a new frame has no stored profile to delete.
        mDeleteMenuItem.setEnabled( false );
        // Add the menu items
        mToolsMenu.add( validateProfileAction );

        // Edit and advanced menus are not used by profiles
        mEditMenu.setVisible( false );
        // These menus are hidden rather than removed, since the superclass creates them.
        mAdvancedMenu.setVisible( false );
        // Add the panels using GridBagLayout
        java.awt.GridBagConstraints constraints =
            new java.awt.GridBagConstraints();
        java.awt.GridBagLayout gridbag = new java.awt.GridBagLayout();
        // The layout is a single column: the top panel, then the name panel, then the conditions
        // panel. Only the conditions panel gets vertical weight.
        getContentPane().setLayout( gridbag );
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets( 0, 0, 5, 0 );
        // Position the top panel on the frame
        gridbag.setConstraints( mTopPanel, constraints );
        getContentPane().add( mTopPanel );
        // Add name panel
        constraints.insets = new Insets( 0, 5, 0, 5 );
        constraints.weighty = 0.0;
        constraints.gridy++;
        gridbag.setConstraints( mLocalNamePanel, constraints );
        getContentPane().add( mLocalNamePanel );
        // Add conditions panel
        constraints.insets = new Insets( 0, 5, 5, 5 );
        constraints.anchor = GridBagConstraints.NORTHWEST;
        // weighty 1.0 on the last row only, so the conditions panel takes all extra height.
        constraints.weighty = 1.0;
        constraints.gridy++;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints( mConditionsPanel, constraints );
        getContentPane().add( mConditionsPanel );

        // Set the default size
        setSize( LEKSKit.FRAME_SIZE );
    } // end constructor ProfileFrame()


    /////////////////////////////////////////////////////////////////////
    //      GENERIC FRAME METHODS
    /////////////////////////////////////////////////////////////////////
    /**
     * Get the type of Dictionary object
     * this frame can edit
     */
    @Override
    public int getType()
    {
        // Fixed type code for profile objects, as the superclass expects.
        return DisplayTypes.PROFILE;
    }

    /**
     * Construct a Profile object
     * from the frame. If pCreateNewID is true,
     * a new profile is created.
     */
    @Override
    public DomainDataObject getDomainDataObject( boolean pCreateNewID )
        throws Exception
    {
        // If not creating a new profile and there is an existing
        // profile then update name and domain.
        if( !pCreateNewID && mProfile != null )
        {
            // Update the name
            if( mProfile != null )
            {
                // Updates apply to the copy made in populateFromObject, not to the object
                // originally passed in.
                mProfile.setName( getName() );
                mProfile.setDomain( getDomain() );
            }
        }
        // Otherwise, create a new entity
        else
        {
            // New Profile being created
            mDataObject = mProfile = (Profile)Execution.context().domainDataService().
                create( "PROFILE", getDomain(), getName() );
        }
        // If the profile was created/updated
        if( mProfile != null )
        {
            // Update common items
            mProfile.setDescription( getDescription() );
            mProfile.setNotes( getNotes() );
            // Every field is written on every call. Validation calls this method too, so
            // validating also writes the current edits into mProfile.
            mProfile.setEnabled( mNamePanel.isEnabled() );
            // Set the profile condition
            mProfile.setCondition( mConditionsPanel.getBCString() );
        }
        // This can be null only if the domain data service create call returns null.
        return mProfile;
    }

    /**
     * Populate the frame from the passed object
     */
    @Override
    public void populateFromObject( DomainDataObject pObject )
        throws Exception
    {
        // Make sure we have a profile
        if( pObject != null && (pObject instanceof Profile) )
        {
            // Keep the profile
            mDataObject = mProfile = (Profile)pObject.copy();
            // Set the conditions
            mConditionsPanel.setBCString( mProfile.getCondition() );
            // Populate common items
            populateGeneralValues( pObject );
        }
    } // end populateFromObject()

    /////////////////////////////////////////////////////////////////////
    //      EMPTY/HEALTHY STUFF
    /////////////////////////////////////////////////////////////////////
    /**
     * Indicates whether the frame has any data
     */
    @Override
    public boolean isEmpty()
    {
        // If general stuff not empty
        if( !isGeneralEmpty() )
        {
            // Any general field, or a non-blank condition, makes the frame count as non-empty.
            return false;
        }
        // Check for a condition
        String condition = mConditionsPanel.getBCString();
        // A condition made only of whitespace counts as empty.
        if( condition != null && condition.trim().length() > 0 )
        {
            return false;
        }
        // Everything is blank
        return true;
    }

    /**
     * Used in checking healthiness of the data in this frame. Checks
     * integrity of the profile condition, if the profile is enabled.
     */
    @Override
    public boolean isHealthy( StringBuffer pMsgBuffer, String pType )
    {
        // Check at least the name
        boolean healthy = isNameHealthy( pMsgBuffer );
        // If the profile is enabled then check the
        // validity of the profile condition.
        boolean profileIsEnabled = getNamePanel().isEnabled();
        if( profileIsEnabled )
        {
            // A disabled profile is checked for name only, so an invalid condition can be kept
            // while the profile is disabled.
            if( !validateProfile( pMsgBuffer ) )
            {
                healthy = false;
            }
        }
        return healthy;
    }

    /////////////////////////////////////////////////////////////////////
    //      DELETE
    /////////////////////////////////////////////////////////////////////
    /**
     * Delete the profile.  Handles frames and responses.
     */
     @Override
     public boolean delete()
        throws Exception
     {
        // Determine if the profile is used by any
        // answers or answer frames
        Set responseSet = getResponsesForProfile( mProfile );
        // Confirmation is asked only when some response uses the profile. An unused profile goes
        // straight to the generic delete.
        if( responseSet != null && responseSet.size() > 0 )
        {
            String msg = Resources.get(
                "PROFILE_DELETE_WARNING", new String[]{
                mProfile.getName(), responseSet.toString() } );
            // Ask confirmation to continue
            int deleteProfile = JOptionPane.showConfirmDialog(
                this, msg, Resources.get( "PROFILE_DELETE_WARNING_TITLE" ),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );
            // Declining leaves everything unchanged and reports that nothing was deleted.
            if( deleteProfile != JOptionPane.YES_OPTION )
            {
                return false;
            }
            // Update all frames that reference this
            // profile
            // First, responses
            List answerFrameList = GenericAnswerFrame.getAnswerFrames();
            // References are removed from open answer frames, open search frames, then saved
            // responses. This happens before the profile itself is deleted, so if that final
            // delete fails, these removals have already taken effect.
            if( answerFrameList != null )
            {
                Iterator fi = answerFrameList.iterator();
                while( fi.hasNext() )
                {
                    GenericAnswerFrame answerFrame =
                        (GenericAnswerFrame)fi.next();
                    AnswerNamePanel namePanel =
                        (AnswerNamePanel)answerFrame.getNamePanel();
                    // Remove the profile
                    namePanel.removeProfile( mProfile );
                }
            }
            // Second, search frames
            JInternalFrame allFrames[] = LEKSKit.DESKTOP.getAllFrames();
            for( int i = 0; i < allFrames.length; i++ )
            {
                // Is this a search frame?
                if( (allFrames[i] instanceof SearchFrame) )
                {
                    // Get the search frame
                    SearchFrame searchFrame = (SearchFrame)allFrames[i];
                    // Remove the profile
                    searchFrame.removeProfile( mProfile );
                }
            }
            // Finally, remove the profile from the stored responses
            // that use it.
            if( responseSet != null )
            {
                Iterator ri = responseSet.iterator();
                while( ri.hasNext() )
                {
                    String responseName = (String)ri.next();
                    try
                    {
                        // Get the response
                        GenericAnswer response = (GenericAnswer)
                            DictionaryUtilities.getObjectByName(
                                "RULE/ANSWER", responseName );
                        // The name is looked up again. A response missing by this point is
                        // skipped. A failure on one response is reported and the loop goes on to
                        // the rest.
                        if( response != null )
                        {
                            // Remove the profile
                            response.removeProfile( mProfile );
                            // Save the response
                            response.save();
                        }
                    }
                    catch( Exception ex )
                    {
                        // Handle Program exceptions
                        Kit.handleProgramException( ex );
                    }

                }
            }
        }
        // Perform the generic deletion for the profile now
        boolean profileDeleted = super.delete();
        if( profileDeleted )
        {
            // mProfile is cleared only after a successful delete, so a failed delete keeps the
            // frame editing the profile.
            mProfile = null;
        }
        return profileDeleted;
     }

    /////////////////////////////////////////////////////////////////////
    //      UTILITIES
    /////////////////////////////////////////////////////////////////////
    /**
     * Perform profile validation. Display a message when in
     * non-silent mode
     */
    private boolean validateProfile( StringBuffer pMsgBuffer )
    {
        // Perform a profile validation
        boolean isValid = true;
        try
        {
            // Get the profile for the frame
            Profile profile = (Profile)getDomainDataObject( false );
            if( profile != null )
            {
                // Get the profile name
                String profileName = profile.getName();

                // Get the list of possible errors
                List errorList = com.renrevia.workbench.language.Validate.validateProfile( profile );
                // If any
                if( errorList != null && errorList.size() > 0 )
                {
                    // Build the warning buffer
                    StringBuffer messageBuf = pMsgBuffer;
                    // When no buffer is passed, a local buffer is used and the result goes to a
                    // dialog. When a buffer is passed, errors are appended to it and no dialog is
                    // shown.
                    if(  messageBuf == null )
                    {
                        messageBuf = new StringBuffer();
                    }
                    Iterator i = errorList.iterator();
                    while( i.hasNext() )
                    {
                        // Each error appears on its own line, for example " - message\n".
                        messageBuf.append( " - " );
                        messageBuf.append( (String)i.next() );
                        messageBuf.append( '\n' );
                    }
                    // If no buffer given
                    if( pMsgBuffer == null )
                    {
                        // Display the message
                        JOptionPane.showMessageDialog(
                            this, Resources.get(
                            "PROFILE_OPTIONPANE_INVALID_MESSAGE", new String[]{
                            profileName, messageBuf.toString() } ),
                            Resources.get( "PROFILE_OPTIONPANE_INVALID_TITLE" ),
                            JOptionPane.WARNING_MESSAGE );
                    }
                    // An exception is reported but leaves isValid true, so a failed check still
                    // counts as valid.
                    isValid = false;
                }
                // Valid profile
                else
                {
                    // If no buffer given
                    if( pMsgBuffer == null )
                    {
                        // Display the message
                        JOptionPane.showMessageDialog( this,
                            Resources.get( "PROFILE_OPTIONPANE_VALID_MESSAGE",
                            new String[]{profileName} ),
                            Resources.get( "PROFILE_OPTIONPANE_VALID_TITLE" ),
                            JOptionPane.INFORMATION_MESSAGE );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Handle Program exceptions
            Kit.handleProgramException( ex );
        }
        return isValid;
    }

} // end class ProfileFrame
