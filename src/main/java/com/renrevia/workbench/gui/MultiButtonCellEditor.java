/*
 * Turns a comma-separated String cell value into a single row of small buttons, and reports the
 * clicked button's action command as the edited value. Each getTableCellEditorComponent call
 * clears the panel and the last selection, then rebuilds the buttons in a GridBagLayout. A button
 * click stores the button's action command and calls stopCellEditing, which sends editingStopped
 * to every registered CellEditorListener. If the value yields no non-empty token, a shared empty
 * label is returned instead of the panel. Cancelling does nothing, and the editor never asks the
 * table to select the cell.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public final class MultiButtonCellEditor extends JPanel implements TableCellEditor
{
    /**
     * Static, so one empty label is shared by every instance; it stands in for the panel when a
     * cell has no buttons.
     */
    private static JLabel sNoButton = new JLabel("");

    private EventListenerList mListenerList;
    private ChangeEvent mChangeEvent;
    /**
     * Stays "" until a button is clicked, so stopping an edit without a click reports an empty
     * string.
     */
    private String mSelectedButtonText = "";

    public MultiButtonCellEditor()
    {
        setBorder(null);
        mListenerList = new EventListenerList();
    }
    
    //----------  Delegate  ----------
    
    // Fire stop editing event for interested CellEditor listeners.
	private void fireEditingStopped()
	{
		Object listeners[] = mListenerList.getListenerList();
		
		// EventListenerList stores (class, listener) pairs in one array, so the loop walks back
		// two slots at a time; listeners added last are notified first.
		for(int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if(listeners[i] == CellEditorListener.class)
			{
				// Created once and reused for every notification, since its source is always this
				// editor.
				if (mChangeEvent == null)
				{
					mChangeEvent = new ChangeEvent(this);
				}
				((CellEditorListener)listeners[i + 1]).editingStopped(mChangeEvent);
			}	
		}
	}	
    
    //----------  TableCellEditor interface  ----------
    
    public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn)
	{
        boolean showButton = false;
        
        // Drops the previous cell's buttons and clears the selection, so a click on an earlier
        // cell is never reported for this one.
        removeAll();
		mSelectedButtonText = "";

        if (pValue != null)
        {
            GridBagConstraints constraints = new GridBagConstraints();
            GridBagLayout gridBag = new GridBagLayout();
            
            setLayout(gridBag);
            
            // Starts at -1 and is incremented before each button is placed, so the first button
            // lands in column 0 and the next in column 1; gridy stays 0, which keeps all buttons
            // on one row.
            constraints.gridx = -1;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(0, 0, 0, 0);
            
            // Any non-null value must be a String, or this cast throws ClassCastException.
            String buttonsText = (String)pValue;
            // StringTokenizer returns no empty tokens, so "Add,,Remove" gives two buttons, "Add"
            // and "Remove".
            StringTokenizer st = new StringTokenizer(buttonsText, ",");
            
            while (st.hasMoreTokens()) 
            {
                String buttonText = st.nextToken();

				if (buttonText.length() > 0)
				{
					JButton button = new JButton();

					button.setFont(Kit.PLAIN_FONT_9);
					button.setMargin(new Insets(0, 0, -1, 0));
					button.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent pEvent)
							{
								JButton selectedButton = (JButton)pEvent.getSource();
								
								// A text button has no action command set, so JButton reports its
								// text, e.g. "Add". An icon button reports the full token set
								// below.
								mSelectedButtonText = selectedButton.getActionCommand();
								// Listeners such as the JTable then read the result through
								// getCellEditorValue.
								stopCellEditing();
							}
						});
						
					// A token such as "ICON_save" shows the icon looked up by the text after the
					// five-character prefix, with no text; the selected value for such a button is
					// then its whole token.
					if (buttonText.startsWith("ICON_"))
					{
						button.setIcon(ButtonCellEditor.getIcon(buttonText.substring(5)));
						button.setText(null);
						button.setActionCommand(buttonText);
					}
					else
					{
						button.setIcon(null);
						button.setText(buttonText);
					}

					constraints.gridx++;
					gridBag.setConstraints(button, constraints);
					add(button);
					showButton = true;
				}

            }
        }
        
        Component comp = this;
        
        // Every token was empty or the value was null, so the blank label is edited instead of an
        // empty panel.
        if (!showButton)
        {
            comp = sNoButton;
        }
        
        return comp;
	}


	// Add CellEditor listener to the set.
	public void addCellEditorListener(CellEditorListener pListener)
	{
		mListenerList.add(CellEditorListener.class, pListener);
	}


	// Remove CellEditor listener from the set.
	public void removeCellEditorListener(CellEditorListener pListener)
	{
		mListenerList.remove(CellEditorListener.class, pListener);
	}


	// Return whether cell editor is edited.
	public boolean isCellEditable(EventObject anEvent)
	{
     	// Any event, including a single click, starts editing, so one click reaches the buttons.
     	return true;
	}


	// Return whether cell changes are correctly done.
	// So stop cell editing. 
	public boolean stopCellEditing()
	{
		fireEditingStopped();
		
		return true;
	}


	// Cancel cell editing. 
	public void cancelCellEditing()
	{
	}


	// Return whether cell editor should be selected.
	public boolean shouldSelectCell(EventObject anEvent)
	{
		// Returning false keeps clicks on the buttons from changing the table's row selection.
		return false;
	}


	// Return cell editor value.
	public Object getCellEditorValue()
	{
		return mSelectedButtonText;
	}
}
