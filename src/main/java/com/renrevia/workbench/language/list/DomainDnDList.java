/*
 * A Swing list whose domain entries can be dragged and dropped within lists that share one parent
 * frame. When built as a source, it fills its model with copies of the domains that are not
 * language names and have no dot after the first character, sorted ignoring case and each wrapped
 * in a DomainTransferable tied to the parent. Dragging starts a move of the selected entry. A drop
 * takes only that flavor from the same parent and places the entry at the index under the pointer.
 */
package com.renrevia.workbench.language.list;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.IQDNDList;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.util.StringKit;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;

public class DomainDnDList
	extends IQDNDList
{
	private DefaultListModel mListModel;
	private DomainListEntryFrame mParent;
	private boolean mSource;

public DomainDnDList( DomainListEntryFrame pParent, boolean pSource) throws Exception
{
	mListModel = new DefaultListModel();

	mParent = pParent;
	mSource = pSource;

	// Only a source list is filled here; any other list starts with an empty model.
	if( mSource )
	{
		setBackground( null );
		//add an entry per domain that is neither a language nor a dotted name
		Iterator domain_iterator = Execution.context().domainDataService().getAll(
				"DOMAIN");

		if ( domain_iterator != null ) {
			Set language_names = LanguageComboBox.getLangNameSet();
			List sourceDomainList = new ArrayList();

			while ( domain_iterator.hasNext() ) {
				Domain domain = (Domain) domain_iterator.next();

				String domain_name = domain.getName();

				// indexOf returns -1 when there is no dot, so "units" is kept and "geo.region"
				// (dot at 3) is dropped, while a leading dot at 0 still passes.
				if ( !language_names.contains ( domain_name ) &&
					 domain_name.indexOf ( '.' ) <= 0  )     {

					sourceDomainList.add ( domain.copy());

				}
			}

			StringKit.sortIgnoringCase ( sourceDomainList );

			Iterator i = sourceDomainList.iterator();
			while ( i.hasNext()) {
				mListModel.addElement ( new DomainTransferable (
						(Domain) i.next(), mParent ));
			}
		}
	}

	setModel( mListModel );
}
	/**
	 *
	 * @param pEvent DragGestureEvent
	 */
	public void dragGestureRecognized( DragGestureEvent pEvent )
	{
		Object selected = getSelectedValue();
		if ( selected != null )
		{
			// the transferable is a domain transferable
			DomainTransferable	dt = (DomainTransferable) selected;
			mDragSource.startDrag( pEvent, DragSource.DefaultMoveDrop, dt, this );
		}
	}
	public void drop( DropTargetDropEvent pEvent )
	{
		try
		{
			Transferable transferable = pEvent.getTransferable();
			if( transferable.isDataFlavorSupported(DomainTransferable.DOMAIN_TRANSFERABLE_FLAVOR ) )
			{
				pEvent.acceptDrop(DnDConstants.ACTION_MOVE);

				DomainTransferable dt = (DomainTransferable) transferable.getTransferData( DomainTransferable.DOMAIN_TRANSFERABLE_FLAVOR );

				//accept only domains dragged from the same parent frame
				if ( dt.getParent() != mParent )
				{
					return;
				}

				indexOf( dt );

				Point drop_location = pEvent.getLocation();
				int drop_index = locationToIndex (drop_location);

				// locationToIndex gives -1 on an empty list, so the entry goes in at 0.
				if (drop_index < 0) {
					drop_index = 0;
				}

				removeElement( dt );
				add( drop_index, dt );

				pEvent.getDropTargetContext().dropComplete( true );
			}
			else
			{
				pEvent.rejectDrop();
			}
		}       // end of try
		catch ( Exception ex )
		{
			// Any failure while reading the transfer data or placing the entry is reported and the
			// drop rejected.
			Kit.handleProgramException( ex );
			pEvent.rejectDrop();
		}
	}
}
