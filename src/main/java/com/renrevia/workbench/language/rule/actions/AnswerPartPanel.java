/*
 * Edits one answer part of a rule action as a Swing panel: a purpose list, an answer-method list,
 * a score list and a delete button sit in the top row, and one AnswerSourcePanel for the selected
 * method sits below them. Selecting a method builds a new source panel from that method's index in
 * AnswerSource.SOURCE_TYPES. Selecting a purpose rebuilds the method list: jump-to-page offers
 * only URL and documents sources, and other purposes offer every source except URL. setAnswerPart
 * loads a part by driving these selections, getAnswerPart reads them back, and each panel swap
 * refreshes the tab title in the ActionFrame.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.PluginAnswerSource;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class AnswerPartPanel extends JPanel                                     
{

	private static final String PAGE_WARP_PURPOSE = "JUMP_TO_PAGE";

	/**
	 * Panel for answer methods and parameters
	 */

	//
	// ATTRIBUTES
	//

	private JComboBox mPurposeComboBox = new JComboBox();
	private JComboBox	mMethodComboBox = new JComboBox();
	private JComboBox mScoresComboBox = new JComboBox();
	private WLabel mMethodLabel = new WLabel(Resources.get("ANSWER_METHOD")+": ");
	/**
	 * The panel shown in row 1; getAnswerPart, isEmpty and isHealthy delegate to it.
	 */
	private AnswerSourcePanel mSourcePanel;
	/**
	 * The panel shown before the last swap, kept so that switching to jump-to-page can bring back
	 * a URL or documents panel with its entries instead of creating an empty one.
	 */
	private AnswerSourcePanel mPrevSourcePanel;

	private GridBagLayout mGridBag = new GridBagLayout();
	/**
	 * Shared by the constructor and setSourcePanel; fields a use does not reset carry over, so
	 * setSourcePanel inherits the anchor last set for the delete button.
	 */
	private GridBagConstraints mConstraints = new GridBagConstraints();

	private ActionFrame mActionFrame;

	/**
	 * Kept so setAnswerPart can pick the process-wizard entry by identity; replaced each time the
	 * method list is rebuilt.
	 */
	private ChoiceItem mProcessWizardChoice;
	/**
	 * Index of URL_ANSWERSOURCE in AnswerSource.SOURCE_TYPES, recorded while the method list is
	 * built and used to create a URL panel directly, since other purposes keep URL out of the
	 * list.
	 */
	private int mUrlSourceType;
	private int mJumpToPageType = -1;


	public AnswerPartPanel(final ActionFrame pActionFrame) 
	{
		super();

		mActionFrame = pActionFrame;

		WLabel purpose_label = new WLabel(Resources.get("ANSWER_PURPOSE") + ": ");
		WLabel score_label = new WLabel(Resources.get("ANSWER_SCORE") + ": ");

		// Order matters: getAnswerPart turns the selected index into a score, so the first entry
		// scores highest.
		mScoresComboBox.addItem(Resources.get("PRIORITY_REQUIRED"));
		mScoresComboBox.addItem(Resources.get("PRIORITY_VERY_IMPORTANT"));
		mScoresComboBox.addItem(Resources.get("PRIORITY_IMPORTANT"));
		mScoresComboBox.addItem(Resources.get("PRIORITY_MINOR"));
		mScoresComboBox.addItem(Resources.get("PRIORITY_TRIVIAL"));

		int[] purposes = AnswerPart.getPurposeTypes();
		for (int i=0; i < purposes.length; i++) 
		{
			int purpose = purposes[i];
			String label = AnswerPart.getPurposeTypeLabel(purpose);
			String name = AnswerPart.getPurposeTypeName(purpose);
			ChoiceItem item = new ChoiceItem(purpose, label);
			// The jump-to-page purpose is found by name, not by a fixed number. If no purpose has
			// that name, mJumpToPageType stays -1 and no purpose is jump-to-page.
			if (name.equals(PAGE_WARP_PURPOSE)) mJumpToPageType = purpose;
			mPurposeComboBox.addItem(item);
		}
		// Added after the loop above, so filling the list does not trigger it; it fires on user
		// selection and when setAnswerPart selects a purpose.
		mPurposeComboBox.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e) 
			{
				mActionFrame.setTitleForAction(AnswerPartPanel.this, getName());
				int purposeType = getSelectedPurposeType();
				// Rebuilding the method list can fire the method listener, which swaps the panel
				// and overwrites mPrevSourcePanel, so both panels are saved first and the choice
				// below sees the panel from before this change.
				AnswerSourcePanel restorePanel = mPrevSourcePanel;
				AnswerSourcePanel leftPanel = mSourcePanel;
				setSourcesForPurpose(purposeType);
				mPrevSourcePanel = restorePanel;

				// For jump-to-page, reuse the earlier URL or documents panel when there is one,
				// else create a URL panel; any other purpose no longer allows a URL panel, so it
				// is replaced by the panel for the selected method.
				if (purposeType == mJumpToPageType) 
				{
					if (mPrevSourcePanel != null && 
							(mPrevSourcePanel instanceof DocumentsSourcePanel ||
									mPrevSourcePanel instanceof UrlSourcePanel)
							) 
					{
						setSourcePanel(mPrevSourcePanel);
					} else 
					{
						setSourcePanel(mUrlSourceType);
					}
				} else 
				{
					if (mSourcePanel != null && 
							mSourcePanel instanceof UrlSourcePanel) 
					{
						ChoiceItem item = (ChoiceItem) mMethodComboBox.getSelectedItem();
						if (item != null) 
						{
							setSourcePanel(item.getType());
						}
					}
				}
				// Afterwards the previous panel is the one shown before this purpose change, not
				// one created during it.
				mPrevSourcePanel = leftPanel;
			}

		});
		// Registered before setSourcesForPurpose(0) below: adding the first item to the empty list
		// selects it and fires this listener, which creates the initial source panel.
		mMethodComboBox.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e) 
			{
				ChoiceItem item = (ChoiceItem) mMethodComboBox.getSelectedItem();
				if (item != null) 
				{
					setSourcePanel(item.getType());
				}
			}

		});
		// Passes 0 as the purpose, so the list is the jump-to-page list only if mJumpToPageType is
		// 0.
		setSourcesForPurpose(0);

		Action deleteAction = new AbstractAction("", GUIKit.icon("REMOVE_ELEMENT")) 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Nothing changes if the user declines the confirmation.
				if (LEKSKit.confirmed(mActionFrame, 
						Resources.get("RULE_DELETE_ACTION_TAB_MSG",
								new String[] {getName()}),
								Resources.get("CONFIRM_DELETE_TITLE"),
								GUIKit.icon("DELETE_BIG")))
				{
					mActionFrame.removeAction(AnswerPartPanel.this);
					mActionFrame.adjustActions();
				}
			}
		};
		JButton deleteButton = new JButton(deleteAction);
		deleteButton.setToolTipText(Resources.get("RULE_TOOLTIP_DELETE_ANSWER_PART"));
		deleteButton.setBorder(null);

		// layout the top pull-down menus
		JPanel pulldown_panel = new JPanel();
		GridBagLayout pulldown_gridbag = new GridBagLayout();
		GridBagConstraints pulldown_constraints = new GridBagConstraints();
		pulldown_panel.setLayout(pulldown_gridbag);
		pulldown_constraints.insets = new Insets(0,0,0,0);
		pulldown_constraints.gridx = 0;
		pulldown_constraints.gridy = 0;
		pulldown_constraints.weightx = 0.0;
		pulldown_constraints.anchor = GridBagConstraints.EAST;
		pulldown_gridbag.setConstraints(purpose_label, pulldown_constraints);
		pulldown_panel.add(purpose_label);
		pulldown_constraints.anchor = GridBagConstraints.WEST;
		pulldown_constraints.gridx++;
		pulldown_constraints.weightx = 1.0;	
		pulldown_gridbag.setConstraints(mPurposeComboBox, pulldown_constraints);
		pulldown_panel.add(mPurposeComboBox);
		// method label
		pulldown_constraints.insets = new Insets(0,10,0,0);
		pulldown_constraints.gridx++;
		pulldown_constraints.gridy = 0;
		pulldown_constraints.weightx = 0.0;
		pulldown_gridbag.setConstraints(mMethodLabel, pulldown_constraints);
		pulldown_panel.add(mMethodLabel);
		// method combo box
		pulldown_constraints.insets = new Insets(0,0,0,0);
		pulldown_constraints.gridx++;	
		pulldown_constraints.weightx = 1.0;
		pulldown_gridbag.setConstraints(mMethodComboBox, pulldown_constraints);
		pulldown_panel.add(mMethodComboBox);
		// score label
		pulldown_constraints.anchor = GridBagConstraints.EAST;
		pulldown_constraints.insets = new Insets(0,10,0,0);
		pulldown_constraints.gridx = 0;
		pulldown_constraints.gridy++;
		pulldown_constraints.weightx = 0.0;
		pulldown_gridbag.setConstraints(score_label, pulldown_constraints);
		pulldown_panel.add(score_label);
		pulldown_constraints.anchor = GridBagConstraints.WEST;
		pulldown_constraints.fill = GridBagConstraints.HORIZONTAL;
		pulldown_constraints.insets = new Insets(0,0,0,0);
		pulldown_constraints.gridx++;
		pulldown_constraints.weightx = 1.0;
		pulldown_gridbag.setConstraints(mScoresComboBox, pulldown_constraints);
		pulldown_panel.add(mScoresComboBox);	

		// Outer grid: row 0 holds the pulldowns in column 0 and the delete button in column 1;
		// setSourcePanel puts the source panel in row 1 across both columns.
		setLayout(mGridBag);

		// put pulldowns in top left corner
		mConstraints.insets = new Insets(5,5,10,5);
		mConstraints.gridwidth = 1;
		mConstraints.gridx = 0;
		mConstraints.gridy = 0;
		mConstraints.weightx = 0.0;
		mConstraints.weighty = 0.0;
		mConstraints.anchor = GridBagConstraints.NORTHWEST;
		mConstraints.fill = GridBagConstraints.HORIZONTAL;
		mGridBag.setConstraints(pulldown_panel, mConstraints);
		add(pulldown_panel);

		// put close button at far right top
		mConstraints.gridx = 1;
		mConstraints.insets = new Insets(0,0,10,0);
		mConstraints.anchor = GridBagConstraints.NORTHEAST;
		mConstraints.fill = GridBagConstraints.NONE;
		mGridBag.setConstraints(deleteButton, mConstraints);
		add(deleteButton);

	}

	/**
	 * Empties and refills the method list for the given purpose. Each item's type is its index
	 * into AnswerSource.SOURCE_TYPES, which createAnswerSourcePanel expects; preference sources
	 * are never offered.
	 */
	private void setSourcesForPurpose(int pPurpose) 
	{
		ChoiceItem selectedItem = (ChoiceItem)mMethodComboBox.getSelectedItem();
		int selectedType = (selectedItem!=null) ? selectedItem.getType() : -1;
		ChoiceItem choice;
		String sourceType;
		mMethodComboBox.removeAllItems();
		for (int i=0; i < AnswerSource.SOURCE_TYPES.length; i++) 
		{
			sourceType = AnswerSource.SOURCE_TYPES[i];
			if (sourceType.equals("PREFERENCE_ANSWERSOURCE")) continue;
			if (sourceType.equals("URL_ANSWERSOURCE")) 
			{
				mUrlSourceType = i;
			}
			// Jump-to-page offers only URL and documents sources; any other purpose offers every
			// remaining source except URL.
			if ((pPurpose == mJumpToPageType && 
					(sourceType.equals("URL_ANSWERSOURCE") || 
							sourceType.equals("DOCUMENTS_ANSWERSOURCE"))) ||
							(pPurpose != mJumpToPageType && 
									!sourceType.equals("URL_ANSWERSOURCE"))) 
			{
				choice = new ChoiceItem(i, Resources.get(sourceType));
				if (sourceType.equals("PROCESS_WIZARD_ANSWERSOURCE")) 
				{
					mProcessWizardChoice = choice;
				}
				mMethodComboBox.addItem(choice);
				// Reselects by index, so documents stays selected across a switch to jump-to-page,
				// while a method not offered there leaves the first added item selected.
				if (selectedType == i) 
				{
					mMethodComboBox.setSelectedItem(choice);
				}
			}
		}	
	}
	
	/**
	 * Falls back to the first purpose type when nothing is selected.
	 */
	private int getSelectedPurposeType() {
		ChoiceItem item = (ChoiceItem) mPurposeComboBox.getSelectedItem();
		int purposeType;
		if (item == null) {
			purposeType = AnswerPart.getPurposeTypes()[0];
		} else {
			purposeType = item.getType();
		}
		return purposeType;
	}
	
	public AnswerPart getAnswerPart() 
	{
		int purposeType = getSelectedPurposeType();
		// Maps the list position to a score: with five entries, index 0 gives 5/5 = 1.0, index 2
		// gives 3/5 = 0.6 and index 4 gives 1/5 = 0.2. The cast applies before the division, so it
		// is not integer division, which would give 0 for every index but 0.
		int numScores = mScoresComboBox.getItemCount();
		int pos = mScoresComboBox.getSelectedIndex();
		float score = (float)(numScores-pos)/numScores;
		AnswerPart answerPart =
			new AnswerPart(purposeType,
					mSourcePanel.getAnswerSource(),
					score);
		return answerPart;
	}

	private void setSourcePanel(int pType) 
	{
		setSourcePanel(AnswerSourcePanel.createAnswerSourcePanel(pType,mActionFrame));
	}

	/**
	 * Removes the current panel, remembers it as previous, and places the new one in row 1
	 * spanning both columns and taking all extra space.
	 */
	private void setSourcePanel(AnswerSourcePanel pSourcePanel) 
	{
		if (mSourcePanel != null) 
		{
			remove(mSourcePanel);
			mPrevSourcePanel = mSourcePanel;
		}
		mSourcePanel = pSourcePanel;

		mConstraints.insets = new Insets(0,5,5,5);
		mConstraints.gridy = 1;		
		mConstraints.gridx = 0;
		mConstraints.gridwidth = 2;
		mConstraints.fill = GridBagConstraints.BOTH;
		mConstraints.weighty = 1.0;
		mConstraints.weightx = 1.0;

		mGridBag.setConstraints(mSourcePanel, mConstraints);
		add(mSourcePanel);

		// The title comes from getName, which reads the current purpose and method selections.
		mActionFrame.setTitleForAction(this, getName());

	}

	/**
	 * Sets the purpose first so the method list matches it, then the method, whose listener
	 * creates the matching source panel, and only then fills that panel. Clearing mPrevSourcePanel
	 * first keeps a panel from earlier editing from being reused by the purpose listener.
	 */
	public void setAnswerPart(final AnswerPart pPart) 
	{
		mPrevSourcePanel = null;
		int purpose = pPart.getPurpose();
		ChoiceItem purpose_item;
		for (int i = 0; i < mPurposeComboBox.getItemCount(); i++) 
		{
			purpose_item = (ChoiceItem)mPurposeComboBox.getItemAt(i);
			if (purpose_item.getType() == purpose) 
			{
				mPurposeComboBox.setSelectedItem(purpose_item);
			}
		}
		AnswerSource answerMethod = pPart.getSource();
		String methodType = answerMethod.getType();
		if (!methodType.equals("URL_ANSWERSOURCE")) 
		{
			String methodTypeName = Resources.get(methodType);
			String pwTypeName = "Process Wizard";
			// A plugin named "Process Wizard" is shown as the process-wizard choice, not as a
			// plain plugin. That choice is matched by identity, not by its display text.
			boolean pwMethod = (mProcessWizardChoice != null && 
					methodType.equals("PLUGIN_ANSWERSOURCE") &&
					(((PluginAnswerSource) answerMethod).getName().equals(pwTypeName)));
			ChoiceItem choiceItem;
			for(int i=0; i<mMethodComboBox.getItemCount(); i++) 
			{
				choiceItem = (ChoiceItem) mMethodComboBox.getItemAt(i);
				String choiceName = choiceItem.getName();
				if (pwMethod && choiceItem == mProcessWizardChoice) 
				{
					mMethodComboBox.setSelectedItem(mProcessWizardChoice);
					break;
				} else 
				{
					if (choiceName.equals(methodTypeName) && !pwMethod) 
					{
						mMethodComboBox.setSelectedItem(choiceItem);
						break;
					}
				}
			}
		} else 
		{
			// URL is not in the method list for most purposes, so its panel is created directly
			// rather than through a selection.
			setSourcePanel(mUrlSourceType);
		}
		// Fills whichever panel the steps above left in place.
		mSourcePanel.setAnswerSource(answerMethod);

		// Inverse of getAnswerPart: a score of 0.6 with five entries gives 5 − 3 = 2, the third
		// entry.
		int numScores = mScoresComboBox.getItemCount();
		float score = pPart.getScore();
		int index = (int)(numScores - (score*numScores));
		mScoresComboBox.setSelectedIndex(index);
	}
	
	/**
	 * Gives "purpose: method" from the two lists' display names, or "purpose: URL" while the
	 * method list is hidden.
	 */
	public String toString() 
	{
		String s = "";
		if (mPurposeComboBox != null && mMethodComboBox != null) 
		{
			String purpose_str = ((ChoiceItem)mPurposeComboBox.getSelectedItem()).getName();
			String source_str = mMethodComboBox.isVisible() ? ((ChoiceItem)mMethodComboBox.getSelectedItem()).getName() : "URL";
			s = (purpose_str+": "+source_str);
		}
		return s;
	}
	/**
	 * Overrides Component.getName, so the tab title set through setTitleForAction follows the
	 * selections.
	 */
	public String getName() 
	{
		return toString();
	}

	public AnswerSourcePanel getSourcePanel() 
	{
		return mSourcePanel;
	}

	public ChoiceItem getSelectedItem() 
	{
		return (ChoiceItem) mMethodComboBox.getSelectedItem();
	}
	
	public boolean isEmpty() {
		return mSourcePanel.isEmpty();
	}
	
	public boolean isHealthy(StringBuffer pMsgBuffer) {
		return mSourcePanel.isHealthy(pMsgBuffer);
	}

	/**
	 * Prints each score label with the score getAnswerPart would assign to it, from 1.0 for the
	 * first to 0.2 for the last.
	 */
	public static void main(String[] pArgs) 
	{
		JComboBox scores = new JComboBox();
		scores.addItem(Resources.get("PRIORITY_REQUIRED"));
		scores.addItem(Resources.get("PRIORITY_VERY_IMPORTANT"));
		scores.addItem(Resources.get("PRIORITY_IMPORTANT"));
		scores.addItem(Resources.get("PRIORITY_MINOR"));
		scores.addItem(Resources.get("PRIORITY_TRIVIAL"));
		int scoresCount = scores.getItemCount();
		for (int i=0; i < scoresCount; i++) 
		{
			String s = (String)scores.getItemAt(i);
			float score = (float)(scoresCount-i)/scoresCount;
			System.out.println(s+" = "+score);
		}
	}
}
