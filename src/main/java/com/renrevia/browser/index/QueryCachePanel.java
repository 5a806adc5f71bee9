/*
 * Panel showing a query cache in a table sorted through a TableSorter. The same model object is
 * kept for the panel's life; Refresh hands the cache to it again and wraps it in a new sorter.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.models.index.cache.QueryCacheTableModel;
import com.renrevia.retrieve.index.cache.QueryCache;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.SwingUtils;
import com.renrevia.swingx.sun.TableSorter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows the entries of a query cache, sortable by column, and reloads them on demand.
 */
public class QueryCachePanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private final QueryCacheTableModel model;

	private final JTableEx table = new JTableEx();

	public QueryCachePanel(QueryCache cache) {
		super(new BorderLayout());
		model = new QueryCacheTableModel(cache);
		// A final copy of the argument for the listener below to use.
		final QueryCache fCache = cache;
		table.setModel(new TableSorter(model));
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				model.setCache(fCache);
				// A new sorter is set so the table picks up the reloaded rows; the sort order
				// starts over.
				table.setModel(new TableSorter(model));
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(refresh);
		add(top, BorderLayout.NORTH);
		add(SwingUtils.createScroller(table), BorderLayout.CENTER);
	}
}
