package com.renrevia.workbench.language.list;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.language.testdrive.TestDrive;
import com.renrevia.workbench.util.Debug;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * This class manages a Subject Map List Frame.
 */
public class SubjectMapFrame extends DomainDataObjectFrame
{
    private static Dimension DEFAULT_FRAME_SIZE = new Dimension( 600, 600 );

    private SubjectMap mSubjectMap;
    private SubjectMapsFrame mSubjectMapsFrame;
    private SubjectMapNamePanel mLocalNamePanel;

    private SubjectMapTable mTable;

    /**
     * Create an <code>SubjectMapFrame</code> from its corresponding
     * <code>SubjectMap</code>.
     * If no <code>SubjectMap</code> is specified, a new frame is
     * created.
     *
     * @param pObject the <code>SubjectMap</code> object.
     * @param pSubjectMapsFrame the subject maps frame that contains the object.
     * @exception Exception if an unexpected error occurs.
     */
    public static void createFrame( DomainDataObject pObject, SubjectMapsFrame pSubjectMapsFrame )
    throws Exception
    {
        SubjectMapFrame frame = null;

        if ( pObject != null )
        {
            // Looking the frame up by UUID keeps one open window per stored object, so reopening a
            // map brings its existing window forward instead of creating a second editor.
            DomainDataObjectFrame ddoFrame = findObjectFrame( pObject.getUuid() );

            // If the object is already open in another window,
            // just select the open window.
            if ( ddoFrame != null )
            {
                frontAndCenterFrame( ddoFrame );
                return;
            }

            // Create a new frame and populate it with object values.
            frame = new SubjectMapFrame( pSubjectMapsFrame );
            // The frame is built before it is populated, so the table exists when
            // populateFromObject hands it the map.
            frame.populateFromObject( pObject );
        }
        else
        {
            // create a new subject map frame.
            try
            {
                frame = new SubjectMapFrame( pSubjectMapsFrame );
            }
            catch ( MissingDataException ex )
            {
                // Only the no-object branch catches MissingDataException; when it is thrown, frame
                // stays null, nothing is shown and the call returns normally.
                Debug.pl( "Error creating alias list frame: " + ex.getMessage() );
            }
        }

        if ( frame != null )
        {
            // This size replaces the LEKSKit.FRAME_SIZE set by the constructor, so frames opened
            // through createFrame start at 600 by 600.
            frame.setSize( DEFAULT_FRAME_SIZE );

            // Initialize location, add to desktop pane and show it up.
            LEKSKit.center( frame );
            LEKSKit.DESKTOP.add( frame );
            frame.setVisible( true );
            // A vetoed selection is ignored; the frame is already on the desktop and visible.
            try { frame.setSelected( true ); } catch ( PropertyVetoException ex ) {}
        }
    }

    /**
     * Constructs a subject map frame.
     *
     * @param pSubjectMapsFrame the subject maps frame that contains the object.
     * @exception Exception if an unexpected error occurs.
     */
    public SubjectMapFrame( SubjectMapsFrame pSubjectMapsFrame )
    throws Exception
    {
        super( Resources.get( "NEW_SUBJECT_MAP" ), true, true, true, true );

        // Both fields get the same panel: the inherited mNamePanel for shared code, and
        // mLocalNamePanel typed as SubjectMapNamePanel for calls made here.
        mNamePanel = mLocalNamePanel = new SubjectMapNamePanel( this );

        mSubjectMapsFrame = pSubjectMapsFrame;

        // Create the panel with the table of name/value pairs
        mTable = new SubjectMapTable( this );
        mTable.setIsEditable( true );
        // A new frame starts with no map; populateFromObject passes a real one later.
        mTable.setSubjectMap( null );

		// Create button.
		JButton addLineButton = new JButton( Resources.get( "LIST_ADD_A_LINE" ) );
		addLineButton.setMargin( new Insets( 0, 2, 0, 2 ) );
		addLineButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				mTable.addNewRow();
			}
		} );

        mFileMenu.remove( mRenameMenuItem );
        mDeleteMenuItem.setVisible( true );
        // Delete is only disabled here; a new map has nothing stored to delete yet.
        mDeleteMenuItem.setEnabled( false ); // Cannot delete a new list.
        mAdvancedMenu.setVisible( false );
        mEditMenu.setVisible( false );
        mToolsMenu.setVisible( false );

        // Get the scrollpane, using the table.
        JScrollPane scrollpane = new JScrollPane( mTable );

        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout gridbag = new GridBagLayout();

        getContentPane().setLayout( gridbag );

        // Top panel
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets( 0, 0, 5, 0 );
        gridbag.setConstraints( mTopPanel, constraints );
        getContentPane().add( mTopPanel );

        // Panel with object properties
        constraints.weighty = 0;
        // Each row raises gridy by one: top panel at 0, name panel at 1, button at 2 and table at
        // 3.
        constraints.gridy++;
        constraints.insets = new Insets( 0, 5, 0, 5 );
        gridbag.setConstraints( mLocalNamePanel, constraints );
        getContentPane().add( mLocalNamePanel );

        // Add button
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        // fill NONE with a NORTHEAST anchor keeps the button at its own size on the right edge
        // instead of stretching it across the row.
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets( 0, 0, 2, 5 );
        gridbag.setConstraints( addLineButton, constraints );
        getContentPane().add( addLineButton );

        // Scroll panel with table
        constraints.weighty = 1.0;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets( 0, 5, 5, 5 );
        gridbag.setConstraints( scrollpane, constraints );
        getContentPane().add( scrollpane );

        setSize( LEKSKit.FRAME_SIZE );
    }

    /**
     * @see com.renrevia.workbench.language.DomainDataObjectFrame#getType()
     */
    public int getType()
    {
        return 16;
    }

    protected JTable getTable()
    {
    	return mTable;
    }
    
    /**
     * Builds the subject map from the values in the frame, reusing the
     * current map unless a new ID is requested or none exists yet.
     * @see com.renrevia.workbench.language.DomainDataObjectFrame#getDomainDataObject(boolean)
     */
    public DomainDataObject getDomainDataObject( boolean pCreateNewID )
    throws Exception
    {
        // An edit still open in a table cell is committed first, so getMap sees the value being
        // typed.
        saveChangeInEditedCell();
        String subjectName = getName();
        if ( !pCreateNewID && mSubjectMap != null )
        {
            mSubjectMap.setName( subjectName );
            // The domain is cleared on the reused map, matching the null domain passed when a new
            // map is created.
            mSubjectMap.setDomain( null );
        }
        else
            mDataObject = mSubjectMap = (SubjectMap) Execution.context()
            								.domainDataService()
            									.create( "SUBJECT_MAP", null, subjectName );
        mSubjectMap.setDescription( getDescription() );
        mSubjectMap.setNotes( getNotes() );
        mSubjectMap.setEnabled( mNamePanel.isEnabled() );
        mSubjectMap.setMap( mTable.getMap() );
        return mSubjectMap;
    }

    /**
	 * @param pObject the <code>DomainDataObject</code>.
	 */
    public void populateFromObject( DomainDataObject pObject )
    throws Exception
    {
        // The frame edits a copy, so changes reach the passed object only through
        // getDomainDataObject and a save or update.
        mDataObject = mSubjectMap = (SubjectMap)pObject.copy();
        populateGeneralValues( mDataObject );

        // Populate Table
        mTable.setSubjectMap( mSubjectMap );
    }

    /**
     * Check if the frame is empty.
     *
     * @return true if the frame is empty, false otherwise.
     */
    public boolean isEmpty()
    {
        saveChangeInEditedCell();
        if ( !isGeneralEmpty() )
            return false;

        // Check if the table is empty
        Map langToDomainListMap = mTable.getMap();
        // A null map and an empty map both count as empty.
        return langToDomainListMap == null || langToDomainListMap.size() == 0;
    }

    /**
     * Checks if the frame is in a  healthy state.
     * A frame is healthy if all of the map elements are well specified.
     *
     * @param pMsgBuffer the buffer for messages used when unhealthy to fill
     * in information about why the frame is unhealthy.
     * @param pType the type of object to use in any messages
     * @return true if the frame item is healthy, false otherwise.
     */
    public boolean isHealthy( StringBuffer pMsgBuffer, String pType )
    {
        saveChangeInEditedCell();
        boolean healthy = true;

        // Check the name
        if ( !isNameHealthy( pMsgBuffer ) )
            healthy = false;

        // Check the table.
        Map langToDomainListMap = mTable.getMap();
        // getMap is not checked for null here, unlike in isEmpty.
        if ( langToDomainListMap.size() == 0 )
        {
            pMsgBuffer.append( Resources.get( "LIST_NO_ENTRIES_MSG", new String[] { Resources.get( "SUBJECT_MAP" ) } ) );
            healthy = false;
        }
        else
        {
            //  There needs to be a default entry.
            String defaultDomainListUuid = (String)langToDomainListMap.get( "default" );
            if ( defaultDomainListUuid == null )
            {
            	pMsgBuffer.append( Resources.get( "SM_NO_DEFAULT_ENTRY_MSG" ) );
                healthy = false;
            }
        }
        // Every check runs even after one fails, so the buffer collects all problems, not only the
        // first.
        return healthy;
    }

    /**
     * Saves the subject map in the repository.
     * Update the related frames and reset basic information associated with the save.
     *
     * @param pConfirm true if the user has to confirm saving the resource.
     * @return true if the resource was saved, false if it is saved canceled.
     * @exception Exception if an unexpected error occurs.
     */
    public boolean save( boolean pConfirm )
    throws Exception
    {
        boolean succeeded = super.save( pConfirm );
        if ( succeeded )
        {
            // Update the name in the name panel
            mLocalNamePanel.setName( mSubjectMap.getName() );
            mLocalNamePanel.setReadOnlyName( true );
            // The list frame and the test drive combo box are refreshed only after a successful
            // save, update or delete.
            updateSubjectMapsFrame();
            updateTestDrive();
        }
        return succeeded;
    }

    /**
     * Updates the subject map in the repository.
     * Update the related frames and reset basic information associated with the update.
     * 
     * @param pConfirm true if the user has to confirm updating the resource.
     * @return true if the resource was updated, false if it is updating canceled.
     * @exception Exception if an unexpected error occurs.
     */
    public boolean update( boolean pConfirm )
    throws Exception
    {
        boolean succeeded = super.update( pConfirm );
        if ( succeeded )
        {
            updateSubjectMapsFrame();
            updateTestDrive();
        }
        return succeeded;
    }

    /**
     * Deletes the subject map from the repository.
     * Update the related frames and reset basic information associated with the delete.
     * 
     * @return true if the resource was deleted, false if the delete operation was canceled.
     * @exception Exception if an unexpected error occurs.
     */
     public boolean delete()
	 throws Exception
     {
        boolean succeeded = super.delete();
        if ( succeeded )
        {
            updateSubjectMapsFrame();
            updateTestDrive();
        }
        return succeeded;
     }
     
    /**
     * Updates the subject map frame and refreshes the list.
     *
     * @exception Exception if an unexpected error occurs.
     */
    private void updateSubjectMapsFrame()
    throws Exception
    {
        // A frame created without a containing list frame skips the list refresh.
        if ( mSubjectMapsFrame != null )
        {
            mSubjectMapsFrame.populate();
        }
    }

    /**
     * Updates the subject map combo box in the test drive dialog.  Called every time a map is
     * saved, updated or deleted.
     */
    private void updateTestDrive()
    {
        TestDrive testDrive = TestDrive.getInstance();
        // The test drive may not exist; then there is no combo box to refresh.
        if ( testDrive != null )
        {
            testDrive.updateSubjectMapComboBox();
        }
    }

    private void saveChangeInEditedCell()
    {
    	GUIKit.saveChangeInEditedCell( mTable );
    }

    public void highlightConflicts( DomainDataObjectFrame pOtherFrame )
    {
        saveChangeInEditedCell();
        ((SubjectMapFrame) pOtherFrame ).saveChangeInEditedCell();
        compareComponents( this, pOtherFrame );
    }

}
