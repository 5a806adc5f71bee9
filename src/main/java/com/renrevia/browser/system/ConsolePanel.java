/*
 * Builds a Swing panel that can take over the process-wide standard output and error streams and
 * show what is printed in a scrolling text pane, with output and error text in separate colors.
 * The constructor lays out the widgets and captures the current System.out and System.err. install
 * swaps in streams that write to the pane, and uninstall puts the saved ones back, so the two are
 * meant to be called as a pair. A menu button opens a popup with actions to clear the pane or to
 * export its text to a file chosen through the Browser singleton.
 */
package com.renrevia.browser.system;

import com.renrevia.browser.Browser;
import com.renrevia.swingx.ColoredTextPaneOutputStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ConsolePanel
	extends JPanel
{

	private static final long serialVersionUID = 8100L;
	/**
	 * These colors are handed to the redirecting streams when install runs. Changing them
	 * afterwards does not recolor streams already installed; the new color applies only from the
	 * next install.
	 */
	private Color errorColor = Color.red;
	private Color normalColor = Color.black;

	/**
	 * These are the streams that were in place before install, and uninstall restores them. They
	 * are first set in postInitComponents, so calling uninstall before any install just restores
	 * the streams from construction time.
	 */
	private PrintStream oldErr = null;
	private PrintStream oldOut = null;



	private boolean	installed = false;
    private JPopupMenu actionsPopup;
    private JPanel controlsPanel;
    private JScrollPane consoleScroller;

    private JTextPane	consoleText;
    private JButton menuButton;
    private JMenuItem popupClearMI;
    private JMenuItem popupSaveMI;
    private JLabel spacer;
    private JCheckBox systemErrCheckbox;
    private JCheckBox systemOutCheckbox;

    public ConsolePanel() {
		super();
		initComponents();
		postInitComponents();
	}

	private void postInitComponents(){

		// The pane starts with one space, the same text that clear() resets it to.
		consoleText.setText(" ");


		oldErr = System.err;
		oldOut = System.out;

		popupClearMI.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				clear();
			}
		});

		popupSaveMI.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){

				File	saveFile = null;

				// If chooseSaveFile returns null, the action ends without writing anything.
				if((saveFile = Browser.getInstance().chooseSaveFile(ConsolePanel.this)) != null){

					FileWriter	writeit = null;

					try{
						writeit = new FileWriter(saveFile);
						// Writes the pane's document content through the text component's own
						// write method. If install is active, the confirmation line printed next
						// also lands in this same pane.
						consoleText.write(writeit);
						System.out.println("Browser exported console output to file " + saveFile);
					}catch(IOException ex){
						ex.printStackTrace(System.err);
					}finally{
						// The writer is closed whether or not writing failed. An error while
						// closing is dropped, so it cannot hide the export error printed above.
						try{
							if(writeit != null)
								writeit.close();
						}catch(IOException ex){}
					}
				}
			}
		});

		menuButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Opens the popup just under the button, aligned with its left edge.
				actionsPopup.show(menuButton, 0, menuButton.getHeight());
			}
		});

	}

	public Color getErrorColor() {
		return errorColor;
	}

	public void setErrorColor(Color errorColor) {
		this.errorColor = errorColor;
	}

	public Color getOutputColor() {
		return normalColor;
	}

	public void setOutputColor(Color normalColor) {
		this.normalColor = normalColor;
	}

	/**
	 * Saves whatever streams are current at call time before replacing them, so uninstall returns
	 * to that state.
	 */
	public void install(){
		oldOut = System.out;
		oldErr = System.err;
		System.setOut(new PrintStream(new ColoredTextPaneOutputStream(consoleText, normalColor)));
		System.setErr(new PrintStream(new ColoredTextPaneOutputStream(consoleText, errorColor)));
		installed = true;

	}

	public void uninstall(){
		System.setOut(oldOut);
		System.setErr(oldErr);
		installed = false;
	}


	public void clear(){

		// Text changes must happen on the Swing event thread, so calls from other threads are
		// queued with invokeLater. In that case the pane clears some time after clear returns.
		if(SwingUtilities.isEventDispatchThread())
			consoleText.setText(" ");
		else
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					consoleText.setText(" ");
				}
			});

	}



    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        actionsPopup = new JPopupMenu();
        popupClearMI = new JMenuItem();
        popupSaveMI = new JMenuItem();
        controlsPanel = new JPanel();
        menuButton = new JButton();
        spacer = new JLabel();
        systemOutCheckbox = new JCheckBox();
        systemErrCheckbox = new JCheckBox();
        consoleScroller = new JScrollPane();
        consoleText = new JTextPane();

        popupClearMI.setMnemonic('C');
        popupClearMI.setText("Clear");
        popupClearMI.setActionCommand("clear");
        popupClearMI.setBorderPainted(false);
        actionsPopup.add(popupClearMI);

        popupSaveMI.setMnemonic('x');
        popupSaveMI.setText("Export to File...");
        popupSaveMI.setActionCommand("export");
        actionsPopup.add(popupSaveMI);

        setLayout(new BorderLayout());

        controlsPanel.setLayout(new GridBagLayout());

        controlsPanel.setBorder(new EmptyBorder(new Insets(4, 0, 0, 0)));
        menuButton.setIcon(new ImageIcon(getClass().getResource("/toolbarButtonGraphics/general/Preferences16.gif")));
        menuButton.setPreferredSize(new Dimension(24, 24));
        // The button sits in column 4, and the spacer in column 3 takes all spare width (weightx
        // 1.0). This pushes the button to the right edge while the checkboxes stay on the left.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        controlsPanel.add(menuButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        controlsPanel.add(spacer, gridBagConstraints);

        systemOutCheckbox.setText("System.out");
        systemOutCheckbox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        controlsPanel.add(systemOutCheckbox, gridBagConstraints);

        systemErrCheckbox.setText("System.err");
        systemErrCheckbox.setEnabled(false);
        // Default constraints use a relative column, which places this checkbox right after
        // System.out in the same row.
        controlsPanel.add(systemErrCheckbox, new GridBagConstraints());

        // The controls run along the bottom, and the scrolling text pane takes the rest of the
        // panel.
        add(controlsPanel, BorderLayout.SOUTH);

        consoleScroller.setViewportView(consoleText);

        add(consoleScroller, BorderLayout.CENTER);

    }


}
