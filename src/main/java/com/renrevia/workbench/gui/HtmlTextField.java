/*
 * Panel pairing a single-cell HtmlTextTable with Edit, OK and Cancel buttons, under an optional
 * title and notes header. The table reports each committed cell change back here. The panel then
 * either forwards the change to its own action listeners and records the text in mText, or, when
 * Cancel caused the commit, writes mText back into the table. OK and Cancel also close the
 * enclosing window when it is an HtmlTextDialog.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

public class HtmlTextField extends JPanel {
	private static final long serialVersionUID = 8100L;

	private HtmlTextTable mHtmlTextTable;
	private JButton mEditButton;
	private JButton mEndEditButton;
	private JButton mCancelEditButton;
	private JPanel mButtonPanel;
	private String mText;
	private ArrayList mListenerList;
	/**
	 * Set only by Cancel just before it stops editing, so the table event that this commit
	 * produces becomes a revert; it is reset after every table event.
	 */
	private boolean mCancelEdit = false;
	private boolean mIsEditable = true;

	public HtmlTextField(String pTitle) {
		this(pTitle,null);
	}
	
	public HtmlTextField(String pTitle, String pNotes) {
		mHtmlTextTable = new HtmlTextTable(this);
		mHtmlTextTable.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Listeners are notified before mText is updated, but getText reads the table,
					// which already holds the new value.
					if (mCancelEdit == false) {
						notifyListeners();
						mText = mHtmlTextTable.getText();
					}
					else {
						mHtmlTextTable.setText(mText);
					}
					mCancelEdit = false;
				}
			}
		);
		Insets buttonMargin = new Insets(0,2,0,2);
		mEditButton = new JButton(Resources.get("HTML_TEXT_FIELD_BUTTON_EDIT"));
		mEditButton.setMargin(buttonMargin);
		mEditButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Row 0, column 0 is the only cell; editCellAt does nothing while the table is
					// not editable.
					mHtmlTextTable.editCellAt(0, 0);
				}
			}
		);
		mEndEditButton = new JButton(Resources.get("HTML_TEXT_FIELD_BUTTON_OK"));
		mEndEditButton.setMargin(buttonMargin);
		mEndEditButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TableCellEditor cellEditor = mHtmlTextTable.getCellEditor();
					if(cellEditor != null) {
						cellEditor.stopCellEditing();
					}
					closeIfHtmlTextDialog();
				}
			}
		);
		mCancelEditButton = new JButton(Resources.get("HTML_TEXT_FIELD_BUTTON_CANCEL"));
		mCancelEditButton.setMargin(buttonMargin);
		mCancelEditButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TableCellEditor cellEditor = mHtmlTextTable.getCellEditor();
					if(cellEditor != null) {
						// The flag must be set before stopCellEditing, because stopping commits
						// the value and fires the table event that reads the flag. With no editor
						// active, nothing is committed and the flag stays false.
						mCancelEdit = true;
						cellEditor.stopCellEditing();
					}
					closeIfHtmlTextDialog();
				}
			}
		);
		mButtonPanel = new JPanel();
		mButtonPanel.setLayout(new FlowLayout());
		mButtonPanel.add(mEditButton);
		mButtonPanel.add(new JLabel("    "));
		mButtonPanel.add(mEndEditButton);
		mButtonPanel.add(new JLabel("    "));
		mButtonPanel.add(mCancelEditButton);

		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		if(pTitle != null && pTitle.length() > 0) {
			northPanel.add(new JLabel(pTitle, JLabel.CENTER), BorderLayout.NORTH);
		}
		if(pNotes != null && pNotes.length() > 0) {
			JTextArea notes = new JTextArea();
			// The leading newline leaves a blank line between the title and the notes.
			notes.setText("\n" + pNotes);
			notes.setEditable(false);
			notes.setOpaque(false);
			notes.setFont(Kit.PLAIN_FONT_11);
			notes.setForeground(Color.blue.darker());
			notes.setLineWrap(true);
			notes.setWrapStyleWord(true);
			notes.setMinimumSize(new Dimension(100, 21));
			notes.setMargin(new Insets(0,5,0,5));
			northPanel.add(notes, BorderLayout.CENTER);
		}

		setLayout(new BorderLayout());
		add(northPanel, BorderLayout.NORTH);
		add(new JScrollPane(mHtmlTextTable), BorderLayout.CENTER);
		add(mButtonPanel, BorderLayout.SOUTH);
		// Starts in the not-editing state, with Edit enabled and OK disabled; Cancel is never
		// disabled.
		editStopped();
	}

	private void closeIfHtmlTextDialog() {
		Window parentWindow = GUIKit.getWindow(this);
		// Only an enclosing HtmlTextDialog is disposed, so a field embedded in any other window
		// stays open.
		if (parentWindow != null && (parentWindow instanceof HtmlTextDialog)) {
			parentWindow.dispose();
		}
	}

	public void setEditable(boolean pIsEditable) {
		mIsEditable = pIsEditable;
		mHtmlTextTable.setEditable(pIsEditable);
		mButtonPanel.setVisible(pIsEditable);
	}
	
	public JButton getCancelEditButton() {
		return mCancelEditButton;
	}

	public void editStarted() {
		mEditButton.setEnabled(false);
		mEndEditButton.setEnabled(true);
	}

	public void editStopped() {
		mEditButton.setEnabled(true);
		mEndEditButton.setEnabled(false);
	}

	public void setText(String pText) {
		mText = pText;
		mHtmlTextTable.setText(pText);
	}

	public String getText() {
		return mHtmlTextTable.getText();
	}

	public void addActionListener(ActionListener pListener) {
		if (mListenerList == null) {
			mListenerList = new ArrayList();
		}
		mListenerList.add(pListener);
	}

	public void removeActionListener(ActionListener pListener) {
		if (mListenerList != null) {
			mListenerList.remove(pListener);
		}
	}

	private void notifyListeners() {
		if (mListenerList != null) {
			// Iterates over a copy so a listener can add or remove listeners during dispatch; each
			// listener gets a fresh event with command "change".
			Object[] listeners = mListenerList.toArray();
			for (int i = 0; i < listeners.length; i++) {
				ActionListener listener = (ActionListener)listeners[i];
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "change"));
			}
		}
	}

	/**
	 * Discards the editor's text instead of committing it, so no cell update reaches the table or
	 * the listeners.
	 */
	public void cancelEditing() {
		TableCellEditor cellEditor = mHtmlTextTable.getCellEditor();
		if(cellEditor != null) {
			cellEditor.cancelCellEditing();
		}
	}

	/**
	 * Commits the editor's text, which reaches listeners through the table event.
	 */
	public void stopEditing() {
		TableCellEditor cellEditor = mHtmlTextTable.getCellEditor();
		if(cellEditor != null) {
			cellEditor.stopCellEditing();
		}
	}

}
