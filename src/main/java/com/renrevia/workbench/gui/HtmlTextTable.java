/*
 * One-cell JTable that shows its text as HTML through a JEditorPane renderer and edits the raw
 * text in a JTextArea editor, on behalf of the HtmlTextField it is given. setText rebuilds the
 * model and reinstalls the renderer and editor. A committed edit arrives in tableChanged, which
 * copies the value into mText and notifies listeners. The renderer and editor size themselves from
 * the text and the field's current size, grow the row and the table as needed, and call back into
 * the field to toggle its buttons.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

  /**
   * Table for housing HTML text field components
   */
public class HtmlTextTable extends JTable {
	static final int TEXT_COLUMN = 0;

	private HtmlTextField mHtmlTextField;
	private String mText;
	private ArrayList mListenerList;
	private boolean mIsEditable = true;

	public HtmlTextTable(HtmlTextField pHtmlTextField) {
		super();
		mHtmlTextField = pHtmlTextField;
	}

	public Dimension getPreferredScrollableViewportSize() {
		// Returning the full preferred size makes the scroll pane's viewport ask for the whole
		// table, including the grown row height.
		return super.getPreferredSize();
	}

	public void setEditable(boolean pIsEditable) {
		mIsEditable = pIsEditable;
	}
	
	public boolean isCellEditable(int pRow, int pCol) {
		return mIsEditable;
	}
	
	public void addElement(Object pObj) {
	}

	public void removeElement() {
	}

	/**
	 * Sets the table data
	 * 
	 * @param pText Text to display
	 */
	public void setText(String pText) {
		mText = pText;
		TableModel newModel = createModel();
		// Replacing the model recreates the columns, so setColumnSizes must run afterwards to
		// install the renderer and editor again.
		setModel(newModel);
		setColumnSizes();
	}

	public String getText() {
		return mText;
	}

	/**
	 * Creates a single-cell TableModel holding the current text.
	 * 
	 * @return Table model.
	 */
	public TableModel createModel() {
		Vector columnNameVector = new Vector(1);
		columnNameVector.add("");

		// create the data model
		Vector dataVector = new Vector(1);
		Vector rowVector = new Vector(1);
		rowVector.add(mText != null ? mText : "");
		dataVector.add(rowVector);

		// create the new table model
		return new DefaultTableModel(dataVector, columnNameVector);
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
			Object[] listeners = mListenerList.toArray();
			for (int i = 0; i < listeners.length; i++) {
				ActionListener listener = (ActionListener)listeners[i];
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "change"));
			}
		}
	}

	private void setColumnSizes() {

		// set the renderer and editor of the text column
		TableColumnModel columnModel = getColumnModel();
		TableColumn column = null;

		int columnCount = columnModel.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			column = columnModel.getColumn(i);

			if (i == TEXT_COLUMN) {
				// New renderer and editor instances are created on every setText, each bound to
				// this table's flag and field.
				column.setCellRenderer(new HtmlCellRenderer());
				
				// Create the editors
				column.setCellEditor(new TextCellEditor());			
			}
		}
	}

	public void tableChanged(TableModelEvent pEvent) {
		super.tableChanged(pEvent);

		// Save the current value in the model
		int column = pEvent.getColumn();
		int row = pEvent.getFirstRow();

		// Cell updates carry a real row and column, while whole-table and structure events use
		// negative indexes and are ignored, so rebuilding the model in setText notifies nobody.
		if (row >= 0 && column >= 0) {
			mText = (String)getValueAt(row, column);
			notifyListeners();
		}
	}

	public void valueChanged(ListSelectionEvent pEvent) {

		super.valueChanged(pEvent);

	}

	private Dimension getPreferredEditSize() {
		// Measures the text by laying it out in a throwaway panel with Kit.PLAIN_FONT_12 and
		// 5-pixel margins, matching the editor's margins.
		JPanel tempPanel = new JPanel();
		JTextArea textArea = new JTextArea();
		textArea.setText(mText);
		textArea.setMargin(new Insets(5,5,5,5));
		textArea.setFont(Kit.PLAIN_FONT_12);
		tempPanel.add(textArea);
		tempPanel.validate();

		Dimension preferredSize = tempPanel.getPreferredSize();
		Dimension fieldSize = mHtmlTextField.getSize();

		// Each dimension is raised to at least the field's current size, then the height gets 50%
		// extra. The compound assignment truncates back to int, so 400 by 301 becomes 400 by 451.
		if(preferredSize.height < fieldSize.height) {
			preferredSize.height = fieldSize.height;
		}
		if(preferredSize.width < fieldSize.width) {
			preferredSize.width = fieldSize.width;
		}
		preferredSize.height *= 1.5;

		return preferredSize;
	}

  /**
   * Custom renderer for HTML text cells
   */
	class HtmlCellRenderer extends JEditorPane implements TableCellRenderer {
		private Color mReadOnlyColor = new Color(220,220,220);


		public HtmlCellRenderer() {
			super();
			setContentType("text/html");
			setEditable(false);
		}

		public Component getTableCellRendererComponent(JTable pTable,
		  Object pValue, boolean pSelected, boolean pHasFocus, int pRow,
		  int pColumn) { 

			// A fresh pane is built for each call, so the returned component is not the renderer
			// instance itself.
			JEditorPane newPane = new JEditorPane();
			newPane.setContentType("text/html");
			newPane.setEditable(false);

			int columnWidth = 0;

			TableColumnModel columnModel = pTable.getColumnModel();
			TableColumn column = columnModel.getColumn(TEXT_COLUMN);
			columnWidth = column.getWidth();

			newPane.setText((String)pValue);

			newPane.setEnabled(mIsEditable);
			setBackground(mIsEditable ? Color.white : mReadOnlyColor);
			Dimension fieldSize = mHtmlTextField.getSize();

			if(pRow == 0) {
				Dimension preferredEditSize = getPreferredEditSize();

				JPanel tempPanel = new JPanel();
				tempPanel.add(newPane);
				tempPanel.validate();

				Dimension preferredSize = tempPanel.getPreferredSize();
				if(preferredSize.height < fieldSize.height) {
					preferredSize.height = fieldSize.height;
				}
				if(preferredSize.width < fieldSize.width) {
					preferredSize.width = fieldSize.width;
				}

				preferredSize.height = Math.max(preferredSize.height,preferredEditSize.height);

				int oldRowHeight = pTable.getRowHeight(pRow);
				// Row height only grows: a current height of 300 and a need of 450 give 450, and a
				// later need of 320 leaves it at 450.
				if(oldRowHeight < preferredSize.height) {
					pTable.setRowHeight(pRow,preferredSize.height);
				}

				newPane.setPreferredSize(preferredSize);
			}
			return newPane;
		}
	}

	class TextCellEditor extends AbstractCellEditor implements TableCellEditor, FocusListener {
		private JTextArea mTextArea;
		private Font mTextFont = new Font("SansSerif", Font.PLAIN, 12);

		public TextCellEditor() {
			mTextArea = new JTextArea() {
				public void addNotify() {
					super.addNotify();
					// Focus is requested as soon as the text area is added to the table, so typing
					// goes straight into the editor.
					requestFocus();
				}
			};
			
			mTextArea.setMargin(new Insets(5,5,5,5));
			mTextArea.setFont(mTextFont);
			mTextArea.setEditable(true);
			mTextArea.addFocusListener(this);
		}

		public Component getTableCellEditorComponent(JTable pTable,
		  Object pValue, boolean pSelected, int pRow, int pColumn) {

			mHtmlTextField.editStarted();
			mTextArea.setText((String)pValue);

			// size the table to fit the new editor
			Dimension preferredSize = getPreferredEditSize();

			// turn off auto resize mode to honor the preferred width of the editor
			pTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// This resolves to the enclosing table's setPreferredSize, since the editor class has
			// no such method. Together with auto resize being off, it lets the table grow to the
			// edit size inside the scroll pane.
			setPreferredSize(preferredSize);
			mHtmlTextField.validate();		

			return mTextArea;
		}


		public boolean shouldSelectCell(EventObject pEvent) {
			return true;
		}


		public Object getCellEditorValue() {
			return mTextArea.getText();
		}

		public boolean stopCellEditing() {
			// The superclass fires editingStopped; the table then reads getCellEditorValue and
			// stores it, which reaches tableChanged.
			boolean editStopped = super.stopCellEditing();
			if(editStopped) { // Editing Completed, do other things
				// Restores the field's buttons and the enclosing table's auto resize mode, which
				// was turned off when editing began.
				mHtmlTextField.editStopped();

				// return auto resize mode back
				setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			}

			return editStopped;
		}

		public void focusGained(FocusEvent pEvent) {
		}

		public void focusLost(FocusEvent pEvent) {
			// Stop editing if focus lost to anything except cancel button
			Component toComponent = pEvent.getOppositeComponent();
			// Any loss of focus commits the edit except a move to the field's Cancel button. That
			// button's handler then commits with the cancel flag set, so the old text comes back.
			if( (toComponent != null) && (toComponent instanceof JButton) && (toComponent == mHtmlTextField.getCancelEditButton())) { // Focus loss due to cancel
				return;
			}
			else {
				stopCellEditing();
			}
		}
	}
}
