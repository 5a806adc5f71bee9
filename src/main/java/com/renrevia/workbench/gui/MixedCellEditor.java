package com.renrevia.workbench.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
* This is a <code>MixedCellEditor</code> class for <code>JCheckBox</code>, 
* <code>JPasswordField</code>, <code>JComboBox</code> and <code>JTextField</code> components.
* This implementation is generic enough to handle all classes mentioned above.
* MixedCellEditor uses IMixedCellEditorDelegate to obtain the editor component for each cell.
*
* @see com.renrevia.workbench.gui.IMixedCellEditorDelegate
*/
public final class MixedCellEditor implements ActionListener, TableCellEditor 
{
	// Delegate that supplies the editor component for each cell.
	private IMixedCellEditorDelegate m_delegate;

	// The edited component itself.
	private Component m_editorComponent;
    private JTextField m_textField;

	// The event to be fired to CellEditor listeners when cell edit state changes.
	private ChangeEvent m_changeEvent;

	// The set of CellEditor listeners.
	private EventListenerList m_listenerList;
    
    private JTable m_table;

    protected int m_clickCountToStart = 0;


	public MixedCellEditor(IMixedCellEditorDelegate delegate)
	{
		m_delegate = delegate;
		m_listenerList = new EventListenerList();
	}

	private JTextField getTextField()
	{
		if(m_textField == null)
		{
			m_textField = new JTextField();
		}

		return(m_textField);
	}

	// Fire stop editing event for interested CellEditor listeners.
	private void fireEditingStopped()
	{
		Object listeners[] = m_listenerList.getListenerList();

		// Listener list stores type/listener pairs, so the walk steps by two from the end,
		// notifying the most recently added listener first.
		for(int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if(listeners[i] == CellEditorListener.class)
			{
				// One ChangeEvent is created lazily and reused for every later notification.
				if (m_changeEvent == null)
				{
					m_changeEvent = new ChangeEvent(this);
				}
				((CellEditorListener)listeners[i + 1]).editingStopped(m_changeEvent);
			}	
		}
	}	


	// Fire cancel editing event for interested CellEditor listeners.
	private void fireEditingCanceled()
	{
		Object listeners[] = m_listenerList.getListenerList();

		for(int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if(listeners[i] == CellEditorListener.class)
			{
				if (m_changeEvent == null)
				{
					m_changeEvent = new ChangeEvent(this);
				}

				((CellEditorListener)listeners[i + 1]).editingCanceled(m_changeEvent);
			}
		}
	}	
	
	// Set cell editor value.
	private void setCellEditorValue(Object value)
	{
		if(m_editorComponent instanceof JCheckBox)
		{
			JCheckBox checkBox = (JCheckBox)m_editorComponent;
			boolean selected = false;
			
			if (value instanceof Boolean)
			{
				selected = ((Boolean)value).booleanValue();
			}
			else if (value instanceof String)
			{
				// Any string other than exactly "true", and any other value type including null,
				// leaves the check box cleared.
				selected = value.equals("true");
			}

			checkBox.setSelected(selected);
		}
		else if(m_editorComponent instanceof JComboBox)
		{
			JComboBox comboBox = (JComboBox)m_editorComponent;
			comboBox.setSelectedItem(value);
		}
		else if(m_editorComponent instanceof JPasswordField) 
		{
			JPasswordField passwordField = (JPasswordField)m_editorComponent;
			passwordField.setText(value != null ? value.toString() : "");
		}
		else
		{
			// Reached only when the editor is the fallback text field, which
			// getTableCellEditorComponent creates before calling this.
			m_textField.setText(value != null ? value.toString() : "");
		}
	}	
	// ActionListener interface implementation.
	// The event listener recieves an action event when user has changed value.
	// In this case this is time to fire stop editing event for interested CellEditor listeners.
	public void actionPerformed(ActionEvent event)
	{
		fireEditingStopped();
	}

	// CellEditor interface implementation.
	// Return cell editor value.
	public Object getCellEditorValue()
	{
		Object value = null;
		
		if(m_editorComponent instanceof JCheckBox)
		{
			JCheckBox checkBox = (JCheckBox)m_editorComponent;
			value = new Boolean(checkBox.isSelected());
		}
		else if(m_editorComponent instanceof JComboBox)
		{
			JComboBox comboBox = (JComboBox)m_editorComponent;
			value = comboBox.getSelectedItem();
		}
		else if(m_editorComponent instanceof JPasswordField) 
		{
			JPasswordField passwordField = (JPasswordField)m_editorComponent;
			char[] password = passwordField.getPassword();
			// The password is returned as a plain String built from the field's characters.
			value = String.valueOf(password);
		}
		else if(m_editorComponent instanceof JTextField)
		{
			value = ((JTextField)m_editorComponent).getText();
		}
		else
		{
			value = m_textField.getText();
		}

		return(value);
	}

	// CellEditor interface implementation.
	// Return whether cell editor is edited.
	public boolean isCellEditable(EventObject anEvent)
	{
		if(anEvent instanceof MouseEvent)
		{ 
			// Editing begins on the first click, whatever the click count; m_clickCountToStart is
			// not consulted here.
			return((((MouseEvent)anEvent).getClickCount() >= 1));
		}

		return(true);
	}

	// CellEditor interface implementation.
	// Return whether cell editor should be selected.
	public boolean shouldSelectCell(EventObject anEvent)
	{
		boolean retValue = true;
		
		if(anEvent instanceof java.awt.event.MouseEvent)
		{
            MouseEvent mouseEvent = (MouseEvent)anEvent;
            
			if(m_editorComponent instanceof JComboBox)
			{
				// For combo boxes a drag does not change the table selection.
				retValue=mouseEvent.getID() != MouseEvent.MOUSE_DRAGGED;
			}
		}

		return(retValue);
	}

	// CellEditor interface implementation.
	// Return whether cell changes are correctly done.
	// So stop cell editing. 
	public boolean stopCellEditing()
	{
		fireEditingStopped();

		return(true);
	}

	// CellEditor interface implementation.
	// Cancel cell editing. 
	public void cancelCellEditing()
	{
		fireEditingCanceled();
	}

	// CellEditor interface implementation.
	// Add CellEditor listener to the set.
	public void addCellEditorListener(CellEditorListener l)
	{
		m_listenerList.add(CellEditorListener.class, l);
	}

	// CellEditor interface implementation.
	// Remove CellEditor listener from the set.
	public void removeCellEditorListener(CellEditorListener l)
	{
		m_listenerList.remove(CellEditorListener.class, l);
	}

	// TableCellEditor interface implementation.
	// Asks the delegate for the editor component of the cell;
	// falls back to a text field when no component is supplied.
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
													int row, int column)
	{
	    // save passed table pointer.
	    if (m_delegate != null)
		{
	        // With no delegate, m_editorComponent is not reset, so the component from the previous
	        // cell is reused if one was set.
	        m_table = table;
	        // get editor component
			m_editorComponent = m_delegate.getComponentForCell(row, column);
			
			// The listener is removed while the value is loaded so that setting the value
			// programmatically does not fire editingStopped; it is then added back once, avoiding
			// duplicate registration.
			if(m_editorComponent instanceof JComboBox)
			{
				JComboBox comboBox = (JComboBox)m_editorComponent;

					// Remove action listener.
				comboBox.removeActionListener(this);
				// Set cell editor value.
				setCellEditorValue(value);
				// Add action listener back.
				comboBox.addActionListener(this);
			}
			else if(m_editorComponent instanceof JCheckBox)
			{
				JCheckBox checkBox = (JCheckBox)m_editorComponent;

					// Remove action listener.
				checkBox.removeActionListener(this);
				// Set cell editor value.
				setCellEditorValue(value);
				// Add action listener back.
				checkBox.addActionListener(this);
			}
			else if(m_editorComponent instanceof JPasswordField)
			{
				JPasswordField passwordField = (JPasswordField)m_editorComponent;

					// Remove action listener.
				passwordField.removeActionListener(this);
				// Set cell editor value.
				setCellEditorValue(value);
				// Add action listener back.
				passwordField.addActionListener(this);
			}
			else if(m_editorComponent instanceof JTextField)
			{
				// Load the value into the text field supplied by the delegate.
				((JTextField)m_editorComponent).setText(value != null ? value.toString() : "");
			}
	    }

		// The fallback is used only when the editor is still null, so a delegate component of an
		// unhandled type is returned without its value being set.
		if(m_editorComponent == null)
		{
            // editor component is null, assign default text editor.
		    m_editorComponent = getTextField();
		    // Remove action listener.
			m_textField.removeActionListener(this);
			// Set cell editor value.
			setCellEditorValue(value);
			// Add action listener back.
			m_textField.addActionListener(this);
		}
		
		return(m_editorComponent);
	}
}
