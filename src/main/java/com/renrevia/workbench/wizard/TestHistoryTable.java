/*
 * Shows every stored response to one question as a read-only, sortable table, with one row per
 * grading purpose of each response. setQuestion stores the question and calls createModel, which
 * queries the responses and their grade counts and wraps them in a TableSorter. It then carries
 * the previous sort order over, installs the sorter through setSorter, reapplies column widths and
 * renderers, and selects the last row. The column constants are model indexes, so a column the
 * user has moved is mapped back to its model index before it is compared. Selection changes are
 * passed to the TestHistoryPanel instance so that its buttons follow the selection.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.util.IntArrayList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TestHistoryTable extends JTable
{
    /**
     * Model indexes into each row vector. They must match the order of the names in
     * sColumnNameVector and the order in which createModel adds values. The ID column holds the
     * response ID and is hidden by setColumnSizes.
     */
    public static final int            ID_COLUMN            = 0;
    public static final int            RUN_ID_COLUMN        = 1;
    public static final int            PROFILE_COLUMN       = 2;
    public static final int            TEST_DATE_COLUMN     = 3;
    public static final int            RESPONSE_TIME_COLUMN = 4;
    public static final int            PURPOSE_COLUMN       = 5;
    public static final int            PASSED_COLUMN        = 6;
    public static final int            GRADES_COLUMN        = 7;
    public static final int            GOOD_COLUMN          = 8;
    public static final int            OK_COLUMN            = 9;
    public static final int            BAD_COLUMN           = 10;
    public static final int            UNGRADED_COLUMN      = 11;

    /**
     * Indexes into the int[] counts that QuestionInfo.mapGradesForResponse stores per purpose.
     * Each TOP_ value is shown before the slash of a count cell and the matching TOTAL_ value
     * after it. getPassed reads only TOP_GOOD and TOP_BAD.
     */
    private static final int           TOP_GOOD             = 0;
    private static final int           TOP_OK               = 1;
    private static final int           TOP_BAD              = 2;
    private static final int           TOP_UNGRADED         = 3;
    private static final int           TOTAL_GOOD           = 4;
    private static final int           TOTAL_OK             = 5;
    private static final int           TOTAL_BAD            = 6;
    private static final int           TOTAL_UNGRADED       = 7;
    private static final int           TOTAL                = 8;

    /**
     * Column identifiers passed to DefaultTableModel in createModel. sColumnNames holds the same
     * names as an array, which setColumnSizes gives to
     * MultilineHeaderCellRenderer.getLineCountForHeaders to size the headers.
     */
    static final Vector                sColumnNameVector    = new Vector();
    private static final String[]      sColumnNames;

    private static PreparedStatement   sPsGetQuestionResponses = null;

    static
    {
        sColumnNameVector.add("");
        sColumnNameVector.add("Run ID");
        sColumnNameVector.add("Profile|Name");
        sColumnNameVector.add("Test Date");
        sColumnNameVector.add("Response|Time|(ms)");
        sColumnNameVector.add("Purpose");
        sColumnNameVector.add("Passed");
        sColumnNameVector.add("Answer|Grades");
        sColumnNameVector.add("Good|(top/|total)");
        sColumnNameVector.add("Ok|(top/|total)");
        sColumnNameVector.add("Bad|(top/|total)");
        sColumnNameVector.add("Ungraded|(top/|total)");

        sColumnNames = (String[]) sColumnNameVector.toArray(new String[11]);
    }

    private QuestionInfo mQuestionInfo;
    private TableSorter  mSorter;

    public TestHistoryTable()
    {
        // light gray cell lines
        setGridColor(Color.lightGray);
    }

    /**
     * The first setModel still builds columns from the model because auto-creation is on at that
     * point. Turning it off afterwards keeps those TableColumns, with their order, widths and
     * renderers, when setQuestion later installs a new sorter.
     */
    public void setSorter(TableSorter pSorter)
    {
        mSorter = pSorter;
        setModel(mSorter);
        setAutoCreateColumnsFromModel(false);
        // Lets clicks on the header drive the sorter. setQuestion reads the resulting sort state
        // back through getLastSortedColumn and getAscending.
        mSorter.addMouseListenerToHeaderInTable(this);
    }

    /**
     * Returns the full preferred size of the table, so the enclosing scroll pane asks for room for
     * every row and column instead of the JTable default viewport size.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        // stuffing the viewport
        return super.getPreferredSize();
    }

    public boolean isCellEditable(int pRow, int pCol)
    {
        // render only
        return false;
    }

    /**
     * Reports Integer for response time so it sorts and aligns as a number, and Boolean for the
     * passed column. All other columns, including the grades int[] column, report String. The
     * column is a view index, so a column the user moved keeps its class.
     */
    public Class getColumnClass(int pColumn)
    {
        switch (convertColumnIndexToModel(pColumn))
        {
        case RESPONSE_TIME_COLUMN:
        {
            return Integer.class;
        }

        case PASSED_COLUMN:
        {
            return Boolean.class;
        }

        default:
        {
            return String.class;
        }
        }
    }

    public void addElement(Object pObj)
    {
        // no-op
    }

    public void removeElement()
    {
        // no-op
    }

    /**
     * Rebuilds the whole model from the database on every call, even for the same question, so
     * this call also refreshes the table. Sorting defaults to the test date column.
     */
    public void setQuestion(QuestionInfo pQuestionInfo)
    {
        mQuestionInfo = pQuestionInfo;
        TableSorter newSorter = createModel();
        newSorter.setDefaultSortColumn(TEST_DATE_COLUMN);

        // keep the selected sort column
        Object tableModel = getModel();
        // Only a TableSorter model has a sort state to copy. The first call finds the default
        // JTable model instead and keeps sorting by test date.
        if (tableModel instanceof TableSorter)
        {
            TableSorter oldSorter = (TableSorter) tableModel;
            newSorter.sortByColumn(oldSorter.getLastSortedColumn(), oldSorter.getAscending());
        }

        setSorter(newSorter);

        // Column sizes and renderers are reapplied after every model change. Selecting the last
        // row then fires valueChanged whenever the selection actually changes, which updates the
        // panel's buttons.
        setColumnSizes();
        int rowCount = getRowCount();
        if (rowCount > 0)
        {
            int lastRow = rowCount - 1;
            // make the last row selected
            setRowSelectionInterval(lastRow, lastRow);
        }
    }

    /**
     * Runs the shared question-responses statement for the current question and turns each result
     * row into one table row per purpose. With no question or no statement the model is empty.
     * After an SQLException, which goes to Kit.handleProgramException, the model keeps the rows
     * read up to that point.
     */
    public TableSorter createModel()
    {
        // data used in the model
        Vector dataVector = new Vector(20);

        // for each response to the question in the DB, add rows to the table
        if (mQuestionInfo != null)
        {
            try
            {
                int responseID;
                int runID;

                PreparedStatement ps = DBKit.getGetQuestionResponsesPS();
                if (ps != null)
                {
                    // The result columns read below are 1 response ID, 2 run ID, 3 test timestamp
                    // and 4 response time in milliseconds.
                    ps.setInt(1, mQuestionInfo.getID());
                    ResultSet rs = ps.executeQuery();

                    while (rs.next())
                    {
                        responseID = rs.getInt(1);
                        runID = rs.getInt(2);
                        Timestamp timestamp = rs.getTimestamp(3);
                        int responseTime = rs.getInt(4);

                        // Timestamp.toString always ends in fractional seconds after a dot, so
                        // cutting at the last dot drops them: "yyyy-mm-dd hh:mm:ss.0" becomes
                        // "yyyy-mm-dd hh:mm:ss". A null timestamp gives an empty date.
                        String testDate;
                        if (timestamp != null)
                        {
                            testDate = timestamp.toString();
                            int dotIndex = testDate.lastIndexOf('.');
                            testDate = testDate.substring(0, dotIndex);
                        }
                        else
                        {
                            testDate = "";
                        }

                        // create one row in the table for each Purpose for this run/response
                        HashMap gradesMap = new HashMap();
                        HashMap countsMap = new HashMap();
                        // Fills both maps keyed by purpose, and every countsMap key is looked up
                        // in gradesMap as well. A response graded under two purposes therefore
                        // gives two rows with the same response and run ID, which is why
                        // TestHistoryPanel.compareAnswers removes duplicate run IDs.
                        QuestionInfo.mapGradesForResponse(responseID, gradesMap, countsMap, null);
                        boolean runAdded = false;
                        for (Iterator iter = countsMap.keySet().iterator(); iter.hasNext();)
                        {
                            String purpose = (String) iter.next();
                            IntArrayList gradeList = (IntArrayList) gradesMap.get(purpose);
                            int[] counts = (int[]) countsMap.get(purpose);
                            Vector rowVector = new Vector(11);
                            rowVector.add(new Integer(responseID));
                            rowVector.add(new Integer(runID));
                            rowVector.add(DBKit.getProfileNameForRun(runID));
                            rowVector.add(testDate);
                            rowVector.add(new Integer(responseTime));
                            rowVector.add(purpose);
                            rowVector.add(Boolean.valueOf(getPassed(counts)));
                            rowVector.add(gradeList.toArray());
                            // Each count cell reads top/total: for example, counts[TOP_GOOD] of 2
                            // and counts[TOTAL_GOOD] of 5 give "2/5".
                            rowVector.add(String.valueOf(counts[TOP_GOOD]) + '/'
                                    + String.valueOf(counts[TOTAL_GOOD]));
                            rowVector.add(String.valueOf(counts[TOP_OK]) + '/'
                                    + String.valueOf(counts[TOTAL_OK]));
                            rowVector.add(String.valueOf(counts[TOP_BAD]) + '/'
                                    + String.valueOf(counts[TOTAL_BAD]));
                            rowVector.add(String.valueOf(counts[TOP_UNGRADED]) + '/'
                                    + String.valueOf(counts[TOTAL_UNGRADED]));
                            dataVector.add(rowVector);
                            runAdded = true;
                        }
                        // A response with no grades for any purpose still gets one row, so every
                        // response stays visible and can be selected. That row has purpose "NONE",
                        // is not passed, and has an empty grades array and 0/0 counts.
                        if (!runAdded)
                        {
                            Vector rowVector = new Vector(11);
                            rowVector.add(new Integer(responseID));
                            rowVector.add(new Integer(runID));
                            rowVector.add(DBKit.getProfileNameForRun(runID));
                            rowVector.add(testDate);
                            rowVector.add(new Integer(responseTime));
                            rowVector.add("NONE");
                            rowVector.add(Boolean.FALSE);
                            rowVector.add(new int[0]);
                            rowVector.add("0" + '/' + "0");
                            rowVector.add("0" + '/' + "0");
                            rowVector.add("0" + '/' + "0");
                            rowVector.add("0" + '/' + "0");
                            dataVector.add(rowVector);
                        }
                    }

                    if (rs != null)
                    {
                        rs.close();
                    }
                }
            }
            catch (SQLException ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        // The plain model is wrapped in a TableSorter, and the table shows rows in the sorter's
        // order, not the query order.
        DefaultTableModel model = new DefaultTableModel(dataVector, sColumnNameVector);
        TableSorter sorter = new TableSorter(model);
        sorter.setImmutable(true);

        return sorter;
    }

    /**
     * Reads the pass thresholds from TopPanel. A response passes when its top good count is at
     * least the good threshold and its top bad count is at most the bad threshold. With thresholds
     * good 1 and bad 0, TOP_GOOD 2 with TOP_BAD 0 passes, while TOP_BAD 1 fails.
     */
    public boolean getPassed(int[] pGradeCounts)
    {
        TopPanel topPanel = TopPanel.getInstance();
        topPanel.getPassTopCount();
        int passGoodCount = topPanel.getPassGoodCount();
        int passBadCount = topPanel.getPassBadCount();

        boolean passed = pGradeCounts[TOP_GOOD] >= passGoodCount && pGradeCounts[TOP_BAD] <= passBadCount;

        return passed;
    }

    /**
     * Columns with equal minimum and maximum widths have a fixed width. The profile column ranges
     * from 90 to 150, and the grades column gets only a minimum, so it is the one column without
     * an upper bound.
     */
    private void setColumnSizes()
    {
        // All headers share one renderer sized to the line count computed from sColumnNames, so
        // every header has the same height.
        int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNames);
        MultilineHeaderCellRenderer headerCellRenderer = new MultilineHeaderCellRenderer(headerRows);

        TableColumnModel columnModel = getColumnModel();

        TableColumn column = null;
        int columnCount = columnModel.getColumnCount();

        for (int i = 0; i < columnCount; i++)
        {
            column = columnModel.getColumn(i);
            // the columns keep their order when a new model is set, so a moved column is matched
            // by its model index
            int col = column.getModelIndex();
            // The ID column is squeezed to zero width so it stays hidden but can still be read
            // through the model's getValueAt.
            if (col == ID_COLUMN)
            {
                column.setMinWidth(0);
                column.setMaxWidth(0);
            }
            else if (col == RUN_ID_COLUMN)
            {
                column.setMinWidth(50);
                column.setMaxWidth(50);
            }
            else if (col == PROFILE_COLUMN)
            {
                column.setMinWidth(90);
                column.setMaxWidth(150);
            }
            else if (col == TEST_DATE_COLUMN)
            {
                column.setMinWidth(112);
                column.setMaxWidth(112);
            }
            else if (col == RESPONSE_TIME_COLUMN)
            {
                column.setMinWidth(60);
                column.setMaxWidth(60);
            }
            else if (col == PASSED_COLUMN)
            {
                column.setMinWidth(45);
                column.setMaxWidth(45);
                column.setCellRenderer(new BooleanRenderer());
            }
            else if (col == GOOD_COLUMN || col == OK_COLUMN || col == BAD_COLUMN)
            {
                column.setMinWidth(40);
                column.setMaxWidth(40);
            }
            else if (col == UNGRADED_COLUMN)
            {
                column.setMinWidth(62);
                column.setMaxWidth(62);
            }
            else if (col == GRADES_COLUMN)
            {
                column.setMinWidth(70);
                column.setCellRenderer(new GradesTableCellRenderer(10));
            }
            else
            {
                column.setMinWidth(75);
                column.setMaxWidth(75);
            }

            column.setHeaderRenderer(headerCellRenderer);
        }
    }

    /**
     * Builds an HTML fragment for the cell under the mouse and wraps it with
     * GUIKit.getHtmlToolTip; when there is nothing to show it passes null. String cells show their
     * own text, except the four count columns. A Boolean cell gets text only in the passed column,
     * and an Integer cell only in the response-time column, so the Integer run ID gets none. The
     * int[] grades cell gets the colour legend.
     */
    public String getToolTipText(MouseEvent pMouseEvent)
    {
        Point mouseLocation = pMouseEvent.getPoint();
        int column = columnAtPoint(mouseLocation);
        int row = rowAtPoint(mouseLocation);
        Object cellValue = getValueAt(row, column);

        String stringValue = null;
        if (cellValue != null)
        {
            // The column constants are model indexes; a column the user moved has another view
            // index.
            column = convertColumnIndexToModel(column);
            // Maps the sorted view row back to a row of the underlying model. A negative result
            // leaves the tooltip empty.
            int modelIndex = mSorter.getModelIndex(row);
            if (modelIndex >= 0)
            {
                if (cellValue instanceof String)
                {
                    if (column == GOOD_COLUMN || column == OK_COLUMN || column == BAD_COLUMN
                            || column == UNGRADED_COLUMN)
                    {
                        // no tool tip for the count columns
                    }
                    else
                    {
                        stringValue = (String) cellValue;
                    }
                }
                else if (cellValue instanceof Boolean)
                {
                    boolean trueValue = ((Boolean) cellValue).booleanValue();
                    if (column == PASSED_COLUMN)
                    {
                        String passString = "<FONT Color=red>" + (trueValue ? "PASSED" : "DID NOT PASS")
                        + "</FONT>";
                        stringValue = "&nbsp;The response to the question " + passString
                        + " the \"pass criteria\" above&nbsp;";
                    }
                }
                else if (cellValue instanceof Integer)
                {
                    if (column == RESPONSE_TIME_COLUMN)
                    {
                        stringValue = "&nbsp;It took <FONT COLOR=red>" + cellValue
                        + "</FONT> milliseconds to answer the question&nbsp";
                    }
                }
                else
                {
                    if (column == GRADES_COLUMN)
                    {
                        stringValue = "&nbsp;Grades for the returned answers, first to last<br>"
                        + "<br>" + "&nbsp;&nbsp;&nbsp;&nbsp;Green=Good<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;Yellow=OK<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;Red=Bad<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;Cyan=Ungraded<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;White=No answer";
                    }
                }
            }
        }

        return GUIKit.getHtmlToolTip(stringValue);
    }

    public void tableChanged(TableModelEvent pEvent)
    {
        super.tableChanged(pEvent);
    }

    /**
     * Runs the normal JTable selection handling first. Once the user stops adjusting the
     * selection, it lets the panel enable or disable its buttons. The panel registers itself
     * before it creates this table, which is why resetActions checks its table for null.
     */
    public void valueChanged(ListSelectionEvent pEvent)
    {
        super.valueChanged(pEvent);
        if (!pEvent.getValueIsAdjusting())
        {
            TestHistoryPanel questionRulesPanel = TestHistoryPanel.getInstance();
            if (questionRulesPanel != null)
            {
                questionRulesPanel.resetActions();
            }
        }
    }

    // inner class
    class BooleanRenderer extends JLabel implements TableCellRenderer
    {
        /**
         * Two variants of the check icon: the white one is drawn on the selection background, the
         * black one on the white background of unselected rows.
         */
        private ImageIcon mBlackCheckIcon = null;
        private ImageIcon mWhiteCheckIcon = null;

        public BooleanRenderer()
        {
            mBlackCheckIcon = GUIKit.icon("BLACK_CHECK");
            mWhiteCheckIcon = GUIKit.icon("WHITE_CHECK");

            setHorizontalAlignment(SwingConstants.CENTER);
            // Opaque is needed so that the label paints the background colour set for each cell.
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable pTable, Object pValue,
                boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn)
        {

            ImageIcon checkIcon = null;
            if (pIsSelected)
            {
                setForeground(pTable.getSelectionForeground());
                setBackground(pTable.getSelectionBackground());
                checkIcon = mWhiteCheckIcon;
            }
            else
            {
                setForeground(pTable.getForeground());
                setBackground(Color.white);
                checkIcon = mBlackCheckIcon;
            }

            // A null or false value shows no icon, leaving only the background.
            boolean isChecked = pValue != null && ((Boolean) pValue).booleanValue();
            setIcon(isChecked ? checkIcon : null);

            // The same label is reconfigured and returned for every cell.
            return this;
        }

    }
}
