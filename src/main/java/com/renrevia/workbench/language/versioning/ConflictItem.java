/*
 * ConflictItem turns a conflict, either a version-control or a duplicate-name conflict, into a
 * roster entry that shows the details of one representative domain object and opens a
 * ConflictFrame when asked. getDisplayObject picks that representative. The name, domain, author,
 * icon, date and type are all read from it, so a conflict of any other kind yields empty strings,
 * null or zero. createFrame and getFrame both look first for a ConflictFrame already on the
 * desktop whose conflict equals this item's, and they build a new one only when none matches.
 */
package com.renrevia.workbench.language.versioning;

import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DuplicateNameConflict;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.FoundItem;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;

public class ConflictItem extends FoundItem {

	public ConflictItem(Object pConflict) {
		super(pConflict);
	}

	/**
	 * For a VCConflict this prefers the latest version and falls back to the local one when latest
	 * is null. For a DuplicateNameConflict it takes the first object the collection's iterator
	 * yields. Any other data object, or an empty collection, gives null.
	 */
	public Object getDisplayObject() {
		if ( mDataObject instanceof VCConflict ) {
			VCConflict conflict = (VCConflict) mDataObject;
	    	if ( conflict.getLatest() != null ) {
	    		return conflict.getLatest();
	    	} else {
	    		return conflict.getLocal();
	    	}
		} else if ( mDataObject instanceof DuplicateNameConflict ) {
			DuplicateNameConflict conflict = (DuplicateNameConflict) mDataObject;
	    	Collection conflictObjects = conflict.getDataObjects();
	    	if ( conflictObjects != null ) {
	    		Iterator i = conflictObjects.iterator();
	    		if ( i.hasNext() ) {
	    			DomainDataObject ddo = (DomainDataObject)i.next();
	    			return ddo;
	    		}
	    	}
		}
    	return null;
	}

    @Override
    public void createFrame() {
		// The lookup and creation run inside a StatusTask started by go(), so this method returns
		// nothing and has no frame to hand back; getFrame does the same work directly and returns
		// the frame.
		StatusTask task = new StatusTask(LEKSKit.STATUS) {
			@Override
			public void task() {
				try {
						
					if ( LEKSKit.DESKTOP.getAllFrames()!= null ) {
						JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
						for ( int i=0; i<openFrames.length; i++ ) {
							JInternalFrame frame = openFrames[i];
							if ( frame instanceof ConflictFrame ) {
								ConflictFrame conflictFrame = (ConflictFrame)frame;
								// Frames are matched by equals on the conflict object. Returning
								// here skips both the status message and creation, so a conflict
								// is never opened twice by this path.
								if ( conflictFrame.getConflict().equals(ConflictItem.this.mDataObject) ) {
									DomainDataObjectFrame.frontAndCenterFrame(conflictFrame);
									return;
							    }
							}
						}
					}
					LEKSKit.STATUS.set(Resources.get("CONFLICT_STATUS_CREATING_DISPLAY",new String[]{ConflictItem.this.getName()}));
	    			// Only the two conflict kinds build a frame; any other data object falls
	    			// through, and the status is set and then cleared with nothing created.
	    			if ( ConflictItem.this.mDataObject instanceof DuplicateNameConflict ) {
	                    ConflictFrame.createFrame( (DuplicateNameConflict) ConflictItem.this.mDataObject );
	    			} else if ( ConflictItem.this.mDataObject instanceof VCConflict ) {
	                    ConflictFrame.createFrame( (VCConflict) ConflictItem.this.mDataObject );
	    			}
	    			LEKSKit.STATUS.clear();
				}
				catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		task.go();
    }

	@Override
	public JInternalFrame getFrame() {
    	JInternalFrame objFrame = null;
		try {
			LEKSKit.STATUS.set("Loading '" + getName() + "'...");
			boolean already_on_desktop = false;
			if ( LEKSKit.DESKTOP.getAllFrames()!= null ) {
				JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
				// Unlike createFrame, this loop does not stop at a match. If several frames match,
				// each is brought forward in turn and the last one found is returned.
				for ( int i=0; i<openFrames.length; i++ ) {
					JInternalFrame frame = openFrames[i];
					if ( frame instanceof ConflictFrame ) {
						ConflictFrame conflictFrame = (ConflictFrame)frame;
						if ( conflictFrame.getConflict().equals(mDataObject) ) {
							already_on_desktop = true;
							objFrame = frame;
							DomainDataObjectFrame.frontAndCenterFrame(conflictFrame);
					    }
					}
				}
			}
			// objFrame stays null when mDataObject is neither conflict kind or when creation
			// throws, so callers must handle a null result.
			if ( !already_on_desktop ) {
    			if ( mDataObject instanceof DuplicateNameConflict ) {
                    objFrame = ConflictFrame.createFrame( (DuplicateNameConflict) mDataObject );
    			} else if ( mDataObject instanceof VCConflict ) {
                    objFrame = ConflictFrame.createFrame( (VCConflict) mDataObject );
    			}
			}
		}
		catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
    	return objFrame;
	}

    @Override
    public String getDomainString() {
    	String domainString = null;
    	Object conflictObject = getDisplayObject();
    	if ( conflictObject instanceof DomainDataObject ) {
    		DomainDataObject obj = (DomainDataObject)conflictObject;
    		if ( obj.getDomain() != null )
    		    domainString =  obj.getDomain().getName();
    	}
    	// Non-null results get a leading space, so a domain named Sales comes back as " Sales". A
    	// missing domain or display object gives an empty string rather than null; getName and
    	// getAuthor follow the same pattern.
    	return (domainString!=null) ? " " + domainString : "";
    }

	@Override
	public String getName() {
    	String name = null;
    	Object conflictObject = getDisplayObject();
    	if ( conflictObject instanceof DomainDataObject ) {
    		DomainDataObject obj = (DomainDataObject)conflictObject;
    		name =  obj.getName();
    	}
    	return (name!=null) ? " " + name : "";
	}

	@Override
	public ImageIcon getIcon() {
    	Object conflictObject = getDisplayObject();
    	if ( conflictObject instanceof DomainDataObject ) {
    		DomainDataObject obj = (DomainDataObject)conflictObject;
    		int objTypeCode = DisplayTypes.getTypeCode(obj.getType());
    		return DisplayTypes.getIcon(objTypeCode, false);
    	}
    	return null;
	}

	@Override
	public String getAuthor() {
    	String author = null;
		try {
	    	Object conflictObject = getDisplayObject();
	    	if ( conflictObject instanceof DomainDataObject ) {
	    		DomainDataObject obj = (DomainDataObject)conflictObject;
	    		author =  obj.getAuthor();
	    	}
		}
		catch (Exception ex) {
			Kit.handleProgramException(ex);
		}

    	return (author!=null) ? " " + author : "";
	} 

	@Override
	public Date getDate() {
    	Object conflictObject = getDisplayObject();
    	if ( conflictObject instanceof DomainDataObject ) {
    		return ((DomainDataObject)conflictObject).getDate();
    	}
    	return null;
	}

	@Override
	public int getType() {
		// Zero is the type returned when there is no domain object to read a type code from.
		int type = 0;
    	Object conflictObject = getDisplayObject();
    	if ( conflictObject instanceof DomainDataObject ) {
    		DomainDataObject obj = (DomainDataObject)conflictObject;
            type = DisplayTypes.getTypeCode(obj.getType());
    	}
    	return type;
	}
}
