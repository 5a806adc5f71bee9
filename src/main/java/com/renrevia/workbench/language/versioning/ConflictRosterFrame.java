package com.renrevia.workbench.language.versioning;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.Roster;
import com.renrevia.workbench.language.search.RosterTable;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;
import java.util.Set;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * A frame containing an ConflictRoster.
 *
 *
 */

public class ConflictRosterFrame extends JInternalFrame
{

	ConflictRoster mRoster;

	//----------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------
	public ConflictRosterFrame( Set pConflictObjSet )
	{
		// Resizable, closable and iconifiable, but not maximizable.
		super( Resources.get("CONFLICT_ROSTER_TITLE"), true, true, false, true);

		setFrameIcon( GUIKit.icon( "CONFLICT_SMALL" ) );

		// Create the roster
		mRoster = new ConflictRoster( pConflictObjSet, this );

		// Assemble the user interface.
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( mRoster, BorderLayout.CENTER );

		addInternalFrameListener( new InternalFrameListener(){
		        public void internalFrameActivated( InternalFrameEvent e)
		        {
		                try
		                {
		                        // Each activation forces the frame out of the maximized state; a
		                        // veto is ignored and the frame keeps its current state.
		                        setMaximum( false );
		                }
		                catch ( PropertyVetoException pve )
		                {
		                }
		        }

		        public void internalFrameDeactivated( InternalFrameEvent e)
				{
				}

				public void internalFrameClosed( InternalFrameEvent e )
				{
				}

				public void internalFrameClosing( InternalFrameEvent e)
				{
				}

				public void internalFrameDeiconified( InternalFrameEvent e)
				{
				}

				public void internalFrameIconified( InternalFrameEvent e)
				{
				}

				public void internalFrameOpened( InternalFrameEvent e)
				{
				}
			});

		// Keep the frame from being moved above the top of the desktop
		addComponentListener(
		                new ComponentAdapter()
		                {
		                        public void componentMoved( ComponentEvent pEvent)
		                        {
		                                Point location = getLocation();
		                                // Only the top edge is clamped; the frame may still leave
		                                // the desktop on the other sides.
		                                if ( location.y < 0 )
		                                {
		                                        location.y = 0;
		                                        // setLocation fires another move event, which passes
		                                        // the check because y is now 0.
		                                        setLocation( location );
		                                }
		                        }
		                }
		        );



	}

	/**
	 * Get the roster associated this this frame.
	 *
	 * @return   The roster displayed in this frame.
	 */

	public Roster getRoster()
	{
		return mRoster;
	}


	/**
	 * Construct the roster frame object
	 *
	 * @param pObjSet The set to display in the roster
	 * @exception Exception
	 */

	public static void createFrame( Set pObjSet )
		throws Exception
	{
		// Only the first conflict roster found is disposed, so at most one old frame is replaced
		// per call.
		JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
		// Close an already open conflict roster frame.
		if ( openFrames != null )
		{
			for ( int i = 0; i < openFrames.length; i++ )
			{
			        JInternalFrame frame = openFrames[i];
			        if ( frame instanceof ConflictRosterFrame )
				{
				        frame.dispose();
				        break;
				}

			}
		}

		ConflictRosterFrame rosterFrame = new ConflictRosterFrame( pObjSet );
		RosterTable rosterTable = rosterFrame.getRoster().getTable();

		// The fixed location (50, 23) keeps the frame's top edge inside the desktop.
		rosterFrame.setLocation( new Point( 50, 23 ) );
		// Compute the size of the frame.  The maximum is the size of the desktop window
		int rowHeight = rosterTable.getRowHeight();
		// Rows plus 4 leave room for the header and borders, plus 18 pixels of frame chrome. For
		// example, 10 rows at 16 pixels give (10 + 4) * 16 + 18 = 242.
		int frameHeight = ( (rosterTable.getRowCount()) + 4 ) * rowHeight + 18;

		int availHeight = (int)LEKSKit.DESKTOP.getSize().getHeight();
		// The height is capped at the desktop height so a long list scrolls inside the frame
		// instead.
		if ( frameHeight > availHeight )
			frameHeight = availHeight;

		rosterFrame.setSize( (int)LEKSKit.FRAME_SIZE.getWidth(), frameHeight );

		rosterFrame.validate();
		// The frame is sized and made visible before it is added to the desktop, so it first
		// appears with its final size.
		rosterFrame.setVisible( true );
		LEKSKit.DESKTOP.add( rosterFrame );
		rosterFrame.moveToFront();

	}
}
