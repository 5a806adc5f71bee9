/*
 * Builds one language tab of the Intent editor: a name field, a description area and a delete
 * button on top, with a vertical split pane below it. The split pane holds the questions panel
 * above the parameters and responses tables. setIntent fills the name and description for this
 * tab's language. When that language has no value, it falls back to the default language's text,
 * prefixed with "* " and shown in red, and getDisplayName, getDescription and isHealthy treat such
 * starred text as undefined. testCondition runs the frame's current IML against every OK and BAD
 * question, analysed in this tab's language, and hands the per-question results back to the
 * questions panel. updateIntent, isEmpty, isHealthy and testCondition first call
 * saveEditedTableCell, so a table cell still being edited is committed before its data is read.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.Matcher;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.Sentence;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.rule.conditions.lang.IntentMatchDialog;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class IntentLanguageTab extends JPanel
{
	private IntentFrame mIntentFrame;
	private IntentQuestionsPanel mQuestionsPanel;
	private IntentParametersTable mParametersTable;
	private IntentAnswersTable mAnswersTable;
	private CutAndPasteField mNameField;
	private CutAndPasteArea mDescriptionField;
	private Intent mIntent;
	private Language mLanguage;
	private String mLanguageName;
	/**
	 * Language whose text fills in for values missing in this tab's language and whose tab cannot
	 * be deleted.
	 */
	private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;
	
	/**
	 * Create a Language tab for editing an Intent.
	 * 
	 * @param pIntentFrame The Frame that uses this Panel.
	 * @param pIntent The Intent to edit
	 * @param pLanguage The Language of this tab
	 */	
	public IntentLanguageTab(IntentFrame pIntentFrame,
							 Intent pIntent,
							 Language pLanguage)
		throws Exception
	{
		// Runs first because it resolves mLanguage (the default when null) and the tab name;
		// setIntent further down reads mLanguage.
		setLanguage(pLanguage);
		mIntentFrame = pIntentFrame;
		mIntent = pIntent;
		
		// Routine construction
		mQuestionsPanel = new IntentQuestionsPanel(pIntentFrame, pLanguage);
		// Unlike the other two children, the parameters table is given this tab instead of a
		// language.
		mParametersTable = new IntentParametersTable(pIntentFrame, this);
		mAnswersTable = new IntentAnswersTable(pIntentFrame, pLanguage);
		
		final JButton deleteButton = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
		deleteButton.setToolTipText(Resources.get("INTENT_TOOLTIP_DELETE_LANGUAGE"));
		deleteButton.setBorder(null);
		// can't delete the default language
		deleteButton.setEnabled(pLanguage != sDefaultLanguage);
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// getName() here is the enclosing tab's method, so the message names this tab's
				// language.
				int selectedOption = JOptionPane.showConfirmDialog(mIntentFrame,
						Resources.get("INTENT_CONFIRM_DELETE_LANG_MSG", new String[] { getName() }),
						Resources.get("INTENT_CONFIRM_DELETE_LANG_TITLE"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				// Only an explicit Yes removes the tab, and the frame performs the removal.
				if(selectedOption == JOptionPane.YES_OPTION)
					mIntentFrame.deleteLanguageTab(IntentLanguageTab.this);
		}});
		
		// set up the description field
		mDescriptionField = new CutAndPasteArea();
		mDescriptionField.setFont(Kit.PLAIN_FONT_11);
		mDescriptionField.setBorder(new JTextField().getBorder());
		mDescriptionField.setMargin(new Insets(0, 5, 0, 5));
		// text inherited from the default language starts with '*' and is shown in red
		mDescriptionField.addCaretListener(new CaretListener()
		{
			// Fires on every caret move or edit, so deleting the leading '*' turns the text black
			// at once, and typing one back turns it red.
			public void caretUpdate(CaretEvent e)
			{
				if(!mDescriptionField.getText().startsWith("*"))
					mDescriptionField.setForeground(Color.black);
				else
					mDescriptionField.setForeground(Color.red);
		}});
		mDescriptionField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}

			// Only ever sets black on leaving the field; turning text red is left to the caret
			// listener.
			public void focusLost(FocusEvent e)
			{
				if(!mDescriptionField.getText().startsWith("*"))
					mDescriptionField.setForeground(Color.black);
		}});
		
		WLabel descriptionLabel = new WLabel(
			Resources.get("NAMEPANEL_DESCRIPTION") + ": ",
			SwingConstants.RIGHT);
		descriptionLabel.setLabelFor(mDescriptionField);
		mNameField = new CutAndPasteField();
		// The name field gets the same live recolouring as the description but no focus listener.
		mNameField.addCaretListener(new CaretListener()
		{
			public void caretUpdate(CaretEvent e)
			{
				if(!mNameField.getText().startsWith("*"))
					mNameField.setForeground(Color.black);
				else
					mNameField.setForeground(Color.red);
		}});
		WLabel nameLabel = new WLabel(
			Resources.get("NAMEPANEL_NAME") + ": ",
			SwingConstants.RIGHT);
		nameLabel.setLabelFor(mNameField);
		JLabel undefinedLegend = new WLabel(Resources.get("NO_VALUE_FOR_SELECTED_LANGUAGE"));
		undefinedLegend.setForeground(Color.red);
		// Must run after the name field, description area and the three child components exist,
		// because it writes to all of them.
		setIntent(mIntent);
		
		JScrollPane parametersScrollPane = new JScrollPane(mParametersTable);
		JScrollPane answersScrollPane = new JScrollPane(mAnswersTable);
		JLabel parametersLabel = new WLabel("Concept Parameters:");
		JLabel answersLabel = new WLabel("Intent Responses:");
		JLabel answersNote = new WLabel("NOTE: To assign the Intent to a Response, find and open the Response.");
		
		JPanel tablesPanel = new JPanel(); 
		GridBagConstraints tpConstraints;
		GridBagLayout tpGridBag = new GridBagLayout();
		tablesPanel.setLayout(tpGridBag);
		tpConstraints = new GridBagConstraints();
		tpConstraints.gridx = 0;
		tpConstraints.gridy = 0;
		tpConstraints.weightx = 0;
		tpConstraints.weighty = 0;
		tpConstraints.insets = new Insets(0, 10, 0, 5);
		tpConstraints.fill = GridBagConstraints.NONE;
		tpConstraints.anchor = GridBagConstraints.NORTHWEST;
		tpGridBag.setConstraints(parametersLabel, tpConstraints);
		tablesPanel.add(parametersLabel);
		// The parameters table is the only row of this panel with weighty 1, so it absorbs all
		// extra height; the responses table further down keeps weighty 0 and stays at its
		// preferred height.
		tpConstraints.gridy++;
		tpConstraints.weightx = 1;
		tpConstraints.weighty = 1;
		tpConstraints.insets = new Insets(0, 10, 10, 10);
		tpConstraints.fill = GridBagConstraints.BOTH;
		tpGridBag.setConstraints(parametersScrollPane, tpConstraints);
		tablesPanel.add(parametersScrollPane);
		tpConstraints.gridy++;
		tpConstraints.weighty = 0;
		tpConstraints.insets = new Insets(0, 10, 0, 5);
		tpConstraints.fill = GridBagConstraints.NONE;
		tpGridBag.setConstraints(answersLabel, tpConstraints);
		tablesPanel.add(answersLabel);
		// weightx is still 1 from the parameters row; it is set again here for clarity only.
		tpConstraints.gridy++;
		tpConstraints.weightx = 1;
		tpConstraints.weighty = 0;
		tpConstraints.insets = new Insets(0, 10, 0, 10);
		tpConstraints.fill = GridBagConstraints.BOTH;
		tpGridBag.setConstraints(answersScrollPane, tpConstraints);
		tablesPanel.add(answersScrollPane);
		tpConstraints.gridy++;
		tpConstraints.weighty = 0;
		tpConstraints.insets = new Insets(0, 10, 0, 10);
		tpConstraints.fill = GridBagConstraints.NONE;
		tpGridBag.setConstraints(answersNote, tpConstraints);
		tablesPanel.add(answersNote);
		
		// The true argument turns on continuous layout, so both halves are redrawn while the
		// divider is dragged.
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, mQuestionsPanel, tablesPanel);
		splitPane.setDividerSize(6);
		splitPane.setOneTouchExpandable(true);
		
		// top level panel layout
		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout gridBag = new GridBagLayout();
		setLayout(gridBag);
		
		// layout name & description lines
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets(0, 5, 2, 0);
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(nameLabel, constraints);
		add(nameLabel);
		
		constraints.weightx = 1.0;
		constraints.gridx++;
		constraints.insets = new Insets(0, 2, 2, 5);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(mNameField, constraints);
		add(mNameField);

		// The larger bottom inset gives the delete button extra space below it, separating it from
		// the description row.
		constraints.weightx = 0;
		constraints.gridx++;
		constraints.insets = new Insets(0, 0, 10, 0);
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(deleteButton, constraints);
		add(deleteButton);

		constraints.weightx = 0;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.insets = new Insets(0, 5, 2, 0);
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(descriptionLabel, constraints);
		add(descriptionLabel);

    JScrollPane descPane = new JScrollPane(mDescriptionField);
    // Minimum and preferred size are both fixed, and the row has weighty 0, so HORIZONTAL fill
    // only widens the description while its height stays at 33.
    descPane.setMinimumSize(new Dimension(500, 33));
    descPane.setPreferredSize(new Dimension(500, 33));
    // Spans columns 1 and 2, so the description runs under both the name field and the delete
    // button.
    constraints.gridwidth = 2;
		constraints.weightx = 1.0;
		constraints.gridx++;
		constraints.insets = new Insets(0, 2, 2, 5);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(descPane, constraints);
		add(descPane);

		// layout the splitPane taking the width of the panel
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy++;
		// Every other row has weighty 0, so the split pane takes all of the panel's extra height;
		// the exact value 2 does not matter.
		constraints.weighty = 2;
		constraints.insets = new Insets(0, 5, 0, 5);
		constraints.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(splitPane, constraints);
		add(splitPane);
		
		// legend for values not defined in the selected language
		constraints.gridy++;
		// Still inherits gridwidth 3 and gridx 0 from the split pane row, so the legend sits under
		// its left edge.
		constraints.weighty = 0;
		constraints.insets = new Insets(0, 5, 0, 5);
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(undefinedLegend, constraints);
		add(undefinedLegend);
	}
	/**
	 * Get the localized name of this tab's language
	 */
	public String getName()
	{
		return mLanguageName;
	}

	/**
	 * Convenience method to set Language and localized language name.
	 * Will use default language if null is entered
	 */
	private void setLanguage(Language pLanguage)
	{
		if(pLanguage != null)
			mLanguage = pLanguage;
		else
			mLanguage = sDefaultLanguage;
		// The tab name is the last alias, so aliases {a, b} give "b"; a null or empty alias array
		// gives "English".
		String aliases[] = mLanguage.getAliases();
        if((aliases == null) || (aliases.length == 0))
			mLanguageName = "English";
        else
			mLanguageName = aliases[aliases.length - 1];
	}

	protected Language getLanguage()
	{
		return mLanguage;
	}

	/**
	 * Set the name for the Intent displayed (space delimited)
	 */
	public void setDisplayName(String pName)
	{
		mNameField.setText(pName);
	}
	/**
	 * Get the name for the Intent displayed (space delimited)
	 */
	public String getDisplayName()
	{
		String displayName = null;   
		// Trimmed first, so blank text and text inherited from the default language (starting with
		// '*') both return null. For example, "* Book" gives null, and "Book\nflight" gives "Book
		// flight".
		String nameText = mNameField.getText().trim();
		if((nameText.length() > 0) && !nameText.startsWith("*"))
			displayName = StringKit.replaceChars(nameText, "\n", " "); 
		return displayName;
	}
	/**
	 * Get the description for the Intent (customer semantics)
	 */
	public String getDescription()
	{
		String description = null;   
		// Same null rules as getDisplayName, but line breaks are kept.
		String descriptionText = mDescriptionField.getText().trim();
		if((descriptionText.length() > 0) && !descriptionText.startsWith("*"))
			description = descriptionText; 
		return description;
	}
	/**
	 * set the description for the Intent (customer semantics)
	 */
	public void setDescription(String pDescription)
	{
		mDescriptionField.setText(pDescription);
	}

	/** return 4 to indicate that this is an Intent tab
	 */
	public int getType(){return 4;}

	/**
	 * return the AnswersTable for this Intent
	 */
	public IntentAnswersTable getAnswersTable()
	{
		return mAnswersTable;
	}

	protected Intent getIntent()
	{
		return mIntent;
	}

	/**
	 * return the QuestionsPanel for this Intent
	 */
	public IntentQuestionsPanel getQuestionsPanel()
	{
		return mQuestionsPanel;
	}

	/**
	 * compute whether IML expression matches all QuestionsPanel questions
	 */
	protected void testCondition()
	{
        // stop any pending table edit (ie. save it) so that new question will be shown
        // (otherwise the table cell editor intercepts the question text)
        saveEditedTableCell();

		// The questions panel may return null, in which case that group is skipped.
		List targetQuestions = mQuestionsPanel.getOkQuestions();
		if(targetQuestions != null)
		{
			// matchStatus is filled in list order, so index i holds the result for the i-th
			// question.
			boolean[] matchStatus = new boolean[targetQuestions.size()];
			int matchCount = 0;
			Iterator questionIter = targetQuestions.iterator();
			int i = 0;
			for(; questionIter.hasNext(); i++)
			{
				String question = (String)questionIter.next();
				// The assignment both stores the result and serves as the if condition.
				if(matchStatus[i] = doesImlMatchQuestion(question))
					matchCount++;
			}
			mQuestionsPanel.setOkMatches(matchStatus);
		}
		List badQuestions = mQuestionsPanel.getBadQuestions();
		if(badQuestions != null)
		{
			boolean[] matchStatus = new boolean[badQuestions.size()];
			int matchCount = 0;
			Iterator questionIter = badQuestions.iterator();
			int i = 0;
			for(; questionIter.hasNext(); i++)
			{
				String question = (String)questionIter.next();
				if(matchStatus[i] = doesImlMatchQuestion(question))
					matchCount++;
			}
			mQuestionsPanel.setBadMatches(matchStatus);
		}
	}
	/** 
	* Does the current IML expression match the given question
	*/
	private boolean doesImlMatchQuestion(String pQuestion)
	{

		boolean imlMatched = false;
		try
		{
			if(pQuestion != null)
			{
				// The question is analysed in this tab's language, so the same IML can match
				// differently on different language tabs.
				Sentence sentence = Execution.context().languageanalysis().newSentence(pQuestion, mLanguage);

				Matcher matcher = new SentenceMatcher(sentence);
				// The IML is read from the frame on every call, so unsaved edits are tested. A
				// null IML counts as no match.
				String iml = mIntentFrame.getIML();
				if(iml != null)
				{
					VariableInstantiation vi = IntentMatchDialog.match(matcher, iml, sentence, 1);
					// Any non-null instantiation means the IML matched.
					imlMatched = (vi != null);
				}
			}
		}
		catch(RenreviaException ex)
		{
			// A RenreviaException is reported and the question counts as unmatched; other
			// exceptions are not caught here.
			Kit.handleProgramException(ex);
		}
		return imlMatched;
	}
	/**
	* Update the Intent with data from the Language panel
	*/
	public Intent updateIntent(Intent pIntent) throws Exception
	{
		// Commits a pending table edit so the parameter list read below includes it.
		saveEditedTableCell();
		if(pIntent != null && mParametersTable != null)
		{
			// Only the parameters list is written into the Intent here. A null pIntent skips this
			// step but still becomes mIntent and is returned.
			pIntent.setParameters(mParametersTable.getParametersList());
		}
		mIntent = pIntent;
		return mIntent;
	}

	/** get the OK questions for this language, or null if there are none
	*/
	public List getOkQuestions()
	{
		List langOkQuestions = null;
		List okQuestions = mQuestionsPanel.getOkQuestions();
		// An empty list is turned into null, so callers check a single "no questions" case.
		if(okQuestions != null && okQuestions.size() > 0)
			langOkQuestions = okQuestions;
		return langOkQuestions;
	}

	/** get the BAD questions for this language, or null if there are none
	*/
	public List getBadQuestions()
	{
		List langBadQuestions = null;
		List badQuestions = mQuestionsPanel.getBadQuestions();
		if(badQuestions != null && badQuestions.size() > 0)
			langBadQuestions = badQuestions;
		return langBadQuestions;
	}

	/**
	* set the Intent to edit in this Language panel
	*/
	public void setIntent(Intent pIntent)
	{
		// A null Intent is ignored, and the previously edited Intent stays in place.
		if(pIntent != null)
		{
			mIntent = pIntent;

			Color nameColor = Color.black;
			// Fallback example: if this language has no name but the default has "Book", the field
			// shows "* Book" in red. If neither has a name, the field is blank and black.
			String displayName = mIntent.getDisplayName(mLanguage);
			if(displayName == null)
			{
				displayName = mIntent.getDisplayName(sDefaultLanguage);
				if(displayName != null)
				{
					displayName = "* " + displayName;
					nameColor = Color.red;
				}
				else
					displayName = "";
			}
			mNameField.setText(displayName);
			mNameField.setForeground(nameColor);

			Color descriptionColor = Color.black; 
			String description = mIntent.getDescription(mLanguage);
			if(description == null)
			{
				description = mIntent.getDescription(sDefaultLanguage);
				if(description != null)
				{
					description = "* " + description;
					descriptionColor = Color.red;
				}
				else
					description = "";
			}
			mDescriptionField.setText(description);
			mDescriptionField.setForeground(descriptionColor);

			// The same Intent is passed to all three child components so they edit the same
			// object.
			mQuestionsPanel.setIntent(mIntent);
			mParametersTable.setIntent(mIntent);
			mAnswersTable.setIntent(mIntent);
		}
	}
	/** test whether this Language tab is all empty
	*/
	public boolean isEmpty()
	{
		saveEditedTableCell();
		// More than one row always means data. A single row counts as empty only when its first
		// cell is the empty string. Name, description and questions are not checked.
		if(mParametersTable.getRowCount() > 1)	
			return false;
		if(mParametersTable.getRowCount() == 1)	
		{
			String id = (String)mParametersTable.getValueAt(0, 0);
			if(!id.equals(""))
				return false;
		}
		if(mAnswersTable.getRowCount() > 1)	
			return false;
		if(mAnswersTable.getRowCount() == 1)	
		{
			String id = (String)mAnswersTable.getValueAt(0, 0);
			if(!id.equals(""))
				return false;
		}
		return true;
	}

	/** test whether this Language tab has required data
	*/
	public boolean isHealthy(StringBuffer pMsgBuffer, String pType)
	{
		boolean healthy = true;
		saveEditedTableCell();
		// A name counts as missing if it is blank or starts with '*', meaning it was inherited
		// from the default language; the message names this tab's language.
		String displayName = mNameField.getText();
		if(displayName == null || displayName.trim().length() == 0
		|| displayName.startsWith("*"))
		{
			pMsgBuffer.append("There is no display name for " + getName()+ ".\n");
			healthy = false;
		}
		return healthy;
	}

	/** stop any editing questions field or tables
	*/
	protected void saveEditedTableCell()
	{
		// stop any pending table edit (ie. save it) so that new question will be shown
		// (otherwise the table cell editor intercepts the question text)
		GUIKit.saveChangeInEditedCell(mParametersTable);
		// Both tables are committed, the responses table after the parameters table.
		GUIKit.saveChangeInEditedCell(mAnswersTable);
	}
}
