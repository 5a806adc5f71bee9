/*
 * Renders table cells as buttons with the same text and icon rules as ButtonCellEditor, reusing
 * its icon cache, and shows one shared blank label for empty or null values. Whichever component
 * is returned gets the selection colors on a selected row, else the table foreground on a light
 * gray background.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class ButtonCellRenderer
	extends JButton implements TableCellRenderer
{
	private static JLabel sNoButton = new JLabel("");
	private static Color sReadOnlyColor = new Color( 220, 220, 220 );

	public ButtonCellRenderer()
	{		
		// A JLabel is not opaque by default, so without this the background set below would not be
		// painted.
		sNoButton.setOpaque(true);
		setFont(Kit.PLAIN_FONT_9);
      	setMargin(new Insets(0, 0, 0, 0));		
	}

	public Component getTableCellRendererComponent( 
		JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn )
	{
		boolean showButton = false;
		if( pValue != null )
		{
			String buttonText = (String)pValue;
			if( buttonText.startsWith("ICON_"))
			{
				setIcon(ButtonCellEditor.getIcon(buttonText.substring(5)));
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
		if( pIsSelected )
		{
			comp.setForeground(pTable.getSelectionForeground());
			comp.setBackground(pTable.getSelectionBackground());
		}
		else
		{
			comp.setForeground(pTable.getForeground());
			comp.setBackground(sReadOnlyColor);
		}
		return( comp );
	}
}
