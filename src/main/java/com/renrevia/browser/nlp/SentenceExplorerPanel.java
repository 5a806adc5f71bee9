/*
 * Lets a user type text, pick a language and an analysis mode, and see the resulting annotations
 * as a table. The Evaluate button builds a Sentence from those three inputs and installs an
 * AnnotationsTableModel for it, wrapped in a TableSorter. Clear installs an empty model.
 * initComponents must run before clear, because clear uses the table that initComponents creates.
 */
package com.renrevia.browser.nlp;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.swingx.GradientPanel;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.LanguageComboBox;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.swingx.table.TableUtils;
import com.renrevia.util.i18n.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class SentenceExplorerPanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	public SentenceExplorerPanel() {
		initComponents();
		postInitComponents();
	}

	private void postInitComponents() {
		clear();
	}

	/**
	 * Replaces the table's model with an empty annotations model, so the table shows zero rows.
	 * The text, language and mode inputs are left as they are.
	 */
	public void clear() {
		this.annotationTable.setModel(new AnnotationsTableModel());
	}

	/**
	 * Reads the current text, the selected language and the mode string, asks the language
	 * analysis for a Sentence, and shows its annotations. Any exception is printed and swallowed,
	 * so when building the sentence or the model fails, the table keeps its previous model.
	 */
	public void evaluate() {
		try {
			LanguageAnalysis analysis = Execution.context().languageanalysis();
			String mode = (String) this.sentenceConfigCombo.getSelectedItem();
			Language lang = languageCombo.getSelectedLanguage();
			Sentence sentence = analysis.newSentence(this.sentenceText.getText(), lang, mode);
			this.annotationTable.setModel(new TableSorter(new AnnotationsTableModel(sentence)));

			// Column widths are set by hand because auto-resize is off: the type column gets 64
			// pixels, and position and length get 48 each.
			TableUtils.setColumnWidth(this.annotationTable, 0, 64);
			TableUtils.setColumnWidth(this.annotationTable, 1, 48);
			TableUtils.setColumnWidth(this.annotationTable, 2, 48);
			// The value column takes whatever width the table has left. For example, at a table
			// width of 500 it gets 500 - (64 + 96) = 340 pixels.
			TableUtils.setColumnWidth(this.annotationTable, 3, this.annotationTable.getWidth() - (64 + 2 * 48));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the widget tree. The sentence area and its controls go in the NORTH of the border
	 * layout, and the annotations header and table go in CENTER, so the table takes the remaining
	 * height.
	 */
	private void initComponents() {
		gradientPanel1 = new GradientPanel();
		jScrollPane3 = new JScrollPane();
		sentencePanel = new JPanel();
		sentenceScroller = new JScrollPane();
		sentenceText = new JTextArea();
		sentenceControls = new JPanel();
		spacerLabel = new JLabel();
		clearButton = new JButton();
		evalButton = new JButton();
		sentenceLabel = new JLabel();
		languageLabel = new JLabel();
		modeLabel = new JLabel();
		sentenceConfigCombo = new JComboBox();
		languageCombo = new LanguageComboBox();
		annotationPanel = new JPanel();
		annotationScroller = new JScrollPane();
		annotationTable = new JTableEx();
		annotationHeader = new JPanel();
		annotationsLabel = new JLabel();

		setLayout(new BorderLayout());

		sentencePanel.setLayout(new GridBagLayout());

		// Three rows set the text area's preferred height. Its scroller fills its cell and takes
		// the sentence panel's extra space through the weights.
		sentenceText.setRows(3);
		sentenceScroller.setViewportView(sentenceText);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(4, 0, 0, 0);
		sentencePanel.add(sentenceScroller, gridBagConstraints);

		sentenceControls.setLayout(new GridBagLayout());

		// The empty spacer label in column 5 has weightx 1, so extra width in the controls row
		// goes to it rather than to the buttons and combos.
		spacerLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
		spacerLabel.setForeground(new Color(255, 255, 255));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		sentenceControls.add(spacerLabel, gridBagConstraints);

		clearButton.setMnemonic('C');
		clearButton.setText("Clear");
		clearButton.setPreferredSize(new Dimension(76, 22));
		// Both buttons route through private handlers that ignore the event and call the public
		// clear and evaluate methods, which can also be called directly.
		clearButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				SentenceExplorerPanel.this.clearButtonActionPerformed(evt);
			}
		});

		// Clear sits in column 4 of row 1, under Evaluate in row 0.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(4, 4, 0, 4);
		sentenceControls.add(clearButton, gridBagConstraints);

		evalButton.setMnemonic('E');
		evalButton.setText("Evaluate");
		evalButton.setPreferredSize(new Dimension(76, 22));
		evalButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				SentenceExplorerPanel.this.evalButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 4, 0, 4);
		sentenceControls.add(evalButton, gridBagConstraints);

		sentenceLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
		sentenceLabel.setText("Sentence");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 3, 0, 0);
		sentenceControls.add(sentenceLabel, gridBagConstraints);

		languageLabel.setDisplayedMnemonic('L');
		languageLabel.setText("Language");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(4, 4, 0, 0);
		sentenceControls.add(languageLabel, gridBagConstraints);

		modeLabel.setDisplayedMnemonic('M');
		modeLabel.setText("Mode");
		gridBagConstraints = new GridBagConstraints();
		// With no gridx or gridy set, GridBagConstraints.RELATIVE places this label after the
		// component added just before it.
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 4, 0, 0);
		sentenceControls.add(modeLabel, gridBagConstraints);

		// The selected string is passed unchanged as the mode argument of newSentence in evaluate.
		sentenceConfigCombo.setModel(new DefaultComboBoxModel(new String[] { "default", "indexer", "IndexMatcher", "ontology" }));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 4, 0, 0);
		sentenceControls.add(sentenceConfigCombo, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 0, 0);
		sentenceControls.add(languageCombo, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		sentencePanel.add(sentenceControls, gridBagConstraints);

		add(sentencePanel, java.awt.BorderLayout.NORTH);

		annotationPanel.setLayout(new GridBagLayout());

		// This four-row placeholder model is shown only until the constructor's clear call
		// replaces it.
		annotationTable.setModel(new DefaultTableModel(new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
			{ null, null, null, null } }, new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		// With auto-resize off, the table keeps the column widths that evaluate sets, and the
		// scroller can scroll horizontally when they exceed the view.
		annotationTable.setAutoResizeMode(JTableEx.AUTO_RESIZE_OFF);
		annotationScroller.setViewportView(annotationTable);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(4, 0, 0, 0);
		annotationPanel.add(annotationScroller, gridBagConstraints);

		annotationHeader.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 2));

		annotationsLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
		annotationsLabel.setText("Annotations");
		annotationHeader.add(annotationsLabel);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		annotationPanel.add(annotationHeader, gridBagConstraints);

		add(annotationPanel, java.awt.BorderLayout.CENTER);
	}

	private void clearButtonActionPerformed(ActionEvent evt) {
		clear();
	}

	private void evalButtonActionPerformed(ActionEvent evt) {
		evaluate();
	}

	private GradientPanel	gradientPanel1;
	private JTableEx		annotationTable;
	private JLabel			sentenceLabel;
	private JLabel			spacerLabel;
	private JLabel			annotationsLabel;
	private JLabel			languageLabel;
	private JLabel			modeLabel;
	private JPanel			sentencePanel;
	private JPanel			annotationPanel;
	private JPanel			sentenceControls;
	private JPanel			annotationHeader;
	private JScrollPane		annotationScroller;
	private JScrollPane		sentenceScroller;
	private JScrollPane		jScrollPane3;
	private JTextArea		sentenceText;
	private JComboBox		sentenceConfigCombo;
	private LanguageComboBox languageCombo;
	private JButton			clearButton;
	private JButton			evalButton;
}
