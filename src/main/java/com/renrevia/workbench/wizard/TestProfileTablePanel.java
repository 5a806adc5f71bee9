/*
 * Lists the test profiles of one tree node's folder, loaded through DBKit, in a sorted read-only
 * TestProfileTable with New and Delete buttons. createModel reloads mTestProfileList and builds
 * the rows in list order, so a sorter model index matches the list index. The table relies on this
 * when it maps a selection back to a profile. setNode, refresh and deleteSelection rebuild the
 * model, keeping the sort column and, for an unchanged node, the selected row. The last
 * constructed panel is kept in a static field for getInstance.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.DictionaryUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TestProfileTablePanel
  extends JPanel {

  /**
   * Assigned by every constructor call, so it refers to the most recently built panel, and it is
   * null before any panel is built.
   */
  private static TestProfileTablePanel sTestProfileTablePanel = null;

  public static TestProfileTablePanel getInstance() {
    return sTestProfileTablePanel;
  }

  /**
   * Column indexes into sColumnNames and into each row built by createModel. isValueValid, the
   * cell renderer and the tooltip all branch on them.
   */
  public final static int PROFILE_ID_COLUMN = 0;
  public final static int PROFILE_NAME_COLUMN = 1;
  public final static int LANGUAGE_COLUMN = 2;
  public final static int SUBJECT_COLUMN = 3;
  public final static int DOMAIN_LIST_COLUMN = 4;

  private final static String[] sColumnNames = {
    "Profile ID", "Profile Name", "Language", "Subject", "Domain List"};

  /**
   * Returns true unless the column is language, subject or domain list and the trimmed text names
   * nothing known there. Other columns and null always count as valid. The trim matters because
   * createModel prefixes each text cell with a space. A lookup exception is reported to Kit, and
   * the value then stays valid.
   */
  public static boolean isValueValid(int pColumn,
                                     String pValue) {
    boolean valueIsValid = true;
    if (pValue != null && pValue instanceof String) {
      try {
        String stringValue = pValue.trim();
        if (pColumn == LANGUAGE_COLUMN) {
          valueIsValid = LanguageComboBox.getLanguage(stringValue) != null;
        }
        else if (pColumn == SUBJECT_COLUMN) {
          valueIsValid = DictionaryUtilities.getObjectByName(
            "SUBJECT_MAP", stringValue) != null;
        }
        else if (pColumn == DOMAIN_LIST_COLUMN) {
          valueIsValid = DictionaryUtilities.getObjectByName(
            "DOMAIN_LIST", stringValue) != null;
        }
      }
      catch (Exception ex) {
        Kit.handleProgramException(ex);
      }
    }

    return valueIsValid;
  }

  /**
   * Starts empty and is replaced by retrieveTestProfiles. It stays as it is while mNode is null.
   */
  private ArrayList mTestProfileList = new ArrayList();
  private TestProfileTable mTable;
  private CWBTreeNode mNode;
  private JButton mNewButton = new JButton("New");
  private JButton mDeleteButton = new JButton("Delete");

  /**
   * pNode may be null, as TestProfilesPanel passes it. The list then stays empty and the table has
   * no rows until setNode supplies a node.
   */
  public TestProfileTablePanel(CWBTreeNode pNode) {
    sTestProfileTablePanel = this;
    mNode = pNode;

    // The model is built before the table so setSorter receives the loaded rows. Column sizes and
    // renderers are applied after the model is set, and setNode repeats this after every new
    // sorter.
    TableSorter sorter = createModel();
    mTable = new TestProfileTable(this);
    mTable.setSorter(sorter);
    setColumnSizes();

    // put the table in a scroller
    JScrollPane scroll = new JScrollPane(mTable);

    // display it
    setLayout(new BorderLayout());
    add(scroll, BorderLayout.CENTER);

    Insets buttonMargin = new Insets(0, 2, 0, 2);

    mNewButton.setToolTipText("Create a new Test Profile");
    mNewButton.setMargin(buttonMargin);
    mNewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        newTestProfile();
      }
    });

    mDeleteButton.setToolTipText("Delete the selected test profiles");
    mDeleteButton.setMargin(buttonMargin);
    mDeleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        deleteSelection();
      }
    });

    // Both buttons sit in one grid row, anchored east; the constraints object is reused, so Delete
    // keeps that anchor and gets a 10-pixel inset on each side.
    JPanel actionPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    actionPanel.setLayout(gridbag);
    c.insets = new Insets(0, 0, 0, 10);
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    gridbag.setConstraints(mNewButton, c);
    actionPanel.add(mNewButton);

    c.insets = new Insets(0, 10, 0, 10);
    c.gridwidth = 1;
    c.gridx++;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(mDeleteButton, c);
    actionPanel.add(mDeleteButton);

    add(actionPanel, BorderLayout.SOUTH);

    // Preselects the first row so the Delete button reflects a real profile at once. resetActions
    // runs either way.
    if (mTable.getRowCount() > 0) {
      mTable.setRowSelectionInterval(0, 0);
    }
    resetActions();
  }

  public Object[] getColumnNames() {
    return sColumnNames;
  }

  /**
   * Gives fixed widths to the ID, subject and language columns and a 100–500 range to the others.
   * Every column except ID and name gets the validity-colouring renderer. All columns share one
   * multiline header renderer built from the header line count.
   */
  private void setColumnSizes() {
    int headerRows = MultilineHeaderCellRenderer.getLineCountForHeaders(
      sColumnNames);
    MultilineHeaderCellRenderer headerCellRenderer = new
      MultilineHeaderCellRenderer(
      headerRows);
    TableCellRenderer defaultCellRenderer = new ProfileTableCellRenderer();
    TableColumnModel columnModel = mTable.getColumnModel();
    TableColumn column = null;
    int columnCount = columnModel.getColumnCount();

    for (int i = 0; i < columnCount; i++) {
      column = columnModel.getColumn(i);
      if (i == TestProfileTablePanel.PROFILE_ID_COLUMN) {
        column.setMinWidth(50);
        column.setMaxWidth(50);
      }
      else if (i == TestProfileTablePanel.PROFILE_NAME_COLUMN) {
        column.setMinWidth(100);
        column.setMaxWidth(500);
      }
      else if (i == TestProfileTablePanel.SUBJECT_COLUMN) {
        column.setMinWidth(75);
        column.setMaxWidth(75);
        column.setCellRenderer(defaultCellRenderer);
      }
      else if (i == TestProfileTablePanel.LANGUAGE_COLUMN) {
        column.setMinWidth(100);
        column.setMaxWidth(100);
        column.setCellRenderer(defaultCellRenderer);
      }
      else {
        column.setMinWidth(100);
        column.setMaxWidth(500);
        column.setCellRenderer(defaultCellRenderer);
      }

      column.setHeaderRenderer(headerCellRenderer);
    }
  }

  /**
   * Indexes the list directly, so pIndex must be a model index, not a view row. A negative index
   * gives null, and an index past the end throws.
   */
  public TestProfile getTestProfile(int pIndex) {
    TestProfile testProfile = null;
    if (mTestProfileList != null && pIndex >= 0) {
      testProfile = (TestProfile) mTestProfileList.get(pIndex);
    }

    return testProfile;
  }

  /**
   * Reloads the rows for pNode and carries over the old sort column and direction. The old
   * selected row comes back only when the node is unchanged, clamped to the new last row. For
   * example, with row 7 selected and 5 rows left after a deletion, row 4 is selected.
   */
  public void setNode(CWBTreeNode pNode) {
    boolean newNode = (mNode != pNode);
    mNode = pNode;
    if (mTable != null) {
      int selectedRow = mTable.getSelectedRow();
      TableSorter oldSorter = (TableSorter) mTable.getModel();
      TableSorter newSorter = createModel();
      newSorter.sortByColumn(oldSorter.getLastSortedColumn(),
                             oldSorter.getAscending());
      mTable.setSorter(newSorter);
      setColumnSizes();

      if (!newNode && selectedRow >= 0) {
        int rowCount = mTable.getRowCount();

        if (rowCount > 0) {
          if (selectedRow >= rowCount) {
            selectedRow = rowCount - 1;
          }
          mTable.setRowSelectionInterval(selectedRow, selectedRow);
        }
      }
    }

    resetActions();
  }

  /*****************************************************************************
   * Loads the test profiles and builds a sorted, read-only table model
   * holding one row per profile
   *
   *****************************************************************************/
  public TableSorter createModel() {
    try {
      retrieveTestProfiles();
    }
    catch (Exception ex) {
      Kit.handleProgramException(ex);
    }

    // Rows are filled in list order, so the sorter's model index equals the list index.
    Object[][] data = new Object[mTestProfileList.size()][sColumnNames.length];

    for (int i = 0; i < mTestProfileList.size(); i++) {
      TestProfile testProfile = (TestProfile) mTestProfileList.get(i);
      String subject = testProfile.getSubject();
      String languageName = testProfile.getLanguage();
      // The profile stores a language code, and the cell shows that language's label, or a blank
      // when the code is not found.
      Language language = LanguageComboBox.getLanguageByCode(languageName);
      String domainList = testProfile.getDomainList();

      // The ID is stored as an Integer, which selectProfile relies on when it casts. Each text
      // cell gets a leading space, which is why the validity checks trim first.
      Object[] row = {
        new Integer(testProfile.getProfileID()),
        " " + testProfile.getName(),
        " " + (language != null ? language.getLabel() : ""),
        " " + (subject != null ? subject : ""),
        " " + (domainList != null ? domainList : "")
      };

      data[i] = row;
    }

    DefaultTableModel model = new DefaultTableModel(data, sColumnNames);
    TableSorter sorter = new TableSorter(model);
    sorter.setImmutable(true);

    return sorter;
  }

  /*****************************************************************************
   * Enables/disables buttons for this panel
   *
   *****************************************************************************/
  public void resetActions() {
    // Delete is enabled only for a selected profile that DBKit reports as unused; New is always
    // enabled. It is called from the constructor, from selection changes and from setNode.
    TestProfile selectedProfile = mTable.getSelectedProfile();
    if (selectedProfile != null) {
      int profileID = selectedProfile.getProfileID();
      boolean isUsed = DBKit.isTestProfileUsed(profileID);
      mDeleteButton.setEnabled(!isUsed);
    }
    else {
      mDeleteButton.setEnabled(false);
    }

    mNewButton.setEnabled(true);
  }

  /**
   * Refresh the ArrayList mTestProfileList
   *
   */
  public void retrieveTestProfiles() {
    // With no node, the previous list is kept.
    if (mNode != null) {
      mTestProfileList = DBKit.getProfilesForFolder(mNode.getID());
    }
  }

  /**
   * Only clears the selection. If a row was selected, the table's selection listener then passes a
   * null profile to the detail panel.
   */
  private void newTestProfile() {
    mTable.clearSelection();
  }

  /**
   * Compares pProfileID with the ID column of each view row and selects the first match. Nothing
   * changes when the ID is absent.
   */
  public void selectProfile(int pProfileID) {
    int rowCount = mTable.getRowCount();
    for (int row = 0; row < rowCount; row++) {
      Integer profileID =
        (Integer) mTable.getValueAt(row, PROFILE_ID_COLUMN);
      if (profileID.intValue() == pProfileID) {
        mTable.setRowSelectionInterval(row, row);
        break;
      }
    }
  }

  /*****************************************************************************
   * Method to execute when the delete Button is pressed.  It deletes the
   * selected profiles from the database and reloads the table.
   *
   *****************************************************************************/
  private void deleteSelection() {
    // Identify the selected row(s)
    TableSorter sorter = (TableSorter) mTable.getModel();
    // Each selected view row is mapped through the sorter to the list. Profile 1 only produces a
    // warning and the loop goes on. A profile still used by test runs ends the method at once,
    // which skips the remaining rows and the final setNode reload.
    int[] selectedRows = mTable.getSelectedRows();
    int rowCount = selectedRows.length;

    for (int i = 0; i < rowCount; i++) {
      int selectedRow = selectedRows[i];
      int modelIndex = sorter.getModelIndex(selectedRow);
      TestProfile testProfile =
        (TestProfile) mTestProfileList.get(modelIndex);
      int profileID = testProfile.getProfileID();

      // profile 1 is the default test profile
      if (profileID == 1) {
        JOptionPane.showMessageDialog(this,
                                      "The default test profile cannot be deleted",
                                      "Test Profile Cannot Be Deleted",
                                      JOptionPane.WARNING_MESSAGE);
      }
      else {
        if (DBKit.isTestProfileUsed(profileID)) {
          JOptionPane.showMessageDialog(this,
                                        "Test Profile '" + testProfile.getName() +
                                        "' cannot be deleted until all Test Runs that used it have been deleted!",
                                        "Test Profile Cannot Be Deleted",
                                        JOptionPane.WARNING_MESSAGE);
          return;
        }

        // After each deletion the QuestionTablePanel, if one exists, is told through
        // setTestProfiles.
        DBKit.deleteTestProfile(profileID);

        // Let the Question Table know a Test Profile has changed
        QuestionTablePanel qtp = QuestionTablePanel.getInstance();
        if (qtp != null) {
          qtp.setTestProfiles();
        }
      }
    }

    // Reset the node
    setNode(mNode);
  }

  /**
   * Reloads the current node, keeping the sort order and the clamped selection.
   */
  public void refresh() {
    setNode(mNode);
  }

  /**
   * Colours a String cell red when isValueValid rejects it for its column, and otherwise uses the
   * table's normal or selection foreground. setColumnSizes installs it only on the language,
   * subject and domain list columns.
   */
  class ProfileTableCellRenderer
    extends DefaultTableCellRenderer {
    private Color mReadOnlyColor = new Color(220, 220, 220);

    public Component getTableCellRendererComponent(
      JTable pTable,
      Object pValue,
      boolean pIsSelected,
      boolean pHasFocus,
      int pRow, int pColumn) {
      Component renderer =
        super.getTableCellRendererComponent(pTable, pValue,
                                            pIsSelected, pHasFocus, pRow, pColumn);

      if (pValue != null && pValue instanceof String) {
        boolean validValue =
          TestProfileTablePanel.isValueValid(pColumn, (String) pValue);
        setForeground(validValue ?
                      (pIsSelected ? pTable.getSelectionForeground() :
                       pTable.getForeground()) : Color.red);
      }

      return renderer;
    }
  }
}
