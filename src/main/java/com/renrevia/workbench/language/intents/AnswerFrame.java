/*
 * Editor window for one dictionary answer, shown as an internal frame on the workbench desktop.
 * createFrame either brings forward an open frame for the same answer or builds a new one and
 * fills it with populateFromObject, which copies the answer and creates one tab per content
 * language. getDomainDataObject writes the window state back into that copy: template by purpose,
 * flags, per-tab content, intents and parameter values. isEmpty and isHealthy inspect the same
 * state, and saveContent and modifyContent turn an IM answer's fields into a CONTENT XML request
 * for IMWSClient. mAnswer and the inherited mDataObject always point at the same answer object,
 * and one user preference node, shared by every frame, stores the URL-validation option.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.IMAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.IntentObject;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.imws.IMWSClient;
import com.renrevia.imws.IMWSException;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Frame for editing a dictionary answer (response).
 */
public class AnswerFrame extends GenericAnswerFrame
{
	private static final long serialVersionUID = 8100L;

	/*
	 * Constants
	 */
	private static final Key IMWS = new Key("businessWorkbench.imws");
	/**
	 * Entry in the IMWS configuration map whose value is sent as the view REFERENCE_KEY in IM
	 * content requests.
	 */
	private static final String REPOSITORY_KEY = "repository";
	/**
	 * Filled on first use by getImRepositoryName; it stays null while the configuration has no
	 * IMWS map, so the lookup is repeated on each call until one appears.
	 */
	private static String sImRepositoryName = null;
	/**
	 * Static, so every frame reads and writes the same per-user node belonging to the Launcher
	 * package.
	 */
	private static Preferences sPrefs = Preferences
			.userNodeForPackage(Launcher.class);
	/**
	 * Preference key for the "don't validate URLs" menu option; reads default to false when the
	 * key was never stored.
	 */
	private static final String DONT_VALIDATE_URLS_PREF = "ire_dont_validate_urls";

	/**
	 * Language whose field names are compared with the channel template's names in
	 * imTemplateMatches.
	 */
	private static final Language sDefaultLanguage = Kit.DEFAULT_LANG;

	// XML attribute and node names used in IM content requests
	private static final String ATTRIBUTE_RECORDID_NAME = "RECORDID";
	/**
	 * Used both as the root element of outgoing requests and as the step under DATA where the
	 * response carries the record id.
	 */
	private static final String NODE_CONTENT_NAME = "CONTENT";
	private static final String NODE_DATA_NAME = "DATA";

	/**
	 * The answer being edited: the copy made in populateFromObject, or a new object created in
	 * getDomainDataObject; it stays null on a frame opened empty.
	 */
	private Answer mAnswer;
	/**
	 * Same object as the inherited mNamePanel, kept under its own type so purpose and profiles can
	 * be read and set.
	 */
	private AnswerNamePanel mAnswerNamePanel;

	/**
	 * Bring forward the frame already showing the given answer, or open a new
	 * frame for it (an empty one if no answer is given).
	 */
	public static void createFrame(DomainDataObject pObject) throws Exception
	{
		AnswerFrame answerFrame = null;
		if (pObject != null && pObject instanceof Answer)
		{
			// A frame already showing an object with this uuid is brought to the front instead of
			// opening a second editor for it.
			DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());
			if (ddoFrame != null)
			{
				frontAndCenterFrame(ddoFrame);
				return;
			}

			answerFrame = new AnswerFrame();
			answerFrame.populateFromObject(pObject);
		}
		else
		{
			try
			{
				// Only here is MissingDataException caught; it is logged, answerFrame stays null
				// and nothing is shown, while other exceptions and any exception on the populate
				// path reach the caller.
				answerFrame = new AnswerFrame();
			}
			catch (MissingDataException ex)
			{
				Debug.pl("Error creating Intent frame: " + ex.getMessage());
			}
		}
		if (answerFrame != null)
		{
			LEKSKit.center(answerFrame);
			LEKSKit.DESKTOP.add(answerFrame);
			answerFrame.setVisible(true);
			answerFrame.repack();
			try
			{
				// A vetoed selection is ignored, so the frame still appears, just without focus.
				answerFrame.setSelected(true);
			}
			catch (PropertyVetoException ex)
			{
			}
		}
	}

	static String getImRepositoryName() throws ConfigException
	{
		// The configuration is read at most until a name is cached; if the IMWS map exists but
		// lacks the repository entry, calling toString on the missing value throws a
		// NullPointerException.
		if (sImRepositoryName == null)
		{
			Map imwsConfigMap = (Map) Execution.context().config().get(IMWS);
			if (imwsConfigMap != null)
			{
				sImRepositoryName = imwsConfigMap.get(REPOSITORY_KEY)
						.toString();
			}
		}
		return sImRepositoryName;
	}

	/**
	 * We want the Template in the dictionary to match the one defined for the
	 * purpose.
	 */
	public static boolean imTemplateMatches(IMAnswer pImAnswer)
			throws IMWSException
	{
		// Result is true only when the answer and both templates exist and every field of the
		// answer's template has a channel field with the same ID, a matching type, the same
		// required flag and a name equal, ignoring case, to the field's default-language name.
		// Channel fields absent from the answer's template are not checked, and a null field list
		// counts as a match. An IntentException goes to Kit.handleProgramException and the value
		// reached so far is returned.
		boolean templatesMatch = false;
		if (pImAnswer != null)
		{
			try
			{
				final int purpose = pImAnswer.getPurpose();
				String channel = AnswerPart.getMatchedChannelName(purpose);
				ChannelTemplate channelTemplate = ChannelTemplate
						.getChannelTemplate(channel);
				Template isTemplate = pImAnswer.getTemplate();
				if (isTemplate != null && channelTemplate != null)
				{
					templatesMatch = true;
					// Example: fields A and B, with B required in the answer but optional in the
					// channel template, gives false at B and stops the loop.
					List fields = isTemplate.getFields();
					if (fields != null)
					{
						Iterator iter = fields.iterator();
						while (iter.hasNext())
						{
							Field isField = (Field) iter.next();
							ChannelField channelField = channelTemplate
									.getFieldById(isField.getID());
							if (channelField == null
									|| !channelField.isMatchType(isField
											.getType())
									|| channelField.isRequired() != isField
											.isRequired()
									|| !channelField.getName()
											.equalsIgnoreCase(
													isField
															.getName(sDefaultLanguage)))
							{
								templatesMatch = false;
								break;
							}
						}
					}
				}
			}
			catch (IntentException ex)
			{
				Kit.handleProgramException(ex);
			}
		}
		return templatesMatch;
	}

	/**
	 * Its state is loaded from the preference at the end of the constructor and written back on
	 * every toggle.
	 */
	private JCheckBoxMenuItem mDontValidateURLsMenuItem = new JCheckBoxMenuItem(
			Resources.get("ANS_MENU_DONT_VALIDATE_URLS"));
	/**
	 * Mirrors the answer's disable-search flag, which populateFromObject sets and
	 * getDomainDataObject reads back.
	 */
	private JCheckBox mSuppressSearchCB;
	private JCheckBox mSuppressAncestorResponsesCB;

	/**
	 * 
	 */
	public AnswerFrame() throws Exception
	{
		// The components laid out below that are not created here (mLanguageLabel,
		// mAddLanguageButton, mLanguageSelectionPanel, mTabbedPane, mIntentsTable, mTopPanel and
		// the menus) come from the superclass and must exist once super() returns.
		super();
		// Assigned to both fields so the superclass and this class work with one and the same name
		// panel.
		mNamePanel = mAnswerNamePanel = new AnswerNamePanel(this);
		new WLabel("Response Fields:");
		JLabel intentsLabel = new WLabel("Intents Assigned to Response:");
		JLabel intentsNote = new WLabel(
				"NOTE: Only 1 Intent with parameters may be assigned to a response.");
		JLabel undefinedLegend = new WLabel(
				Resources.get("NO_VALUE_FOR_SELECTED_LANGUAGE"));
		undefinedLegend.setForeground(Color.red);

		mSuppressAncestorResponsesCB = new JCheckBox(
				Resources.get("ANS_SUPPRESS_PARENT_LABEL"));
		mSuppressAncestorResponsesCB.setSelected(false);
		mSuppressAncestorResponsesCB.setForeground(Color.blue.darker()
				.darker());

		mSuppressSearchCB = new JCheckBox(Resources
				.get("ANS_SUPPRESS_SEARCH_LABEL"));
		mSuppressSearchCB.setSelected(false);
		mSuppressSearchCB.setForeground(Color.blue.darker().darker());

		/*
		 * Configure & populate the body panel.
		 */
		JPanel bodyPanel = new JPanel();
		GridBagConstraints bpConstraints = new GridBagConstraints();
		GridBagLayout bpGridBag = new GridBagLayout();
		bodyPanel.setLayout(bpGridBag);

		// A new GridBagConstraints starts with gridy set to RELATIVE (-1), so this increment puts
		// the name panel on row 0, spanning four columns.
		bpConstraints.gridwidth = 4;
		bpConstraints.gridy++;
		bpConstraints.weighty = 0;
		bpConstraints.insets = new Insets(0, 5, 0, 5);

		bpConstraints.fill = GridBagConstraints.HORIZONTAL;
		bpGridBag.setConstraints(mAnswerNamePanel, bpConstraints);
		bodyPanel.add(mAnswerNamePanel);

		// Row 1 holds the language label, the add-language button and the language selection
		// panel, with the two checkboxes in the column to their right.
		bpConstraints.gridwidth = 2;
		bpConstraints.gridx = 0;
		bpConstraints.gridy++;
		bpConstraints.weightx = 0.0;
		bpConstraints.weighty = 0.0;
		bpConstraints.insets = new Insets(0, 10, 0, 5);
		bpConstraints.fill = GridBagConstraints.NONE;
		bpConstraints.anchor = GridBagConstraints.NORTHWEST;
		bpGridBag.setConstraints(mLanguageLabel, bpConstraints);
		bodyPanel.add(mLanguageLabel);

		bpConstraints.gridwidth = 1;
		bpConstraints.gridx++;
		bpConstraints.insets = new Insets(27, 10, 0, 5);
		bpConstraints.fill = GridBagConstraints.NONE;
		bpConstraints.anchor = GridBagConstraints.SOUTHEAST;
		bpGridBag.setConstraints(mAddLanguageButton, bpConstraints);
		bodyPanel.add(mAddLanguageButton);

		bpConstraints.gridx++;
		// The selection panel spans rows 1 and 2, so both checkboxes stack beside it, one per row.
		bpConstraints.gridheight = 2;
		bpConstraints.insets = new Insets(0, 0, 0, 0);
		bpConstraints.fill = GridBagConstraints.NONE;
		bpConstraints.anchor = GridBagConstraints.NORTHWEST;
		bpGridBag.setConstraints(mLanguageSelectionPanel, bpConstraints);
		bodyPanel.add(mLanguageSelectionPanel);

		bpConstraints.gridx++;
		bpConstraints.gridheight = 1;
		bpConstraints.insets = new Insets(10, 10, 0, 0);
		bpConstraints.anchor = GridBagConstraints.SOUTHWEST;
		bpGridBag.setConstraints(mSuppressAncestorResponsesCB, bpConstraints);
		bodyPanel.add(mSuppressAncestorResponsesCB);

		bpConstraints.gridy++;
		bpConstraints.insets = new Insets(0, 10, 0, 0);
		bpConstraints.anchor = GridBagConstraints.WEST;
		bpGridBag.setConstraints(mSuppressSearchCB, bpConstraints);
		bodyPanel.add(mSuppressSearchCB);

		// Row 3: the language tabs span the full width. Their weighty of 2.0 against 1.0 for the
		// intents table splits spare height about 2:1 in favour of the tabs.
		bpConstraints.gridwidth = 4;
		bpConstraints.gridx = 0;
		bpConstraints.gridy++;
		bpConstraints.weightx = 2.0;
		bpConstraints.weighty = 2.0;
		bpConstraints.insets = new Insets(0, 10, 5, 10);
		bpConstraints.fill = GridBagConstraints.BOTH;
		bpGridBag.setConstraints(mTabbedPane, bpConstraints);
		bodyPanel.add(mTabbedPane);

		// Rows 4 to 7 hold, in order, the intents label, the intents table, the
		// one-intent-with-parameters note and the red legend.
		bpConstraints.gridy++;
		bpConstraints.weightx = 0.0;
		bpConstraints.weighty = 0.0;
		bpConstraints.insets = new Insets(0, 10, 0, 5);
		bpConstraints.fill = GridBagConstraints.NONE;
		bpGridBag.setConstraints(intentsLabel, bpConstraints);
		bodyPanel.add(intentsLabel);

		JScrollPane intentsScrollpane = new JScrollPane(mIntentsTable);
		bpConstraints.gridy++;
		bpConstraints.weighty = 1.0;
		bpConstraints.insets = new Insets(0, 10, 10, 10);
		bpConstraints.fill = GridBagConstraints.BOTH;
		bpConstraints.anchor = GridBagConstraints.NORTHWEST;
		bpGridBag.setConstraints(intentsScrollpane, bpConstraints);
		bodyPanel.add(intentsScrollpane);

		bpConstraints.gridy++;
		bpConstraints.weighty = 0.0;
		bpConstraints.insets = new Insets(0, 10, 0, 10);
		bpConstraints.fill = GridBagConstraints.NONE;
		bpGridBag.setConstraints(intentsNote, bpConstraints);
		bodyPanel.add(intentsNote);

		bpConstraints.gridy++;
		bpConstraints.weighty = 0.0;
		bpConstraints.insets = new Insets(0, 10, 0, 10);
		bpConstraints.fill = GridBagConstraints.NONE;
		bpGridBag.setConstraints(undefinedLegend, bpConstraints);
		bodyPanel.add(undefinedLegend);

		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout gridBag = new GridBagLayout();
		Container contentPane = getContentPane();
		contentPane.setLayout(gridBag);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(0, 0, 5, 0);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		gridBag.setConstraints(mTopPanel, constraints);
		contentPane.add(mTopPanel);

		// Wrapping the body in a scroll pane lets the frame be smaller than the body's preferred
		// size; the top panel keeps its natural height because its weighty is 0.
		JScrollPane bodyScrollpane = new JScrollPane(bodyPanel);
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.weighty = 2.0;
		constraints.insets = new Insets(0, 0, 5, 0);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		gridBag.setConstraints(bodyScrollpane, constraints);
		contentPane.add(bodyScrollpane);

		setSize(new Dimension(691, 400));
		repack();

		// reset IM cache menu item
		Action resetIMCacheAction = new AbstractAction(
				Resources.get("ANS_MENU_RESET_IM_DOC_CACHE"))
		{
			private static final long serialVersionUID = 8100L;

			public void actionPerformed(ActionEvent e)
			{
				IMWSClient.resetDocIdCache();
			}
		};
		mToolsMenu.add(resetIMCacheAction);

		// dont validate URLs checkbox
		mDontValidateURLsMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each toggle writes the preference at once, so all frames and later sessions see
				// the new value.
				setDontValidateURLsPreference(mDontValidateURLsMenuItem
						.getState());
			}
		});
		mAdvancedMenu.setEnabled(true);
		mAdvancedMenu.add(mDontValidateURLsMenuItem);
		mMenuBar.add(mAdvancedMenu);
		// Set after the listener is attached, but setState fires no ActionEvent, so loading the
		// preference does not write it back.
		mDontValidateURLsMenuItem.setState(getDontValidateURLsPreference());
	}

	/**
	 * @see DomainDataObjectFrame#getType()
	 */
	public int getType()
	{
		return DisplayTypes.ANSWER;
	}

	/**
	 * @see GenericAnswerFrame#getAnswer()
	 */
	public GenericAnswer getAnswer()
	{
		return mAnswer;
	}

	/**
	 * @see DomainDataObjectFrame#getDomainDataObject(boolean)
	 */
	public DomainDataObject getDomainDataObject(boolean pCreateNewID)
			throws Exception
	{
		// Commits cells still being edited; without it the value typed into an open cell would be
		// missing from the saved answer.
		savePendingTableEdits();
		// With pCreateNewID a fresh answer of the same type is created under the current domain
		// and name, and both mDataObject and mAnswer are switched to it; only the template is
		// copied across, and everything else is filled in from the window below.
		if (mAnswer != null && pCreateNewID)
		{
			Template newTemplate = mAnswer.getTemplate();
			mDataObject = mAnswer = (Answer) Execution.context()
					.domainDataService()
					.create(mAnswer.getType(), getDomain(), getName());
			/*
			 * Carry the previous template over to the new object.
			 */
			mAnswer.setTemplate(newTemplate);
		}
		else if (mAnswer != null)
		{
			// Without a new ID the existing copy is kept and only its name and domain are
			// refreshed from the window.
			mAnswer.setName(getName());
			mAnswer.setDomain(getDomain());
		}

		if (mAnswer != null)
		{
			try
			{
				Template answerTemplate = null;

				/*
				 * set the template
				 */
				final int purposeID = mAnswerNamePanel.getPurpose();
				// The template follows the purpose. If the purpose has no template name, or the
				// named template isn't in the dictionary, an error dialog is shown but saving goes
				// on and the answer keeps its current template.
				String templateName = AnswerPart
						.getMatchedTemplateName(purposeID);
				if (templateName != null)
				{
					answerTemplate = (Template) DictionaryUtilities
							.getObjectByName("TEMPLATE", templateName);
					if (answerTemplate == null)
					{
						JOptionPane.showMessageDialog(this, Resources
								.get("ANS_TEMPLATE_MISSING_MSG"), Resources
								.get("ANS_TEMPLATE_MISSING_TITLE"),
								JOptionPane.ERROR_MESSAGE);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(this, Resources.get(
							"ANS_NO_TEMPLATE_FOR_PURPOSE",
							new String[]
							{ mAnswerNamePanel.getPurposeName(), }), Resources
							.get("ANS_TEMPLATE_MISSING_TITLE"),
							JOptionPane.ERROR_MESSAGE);
				}

				if (answerTemplate != null)
				{
					mAnswer.setTemplate(answerTemplate);
				}

				/*
				 * Set the rest of the answer's key info.
				 */
				mAnswer.setPurpose(purposeID);
				mAnswer.setProfiles(mAnswerNamePanel.getProfiles());
				mAnswer.setDescription(getDescription());
				mAnswer.setNotes(getNotes());
				mAnswer.setEnabled(mAnswerNamePanel.isEnabled());
				mAnswer.setDisableInheritance(suppressAncestorResponses());
				mAnswer.setDisableSearch(suppressSearch());

				/*
				 * Save all of the answer's content elements, clearing the
				 * existing ones first.
				 */
				mAnswer.setContentElements(null);

				// Every tab is cast to AnswerLanguageTab. A tab whose content map is null adds
				// nothing, so after the clearing above that language has no content in the answer.
				int tabCount = mTabbedPane.getTabCount();
				for (int i = 0; i < tabCount; i++)
				{
					AnswerLanguageTab languageTab = (AnswerLanguageTab) mTabbedPane
							.getComponentAt(i);
					/*
					 * Store each language tab's content, once per language.
					 */
					Map contentMap = languageTab.getContentMap();
					if (contentMap != null)
					{
						String langName = languageTab.getLanguageName();
						mAnswer.setContentElements(langName, contentMap);
					}
				}

				/*
				 * Get the intents that were assigned in the GUI.
				 */
				Set foundIntents = new TreeSet();
				Set intents = mIntentsTable.getAnswer().getIntents();
				if (intents != null)
				{
					Iterator i = intents.iterator();
					while (i.hasNext())
					{
						Intent intent = (Intent) DictionaryUtilities
								.getObjectByName("RULE/INTENT", (String) i
										.next());
						if (intent != null)
						{
							intent.addAnswer(mAnswer);
							foundIntents.add(intent.getName());
						}
					}
				}
				mAnswer.setIntents(foundIntents);

				Map parameters = mIntentsTable.getAnswer()
						.getParameterValues();
				if (parameters != null)
				{
					// The answer gets its own HashMap, so later edits in the table's map don't
					// change the saved values.
					mAnswer.setParameterValues(new HashMap(parameters));
				}
				// Rebinds the table to the answer just saved; when a new object was created above,
				// the table would otherwise still point at the old one.
				mIntentsTable.setAnswer(mAnswer);
			}
			catch (Exception ex)
			{
				// Any failure is reported through Kit.handleProgramException, and the answer is
				// returned with whatever was set before the failure.
				Kit.handleProgramException(ex);
			}
		}
		return mAnswer;
	}

	/**
	 * Populate this frame from a Dictionary Answer (Response page).
	 */
	public void populateFromObject(DomainDataObject pObject) throws Exception
	{
		if (pObject != null && pObject instanceof Answer)
		{
			/*
			 * First make a local copy of the domain data object for
			 * manipulation.
			 */
			Answer answer = (Answer) ((IntentObject) pObject).copy();
			populateGeneralValues(answer);

			/*
			 * Specific values
			 */
			mAnswerNamePanel.setPurpose(answer.getPurpose());
			mAnswerNamePanel.setProfiles(answer.getProfiles());
			setSuppressAncestorResponses(answer.getDisableInheritance());
			setSuppressSearch(answer.getDisableSearch());

			mAnswer = answer;
			mDataObject = answer;
			Template answerTemplate = mAnswer.getTemplate();
			// A missing template only produces a warning; the answer still loads.
			if (answerTemplate == null)
			{
				JOptionPane.showMessageDialog(this, Resources
						.get("ANS_TEMPLATE_MISSING_MSG"), Resources
						.get("ANS_TEMPLATE_MISSING_TITLE"),
						JOptionPane.ERROR_MESSAGE);
			}
			/*
			 * Create the language tabs.
			 */
			boolean tabAdded = false;
			Map contentMap = mAnswer.getContentElements();
			if (contentMap != null)
			{
				Set langSet = contentMap.keySet();
				if (langSet != null)
				{
					// Existing tabs are removed only when the answer has a content map; with a
					// null map any current tabs are kept.
					mTabbedPane.removeAll();
					List tabNameList = new ArrayList();
					Iterator li = langSet.iterator();
					while (li.hasNext())
					{
						String languageCode = (String) li.next();

						/*
						 * The content elements may contain the key "other",
						 * which gets its own tab label instead of a language
						 * label.
						 */
						if (languageCode.equals("other"))
						{
							// The leading space makes " Other" sort before labels that start with
							// a letter: " Other", "English" and "French" stay in that order after
							// sorting.
							tabNameList.add(" Other");
						}
						else
						{
							Language language = LanguageComboBox
									.getLanguageByCode(languageCode);
							String languageLabel = language.getLabel();
							tabNameList.add(languageLabel);
						}
					}

					/*
					 * Create tab panels in alpha order.
					 */
					Collections.sort(tabNameList);
					// Tabs are created from the sorted labels, not from the language codes.
					li = tabNameList.iterator();
					while (li.hasNext())
					{
						String tabName = (String) li.next();
						addLanguageTab(tabName);
						tabAdded = true;
					}
				}
			}
			// An answer without content still gets one tab, in the default language, so the frame
			// never opens with no tabs.
			if (!tabAdded)
			{
				addLanguageTab(Language.DEFAULT_LANGUAGE().getLabel());
			}
			updateLanguageSelectionPanel();
			mIntentsTable.setAnswer(mAnswer);
			repack();
		}
	}

	/**
	 * Is this frame empty? I.e. are the general values and all language tabs
	 * empty?
	 */
	public boolean isEmpty()
	{
		/*
		 * Commit any cell being edited before checking, or the table won't
		 * realize the cell has changed.
		 */
		savePendingTableEdits();
		// General values are checked first; with zero tabs the result is just isGeneralEmpty().
		if (!isGeneralEmpty())
		{
			return false;
		}

		int tabCount = mTabbedPane.getTabCount();
		for (int i = 0; i < tabCount; i++)
		{
			AnswerLanguageTab languageTab = (AnswerLanguageTab) mTabbedPane
					.getComponentAt(i);
			if (!languageTab.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks required fields, the purpose's template and every language tab,
	 * appending any problems to the message buffer.
	 */
	public boolean isHealthy(StringBuffer pMsgBuffer, String pType)
	{
		// A disabled answer gets only the superclass checks; required fields, template and tabs
		// are checked only when it is enabled.
		boolean healthy = super.isHealthy(pMsgBuffer, pType);
		boolean isEnabled = getNamePanel().isEnabled();

		if (isEnabled)
		{
			// Checks the content stored in mAnswer, which the tabs write into only when
			// getDomainDataObject runs.
			if (requiredFieldMissing(pMsgBuffer))
			{
				healthy = false;
			}

			/*
			 * Make sure result-matching template exists.
			 */
			final int purposeID = mAnswerNamePanel.getPurpose();
			// Same purpose-to-template rule as getDomainDataObject, but reported as messages
			// instead of dialogs.
			String templateName = AnswerPart.getMatchedTemplateName(purposeID);
			if (templateName != null)
			{
				Template answerTemplate = null;
				try
				{
					answerTemplate = (Template) DictionaryUtilities
							.getObjectByName("TEMPLATE", templateName);
				}
				catch (Exception ex)
				{
					Kit.handleProgramException(ex);
				}

				if (answerTemplate == null)
				{
					pMsgBuffer.append(Resources.get("ANS_TEMPLATE_NOT_FOUND",
							new String[]
							{ templateName }));
					healthy = false;
				}
			}
			else
			{
				pMsgBuffer.append(Resources.get("ANS_NO_TEMPLATE_FOR_PURPOSE",
						new String[]
						{ mAnswerNamePanel.getPurposeName() }));
				healthy = false;
			}
			int tabCount = mTabbedPane.getTabCount();

			for (int i = 0; i < tabCount; i++)
			{
				AnswerLanguageTab languageTab = (AnswerLanguageTab) mTabbedPane
						.getComponentAt(i);
				// The first unhealthy tab returns false at once, so later tabs add no messages,
				// while earlier problems stay in the buffer.
				if (!languageTab.isHealthy(pMsgBuffer))
				{
					return false;
				}
			}
		}
		return healthy;
	}

	/**
	 * Add a language tab to the main tabbed pane.
	 */
	public Component addLanguageTab(String pTabName)
	{
		// A null tab name adds no tab and returns null; a tab that fails to build is reported
		// through Kit and also gives null.
		Component tabComponent = null;
		if (pTabName != null)
		{
			try
			{
				tabComponent = new AnswerLanguageTab(this, mAnswer, pTabName);
				mTabbedPane.add(tabComponent);
			}
			catch (Exception ex)
			{
				Kit.handleProgramException(ex);
			}
		}
		return tabComponent;
	}

	/**
	 * Report required fields without a default that have no value or IM
	 * reference in some language.
	 */
	private boolean requiredFieldMissing(StringBuffer pMsgBuffer)
	{
		// For each required field without a default, every language key of the answer's content is
		// checked, and both the value and the IM reference must be blank for a miss. Example:
		// required field title, languages en and other, en holding "Hi" and other with no element,
		// adds one message naming title and " Other". All misses are reported, not just the first;
		// a null template or content map gives false.
		boolean requiredFieldIsMissing = false;
		try
		{
			Template template = mAnswer.getTemplate();
			if (template != null)
			{
				List fieldsList = template.getFields();
				if (fieldsList != null)
				{
					Map contentMap = mAnswer.getContentElements();
					Set langSet = contentMap != null ? contentMap.keySet()
							: null;
					if (langSet != null)
					{
						Iterator i = fieldsList.iterator();
						while (i.hasNext())
						{
							Field field = (Field) i.next();
							if (field.isRequired() && field.getDefault() == null) // w/o
																					// a
																					// default
																					// value
							{
								String fieldID = field.getID();
								Iterator li = langSet.iterator();
								while (li.hasNext())
								{
									String languageCode = (String) li.next();
									ContentElement content = mAnswer
											.getContentElement(fieldID,
													languageCode);
									String contentValue = content != null ? content
											.getValue()
											: null;
									String imReference = content != null ? content
											.getIMReference()
											: null;
									if ((contentValue == null || (contentValue
											.trim().length() == 0))
											&& (imReference == null || (imReference
													.trim().length() == 0)))
									{
										/*
										 * The content elements may contain
										 * the key "other", which gets its own
										 * tab label.
										 */
										String tabName;
										if (languageCode.equals("other"))
										{
											tabName = " Other";
										}
										else
										{
											Language language = LanguageComboBox
													.getLanguageByCode(languageCode);
											tabName = language.getLabel();
										}

										pMsgBuffer
												.append(Resources
														.get(
																"ANS_MISSING_FIELD_MSG",
																new String[]
																{
																		fieldID,
																		tabName }));
										requiredFieldIsMissing = true;
									}
								} /*
									 * languages
									 */
							}
						} /*
							 * Fields included in the template
							 */
					}
				}
			}
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}
		return requiredFieldIsMissing;
	}

	/**
	 * Commit the values of table cells that are being edited, so that they are
	 * not discarded: first the selected language tab, then the intents table.
	 */
	private void savePendingTableEdits()
	{
		// Only the selected tab's open cell is committed; getSelectedComponent returns null when
		// there are no tabs.
		AnswerLanguageTab languageTab = (AnswerLanguageTab) mTabbedPane
				.getSelectedComponent();
		if (languageTab != null)
		{
			languageTab.saveEditedTableCell();
		}

		GUIKit.saveChangeInEditedCell(mIntentsTable);
	}

	/**
	 * Rename the intent cross reference in the answer & update the UI.
	 */
	public void renameIntent(String pOldName, String pNewName)
	{
		// Without a loaded answer the call does nothing; otherwise refresh redraws the window with
		// the new name.
		if (mAnswer != null)
		{
			mAnswer.renameIntent(pOldName, pNewName);
			refresh();
		}
	}

	/**
	 * Make a value safe to place inside a CDATA section.
	 */
	private static String escapeCData(String pValue)
	{
		// A value containing "]]>" would end the CDATA section early; splitting it into "]]" and
		// ">" across two sections keeps the text intact. For example "a]]>b" becomes
		// "a]]]]><![CDATA[>b", which an XML parser reads back as "a]]>b". A null value becomes an
		// empty string.
		return pValue == null ? "" : pValue.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Create the answer's content in IM and return its record id.
	 */
	public String saveContent(IMAnswer pAnswer) throws ConfigException,
			IMWSException
	{
		// The channel name is used both as the TYPE value and as the element wrapping the field
		// values.
		String templateName = AnswerPart
				.getMatchedChannelName(pAnswer.getPurpose());

		final StringBuffer sb = new StringBuffer();
		sb.append("<" + NODE_CONTENT_NAME + ">");
		sb
				.append("<TYPE><![CDATA[" + templateName + "]]></TYPE>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The language name's hyphens become underscores, e.g. "en-US" is sent as "en_US".
		sb
				.append("<LOCALECODE><![CDATA["
						+ pAnswer.getLanguage().getName().replace('-', '_')
						+ "]]></LOCALECODE>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb
				.append("<VIEWS><VIEW><REFERENCE_KEY><![CDATA[" //$NON-NLS-1$
						+ getImRepositoryName()
						+ "]]></REFERENCE_KEY></VIEW></VIEWS>"); //$NON-NLS-1$
		// Milliseconds since the epoch at the moment the request is built.
		sb
				.append("<STARTTIMESTAMP_MILLIS>"
						+ new Date().getTime()
						+ "</STARTTIMESTAMP_MILLIS>"); //$NON-NLS-1$
		sb.append("<" + templateName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		Map fields = pAnswer.getContentElements();
		if (fields != null)
		{
			Set fieldsNames = fields.keySet();
			Iterator iter = fieldsNames.iterator();
			while (iter.hasNext())
			{
				// Example: content key "title" is sent as element TITLE.
				String key = (String) iter.next();
				// field names are sent in capital letters
				String keyUC = key.toUpperCase();
				sb.append("<" + keyUC + "><![CDATA["); //$NON-NLS-1$ //$NON-NLS-2$
				// append content
				try
				{
					// A missing element is swallowed by the catch and a null value is escaped to an
					// empty string, leaving an empty CDATA section for that field so the tag is still
					// sent.
					sb.append(escapeCData(((ContentElement) fields.get(key))
							.getValue()));
				}
				catch (Exception ex)
				{
				}
				sb.append("]]></" + keyUC + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		sb.append("</" + templateName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("</" + NODE_CONTENT_NAME + ">"); //$NON-NLS-1$ //$NON-NLS-2$

		IMWSClient imws = new IMWSClient();
		Node node = null;
		ChannelTemplate template = ChannelTemplate
				.getChannelTemplate(templateName);
		// The template's workflow flag chooses which createContent overload is used.
		if (template.isHasWorkFlow())
		{
			node = imws.createContent(sb.toString());
		}
		else
		{
			node = imws.createContent(sb.toString(), true);
		}
		// The new record id is read from the RECORDID attribute at DATA/CONTENT in the response.
		// IMWS failures here reach the caller, unlike modifyContent, which shows a dialog.
		return node.child(NODE_DATA_NAME).child(NODE_CONTENT_NAME)
				.getAttribute(ATTRIBUTE_RECORDID_NAME);
	}

	/**
	 * Update the answer's existing content in IM.
	 * 
	 * @param pAnswer
	 * @throws ConfigException
	 * @throws IMWSException
	 */
	public void modifyContent(IMAnswer pAnswer) throws ConfigException,
			IMWSException
	{
		String templateName = AnswerPart
				.getMatchedChannelName(pAnswer.getPurpose());

		final StringBuffer sb = new StringBuffer();
		// Builds the same document as saveContent, except that the root carries the existing IM
		// record id in a RECORDID attribute and the workflow flag is not consulted.
		sb.append("<" + NODE_CONTENT_NAME + " RECORDID=\"" + pAnswer.getIMId()
				+ "\">");
		sb
				.append("<TYPE><![CDATA[" + templateName + "]]></TYPE>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb
				.append("<LOCALECODE><![CDATA["
						+ pAnswer.getLanguage().getName().replace('-', '_')
						+ "]]></LOCALECODE>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb
				.append("<VIEWS><VIEW><REFERENCE_KEY><![CDATA[" //$NON-NLS-1$
						+ getImRepositoryName()
						+ "]]></REFERENCE_KEY></VIEW></VIEWS>"); //$NON-NLS-1$
		sb
				.append("<STARTTIMESTAMP_MILLIS>"
						+ new Date().getTime()
						+ "</STARTTIMESTAMP_MILLIS>"); //$NON-NLS-1$
		sb.append("<" + templateName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		Map fields = pAnswer.getContentElements();
		if (fields != null)
		{
			Set fieldsNames = fields.keySet();
			Iterator iter = fieldsNames.iterator();
			while (iter.hasNext())
			{
				String key = (String) iter.next();
				// field names are sent in capital letters
				String keyUC = key.toUpperCase();

				sb.append("<" + keyUC + "><![CDATA["); //$NON-NLS-1$ //$NON-NLS-2$
				// append content

				try
				{
					sb.append(escapeCData(((ContentElement) fields.get(key))
							.getValue()));
				}
				catch (Exception ex)
				{
				}
				sb.append("]]></" + keyUC + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		sb.append("</" + templateName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("</" + NODE_CONTENT_NAME + ">"); //$NON-NLS-1$ //$NON-NLS-2$

		final String updatedContent = sb.toString();
		try
		{
			IMWSClient imws = new IMWSClient();
			imws.modifyContent(updatedContent);
		}
		catch (IMWSException ex)
		{
			// The failure is shown in a dialog and not rethrown, so the caller returns normally
			// even when the update failed.
			handleIMWSSaveException(ex);
		}
	}

	/**
	 * IMWS exceptions must be handled for the user.
	 */
	private void handleIMWSLoadException(IMWSException pEx)
	{
		JOptionPane.showMessageDialog(this, Resources.get(
				"ANS_IM_RESPONSE_LOAD_FAILED_MSG", new String[]
				{ pEx.getErrorMessage(), }), Resources
				.get("ANS_RESPONSE_LOAD_FAILED_TITLE"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the IMWSException's error text in a modal error dialog placed over this frame.
	 */
	private void handleIMWSSaveException(IMWSException pEx)
	{
		JOptionPane.showMessageDialog(this, Resources.get(
				"ANS_IM_RESPONSE_SAVE_FAILED_MSG", new String[]
				{ pEx.getErrorMessage(), }), Resources
				.get("ANS_RESPONSE_SAVE_FAILED_TITLE"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Store the "don't validate URLs" option in the user preferences.
	 */
	public void setDontValidateURLsPreference(boolean pDontValidateURLs)
	{
		sPrefs.putBoolean(DONT_VALIDATE_URLS_PREF, pDontValidateURLs);
	}

	public boolean getDontValidateURLsPreference()
	{
		// Defaults to false, so URL validation stays on until the user sets the option.
		return sPrefs.getBoolean(DONT_VALIDATE_URLS_PREF, false);
	}

	public boolean suppressAncestorResponses()
	{
		// Read by getDomainDataObject into the answer's disable-inheritance flag.
		return mSuppressAncestorResponsesCB.isSelected();
	}

	public void setSuppressAncestorResponses(
			boolean pSuppressAncestorResponses)
	{
		// Called by populateFromObject with the answer's disable-inheritance flag.
		mSuppressAncestorResponsesCB.setSelected(pSuppressAncestorResponses);
	}

	public boolean suppressSearch()
	{
		return mSuppressSearchCB.isSelected();
	}

	public void setSuppressSearch(boolean pSuppressSearch)
	{
		mSuppressSearchCB.setSelected(pSuppressSearch);
	}
}
