/*
 * Shows one XML node's attributes as a read-only Name/Value table. The constructor places the
 * model behind a TableSorter that the JTable reads through. setNode then swaps the model's rows
 * for the node's attributes in ascending name order, or clears them when given null.
 */
package com.renrevia.workbench.xmlbrowser;

import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.util.xml.Node;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.WLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class XmlNodeAttributesPanel extends JPanel {

	/**
	 * These headers are reused by every setDataVector call, so the table keeps the same two
	 * columns.
	 */
	static final String[] sAttributesTableColumnNames = new String[] { "Name", "Value" };

	private DefaultTableModel mAttributesTableModel;

	private TableSorter mAttributeSorter;

	private JTable mAttributeTable;
	

	public XmlNodeAttributesPanel() {
		
		// Add the title for this view
		final JPanel titlePanel = new JPanel();
		final WLabel title = new WLabel("Attributes");

		final GridBagLayout gridBag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		titlePanel.setLayout(gridBag);
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx =  0.0; 
		c.weighty =  0.0;
		gridBag.setConstraints(title, c);
		titlePanel.add(title);
		
		// Initialize the attributes panel
		Object[][] emptyTableData = new Object[0][sAttributesTableColumnNames.length];
		mAttributesTableModel = new DefaultTableModel(emptyTableData, sAttributesTableColumnNames);
		mAttributeSorter = new TableSorter(mAttributesTableModel);
		// Overriding isCellEditable to return false makes every cell read-only.
		mAttributeTable = new JTable(mAttributeSorter) {
			public boolean isCellEditable(int pRow, int pCol) {
				return false;
			}
		};
		mAttributeSorter.addMouseListenerToHeaderInTable(mAttributeTable);

		JScrollPane attributesScrollPane = new JScrollPane(mAttributeTable);

		// Title above, attribute table below
		setLayout(new BorderLayout());
		add(titlePanel, BorderLayout.NORTH);
		add(attributesScrollPane, BorderLayout.CENTER);

	}

	// Set
	public void setNode(Node pNode) {

		if (mAttributesTableModel != null) {

			try {
				if (pNode != null) {
					int rowCursor = 0;
					Map attributes = pNode.getAttributes();
					// Sorting the keys here fixes the row order. A null map or keys that cannot be
					// compared throw, and the catch below handles them.
					TreeSet namesSet = new TreeSet(attributes.keySet());
					// For attributes {type=x, name=y}, the rows become [name, y] then [type, x].
					Object[][] rows = new Object[namesSet.size()][sAttributesTableColumnNames.length];

					String attrName;
					Object attrValue;

					Iterator namesIter = namesSet.iterator();
					while (namesIter.hasNext()) {

						attrName = (String) namesIter.next();
						attrValue = attributes.get(attrName);

						rows[rowCursor++] = new Object[] { attrName, attrValue };

					}

					// This replaces every row at once, so no rows from the previous node remain.
					mAttributesTableModel.setDataVector(rows, sAttributesTableColumnNames);

				} else {
					// Reset to nothing
					Object[][] rows = new Object[0][sAttributesTableColumnNames.length];
					mAttributesTableModel.setDataVector(rows, sAttributesTableColumnNames);
				}
			} catch (Exception e) {
				Kit.handleProgramException(e);
			}

		}

	}

}
