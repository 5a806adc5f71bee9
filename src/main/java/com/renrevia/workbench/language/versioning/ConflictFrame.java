package com.renrevia.workbench.language.versioning;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DuplicateNameConflict;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.FoundItem;
import com.renrevia.workbench.language.search.Roster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

/**
 * Internal frame that shows two domain objects side by side, central on the left or top and local
 * on the right or bottom, with save buttons only for version control conflicts and a highlight
 * button only when both objects exist.
 */
public class ConflictFrame extends JInternalFrame {
	/** SplitPane dividing frame into top/bottom (0) or right/left (1) */
	private JSplitPane mSplitPane;
	/** The frame for the central object **/
	private JInternalFrame mCentralFrame;
	/** The frame for the local object **/	
	private JInternalFrame mLocalFrame;
	/** The container for the central pane + label **/
	private Container mCentralContainer = new Container();
	/** The container for the local pane + label **/
	private Container mLocalContainer = new Container();
	/** The central pane */
	private Container mCentralContentPane;
	/** The local pane */
	private Container mLocalContentPane;
	private JButton mDiffButton;
	private JButton mLocalButton;		
	private JButton mCentralButton;
	/** The actual conflict, if it exists **/
	private Conflict mConflict;
	/** The actual conflict, if it exists **/
	private DuplicateNameConflict mDuplicateNameConflict;	
	/** The actual conflict, if it exists **/
	private VCConflict mVCConflict;		
	/** The local object (null if there is none) */
	private DomainDataObject mLocalObject;
	/** The central object (null if there is none) */
	private DomainDataObject mCentralObject;	
	
	/**
	 * Create a ConflictFrame for a DuplicateNameConflict involving
	 * 2 objects only - no local/central versions.
	 * @param pConflict the duplicate name conflict to be diff'd
	 * @throws Exception
	 */
	public ConflictFrame(DuplicateNameConflict pConflict) throws Exception {
		super(Resources.get("CONFLICT_FRAME_DUPL_NAME_TITLE"), true, true, true, true);
		mDuplicateNameConflict = pConflict;
		mConflict = pConflict;
		if ( mConflict != null ) {
			Collection objects = pConflict.getDataObjects();
			if ( objects.size()>=2 ) {
				Iterator i = objects.iterator();
				if ( i.hasNext() ) {
					mLocalObject = (DomainDataObject)i.next();
					// Two next() calls are made after a single hasNext() check; the size check of
					// at least 2 is what keeps the second call from failing. The first object
					// becomes "local" and the second "central" purely by iteration order.
					mCentralObject = (DomainDataObject)i.next();
				}
			}
		}

		initialize();		
	}
	
	/**
	 * Create a ConflictFrame for a version control conflict holding a (local, latest) pair
	 * @param pConflict the version control conflict to be diff'd
	 * @throws Exception
	 */
	public ConflictFrame(VCConflict pConflict) throws Exception {
		super(Resources.get("CONFLICT_FRAME_TITLE"), true, true, true, true);
		mVCConflict = pConflict;
		mConflict = pConflict;
		if ( mConflict != null ) {
			UserDataObject localObject = mVCConflict.getLocal();
			UserDataObject centralObject = mVCConflict.getLatest();
			// A side that is missing or not a DomainDataObject is left null, and setLocalFrame or
			// setCentralFrame then shows a blank deleted-object frame in its place.
			mLocalObject = (localObject!=null && localObject instanceof DomainDataObject) ?
					(DomainDataObject)localObject : null;						
			mCentralObject = (centralObject!=null && centralObject instanceof DomainDataObject) ?
					(DomainDataObject)centralObject : null;					
		}
	
		initialize();		
	}
	
	/**
	 * Create a ConflictFrame given a (central, local) pair.
	 * @param pCentralObject the central domain object to be diff'd
	 * @param pLocalObject the local domain object to be diff'd
	 * @throws Exception
	 */
	public ConflictFrame(DomainDataObject pCentralObject, DomainDataObject pLocalObject)
	throws Exception {

		// pLocalObject is read while building the title, so it must not be null on this path,
		// unlike the conflict constructors.
		super(Resources.get("DIFF_FRAME_TITLE",
				new String[]{ DisplayTypes.getTitle(
						              DisplayTypes.getTypeCode(pLocalObject.getType())),
						      pLocalObject.getName()
				}), true, true, true, true);
		mConflict = null;
		mCentralObject = pCentralObject;
		mLocalObject = pLocalObject;		
		initialize();
		
	}
	
	/**
	 * Initialize the ConflictFrame
	 * Sets this frame's properties and builds the GUI.
	 * @throws Exception
	 */
	private void initialize() throws Exception {
		setFrameIcon(GUIKit.icon("CONFLICT_SMALL"));
				
		String leftSideTitle = "";
		String rightSideTitle = "";
		if ( mConflict != null && mConflict instanceof DuplicateNameConflict ) {
			// mLocalObject is assumed non-null here; a duplicate name conflict with fewer than two
			// objects reaches this line with it null.
			String duplicatedName = mLocalObject.getName();
			String typeName = DisplayTypes.getTitle(
	                 DisplayTypes.getTypeCode(mLocalObject.getType()));
			leftSideTitle = typeName + " -- " + duplicatedName + " #1";
			rightSideTitle = typeName + " -- " + duplicatedName + " #2";			
		} else {
		leftSideTitle = Resources.get("CONFLICT_CENTRAL_LABEL");
		rightSideTitle = Resources.get("CONFLICT_LOCAL_LABEL");
		}
		JLabel leftSideLabel = new JLabel(leftSideTitle);
		leftSideLabel.setFont(Kit.BOLD_FONT_12);
		leftSideLabel.setForeground(Color.white);
		JPanel leftSideLabelPanel = new JPanel();
		leftSideLabelPanel.add(leftSideLabel);
		leftSideLabelPanel.setBackground(Color.black);


		JLabel rightSideLabel = new JLabel(rightSideTitle);
		rightSideLabel.setFont(Kit.BOLD_FONT_12);	
		rightSideLabel.setForeground(Color.white);
		JPanel rightSideLabelPanel = new JPanel();
		rightSideLabelPanel.add(rightSideLabel);
		rightSideLabelPanel.setBackground(Color.black);
		
		// Both frames must exist before their content panes are taken below, because each pane is
		// lifted out of its frame and placed under a label.
		setLocalFrame();
		setCentralFrame();

		mCentralContentPane = mCentralFrame.getContentPane();
		mCentralContainer.setLayout(new BorderLayout());
		mCentralContainer.add(leftSideLabelPanel, BorderLayout.NORTH);
		mCentralContainer.add(mCentralContentPane, BorderLayout.CENTER);
		
		mLocalContentPane = mLocalFrame.getContentPane();
		mLocalContainer.setLayout(new BorderLayout());
		mLocalContainer.add(rightSideLabelPanel, BorderLayout.NORTH);
		mLocalContainer.add(mLocalContentPane, BorderLayout.CENTER);
		
		boolean reduceToFit = true;
		boolean useVertical = false;
		// Layout is chosen from the local object when there is one, otherwise from the central
		// one. Templates split top and bottom. reduceToFit is set for Intents but never read
		// afterwards.
		DomainDataObject conflictObj = mLocalObject!=null? mLocalObject : mCentralObject;
		if ( conflictObj != null ) {
			if ( conflictObj instanceof Template ) {
				useVertical = true;
			}
			if ( conflictObj instanceof Intent ) {
			      reduceToFit = false;			
			}
		}	
		         	
		mSplitPane = new JSplitPane();
		mSplitPane.setOrientation(useVertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		mSplitPane.setLeftComponent(mCentralContainer);
		mSplitPane.setRightComponent(mLocalContainer);
		mSplitPane.setContinuousLayout(true);
		// The divider starts at half and resizing is shared equally, so both sides stay the same
		// width as the frame grows.
		mSplitPane.setDividerLocation(0.50);
		mSplitPane.setResizeWeight(0.50);
		
		mDiffButton = new JButton(Resources.get("BUTTON_HIGHLIGHT"));
		mDiffButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					highlightDiffs();
					pack();
					LEKSKit.center(ConflictFrame.this);
						
				}
				catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		});
		
						
		if ( mConflict != null && mConflict instanceof VCConflict ) {
					mLocalButton = new JButton(Resources.get("BUTTON_SAVE_LOCAL"), GUIKit.icon("SAVE_SMALL"));
					mLocalButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							if (LEKSKit.confirmed(ConflictFrame.this,
		                            Resources.get("CONFIRM_CONFLICT_RESOLUTION_LOCAL"),
									Resources.get("CONFIRM_CONFLICT_RESOLUTION_TITLE"),
									GUIKit.icon("SAVE_BIG"))) {
									try {
										if ( resolveToLocal() ) {
											dispose();
											// The frame is disposed before the rosters are
											// refreshed, so the refresh no longer finds this frame
											// on the desktop.
											refreshConflictRosters(mConflict);
											Roster.refreshRosters();
										}
									}
									catch (Exception ex) {
										Kit.handleProgramException(ex);
									}
							}
						}
					});
		
			mCentralButton = new JButton(Resources.get("BUTTON_SAVE_CENTRAL"), GUIKit.icon("SAVE_SMALL"));
			mCentralButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (LEKSKit.confirmed(ConflictFrame.this,
                            Resources.get("CONFIRM_CONFLICT_RESOLUTION_CENTRAL"),
							Resources.get("CONFIRM_CONFLICT_RESOLUTION_TITLE"),
							GUIKit.icon("SAVE_BIG"))) {
							try {
								if ( resolveToCentral() ) {
									dispose();
									refreshConflictRosters(mConflict);
									Roster.refreshRosters();
								}
							}
							catch (Exception ex) {
								Kit.handleProgramException(ex);
							}
					}
				}
			});
		}
		
		JPanel buttonPanel = new JPanel();
		JPanel centralPanel = new JPanel();
		JPanel localPanel = new JPanel();
		JPanel diffPanel = new JPanel();
		if ( mConflict != null && mConflict instanceof VCConflict ) {
			centralPanel.add(mCentralButton);
			localPanel.add(mLocalButton);
		}
		// Highlighting needs both sides; with a deleted side the button is never added, although
		// compareConflicts can still click it.
		if ( mLocalObject != null && mCentralObject != null )
                diffPanel.add(mDiffButton);
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(centralPanel,BorderLayout.WEST);
		buttonPanel.add(diffPanel,BorderLayout.CENTER);
		buttonPanel.add(localPanel,BorderLayout.EAST);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buttonPanel, BorderLayout.NORTH);
		getContentPane().add(mSplitPane, BorderLayout.CENTER);
		
		// keep the title bar from moving above the top of the desktop
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent pEvent) {
				Point location = getLocation();
				// Only the top edge is clamped; negative x is allowed.
				if ( location.y < 0 ) {
					location.y = 0;
					setLocation(location);
				}
			}
		});
	}

	/** Compare the two objects in this frame **/ 

	public void compareConflicts() {
		// doClick runs the highlight listener even when the button was not added to a panel.
		mDiffButton.doClick();
	}

    /** Returns the actual conflict in this frame, if there is one.
     */
	public Conflict getConflict() {
		return mConflict;
	}
	
	/** Retrieve the central frame in the conflict frame **/
	public DomainDataObjectFrame getCentralFrame() {
		return (mCentralFrame instanceof DomainDataObjectFrame) ? 
				(DomainDataObjectFrame)mCentralFrame : null;
	}

	/** Retrieve the local frame in the conflict frame **/
	public DomainDataObjectFrame getLocalFrame() {
		return (mLocalFrame instanceof DomainDataObjectFrame) ? 
				(DomainDataObjectFrame)mLocalFrame : null;
	}
	
	/**
	 * The central object was deleted - we are in a conflict frame
	 * due to a DuplicateNameConflict.
	 *
	 */
	public void centralObjectDeleted() {
		if ( mConflict != null && mConflict instanceof DuplicateNameConflict ) {
			conflictResolved(Resources.get("CONFLICT_RESOLVED_BY_DELETE_MSG"));
		}	
	}
	
	/**
	 * A local object was deleted - we are in a conflict frame
	 * due to a DuplicateNameConflict.
	 *
	 */	
	public void localObjectDeleted() {
		if ( mConflict != null && mConflict instanceof DuplicateNameConflict ) {
			conflictResolved(Resources.get("CONFLICT_RESOLVED_BY_DELETE_MSG"));
		}	
	}
	
	/**
	 * The central object was renamed - we are in a conflict frame
	 * due to a DuplicateNameConflict.
	 *
	 */	
	public void centralObjectRenamed() {
		if ( mConflict != null && mConflict instanceof DuplicateNameConflict ) {
			try {
				// The cast assumes a real object frame; if this side was blank, the
				// ClassCastException is caught and reported below. update(false) returning true is
				// treated as the rename having removed the duplicate.
				if ( ( (DomainDataObjectFrame)mCentralFrame).update(false) ) {
					conflictResolved(Resources.get("CONFLICT_RESOLVED_BY_RENAME_MSG"));
				}
			}
			catch ( Exception ex ) {
				Kit.handleProgramException(ex);
			}
		}	
	}
	
	/**
	 * A local object was renamed - we are in a conflict frame
	 * due to a DuplicateNameConflict.
	 *
	 */	
	public void localObjectRenamed() {
		if ( mConflict != null && mConflict instanceof DuplicateNameConflict ) {
			try {
				if ( ( (DomainDataObjectFrame)mLocalFrame).update(false) ) {
					conflictResolved(Resources.get("CONFLICT_RESOLVED_BY_RENAME_MSG"));
				}
			}
			catch ( Exception ex ) {
				Kit.handleProgramException(ex);
			}
		}	
	}

    private void conflictResolved(String pMsg) {
		JOptionPane.showMessageDialog(this,
				pMsg,
				Resources.get("CONFLICT_RESOLVED_TITLE"),
		                JOptionPane.INFORMATION_MESSAGE);
	    // The message dialog is modal, so the rosters are refreshed and the frame closed only
	    // after the user dismisses it.
	    refreshConflictRosters(mConflict);
		dispose();
    }
    
	/** After resolving a conflict, refresh the conflict rosters.
	 * 
	 * @param pConflict  The conflict which just got resolved
	 */
	public void refreshConflictRosters(Conflict pConflict) {
		JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
		for ( int i=0; i<allFrames.length; i++ ) {
			JInternalFrame frame = allFrames[i];
			if ( frame instanceof ConflictRosterFrame ) {
				ConflictRoster roster = 
					(ConflictRoster)((ConflictRosterFrame)frame).getRoster();
				List rosterList = roster.getItemList();
				if ( rosterList != null ) {
					// removeItem(j) without stepping j back means an item following a removed one
					// is skipped if it also matches. This is safe only when a conflict appears at
					// most once in a roster.
					for ( int j=0; j<rosterList.size(); j++ ) {
							FoundItem foundItem = (FoundItem)rosterList.get(j);
							if ( foundItem.getDataObject().equals(pConflict) ) {
								roster.removeItem(j);
							}
					}
					// no more items in roster - get rid of frame
					if ( rosterList.size() == 0 ) {
						frame.dispose();
					}
				}
			}
		}
		try {
			// conflictsExist always returns false here, so every refresh clears the
			// dictionary-wide conflicts flag.
			if ( !conflictsExist() ) {
				DictionaryManager.getInstance().setConflictsExist(false);
			}
		}
		catch (Exception ex) {
			Kit.handleProgramException(ex);
		}


	}

    public JInternalFrame getBlankFrame() {
    	// Label to display for deleted object in conflict
    	JLabel null_local_label = new JLabel(Resources.get("DELETED_BANNER"));
    	null_local_label.setFont(Kit.PLAIN_FONT_16);
    	null_local_label.setHorizontalAlignment(SwingConstants.CENTER);
    	null_local_label.setMaximumSize(new Dimension(500,25));
    	null_local_label.setPreferredSize(new Dimension(500,25));
    	JInternalFrame frame = new JInternalFrame();
    	frame.getContentPane().add(null_local_label);
    	frame.setFrameIcon(GUIKit.icon("DELETE_SMALL"));
    	return frame;
    }
    /**
     * Set the frame which will be used to view the local object
     */
	public void setLocalFrame() throws Exception {
		//1-----------------------------------------Make Local Frame--------------
		JInternalFrame frame = null;
		if ( mLocalObject != null ) {
			int typeCode = DisplayTypes.getTypeCode(mLocalObject.getType());
			frame = DomainDataObjectFrame.makeFrame(typeCode, mLocalObject);
			// Outside duplicate name conflicts the file menu is hidden, so a side can only be
			// saved through the resolve buttons. A null frame from makeFrame is left to the blank
			// frame below.
			if ( frame != null && ( mConflict == null || 
					!( mConflict instanceof DuplicateNameConflict) ) ) {
				((DomainDataObjectFrame)frame).mFileMenu.setVisible(false);
			}
		}
		// makeFrame may return null for an unsupported type; the blank frame keeps the later
		// getContentPane calls from hitting null.
		if ( frame == null ) {
			frame = getBlankFrame();
		}
		mLocalFrame = frame;
	}

	/**
	 * Set the frame which will be used to view the central object
	 */
	public void setCentralFrame() throws Exception {
		//1-----------------------------------------Make Central Frame--------------
		JInternalFrame frame = null;
		if ( mCentralObject != null ) {
			int typeCode = DisplayTypes.getTypeCode(mCentralObject.getType());
			frame = DomainDataObjectFrame.makeFrame(typeCode, mCentralObject);
			if ( frame != null && ( mConflict == null || 
					!( mConflict instanceof DuplicateNameConflict) ) ) {
				((DomainDataObjectFrame)frame).mFileMenu.setVisible(false);
			}

		}
		if ( frame == null ) {
			frame = getBlankFrame();
		}
		mCentralFrame = frame;
	}

	/** Perform the diff action */
	public void highlightDiffs() throws Exception {

		// reset the contentPane from before - which may have been
		// repacked into a panel..
		mCentralFrame.setContentPane(mCentralContentPane);
		mLocalFrame.setContentPane(mLocalContentPane);

		//2-----------------------------------------Compare Existing Frames-----------
		if ( mLocalObject != null && mCentralObject != null ) {
			DomainDataObjectFrame centralFrame = (DomainDataObjectFrame)mCentralFrame;
			DomainDataObjectFrame localFrame = (DomainDataObjectFrame)mLocalFrame;
			centralFrame.highlightConflicts(localFrame); 
		}
						 
		//3-----------------------------------------Insert Frames-----------------
		mCentralContentPane = mCentralFrame.getContentPane();
		mLocalContentPane = mLocalFrame.getContentPane();
		
		// note: central frames go on left and RHS of pair always on right
		mCentralContainer.add(mCentralContentPane, BorderLayout.CENTER);
		mLocalContainer.add(mLocalContentPane, BorderLayout.CENTER);
		mSplitPane.setLeftComponent(mCentralContainer);
		mSplitPane.setRightComponent(mLocalContainer);
		
		pack();
	}
	
	/** 
	 * Perform the resolve-to-local action
	 * @return boolean indicating whether the resolution was successful.
	 * @throws Exception 
	**/ 

	public boolean resolveToLocal() throws Exception {
		boolean success = false;
		if ( mVCConflict != null ) {
			// The local object may be null, for example when it was deleted; it is passed to
			// resolve as is.
			mVCConflict.resolve(mLocalObject);
			success = true;
		}
		return success;
	}

	/** 
	 * Perform the resolve-to-central action
	 * @return boolean indicating whether the resolution was successful.
	 * @throws Exception 
	**/ 
	public boolean resolveToCentral() throws Exception {
		boolean success = false;
		if ( mVCConflict != null ) {
			mVCConflict.resolve(mCentralObject);
			success = true;
		}
		return success;
	}

	/**
	 * Get the UUID for the conflict object
	 * @return a String containing the UUID
	 */
	public String getUuid() {
		// If both objects are null this throws. Frames built from a duplicate name conflict with
		// fewer than two objects reach that case.
		return (mLocalObject!=null) ? mLocalObject.getUuid() : mCentralObject.getUuid();
	}

	/**
	 * Create a conflict frame from a Conflict object.
	 * @param pConflict the Conflict object.
	 * @return the newly-created conflict frame.
	 * @throws Exception
	 */
	public static ConflictFrame createFrame(Conflict pConflict)
	throws Exception {

		ConflictFrame frame = null;
		// Other Conflict subtypes yield null and no frame is added to the desktop.
		if ( pConflict instanceof DuplicateNameConflict ) {
			frame = new ConflictFrame((DuplicateNameConflict) pConflict);
		} else if ( pConflict instanceof VCConflict ) {
			frame = new ConflictFrame((VCConflict) pConflict);
		}

		if ( frame != null ) {
			LEKSKit.center(frame);
			LEKSKit.DESKTOP.add(frame);
			// Highlighting is done before the first show so the frame opens already diffed. The
			// final pack, centring and setVisible are queued on the event thread so they run after
			// the frame has been added and laid out.
			frame.compareConflicts();
			try {
				frame.setSelected(true);
			}
			catch (PropertyVetoException pve) {
			}

			final ConflictFrame fFrame = frame;
			Runnable packFrame = new Runnable() {
				@Override
				public void run() {
					fFrame.pack();
					LEKSKit.center(fFrame,true);
					fFrame.setVisible(true);
				}
			};

			try {
				EventQueue.invokeLater(packFrame);
			}
			catch (Exception ex) {
				Kit.handleProgramException(ex);
			}		
		}
		return frame;
	}

	public static ConflictFrame findConflictFrame(String pObjectID) {
		JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
		for ( int i=0; i<allFrames.length; i++ ) {
			if ( allFrames[i] instanceof ConflictFrame ) {
				ConflictFrame conflictFrame = (ConflictFrame)allFrames[i];
				String objectID = conflictFrame.getUuid();
				if ( objectID != null && objectID.equals(pObjectID) ) {
					return conflictFrame;
				}
			}
		}
		return null;
	}


	/**
	 * Always false, so callers treat every resolution as having cleared all conflicts.
	 */
	public static boolean conflictsExist() throws Exception {
		return false;
	}

}
