package com.renrevia.browser.content;

import com.renrevia.browser.models.content.DocumentsTableModel;
import com.renrevia.content.Document;
import com.renrevia.swingx.sun.TableSorter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Shows a table of documents above a DocumentPanel. Selecting a row shows that document, and a
 * popup trigger on the table opens a DocumentContextMenu for the selected row.
 */
public class CollectionPanel extends javax.swing.JPanel
{
	private static final long	serialVersionUID	= 8100L;

	/**
	 * Creates new form CollectionPanel
	 */
	public CollectionPanel()
	{
		// initComponents must run first because it creates docsTable and documentPanel, which
		// postInitComponents then configures.
		initComponents();
		postInitComponents();
	}

	private void postInitComponents()
	{
		// Replaces the placeholder model set by the generated code, so the table starts empty with
		// the document columns.
		docsTable.setModel(new DocumentsTableModel());
		docsTable.setDefaultRenderer(Integer.class, new DocumentsTableModel.CellRenderer());
		docsTable.setDefaultRenderer(Object.class, new DocumentsTableModel.CellRenderer());

		ListSelectionModel lsm = docsTable.getSelectionModel();
		// Single selection lets both listeners read the one selected row through
		// getMinSelectionIndex.
		lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lsm.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				if(e.getValueIsAdjusting())
					return; // mouse button is still down

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();

				int index = lsm.getMinSelectionIndex();

				// A negative index means nothing is selected, for example after clearSelection or
				// a model swap, so the detail view is cleared.
				if(index < 0)
				{
					documentPanel.setDocument(null);
				}
				else
				{
					TableModel model = docsTable.getModel();
					// Column -1 is not a visible column. The table model is expected to return the
					// whole Document for the row here.
					Document doc   = (Document) model.getValueAt(index, -1);

					// Clearing first makes the panel reset even when the same document is selected
					// again.
					documentPanel.setDocument(null);
					documentPanel.setDocument(doc);
				}
			}
		});

		docsTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				handle(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				handle(e);
			}

			private void handle(MouseEvent e)
			{
				// The popup trigger is checked on both press and release because platforms differ
				// on which mouse event carries it.
				if(e.getClickCount() == 1 && e.isPopupTrigger())
				{
					// The menu is built for the currently selected row, not for the row under the
					// pointer.
					ListSelectionModel lsm = docsTable.getSelectionModel();
					int index = lsm.getMinSelectionIndex();

					if(index >= 0)
					{
						TableModel model = docsTable.getModel();
						Document   doc   = (Document) model.getValueAt(index, -1);

						JPopupMenu m = new DocumentContextMenu(doc);
						m.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});
	}
	
	/**
	 * Sets the list of documents to display
	 * @param docs a Collection of Document objects, a null value empties the table
	 */
	public void setDocuments(Collection docs)
	{
		// With null, the table gets a plain unsorted empty model, the count label is blanked and
		// the detail view is cleared.
		if(docs == null)
		{
			docsTable.setModel(new DocumentsTableModel());
			docCountLabel.setText("");
			documentPanel.setDocument(null);
		}
		else
		{
			// Non-null collections are wrapped in a TableSorter so the columns can be sorted. The
			// label count comes from the wrapped model's row count.
			TableModel model = new TableSorter(new DocumentsTableModel(docs));
			docsTable.setModel(model);
			docCountLabel.setText(Integer.toString(model.getRowCount())+ " documents displayed");
		}
	}

	/**
	 * Selects every row whose column 1 equals targetID. If several rows match, the last one stays
	 * selected. If none match, the selection is left unchanged.
	 */
	public void setSelectedDocument(int targetID)
	{
		TableModel model = docsTable.getModel();
		for(int i = 0; i < model.getRowCount(); i++)
		{
			// Column 1 must hold an Integer id, or the cast fails.
			int id = ((Integer) model.getValueAt(i, 1)).intValue();
			if(id == targetID)
			{
				docsTable.clearSelection();
				docsTable.addRowSelectionInterval(i, i);
			}
		}
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	// <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
	private void initComponents()
	{
		splitter = new javax.swing.JSplitPane();
		jPanel1 = new javax.swing.JPanel();
		filterPanel = new javax.swing.JPanel();
		docsScroller = new javax.swing.JScrollPane();
		docsTable = new com.renrevia.swingx.JTableEx();
		jPanel2 = new javax.swing.JPanel();
		docCountLabel = new javax.swing.JLabel();
		documentPanel = new com.renrevia.browser.content.DocumentPanel();

		setLayout(new java.awt.BorderLayout());

		splitter.setDividerLocation(180);
		splitter.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		jPanel1.setLayout(new java.awt.BorderLayout());

		jPanel1.add(filterPanel, java.awt.BorderLayout.NORTH);

		docsTable.setModel(new javax.swing.table.DefaultTableModel(
				new Object [][]
					    {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
					    },
				new String []
					    {
						"Title 1", "Title 2", "Title 3", "Title 4"
					    }
	)
									   );
	docsScroller.setViewportView(docsTable);

	jPanel1.add(docsScroller, java.awt.BorderLayout.CENTER);

	jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 4));

	docCountLabel.setText("# of documents displayed");
	jPanel2.add(docCountLabel);

	jPanel1.add(jPanel2, java.awt.BorderLayout.SOUTH);

	splitter.setTopComponent(jPanel1);

	splitter.setBottomComponent(documentPanel);

	add(splitter, java.awt.BorderLayout.CENTER);

}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel		docCountLabel;
	private javax.swing.JScrollPane		docsScroller;
	private com.renrevia.swingx.JTableEx	docsTable;
	private com.renrevia.browser.content.DocumentPanel documentPanel;
	private javax.swing.JPanel		filterPanel;
	private javax.swing.JPanel		jPanel1;
	private javax.swing.JPanel		jPanel2;
	private javax.swing.JSplitPane		splitter;
	// End of variables declaration//GEN-END:variables

}
