/*
 * Panel for inspecting an index's expression cache. The constructor builds a header with the
 * collection name, the entry count and a clear button, a query row with the IML text, a language
 * choice and a lookup button, and an empty result area below. lookup asks the cache for the
 * trimmed text in the chosen language and shows either the parsed expression or a note. Both
 * lookup and clear refresh the count.
 */
package com.renrevia.browser.index;

import com.renrevia.browser.BrowserUtils;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.cache.ExpressionCache;
import com.renrevia.swingx.LanguageComboBox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows an index's cache of parsed IML expressions: its size, and the parsed form the cache
 * holds for an expression text in a language; the cache can be emptied.
 */
public class ExpressionCachePanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	/**
	 * May be null; updateSize and lookup then report that there is no cache.
	 */
	private final ExpressionCache cache;

	private final JLabel size = new JLabel();

	private final JTextField expression = new JTextField(40);

	private final LanguageComboBox language = new LanguageComboBox();

	private final JPanel result = new JPanel(new BorderLayout());

	public ExpressionCachePanel(ExpressionCache cache, Index index) {
		super(new BorderLayout());
		this.cache = cache;
		JButton lookup = new JButton("Look up");
		// One listener serves both the button and Enter in the text field.
		ActionListener lookupAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				lookup();
			}
		};
		lookup.addActionListener(lookupAction);
		expression.addActionListener(lookupAction);
		JButton clear = new JButton("Clear cache");
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The cache is emptied only when the user confirms with OK.
				if (JOptionPane.showConfirmDialog(ExpressionCachePanel.this, "Remove every expression from the cache?",
						"Clear cache", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
					ExpressionCachePanel.this.cache.clear();
					updateSize();
				}
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The index is optional; without it the header leaves out the collection name.
		if (index != null)
			top.add(new JLabel(index.getCollectionName() + ":"));
		top.add(size);
		top.add(clear);
		JPanel query = new JPanel(new FlowLayout(FlowLayout.LEFT));
		query.add(new JLabel("IML"));
		query.add(expression);
		query.add(language);
		query.add(lookup);
		JPanel north = new JPanel(new BorderLayout());
		north.add(top, BorderLayout.NORTH);
		north.add(query, BorderLayout.SOUTH);
		add(north, BorderLayout.NORTH);
		add(result, BorderLayout.CENTER);
		updateSize();
	}

	private void updateSize() {
		size.setText(cache == null ? "no cache" : cache.size() + " expressions cached");
	}

	private void lookup() {
		result.removeAll();
		String text = expression.getText().trim();
		// An empty text or a missing cache skips the lookup. A null from the cache means the entry
		// is absent.
		IMLExpression parsed = (cache == null || text.length() == 0) ? null : cache.get(text, language.getSelectedLanguage());
		// For an empty text a blank label keeps the area's height; otherwise the miss is reported.
		if (parsed == null)
			result.add(new JLabel(text.length() == 0 ? " " : "Not in the cache"), BorderLayout.NORTH);
		else
			result.add(BrowserUtils.createPanel(parsed), BorderLayout.CENTER);
		// The count is refreshed here too, since the cache may have changed since the last look.
		updateSize();
		// The result area's children were replaced, so it is laid out and painted again.
		result.revalidate();
		result.repaint();
	}
}
