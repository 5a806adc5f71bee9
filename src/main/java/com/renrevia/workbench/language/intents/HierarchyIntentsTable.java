/*
 * Lists the intents that are not yet in the given hierarchy and are allowed for its domain, sorted
 * by name, with parameter names and descriptions in the language chosen in the frame's name panel.
 * In editable mode each row also has an "Add" button cell. A model change on that cell attaches
 * the row's intent as a new child of the node selected in the frame's HierarchyTreeTable, then
 * rebuilds both tables. Text that had to fall back to the default language is prefixed with "* "
 * and painted red. Model row indices match positions in mIntentsList because both are built from
 * the same sorted list. Double-clicking opens the selected intents in their own frames.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ButtonCellEditor;
import com.renrevia.workbench.gui.ButtonCellRenderer;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.MultilineHeaderCellRenderer;
import com.renrevia.workbench.language.search.FoundItem;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class HierarchyIntentsTable extends JTable implements IHighlightRowsTable, MouseListener
{

    // column positions

    static final int INTENT_COLUMN = 0;
    static final int PARAMETERS_COLUMN = 1;
    static final int DESCRIPTION_COLUMN = 2;
    static final int ACTIONS_COLUMN = 3;
    /**
     * COLUMN_COUNT includes the Actions column; createModel sizes read-only rows with COLUMN_COUNT
     * - 1, that is 3 cells.
     */
    static final int COLUMN_COUNT = 4;
    /**
     * This label is both the value stored in every Actions cell and the string that tableChanged
     * and getToolTipText match against, so all three must agree.
     */
    static final String ADD_LABEL = "Add";
    /**
     * Fallback language for any name or description that is missing in the language selected in
     * the panel.
     */
    private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;
    // column names
    private static final Vector sColumnNameVector = new Vector();

    static {
        // Headers for read-only mode. setColumnSizes also uses this vector to count header lines
        // in both modes.
        sColumnNameVector.add("Intent");
        sColumnNameVector.add("Parameters");
        sColumnNameVector.add("Description");
    }

    /**
     * Headers for editable mode; the fourth name lines up with ACTIONS_COLUMN and with the extra
     * ADD_LABEL cell in each row.
     */
    static final Vector sEditableColumnNameVector = new Vector();

    static {
        sEditableColumnNameVector.add("Intent");
        sEditableColumnNameVector.add("Parameters");
        sEditableColumnNameVector.add("Description");
        sEditableColumnNameVector.add("Actions");
    }

    private Hierarchy mHierarchy;
    /**
     * Rebuilt by every createModel and kept in the same order as the model rows, so a model row
     * index can be used directly as a list index in tableChanged.
     */
    private List mIntentsList; // contains unused intents
    private HierarchyFrame mHierarchyFrame;
    /**
     * Read by createModel and isCellEditable; setIsEditable alone does not rebuild the model or
     * columns, so a change shows only after the next setHierarchy.
     */
    private boolean mIsEditable;
    /**
     * Row indices painted yellow by the renderer; null means no rows are highlighted.
     */
    private TIntHashSet mHighlightIndices;

    /**
     * Joins parameter names in list order with ", ". A name missing in pLanguage falls back to the
     * default language with a "* " prefix, or becomes "* <no name>". For example, parameters with
     * names "from" (present) and "to" (default only) give "from, * to". A null parameter list
     * gives "".
     */
    protected static String getIntentParameterNames(Intent pIntent, Language pLanguage) {
        List parametersList = pIntent.getParameters();

        StringBuffer paramsBuffer = new StringBuffer();

        if (parametersList != null) {
            boolean first = true;
            for (Iterator i = parametersList.iterator(); i.hasNext();) {
                Intent.Parameter parameter = (Intent.Parameter) i.next();

                // The first flag keeps a separator from being written before the first name.
                if (first == true) {
                    first = false;
                } else {
                    paramsBuffer.append(", ");
                }
                String name = parameter.getName(pLanguage);
                if (name != null) {
                    paramsBuffer.append(name);
                } else {
                    name = parameter.getName(sDefaultLanguage);
                    if (name != null) {
                        paramsBuffer.append("* ");
                        paramsBuffer.append(name);
                    } else {
                        paramsBuffer.append("* <no name>");
                    }
                }
            }
        }

        return paramsBuffer.toString();
    }

    /**
     * mHierarchyFrame must be assigned before setHierarchy, because createModel reads the language
     * from the frame's name panel. The first model is therefore built with the Actions column.
     */
    public HierarchyIntentsTable(HierarchyFrame pHierarchyFrame, Hierarchy pHierarchy) {
        mHierarchyFrame = pHierarchyFrame;
        mIsEditable = true;

        setHierarchy(pHierarchy);

        setGridColor(Color.lightGray);
        addMouseListener(this);

        // we don't want users re-ordering these columns
        getTableHeader().setReorderingAllowed(false);
    }

    /**
     * Reports the table's full preferred size, so an enclosing scroll pane asks for room for every
     * row and column instead of JTable's fixed default viewport size.
     */
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return super.getPreferredSize();
    }

    public void setIsEditable(boolean pIsEditable) {
        mIsEditable = pIsEditable;
    }

    /**
     * Only Actions cells are editable, and only in editable mode. The renderer also calls this to
     * choose between a white and a gray background.
     */
    @Override
    public boolean isCellEditable(int pRow, int pCol) {
        boolean result = false;

        if (mIsEditable) {
            switch (pCol) {
                case ACTIONS_COLUMN:
                    result = true;
                    break;
            }
        }

        return result;
    }

    /**
     * setModel makes JTable rebuild its columns from the new model, dropping custom renderers and
     * widths. setColumnSizes must therefore run after every model swap.
     */
    public void setHierarchy(Hierarchy pHierarchy) {
        mHierarchy = pHierarchy;
        setModel(createModel());
        setColumnSizes();
    }

    /**
     * With a null hierarchy this returns an empty model that still has headers. As a side effect
     * it replaces mIntentsList.
     */
    public TableModel createModel() {
        Vector dataVector = new Vector(20);

        if (mHierarchy != null) {
            // The cast assumes the frame's name panel is a HierarchyNamePanel, the type that
            // supplies getLanguage.
            Language language = ((HierarchyNamePanel) mHierarchyFrame.getNamePanel()).getLanguage();

            mIntentsList = getUnusedIntentsForHierarchy(mHierarchy);

            if (mIntentsList != null && mIntentsList.size() > 0) {
                // Sort by intent name
                Collections.sort(mIntentsList, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ((Intent) a).getName().compareTo(((Intent) b).getName());
                    }
                });

                for (Iterator i = mIntentsList.iterator(); i.hasNext();) {
                    Intent intent = (Intent) i.next();
                    // The argument is only the initial capacity; the row length comes from the
                    // adds below.
                    Vector rowVector = new Vector(mIsEditable ? COLUMN_COUNT : (COLUMN_COUNT - 1));

                    // INTENT_COLUMN, column position 0
                    UiIntent uiIntent = new UiIntent(intent);
                    // The Intent is wrapped so the row can return it later, while
                    // UiIntent.toString supplies the localized display name.
                    rowVector.add(uiIntent);

                    // PARAMETERS_COLUMN, column position 1
                    rowVector.add(getIntentParameterNames(intent, language));

                    // DESCRIPTION_COLUMN, column position 2
                    rowVector.add(getIntentDescription(intent, language));

                    // ACTIONS_COLUMN, position 3
                    if (mIsEditable) {
                        // In editable mode the Actions cell holds the label string, which the
                        // button renderer and editor set in setColumnSizes display.
                        rowVector.add(ADD_LABEL);
                    }

                    // add to data vector
                    dataVector.add(rowVector);
                }
            }
        }

        // set up column names
        Vector columnNameVector;
        // The header vector must have the same width as the rows built above, so it follows the
        // same mIsEditable test.
        if (mIsEditable) {
            columnNameVector = sEditableColumnNameVector;
        } else {
            columnNameVector = sColumnNameVector;
        }

        return new HierarchyIntentsTableModel(dataVector, columnNameVector);
    }

    /**
     * A description that is null or only whitespace in pLanguage falls back to the default
     * language with a "* " prefix. If the default is also null the result is "". An empty default
     * description gives just "* ".
     */
    protected String getIntentDescription(Intent pIntent, Language pLanguage) {
        String value = pIntent.getDescription(pLanguage);
        if (value == null || value.trim().length() == 0) {
            value = pIntent.getDescription(sDefaultLanguage);
            if (value != null) {
                value = "* " + value;
            } else {
                value = "";
            }
        }
        return value;
    }

    // gets intents not yet used in this hierarchy that are valid for its domain
    private List getUnusedIntentsForHierarchy(Hierarchy mHierarchy) {
        List intentsList = new ArrayList();
        if (null != mHierarchy) {
            try {
                Iterator intentsIterator = Execution.context().intents().getIntents();
                if (null != intentsIterator) {
                    Domain intentDomain = null;
                    Domain hierarchyDomain = null;
                    String hierachyLayer = null;
                    String intentLayer = null;

                    // cache the domain for the hierarchy.
                    hierarchyDomain = mHierarchy.getDomain();
                    hierachyLayer = "COMPANY";
                    intentLayer = "COMPANY";

                    if (null != hierarchyDomain) {
                        hierachyLayer = hierarchyDomain.getLayer();
                    }

                    while (intentsIterator.hasNext()) {
                        Intent intent = (Intent) intentsIterator.next();
                        // A null node means the intent is not yet used in this hierarchy.
                        Hierarchy.Node node = mHierarchy.find(intent);

                        if (null == node) {
                            // intent is not already in hierarchy, now check to
                            // see if it's valid in our hierarchy
                            if (null != hierarchyDomain) {
                                intentDomain = intent.getDomain();
                                if (null != intentDomain) {
                                    // Acceptance rule: the intent's layer is BASE, or the
                                    // hierarchy's layer is COMPANY, or both are INDUSTRY and the
                                    // two domains are equal. For example, an INDUSTRY hierarchy
                                    // accepts a BASE intent but rejects an INDUSTRY intent from
                                    // another domain.
                                    intentLayer = intentDomain.getLayer();
                                    // intent is at BASE layer or hierarchy is at COMPANY layer.
                                    if (intentLayer.equals("BASE") || hierachyLayer.equals("COMPANY")
                                            // intent is at INDUSTRY layer, hierarchy is at industry layer (any) and these are part of same industry.
                                            || (intentLayer.equals("INDUSTRY") && hierachyLayer.equals("INDUSTRY") && intentDomain.equals(hierarchyDomain))) {
                                        // The row, and later the child node created by
                                        // tableChanged, receive this copy rather than the
                                        // registry's own Intent object.
                                        intentsList.add(intent.copy());
                                    }
                                } else {
                                    // An intent without a domain cannot be checked, so it is left
                                    // out and only reported on standard error.
                                    System.err.println("ERROR: Intent " + intent.getName() + " has no Domain!");
                                }
                            } else {
                                // hierachy is still unassigned so we just want to look at all these intents
                                // if the hierarchy is assigned it will be over the more restricted set of assigned intents.
                                intentsList.add(intent.copy());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure is reported, and whatever was collected before it is still returned.
                Kit.handleProgramException(ex);
            }
        }

        return intentsList;
    }

    /**
     * One header renderer is shared by all columns, with its line count taken from the read-only
     * header names. Every column first gets the text renderer. The Actions column, which exists
     * only when editable, then switches to the button renderer and editor at a fixed 45 pixels.
     */
    private void setColumnSizes() {
        // create renderer for headers
        int row_count = MultilineHeaderCellRenderer.getLineCountForHeaders(sColumnNameVector);
        MultilineHeaderCellRenderer renderer = new MultilineHeaderCellRenderer(row_count);
        TableCellRenderer r = new IntentsTableCellRenderer();
        ButtonCellEditor buttonCellEditor = new ButtonCellEditor();
        ButtonCellRenderer buttonCellRenderer = new ButtonCellRenderer();

        // for each column set width if specified
        TableColumnModel tcm = getColumnModel();
        TableColumn col = null;
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            col = tcm.getColumn(i);
            col.setCellRenderer(r);
            // This 50-pixel minimum applies to every column; the Actions case below lowers it to
            // 45 for that column.
            col.setMinWidth(50);

            switch (i) {
                case INTENT_COLUMN:
                    col.setPreferredWidth(200);
                    break;
                case PARAMETERS_COLUMN:
                    col.setPreferredWidth(100);
                    break;
                case DESCRIPTION_COLUMN:
                    col.setPreferredWidth(200);
                    break;
                case ACTIONS_COLUMN:
                    col.setMinWidth(45);
                    col.setMaxWidth(45);
                    col.setCellEditor(buttonCellEditor);
                    col.setCellRenderer(buttonCellRenderer);
                    break;
            }

            col.setHeaderRenderer(renderer);
        }
    }

    /**
     * A String cell shows its own text as the tooltip, and an "Add" cell shows a usage hint
     * instead. UiIntent cells yield null. The result is passed through GUIKit.getHtmlToolTip.
     */
    @Override
    public String getToolTipText(MouseEvent pMouseEvent) {
        String toolText = null;

        // determine cell user is over
        Point point = pMouseEvent.getPoint();
        int column = columnAtPoint(point);
        int row = rowAtPoint(point);
        // columnAtPoint and rowAtPoint return -1 outside any cell, where there is no tooltip.
        if (row < 0 || column < 0) {
            return null;
        }
        Object o = getValueAt(row, column);

        if (o != null) {
            if (o instanceof String) {
                toolText = (String) o;
                if (toolText.trim().length() > 0) {
                    if (column == ACTIONS_COLUMN && toolText.equals(ADD_LABEL)) {
                        toolText = "Click to add this intent as a child to the selected tree node";
                    }
                }
            } else {
                toolText = null;
            }
        }
        return GUIKit.getHtmlToolTip(toolText);
    }

    /**
     * super keeps the view in sync first. Events for the whole table or the header, including the
     * one setModel raises during the refresh below, have a negative row or column and are ignored.
     * Only a single-cell change in the Actions column that still reads "Add" adds an intent.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);

        int iRow = -1;
        int iCol = e.getColumn();

        // only events that refer to a specific cell are handled
        if (((iRow = e.getFirstRow()) < 0) || (iCol < 0)) {
            return;
        }

        boolean refresh = false;
        String action;
        Hierarchy.Node node = null;
        UiIntent uiIntent = null;
        Intent intent = null;

        if (iRow >= 0) {
            if (iCol == ACTIONS_COLUMN) {
                action = (String) getValueAt(iRow, iCol);
                if (action != null) {
                    if (action.equals(ADD_LABEL)) {
                        // The model row must be in range of mIntentsList, since both are indexed
                        // alike.
                        if (mIntentsList == null) {
                            return;
                        } else if (iRow < 0 || iRow >= mIntentsList.size()) {
                            return;
                        }

                        try {
                            HierarchyTreeTable hierarchyTreeTable = mHierarchyFrame.getHierarchyTreeTable();

                            // A node must be selected in the tree table. Otherwise an information
                            // dialog is shown and nothing changes.
                            node = hierarchyTreeTable.getSelectedNode();

                            if (node != null) {
                                uiIntent = (UiIntent) getValueAt(iRow, INTENT_COLUMN);
                                intent = uiIntent.getIntent();
                                Hierarchy.Node newChildNode = node.newChild();
                                newChildNode.setIntent(intent);

                                // The model still has this row until the refresh below rebuilds
                                // it. The rebuild then leaves the intent out because the hierarchy
                                // now contains it.
                                mIntentsList.remove(iRow);

                                refresh = true;
                            } else {
                                String message = Resources.get("HIER_SELECT_NODE_TO_ADD_MSG");
                                String title = Resources.get("HIER_NO_NODE_SELECTED_TITLE");

                                JOptionPane.showMessageDialog(mHierarchyFrame, message, title, JOptionPane.INFORMATION_MESSAGE);
                            }
                        } catch (Exception ex) {
                            Kit.handleProgramException(ex);
                        }
                    }
                }
            }
        }

        // Rebuilds this table and the tree table, restores the tree's selected row, then reselects
        // the same row index here, clamped to the last row. For example, adding the last of 5 rows
        // (index 4) leaves 4 rows, so row 3 is selected.
        if (refresh) {
            setHierarchy(mHierarchy);

            HierarchyTreeTable hierarchyTreeTable = mHierarchyFrame.getHierarchyTreeTable();

            // The tree's selected row is read before the tree table is given the hierarchy again,
            // and reapplied afterwards.
            int selectedRow = hierarchyTreeTable.getSelectedRow();

            hierarchyTreeTable.setHierarchy(mHierarchy);

            if (selectedRow >= 0) {
                hierarchyTreeTable.setRowSelectionInterval(selectedRow, selectedRow);
            }

            // select the row (before this, all data has been refreshed)
            int rowCount = mIntentsList.size();
            if (rowCount > 0) {
                if (iRow >= rowCount) {
                    iRow = rowCount - 1;
                }

                setRowSelectionInterval(iRow, iRow);
            } else {
                clearSelection();
            }
        }
    }

    @Override
    public void setHighlightRows(TIntHashSet pRowIndices) {
        // The set is kept by reference and no repaint is requested here.
        mHighlightIndices = pRowIndices;
    }

    @Override
    public boolean shouldHighlightRow(int pRow) {
        return (mHighlightIndices != null && mHighlightIndices.contains(pRow));
    }

    /**
     * Every column, including the one holding UiIntent objects, reports String.class.
     */
    class HierarchyIntentsTableModel extends DefaultTableModel {

        public HierarchyIntentsTableModel(Vector pDataVector, Vector pColumnVector) {
            super(pDataVector, pColumnVector);
        }

        @Override
        public Class getColumnClass(int pColumn) {
            Class theClass = null;

            theClass = String.class;

            return theClass;
        }
    }

    /**
     * Selected cells keep the selection background. Other cells are yellow when highlighted,
     * otherwise white if editable or gray if read-only. Text starting with "*" is red, and that
     * wins over the selection foreground.
     */
    class IntentsTableCellRenderer extends DefaultTableCellRenderer {
        private Color mReadOnlyColor = new Color(220, 220, 220);

        public IntentsTableCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) {
            Component comp = super.getTableCellRendererComponent(pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);

            // align numbers to the right, all others to the left.
            setHorizontalAlignment((pValue instanceof Integer) ? SwingConstants.RIGHT : SwingConstants.LEFT);

            // if the cell is not selected then highlight it if necessary
            // if it's editable - white; if not - some kind of gray
            if (!pIsSelected) {
                if (shouldHighlightRow(pRow)) {
                    this.setBackground(Color.yellow);
                } else {
                    boolean editable = isCellEditable(pRow, pColumn);
                    setBackground(editable ? Color.white : mReadOnlyColor);
                }
            }

            // if the text contains a '*' character at the start then it was copied
            // from a different language - we'll render it as red as a warning
            String label = pValue.toString();
            boolean looksValid = !label.startsWith("*");

            setForeground(!looksValid ? Color.red : pIsSelected ? pTable.getSelectionForeground() : pTable.getForeground());

            return comp;
        }
    }

    /**
     * The display name is looked up in the panel's current language each time the cell is painted.
     * Parameters and descriptions are fixed strings captured when the model was built.
     */
    class UiIntent
    {
        private Intent mIntent;

        public UiIntent(Intent pIntent) {
            mIntent = pIntent;
        }

        protected Intent getIntent()
        {
            return mIntent;
        }

        @Override
        public String toString() {
            // get some intent values
            String value = "UNKNOWN";
            try {
                // get the name
                HierarchyNamePanel namePanel = (HierarchyNamePanel) mHierarchyFrame.getNamePanel();
                value = mIntent.getDisplayName(namePanel.getLanguage());
                if (value == null || value.length() == 0) {
                    value = "* " + mIntent.getDisplayName(sDefaultLanguage);
                }
            } catch (Exception ex) {
                // On failure the value stays at the last one assigned, initially "UNKNOWN".
                Kit.handleProgramException(ex);
            }

            return value;
        }
    }

    /**
     * A double-click opens a frame for the intent of every selected row, not only the row that was
     * clicked.
     */
    @Override
    public void mouseClicked(MouseEvent pMouseEvent) {
        try {
            if (pMouseEvent.getClickCount() == 2) {
                int[] selectedRows = getSelectedRows();
                if (selectedRows != null) {
                    for (int i = 0; i < selectedRows.length; i++) {
                        int iRow = selectedRows[i];
                        Object o = getValueAt(iRow, INTENT_COLUMN);
                        if (o != null && o instanceof UiIntent) {
                            // get selected intent
                            UiIntent uiIntent = (UiIntent) o;
                            Intent intent = uiIntent.getIntent();
                            if (null != intent) {
                                // display the intent in a frame
                                FoundItem fi = new FoundItem(intent);
                                fi.createFrame();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    @Override
    public void mouseReleased(MouseEvent pMouseEvent) {
    }

    @Override
    public void mousePressed(MouseEvent pMouseEvent) {
    }

    @Override
    public void mouseEntered(MouseEvent pMouseEvent) {
    }

    @Override
    public void mouseExited(MouseEvent pMouseEvent) {
    }

}
