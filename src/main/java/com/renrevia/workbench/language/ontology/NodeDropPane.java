package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.language.search.FoundItem;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Text pane that accepts dragged concepts and clusters and writes their names into its document at
 * the drop point, concepts as <name> and clusters as [name].
 */
public class NodeDropPane extends ExpandoPane implements DropTargetListener
{
    /**
     * Public default constructor
     */
    public NodeDropPane( )
    {
        super(true);
        setFont(Kit.BOLD_FONT_12);
        // The inserted text uses the "text/iml" content type set here, so delimiters written by
        // drop must match what that content type expects.
        setContentType("text/iml");
        
        // Create a drop target to drop NodeInfos onto
        new DropTarget(this, this);
    }
    
    /**
     * return the DataFlavor supported by this droptarget
     * 
     * @return
     */
    public DataFlavor getDataFlavor(  )
    {
    	return TransferSet.TRANSFERSET_FLAVOR; 
    }
    
    /**
     * Override drop method to retrieve the dropped NodeInfo list
     */
    public void drop(DropTargetDropEvent pEvent)
    {
        // Any IO, flavor or bad-location failure ends in a failed dropComplete, so a failed drop
        // never leaves the document partly edited by this method.
        try
        {
            Transferable tr = pEvent.getTransferable();

            // When the flavor is unsupported the drop is rejected and nothing more is done.
            if (tr.isDataFlavorSupported(getDataFlavor()))
            {
                pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
            }
            else
            {
                // Reject drop target
                pEvent.rejectDrop();
                return;
            }
            
            // Get the transfer data
            TransferSet tset = (TransferSet) tr.getTransferData(getDataFlavor());
            
            // Each accepted item adds a leading space, so dropping concept "car" and cluster
            // "auto" yields " <car> [auto]".
            StringBuffer sb = new StringBuffer( );
            
            // The object could be list of concepts or clusters
            for (Iterator i = tset.iterator(); i.hasNext( ); )
            {
                // Items that are neither NodeInfo nor a FoundItem of type 12 or 13 leave both
                // fields null and add nothing.
                Object object = i.next( );
            	
                ClusterData cluster = null;
                ConceptData concept = null;
                
                // Get the concept/cluster object
                if(object instanceof NodeInfo)
                {
                	// getConcept may resolve a name through the ontology and returns null if the
                	// concept is not found, which skips the item.
                	concept = ((NodeInfo) object).getConcept();
                }
                else if(object instanceof FoundItem)
                {
                	FoundItem fi = (FoundItem) object;
                	
                	// Check the corresponding result type
                	int objType = fi.getType();
                	
                	// 12 is a concept term, 13 a cluster term
                	if(objType == DisplayTypes.CONCEPT)
                	{
                		// The cast relies on type 12 always carrying a ConceptData; any other data
                		// object would throw ClassCastException, which no catch here handles.
                		concept = (ConceptData) fi.getDataObject();
                	}
                	else if(objType == DisplayTypes.CLUSTER)
                	{
                		cluster = (ClusterData) fi.getDataObject();
                	}
                }
                
                // Insert the name with suitable delimiter
                if (concept != null)
                {
                    sb.append(" <");
                    sb.append(concept.getName());
                    sb.append('>');
                }
                else if (cluster != null)
                {
                    sb.append(" [");
                    sb.append(cluster.getName());
                    sb.append(']');
                }
            }
            
            // An empty buffer means nothing usable was dropped, so the drop is completed as failed
            // rather than as a success with no change.
            if(sb.length() > 0)
            {
                // Get the insert point
                Point dropLocation = pEvent.getLocation();
                
                // viewToModel maps the mouse point to the nearest character offset, so text lands
                // where the pointer was released.
                int nearestCaretPos = viewToModel( dropLocation );
                
                // Get the document
                Document doc = getDocument();
                // Inserting at an offset outside the document throws BadLocationException, handled
                // below by completing the drop as failed.
                doc.insertString(nearestCaretPos, sb.toString(), null);
                
                // Set the modified document
                setDocument(doc);
                
                // complete the drop
                pEvent.getDropTargetContext().dropComplete(true);
            }
            else
            {
            	// Complete the drop as failed
                pEvent.dropComplete(false); 
            }
        }
        catch (IOException io)
        {
            // Complete the drop as failed
            pEvent.dropComplete(false);
        }
        catch (UnsupportedFlavorException ufe)
        {
            // Complete the drop as failed
            pEvent.dropComplete(false);
        }
        catch ( BadLocationException ble )
        {
            // Complete the drop as failed
            pEvent.dropComplete(false);
        }
    }
    
    /**
     * Overriden
     * 
     * @see DropTargetListener#dragEnter(DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent pEvent)
    {
        // Accept droppable ConceptData/ClusterData
        boolean droppable = false;

        // The data is read from the shared LEKSKit drag context rather than the event, so when
        // that context is null nothing is judged droppable.
        try
        {
            // Get the transferable list
            if (LEKSKit.context != null)
            {
                // get transfer set
                Transferable tr = LEKSKit.context.getTransferable();
                
                // Any failure here, including a non-TransferSet payload, is reported through the
                // program exception handler and the drag is refused.
                TransferSet transferset = (TransferSet) tr.getTransferData(getDataFlavor());
                
                // Look for a droppable concept or cluster
                for(Iterator i = transferset.iterator( ); i.hasNext( ); )
                {
                	Object object = i.next( );
                	
                	if(object instanceof NodeInfo)
                	{
                		NodeInfo nodeInfo = (NodeInfo) object;
                		
                		// Get the concept/cluster object
                		if((nodeInfo.getConcept()) != null)
                		{
                		    // Valid nodeinfo.
                		    droppable = true;
                		    // One valid item is enough to accept the drag, even if other items in
                		    // the set would be skipped on drop.
                		    break;
                		}
                	}
                	else if(object instanceof FoundItem)
                	{
                		FoundItem fi = (FoundItem) object;
                		
                		// Check the corresponding result type
                		int objType = fi.getType();
                		
                		// 13 is a cluster term, 12 a concept term
                		if((objType == DisplayTypes.CLUSTER)
            				|| (objType == DisplayTypes.CONCEPT))
                		{
                		    // Valid nodeinfo.
                		    droppable = true;
                		    // Types 12 and 13 match the two types the drop method turns into text.
                		    break;
                		}
                	}
                }
            }
        }
        catch (Exception ex)
        {
            // Reporting the exception still falls through to the cursor update, so the user sees
            // the no-drop cursor.
            Kit.handleProgramException(ex);
        }
        
        if(droppable)
        {
        	// A refused drag is never explicitly rejected, only shown with the no-drop cursor.
        	pEvent.acceptDrag(DnDConstants.ACTION_MOVE);
        	LEKSKit.setCursorCopy();
        }
        else
        {
        	LEKSKit.setCursorNoDrop();
        }
    }
    
    /**
     * Overriden
     * 
     * @see DropTargetListener#dragExit(DropTargetEvent)
     */
    public void dragExit( DropTargetEvent pEvent )
    {
        // Leaving the pane resets the cursor that dragEnter may have set to copy.
        LEKSKit.setCursorNoDrop();
    }
    
    /**
     * Overriden
     * 
     * @see DropTargetListener#dragOver(DropTargetDragEvent)
     */
    public void dragOver( DropTargetDragEvent dtde )
    {
    }
    
    /**
     * Overriden
     * 
     * @see DropTargetListener#dropActionChanged(DropTargetDragEvent)
     */
    public void dropActionChanged( DropTargetDragEvent dtde )
    {
    }
}
