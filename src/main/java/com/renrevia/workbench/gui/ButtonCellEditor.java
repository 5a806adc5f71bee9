/*
 * Acts as a table cell editor that is itself a button: a cell value becomes the button's text, or
 * an icon when it starts with "ICON_", and an empty or null value shows a blank label instead.
 * Clicking the button ends editing at once and notifies each registered CellEditorListener. Icons
 * are loaded into a static cache that the renderer shares.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public final class ButtonCellEditor
	extends JButton implements TableCellEditor
{
	private static JLabel sNoButton = new JLabel("");
	private static HashMap sIconMap = new HashMap();
	
	/**
	 * Only non-null icons are cached, so a name that yields no icon is looked up again on each
	 * call.
	 */
	public static ImageIcon getIcon( String pIcon )
	{
		ImageIcon icon = (ImageIcon)sIconMap.get( pIcon );
		if( icon == null )
		{
			icon = GUIKit.icon( pIcon );
			if( icon != null )
			{
				sIconMap.put( pIcon, icon );
			}
		}
		return( icon );
	}
	
	private EventListenerList mListenerList;
	private ChangeEvent mChangeEvent;
	
	public ButtonCellEditor()
	{		
		setFont(Kit.PLAIN_FONT_9);
      	setMargin(new Insets(0, 0, 0, 0));
		
		addActionListener( new ActionListener ()
		{
			public void actionPerformed( ActionEvent pEvent )
			{
				stopCellEditing();
			}
		});
		
		mListenerList = new EventListenerList();
	}

	private void fireEditingStopped()
	{
		Object[] listeners = mListenerList.getListenerList();
		// EventListenerList stores class and listener in alternating slots, so the loop steps by
		// two from the end, notifying listeners in reverse order of registration; one ChangeEvent
		// is made lazily and reused.
		for( int i = listeners.length - 2; i >= 0; i -= 2 )
		{
			if( listeners[i] == CellEditorListener.class )
			{
				if( mChangeEvent == null )
				{
					mChangeEvent = new ChangeEvent(this);
				}
				((CellEditorListener)listeners[i + 1]).editingStopped( mChangeEvent );
			}
		}			
	}

	public Component getTableCellEditorComponent( 
		JTable pTable, Object pValue, boolean pIsSelected, int pRow, int pColumn  )
	{
		boolean showButton = false;
		if( pValue != null )
		{
			String buttonText = (String)pValue;
			if( buttonText.startsWith("ICON_"))
			{
				// The five-character prefix is stripped, so "ICON_delete" loads the icon named
				// "delete" and clears the text.
				setIcon(getIcon(buttonText.substring(5)));
				setText(null);
			}
			else
			{
				setIcon(null);
				setText(buttonText);
			}
			showButton = buttonText.length() > 0;
		}
		Component comp = this;
		if( !showButton )
		{
			comp = sNoButton;
		}
		return( comp );
	}

	public void addCellEditorListener( CellEditorListener pListener )
	{
		mListenerList.add( CellEditorListener.class, pListener );
	}

	public void removeCellEditorListener( CellEditorListener pListener )
	{
		mListenerList.remove( CellEditorListener.class, pListener );
	}

	public boolean isCellEditable( EventObject anEvent )
	{
		return( true );
	}

	public boolean stopCellEditing()
	{
		fireEditingStopped();
		return( true );
	}

	public void cancelCellEditing()
	{
	}

	public boolean shouldSelectCell( EventObject anEvent )
	{
		return( false );
	}

	/**
	 * For an icon cell this is null, since its text was cleared.
	 */
	public Object getCellEditorValue()
	{
		return( getText() );
	}
}
