/*
 * Draws the same comma-separated button row as the matching editor, so a cell looks the same
 * whether or not it is being edited. The buttons are only painted and have no listeners. One panel
 * per renderer is cleared and rebuilt on every call. Borders, margins and button sizes depend on
 * whether the OS name contains "Windows". The background is the table's selection colour for
 * selected cells and a fixed light gray otherwise.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class MultiButtonCellRenderer extends JPanel implements TableCellRenderer
{
    /**
     * Read once when the class loads; it picks the border, margins and sizing used below.
     */
    private static boolean sWindows = System.getProperty("os.name").indexOf("Windows") >= 0;
    
    // Shown instead of the panel when a cell has no buttons
    private static JLabel sNoButton = new JLabel("");
    
    private static Color sReadOnlyColor = new Color(220, 220, 220);
    
    public MultiButtonCellRenderer()
    {
        // The shared label must be opaque, or the background set later would not paint.
        sNoButton.setOpaque(true);
        
        if (sWindows)
        {
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        else
        {
            // A negative top inset pulls the buttons up four pixels on non-Windows systems.
            setBorder(BorderFactory.createEmptyBorder(-4, 0, 0, 0));
        }
    }
    
    
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus,	int pRow, int pColumn)
    {
        boolean showButton = false;
        
        removeAll();
                
        if (pValue != null)
        {
            GridBagConstraints constraints = new GridBagConstraints();
            GridBagLayout gridBag = new GridBagLayout();
            
            setLayout(gridBag);
            
            // As in the editor, gridx starts at -1 so the first button goes in column 0.
            constraints.gridx = -1;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = new Insets(0, 0, 0, 0);
            
            String buttonsText = (String)pValue;
            StringTokenizer st = new StringTokenizer(buttonsText, ",");
            
            while (st.hasMoreTokens()) 
            {
                String buttonText = st.nextToken();

				if (buttonText.length() > 0)
				{
					JButton button = new JButton();
					
					button.setFont(Kit.PLAIN_FONT_9);
					
					if (sWindows)
					{
					    button.setMargin(new Insets(0, 0, -1, 0));
					}
					else
					{
					    button.setMargin(new Insets(-2, 0, -1, 0));
					}
					
					if (buttonText.startsWith("ICON_"))
					{
					    // Icon buttons get no action command, since the renderer never handles
					    // clicks.
					    button.setIcon(ButtonCellEditor.getIcon(buttonText.substring(5)));
					    button.setText(null);
					}
					else
					{
					    button.setIcon(null);
					    button.setText(buttonText);
					    
					    if (!sWindows)
					    {
							FontMetrics fontMetrics = button.getFontMetrics(Kit.PLAIN_FONT_9);
							int textWidth = fontMetrics.stringWidth(buttonText);
							int textHeight = fontMetrics.getHeight();
							
							// Pins the button to its text plus 6 pixels each way; for example,
							// text 20 px wide and 11 px high gives a 26 x 17 button.
							button.setMinimumSize(new Dimension(textWidth + 6, textHeight + 6));
							button.setMaximumSize(new Dimension(textWidth + 6, textHeight + 6));
					    }
					}
					
					constraints.gridx++;
					gridBag.setConstraints(button, constraints);
					add(button);
					showButton = true;
				}
            }
        }
        
        Component comp = this;
        
        if (!showButton)
        {
            comp = sNoButton;
        }

		if (pIsSelected)
		{
			// comp may be the panel or the shared blank label, so both get the table's colours.
			comp.setForeground(pTable.getSelectionForeground());
			comp.setBackground(pTable.getSelectionBackground());
		}
		else
		{
			comp.setForeground(pTable.getForeground());
			// Unselected cells always use the fixed gray, not the table's background.
			comp.setBackground(sReadOnlyColor);
		}

        return comp;
    }
}
