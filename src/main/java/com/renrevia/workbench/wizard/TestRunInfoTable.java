package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.workbench.gui.DNDTable;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.Debug;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

/**
 * The JTable displaying summary information about each test run
 * of a specific profile.
 */
public class TestRunInfoTable extends DNDTable
{
    //////////
    // The TestRunTablePanel updated by the the table.
    private TestRunTablePanel mTestRunTablePanel;

    //////////
    // The table sorter.
    private TableSorter mSorter;

    /**
     * Constructs the  JTable.
     */
    public TestRunInfoTable(TestRunTablePanel pTestRunTablePanel)
    {
        super();
        mTestRunTablePanel = pTestRunTablePanel;
        setGridColor(Color.lightGray);
    }

    /**
     * Sets the TableSorter for the table.
     *
     * @param pSorter - the sorter to be associated with the table.
     */
    public void setSorter(TableSorter pSorter)
    {
        mSorter = pSorter;
        // The sorter becomes the table model, so view row indexes must be mapped through mSorter
        // before use with the panel's run list.
        setModel(mSorter);
        mSorter.addMouseListenerToHeaderInTable(this);
    }

    /**
     * Sets the table size.
     *
     * @return the table size.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        // The viewport takes the table's full preferred size, so the enclosing scroll pane fits
        // the whole table instead of using the JTable default.
        return super.getPreferredSize();
    }

    /**
     * No cells in this implementation can be edited.
     *
     * @return false, always.
     */
    public boolean isCellEditable(int pRow, int pCol)
    {
        return false;
    }

    /**
     * A function required by the  class.
     *
     * @param pObj the object to add.
     */
    public void addElement(Object pObj) {}

    /**
     * A function required by the interface:
     */
    public void removeElement()
    {
    }

    /**
     * The Item can be only TestRunInfos.
     *
     * @return an array list containing the selected test runs
     * associated with the table.
     */
    public Object getSelectedValue()
    {
        ArrayList selected_items = new ArrayList();
        int[] row_indexes = getSelectedRows();
        for (int i=0; i<row_indexes.length; i++)
        {
            int row_index = row_indexes[i];
            int model_index = mSorter.getModelIndex(row_index);
            // Rows for which the sorter gives -1 are skipped rather than passed on as an index.
            if (model_index != -1)
            {
                TestRunInfo testRunInfo = mTestRunTablePanel.getTestRunInfo(model_index);
                selected_items.add(testRunInfo);
            }
        }
        Debug.pl("selected value: " + selected_items);
        return selected_items;
    }

    /**
     * Get the run note for the specified row.
     *
     * @return the note, null if there isn't one.
     */
    private String getRunNoteForRow(int pRow)
    {
        String note = null;
        int model_index = mSorter.getModelIndex(pRow);
        if (model_index != -1)
        {
            TestRunInfo testRunInfo = mTestRunTablePanel.getTestRunInfo(model_index);
            note = testRunInfo.getNote();
        }
        return note;
    }

    /**
     * This method overrides the JTable method and causes
     * HTML tips to be rendered, color-formatting the
     * answer item.
     *
     * @return the formatted string.
     */
    public String getToolTipText(MouseEvent pMouseEvent)
    {
        Point mouseLocation = pMouseEvent.getPoint();
        int column = columnAtPoint(mouseLocation);
        int row = rowAtPoint(mouseLocation);
        // Outside any cell, row or column is -1; that value is passed to getValueAt unchecked.
        Object cellValue = getValueAt(row, column);
        String stringValue = null;

        if (cellValue != null)
        {
            if (cellValue instanceof Integer)
            {
                // Column numbers here must match the column order of the model the panel builds;
                // moving a column there makes these texts wrong.
                int passTopCount = TopPanel.getInstance().getPassTopCount();

                if (column == 0)
                {
                    String runNote = getRunNoteForRow(row);
                    if (runNote != null && runNote.trim().length() > 0)
                    {
                        stringValue = "&nbsp;Run #" + cellValue +
                                      ":&nbsp;(" + runNote + ")&nbsp;";
                    }
                    else // Just print the run ID:
                        stringValue = "&nbsp;Run #" + cellValue + ":&nbsp;";
                }
                else if (column == 4)
                {
                    stringValue = "&nbsp;The test run took <FONT COLOR=red>" +
                     cellValue + "</FONT> milliseconds&nbsp;";
                }
                else if (column == 5)
                {
                    stringValue =
    "&nbsp;The test run included <FONT COLOR=red>" + cellValue + "</FONT> of the Question Set questions&nbsp;";
                }
                else if (column == 6)
                {
                    stringValue =
    "&nbsp;The average response time for the questions tested was <FONT COLOR=red>" + cellValue + "</FONT> milliseconds&nbsp;";
                }
                else if (column == 7)
                {
                    stringValue = "&nbsp;<FONT COLOR=red>" + cellValue +
                                  "</FONT> percent of the tested" +
                                  " questions passed the Pass Criteria (above)&nbsp;";
                }
                else if (column == 8)
                {
                    stringValue = "&nbsp;<FONT COLOR=red>" + cellValue +
                                  "</FONT> percent of the top <FONT COLOR=red>" +
                                  passTopCount + "</FONT> answers returned were Good&nbsp;";
                }
                else if (column == 9)
                {
                    stringValue = "&nbsp;<FONT COLOR=red>" + cellValue +
                                  "</FONT> percent of the top <FONT COLOR=red>" +
                                  passTopCount + "</FONT> answers returned were Ok&nbsp;";
                }
                else if (column == 10)
                {
                    stringValue = "&nbsp;<FONT COLOR=red>" + cellValue +
                                  "</FONT> percent of the top <FONT COLOR=red>" +
                                  passTopCount + "</FONT> answers returned were Bad&nbsp;";
                }
                else if (column == 11)
                {
                    stringValue = "&nbsp;<FONT COLOR=red>" + cellValue +
                                  "</FONT> percent of the top <FONT COLOR=red>" +
                                  passTopCount + "</FONT> answers returned were Ungraded&nbsp;";
                }
            }
            else if (cellValue instanceof String)
                stringValue = (String) cellValue;
        }

        // A null stringValue is passed on for cells of other types or columns with no text.
        return GUIKit.getHtmlToolTip(stringValue);
    }

    /**
     * Drops are not accepted by this table.
     */
    public void drop(DropTargetDropEvent event) { }

    /**
     * Starts the drag for this table.  It is possible to drag either mulitple items, or
     * single items by using an array declaration or single object declartion.
     */
    public void dragGestureRecognized(DragGestureEvent event)
    {
        // The selection is turned into a TestRunInfoSet so that the drop target gets the flavor it
        // knows; with an empty selection no drag starts.
        ArrayList selected = (ArrayList) getSelectedValue();
        if (selected.size() > 0)
        {
            TestRunInfoSet cis = new TestRunInfoSet();
            cis.addAll(selected);
            mDragSource.startDrag(event, DragSource.DefaultMoveDrop, cis, this);
        }
        else
        {
            System.out.println("nothing was selected");
        }
    }

    /**
     * Updates the cursor for over the drag source.
     *
     * @param - DragSourceDragEvent.
     */
    public void dragEnter(DragSourceDragEvent pEvent)
    {
        LEKSKit.context = pEvent.getDragSourceContext();
        LEKSKit.setCursorMove();
    }

    /**
     * Shows the no-drop cursor when a drag enters this table.
     *
     * @param - DropTargetDragEvent.
     */
    public void dragEnter(DropTargetDragEvent pEvent)
    {
        LEKSKit.setCursorNoDrop();
    }

    /**
     * When the cursor is rolled off the object, this changes the cursor back
     * to no-no.
     *
     * @param - DropTargetEvent.
     */
    public void dragExit(DropTargetEvent pEvent)
    {
        LEKSKit.setCursorNoDrop();
    }

    /**
     * Handles table model changes.
     *
     * @param pEvent - TableModelEvent
     */
    public void tableChanged(TableModelEvent pEvent)
    {
        super.tableChanged(pEvent);
    }

    /**
     * Handles table selection changes.
     *
     * @param pEvent - the selection event.
     */
    public void valueChanged(ListSelectionEvent pEvent)
    {
        super.valueChanged(pEvent);

        // Work waits until the selection stops adjusting, so a mouse drag causes one update and
        // not one per row.
        if (!pEvent.getValueIsAdjusting() &&
            mTestRunTablePanel != null)
        {
            mTestRunTablePanel.resetActions();

            int[] selections = getSelectedRows();
            if (selections.length > 0)
            {
                // Only the first selected row becomes the current run. Unlike getSelectedValue, a
                // model index of -1 is not checked here.
                int selected_index = selections[0];
                int model_index = mSorter.getModelIndex(selected_index);
                TestRunInfo testRunInfo = mTestRunTablePanel.getTestRunInfo(model_index);
                TestRunsPanel.getInstance().setSelectedTestRun(testRunInfo);
            }
        }
    }

} // End class TestRunInfoTable.
