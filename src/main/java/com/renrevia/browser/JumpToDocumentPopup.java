package com.renrevia.browser;

import com.renrevia.browser.base.BrowserTreeNode;
import com.renrevia.browser.base.BrowserTreeNodeFinder;
import com.renrevia.browser.content.CollectionPanel;
import com.renrevia.browser.nodes.content.DocumentsNode;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.Execution;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * This popup allows the user to jump to the document that they have clicked on. 
 */
public class JumpToDocumentPopup extends JPopupMenu {

    private static final long serialVersionUID = 8100L;
    
    /**
     * The unique ID we use to find things
     */
    private int uniqueID;
    /**
     * Derived from uniqueID, which encodes both the document and its collection.
     */
    private int docID;
    private int collectionID;
    
    /**
     * The name of the collection, if known
     */
    private String collectionName;
    

    public JumpToDocumentPopup(int uniqueID) {
        this.uniqueID = uniqueID;
        // The document and collection IDs are both decoded from the one unique ID.
        this.docID = ContentStoreHelper.getUniqueIdDocument(uniqueID);
        this.collectionID = ContentStoreHelper.getUniqueIdCollection(uniqueID);
        try {
            this.collectionName = 
                Execution.context().getUDS().getCollectionName(collectionID);
        } catch (Exception e) {
            // A failed name lookup only leaves collectionName null; the menu is still built.
            e.printStackTrace(System.err);
        }
        init();
    }
    
    /**
     * Initialize the popup menu.
     */
    private void init() {
        JMenuItem mi;
        
        /*
         * First a disabled title item
         */
        mi = new JMenuItem("Document Actions");
        mi.setFont(BrowserTreeNode.BOLD_MENU_FONT);
        mi.setEnabled(false);
        add(mi);
        addSeparator();
        
        /*
         * Then jumping to a document
         */ 
        mi = new JMenuItem("Jump to Document " + uniqueID);
        mi.setFont(BrowserTreeNode.MENU_FONT);
        mi.addActionListener(new ActionListener() {
        
            public void actionPerformed(ActionEvent e) {
                try {
                    // Finds the first tree node that is the documents node for this document's
                    // collection; null means the collection is not in the tree.
                    TreePath path = Browser.getInstance().find(new BrowserTreeNodeFinder() {
                        public boolean match(BrowserTreeNode node) {                            
                            return ((node instanceof DocumentsNode) && (((DocumentsNode)node).getCollectionID() == collectionID));
                        }
                    });
                    if (path == null) {
                        return;
                    }
                    System.out.println("-- Found " + path);
                    BrowserTreeNode collectionNode = (BrowserTreeNode)path.getLastPathComponent();                    
                    // Assumes displaying a documents node yields a CollectionPanel; any other
                    // panel type throws and is logged below.
                    CollectionPanel panel = (CollectionPanel)Browser.getInstance().display(collectionNode);
                    // Selection uses the full unique ID, not the decoded document ID.
                    panel.setSelectedDocument(uniqueID);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
        });
        add(mi);
        
        mi = new JMenuItem("Jump to Collection " + collectionID);
        mi.setFont(BrowserTreeNode.MENU_FONT);
        mi.addActionListener(new ActionListener() {
        
            public void actionPerformed(ActionEvent e) {
                try {
                    // Same search as the document action, but only shows the collection without
                    // selecting a document.
                    TreePath path = Browser.getInstance().find(new BrowserTreeNodeFinder() {
                        public boolean match(BrowserTreeNode node) {                            
                            return ((node instanceof DocumentsNode) && (((DocumentsNode)node).getCollectionID() == collectionID));
                        }
                    });
                    if (path == null) {
                        return;
                    }
                    BrowserTreeNode collectionNode = (BrowserTreeNode)path.getLastPathComponent();                    
                    Browser.getInstance().display(collectionNode);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                }
            }
        });
        add(mi);

    }

	/**
	 * Add an event listener to a JTable to show the menu requested.
	 * @param table
	 * @param uniqueIDColumn
	 * @return the MouseListener, in case you need it for something
	 */    
    public static MouseListener addMouseListener(final JTable table, final int uniqueIDColumn) {
		// Listens on both press and release because which event is the popup trigger varies by
		// platform.
		MouseListener l = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				handle(e);
			}
			public void mouseReleased(MouseEvent e) {
				handle(e);
			}
			protected void handle(MouseEvent e) {
				// Only single clicks that are popup triggers open the menu.
				if ((e.getClickCount() == 1) && (e.isPopupTrigger())) {
					/*
					 * Figure out what we clicked on
					 */
					// Uses the row under the pointer; with no row there the index is -1 and
					// nothing is shown.
					int index = table.rowAtPoint(e.getPoint());
					if (index >= 0) {
				        // The view row is converted to a model row so sorting and filtering
				        // are respected.
				        TableModel model = table.getModel();
					    // The column must hold an Integer; a null or other type throws.
					    int docid = (Integer)model.getValueAt(table.convertRowIndexToModel(index), uniqueIDColumn);
					    
					    /*
					     * Show the popup
					     */
					    JPopupMenu menu = new JumpToDocumentPopup(docid);
						menu.show(e.getComponent(), e.getX(), e.getY());
					}					
				}
			}
		};
		table.addMouseListener(l);
		return l;
    }    
}
