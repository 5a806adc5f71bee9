/*
 * Shows an intent hierarchy as a Swing tree table whose rows wrap hierarchy nodes in UiNode, with
 * HierarchyTreeTableModel reading each column from the node's first intent. Cell edits reach
 * setValueAt, which forwards to tableChanged; that method sets scores, creates intents or
 * sub-intents, or deletes nodes. After a structural change it rebuilds the model through
 * setHierarchy and refreshes the frame's intents table. Drag and drop works in two steps:
 * dragGestureRecognized stores the selected UiNode in mDraggedNode, and drop resolves the target
 * row and calls tryToMove to reorder siblings or reparent the node. Both cell renderers read the
 * same highlight row set supplied through setHighlightRows.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.infra.Execution;
import com.renrevia.swingx.sun.AbstractTreeTableModel;
import com.renrevia.swingx.sun.JTreeTable;
import com.renrevia.swingx.sun.TreeTableModel;
import com.renrevia.swingx.sun.TreeTableModelAdapter;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IHighlightRowsTable;
import com.renrevia.workbench.gui.MultiButtonCellEditor;
import com.renrevia.workbench.gui.MultiButtonCellRenderer;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.INamePanel;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.language.search.FoundItem;
import com.renrevia.workbench.util.PositiveInteger;

import gnu.trove.TIntHashSet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Stack;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Acts as the tree table itself and as its own mouse listener, drag gesture listener and drop
 * target listener, so all gesture handling runs against the same fields.
 */
public class HierarchyTreeTable extends JTreeTable implements
        IHighlightRowsTable, 
                                                MouseListener,
                                                DragGestureListener,
                                                DropTargetListener
{

    /**
     * Model column indices, compared directly against view indices in isCellEditable and
     * getToolTipText; that comparison holds only because column reordering is switched off in the
     * constructor.
     */
    static final int INTENT_COLUMN = 0;
    static final int SCORE_COLUMN = 1;
    static final int PARAMETERS_COLUMN = 2;
    static final int DESCRIPTION_COLUMN = 3;
    static final int ACTIONS_COLUMN = 4;
    static final int COLUMN_COUNT = 5;
    /**
     * Score stored when an edited value is not a PositiveInteger; getValueAt shows any negative
     * score as an empty cell.
     */
    static final int NO_SCORE = -1;

    static final String NEW_CHILD_LABEL = "New Child";
    static final String NEW_LABEL = "New";
    static final String DELETE_LABEL = "Delete";
    /**
     * Actions value for a non-root node that has an intent; getToolTipText compares against this
     * whole string, while tableChanged acts only on the three single labels.
     */
    static final String NEW_DELETE_LABEL = "New Child,Delete";

    /**
     * Fallback language for names and descriptions missing in the panel's language; text taken
     * from it gets a "* " prefix, which the renderers paint red.
     */
    private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;


    /**
     * Same hierarchy the model wraps; tableChanged and tryToMove mutate it in place and then
     * rebuild the model from it.
     */
    private Hierarchy mHierarchy;
    private HierarchyFrame mHierarchyFrame;
    /**
     * When false, only the intent column stays editable, so scores and actions cannot change.
     */
    private boolean mIsEditable;
    private DragSource mDragSource;
    private TIntHashSet mHighlightIndices;
    /**
     * Set when a drag starts and read by drop, because the move uses this node rather than the
     * transferable's text.
     */
    private UiNode mDraggedNode;

    public HierarchyTreeTable(HierarchyFrame pHierarchyFrame,
                              Hierarchy      pHierarchy)
    {
        mHierarchyFrame = pHierarchyFrame;
        mIsEditable = true;
        mDragSource = new TreeDragSource();
        setGridColor(Color.lightGray);
        
        // Builds the model, column settings and tree renderer before listeners and drag support
        // are attached.
        setHierarchy(pHierarchy);
        addMouseListener(this);
        setDoubleClickEnabled(false);
        setBackground(new Color(220, 220, 220));
        // Column reordering would make view indices differ from the model-index constants used
        // throughout this class.
        getTableHeader().setReorderingAllowed(false);
        DragGestureRecognizer dgr = mDragSource.createDefaultDragGestureRecognizer (
            this,                  // component where drag originates
            getPermissibleActions(), // actions
            this);                 // drag gesture listener
        dgr.setSourceActions(dgr.getSourceActions() & ~4);
        // Registers this table as a drop target for move actions only, with this object handling
        // the drop events.
        new DropTarget(this, DnDConstants.ACTION_MOVE, this);
    }

    public void setIsEditable(boolean pIsEditable)
    {
        mIsEditable = pIsEditable;
    }
    
    /**
     * Also decides the white or grey background chosen by HierarchyTableCellRenderer; the
     * parameters and description columns are never editable.
     */
    public boolean isCellEditable(int pRow, int pCol)
    {
        // root node score is "not editable", all other
        // cells in the score column are editable, as are intent name and actions
        // The intent column stays editable in a read-only table too: its editor only passes
        // clicks on to the tree, which expands and collapses the nodes.
        if (pCol == SCORE_COLUMN && pRow == 0) return false;
        else
return (pCol == INTENT_COLUMN || (mIsEditable && (pCol == SCORE_COLUMN || pCol == ACTIONS_COLUMN)));
    }
    
    /**
     * Also serves as the refresh after every edit or move: a fresh model is built and the column
     * settings and tree renderer are applied again afterwards, since the new model's columns
     * replace the old ones.
     */
    public void setHierarchy(Hierarchy pHierarchy)
    {
        mHierarchy = pHierarchy;
        setModel(new HierarchyTreeTableModel(mHierarchy));
        setColumnSizes();
        

        setTreeCellRenderer(new HierarchyTreeCellRenderer());
        expandAll();
    }

    public Hierarchy getHierarchy()
    {
        return(mHierarchy);
    }
    
    /**
     * Applies widths, renderers and editors to each column by index; the intent column keeps its
     * tree renderer, and one renderer instance is shared by the score, parameters and description
     * columns.
     */
    private void setColumnSizes()
    {   
        // The following are for the other cells, using formatting for 
        //cells that contain numbers and colors for cells that 
        //contain values that we have to warn the user about
        TableCellRenderer defRend = new HierarchyTableCellRenderer(); // Table specific
        MultiButtonCellEditor mbce = new MultiButtonCellEditor();
        MultiButtonCellRenderer mbcr = new MultiButtonCellRenderer();
                 
        TableColumnModel colModel = getColumnModel();         
        TableColumn column = null;
        int columnMax = colModel.getColumnCount();

        for (int i = 0; i < columnMax; i++)
        {
            column = colModel.getColumn(i);
            //
            // The global min width for any column is 50.
            //
            column.setMinWidth(50);
            
            if (i == INTENT_COLUMN) 
            {
                column.setMinWidth(70);
                column.setPreferredWidth(200);
            } 
            else if (i == SCORE_COLUMN) 
            {
                column.setCellRenderer(defRend);
                // The preferred width of 40 is below this minimum of 50, so Swing clamps the score
                // column to 50.
                column.setMinWidth(50);
                column.setPreferredWidth(40);               
                
            } 
            else if (i == PARAMETERS_COLUMN) 
            {
                column.setMinWidth(60);
                column.setCellRenderer(defRend);
                column.setPreferredWidth(100);
            } 
            else if (i == DESCRIPTION_COLUMN) 
            {        
                column.setPreferredWidth(200);             
                column.setCellRenderer(defRend);
            } 
            else if (i == ACTIONS_COLUMN) 
            {
                // Equal minimum and maximum widths fix the actions column at 90 pixels.
                column.setMinWidth(90);
                column.setMaxWidth(90);
                column.setCellEditor(mbce);
                column.setCellRenderer(mbcr);
            }
        }
    }

    /**
     * Builds HTML-style tooltip text per cell: a fixed hint for the score column, help text for
     * action labels, and the cell's own string for other text columns. Rows and columns outside
     * any cell return null before the model is read.
     */
    public String getToolTipText(MouseEvent pMouseEvent)
    {
        String toolTip = null;
        Point mouseLocation = pMouseEvent.getPoint();
        
        int column = columnAtPoint(mouseLocation);
        int row = rowAtPoint(mouseLocation);
        int lastRow = getRowCount() - 1;
        // Outside any cell row or column is -1, and there is no tooltip.
        if (row < 0 || column < 0)
        {
            return(null);
        }
        Object cellValue = getValueAt(row, column);
        String stringValue = null;
        
        // Applies to every score row, including row 0, whose score is not editable.
        if (column == SCORE_COLUMN) 
        {
            stringValue = "Enter a positive integer.  Responses assigned to intents with<br>" +
                    "&nbsp;&nbsp;higher scores are displayed before those with lower scores.";
        }

        else if (cellValue != null && row < lastRow && cellValue instanceof String) 
        {
            stringValue = (String) cellValue;
            if (stringValue.trim().length() > 0 && column == ACTIONS_COLUMN) 
            {
                if (stringValue.equals(NEW_LABEL))
                {
                    stringValue = "Click to add a intent for the selected language to this node";
                }
                else if (stringValue.equals(NEW_CHILD_LABEL))
                {
                    stringValue = "Click to add a subintent to this intent";
                }
                else if (stringValue.equals(DELETE_LABEL))
                {
                    stringValue = "Click to delete this intent from the hierarchy";
                }
                else if (stringValue.equals(NEW_DELETE_LABEL))
                {
                    // For a non-root node with an intent, the combined label yields a two-line
                    // hint covering both buttons.
                    stringValue = "Click " + NEW_CHILD_LABEL + " to add a new subintent<br>&nbsp;&nbsp;" +
                                "Click " + DELETE_LABEL + " to delete this intent from the hierarchy";
                }
            }
        }
        return(GUIKit.getHtmlToolTip(stringValue));
    }

    /**
     * Maps the selected table row back to its UiNode through the tree-table adapter and unwraps
     * it; returns null when no row is selected.
     */
    public Hierarchy.Node getSelectedNode()
    {
        Hierarchy.Node selectedNode = null;
        int selectedRow = getSelectedRow();
        if (selectedRow >= 0)
        {
            UiNode uiNode = (UiNode)((TreeTableModelAdapter)getModel()).nodeForRow(selectedRow);
            selectedNode = uiNode.getNode();
        }
        return(selectedNode);
    }

    /**
     * Builds a TreePath by walking from the node up to the root and pushing fresh UiNode wrappers.
     * These match the model's own wrappers because UiNode equality follows the wrapped node. For
     * example, C under B under root A pushes C, B, A, and popping gives the path [A, B, C].
     */
    public void setSelectedNode(Hierarchy.Node pNode)
    {
        if (pNode != null)
        {
            try
            {
                Stack nodeStack = new Stack();
                do
                {
                    nodeStack.push(new UiNode(pNode));
                    pNode = pNode.getParent();
                }
                while (pNode != null);
                
                int nodeCount = nodeStack.size();
                Object[] pathNodes = new Object[nodeCount];
                for (int i=0; i<nodeCount; i++)
                {
                    pathNodes[i] = nodeStack.pop();
                }
                TreePath treePath = new TreePath(pathNodes);
                JTree tree = getTree();
                tree.setSelectionPath(treePath);
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
    }

    /**
     * Returns null when nothing is selected or when the row's node has no intent, because the
     * model then returns "" for the intent column.
     */
    public Intent getSelectedIntent()
    {
        Intent selectedIntent = null;
        int selectedRow = getSelectedRow();
        if (selectedRow >= 0)
        {
            Object cellValue = getValueAt(selectedRow, INTENT_COLUMN); 
            if (cellValue instanceof Intent)
            {
                selectedIntent = (Intent)getValueAt(selectedRow, INTENT_COLUMN);
            }
        }
        return(selectedIntent);
    }
    
    /**
     * Receives every cell edit from the model. A score edit changes the node in place without a
     * rebuild. Action labels create an intent for the node, add a child, or remove the node from
     * its parent. Only those structural changes set tableChanged, which triggers a rebuild of this
     * table and of the intents table.
     */
    public void tableChanged(TreeTableModel pModel, Object pValue, Object pNode, int pColumn)
    {
        boolean tableChanged = false;

        if (pColumn == SCORE_COLUMN)
        {
            if (pValue instanceof PositiveInteger) 
            {
                PositiveInteger score = (PositiveInteger)pValue;

                if (pNode instanceof UiNode)
                {
                    Hierarchy.Node node = ((UiNode)pNode).getNode();
                    node.setScore(score.intValue());
                }
            } 
            else // invalid score
            {
                // Any value that did not arrive as a PositiveInteger clears the score to NO_SCORE,
                // which then displays as an empty cell.
                if (pNode instanceof UiNode)
                {
                    Hierarchy.Node node = ((UiNode)pNode).getNode();
                    node.setScore(NO_SCORE);
                }
            }
        }
        else if (pColumn == ACTIONS_COLUMN)
        {
            // For the actions column the value is the label string of the clicked button; any
            // string other than the three single labels does nothing.
            String actionName = (String)pValue;
            if (actionName != null)
            {
                if (actionName.equals(NEW_LABEL))
                {          
                    if (pNode instanceof UiNode &&
                        createIntentForNode((UiNode)pNode))
                    {
                        tableChanged = true;
                    }                    
                }
                else if (actionName.equals(NEW_CHILD_LABEL))
                {
                    if (pNode instanceof UiNode &&
                        createSubintentForParent((UiNode)pNode))
                    {
                        tableChanged = true;
                    }
                }
                else if (actionName.equals(DELETE_LABEL))
                {
                    // delete by removing the node from its parent
                    Object cellValue = pModel.getValueAt(pNode, INTENT_COLUMN); 
                    if (cellValue instanceof Intent)
                    {
                        Intent selectedIntent = (Intent)pModel.getValueAt(pNode, INTENT_COLUMN); 
                        // The node is looked up again by intent name in mHierarchy instead of
                        // being taken from pNode.
                        Hierarchy.Node selectedNode = mHierarchy.find(selectedIntent.getName());
                        if (selectedNode != null)
                        {
                            try
                            {
                                Hierarchy.Node parentNode = selectedNode.getParent();
                                // The root has no parent, so it cannot be deleted this way; the
                                // model also offers it only New Child.
                                if (parentNode != null)
                                {
                                    parentNode.removeChild(selectedNode);
                                    tableChanged = true;
                                }
                            }
                            catch (Exception ex)
                            {
                                Kit.handleProgramException(ex);
                            }
                        }
                    }
                }
            }
        }

        // Both views are rebuilt because they show the same hierarchy and the structure has
        // changed.
        if (tableChanged)
        {
            setHierarchy(mHierarchy);
            HierarchyIntentsTable hit = mHierarchyFrame.getHierarchyIntentsTable();
            hit.setHierarchy(mHierarchy);
        }
    }

    /**
     * Prompts for a name, trims it, and does nothing on cancel or blank input. It refuses a name
     * that already exists, and otherwise creates the intent in the name panel's domain, enables
     * and saves it, attaches it to the node and opens its frame. Returns true only when the intent
     * was attached; an exception is reported and yields false.
     */
    private boolean createIntentForNode(UiNode pUiNode)
    {
        boolean intentCreated = false;

        try
        {
            String intentName = JOptionPane.showInputDialog(mHierarchyFrame,
                                Resources.get("HIER_ENTER_NEW_INTENT_NAME_MSG"),
                                Resources.get("HIER_ENTER_NEW_INTENT_NAME_TITLE"),
                                JOptionPane.QUESTION_MESSAGE);
                                
            if (intentName != null)
            {
                intentName = intentName.trim();
                if (intentName.length() > 0)
                {
                    // The existence check by name comes first, so an existing intent is never
                    // overwritten; the user gets a warning instead.
                    Intent newIntent = (Intent)DictionaryUtilities.getObjectByName("RULE/INTENT", intentName);
                    if (newIntent == null)
                    {
                        INamePanel namePanel = mHierarchyFrame.getNamePanel();
                        Domain domain = namePanel.getDomain();
                        
                        newIntent = (Intent)Execution.context().domainDataService().create("RULE/INTENT", domain, intentName);
                        if (newIntent != null)
                        {
                            newIntent.setEnabled(true);
                            newIntent.save();
                            // The intent is attached only after it has been saved.
                            pUiNode.getNode().setIntent(newIntent);
                            IntentFrame.createFrame(newIntent);
                            intentCreated = true;
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(mHierarchyFrame,
                                 Resources.get("HIER_INTENT_EXISTS_MSG",
                                 new String[] { intentName }),
                                 Resources.get("HIER_INTENT_EXISTS_TITLE"),
                                 JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        return(intentCreated);
    }
    
    /**
     * Follows the same prompt, duplicate check and creation steps as createIntentForNode, but
     * attaches the new intent to a child created with newChild instead of to the node itself. The
     * intent is saved before the child exists, so an exception from newChild or setIntent leaves a
     * saved intent with no node and returns false.
     */
    private boolean createSubintentForParent(UiNode pParentUiNode)
    {
        boolean subintentCreated = false;

        try
        {
            String intentName = JOptionPane.showInputDialog(mHierarchyFrame,
                                Resources.get("HIER_ENTER_NEW_INTENT_NAME_MSG"),
                                Resources.get("HIER_ENTER_NEW_INTENT_NAME_TITLE"),
                                JOptionPane.QUESTION_MESSAGE);
                                
            if (intentName != null)
            {
                intentName = intentName.trim();
                if (intentName.length() > 0)
                {
                    Intent newIntent = (Intent)DictionaryUtilities.getObjectByName("RULE/INTENT", intentName);
                    if (newIntent == null)
                    {
                        INamePanel namePanel = mHierarchyFrame.getNamePanel();
                        Domain domain = namePanel.getDomain();
                        newIntent = (Intent)Execution.context().domainDataService().create("RULE/INTENT", domain, intentName);
                        if (newIntent != null)
                        {
                            newIntent.setEnabled(true);
                            newIntent.save();

                            Hierarchy.Node parentNode = pParentUiNode.getNode();
                            Hierarchy.Node newChildNode = parentNode.newChild();
                            newChildNode.setIntent(newIntent);
                            IntentFrame.createFrame(newIntent);
                            subintentCreated = true;
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(mHierarchyFrame,
                                 Resources.get("HIER_INTENT_EXISTS_MSG",
                                 new String[] { intentName }),
                                 Resources.get("HIER_INTENT_EXISTS_TITLE"),
                                 JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        return(subintentCreated);
    }
        
        
    /**
     * Renders the score, parameters and description columns. It uses the outer table's highlight
     * set and editability to pick the background, and turns text red when it starts with "*".
     */
    class HierarchyTableCellRenderer extends DefaultTableCellRenderer
    {
        private Color mReadOnlyColor = new Color(220, 220, 220);
        
        public Component getTableCellRendererComponent(    
                        JTable    pTable,              // table
                        Object    pValue,              // value to assign to cell
                        boolean   pIsSelected,         // is selected?
                        boolean   pHasFocus,           // has focus?
                        int       pRow,                // row of cell
                        int       pColumn)             // column of cell
        {
            Component renderer = super.getTableCellRendererComponent(
                    pTable, pValue, pIsSelected, pHasFocus, pRow, pColumn);
            
            // Only the score column yields Integer values, so scores are right-aligned and all
            // other text is left-aligned.
            setHorizontalAlignment( pValue instanceof Integer ? SwingConstants.RIGHT : SwingConstants.LEFT);

            // Selected cells keep the selection background set by the superclass call; otherwise
            // highlighted rows are yellow, editable cells white, and read-only cells grey to match
            // the table background.
            if (!pIsSelected)
            {
                if (shouldHighlightRow(pRow))
                {
                    setBackground(Color.yellow);
                }
                else
                {
                    boolean cellIsEditable = isCellEditable(pRow, pColumn);
                    setBackground(cellIsEditable ? Color.white : mReadOnlyColor);
                }
            }

            String cellText = pValue.toString();
            // Fallback descriptions start with "* ", but only the first character is tested, so
            // any text beginning with "*" is shown red.
            boolean validValue = (cellText.startsWith("*") ? false : true);
            setForeground(validValue ? (pIsSelected ? pTable.getSelectionForeground() : pTable.getForeground()) : Color.red);

            
            return(renderer);
        }
    }
    
    /**
     * Draws the tree column with leaf, open-folder or closed-folder icons, a fixed dark-blue
     * selection, yellow highlighting, and red text for labels that start with "* ".
     */
    public class HierarchyTreeCellRenderer extends DefaultTreeCellRenderer
    {
        /**
          * Creates a new instance of HierarchyTreeCellRenderer
          */
        public HierarchyTreeCellRenderer()
        {
        }       
        
        public Component getTreeCellRendererComponent
		(JTree    pTree,         // tree
		 Object   pValue,        // Value
		 boolean   pSelected,    // is Selected
		 boolean   pExpanded,    // is Expanded
		 boolean   pLeaf,        // is Leaf
		 int       pRow,         // row
		 boolean   pHasFocus)    // has Focus
	{	
            String cellText;
            // Without opacity the label does not fill its background, so the colours set below
            // would not show.
            setOpaque(true);
            
            if (pLeaf) setIcon(GUIKit.icon("INTENT_SMALL"));           
            else if (pExpanded) setIcon(GUIKit.icon("INTENT_FOLDER_OPEN_SMALL"));             
            else setIcon(GUIKit.icon("INTENT_FOLDER_SMALL"));             
            
            if(pSelected)
            {
                Color bg_selection = new Color(10,36,106);
                setBackground(bg_selection);
                setForeground(Color.white);
            }
            else
            {
                // Uses the same row index set as the table renderer, so a highlighted row is
                // yellow across all its columns.
                if (shouldHighlightRow(pRow))
                {
                    setBackground(Color.yellow);
                }
                else
                {
                    setBackground( getBackgroundNonSelectionColor() );
                }

                setForeground(getTextNonSelectionColor());
            }

            // pValue is a UiNode, so its toString supplies the intent label shown in the tree.
            cellText = pValue.toString();
            setText(cellText);
            if (cellText.startsWith("* "))
            {
                setForeground(Color.red);
            }
            return this;
	}
    }
    
    /**
     * List item linked to an Hierarchy Node
     */
    class UiNode
    {
        private Hierarchy.Node mNode;
        
        public UiNode(Hierarchy.Node pNode)
        {
            mNode = pNode;
        } 

        protected Hierarchy.Node getNode()
        {
            return(mNode);
        }
        
        /**
         * Returns the parent as a Hierarchy.Node, not a wrapper; it is null for the root and also
         * when getParent throws.
         */
        public Hierarchy.Node getParent()
        {
            Hierarchy.Node parent = null;
            try
            {
                parent = mNode.getParent();
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
            return(parent);
        }
        
        public boolean equals(Object pObj)
        {
            // Equality depends only on the wrapped node, so the new wrappers made on each getChild
            // call still compare equal. hashCode also follows the wrapped node, so UiNodes work
            // as hash keys.
            return(pObj instanceof UiNode ? mNode.equals(((UiNode)pObj).getNode()) : false);
        }
        
        public int hashCode()
        {
            // getChild can wrap a null node when the index is out of range, so a null node hashes
            // to 0.
            return(mNode != null ? mNode.hashCode() : 0);
        }
        
        /**
         * Walks up from this node's parent and returns true when pNode's node appears on that
         * chain. A node is not its own ancestor: for C under B under A, C.isNodeAncestor(A) is
         * true and C.isNodeAncestor(C) is false.
         */
        public boolean isNodeAncestor(UiNode pNode)
        {
            boolean isAncestor = false;
            
            if (pNode != null)
            {
                try
                {
                    Hierarchy.Node testNode = pNode.getNode();
                    Hierarchy.Node parentNode = mNode.getParent();
                    while (parentNode != null)
                    {
                        if (parentNode.equals(testNode))
                        {
                            isAncestor = true;
                            break;
                        }
                        else
                        {
                            parentNode = parentNode.getParent();
                        }
                    }
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
            return(isAncestor);
        }
        
        /**
         * Builds the tree label from the node's first intent. It uses the display name in the
         * panel's language, falling back to "* " plus the default-language name, or "* intent not
         * found; name = " plus the stored intent name when the node has no intent. For example, a
         * name blank in the selected language but "Greeting" in the default gives "* Greeting".
         * Returns null if an exception is reported.
         */
        public String toString()
        {
            String nodeName = null;
            
            try
            {
                HierarchyNamePanel namePanel = (HierarchyNamePanel)mHierarchyFrame.getNamePanel();
                Language lang = namePanel.getLanguage();
                List intents = mNode.getIntents(true);
                Intent nodeIntent = null;
                if (intents != null && intents.size() != 0) 
                {
                    nodeIntent = (Intent)intents.get(0);
                }
                if (nodeIntent != null)
                {
                    nodeName = nodeIntent.getDisplayName(namePanel.getLanguage());
                    if (nodeName == null || nodeName.trim().length() == 0)
                    {
                        nodeName = "* " + nodeIntent.getDisplayName(sDefaultLanguage);
                    }
                }
                else
                {
                    nodeName = "* intent not found; name = " + mNode.getIntentName();
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
            return(nodeName);
        }    
    }
    
    /**
     * Model is a tree having intents as nodes
     */
    class HierarchyTreeTableModel extends AbstractTreeTableModel 
    {
        private Hierarchy mHierarchy;

        public HierarchyTreeTableModel(Hierarchy pHierarchy)
        {
            // The root wrapper must be built from the parameter, because the superclass
            // constructor runs before the field is set.
            super(new UiNode(pHierarchy.getRoot()));
            mHierarchy = pHierarchy;
        }

        public String getColumnName(int pColumn)
        {
            switch (pColumn)
            {
                case INTENT_COLUMN:
                    return("Intent");
                case SCORE_COLUMN:
                    return("Score");
                case PARAMETERS_COLUMN:
                    return("Parameters");
                case DESCRIPTION_COLUMN:
                    return("Description");
                case ACTIONS_COLUMN:
                    return("Actions");
                default:
                    return("Unknown");
            }
        }

        /**
         * TreeTableModel.class marks the column the tree occupies; for the other columns, JTable
         * picks its default renderer and editor by the class returned here.
         */
        public Class getColumnClass(int pColumn) 
        {
            Class columnClass = null;
            if (pColumn == INTENT_COLUMN) 
            {
                columnClass = TreeTableModel.class;
            }
            else if (pColumn == SCORE_COLUMN)
            {
                columnClass = PositiveInteger.class;
            }
            else 
            {
                columnClass = String.class;
            }
            return(columnClass);
        }

        /**
         * For a node with an intent, each column is filled from that intent. For a node without
         * one, only the actions column has a value (New, or New Child for the root), so the user
         * can attach an intent. Every other cell, and every failure, yields "".
         */
        public Object getValueAt( Object pNode, int pColumn )
        {
        Object value = "";
        if (pNode != null && pNode instanceof UiNode)
        {
            try
            {
                Hierarchy.Node node = ((UiNode)pNode).getNode();
                List intentList = node.getIntents(true);
                Intent nodeIntent = (Intent)(intentList != null && intentList.size() > 0 ? intentList.get(0) : null);
                if (nodeIntent != null)
                {
                    switch (pColumn)
                    {
                        case INTENT_COLUMN:
                            value = nodeIntent;
                            break;
                        case SCORE_COLUMN:
                            int score = node.getScore();
                            // Negative scores, including NO_SCORE, display as an empty string
                            // rather than a number.
                            value = (score >= 0 ? (Object)new Integer(score) : (Object)"");
                            break;
                        case PARAMETERS_COLUMN:
                            Language language = ((HierarchyNamePanel)mHierarchyFrame.getNamePanel()).getLanguage();
                            value = HierarchyIntentsTable.getIntentParameterNames(nodeIntent, language);
                            break;
                        case DESCRIPTION_COLUMN:
                            HierarchyNamePanel namePanel = (HierarchyNamePanel)mHierarchyFrame.getNamePanel();
                            language = namePanel.getLanguage();
                            String description = nodeIntent.getDescription(language);
                            // A blank description in the panel's language falls back to the
                            // default language with a "* " prefix; for example, "Say hello" there
                            // becomes "* Say hello", and no description in either language gives
                            // "".
                            if (description == null || description.trim().length() == 0)
                            {
                                description = nodeIntent.getDescription(sDefaultLanguage);
                                if (description != null)
                                {
                                    description = "* " + description;
                                }
                                else
                                {
                                    description = "";
                                }
                            }
                            value = description;
                            break;
                        case ACTIONS_COLUMN:
                            // The root has no parent and cannot be deleted, so it only offers New
                            // Child.
                            value = (node.getParent() != null ? NEW_DELETE_LABEL : NEW_CHILD_LABEL);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    switch (pColumn)
                    {
                        case ACTIONS_COLUMN:
                            value = (node.getParent() != null ? NEW_LABEL : NEW_CHILD_LABEL);
                            break;
                        default:
                            break;
                    }
                }
            }                    
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        return(value);
    }

        public int getColumnCount()
        {
            return(COLUMN_COUNT);
        }
    
        /**
         * Wrap the child at the given index in a model node.
         */
        public Object getChild( Object pParent, int pIndex )
        {
            Hierarchy.Node child = null;
            if (pParent != null && pParent instanceof UiNode) 
            {
                try
                {
                    Hierarchy.Node node = ((UiNode)pParent).getNode();
                    List children = node.getChildren();
                    if (children != null && children.size() > pIndex)
                    {
                        child = (Hierarchy.Node)children.get(pIndex);
                    }
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
            return(new UiNode(child));
        }

        /**
         * Return the count of children of a specified parent.
         */
        public int getChildCount( Object pNode ) 
        {
            int childCount = 0;
            if (pNode != null && pNode instanceof UiNode)
            {
                try
                {
                    Hierarchy.Node node = ((UiNode)pNode).getNode();
                    List children = node.getChildren();
                    childCount = (children != null ? children.size() : 0);
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
            return(childCount);
        }

        /**
         * Routes every edit to the outer table's tableChanged, passing this model so the delete
         * action can read the node's intent through it.
         */
        public void setValueAt(Object pValue, Object pNode, int pColumn)
        {
            tableChanged(this, pValue, pNode, pColumn);
        }
    }

    /**
     * Returns a transfer set holding the selected row's intent as one FoundItem, or null when the
     * selected row has no intent.
     */
    public TransferSet getSelectedNodes()
    {
        TransferSet set = null;
        Intent selectedIntent = getSelectedIntent();
        if (selectedIntent != null)
        {
            set = new TransferSet();
            set.add(new FoundItem(selectedIntent));
        }
        return(set);
    }

    public DataFlavor getDataFlavor()
    {
        return(TransferSet.TRANSFERSET_FLAVOR);
    }


    /**
     * Used as the action set for the drag gesture recognizer built in the constructor.
     */
    public int getPermissibleActions()
    {
        return(DnDConstants.ACTION_MOVE);
    }


    /**
     * Moves a node in the hierarchy. When the source and target share a parent, the source is
     * reinserted among its siblings; otherwise the source is removed from its parent and added to
     * the target node's children. Returns true only when the move completed, and then rebuilds
     * both views.
     */
    public boolean tryToMove(UiNode pSourceNode, UiNode pTargetNode)
    {
        // Dropping a node onto itself, or with either node missing, changes nothing.
        if (pSourceNode == null || pTargetNode == null || pSourceNode.equals(pTargetNode)) return false;
        
        // Refuses a target that lies inside the source's subtree, because the move would put the
        // node under its own descendant.
        if (pTargetNode.isNodeAncestor(pSourceNode)) 
        {
            JOptionPane.showMessageDialog(getTree(),
                                        "You cannot drag an Intent into its own child.");
            return false;
        }
        
        boolean dropSucceeded = false;
        
        try
        {
            Hierarchy.Node sourceParent = pSourceNode.getParent();
            Hierarchy.Node targetParent = pTargetNode.getParent();
            Hierarchy.Node sourceNode = pSourceNode.getNode();
            Hierarchy.Node targetNode = pTargetNode.getNode();

            if (sourceParent.equals(targetParent))      // same parent, reorder in parent child list
            {
                // Indices are taken before removal; the target's index is read again after removal
                // because it shifts down when the source sat before it.
                int sourceIndex = targetParent.indexOfChild(sourceNode);
                int targetIndex = targetParent.indexOfChild(targetNode);
                sourceParent.removeChild(sourceNode);
                targetIndex = targetParent.indexOfChild(targetNode);
                if (targetIndex >= 0)
                {
                    // Trace with siblings [A,B,C,D]. Dragging B onto D: after removal D is at 2,
                    // which differs from B's old index 1, so B goes to 2, giving [A,C,B,D].
                    // Dragging B onto C: C moves to 1, equal to B's old index, so the index is
                    // raised to 2, giving [A,C,B,D]. A node dropped on its next sibling therefore
                    // swaps with it.
                    targetIndex = (sourceIndex == targetIndex ? ++targetIndex : targetIndex);
                    targetParent.addChild(targetIndex, sourceNode);
                    dropSucceeded = true;
                }
                else
                {
                    // If the target can no longer be found, the source goes back to its old index
                    // and the move reports failure.
                    targetParent.addChild(sourceIndex, sourceNode);
                }
                
            }
            else // different parents, move sourceNode to targetNode's child list
            {
                sourceParent.removeChild(sourceNode);
                // A different-parent drop makes the target node the new parent, so dropping onto
                // the root moves the node under the root.
                targetNode.addChild(sourceNode);
                dropSucceeded = true;
            }                   
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        
        if (dropSucceeded)
        {
            setHierarchy(mHierarchy);
            HierarchyIntentsTable hit = mHierarchyFrame.getHierarchyIntentsTable();
            hit.setHierarchy(mHierarchy);
        }
            
        return(dropSucceeded);
    }

    
    /**
     * Starts a drag from the tree's last selected node. The transferable carries only the node's
     * label text; the node itself is kept in mDraggedNode for drop.
     */
    public void dragGestureRecognized (DragGestureEvent pEvent)
    {
        //Get the selected node for this event
        UiNode dragNode = (UiNode)getTree().getLastSelectedPathComponent();
        if (dragNode != null)
        {
            mDragSource.startDrag (pEvent, DragSource.DefaultCopyDrop,
                new StringSelection(dragNode.toString()), null);
            mDraggedNode = dragNode;
        }
    }
     /**
      * Finds the tree path under the drop point and attempts the move. It accepts and completes
      * the drop on success and rejects it otherwise. mDraggedNode is cleared only when the point
      * lies on a row, so a drop on empty space neither accepts nor rejects.
      */
     public void drop(DropTargetDropEvent pEvent)
    {
        try 
        {   
                Point loc = pEvent.getLocation ();
                                    
                TreePath destinationPath = getTree().getPathForLocation ((int)loc.getX(), (int)loc.getY());
                if (destinationPath != null)
                {
                    UiNode dropNode = (UiNode)destinationPath.getLastPathComponent();
                    if (mDraggedNode != null && tryToMove(mDraggedNode, dropNode))
                    {
                        pEvent.acceptDrop (DnDConstants.ACTION_MOVE);
                        pEvent.dropComplete (true);
                    }
                    else
                    {
                        pEvent.rejectDrop();
                    }
                    mDraggedNode = null;
                }
        }
        catch (Exception ex) 
        { 
ex.printStackTrace();
        }                
    }
    
    /**
     * The cursor is set here and in dragExit through LEKSKit, because TreeDragSource's context
     * does not update it during the drag.
     */
    public void dragEnter(DropTargetDragEvent pEvent)
    {
        LEKSKit.setCursorMove();
    }
    public void dragExit(DropTargetEvent pEvent)
    {
        LEKSKit.setCursorNoDrop();
    }
    public void dragOver(DropTargetDragEvent pEvent){}
    public void dropActionChanged(DropTargetDragEvent pEvent){}
    


    /**
     * Stores the set by reference without repainting; both renderers read it on their next paint,
     * and null turns highlighting off.
     */
    public void setHighlightRows(TIntHashSet pRowIndices)
    {
        mHighlightIndices = pRowIndices;
    }

    public boolean shouldHighlightRow(int pRow)
    {
        return(mHighlightIndices != null && mHighlightIndices.contains(pRow));
     }

     /**
      * On a double click, opens a frame for the intent of each selected row, skipping rows whose
      * node has no intent.
      */
     public void mouseClicked(MouseEvent pMouseEvent)
    {
        try
        {
            if (pMouseEvent.getClickCount() == 2)
            {
                int[] rows = getSelectedRows();
                if (rows != null)
                {
                    for (int i=0; i<rows.length; i++)
                    {
                        Object intentValue = getValueAt(rows[i], INTENT_COLUMN);
                        if (intentValue != null && intentValue instanceof Intent)
                        {                       
                            FoundItem foundItem = new FoundItem(intentValue);
                            foundItem.createFrame();
                        }
                    }
                }
            }
       }
       catch (Exception ex)
       {
           Kit.handleProgramException(ex);
       }
    }
       
    public void mouseReleased(MouseEvent pMouseEvent){}
    public void mousePressed(MouseEvent pMouseEvent){}
    public void mouseEntered(MouseEvent pMouseEvent){}
    public void mouseExited(MouseEvent pMouseEvent){}
    
    /**
     * Drag source whose contexts ignore cursor updates, leaving cursor changes to dragEnter and
     * dragExit.
     */
    public class TreeDragSource extends DragSource 
    {
        public TreeDragSource() throws HeadlessException {
        }

    protected DragSourceContext createDragSourceContext(DragGestureEvent dgl, Cursor dragCursor, Image dragImage, Point imageOffset, Transferable t, DragSourceListener dsl) 
    {
        return new DragSourceContext(dgl, dragCursor, dragImage, imageOffset, t, dsl) {
            // leaves the cursor unchanged while dragging
            protected void updateCurrentCursor(int dropOp, int targetAct, int status) {
            }
        };
    }
    }
 }
