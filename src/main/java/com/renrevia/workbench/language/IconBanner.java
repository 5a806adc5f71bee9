/*
 * Shows the icon for the parent frame's object type and lets the user drag it out as a move. The
 * constructor registers a gesture recognizer on this panel. When a gesture is recognized,
 * getSelectedValue wraps the frame's object in a TransferSet and startDrag runs with this panel as
 * the source listener. During the drag, enter and exit events store the drag context in
 * LEKSKit.context, so the static cursor helpers there can change the cursor. Only rule, intent,
 * cluster and concept frames start a drag.
 */
package com.renrevia.workbench.language;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.language.intents.IntentFrame;
import com.renrevia.workbench.language.ontology.ClusterFrame;
import com.renrevia.workbench.language.ontology.ConceptFrame;
import com.renrevia.workbench.language.ontology.NodeInfo;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.search.FoundItem;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IconBanner extends JPanel implements DragSourceListener, DragGestureListener
{
	private JLabel mIcon;
	private JInternalFrame mParentFrame;
	private int mObjectType;
	
	public IconBanner(DomainDataObjectFrame pParentFrame)
	{
		// Field initializers run before the constructor body, so mDragSource, declared at the end
		// of the class, is already built here.
		mDragSource.
              createDefaultDragGestureRecognizer(
                 this,
                      DnDConstants.ACTION_MOVE,
                      this);		
		mParentFrame = pParentFrame;
		
		// The type is read once, and it picks every branch below; the parent must therefore report
		// the type matching its own class.
		mObjectType = pParentFrame.getType();
		mIcon = new JLabel(DisplayTypes.getIcon(mObjectType,true));
		
		add(mIcon);
		setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
	}
	
	/**
	 * Returns null when the type is not one of the four, when the frame has no object yet, or when
	 * any exception is thrown. A cast that does not match the frame's real class is caught and
	 * swallowed the same way.
	 */
	public Object getSelectedValue()
	{
	   	TransferSet ts = null;
	   	try
	   	{	   		
	   		Object selectedValue = null;
	   		if(mObjectType == DisplayTypes.RULE)
	   		{
	   			ActionFrame frame = (ActionFrame)mParentFrame;
	   			DomainDataObject obj = frame.getDomainDataObject(false);
	   			if(obj!=null)
	   			{
	   				selectedValue = new FoundItem(obj);
	   			}
	   		}
	   		else if(mObjectType == DisplayTypes.INTENT)
	   		{
	   			IntentFrame frame = (IntentFrame)mParentFrame;
	   			DomainDataObject obj = frame.getDomainDataObject(false);
	   			if(obj!=null)
	   			{
	   				selectedValue = new FoundItem(obj);
	   			}	   			
	   		}
	   		else if(mObjectType == DisplayTypes.CLUSTER)
	   		{
	   			ClusterFrame frame = (ClusterFrame)mParentFrame;
	   			DomainDataObject obj = frame.getDomainDataObject(false);
	   			if(obj!=null)
	   			{
	   				selectedValue = new FoundItem(obj);
	   			}	   			
	   		}
	   		else if(mObjectType == DisplayTypes.CONCEPT)
	   		{
	   			// Concept frames carry a ConceptData instead of a DomainDataObject, so they are
	   			// wrapped as NodeInfo rather than FoundItem.
	   			ConceptFrame frame = (ConceptFrame)mParentFrame;
	   			ConceptData concept = frame.getConcept();
	   			if(concept!=null)
	   			{
	   				selectedValue = new NodeInfo(concept);
	   			}	   			
	   		}
	   		
	   		// A TransferSet is built only when there is something to drag, so callers can test for
	   		// null.
	   		if(selectedValue != null)
	   		{
	   			ts = new TransferSet();
	   			ts.add(selectedValue);
	   		}
	   	}
	   	catch(Exception ex)
	   	{
	   	
	   	}
		return ts;
	}
// ---------- Source Listener --------------
   public void dragEnter(DragSourceDragEvent dsde)
   {    	
   	// Publishing the context lets drop targets call LEKSKit.setCursorNoDrop, setCursorMove or
   	// setCursorCopy during this drag.
   	if(mObjectType == DisplayTypes.RULE || mObjectType == DisplayTypes.INTENT ||
   	   mObjectType == DisplayTypes.CLUSTER || mObjectType == DisplayTypes.CONCEPT
   	)
   	{   	
         DragSourceContext context = dsde.getDragSourceContext(); 
         LEKSKit.context = context;
      }
   }
   public void dragExit(DragSourceEvent dsde)
   {
   	if(mObjectType == DisplayTypes.RULE || mObjectType == DisplayTypes.INTENT ||
   	   mObjectType == DisplayTypes.CLUSTER || mObjectType == DisplayTypes.CONCEPT
   	)
   	{
   	 	
         DragSourceContext context = dsde.getDragSourceContext(); 
         LEKSKit.context = context;
       }
   }
   public void dragDropEnd(DragSourceDropEvent dsde) 
   {

   }
   public void dragOver(DragSourceDragEvent dsde)
   {
   }
   public void dropActionChanged(DragSourceDragEvent dsde)
   {
   }
// ---------- Drag Gesture Listener --------------   
  /**
   * A Drag gesture has been recognized.
   */
  public void dragGestureRecognized(DragGestureEvent event) 
  {   	
	   	 if(mObjectType == DisplayTypes.RULE || mObjectType == DisplayTypes.INTENT ||
	   	    mObjectType == DisplayTypes.CLUSTER || mObjectType == DisplayTypes.CONCEPT
	   	)
	   	{
            // A null result means no drag is started; only a console message is printed.
            Object selected = getSelectedValue();
            if(selected != null)
            {           	
           	     TransferSet item_set = (TransferSet)selected;
                 // The drag starts with the move cursor, and this panel receives the source events
                 // that follow.
                 mDragSource.startDrag(event,DragSource.DefaultMoveDrop, item_set, this);
            }
            else
            {
            	System.out.println("nothing was selected");
            }
         }
  } 
  
  protected DragSource mDragSource = new DragSource(); 
  
}
