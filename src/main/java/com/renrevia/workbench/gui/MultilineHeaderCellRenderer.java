package com.renrevia.workbench.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/** This class provides a custom cell renderer for multiline column names.
*   This renderer is reusable for any table models where  multiline column header is needed.
*   All column names must have their lines separated by '|'.
*     
*   In all the other aspects this renderer works like DefaultTableCellRenderer.    
*/
public final class MultilineHeaderCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer
{
    // Returns the largest number of '|'-separated lines among the given column headers.
    public static int getLineCountForHeaders(String [] pColumnHeaders) 
    {
        // Starts at 1, so null or empty input still reports one line.
        int headerLineCount = 1;
        
        if (pColumnHeaders != null) 
        {
            int columnCount = pColumnHeaders.length;

            for (int column = 0; column < columnCount; column++) 
            {
                String columnName = pColumnHeaders[column];
                // Empty segments are dropped: "A||B" counts as two lines.
                StringTokenizer tokens = new StringTokenizer(columnName, "|", false);
                int tokenCount = tokens.countTokens();
                headerLineCount = (tokenCount > headerLineCount) ? tokenCount : headerLineCount;
            }
        }
        
        return headerLineCount;
    }
    
    public static int getLineCountForHeaders(Vector pColumnHeaders) 
    {
        int headerLineCount = 1;
        
        if (pColumnHeaders != null) 
        {
            int columnCount = pColumnHeaders.size();

            for (int column = 0; column < columnCount; column++) 
            {
                String columnName = (String)pColumnHeaders.get(column);
                StringTokenizer tokens = new StringTokenizer(columnName, "|", false);
                int tokenCount = tokens.countTokens();
                headerLineCount = (tokenCount > headerLineCount) ? tokenCount : headerLineCount;
            }
        }
        
        return headerLineCount;
    } 
      
    private int mLineCount;
    private JPanel mHeaderPanel = null;
    private JLabel [] mHeaderLine = null;
    
    // Constructor creates renderer component     
    public MultilineHeaderCellRenderer(int pLineCount)
    {
        super();
        
        mLineCount = pLineCount;
        
        mHeaderPanel = new JPanel();
        mHeaderPanel.setLayout(new BoxLayout(mHeaderPanel, BoxLayout.Y_AXIS));
        mHeaderPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        // Reserves 25 pixels of height per header line.
        mHeaderPanel.setSize(new Dimension(0, mLineCount * 25));
        
        mHeaderLine = new JLabel[mLineCount];
        
        for (int i = 0; i < mLineCount; i++)
        {
            mHeaderLine[i] = new JLabel();
            mHeaderLine[i].setHorizontalAlignment(SwingConstants.CENTER);
            mHeaderPanel.add(mHeaderLine[i]);
        }
    }
    
    /** Splits the column name into lines and shows them in the header panel,
     *  one label per line; missing lines are left blank.
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
    {
        StringTokenizer tokens = new StringTokenizer((String)pValue, "|", false);
        int tokenCount = tokens.countTokens();
        JTableHeader header = pTable.getTableHeader();
        // Unused.
        int lastLine = mLineCount - 1;
        
        for (int line = 0; line < mLineCount; line++)
        {
            mHeaderLine[line].setBackground(pIsSelected ? pTable.getSelectionBackground() : header.getBackground());
            mHeaderLine[line].setForeground(pIsSelected ? pTable.getSelectionForeground() : header.getForeground());
            mHeaderLine[line].setFont(header.getFont());
            // Lines beyond the column's own segment count are set to a single space so every label
            // keeps its height; segments past mLineCount are not shown.
            mHeaderLine[line].setText((line >= tokenCount) ? " " : tokens.nextToken());
            mHeaderLine[line].setAlignmentX((float)0.5);
        }
        
        return mHeaderPanel;
    }
}
