/*
 * Lets the user test an intent's question pattern against a typed question and shows the variables
 * it bound as an HTML table. The Test button and the Return key both run match(String) on a
 * SwingWorker, after setDomainList points the execution services at the current domain list. A
 * non-null result is kept in mVI and enables Show Rules, whose handler, showInstantiated, opens a
 * window with one read-only intent tab per instantiation. The static match first runs the
 * context's rule sentence conditions through the same matcher, then matches the given pattern.
 */
package com.renrevia.workbench.language.rule.conditions.lang;

import com.renrevia.analysis.ActionEvaluator;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.MatchException;
import com.renrevia.match.Matcher;
import com.renrevia.match.MatcherConfig;
import com.renrevia.match.Range;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILParseException;
import com.renrevia.match.vil.VILParser;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.nlp.Sentence;
import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.intents.IntentFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class IntentMatchDialog extends JInternalFrame {
	private IntentFrame mIntentFrame; // parent
	private JTextField mQuestionField = new JTextField(50);
	private JLabel mResults = new JLabel();
	private JButton mTestButton = new JButton(
			Resources.get("MATCH_TEST_BUTTON"));
	private JButton mCloseButton = new JButton(Resources.get("BUTTON_CLOSE"));
	private JButton mIncorrectButton = new JButton(
			Resources.get("MATCH_NOT_CORRECT_BUTTON"));
	private JButton mShowRulesButton = new JButton(
			Resources.get("MATCH_SHOW_RULES_BUTTON"));
	/**
	 * Sentence built from the last tested question; the HTML rendering in match and the expand
	 * helper both read it, so match must set it before either runs.
	 */
	private Sentence mSentence;
	/**
	 * Result of the last successful match, iterated by showInstantiated; the Show Rules button is
	 * only enabled while the latest match result is non-null.
	 */
	private VariableInstantiation mVI;

	/**
	 * Returns the instantiation of pIML against pSentence, or null. Before that, every context
	 * rule whose sentence condition expands and matches through the same matcher has its search
	 * components evaluated.
	 */
	public static VariableInstantiation match(Matcher pMatcher, String pIML,
			Sentence pSentence, int pNumMatchResults) throws RenreviaException {

		// First match the rules of the current context
		Iterator ri = Execution.context().rules().getRules();
		if (ri != null) {
			// One evaluator, bound to the sentence being tested, is shared by all rules in this
			// pass.
			ActionEvaluator ae = new ActionEvaluator(pSentence, null);
			while (ri.hasNext()) {
				ActionRule rule = (ActionRule) ri.next();
				IMLExpression expr = rule.getParsedSentenceCondition();
				if (expr != null) {
					// expandVIL can yield null, so the expanded expression is checked again before
					// matching.
					expr = expr.expandVIL();
					if (expr != null) {
						// Each rule is matched with its own result count, not pNumMatchResults.
						VariableInstantiation vi = pMatcher.match(expr, rule
								.getNumMatchedResults());
						if (vi != null)
							ae.evalSearchComponents(rule, vi); 						
					}
				}
			}
		}

		// The pattern is parsed in the sentence's language, so pIML must be written in that
		// language.
		IMLExpression expr = IMLExpression.fromString(pIML, pSentence.language());
		expr = expr.expandVIL();
		return pMatcher.match(expr, pNumMatchResults);
	}

	public IntentMatchDialog(IntentFrame pIntentFrame, String pQuestion) {
		super(Resources.get("MATCH_DIALOG_TITLE", new String[] { pIntentFrame
				.getName() }), true, true, true, true);
		// The frame adds itself to the shared desktop before it is laid out and shown.
		LEKSKit.DESKTOP.add(this);
		mIntentFrame = pIntentFrame;

		mQuestionField.setText(pQuestion);

		// button handlers

		// NOT CORRECT button
		mIncorrectButton.setVisible(false);
		// SHOW RULES button
		mShowRulesButton.setVisible(false);
		mShowRulesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					showInstantiated();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		});
		// Stays disabled until match gets a non-null instantiation, since showInstantiated
		// iterates mVI.
		mShowRulesButton.setEnabled(false);
		mShowRulesButton.setVisible(true);

		// TEST button
		ActionListener testActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent pActionEvent) {
				// Matching runs off the event thread; the finally block clears the status bar and
				// progress indicator whether or not the match succeeds.
				SwingWorker worker = new SwingWorker() {
					public Object construct() {
						try {
							LEKSKit.STATUS.showProgress(true);
							LEKSKit.STATUS.set(Resources.get(
									"MATCH_STATUS_MATCHING_QUESTION",
									new String[] { mQuestionField.getText() }));
							setDomainList();
							String htmlText = match(mQuestionField.getText());
							mResults.setText(htmlText);
						} catch (RenreviaException ex) {
							Kit.handleProgramException(ex);
							// On failure the results label keeps the text of the previous run.
							return null;
						} finally {
							LEKSKit.STATUS.clear();
							LEKSKit.STATUS.showProgress(false);
						}
						return null;
					} // construct
				}; // SwingWorker
				worker.start();
			} // actionPerformed
		};
		mTestButton.addActionListener(testActionListener);
		// The same listener fires when Return is pressed in the question field.
		mQuestionField.addActionListener(testActionListener); // on <return>

		// CLOSE button
		mCloseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pActionEvent) {
				dispose();
			}
		});

		mResults.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5,
				5)));
		JScrollPane resultsScrollPane = new JScrollPane(mResults);

		JPanel button_panel = new JPanel();
		button_panel.add(mCloseButton);
		button_panel.add(mIncorrectButton);
		button_panel.add(mShowRulesButton);

		// labels
		WLabel question_label = new WLabel(Resources
				.get("MATCH_QUESTION_LABEL")
				+ ": ");
		WLabel results_label = new WLabel(Resources
				.get("MATCH_RESULTS_LABEL")
				+ ": ");

		// layout
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(gridbag);

		// Grid layout: row 0 holds the label, the stretching question field and the Test button;
		// row 1 the results label; row 2 the results pane; row 3 the buttons.
		constraints.insets = new Insets(5, 5, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		gridbag.setConstraints(question_label, constraints);
		getContentPane().add(question_label);

		constraints.insets = new Insets(5, 0, 0, 0);
		constraints.gridx++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(mQuestionField, constraints);
		getContentPane().add(mQuestionField);

		constraints.insets = new Insets(5, 0, 0, 5);
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(mTestButton, constraints);
		getContentPane().add(mTestButton);

		constraints.insets = new Insets(0, 5, 0, 0);
		constraints.gridx = 0;
		constraints.gridy++;
		// The width of 3 carries over to the rows below, so the results pane and the button panel
		// also span all three columns.
		constraints.gridwidth = 3;
		gridbag.setConstraints(results_label, constraints);
		getContentPane().add(results_label);

		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.gridy++;
		constraints.weightx = 1;
		// Only the results row has vertical weight, so it takes all extra height when the frame is
		// resized.
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(resultsScrollPane, constraints);
		getContentPane().add(resultsScrollPane);

		constraints.insets = new Insets(0, 5, 5, 5);
		constraints.gridy++;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(button_panel, constraints);
		getContentPane().add(button_panel);

		setSize(400, 500);
		show();
	}

	public void test() {
		// doClick fires the same listener, so this returns once the worker has started, not when
		// matching ends.
		mTestButton.doClick();
	}

	/**
	 * Sets up the default domainlist for each manager for execution
	 */
	public void setDomainList() throws RenreviaException {
		DomainList domainList = DictionaryManager.getInstance()
				.getDomainList();
		// Falls back to the manager's default name when no domain list is loaded; nothing is set
		// if that is null too.
		String domainListName = (domainList != null) ? domainList.getName()
				: DictionaryManager.DEFAULT_DOMAIN_LIST;
		if (domainListName != null) {
			// The same name goes to rules, intents, ontology and language analysis so all of them
			// resolve against one domain list.
			Execution context = Execution.context();
			context.rules()
					.setDefaultDomainList(domainListName);
			context
					.intents().setDefaultDomainList(
							domainListName);
			context.ontology()
					.setDefaultDomainList(domainListName);
			((LanguageAnalysisService) context.languageanalysis())
					.setDefaultDomainList(domainListName);
		}
	}

	/**
	 * Numbers the tabs in showInstantiated; after the loop, a value above 1 means at least one tab
	 * was added.
	 */
	private int forEachCount = 1;

	private void showInstantiated() throws MatchException {

		try {
			// Set the domain list
			setDomainList();
		} catch (RenreviaException e) {
			throw new MatchException(e);
		}
		final JTabbedPane ruleViewer = new JTabbedPane();
		forEachCount = 1;
		mVI.forEach(new VariableInstantiation.Procedure() {
			public void execute(Map map) {
				try {
					// Every tab is filled from the parent frame's current intent; the
					// instantiation map passed in is not read.
					Intent intent = (Intent) mIntentFrame
							.getDomainDataObject(false);
					IntentFrame frame = new IntentFrame();
					frame.setSavable(false);
					frame.populateFromObject(intent);
					frame.disableMenus();
					// The counter only advances when addTab runs, so an instantiation that throws
					// earlier leaves no numbered tab.
					ruleViewer
							.addTab(
									Resources.get("PATTERNS_RULE_TAB_NAME",
											new String[] { Integer
													.toString(forEachCount++) }),
									frame);

				} catch (VILException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(mIntentFrame, Resources
							.get("PATTERNS_VIL_ERROR_MSG"), Resources
							.get("PATTERNS_VIL_ERROR_TITLE"),
							JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		});
		// For example, two instantiations give tabs 1 and 2 and leave the counter at 3; with no
		// tab added, no window opens.
		if (forEachCount > 1) {
			final JFrame frame = new JFrame();
			frame.setTitle(Resources.get("PATTERNS_RULES_USED_TITLE"));
			frame.getContentPane().setLayout(new BorderLayout());
			frame.getContentPane().add(ruleViewer, BorderLayout.CENTER);
			frame.setLocation(400, 20);
			frame.setSize(500, 700);
			frame.show();
		}
	}

	/**
	 * Expand the string with VIL expressions.
	 */
	private String expand(String pString, Map pMap) throws VILParseException,
			VILException {
		// Depends on mSentence, so it only works after match has built a sentence.
		return VILParser.expand(pString, mSentence, pMap);
	}

	public String match(String pQuestion) throws RenreviaException {
		final String iml = mIntentFrame.getIML().trim();

		// Blank pattern and blank question each return a plain message instead of an HTML page.
		if (iml.equals("")) {
			return Resources.get("PATTERNS_NO_IML_TO_MATCH_MSG");
		}
		if (pQuestion == null || pQuestion.trim().equals("")) {
			return Resources.get("MATCH_NO_QUESTION");
		}

		String expandedField = iml;
		VariableInstantiation vi = null;
		String outsideVar = "ENTIREMATCH";

		try {
			DomainList domainList = DictionaryManager.getInstance()
					.getDomainList();
			// With no domain list loaded there is no language to match in, so nothing matches.
			if (domainList != null) {
			Language language = domainList.getLanguage();
			mSentence = Execution.context().languageanalysis()
					.newSentence(pQuestion, language.getName());
			Matcher matcher = new SentenceMatcher(mSentence);
			IMLExpression expr = IMLExpression.fromString(iml, language);

			// A variable declared on the pattern names the whole-match binding; otherwise
			// ENTIREMATCH is used.
			if (expr.getVariable() != null) {
				outsideVar = expr.getVariable();
			}
			// Wraps the pattern so the whole match is bound, e.g. pattern what is $x with no
			// variable becomes (what is $x)=ENTIREMATCH.
			expandedField = "(" + iml + ")=" + outsideVar;
			int numMatchResults = MatcherConfig.getDefaultNumberOfResults();
			// The runtime language is set before matching so evaluation uses the domain list's
			// language.
			ArchExecution.context().setRuntimeLanguage(language);
			vi = match(matcher, expandedField, mSentence, numMatchResults);
			mVI = vi;
			mShowRulesButton.setEnabled(vi != null);
			}
		} catch (RenreviaException ex) {
			// The error is shown as a dialog; vi stays null, so the page below reports no match.
			JOptionPane.showMessageDialog(mIntentFrame, Kit
					.getNestedMessage(ex));
		}
		final StringBuffer msgBuffer = new StringBuffer();
		msgBuffer.append("<html><body>");

		String escapedQuestion = XMLUtil.escapeXML(pQuestion);
		// The message is chosen only by whether an instantiation came back.
		String msgKey = (vi == null) ? "MATCH_DID_NOT_MATCH_HTML"
				: "MATCH_DID_MATCH_HTML";

		String[] msgArgs = { escapedQuestion,
				Resources.get("RULE_QUESTION_PATTERNS") };
		msgBuffer.append(Resources.get(msgKey, msgArgs));

		msgBuffer.append("<p><p>");

		final String finalOutsideVar = outsideVar;
		if (vi != null) {
			try {
				vi.forEach(new VariableInstantiation.Procedure() {
					public void execute(Map map) throws MatchException {
						// An instantiation with no bound variables adds no table.
						if (map.size() == 0)
							return; // no variables were matched

						// table for matched variables
						msgBuffer.append("<table border=1>");

						msgBuffer
								.append("<tr><th>Variable</th><th>Match</th></tr>");

						// Range of the whole-match variable; it sets the italic span in every row
						// of this table.
						Range entireRange = (Range) map.get(finalOutsideVar);

						for (Iterator i = map.keySet().iterator(); i.hasNext();) {
							String key = (String) i.next();
							Range range = (Range) map.get(key);

							// filter out ENTIREMATCH variable unless it is the
							// only one
							if (key.equals("ENTIREMATCH")) {
								if (map.size() > 1)
									continue;
								key = "Entire Match";
							}

							msgBuffer.append("<tr>");
							msgBuffer.append("<td>" + key + "</td>");

							msgBuffer.append("<td>");

							// Every token of the sentence is written out, with range ends treated
							// as inclusive. For tokens what is the time, a whole range 0..3 and x
							// at 3..3, the row reads the whole sentence in italics with time in
							// red.
							for (int r = 0; r < mSentence.size(); r++) {
								if (r == entireRange.start())
									msgBuffer.append("<i>");

								if (r == range.start())
									msgBuffer.append("<font color=\"red\">");

								// Tokens are XML-escaped, but variable names are written into the
								// table as they are.
								msgBuffer.append(XMLUtil.escapeXML(mSentence
										.token(r)));

								if (r == range.end())
									msgBuffer.append("</font>");

								if (r == entireRange.end())
									msgBuffer.append("</i>");

								msgBuffer.append(" "); // used to separate from
								// next word
							}

							msgBuffer.append("</td>");
							msgBuffer.append("</tr>");
						}
						msgBuffer.append("</table><p>");
					}
				});
			} catch (MatchException ex) {
			}
		}

		// If a MatchException stops the loop, the tables written so far stay in the page and it is
		// still closed and returned.
		msgBuffer.append("</body></html>");
		return msgBuffer.toString();
	}
}
