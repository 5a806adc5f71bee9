/*
 * A read-only, single-selection table whose view rows are mapped through a TableSorter back to the
 * owning panel's profile list. When the selection settles, it refreshes the panel's button states
 * and passes the first selected profile to the TestProfilesPanel singleton. A drag gesture packs
 * the selected profiles into a TestProfileSet. setSorter must run before any selection or drag
 * method, because getSelectedValue, getSelectedProfile and valueChanged all read mSorter.
 */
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

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

////////////////////////////////////////////////////////////////////////////////
/**
 * Drag-enabled table that displays the test profiles of a TestProfileTablePanel
 *
 */////////////////////////////////////////////////////////////////////////////

public class TestProfileTable
  extends DNDTable {
  private TestProfileTablePanel mTestProfileTablePanel;
  private TableSorter mSorter;

  public TestProfileTable(TestProfileTablePanel pTestProfileTablePanel) {
    mTestProfileTablePanel = pTestProfileTablePanel;
    setGridColor(Color.lightGray);
    // Single selection keeps both the drag payload and the profile shown in the detail view down
    // to one profile.
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public void setSorter(TableSorter pSorter) {
    mSorter = pSorter;
    // The sorter becomes the table model, so a view row must go through getModelIndex before it
    // can index the panel's list.
    setModel(mSorter);
    mSorter.addMouseListenerToHeaderInTable(this);
  }

  /**
   * The viewport asks for the table's full preferred size, so the scroll pane tries to show every
   * row and column without scrolling.
   */
  public Dimension getPreferredScrollableViewportSize() {
    return super.getPreferredSize();
  }

  public boolean isCellEditable(int pRow, int pCol) {
    return false;
  }

  public void addElement(Object obj) {
  }

  public void removeElement() {
  }

  /**
   * Returns an ArrayList, typed as Object, of the profiles under every selected row. Rows whose
   * model index is -1 are skipped, and an empty list means nothing is selected.
   */
  public Object getSelectedValue() {
    ArrayList selected_items = new ArrayList();
    int[] row_indexes = getSelectedRows();

    for (int i = 0; i < row_indexes.length; i++) {
      int row_index = row_indexes[i];
      int modelIndex = mSorter.getModelIndex(row_index);

      if (modelIndex != -1) {
        TestProfile testProfile =
          mTestProfileTablePanel.getTestProfile(modelIndex);
        selected_items.add(testProfile);
      }
    }

    Debug.pl("selected value: " + selected_items);

    return selected_items;
  }

  /**
   * Returns null when no row is selected or when the sorter maps the row to -1.
   */
  public TestProfile getSelectedProfile() {
    TestProfile selectedProfile = null;
    int row = getSelectedRow();

    if (row >= 0) {
      int modelIndex = mSorter.getModelIndex(row);
      if (modelIndex != -1) {
        selectedProfile = mTestProfileTablePanel.getTestProfile(modelIndex);
      }
    }

    return selectedProfile;
  }

  /**
   * Builds a tooltip from the hovered cell's text. When isValueValid rejects the text in the
   * language, subject or domain list column, the trimmed text is wrapped in an explanation
   * instead. A non-String cell passes null to getHtmlToolTip.
   */
  public String getToolTipText(MouseEvent pMouseEvent) {
    Point mouseLocation = pMouseEvent.getPoint();
    int column = columnAtPoint(mouseLocation);
    int row = rowAtPoint(mouseLocation);
    Object cellValue = getValueAt(row, column);
    String stringValue = null;

    if (cellValue != null && cellValue instanceof String) {
      stringValue = (String) cellValue;
      boolean validValue =
        TestProfileTablePanel.isValueValid(column, stringValue);
      if (!validValue) {
        stringValue = stringValue.trim();
        if (column == TestProfileTablePanel.SUBJECT_COLUMN) {
          stringValue = "No Subject Map with the name '" + stringValue + "' was found!";
        }
        else if (column == TestProfileTablePanel.LANGUAGE_COLUMN) {
          stringValue =
              "No Language with the code name '" + stringValue + "' is configured for this system!";
        }
        else if (column == TestProfileTablePanel.DOMAIN_LIST_COLUMN) {
          stringValue = "No Domain List with the name '" + stringValue + "' was found!";
        }
      }
    }

    return GUIKit.getHtmlToolTip(stringValue);
  }

  public void drop(DropTargetDropEvent event) {
  }

  /**
   * Starts a move drag that carries a TestProfileSet of the selected profiles, and starts nothing
   * when the selection is empty.
   */
  public void dragGestureRecognized(DragGestureEvent event) {
    ArrayList selected = (ArrayList) getSelectedValue();
    if (selected.size() > 0) {
      TestProfileSet cis = new TestProfileSet();
      cis.addAll(selected);
      mDragSource.startDrag(event, DragSource.DefaultMoveDrop, cis, this);
    }
    else {
      System.out.println("nothing was selected");
    }
  }

  public void dragEnter(DragSourceDragEvent pEvent) {
    LEKSKit.context = pEvent.getDragSourceContext();
    LEKSKit.setCursorMove();
  }

  /**
   * A drag entering or leaving this table shows the no-drop cursor, and drop does nothing here.
   */
  public void dragEnter(DropTargetDragEvent pEvent) {
    LEKSKit.setCursorNoDrop();
  }

  public void dragExit(DropTargetEvent pEvent) {
    LEKSKit.setCursorNoDrop();
  }

  public void tableChanged(TableModelEvent pEvent) {
    super.tableChanged(pEvent);
  }

  /**
   * Acts only once the selection has settled. With rows selected, the first row is mapped through
   * the sorter. With none, null is passed on. A -1 model index also gives null, because
   * getTestProfile rejects negative indexes.
   */
  public void valueChanged(ListSelectionEvent pEvent) {
    super.valueChanged(pEvent);
    if (!pEvent.getValueIsAdjusting() && mTestProfileTablePanel != null) {
      // User has completed change of selection
      mTestProfileTablePanel.resetActions();
      int[] selections = getSelectedRows();
      TestProfile testProfile = null;
      if (selections.length > 0) {
        int selectedIndex = selections[0];
        int modelIndex = mSorter.getModelIndex(selectedIndex);
        testProfile = mTestProfileTablePanel.getTestProfile(modelIndex);
      }
      TestProfilesPanel.getInstance().setSelectedTestProfile(testProfile);
    }
  }
}
