/*
 * Edits one ActionRule in a Swing internal frame that has two tab panes: a conditions pane with
 * one language-pattern panel and at most one business-condition panel, and a consequences pane
 * whose action panels are each wrapped in a scroll pane. populateFromObject builds these tabs from
 * a copy of the rule, and getDomainDataObject reads every tab back into that working rule.
 * adjustActions recomputes which Advanced-menu actions are enabled, based on the kinds of panel
 * present, so it runs after most tab changes. isHealthy, validateRule and imlIsHealthy check the
 * edited rule. The static createFrame opens a frame through a StatusTask, or brings forward a
 * frame already open for the same object.
 */
package com.renrevia.workbench.language.rule;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.FacetRestriction;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.vil.VILParser;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WorkbenchHelpBroker;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.language.Validate;
import com.renrevia.workbench.language.ontology.ConceptDoubleTreeFrame;
import com.renrevia.workbench.language.rule.actions.AnswerPartPanel;
import com.renrevia.workbench.language.rule.actions.AnswerSourcePanel;
import com.renrevia.workbench.language.rule.actions.ContentRestrictionPanel;
import com.renrevia.workbench.language.rule.actions.CustomTextSourcePanel;
import com.renrevia.workbench.language.rule.actions.DatabaseSourcePanel;
import com.renrevia.workbench.language.rule.actions.DocumentsSourcePanel;
import com.renrevia.workbench.language.rule.actions.FacetRestrictionPanel;
import com.renrevia.workbench.language.rule.actions.RelativeWeightsPanel;
import com.renrevia.workbench.language.rule.actions.ScopeWeightsPanel;
import com.renrevia.workbench.language.rule.actions.SearchComponentBox;
import com.renrevia.workbench.language.rule.actions.SetAttributePanel;
import com.renrevia.workbench.language.rule.actions.SuppressRulesPanel;
import com.renrevia.workbench.language.rule.conditions.ConditionsPanel;
import com.renrevia.workbench.language.rule.conditions.bus.BForm;
import com.renrevia.workbench.language.rule.conditions.bus.BusinessCondPanel;
import com.renrevia.workbench.language.rule.conditions.lang.LangCondPanel;
import com.renrevia.workbench.util.BrowserControl;
import com.renrevia.workbench.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The frame used for showing, editing, and creating an action rule.
 *
 */

public class ActionFrame extends
		com.renrevia.workbench.language.DomainDataObjectFrame {

	/**
	 * Frame width applied in initialize and createFrame; the height comes from LEKSKit.FRAME_SIZE.
	 */
	static final int DEFAULT_RULE_FRAME_WITH = 660;
	// ===================
	// Menu Items:
	// ===================
	JMenuItem add_lang_menu_item;
	JMenuItem subsume_supplement_menu_item;
	JMenuItem max_results_menu_item;
	JMenuItem add_relative_weights_menu_item;
	JMenuItem add_scope_weights_menu_item;
	/**
	 * Menu items returned by mAdvancedMenu.add are kept so that adjustActions can set or clear
	 * their tooltips when the matching action is disabled.
	 */
	JMenuItem add_business_menu_item;
	JMenuItem add_scs_menu_item;
	JMenuItem add_answerpart_menu_item;
	JMenuItem add_facetrestriction_menu_item;
	JMenuItem add_set_attribute_menu_item;
	// ===================
	// Menu Actions:
	// ===================
	Action add_business_action;
	/**
	 * Each action is built once in createMenuBar. adjustActions, populateFromObject, the set...
	 * methods and removeActionTab then toggle its enabled state, so none of those may run before
	 * createMenuBar.
	 */
	Action add_answerpart_action;
	Action show_tree_action;
	Action match_action;
	Action check_iml_action;
	Action view_html_action;
	Action process_wizard_action;
	Action validate_rule_action;
	Action add_scs_action;
	Action add_contentrestriction_action;
	Action add_facetrestriction_action;
	Action add_set_attribute_action;
	Action add_suppress_rules_action;
	Action subsume_supplement_action;
	Action add_relative_weights_action;
	Action add_scope_weights_action;
	// ===================
	// Display Fields:
	// ===================
	private RuleNamePanel mRuleNamePanel;
	/**
	 * Holds the suppress-rules tab while one exists and is null otherwise. getDomainDataObject
	 * treats null as no suppressed IDs and stopHere false, and removeActionTab resets it and
	 * re-enables the add action.
	 */
	private SuppressRulesPanel mSuppressRulesPanel;
	/**
	 * Holds the facet restriction tab while one exists. refreshFacetRestrictionPanels reads it
	 * through the getter, and removeActionTab resets it to null.
	 */
	private FacetRestrictionPanel mFacetRestrictionPanel;
	/**
	 * Condition panels are added directly, without scroll wrappers, and code elsewhere in this
	 * class casts each of them to ConditionsPanel.
	 */
	public JTabbedPane mConditionsTabPane = new JTabbedPane();
	/**
	 * Every action panel sits inside a TabScrollPane, so code must use getActionComponentAt or
	 * getSelectedComponent to reach the panel itself rather than its scroller.
	 */
	public TabPaneOfScrollers mActionsTabPane = new TabPaneOfScrollers();

	/**
	 * Working rule, also stored in the inherited mDataObject. populateFromObject sets it from
	 * pObject.copy(), and getDomainDataObject either updates it in place or replaces it with a
	 * newly created rule.
	 */
	private ActionRule mRule;

	// =============================================================================
	// ActionFrame() Constructor:
	// =============================================================================
	public ActionFrame() throws Exception {
		// Used by createFrame for both new and existing rules. For an existing rule,
		// populateFromObject later clears the default tabs created here.
		super(Resources.get("NEW_RULE"), true, // resizable
				true, // closable
				true, // maximizable
				true); // iconifiable
		initialize(true);
	}

	// =============================================================================
	// ActionFrame() Constructor:
	// =============================================================================
	public ActionFrame(boolean pSetDefaults) throws Exception {
		// With pSetDefaults false both tab panes stay empty and adjustActions is not run by
		// setDefaults, so the caller must fill the tabs.
		super(Resources.get("NEW_RULE"), true, // resizable
				true, // closable
				true, // maximizable
				true); // iconifiable
		initialize(pSetDefaults);
	}

	// =============================================================================
	// initialize() Method:
	// =============================================================================
	private void initialize(boolean pSetDefaults) throws Exception {

		// Help is only registered when a broker instance is available.
		WorkbenchHelpBroker helpBroker = WorkbenchHelpBroker.getInstance();
		if (helpBroker != null)
			helpBroker.enableHelp(this, "O865");

		// The rule name panel is assigned to the inherited mNamePanel as well, so both fields
		// refer to the same panel.
		mAuthorName = Kit.getUser().getLoginId();
		mRuleNamePanel = new RuleNamePanel(this);
		mNamePanel = mRuleNamePanel;

		// =====================
		// Panel Labels:
		// =====================
		JLabel conditions_label = new JLabel(Resources.get("CONDITIONS")
				.toUpperCase());
		conditions_label.setFont(Kit.BOLD_FONT_12);
		conditions_label.setForeground(Color.gray);

		JLabel actions_label = new JLabel(Resources.get("CONSEQUENCES")
				.toUpperCase());
		actions_label.setFont(Kit.BOLD_FONT_12);
		actions_label.setForeground(Color.gray);

		// =====================
		// Adding Fields to Panel:
		// =====================
		GridBagConstraints constraints = new GridBagConstraints();
		// Six rows stacked in gridy 0 to 5: top panel, name panel, conditions label, conditions
		// tabs, consequences label, consequences tabs. Only the two tab panes take vertical
		// weight.
		GridBagLayout gridbag = new GridBagLayout();
		this.getContentPane().setLayout(gridbag);

		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 5, 0);
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		gridbag.setConstraints(mTopPanel, constraints);
		this.getContentPane().add(mTopPanel);

		constraints.insets = new Insets(0, 5, 0, 5);
		constraints.weighty = 0.0;
		constraints.gridy++;
		gridbag.setConstraints(mRuleNamePanel, constraints);
		this.getContentPane().add(mRuleNamePanel);

		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridy++;
		constraints.weighty = 0.0;
		gridbag.setConstraints(conditions_label, constraints);
		this.getContentPane().add(conditions_label);

		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.gridy++;
		// The conditions pane gets weight 1 against 2 for the consequences pane, so of 300 spare
		// pixels it receives 100 and the actions pane 200.
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(mConditionsTabPane, constraints);
		this.getContentPane().add(mConditionsTabPane);

		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridy++;
		gridbag.setConstraints(actions_label, constraints);
		this.getContentPane().add(actions_label);

		constraints.insets = new Insets(0, 5, 5, 5);
		// Twice the vertical weight of the conditions pane, since the consequences tabs usually
		// hold the larger panels.
		constraints.weighty = 2.0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridy++;
		gridbag.setConstraints(mActionsTabPane, constraints);
		this.getContentPane().add(mActionsTabPane);

		// =====================
		// Menu Bar:
		// =====================
		createMenuBar();
		// Nothing in this class enables the delete item again.
		mDeleteMenuItem.setEnabled(false);

		// Must follow createMenuBar, because setDefaults calls adjustActions, which dereferences
		// the actions and menu items built there.
		if (pSetDefaults)
			setDefaults();
		// FRAME_SIZE is not copied here, so the width is written into the Dimension object that
		// LEKSKit.FRAME_SIZE refers to.
		Dimension frameSize = LEKSKit.FRAME_SIZE;
		frameSize.width = DEFAULT_RULE_FRAME_WITH;
		this.setSize(frameSize);

	}

	// =============================================================================
	// getType() Method:
	// =============================================================================
	public int getType() {
		// This constant is what the match action passes to DisplayTypes.getTitle when it reports a
		// failed check.
		return 1;
	}

	// =============================================================================
	// setDefaults() Method: create and add new actions / tabs, etc.
	// =============================================================================
	private void setDefaults() throws Exception {

		// Preferences are read from the user node of the Launcher class's package.
		Preferences userPrefs = Preferences
				.userNodeForPackage(Launcher.class);

		LangCondPanel lang_panel = new LangCondPanel(this);
		mConditionsTabPane.add(lang_panel);

		// The preference key itself comes from Resources, and the value defaults to false. When it
		// is true a new rule starts with a search component box, otherwise with an answer part
		// panel; adjustActions keeps these two kinds from coexisting.
		if (userPrefs.getBoolean(
				com.renrevia.workbench.Resources
						.get("MENU_SEARCH_COMPONENTS_PREF"), false)) {
			SearchComponentBox new_box = new SearchComponentBox(this);
			mActionsTabPane.addAndSelect(new_box);
		} else {
			AnswerPartPanel answerpart_panel = new AnswerPartPanel(this);
			mActionsTabPane.addAndSelect(answerpart_panel);
		}

		// Disables whichever add action conflicts with the default action tab just created.
		adjustActions();
	}

	// =============================================================================
	// createMenuBar() Method:
	// =============================================================================
	private void createMenuBar() {
		// Adds the single business-condition tab. The action disables itself, and adjustActions
		// also keeps it disabled while any BusinessCondPanel is present.
		add_business_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_BUSINESS_CONDITIONS")) {
			public void actionPerformed(ActionEvent e) {
				try {
					// Business conditions can only be added when business
					// criteria are configured in the preferences.
					ArrayList businessCriteria = BForm.getCriteria(false);
					if (businessCriteria != null && businessCriteria.size() > 0) {
						BusinessCondPanel context_panel = new BusinessCondPanel(
								ActionFrame.this, true);
						mConditionsTabPane.add(context_panel);
						mConditionsTabPane.setSelectedComponent(context_panel);
						add_business_action.setEnabled(false);
					} else {
						JOptionPane.showMessageDialog(ActionFrame.this,
								Resources.get("RULE_MISSING_BUSCOND_PREFS_MSG"),
								Resources.get("RULE_NOT_CONFIGURED_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Appends an empty answer part tab and selects it. adjustActions then disables adding
		// search components, because the two cannot be mixed.
		add_answerpart_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_ANSWERPART")) {
			public void actionPerformed(ActionEvent e) {
				try {
					AnswerPartPanel part = new AnswerPartPanel(
							ActionFrame.this);
					mActionsTabPane.addAndSelect(part);
					adjustActions();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Opens the concept tree frame; the null argument means no concept is preselected.
		show_tree_action = new AbstractAction(
				Resources.get("RULE_MENU_CONCEPT_TREE"), GUIKit
						.icon("CONCEPT_TREE_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				try {
					ConceptDoubleTreeFrame.createFrame(null);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Matching runs only when a domain list is active, and it returns silently when there is
		// none.
		match_action = new AbstractAction(
				Resources.get("RULE_MENU_MATCH_A_QUESTION"), GUIKit
						.icon("BLANK_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				DomainList activeDomainList = DictionaryManager.getInstance()
						.getDomainList();
				if (activeDomainList == null) {
					return;
				}
				Domain domain = getDomain();
				// A rule outside the active domain list cannot be matched against it, so a warning
				// names the action, the rule and the list.
				if (!Validate.isDomainInList(domain, activeDomainList)) {
					String actionName = Resources
							.get("RULE_MENU_MATCH_A_QUESTION");
					String ruleName = getName();
					String domainListName = activeDomainList.getName();
					JOptionPane.showMessageDialog(ActionFrame.this, Resources
							.get("RULE_NOT_IN_DOMAIN_LIST_MSG", new String[] {
									actionName, ruleName, domainListName }),
							Resources.get("RULE_ACTION_IGNORED_TITLE"),
							JOptionPane.WARNING_MESSAGE);
				} else {
					// Runs off the event thread through StatusTask. It first runs the full health
					// check, then calls match on every language condition panel, updating the
					// status line at each step.
					StatusTask task = new StatusTask(LEKSKit.STATUS, false) {
						public void task() throws Exception {
							LEKSKit.STATUS.set(Resources
									.get("RULE_STATUS_VALIDATING"));
							StringBuffer msgBuffer = new StringBuffer();
							if (ActionFrame.this.isHealthy(msgBuffer, "match")) {
								LEKSKit.STATUS
										.set(Resources
												.get("RULE_STATUS_CHECKING_COMP_PHRASES"));
								for (int i = 0; i < mConditionsTabPane
										.getTabCount(); i++) {
									Component comp = mConditionsTabPane
											.getComponentAt(i);
									if (comp instanceof LangCondPanel) {
										LEKSKit.STATUS
												.set(Resources
														.get("RULE_STATUS_MATCHING_PATTERNS"));
										((LangCondPanel) comp).match();
									}
								}
							} else
								LEKSKit.showHealthMessage(
										Resources.get("RULE_CANT_MATCH_TITLE"),
										Resources
												.get(
														"RULE_CANT_MATCH_MSG",
														new String[] { DisplayTypes
																.getTitle(ActionFrame.this.getType()) })
												+ ": ", msgBuffer.toString());
							// Reached on both branches, so the status line is cleared whether or
							// not matching ran.
							LEKSKit.STATUS.clear();
						}
					};
					task.go();
				}
			}
		};
		// Reports the result of imlIsHealthy. Both outcomes use an information dialog, and the
		// failure dialog shows the collected error text.
		check_iml_action = new AbstractAction(
				Resources.get("RULE_MENU_CHECK_IML_SYNTAX"), GUIKit
						.icon("BLANK_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				try {
					StringBuffer msgBuffer = new StringBuffer();
					if (imlIsHealthy(msgBuffer)) {
						JOptionPane.showMessageDialog(ActionFrame.this, Resources.get(
								"RULE_GOOD_IML_SYNTAX_MSG",
								new String[] { Resources.get("RULE") }),
								Resources.get("RULE_GOOD_IML_SYNTAX_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(ActionFrame.this,
								msgBuffer.toString(),
								Resources.get("RULE_BAD_IML_SYNTAX_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Previews only the currently selected tab. It acts only when that tab is an answer part
		// with custom-text source and non-empty text, which it wraps in a minimal HTML page for
		// the browser.
		view_html_action = new AbstractAction(
				Resources.get("RULE_MENU_VIEW_HTML"), GUIKit
						.icon("BLANK_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				try {
					if (usingAnswerParts()) {
						Component tabComponent = mActionsTabPane
								.getSelectedComponent();
						if (tabComponent instanceof AnswerPartPanel) {
							AnswerPartPanel part_panel = (AnswerPartPanel) tabComponent;
							String html = null;
							if (part_panel.getSourcePanel() instanceof CustomTextSourcePanel)
								html = ((CustomTextSourcePanel) part_panel
										.getSourcePanel()).getText();
							if (html != null && !html.equals("")) {
								html = "<html><head><title>Test in Browser</title></head><body>"
										+ html + "</body></html>";
								BrowserControl.displayHTML(html);
							}
						}
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Delegates to DictionaryManager to open the process wizard editor.
		process_wizard_action = new AbstractAction(
				Resources.get("RULE_MENU_PROCESS_WIZARD"), GUIKit
						.icon("BLANK_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				try {
					DictionaryManager.getInstance()
							.showProcessWizardEditor();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// A null buffer makes validateRule report both success and failure in its own dialogs
		// instead of appending to a buffer.
		validate_rule_action = new AbstractAction(
				Resources.get("RULE_MENU_VALIDATE_RULE"), GUIKit
						.icon("BLANK_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				try {
					validateRule(null);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// adjustActions disables this action while any answer part exists and disables answer
		// parts once a box exists.
		add_scs_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_SEARCHCOMPONENT")) {
			public void actionPerformed(ActionEvent e) {
				try {
					SearchComponentBox new_box = new SearchComponentBox(
							ActionFrame.this);
					mActionsTabPane.addAndSelect(new_box);
					adjustActions();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Set-attribute tabs need settable criteria, requested with getCriteria(true). When the
		// list is null or empty, a dialog explains the missing configuration instead.
		add_set_attribute_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_SET_ATTRIBUTE")) {
			public void actionPerformed(ActionEvent e) {
				try {
					ArrayList settableCriteria = BForm.getCriteria(true);
					if (settableCriteria != null && settableCriteria.size() > 0) {
						SetAttributePanel sap = new SetAttributePanel(
								ActionFrame.this);
						mActionsTabPane.addAndSelect(sap);
						adjustActions();
					} else {
						JOptionPane.showMessageDialog(ActionFrame.this,
								Resources.get("RULE_NO_SETTABLE_PREFS_MSG"),
								Resources.get("RULE_NOT_CONFIGURED_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Adds the single content restriction tab and then disables itself, unlike the actions
		// whose enabled state adjustActions recomputes.
		add_contentrestriction_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_RESTRICTION")) {
			public void actionPerformed(ActionEvent e) {
				try {
					ContentRestrictionPanel crp = new ContentRestrictionPanel(
							ActionFrame.this);
					mActionsTabPane.addAndSelect(crp);
					adjustActions();
					add_contentrestriction_action.setEnabled(false);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Creating the facet panel loads facet data, so the work runs in a StatusTask with a wait
		// cursor and status text. The action is disabled afterwards, and removeActionTab
		// re-enables it when the panel is removed.
		add_facetrestriction_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_FACET_RESTRICTION")) {
			public void actionPerformed(ActionEvent e) {
				StatusTask task = new StatusTask(LEKSKit.STATUS, false) {
					public void task() throws Exception {
						ActionFrame.this.setCursor(Cursor
								.getPredefinedCursor(Cursor.WAIT_CURSOR));
						LEKSKit.STATUS.set(Resources
								.get("RULE_STATUS_LOADING_FACETS"));
						mFacetRestrictionPanel = new FacetRestrictionPanel(
								ActionFrame.this);
						mActionsTabPane.addAndSelect(mFacetRestrictionPanel);
						adjustActions();
						add_facetrestriction_action.setEnabled(false);
						LEKSKit.STATUS.clear();
						ActionFrame.this.setCursor(Cursor
								.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				};
				task.go();
			}
		};

		// The new panel is kept in mSuppressRulesPanel so that getDomainDataObject reads it and
		// removeActionTab can re-enable this action.
		add_suppress_rules_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_SUPPRESS_RULES")) {
			public void actionPerformed(ActionEvent e) {
				try {
					mSuppressRulesPanel = new SuppressRulesPanel(
							ActionFrame.this);
					mActionsTabPane.addAndSelect(mSuppressRulesPanel);
					adjustActions();
					add_suppress_rules_action.setEnabled(false);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Opens the subsume/supplement settings of only the first search component box, in tab
		// order, because the loop breaks after it.
		subsume_supplement_action = new AbstractAction(
				Resources.get("RULE_MENU_SET_SUBSUME_SUPPLEMENT")) {
			public void actionPerformed(ActionEvent e) {
				try {
					int tabCount = mActionsTabPane.getTabCount();
					for (int i = 0; i < tabCount; i++) {
						Component comp = mActionsTabPane
								.getActionComponentAt(i);
						if (comp instanceof SearchComponentBox) {
							SearchComponentBox box = (SearchComponentBox) comp;
							box.showSubsumeSupplementPanel();
							break;
						}
					}
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// adjustActions disables this action once a relative weights tab exists, which keeps it to
		// at most one tab.
		add_relative_weights_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_RELATIVE_WEIGHTS")) {
			public void actionPerformed(ActionEvent e) {
				try {
					RelativeWeightsPanel rwp = new RelativeWeightsPanel(
							ActionFrame.this);
					mActionsTabPane.addAndSelect(rwp);
					adjustActions();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		// Like relative weights, this allows at most one scope weights tab through adjustActions.
		add_scope_weights_action = new AbstractAction(
				Resources.get("RULE_MENU_ADD_SCOPE_WEIGHTS")) {
			public void actionPerformed(ActionEvent e) {
				try {
					ScopeWeightsPanel swp = new ScopeWeightsPanel(
							ActionFrame.this);
					mActionsTabPane.addAndSelect(swp);
					adjustActions();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};

		// =====================
		// Edit Menu:
		// =====================
		mEditMenu.add(mCutItem);
		mEditMenu.add(mCopyItem);
		mEditMenu.add(mPasteItem);
		// =====================
		// Tools Menu:
		// =====================
		mToolsMenu.add(show_tree_action);
		mToolsMenu.add(match_action);
		mToolsMenu.add(check_iml_action);
		mToolsMenu.add(view_html_action);
		mToolsMenu.add(process_wizard_action);
		mToolsMenu.add(validate_rule_action);
		// =====================
		// Advanced Menu:
		// =====================
		add_business_menu_item = mAdvancedMenu.add(add_business_action);
		mAdvancedMenu.addSeparator();
		add_answerpart_menu_item = mAdvancedMenu.add(add_answerpart_action);
		add_scs_menu_item = mAdvancedMenu.add(add_scs_action);
		add_facetrestriction_menu_item = mAdvancedMenu
				.add(add_facetrestriction_action);
		add_set_attribute_menu_item = mAdvancedMenu
				.add(add_set_attribute_action);
		add_relative_weights_menu_item = mAdvancedMenu
				.add(add_relative_weights_action);
		add_scope_weights_menu_item = mAdvancedMenu
				.add(add_scope_weights_action);
		mAdvancedMenu.add(add_suppress_rules_action);
		mAdvancedMenu.addSeparator();
		subsume_supplement_menu_item = mAdvancedMenu
				.add(subsume_supplement_action);

		// Needs every action and stored menu item assigned above. adjustActions calls
		// setToolTipText on the items, so moving this call earlier would throw a
		// NullPointerException.
		adjustActions();
	}

	// =============================================================================
	// populateFromObject() Method:
	// =============================================================================
	public void populateFromObject(DomainDataObject pObject) throws Exception {
		// The frame edits the result of pObject.copy(), while the general fields below are read
		// from pObject itself.
		mDataObject = mRule = (ActionRule) pObject.copy();
		populateGeneralValues(pObject);
		mRuleNamePanel.setEnabled(mRule.isEnabled());
		// Clears the default tabs from the constructor, so the rebuilt tabs reflect only the rule.
		// The mSuppressRulesPanel and mFacetRestrictionPanel fields are not cleared here.
		mConditionsTabPane.removeAll();
		mActionsTabPane.removeAll();
		// A language condition panel is always created first, even without a sentence condition,
		// so getMatchPanel finds one.
		LangCondPanel lang_panel = new LangCondPanel(this);
		mConditionsTabPane.add(lang_panel);
		lang_panel.setIML(mRule.getSentenceCondition());
		lang_panel
				.setNumberOfMatchedResults(mRule.getNumMatchedResultsWithDefault());
		String businessCondition = mRule.getBusinessCondition();
		// The business panel appears only for a non-null condition string. This matches
		// getDomainDataObject, which stores null for an empty one.
		if (businessCondition != null) {
			BusinessCondPanel businessCondPanel = new BusinessCondPanel(this,
					true);
			mConditionsTabPane.add(businessCondPanel);
			businessCondPanel.setBCString(businessCondition);
		}
		// Tabs are rebuilt in a fixed order: answer parts or set-attribute panels, search
		// components, suppress rules, content restriction, facet restriction, relative weights,
		// then scope weights.
		setAnswerBook(mRule.getAnswerBookEntries());
		List scs = mRule.getSearchComponents();
		if (scs != null && scs.size() != 0)
			setSearchComponents(scs);
		// Post-match rule suppression:
		boolean stopHere = mRule.getStopHere();
		Set suppressedIDs = mRule.getSuppressedIDs();
		// A suppress tab is needed when IDs are listed or stopHere is true. For example, an empty
		// ID set with stopHere true still gets a tab.
		if ((suppressedIDs != null && suppressedIDs.size() > 0) || stopHere) {
			mSuppressRulesPanel = new SuppressRulesPanel(this);
			mSuppressRulesPanel.setSuppressedIDs(suppressedIDs);
			mSuppressRulesPanel.setStopHere(stopHere);
			mActionsTabPane.add(mSuppressRulesPanel);
			adjustActions();
			add_suppress_rules_action.setEnabled(false);
		}
		List csList = mRule.getContentRestriction();
		if (csList != null)
			setContentRestriction(csList);
		FacetRestriction fr = mRule.getFacetRestriction();
		if (fr != null)
			setFacetRestriction(fr);
		// Double.MIN_VALUE marks an unset weight. The panel is built when any of the search,
		// relevancy or recency weights is set; proximity is not tested but is still passed to the
		// panel.
		if (mRule.getSearchCompWeight() != Double.MIN_VALUE
				|| mRule.getRelevancyWeight() != Double.MIN_VALUE
				|| mRule.getRecencyWeight() != Double.MIN_VALUE) {
			RelativeWeightsPanel rwp = new RelativeWeightsPanel(this);
			rwp.setRelativeWeights(mRule.getSearchCompWeight(), mRule
					.getRelevancyWeight(), mRule.getRecencyWeight(), mRule
					.getProximityWeight());
			mActionsTabPane.add(rwp);
		}
		ScopeWeights scopeWeights = mRule.getScopeWeights();
		if (scopeWeights != null) {
			ScopeWeightsPanel swp = new ScopeWeightsPanel(this);
			swp.setScopeWeights(scopeWeights);
			mActionsTabPane.add(swp);
		}
		// Recomputes menu state once all tabs exist. The per-step calls above only cover the tabs
		// added before them.
		adjustActions();
	}

	// =============================================================================
	// getDomainDataObject() Method:
	// =============================================================================
	public com.renrevia.userdata.domain.DomainDataObject getDomainDataObject(
			boolean pCreateNewID) throws Exception {
		// When the frame already has a rule and no new ID is asked for, the existing copy is
		// updated in place. Otherwise a fresh RULE object is created, and it gets a new UUID used
		// below for the search components. The inner null check repeats the outer one. This frame
		// has no control for the too-few-results threshold, so the rule's stored one is kept.
		int tooFewResultThreshold = mRule != null ? mRule.getTooFewResultThreshold() : Integer.MIN_VALUE;
		if (!pCreateNewID && mRule != null) {
			if (mRule != null) {
				mRule.setName(getName());
				mRule.setDomain(getDomain());
			}
		} else {
			mDataObject = mRule = (ActionRule) Execution.context()
					.domainDataService().create("RULE",
							getDomain(), getName());
		}
		mRule.setAuthor(getAuthor());
		mRule.setDate(getDate());
		mRule.setDescription(getDescription());
		mRule.setNotes(getNotes());
		mRule.setEnabled(mRuleNamePanel.isEnabled());
		// The condition fields are reset before the loop, so a business panel that was removed, or
		// left empty, leaves the rule with a null business condition.
		mRule.setSentenceCondition(null);
		mRule.setBusinessCondition(null);
		mRule.setNumMatchedResults(0);
		// Integer.MIN_VALUE is written when there was no previous rule.
		mRule.setTooFewResultThreshold(tooFewResultThreshold);
		// Every condition tab is cast to ConditionsPanel. If several language panels existed, the
		// last one would win.
		for (int i = 0; i < mConditionsTabPane.getTabCount(); i++) {
			ConditionsPanel panel = (ConditionsPanel) mConditionsTabPane
					.getComponentAt(i);
			if (panel instanceof LangCondPanel) {
				LangCondPanel lang = (LangCondPanel) panel;
				mRule.setSentenceCondition(lang.getIML());
				mRule.setNumMatchedResults(lang.getNumberOfMatchedResults());
			} else if (panel instanceof BusinessCondPanel) {
				BusinessCondPanel bus = (BusinessCondPanel) panel;
				String lispString = bus.getBCString();
				if (lispString != null && lispString.length() > 0)
					mRule.setBusinessCondition(lispString);
			}
		}
		// The total quantity is always written as -1 here.
		mRule.setTotalQuantity(-1);
		// Each weight is written only when a RelativeWeightsPanel supplies one. Otherwise, when
		// the rule is updated in place, it keeps its earlier values; for example, a stored recency
		// of 0.5 remains after the weights tab is removed.
		if (getRecencyWeight() != Double.MIN_VALUE)
			mRule.setRecencyWeight(getRecencyWeight());
		if (getRelevancyWeight() != Double.MIN_VALUE)
			mRule.setRelevancyWeight(getRelevancyWeight());
		if (getSearchCompWeight() != Double.MIN_VALUE)
			mRule.setSearchCompWeight(getSearchCompWeight());
		if (getProximityWeight() != Double.MIN_VALUE)
			mRule.setProximityWeight(getProximityWeight());
		// Unlike the relative weights, scope weights are always overwritten, with null when no
		// scope weights tab exists.
		mRule.setScopeWeights(getScopeWeights());
		// Must come after any create() above so that the components are tagged with the UUID of
		// the rule actually returned.
		mRule.setSearchComponents(getSearchComponents(mRule.getUuid()));
		mRule.setAnswerBookEntries(getAnswerBook());
		mRule.setContentRestriction(getContentRestriction());
		mRule.setFacetRestriction(getFacetRestriction());
		// Without a suppress tab, the rule gets an empty ID set and stopHere false, which clears
		// any earlier suppression.
		if (mSuppressRulesPanel != null) {
			mRule.setSuppressedIDs(mSuppressRulesPanel.getSuppressedIDs());
			mRule.setStopHere(mSuppressRulesPanel.getStopHere());
		} else {
			mRule.setSuppressedIDs(new HashSet());
			mRule.setStopHere(false);
		}
		return mRule;
	}

	// =============================================================================
	// isEmpty() Method:
	// =============================================================================
	public boolean isEmpty() {
		// The frame counts as empty only when the general fields are empty, there is no extra
		// condition tab, and the action tabs are either absent or a single empty answer part or
		// search component box.
		if (!isGeneralEmpty())
			return false;
		// A second condition tab can only be a business panel, which counts as content even if it
		// is blank.
		if (mConditionsTabPane.getTabCount() > 1)
			return false;
		int tabCount = mActionsTabPane.getTabCount();
		// With exactly one tab, the selected component is that tab. A lone tab of any other kind,
		// such as a suppress-rules panel, makes the frame non-empty.
		if (tabCount == 1) {
			Component tabComponent = mActionsTabPane.getSelectedComponent();
			if (tabComponent instanceof AnswerPartPanel) {
				AnswerPartPanel panel = (AnswerPartPanel) tabComponent;
				if (panel.isEmpty())
					return true;
			} else if (tabComponent instanceof SearchComponentBox) {
				SearchComponentBox box = (SearchComponentBox) tabComponent;
				if (box.isEmpty())
					return true;
			}
			return false;
		} else if (tabCount > 1)
			return false;
		return true;
	}

	// =============================================================================
	// usingAnswerParts() Method:
	// =============================================================================
	private boolean usingAnswerParts() {
		// This and the following using... methods scan every action tab and return true on the
		// first panel of the given class. adjustActions calls them repeatedly, so each call
		// rescans the tabs.
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof AnswerPartPanel)
				return true;
		}
		return false;
	}

	// =============================================================================
	// usingSCs() Method:
	// =============================================================================
	private boolean usingSCs() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof SearchComponentBox)
				return true;
		}
		return false;
	}

	// =============================================================================
	// usingContentRestriction() Method:
	// =============================================================================
	private boolean usingContentRestriction() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof ContentRestrictionPanel)
				return true;
		}
		return false;
	}

	// =============================================================================
	// usingFacetRestriction() Method:
	// =============================================================================
	private boolean usingFacetRestriction() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof FacetRestrictionPanel)
				return true;
		}
		return false;
	}

	// =============================================================================
	// usingSetAttribute() Method:
	// =============================================================================
	private boolean usingSetAttribute() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof SetAttributePanel)
				return true;
		}
		return false;
	}

	// =============================================================================
	// usingRelativeWeights() Method:
	// =============================================================================
	private boolean usingRelativeWeights() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof RelativeWeightsPanel)
				return true;
		}
		return false;
	}

	// =============================================================================
	// usingScopeWeights() Method:
	// =============================================================================
	private boolean usingScopeWeights() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof ScopeWeightsPanel)
				return true;
		}
		return false;
	}

	// =============================================================================
	// adjustActions() Method:
	// =============================================================================
	public void adjustActions() {
		// ==============================================
		// Use actions which operate only on Search Components if there
		// is at least one SearchComponentBox:
		// ==============================================
		subsume_supplement_action.setEnabled(usingSCs());
		// View HTML is offered only while some answer part exists, although the action itself
		// still checks the selected tab.
		view_html_action.setEnabled(usingAnswerParts());
		// ==============================================
		// A rule can have only one business conditions panel.
		// ==============================================
		boolean show_bus_item = true;
		// This loop iterates getComponentCount, which is safe here because every component of the
		// conditions pane is a tab.
		for (int i = 0; i < mConditionsTabPane.getComponentCount(); i++) {
			ConditionsPanel panel = (ConditionsPanel) mConditionsTabPane
					.getComponentAt(i);
			if (panel instanceof BusinessCondPanel) {
				show_bus_item = false;
			}
		}
		add_business_action.setEnabled(show_bus_item);
		// Answer parts and search components exclude each other. For example, with one
		// AnswerPartPanel, adding a search component is disabled and shows the conflict tooltip,
		// while adding another answer part stays enabled.
		add_scs_action.setEnabled(!usingAnswerParts());
		if (usingAnswerParts()) {
			// ==========================
			// Tooltip, can't enable both add_scs and add_anwerpart_action
			// ==========================
			add_scs_menu_item
					.setToolTipText(Resources.get("RULE_TOOLTIP_SC_AP_CONFLICT"));
		} else {
			add_scs_menu_item.setToolTipText(null);
		}
		add_answerpart_action.setEnabled(!usingSCs());
		if (usingSCs()) {
			// ==========================
			// Tooltip, can't enable both add_scs and add_anwerpart_action
			// ==========================
			add_answerpart_menu_item
					.setToolTipText(Resources.get("RULE_TOOLTIP_SC_AP_CONFLICT"));
		} else {
			add_answerpart_menu_item.setToolTipText(null);
		}
		// Set-attribute tabs are also blocked while search components exist, shown with the
		// one-restriction tooltip.
		add_set_attribute_action.setEnabled(!usingSCs());
		if (usingSCs()) {
			add_set_attribute_menu_item
					.setToolTipText(Resources.get("RULE_TOOLTIP_ONLY_ONE_RESTRICTION"));
		} else {
			add_set_attribute_menu_item.setToolTipText(null);
		}
		// Relative and scope weights are each limited to one tab. Their actions come back when the
		// tab is gone and adjustActions runs again.
		add_relative_weights_action.setEnabled(!usingRelativeWeights());
		add_scope_weights_action.setEnabled(!usingScopeWeights());
		if (usingRelativeWeights())
			add_relative_weights_menu_item
					.setToolTipText(Resources.get("RULE_TOOLTIP_ONLY_ONE_REL_WEIGHTS"));
		else
			add_relative_weights_menu_item.setToolTipText(null);
		if (usingScopeWeights())
			add_scope_weights_menu_item
					.setToolTipText(Resources.get("RULE_TOOLTIP_ONLY_ONE_SCOPE_WEIGHTS"));
		else
			add_scope_weights_menu_item.setToolTipText(null);
	}

	/**
	 * Returns the weights of the first scope weights tab, or null when there is none.
	 */
	public ScopeWeights getScopeWeights() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof ScopeWeightsPanel)
				return ((ScopeWeightsPanel) comp).getScopeWeights();
		}
		return null;
	}

	// =============================================================================
	// getRecency/Relevancy/SearchCompWeight() Method:
	// =============================================================================
	public double getRecencyWeight() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof RelativeWeightsPanel) {
				RelativeWeightsPanel rwp = (RelativeWeightsPanel) comp;
				return rwp.getRecency();
			}
		}
		return Double.MIN_VALUE;
	}

	public double getRelevancyWeight() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof RelativeWeightsPanel) {
				RelativeWeightsPanel rwp = (RelativeWeightsPanel) comp;
				return rwp.getRelevance();
			}
		}
		return Double.MIN_VALUE;
	}

	public double getProximityWeight() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof RelativeWeightsPanel) {
				RelativeWeightsPanel rwp = (RelativeWeightsPanel) comp;
				return rwp.getProximity();
			}
		}
		return Double.MIN_VALUE;
	}

	public double getSearchCompWeight() {
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof RelativeWeightsPanel) {
				RelativeWeightsPanel rwp = (RelativeWeightsPanel) comp;
				return rwp.getSearch();
			}
		}
		return Double.MIN_VALUE;
	}

	// =============================================================================
	// getAnswerBook() Method:
	// =============================================================================
	public java.util.List getAnswerBook() {
		// Answer parts follow tab order. Set-attribute panels contribute their answer source
		// wrapped in a new AnswerPart, and that is skipped when the source is null.
		List list = new ArrayList();
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			AnswerPart part = null;
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof AnswerPartPanel) {
				part = ((AnswerPartPanel) comp).getAnswerPart();
			} else if (comp instanceof SetAttributePanel) {
				AnswerSource source = ((SetAttributePanel) comp)
						.getAnswerSource();
				if (source != null)
					part = new AnswerPart(1, source, 1.0F);
			}
			if (part != null)
				list.add(part);
		}
		// An empty result is returned as null rather than as an empty list.
		if (list.size() == 0)
			list = null;
		return list;
	}

	// =============================================================================
	// getContentRestriction() Method:
	// =============================================================================
	public java.util.List getContentRestriction() {
		// Only the first content restriction tab is read, and the result is null when there is
		// none.
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof ContentRestrictionPanel) {
				ContentRestrictionPanel crp = (ContentRestrictionPanel) comp;
				return crp.getContentRestriction();
			}
		}
		return null;
	}

	// =============================================================================
	// getFacetRestriction() Method:
	// =============================================================================
	public FacetRestriction getFacetRestriction() {
		// Only the first facet restriction tab is read, and the result is null when there is none.
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof FacetRestrictionPanel) {
				FacetRestrictionPanel frp = (FacetRestrictionPanel) comp;
				return frp.getFacetRestriction();
			}
		}
		return null;
	}

	// =============================================================================
	// setAnswerBook() Method:
	// =============================================================================
	public void setAnswerBook(java.util.List pAnswerBook) {
		// Reverses getAnswerBook. Sources of type PREFERENCE_ANSWERSOURCE become set-attribute
		// panels, and every other part becomes an answer part panel. adjustActions runs after each
		// tab, and a null list adds nothing.
		if (pAnswerBook != null) {
			for (int i = 0; i < pAnswerBook.size(); i++) {
				AnswerPart part = (AnswerPart) pAnswerBook.get(i);
				AnswerSource source = part.getSource();
				JPanel panel;
				if (source.getType() == "PREFERENCE_ANSWERSOURCE") {
					panel = new SetAttributePanel(this);
					((SetAttributePanel) panel).setAnswerSource(source);
				} else {
					panel = new AnswerPartPanel(this);
					((AnswerPartPanel) panel).setAnswerPart(part);
				}
				mActionsTabPane.add(panel);
				adjustActions();
			}
		}
	}

	// =============================================================================
	// getSearchComponents() Method:
	// Collects the search components of all search component boxes, tagged
	// with the given rule UUID.
	// =============================================================================
	public java.util.List getSearchComponents(String pRuleUuid) {
		// Each box's component gets the rule UUID through setRuleID before it is collected. With
		// no boxes the result is null, which getDomainDataObject stores as is.
		List list = null;
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof SearchComponentBox) {
				SearchComponentBox box = (SearchComponentBox) comp;
				SearchComponent sc = box.getSearchComponent();
				sc.setRuleID(pRuleUuid);
				if (list == null)
					list = new ArrayList();
				list.add(sc);
			}
		}
		return list;
	}

	// =============================================================================
	// setSearchComponents() Method:
	// Adds a search component box for each search component.
	// =============================================================================
	public void setSearchComponents(java.util.List pSearchComponentsList) {
		// Adds one tab per component without calling adjustActions, so the caller must run it
		// afterwards. A null list would throw, which populateFromObject avoids by checking first.
		for (int i = 0; i < pSearchComponentsList.size(); i++) {
			SearchComponent sc = (SearchComponent) pSearchComponentsList.get(i);
			SearchComponentBox box = new SearchComponentBox(this);
			box.setSearchComponent(sc);
			mActionsTabPane.add(box);
		}
	}

	// =============================================================================
	// setContentRestriction() Method:
	// =============================================================================
	public void setContentRestriction(java.util.List pContentRestriction) {
		// Disabling the action keeps the content restriction to the single tab added here.
		ContentRestrictionPanel crp = new ContentRestrictionPanel(this);
		crp.setContentRestriction(pContentRestriction);
		mActionsTabPane.add(crp);
		add_contentrestriction_action.setEnabled(false);
	}

	// =============================================================================
	// setFacetRestriction() Method:
	// =============================================================================
	public void setFacetRestriction(FacetRestriction fr) {
		// Stores the panel in mFacetRestrictionPanel so that removal and
		// refreshFacetRestrictionPanels can find it.
		mFacetRestrictionPanel = new FacetRestrictionPanel(this);
		mFacetRestrictionPanel.setFacetRestriction(fr);
		mActionsTabPane.add(mFacetRestrictionPanel);
		add_facetrestriction_action.setEnabled(false);
	}

	// =============================================================================
	// isHealthy() Method:
	// =============================================================================
	public boolean isHealthy(StringBuffer pMsgBuffer, String pActionType) {
		// The name is always checked. Full rule validation runs only when the name panel is
		// enabled, which is also the value written to the rule's enabled flag. Both checks append
		// to pMsgBuffer, and the non-null buffer suppresses validateRule's dialogs.
		boolean healthy = true;
		if (!isNameHealthy(pMsgBuffer))
			healthy = false;
		boolean isEnabled = getNamePanel().isEnabled();
		if (isEnabled && !validateRule(pMsgBuffer))
			healthy = false;
		return healthy;
	}

	private void addVILToIMLList(List pList, String pString, String pName) {
		// Each VIL expression found in the text is wrapped in braces and paired with a label. For
		// example, if the parser returns a and b, the list gains {"{a}", pName} and {"{b}",
		// pName}.
		List vils = VILParser.getVILExpressions(pString);
		for (int i = 0; i < vils.size(); i++) {
			pList.add(new String[] { "{" + vils.get(i) + "}", pName });
		}
	}

	// =============================================================================
	// imlIsHealthy() Method: checks the IML syntax and references of the
	// question patterns and of the actions.
	// =============================================================================
	private boolean imlIsHealthy(StringBuffer pMsgBuffer) {
		boolean isHealthy = true;
		Domain domain = getDomain();
		DomainList targetDomainList = DictionaryManager.getInstance()
				.getDomainList();
		// The cache is reset before the global variables are fetched. Their four sets are passed
		// in the same order to every check below.
		com.renrevia.workbench.language.Validate.resetCache();
		Set[] variableSets = com.renrevia.workbench.language.Validate
				.getGlobalVariables(targetDomainList);
		// Filled from the question pattern and reused for the action reference checks. It stays
		// null when the pattern is invalid or no language panel exists.
		List localVariables = null;
		boolean ruleIsEnabled = getNamePanel().isEnabled();
		if (getMatchPanel() instanceof LangCondPanel) {
			LangCondPanel langPanel = (LangCondPanel) getMatchPanel();
			String iml = langPanel.getIML();
			StringBuffer msgBuffer = new StringBuffer();
			// The question pattern must parse as a question expression. Only then are its
			// variables and references checked against the domain and the domain list.
			if (!IMLExpression.isValidQuestionExpression(iml, msgBuffer)) {
				isHealthy = false;
				pMsgBuffer.append(Resources
						.get("RULE_QUESTION_PATTERNS_ERROR"));
				pMsgBuffer.append(":\n    ");
				pMsgBuffer.append(msgBuffer);
				pMsgBuffer.append("\n\n");
			} else {
				List errorMsgs = new ArrayList();
				localVariables = com.renrevia.workbench.language.Validate
						.getLocalImlVariables(iml, (targetDomainList != null) ? targetDomainList
								.getLanguage()
								: null);
				com.renrevia.workbench.language.Validate.checkImlVariables(
						domain, errorMsgs, iml, variableSets[0],
						variableSets[1], variableSets[2], variableSets[3],
						targetDomainList, false, ruleIsEnabled);
				com.renrevia.workbench.language.Validate.checkImlReferences(
						errorMsgs, "", iml, localVariables, variableSets[0],
						domain, targetDomainList, ruleIsEnabled);
				if (errorMsgs.size() > 0) {
					String msgPrefix = "IML Reference Error: ";
					Iterator mi = errorMsgs.iterator();
					while (mi.hasNext()) {
						pMsgBuffer.append(msgPrefix);
						pMsgBuffer.append(mi.next());
						pMsgBuffer.append("\n");
					}
					isHealthy = false;
				}
			}
		}
		// Collects expression and label pairs for each action tab, then validates each pair as an
		// index expression. Errors from all tabs accumulate, and any one of them makes the result
		// false.
		for (int i = 0; i < mActionsTabPane.getTabCount(); i++) {
			ArrayList iml_array = new ArrayList();
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof AnswerPartPanel) {
				AnswerPartPanel app = (AnswerPartPanel) comp;
				AnswerSourcePanel sp = app.getSourcePanel();
				String appName = app.getName();
				// Document sources contribute their IML, custom text contributes the VIL
				// expressions embedded in the text, and database sources contribute both their IML
				// and the VIL expressions in their SQL. Blank IML is skipped.
				if (sp instanceof DocumentsSourcePanel) {
					DocumentsSourcePanel dsp = (DocumentsSourcePanel) sp;
					String iml = dsp.getIML();
					if (iml != null && !iml.trim().equals("")) {
						iml_array.add(new String[] { iml,
								appName });
					}
				} else if (sp instanceof CustomTextSourcePanel) {
					CustomTextSourcePanel csp = (CustomTextSourcePanel) sp;
					addVILToIMLList(iml_array, csp.getText(),
					appName);
				} else if (sp instanceof DatabaseSourcePanel) {
					DatabaseSourcePanel dbsp = (DatabaseSourcePanel) sp;
					String iml = dbsp.getIML();
					if (iml != null && !iml.trim().equals("")) {
						iml_array.add(new String[] { iml,
								appName });
					}
					addVILToIMLList(iml_array, dbsp.getSQL(),
					appName);
				}
			} else if (comp instanceof SearchComponentBox) {
				SearchComponentBox box = (SearchComponentBox) comp;
				// The type is lower-cased and trimmed before it is compared with TYPE_INDEX. Index
				// entries are raw IML, while other box types only have their embedded VIL checked.
				String boxType = box.getType().toLowerCase().trim();
				String boxName = box.getName();
				ArrayList iqEntries = box.getEntries();
				ArrayList iqLabels = box.getEntryLabels();
				int entryCount = iqEntries.size();
				for (int j = 0; j < entryCount; j++) {
					// Labels run parallel to the entries, so a message names the pane as box name,
					// a colon and the entry label.
					String pane_name = boxName + ":"
							+ ((String) iqLabels.get(j));
					String text = (String) iqEntries.get(j);
					if (boxType.equals(SearchComponentBox.TYPE_INDEX)) {
						if (!text.equals(""))
							iml_array.add(new String[] { text, pane_name });
					} else {
						addVILToIMLList(iml_array, text, pane_name);
					}
				}
			}
			int imlCount = iml_array.size();
			for (int j = 0; j < imlCount; j++) {
				StringBuffer msgBuffer = new StringBuffer();
				String[] imlExpressions = (String[]) iml_array
						.get(j);
				// Action expressions are parsed as index expressions, unlike the question
				// expression checked above. They are then checked against the variables of the
				// question pattern.
				if (!IMLExpression.isValidIndexExpression(imlExpressions[0],
						msgBuffer)) {
					isHealthy = false;
					pMsgBuffer.append(Resources.get("RULE_ACTION_IML_ERROR",
							new String[] { imlExpressions[1] }));
					pMsgBuffer.append(":\n    ");
					pMsgBuffer.append(msgBuffer);
					pMsgBuffer.append("\n\n");
				} else {
					List errorMsgs = new ArrayList();
					com.renrevia.workbench.language.Validate
							.checkImlVariables(domain, errorMsgs,
									imlExpressions[0], variableSets[0],
									variableSets[1], variableSets[2],
									variableSets[3], targetDomainList, false,
									ruleIsEnabled);
					// iml_array.get(j)[0] is iml, iml_array.get(j)[1] is
					// pane_name
					com.renrevia.workbench.language.Validate
							.checkImlReferences(errorMsgs, "",
									imlExpressions[0], localVariables,
									variableSets[0], domain, targetDomainList,
									ruleIsEnabled);
					if (errorMsgs.size() > 0) {
						String msgPrefix = "IML Reference Error: ";
						Iterator mi = errorMsgs.iterator();
						while (mi.hasNext()) {
							pMsgBuffer.append(msgPrefix);
							pMsgBuffer.append(mi.next());
							pMsgBuffer.append("\n");
						}
						isHealthy = false;
					}
				}
			}
		}
		return isHealthy;
	}

	// =============================================================================
	// getMatchPanel() Method:
	// =============================================================================
	private ConditionsPanel getMatchPanel() {
		// Returns the first language condition panel, or null when none is present.
		for (int i = 0; i < mConditionsTabPane.getTabCount(); i++) {
			Component comp = mConditionsTabPane.getComponentAt(i);
			if (comp instanceof LangCondPanel)
				return (LangCondPanel) comp;
		}
		return null;
	}

	/**
	 * Returns the first business condition panel, or null when none is present.
	 */
	public BusinessCondPanel getBusinessConditionsPanel() {
		BusinessCondPanel businessCondPanel = null;
		for (int i = 0; i < mConditionsTabPane.getTabCount(); i++) {
			Component comp = mConditionsTabPane.getComponentAt(i);
			if (comp instanceof BusinessCondPanel) {
				businessCondPanel = (BusinessCondPanel) comp;
				break;
			}
		}
		return businessCondPanel;
	}

	// =============================================================================
	// renameActionTab() Method:
	// =============================================================================
	public void renameActionTab(Component pComp, String pNewName) {
		// Both arguments are ignored when null. The overridden indexOfComponent maps an inner
		// panel to its scroller, so callers can pass the panel itself.
		if (pComp == null || pNewName == null)
			return;
		int tabIndex = mActionsTabPane.indexOfComponent(pComp);
		if (tabIndex != -1) {
			mActionsTabPane.setTitleAt(tabIndex, pNewName);
		}
	}

	// =============================================================================
	// removeActionTab() Method:
	// =============================================================================
	public void removeActionTab(Component pComp) {
		// Besides removing the tab, this clears whichever single-instance field referred to the
		// panel and re-enables its add action. It does not call adjustActions.
		if (pComp == null)
			return;
		mActionsTabPane.remove(pComp);
		if (pComp == mSuppressRulesPanel) {
			mSuppressRulesPanel = null;
			add_suppress_rules_action.setEnabled(true);
		} else if (pComp == mFacetRestrictionPanel) {
			mFacetRestrictionPanel = null;
			add_facetrestriction_action.setEnabled(true);
		}
	}

	// =============================================================================
	// removeConditionTab() Method:
	// =============================================================================
	public void removeConditionTab(Component pComp) {
		if (pComp == null)
			return;
		// Removes the tab without touching add_business_action, whose state is recomputed only on
		// the next adjustActions call.
		mConditionsTabPane.remove(pComp);
	}

	// =============================================================================
	// removeBusinessConditions() Method:
	// =============================================================================
	public boolean removeBusinessConditions() {
		// Removes only the first business panel found and returns whether one existed.
		boolean actionSucceeded = false;
		for (int i = 0; i < mConditionsTabPane.getComponentCount(); i++) {
			ConditionsPanel panel = (ConditionsPanel) mConditionsTabPane
					.getComponentAt(i);
			if (panel instanceof BusinessCondPanel) {
				mConditionsTabPane.remove((BusinessCondPanel) panel);
				actionSucceeded = true;
				break;
			}
		}
		return actionSucceeded;
	}

	// =============================================================================
	// getFacetRestrictionPanel() Method:
	// =============================================================================
	public FacetRestrictionPanel getFacetRestrictionPanel() {
		return mFacetRestrictionPanel;
	}

	// =============================================================================
	// getSuppressRulesPanel() Method:
	// =============================================================================
	public SuppressRulesPanel getSuppressRulesPanel() {
		return mSuppressRulesPanel;
	}

	// =============================================================================
	// removeAction() Method:
	// =============================================================================
	public void removeAction(Component pActionComponent) {
		// Unlike removeActionTab, this leaves the tracked panel fields and action states as they
		// are.
		mActionsTabPane.remove(pActionComponent);
	}

	// =============================================================================
	// setTitleForAction() Method:
	// =============================================================================
	public void setTitleForAction(Component pActionComponent, String pTitle) {
		// Same as renameActionTab but without the null checks.
		int tabIndex = mActionsTabPane.indexOfComponent(pActionComponent);
		if (tabIndex != -1) {
			mActionsTabPane.setTitleAt(tabIndex, pTitle);
		}
	}

	// =============================================================================
	// ruleHasSearch() Method:
	// Whether any answer part searches documents or a database.
	// =============================================================================
	public boolean ruleHasSearch() {
		// Only answer parts are inspected. A rule counts as searching when any part draws on a
		// documents or database source.
		boolean found = false;
		int tabCount = mActionsTabPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component comp = mActionsTabPane.getActionComponentAt(i);
			if (comp instanceof AnswerPartPanel) {
				AnswerSourcePanel source = ((AnswerPartPanel) comp)
						.getSourcePanel();
				if ((source instanceof DocumentsSourcePanel)
						|| (source instanceof DatabaseSourcePanel)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	// =============================================================================
	// validateRule() Method:
	// =============================================================================
	private boolean validateRule(StringBuffer pMsgBuffer) {
		boolean isValid = true;
		try {
			// getDomainDataObject(false) writes the current panel state into the working rule, so
			// validating also updates mRule, or creates one if it was null.
			ActionRule rule = (ActionRule) getDomainDataObject(false);
			if (rule != null) {
				String ruleName = rule.getName();
				DomainList targetDomainList = DictionaryManager.getInstance()
						.getDomainList();
				com.renrevia.workbench.language.Validate.resetCache();
				Set[] variableSets = com.renrevia.workbench.language.Validate
						.getGlobalVariables(targetDomainList);
				List errorList = com.renrevia.workbench.language.Validate
						.validateRule(rule, variableSets[0], variableSets[1],
								variableSets[2], variableSets[3],
								targetDomainList);
				// Check for a cycle in the domain list
				StringBuffer msgBuffer = new StringBuffer();
				// The cycle check runs separately from validateRule. Its message buffer is added
				// to the error list only when a cycle is found.
				boolean noCycle = com.renrevia.workbench.language.Validate
						.checkDomainListForRuleCycle(msgBuffer,
								targetDomainList, rule, true, false);
				if (!noCycle) {
					// Validate.validateRule may return null, so a list is created before the cycle
					// messages are added.
					if (errorList == null)
						errorList = new ArrayList();
					errorList
							.add("Saving rule will create a cycle in Domain List '"
									+ targetDomainList
									+ "' rules and intents:\n");
					errorList.add(msgBuffer.toString());
				}
				if (errorList != null && errorList.size() > 0) {
					// Errors go into the caller's buffer, each line prefixed with " - ". A local
					// buffer is used instead when none was given.
					StringBuffer messageBuf = pMsgBuffer;
					if (messageBuf == null)
						messageBuf = new StringBuffer();
					Iterator i = errorList.iterator();
					while (i.hasNext()) {
						messageBuf.append(" - ");
						messageBuf.append((String) (i.next()));
						messageBuf.append('\n');
					}
					// Dialogs appear only when the caller passed no buffer, as the menu action
					// does. isHealthy passes a buffer and gets the messages back silently.
					if (pMsgBuffer == null)
						JOptionPane
								.showMessageDialog(
										this,
										Resources
												.get(
														"RULE_OPTIONPANE_INVALID_MESSAGE",
														new String[] {
																ruleName,
																messageBuf
																		.toString() }),
										Resources
												.get("RULE_OPTIONPANE_INVALID_TITLE"),
										JOptionPane.WARNING_MESSAGE);
					isValid = false;
				} else if (pMsgBuffer == null) {
					JOptionPane
							.showMessageDialog(
									this,
									Resources.get(
											"RULE_OPTIONPANE_VALID_MESSAGE",
											new String[] { ruleName }),
									Resources
											.get("RULE_OPTIONPANE_VALID_TITLE"),
									JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
		return isValid;
	}

	// =============================================================================
	// toString() Method:
	// =============================================================================
	public String toString() {
		return "ActionFrame: " + getTitle();
	}

	// =============================================================================
	// createFrame() Method: static method (with StatusTask)
	// =============================================================================
	public static void createFrame(final DomainDataObject pObject)
			throws Exception {
		// Runs in a StatusTask. An already open frame for the same UUID is only brought to the
		// front. A MissingDataException is logged and leaves no frame, while any other exception
		// propagates out of the task.
		final DomainDataObject obj = pObject;
		StatusTask task = new StatusTask(LEKSKit.STATUS) {
			public void task() throws Exception {
				ActionFrame frame = null;
				if (obj != null) {
					DomainDataObjectFrame ddoFrame = DomainDataObjectFrame
							.findObjectFrame(obj.getUuid());
					if (ddoFrame != null) {
						DomainDataObjectFrame.frontAndCenterFrame(ddoFrame);
						return;
					}
					try {
						frame = new ActionFrame();
						frame.populateFromObject(obj);
					} catch (MissingDataException ex) {
						Debug
								.pl("Error creating action frame: "
										+ ex.getMessage());
					}
				} else { // new object
					try {
						frame = new ActionFrame();
					} catch (MissingDataException ex) {
						Debug
								.pl("Error creating action frame: "
										+ ex.getMessage());
					}
				}
				if (frame != null) {
					// Size, centering and adding to the desktop must happen before setVisible and
					// setSelected, so the frame is placed when it first appears.
					Dimension frameSize = LEKSKit.FRAME_SIZE;
					frameSize.width = DEFAULT_RULE_FRAME_WITH;
					frame.setSize(frameSize);
					LEKSKit.center(frame);
					LEKSKit.DESKTOP.add(frame);
					try {
						frame.setVisible(true);
					} catch (Exception ex) {
						Debug.pl("Error setting visible");
					}
					// A PropertyVetoException from selection is ignored, and the frame stays open
					// but unselected.
					try {
						frame.setSelected(true);
					} catch (PropertyVetoException ex) {
					} catch (ArrayIndexOutOfBoundsException ex) {
						Debug.pl("Error setting frame as selected");
					}
				}
			}
		};
		task.go();
	}

	// =====================================================
	// refreshFacetRestrictionPanels() method:
	//
	// Refreshes the facet trees of the facet restriction
	// panels in all open action frames.
	// =====================================================
	static public void refreshFacetRestrictionPanels() throws Exception {
		// Does nothing when the desktop is null. Otherwise it refreshes the facet tree in every
		// open action frame that holds a facet restriction panel.
		if (LEKSKit.DESKTOP != null) {
			JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
			JInternalFrame frame;
			for (int i = 0; i < allFrames.length; i++) {
				frame = allFrames[i];
				if (frame instanceof ActionFrame) {
					FacetRestrictionPanel facetRestrictionPanel = ((ActionFrame) frame)
							.getFacetRestrictionPanel();
					if (facetRestrictionPanel != null)
						facetRestrictionPanel.refreshTree();
				}
			}
		}
	}

	// =============================================================================
	// inner classes TabScrollPane and TabPaneOfScrollers:
	// =============================================================================
	class TabScrollPane extends JScrollPane {
		/**
		 * Wraps one action panel so that long panels scroll inside their tab.
		 */
		public TabScrollPane(Component pTabComponent) {
			super(pTabComponent);
		}

		/**
		 * Forwards the wrapped panel's name. JTabbedPane.add(Component) titles the tab with the
		 * component's getName, so the tab shows the panel's name rather than the scroller's.
		 */
		public String getName() {
			return getViewport().getView().getName();
		}
	}

	/**
	 * Hides the scroll wrappers: callers pass and receive action panels, and these overrides
	 * translate between panels and their TabScrollPane tabs.
	 */
	class TabPaneOfScrollers extends JTabbedPane {
		/**
		 * Lets callers pass the inner panel; it is mapped to its scroller before the lookup.
		 */
		public int indexOfComponent(Component pComponent) {
			return super.indexOfComponent(getTabComponent(pComponent));
		}

		/**
		 * Returns the panel inside the selected scroller, or the component itself if it is not a
		 * scroll pane.
		 */
		public Component getSelectedComponent() {
			Component tabComponent = super.getSelectedComponent();
			if (tabComponent instanceof JScrollPane)
				tabComponent = ((JScrollPane) tabComponent).getViewport()
						.getView();
			return tabComponent;
		}

		/**
		 * Unlike getComponentAt, this returns the action panel inside the tab's scroller.
		 */
		public Component getActionComponentAt(int pTabIndex) {
			Component tabComponent = super.getComponentAt(pTabIndex);
			if (tabComponent instanceof JScrollPane)
				tabComponent = ((JScrollPane) tabComponent).getViewport()
						.getView();
			return tabComponent;
		}

		/**
		 * Every added component is wrapped in a new TabScrollPane. The scroller, not the panel, is
		 * what the tabbed pane holds and what is returned.
		 */
		public Component add(Component pComponent) {
			TabScrollPane tabComponent = new TabScrollPane(pComponent);
			super.add(tabComponent);
			return tabComponent;
		}

		/**
		 * Selects the new tab by its scroller, because the tabbed pane itself only knows the
		 * wrapper.
		 */
		public Component addAndSelect(Component pComponent) {
			Component tabScroller = add(pComponent);
			super.setSelectedComponent(tabScroller);
			return tabScroller;
		}

		/**
		 * Accepts either the panel or its scroller and removes the matching tab.
		 */
		public void remove(Component pComponent) {
			super.remove(getTabComponent(pComponent));
		}

		/**
		 * Finds the scroller whose view is the given panel. The argument itself is returned when
		 * it already is a TabScrollPane or when no tab holds it.
		 */
		private Component getTabComponent(Component pComponent) {
			Component component = pComponent;
			if (!(component instanceof TabScrollPane)) {
				int tabCount = getTabCount();
				for (int i = 0; i < tabCount; i++) {
					Component tabComp = super.getComponentAt(i);
					if (tabComp instanceof TabScrollPane) {
						TabScrollPane scroller = (TabScrollPane) tabComp;
						Component scrollerComp = scroller.getViewport()
								.getView();
						if (scrollerComp == pComponent) {
							component = scroller;
							break;
						}
					}
				}
			}
			return component;
		}
	}
}
