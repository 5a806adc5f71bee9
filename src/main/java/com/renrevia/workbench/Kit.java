/*
 * Holds process-wide helpers and state shared by the workbench GUI and the batch runner. Static
 * fields keep the current user, fonts derived once from the default label font, a flag that
 * triggers redeployment after facet changes, and the list of open error windows. setUser installs
 * the user on the execution context, loads its services, then repeats the install on the AWT event
 * thread through assureUser. handleProgramException turns an exception into a de-duplicated error
 * window, or into standard error output after setSwingInterface(false). Other helpers size and
 * place windows, choose borders by screen height, expand trees and read file extensions.
 */
package com.renrevia.workbench;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.help.HelpSet;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Kit {
	public static HelpSet HELPSET = null;
	/**
	 * When false, handleProgramException writes to standard error instead of opening a window; it
	 * defaults to true.
	 */
	private static boolean sSwingInterface = true;
	public static JTextComponent FOCUSED_TEXTCOMPONENT;
	public static Font PLAIN_FONT_9;
	public static Font PLAIN_FONT_11;
	public static Font PLAIN_FONT_12;
	public static Font PLAIN_FONT_13;
	public static Font PLAIN_FONT_14;
	public static Font PLAIN_FONT_16;
	public static Font PLAIN_FONT_18;
	public static Font BOLD_FONT_11;
	public static Font BOLD_FONT_12;
	public static Font BOLD_FONT_13;
	public static Font BOLD_FONT_14;
	public static Font BOLD_FONT_16;
	public static Font BOLD_FONT_18;
	static {
		// A throwaway label supplies the look-and-feel's default font, so every constant below
		// shares its family and differs only in style and point size.
		JLabel tempLabel = new JLabel("temp");
		final Font labelFont = tempLabel.getFont();
		PLAIN_FONT_9  = labelFont.deriveFont(Font.PLAIN,9f);
		PLAIN_FONT_11 = labelFont.deriveFont(Font.PLAIN,11f);
		PLAIN_FONT_12 = labelFont.deriveFont(Font.PLAIN,12f);
		PLAIN_FONT_13 = labelFont.deriveFont(Font.PLAIN,13f);
		PLAIN_FONT_14 = labelFont.deriveFont(Font.PLAIN,14f);
		PLAIN_FONT_16 = labelFont.deriveFont(Font.PLAIN,16f);
		PLAIN_FONT_18 = labelFont.deriveFont(Font.PLAIN,18f);
		BOLD_FONT_11 = labelFont.deriveFont(Font.BOLD,11f);
		BOLD_FONT_12 = labelFont.deriveFont(Font.BOLD,12f);
		BOLD_FONT_13 = labelFont.deriveFont(Font.BOLD,13f);
		BOLD_FONT_14 = labelFont.deriveFont(Font.BOLD,14f);
		BOLD_FONT_16 = labelFont.deriveFont(Font.BOLD,16f);
		BOLD_FONT_18 = labelFont.deriveFont(Font.BOLD,18f);
	}
	
	public static final Language DEFAULT_LANG = Language.DEFAULT_LANGUAGE();
	
	public static String LINE_SEPARATOR = System.getProperty("line.separator");
	
	static public void setSwingInterface(boolean pSwingInterface){
		sSwingInterface = pSwingInterface;
	}
	
	/**
	 * Walks every node depth first and expands the path to it; the model's root must be a
	 * DefaultMutableTreeNode or the cast fails.
	 */
	public static void expandTree(JTree pTree) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)pTree.getModel().getRoot();
		Enumeration enumeration = rootNode.depthFirstEnumeration();
		for (Enumeration nodes = enumeration; nodes.hasMoreElements(); ) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
			TreeNode[] nodeArray = node.getPath();
			TreePath path = new TreePath(nodeArray);
			pTree.expandPath(path);
		}
	}
	
	/**
	 * Shrinks the container to fit the screen before centring it. For example, on a 1024x768
	 * screen a 600x900 window is taller than 748, so it becomes 600x728 and is placed at x 212, y
	 * 20.
	 */
	static public void center(Container pContainer) {
		int screenHeight = (int) LEKSKit.SCREEN_SIZE.getHeight();
		int screenWidth = (int) LEKSKit.SCREEN_SIZE.getWidth();
		if (pContainer.getHeight() > screenHeight - 20) {
			// leave a small margin if the component is too high
			pContainer.setSize(pContainer.getWidth(), screenHeight - 40);
		}
		if (pContainer.getWidth() > screenWidth) {
			// reset width also if it's too wide
			pContainer.setSize(screenWidth, pContainer.getHeight());
		}
		
		int screen_center_x = screenWidth/2;
		int x_pos = screen_center_x - (pContainer.getWidth()/2);
		int screen_center_y = screenHeight/2;
		
		int y_pos = screen_center_y - (pContainer.getHeight()/2);
		Point location = new Point(x_pos, y_pos);
		pContainer.setLocation(location);
	}
	
	/**
	 * Screens under 768 pixels high count as small.
	 */
	static public boolean isSmallScreen() {
		return (LEKSKit.SCREEN_SIZE.getHeight() < 768);
	}
	
	/**
	 * Both variants wrap a raised bevel in an outer and an inner empty margin. On small screens
	 * the margins are 0 by 1 pixels outside and 1 pixel inside; otherwise they are 1 pixel outside
	 * and 3 by 4 pixels inside.
	 */
	static public Border getStandardBorder() {
		Border border = null;
		if (isSmallScreen()) {
			// tighter spacing on the smaller screen
			Border empty_border = BorderFactory.createEmptyBorder(0,1,0,1);
			Border empty_border2 = BorderFactory.createEmptyBorder(1,1,1,1);
			Border main_border = BorderFactory.createRaisedBevelBorder();
			Border compound_border = BorderFactory.createCompoundBorder(empty_border, main_border);
			border = BorderFactory.createCompoundBorder(compound_border, empty_border2);
		}
		else {
			// standard spacing on bigger screens
			Border main_border = BorderFactory.createRaisedBevelBorder();
			Border empty_border = BorderFactory.createEmptyBorder(1,1,1,1);
			Border empty_border2 = BorderFactory.createEmptyBorder(3,4,3,4);
			Border compound_border = BorderFactory.createCompoundBorder(empty_border, main_border);
			border = BorderFactory.createCompoundBorder(compound_border, empty_border2);
		}
		return border;
	}
	
	/**
	 * Set by callers when facets change; read and cleared only by redeployApplicationIfNeeded.
	 */
	private static boolean sFacetsHaveChanged = false;
	public static void setFacetsHaveChanged(boolean pFacetsHaveChanged) {
		sFacetsHaveChanged = pFacetsHaveChanged;
	}
	public static void redeployApplicationIfNeeded() {
		if (sFacetsHaveChanged) {
			try {
				// Redeployment yields a new context, so the execution mode and launcher
				// configuration are applied to it again. The flag is cleared only after all three
				// steps succeed, so a failure leaves it set and the next call retries.
				ArchExecution.setContext(ArchExecution.context().getInstance().redeployApplication(-1,true));
				ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
	    		Launcher.setConfig();
				sFacetsHaveChanged = false;
			}
			catch (Exception ex) {
				Kit.handleProgramException(ex);
			}
		}
		
	}
	
	/**
	 * Open error windows, created lazily on the first error; a window removes itself from this
	 * list when its Close button is pressed.
	 */
	static private ArrayList sExceptionDialogs;
	/**
	 * An error window showing one exception text, with copy and close buttons; a repeat of the
	 * same text raises the count shown in the title.
	 */
	static class ExceptionDialog extends JFrame {
		private String mMessage;
		private int mCount;
		
		public ExceptionDialog(String pMessage) {
			mMessage = pMessage;
			mCount = 1;
			setTitle("Program error");
			final WLabel text = new WLabel("<html><font face=arial>Oops - a program error has occurred." +
										   "<br><br>Please copy the following message into the bug reporting system, along with a description of the situation that caused the error.");
			final CutAndPasteArea messageField = new CutAndPasteArea();
			messageField.setEditable(false);
			
			ImageIcon close_icon = new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/media/Stop24.gif"));
			JButton close_button = new JButton("Close", close_icon);
			close_button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sExceptionDialogs.remove(ExceptionDialog.this);
					dispose();
				}
			});
			
			ImageIcon copy_icon = new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/general/Copy24.gif"));
			JButton copy_button = new JButton("Copy to Clipboard", copy_icon);
			copy_button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					messageField.copy();
				}
			});

			JPanel button_panel = new JPanel();
			button_panel.add(copy_button);
			button_panel.add(close_button);
			
			messageField.setText(mMessage);
			messageField.setAutoscrolls(true);
			JScrollPane scrollpane = new JScrollPane(messageField);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
	        GridBagLayout gridBagLayout = new GridBagLayout();
			
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(text,BorderLayout.NORTH);
			contentPane.add(scrollpane,BorderLayout.CENTER);
			contentPane.add(button_panel,BorderLayout.SOUTH);
	        // Width is the smaller of 1000 and the screen width; height is fixed at 600.
	        setSize(Math.min(LEKSKit.SCREEN_SIZE.width,1000),600);
		}
		
		public String getMessage() {
			return mMessage;
		}
		public void addInstance() {
			mCount++;
			setTitle("Program error -- occurred " + mCount + " times");
		}
	}
	
	/**
	 * Returns the open window whose text equals the message exactly, or null if none matches or no
	 * window was ever opened.
	 */
	private static ExceptionDialog getDialogForException(String pMessage) {
		ExceptionDialog exceptionDialog = null;
		if (sExceptionDialogs != null) {
			for (Iterator i=sExceptionDialogs.iterator(); i.hasNext(); ) {
				ExceptionDialog dialog = (ExceptionDialog)i.next();
				if (dialog.getMessage().equals(pMessage)) {
					exceptionDialog = dialog;
					break;
				}
			}
		}
		return exceptionDialog;
	}
	
	static public void handleProgramException( Exception pEx ) {
		pEx.printStackTrace();
		String exceptionMessage = getExceptionMessage(pEx);
		if ( sSwingInterface ) {
			// An identical message reuses the open window and raises its count instead of stacking
			// new windows.
			ExceptionDialog dialog = getDialogForException(exceptionMessage);
			if (dialog != null) {
				dialog.addInstance();
				dialog.show();
			}
			else {
				dialog = new ExceptionDialog(exceptionMessage);
				if (sExceptionDialogs == null) {
					sExceptionDialogs = new ArrayList();
				}
				sExceptionDialogs.add(dialog);
				center(dialog);
				dialog.setVisible(true);
			}
			// In both cases the window is raised above the others.
			dialog.toFront();
		}
		else
			System.err.println(exceptionMessage);
	}
	
	/**
	 * Renrevia exceptions show their full message with bracketed tags removed; any other exception
	 * shows its whole stack trace.
	 */
	private static String getExceptionMessage(Exception pException) {
		String displayMessage ;
		if ( pException instanceof RenreviaException ) {
			displayMessage = (getNestedMessage((RenreviaException)pException));
		}
    	else {
    		StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw);
            pException.printStackTrace(pw);
            displayMessage = (sw.toString());
    	}
		return displayMessage;
	}
	
    /**
     * Removes each "[...] " tag from the full message, resuming the search past the removed text.
     * For example, in "Save failed: [DB] timeout" it finds '[' at 13 and "] " at 16, then keeps
     * the text before 13 and from 18 on, giving "Save failed: timeout". A further search from 18
     * finds no '[' and stops.
     */
    public static String getNestedMessage(RenreviaException pEx) {
    	String msg = pEx.getFullMessage();
    	int leftIndex = -1;
    	int rightIndex = -1;
    	int maxIndex = msg.length();
    	int startIndex = 0;
    	do {
    		leftIndex = msg.indexOf('[',startIndex);
    		// A '[' at index 0 is not treated as a tag, and a missing or earlier "] " ends the
    		// loop.
    		if (leftIndex > 0) {
    			rightIndex = msg.indexOf("] ");
    			if (rightIndex > 0 && rightIndex > leftIndex) {
    				startIndex = rightIndex + 2;   // move past "] "
    				StringBuffer newMsg = new StringBuffer();
    				newMsg.append(msg.substring(0,leftIndex));
    				newMsg.append(msg.substring(startIndex));
    				msg = newMsg.toString();
    				maxIndex = msg.length();
    			}
    			else {
    				startIndex = maxIndex;
    			}
    		}
    		else {
    			startIndex = maxIndex;
    		}
    	} while (startIndex < maxIndex);
    	
    	return msg;
    }
    
	private static IUser sUser = null;
    /**
     * Stores the user, then on the calling thread sets it on the execution context, touches each
     * language service so it is loaded for this user, and brings both domain data stores up to
     * date. Each expected failure is logged with the login id and rethrown as a
     * DictionaryException. A null user is only stored.
     */
    public static void setUser(IUser user) throws DictionaryException {
    	sUser = user;
    	if (sUser != null) {
    		final ArchExecution context = ArchExecution.context();
			try {
				context.setUser(user);
				// make sure the services are loaded for this user
				context.intents(); 
				context.rules(); 
	    		context.ontology(); 
	    		context.languageanalysis();
				
				context.domainDataService().vcUpdate();				
				context.ontologyDomainDataService().vcUpdate();
				
			}
			catch (RenreviaSecurityException ex) {
				context.log().event(0, "UNABLE_TO_SET_CONTEXT_USER", sUser.getLoginId(), ex);
                throw new DictionaryException(ex);
			}
			catch (UserDataException ex) {
				context.log().event(0, "UNABLE_TO_UPDATE_USER_DICTIONARY", sUser.getLoginId(), ex);
				throw new DictionaryException(ex);
			}
			catch (OntologyException ex) {
				context.log().event(0, "UNABLE_TO_INITIALIZE_ONTOLOGY", sUser.getLoginId(), ex);
				throw new DictionaryException(ex);
			}
			catch (LanguageAnalysisException ex) {
				context.log().event(0, "UNABLE_TO_INITIALIZE_LLLA", sUser.getLoginId(), ex);
				throw new DictionaryException(ex);
			}
    		
    		// on the awt thread...
    		final Runnable awtSetUser = new Runnable() {
    			public void run() {
    				System.out.println("Assure User on thread " + Thread.currentThread());
    				try {
    					// Since Java 9 the event thread inherits no context: give it the caller's.
    					if (ArchExecution.context() == null) ArchExecution.setContext(context);
    					assureUser();
    				}
    				catch (Exception ex) {
    					handleProgramException(ex);
    				}
    			}
    		};
    		try {
    			EventQueue.invokeLater(awtSetUser);
    		}
    		catch (Exception ex) {
    			handleProgramException(ex);
    		}
    	}
    }
    
    public static IUser getUser() {
    	return sUser;
    }
    
    /**
     * Sets the stored user on whatever context the current thread sees, and throws if the context
     * rejects it.
     */
    public static void assureUser() throws RenreviaSecurityException {
    	ArchExecution.context().setUser(Kit.getUser());
    }
    
    
    /**
     * Returns the lower-cased text after the last dot, or null when there is no dot or the dot is
     * the first or last character. For example, "Notes.TXT" gives "txt", while ".profile" and
     * "draft." give null.
     */
    public static String getExtension(File pFile) {
    	String ext = null;
    	String fileName = pFile.getName();
    	int dotIndex = fileName.lastIndexOf('.');
    	if (dotIndex > 0 && dotIndex < fileName.length()-1) {
    		ext = fileName.substring(dotIndex+1).toLowerCase();
    	}
    	return ext;
    }
}
