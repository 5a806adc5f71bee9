/*
 * Static helpers and shared static state for the language workbench windows. They size frames from
 * the screen height, center windows and cascade them on the desktop pane, expand trees, build a
 * standard border, show yes/no dialogs and show a scrollable message dialog. DESKTOP must be
 * assigned before center and tile can work against the desktop; while it is null, center falls
 * back to the screen size and skips tiling. context is written by drag sources such as IconBanner
 * and read by the cursor setters.
 */
package com.renrevia.workbench.language;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusPanel;
import com.renrevia.workbench.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class LEKSKit
{
   /**
    * Replaces whatever border the component had with a one-pixel red line.
    */
   public static void outline(JComponent pComp)
   {
   	pComp.setBorder(
   		BorderFactory.createLineBorder(Color.red,1)
   	);
   }
   
   /**
    * Read once at class load; later changes to the screen are not seen.
    */
   public static Dimension SCREEN_SIZE = Toolkit.
      getDefaultToolkit().getScreenSize();

   /**
    * Set in the static block below: a screen taller than 768 pixels gets 500x620, otherwise
    * 500x500. For example, a 1366x768 screen gets 500x500.
    */
   public static Dimension FRAME_SIZE;
      
   /**
    * Each cursor setter does nothing until some drag source has stored a context.
    */
   public static void setCursorNoDrop()
   {
   	if(context != null)
   		context.setCursor(DragSource.DefaultMoveNoDrop);
   }
   
   public static void setCursorMove()
   {
   	if(context != null)
   		context.setCursor(DragSource.DefaultMoveDrop);
   }
   
   public static void setCursorCopy()
   {
   	if(context != null)
   		context.setCursor(DragSource.DefaultCopyDrop);
   }
   
   /**
    * Holds the most recent drag context handed over by a drag source; it is null before any drag.
    */
   public static DragSourceContext context;
   
   static
   {
      // SCREEN_SIZE is declared above this block, so it is already set when this runs.
      if(SCREEN_SIZE.getHeight() > 768.0)
         {FRAME_SIZE = new Dimension(500,620);}
      else
         {FRAME_SIZE = new Dimension(500,500);}
   }

   /**
    * Assumes the tree model's root is a DefaultMutableTreeNode. Each node is visited depth-first
    * and its full path from the root is expanded; leaves have nothing to expand.
    */
   public static void expandTree(JTree pTree)
   {
   	DefaultMutableTreeNode rootNode =
      	(DefaultMutableTreeNode)pTree.getModel().getRoot();
      Enumeration enumeration = rootNode.depthFirstEnumeration();
      Enumeration i = enumeration;
      while (i.hasMoreElements())
      {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) i.nextElement();
         TreeNode[] node_array = node.getPath();
         TreePath path = new TreePath(node_array);
         pTree.expandPath(path);
       }
   }
   
   public static void center(Container pContainer)
   {
      center(pContainer,true);
   }
      
   /**
    * Null is ignored. The container is first shrunk to the available area when asked. It is then
    * centered on its parent when both a desktop and a parent exist, otherwise on the available
    * area. For example, a 500x620 container on a 1000x700 desktop with no parent lands at (250,
    * 40).
    */
   public static void center(Container pContainer, boolean pReduceToFit)
   {
      if(pContainer == null)
         {return;}
      
      int availableHeight = 0;
      int availableWidth = 0;
      
      if(DESKTOP != null)
      {
         availableHeight = DESKTOP.getHeight();
         availableWidth = DESKTOP.getWidth();
      }
      else
      {
         availableHeight = (int)SCREEN_SIZE.getHeight();
         availableWidth = (int)SCREEN_SIZE.getWidth();
      }
      /*
       * Make sure it'll fit
       */
      if(pReduceToFit)
      {
      	if(pContainer.getHeight() > availableHeight)
      	{
      		pContainer.setSize(
      			pContainer.getWidth(),
      			availableHeight     			
      		);      		
      	}
      	if(pContainer.getWidth() > availableWidth)
      	{
      		pContainer.setSize(
      			availableWidth,
      			pContainer.getHeight()
      		);      		
      	}
     }
      
      
      /*
       * Set it up the middle
       */
      int containerCenterX = pContainer.getWidth()/2;
      int containerCenterY = pContainer.getHeight()/2;
      int x_pos;
      int y_pos;
      Container parent = pContainer.getParent();
      if(DESKTOP != null && parent != null)
      {
         Point parentLocation = parent.getLocation();
         x_pos = parentLocation.x + (parent.getWidth()/2 - containerCenterX);
         y_pos = parentLocation.y + (parent.getHeight()/2 - containerCenterY);
      }
      else
      {
         x_pos = availableWidth/2 - containerCenterX;
         y_pos = availableHeight/2 - containerCenterY;
      }
      
      // Only the vertical position is clamped, which keeps the title bar on screen.
      if(y_pos < 0)
         {y_pos = 0;}
      Point location = new Point(x_pos,y_pos);
      
      // Cascading applies only on a desktop; an internal frame is left out of the occupied spots
      // so that it does not collide with itself.
      if(DESKTOP != null)
      {
         if(pContainer instanceof JInternalFrame)
            {location = tile(location,(JInternalFrame)pContainer);}
         else
            {location = tile(location);}
      }
      pContainer.setLocation(location);
   }
  
   /**
    * A height of exactly 768 is not small here, yet it still gets the 500x500 frame size above.
    */
   public static boolean isSmallScreen()
   {
      return (SCREEN_SIZE.getHeight() < 768.0);
   }
   
   /**
    * Compound insets add up. On a small screen the layers give 1 top, 3 left, 1 bottom and 3
    * right. Otherwise (2,2,2,2) plus (0,1,0,1) plus (3,4,3,4) gives 5, 7, 5, 7.
    */
   public static Border getStandardBorder()
   {
      Border border = null;
      Border main_border = BorderFactory.createEmptyBorder(0,1,0,1);

      if(isSmallScreen())
         {
          
          Border empty_border = BorderFactory.createEmptyBorder(0,1,0,1);
          Border empty_border2 = BorderFactory.createEmptyBorder(1,1,1,1);
          Border compound_border = BorderFactory.createCompoundBorder(empty_border,main_border);
          border = BorderFactory.createCompoundBorder(compound_border, empty_border2);
         
         }
      else
         {
          Border empty_border = BorderFactory.createEmptyBorder(2,2,2,2);
          Border empty_border2 = BorderFactory.createEmptyBorder(3,4,3,4);
          Border compound_border = BorderFactory.createCompoundBorder(empty_border,main_border);
          border = BorderFactory.createCompoundBorder(compound_border, empty_border2);
         }
      return border;
   }

   public static boolean confirmed(String pMessage, String pTitle, Icon pIcon)
   {
      return confirmed(DictionaryManager.getInstance(),pMessage,pTitle,pIcon);
   }
   
   /**
    * Closing the dialog returns CLOSED_OPTION, which counts as false just like No.
    */
   public static boolean confirmed(Component pParent, String pMessage, String pTitle, Icon pIcon)
   {
      int choice = JOptionPane.showConfirmDialog(pParent, pMessage,pTitle,JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,pIcon);
      return (choice == JOptionPane.YES_OPTION);
   }
// -------------------------------------------------------------------------------------------   
   public static boolean confirmed(String pMessage, String pTitle)
   {
      int choice = JOptionPane.showConfirmDialog(DictionaryManager.getInstance(), pMessage,pTitle,JOptionPane.YES_NO_OPTION);
      return (choice == JOptionPane.YES_OPTION);
   }
// -------------------------------------------------------------------------------------------
   public static int confirmed3(String pMessage, String pTitle, Icon pIcon)
   {
      int choice = JOptionPane.showConfirmDialog(DictionaryManager.getInstance(), pMessage,pTitle,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE,pIcon);
      return choice;
   }
   
   public static boolean confirmed(Component pOwner, String pMessage, String pTitle)
   {
      int choice = JOptionPane.showConfirmDialog(pOwner, pMessage,pTitle,JOptionPane.YES_NO_OPTION);
      return (choice == JOptionPane.YES_OPTION);
   }
   
   public static Point tile(Point pPoint)
   {
      return tile(pPoint,null);
   }
   
   /**
    * First gathers the locations of other visible frames; Point equality compares coordinates.
    * While the point sits on one of them, it is moved 10 right and 20 down. For example, (100,50)
    * when occupied becomes (110,70). y wraps to 0 at desktop height minus 200, and x wraps to 0 at
    * desktop width minus the frame's width. The same Point object is changed and returned.
    * Exceptions are logged and swallowed, so the point comes back as far as it had moved.
    */
   public static Point tile(Point pPoint, JInternalFrame pFrame)
   {
      HashSet framePoints = new HashSet();
      try
      {
         JInternalFrame[] allFrames = DESKTOP.getAllFrames();
         for (int i = 0; i < allFrames.length; i++)
         {
            JInternalFrame frame = allFrames[i];
            if( (pFrame == null || !pFrame.equals(frame)) && frame.isVisible())
            {
            	try
            	{
            		framePoints.add(frame.getLocation());
            	}
            	catch(Exception ex)
            	{
            		Debug.pl("Exception trying to tile 1");
            		ex.printStackTrace();
            		// eat it
            	}	              
            }
         }
      }
      catch(Exception ex)
      {
      	Debug.pl("Exception trying to tile 2");
         // eat it
      }
      
      // Step the point diagonally until it no longer sits on another frame's location
      try
      {
         int maxY = DESKTOP.getHeight() - 200;
         int maxX = DESKTOP.getWidth() - pFrame.getWidth();
         
         while (framePoints.contains(pPoint))
         {
            pPoint.move((int)(pPoint.getX() + 10d),(int)(pPoint.getY() + 20d));
            if(pPoint.getY() >= maxY)
               {pPoint.setLocation(pPoint.getX(),0d);}
            if(pPoint.getX() >= maxX)
               {pPoint.setLocation(0d,pPoint.getY());}
         }
      }
      catch(Exception ex)
      {
      	Debug.pl("Exception trying to tile 3");
         // eat it
      }
      return pPoint;
   }   
			
	public static String LINE_SEPARATOR = System.getProperty("line.separator");


	public static StatusPanel STATUS;

	/**
	 * When null, center uses the whole screen and no tiling is done.
	 */
	public static JDesktopPane DESKTOP;  
	
	public static JDialog progress;  
	
	/**
	 * The message is shown as HTML only when it contains an upper- or lower-case <html> tag, and
	 * pMessage must not be null. JDialog is modeless by default, so this returns right after
	 * showing it.
	 */
	public static void showHealthMessage(String pTitle, String pIntro, String pMessage)
	{
		final JDialog dialog = new JDialog(DictionaryManager.getInstance());
		
	   	dialog.setResizable(true);
	   	dialog.setTitle(pTitle);
	   	JTextPane pane = new JTextPane();
	   	pane.setFont(Kit.PLAIN_FONT_12);
	   	pane.setOpaque(false);
	   	pane.setEditable(false);
	   	
	   	if(pMessage.indexOf("<HTML>")>=0 || pMessage.indexOf("<html>")>=0 )
	   	{ 	
	   		pane.setContentType("text/html");
	   	}
	   	
	   	pane.setText(pMessage);
	   	JScrollPane scrollpane = new JScrollPane(pane);
	   	scrollpane.setBorder(BorderFactory.createEtchedBorder());
	   	
	   	JLabel label = new JLabel(pIntro);
	   	label.setFont(Kit.PLAIN_FONT_12);
	   	JButton okButton = new JButton(Resources.get("BUTTON_OK"));
	   	okButton.addActionListener( 
	   
		   	new ActionListener()
		   	{
		   		public void actionPerformed(ActionEvent e)
		   		{
		   			dialog.dispose();
		   		}
		   	}
	   	);
	   
	   	JPanel intro_panel = new JPanel();
	   	intro_panel.add(label);
	   
	   	JPanel okPanel = new JPanel();
	   	okPanel.add(okButton);
	   
	   	Container contentPane = dialog.getContentPane();
	   	contentPane.setLayout(new BorderLayout());
	   	contentPane.add(intro_panel,BorderLayout.NORTH);
	   	contentPane.add(scrollpane,BorderLayout.CENTER);
	   	contentPane.add(okPanel,BorderLayout.SOUTH);
	
      	// The size is set before centering, because center reads the dialog's width and height to
      	// place it.
      	dialog.setSize(550,300);
      	LEKSKit.center(dialog);   	
   		dialog.setVisible(true);		
	
	}	
}
