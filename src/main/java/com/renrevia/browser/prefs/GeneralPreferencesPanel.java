/*
 * Shows and edits the general browser settings in a two-column grid of labels and fields.
 * displayPreferences copies the stored values from BrowserPrefs into the checkbox, spinners and
 * combo box, and applyPreferences writes the current field values back. Chart size, interactivity
 * and the three excerpt limits go through BrowserPrefs.General. The detail style goes through
 * BrowserPrefs.Display as an index into STYLES. getPreferencesNode returns only the General node.
 */
package com.renrevia.browser.prefs;

import com.renrevia.browser.BrowserPrefs;
import com.renrevia.browser.base.BrowserDetailPanel;
import com.renrevia.swingx.prefs.PreferencesPanelBase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The "General" tab of the browser's preferences: charts, excerpt limits and the style of the
 * detail area.
 */
public class GeneralPreferencesPanel extends PreferencesPanelBase {

	private static final long serialVersionUID = 8100L;

	/**
	 * The detail style is stored as the selected index into this array, so reordering the entries
	 * would change what already-stored values mean.
	 */
	private static final String[] STYLES = { "Single", "Tabs", "Windows" };

	private JCheckBox interactive = new JCheckBox("Interactive charts");

	/**
	 * Chart sizes start at 600 by 400 and can range from 100 to 4000 in steps of 10.
	 */
	private JSpinner horiz = new JSpinner(new SpinnerNumberModel(600, 100, 4000, 10));

	private JSpinner vert = new JSpinner(new SpinnerNumberModel(400, 100, 4000, 10));

	/**
	 * Each excerpt limit starts at 50 and can range from 0 to 100000 in steps of 10.
	 */
	private JSpinner scopeLimit = new JSpinner(new SpinnerNumberModel(50, 0, 100000, 10));

	private JSpinner indexPanelLimit = new JSpinner(new SpinnerNumberModel(50, 0, 100000, 10));

	private JSpinner indexTableLimit = new JSpinner(new SpinnerNumberModel(50, 0, 100000, 10));

	private JComboBox detailStyle = new JComboBox(STYLES);

	public GeneralPreferencesPanel() {
		setName("General");
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		int row = 0;
		// The checkbox has no label, so it takes only the field column of its row.
		addRow(row++, null, interactive);
		addRow(row++, "Chart width", horiz);
		addRow(row++, "Chart height", vert);
		addRow(row++, "Scope tree excerpt limit", scopeLimit);
		addRow(row++, "Index panel excerpt limit", indexPanelLimit);
		addRow(row++, "Index table excerpt limit", indexTableLimit);
		addRow(row++, "Detail style", detailStyle);
		// An empty label with weighty 1 in the row after the last one takes the spare height,
		// which keeps the rows packed at the top.
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = row;
		filler.weighty = 1;
		add(new JLabel(), filler);
	}

	/**
	 * The label goes in column 0 and the field in column 1, where weightx 1 gives the field column
	 * the spare width. The one constraints object can be changed between the two adds because
	 * GridBagLayout keeps its own copy of the constraints on each add.
	 */
	private void addRow(int row, String label, java.awt.Component field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 8);
		if (label != null) {
			c.gridx = 0;
			add(new JLabel(label), c);
		}
		c.gridx = 1;
		c.weightx = 1;
		add(field, c);
	}

	public void displayPreferences() {
		interactive.setSelected(BrowserPrefs.General.getInteractive());
		horiz.setValue(Integer.valueOf(BrowserPrefs.General.getHoriz()));
		vert.setValue(Integer.valueOf(BrowserPrefs.General.getVert()));
		scopeLimit.setValue(Integer.valueOf(BrowserPrefs.General.getScopeExcerptLimit()));
		indexPanelLimit.setValue(Integer.valueOf(BrowserPrefs.General.getIndexPanelExcerptLimit()));
		indexTableLimit.setValue(Integer.valueOf(BrowserPrefs.General.getIndexTableExcerptLimit()));
		// A stored style outside 0..2 (for example -1 or 7) is replaced by
		// BrowserDetailPanel.STYLE_TAB, so setSelectedIndex never gets a bad index.
		int style = BrowserPrefs.Display.getDetailStyle();
		detailStyle.setSelectedIndex(style >= 0 && style < STYLES.length ? style : BrowserDetailPanel.STYLE_TAB);
	}

	public void applyPreferences() {
		BrowserPrefs.General.setInteractive(interactive.isSelected());
		// Spinner values come back as Number, so each one is narrowed with intValue before it is
		// stored.
		BrowserPrefs.General.setHoriz(((Number) horiz.getValue()).intValue());
		BrowserPrefs.General.setVert(((Number) vert.getValue()).intValue());
		BrowserPrefs.General.setScopeExcerptLimit(((Number) scopeLimit.getValue()).intValue());
		BrowserPrefs.General.setIndexPanelExcerptLimit(((Number) indexPanelLimit.getValue()).intValue());
		BrowserPrefs.General.setIndexTableExcerptLimit(((Number) indexTableLimit.getValue()).intValue());
		BrowserPrefs.Display.setDetailStyle(detailStyle.getSelectedIndex());
	}

	public Preferences getPreferencesNode() {
		return BrowserPrefs.General.getPreferencesNode();
	}
}
