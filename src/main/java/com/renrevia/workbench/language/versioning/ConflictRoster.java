package com.renrevia.workbench.language.versioning;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.search.Roster;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;

/**
 * This Roster displays all of the objects which are in a conflict state, with an svn update
 *
 *
 */

public class ConflictRoster extends Roster
{

	/**
	 * Construct the roster with the set of conflicting objects
	 *
	 * @param pConflictSet     Set of conflicting objects
	 * @param pParent   The parent frame containing this pane.
	 */

	public ConflictRoster( Set pConflictSet, JInternalFrame pParent )
	{
		// The set is copied into a list so the roster gets an ordered, indexable collection; the 0
		// and the nulls are passed through to Roster unchanged.
		super( Resources.get("CONFLICT_ROSTER_TITLE"), new ArrayList( pConflictSet ), 0, null,
		       Resources.get("CONFLICT_ROSTER_DESC" ), pParent, null );
	}

	/**
	 * Handle instantiating items in the found array.  Convert each
	 * object to a conflict item and store it for later display.
	 *
	 * @param pObjList The objects to add to the found array.
	 */

	public void createFoundItemArray(List pObjList)
	{
		// Items are appended to the roster's own list, so calling this twice shows each object
		// twice; an empty list adds nothing.
		List foundItemList = getItemList();
		for ( int i = 0; i < pObjList.size(); i++ )
				foundItemList.add( new ConflictItem( pObjList.get( i ) ) );
	}


	/**
	 * React to a right-click in the table.
	 *
	 * @param pMouseEvent The spawned mouse event.
	 */

	public void reactToRightClick( MouseEvent pMouseEvent )
	{
		JPopupMenu popup = new JPopupMenu();

		// The open action acts on whatever rows are selected when it fires, not on the row under
		// the mouse.
		AbstractAction openAction = new AbstractAction( Resources.get("BUTTON_OPEN"),
		                                                GUIKit.icon( "FIND_SMALL" ) )
			{
				public void actionPerformed( ActionEvent pActionEvent )
				{
					try
					{
						displayItems();
					}
					catch ( Exception ex )
					{
						// Failures are reported here because an exception thrown from a Swing
						// action would otherwise reach the event thread.
						Kit.handleProgramException( ex );
					}
				}
			};
		popup.add( openAction );
		// The 10-pixel offset places the menu just below and right of the pointer.
		popup.show( pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY() + 10 );
	}


}
