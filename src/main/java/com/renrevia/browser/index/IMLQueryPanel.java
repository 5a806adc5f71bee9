/*
 * Panel for running IML queries by hand. The top half holds an editor for the query and controls
 * for the collection, the result limit and the per-document limit. The bottom half is a
 * DirectQueryPanel, to which evaluate hands the query, the chosen collection's index and both
 * limits. evaluate sets a request context on the calling thread when none is present, looks the
 * index up by the collection's name and reports any exception in a dialog.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.IMLEditorPane;
import com.renrevia.browser.models.index.IndexesComboBoxModel;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.Index;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;

/**
 * Evaluates an IML query against the index of a collection: the query is typed above, the
 * parsed and normalized query, the raw matches and the scored results are shown below (see
 * DirectQueryPanel).
 */
public class IMLQueryPanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private final IMLEditorPane query = new IMLEditorPane();

	/**
	 * The choices are the collection names from the indexes model, filled once when the panel is
	 * built.
	 */
	private final JComboBox collections = new JComboBox(new IndexesComboBoxModel().update());

	/**
	 * Up to 50 results by default, ranging from 0 to 100000 in steps of 10.
	 */
	private final JSpinner maxResults = new JSpinner(new SpinnerNumberModel(50, 0, 100000, 10));

	/**
	 * 5 per document by default, ranging from 1 to 1000.
	 */
	private final JSpinner maxResultsPerDoc = new JSpinner(new SpinnerNumberModel(5, 1, 1000, 1));

	private final DirectQueryPanel results = new DirectQueryPanel();

	public IMLQueryPanel() {
		super(new BorderLayout());
		// The first collection is preselected so that evaluate has a choice without user action.
		if (collections.getItemCount() > 0)
			collections.setSelectedIndex(0);
		JButton evaluate = new JButton("Evaluate");
		evaluate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				evaluate();
			}
		});
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(new JLabel("Collection"));
		controls.add(collections);
		controls.add(new JLabel("Max results"));
		controls.add(maxResults);
		controls.add(new JLabel("Per document"));
		controls.add(maxResultsPerDoc);
		controls.add(evaluate);
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JScrollPane(query), BorderLayout.CENTER);
		top.add(controls, BorderLayout.SOUTH);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, results);
		// The query area receives a quarter of any extra height and the results the rest.
		split.setResizeWeight(0.25);
		add(split, BorderLayout.CENTER);
	}

	/**
	 * Evaluates the query; an error (a bad query, an unknown collection) is shown in a dialog.
	 */
	public void evaluate() {
		String iml = query.getText().trim();
		Object collection = collections.getSelectedItem();
		// An empty query or no chosen collection does nothing, and no dialog appears.
		if (iml.length() == 0 || collection == null)
			return;
		// The wait cursor is restored in the finally block even when evaluation throws.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// the scoring reads the request context (search-within), which the event thread lacks
			if (Execution.context().getRequestContext() == null)
				ArchExecution.context().setRequestContext(new RequestContext(new Request("IML_QUERY")));
			// The combo item's text is the collection name used for the index lookup.
			Index index = Execution.context().index().getIndex(collection.toString());
			if (index == null)
				throw new IllegalArgumentException("No index for the collection " + collection);
			results.evaluate(iml, index, null, ((Number) maxResults.getValue()).intValue(),
					((Number) maxResultsPerDoc.getValue()).intValue());
		} catch (Exception e) {
			// Exceptions without a message show their toString instead, so the dialog is never
			// blank.
			JOptionPane.showMessageDialog(this, e.getMessage() != null ? e.getMessage() : e.toString(), "IML query",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}
}
