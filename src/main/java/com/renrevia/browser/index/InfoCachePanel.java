/*
 * Panel listing the info cache of one collection in a sortable table. load builds a new model for
 * the collection id, wraps it in a TableSorter and shows its row count. It runs once in the
 * constructor and again on each Refresh.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.models.index.InfoCacheTableModel;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.SwingUtils;
import com.renrevia.swingx.sun.TableSorter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the document info cache of one collection: a row per document, sortable by column.
 */
public class InfoCachePanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private final int collectionId;

	private final JTableEx table = new JTableEx();

	private final JLabel count = new JLabel();

	public InfoCachePanel(int collectionId) {
		super(new BorderLayout());
		this.collectionId = collectionId;
		// Set once here; the table keeps this renderer when load replaces the model.
		table.setDefaultRenderer(Object.class, new InfoCacheTableModel.CellRenderer());
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				load();
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(count);
		top.add(refresh);
		add(top, BorderLayout.NORTH);
		add(SwingUtils.createScroller(table), BorderLayout.CENTER);
		load();
	}

	private void load() {
		// A fresh model is built each time, so a refresh reads the cache anew, and the new sorter
		// resets any sort order.
		InfoCacheTableModel model = new InfoCacheTableModel(collectionId);
		table.setModel(new TableSorter(model));
		count.setText(model.getRowCount() + " documents in collection " + collectionId);
	}
}
