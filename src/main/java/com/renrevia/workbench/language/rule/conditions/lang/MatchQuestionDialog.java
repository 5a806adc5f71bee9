/*
 * Provides an abstract internal frame that collects a question, runs the subclass's match(String)
 * on a SwingWorker and shows the returned HTML in a scrollable label. The constructor adds the
 * frame to LEKSKit.DESKTOP, builds the layout and shows it, so constructing a subclass is enough
 * to open it. Before each match, setDomainList points the execution context's rule, intent,
 * ontology and language analysis services at the domain list being edited. The incorrect and
 * show-rules buttons start hidden and are left for subclasses to reveal.
 */
package com.renrevia.workbench.language.rule.conditions.lang;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

abstract class MatchQuestionDialog
    extends JInternalFrame {

  protected JTextField mQuestionField = new JTextField(50);
  /**
   * This label displays the HTML string returned by match.
   */
  protected JLabel mResults = new JLabel();
  protected JButton mTestButton   = new JButton(Resources.get("MATCH_TEST_BUTTON"));
  protected JButton mCloseButton  = new JButton(Resources.get("BUTTON_CLOSE"));
  protected JButton mIncorrectButton = new JButton(Resources.get("MATCH_NOT_CORRECT_BUTTON"));
  protected JButton mShowRulesButton = new JButton(Resources.get("MATCH_SHOW_RULES_BUTTON"));

  public MatchQuestionDialog(String pRuleName) {
    // The title is formatted with the rule name. The four flags make the frame resizable,
    // closable, maximizable and iconifiable.
    super(Resources.get("MATCH_DIALOG_TITLE", new String[] {pRuleName}),
          true, true, true, true);

    LEKSKit.DESKTOP.add(this);

    mIncorrectButton.setVisible(false);
    mShowRulesButton.setVisible(false);

    // The same listener serves the test button and Enter in the question field.
    ActionListener testActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent pActionEvent) {
          SwingWorker worker = new SwingWorker() {
            // Matching runs in construct() on the worker's thread. The status bar shows progress
            // at the start and is cleared in finally whether or not match throws.
            public Object construct() {
              try {
                LEKSKit.STATUS.showProgress(true);
                LEKSKit.STATUS.set(Resources.get("MATCH_STATUS_MATCHING_QUESTION", new String[] {mQuestionField.getText()}));
                // The domain list is set before every match, so a list changed since the last test
                // is picked up.
                setDomainList();
                String htmlText = match(mQuestionField.getText());
                mResults.setText(htmlText);
              }
              catch (RenreviaException ex) {
                Kit.handleProgramException(ex);
              }
              finally {
                LEKSKit.STATUS.clear();
                LEKSKit.STATUS.showProgress(false);
              }
              return null;
            }
          };
          worker.start();
        }
    };
    mTestButton.addActionListener(testActionListener);
    mQuestionField.addActionListener(testActionListener);

    mCloseButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent pActionEvent) {
            // Disposes only this dialog.
            dispose();
          }
        }
        );

    mResults.setBorder( BorderFactory.createCompoundBorder(
          BorderFactory.createEtchedBorder(),
          BorderFactory.createEmptyBorder(5, 5, 5, 5)));

    JScrollPane resultsScrollPane = new JScrollPane(mResults);

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(mCloseButton);
    buttonPanel.add(mIncorrectButton);
    buttonPanel.add(mShowRulesButton);

    WLabel questionLabel =
        new WLabel(Resources.get("MATCH_QUESTION_LABEL") + ": ");
    WLabel domainListLabel =
        new WLabel(Resources.get("DOMAIN_LIST") + ": ");
    WLabel resultsLabel =
        new WLabel(Resources.get("MATCH_RESULTS_LABEL") + ": ");

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    getContentPane().setLayout(gridbag);

    // Layout rows: row 0 holds a right-aligned question label, a stretching text field and the
    // test button. Row 1 holds the results label, row 2 the results pane, which takes all spare
    // space, and row 3 the button panel.
    constraints.insets = new Insets(5, 5, 0, 0);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    gridbag.setConstraints(questionLabel, constraints);
    getContentPane().add(questionLabel);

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
    constraints.gridwidth = 3;
    gridbag.setConstraints(resultsLabel, constraints);
    getContentPane().add(resultsLabel);

    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.gridy++;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(resultsScrollPane, constraints);
    getContentPane().add(resultsScrollPane);

    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.gridy++;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(buttonPanel, constraints);
    getContentPane().add(buttonPanel);

    // The dialog opens at a fixed 400x500 size.
    setSize(400, 500);
    show();
  }

  /**
   * Sets the default domain list of the Rules, Intents, Ontology and
   * language analysis services to the currently edited domain list.
   * @throws RenreviaException
   */
  public void setDomainList() throws RenreviaException {
	DomainList domainList = DictionaryManager.getInstance().getDomainList();
	// Falls back to DictionaryManager.DEFAULT_DOMAIN_LIST when no list is loaded. If that name is
	// null too, no service is changed.
	String domainListName = (domainList != null?domainList.getName():DictionaryManager.DEFAULT_DOMAIN_LIST);
    if( domainListName != null ) {
		Execution context = Execution.context();
	    context.rules().setDefaultDomainList(domainListName);
	    context.intents().setDefaultDomainList(domainListName);
	    context.ontology().setDefaultDomainList(domainListName);
	    ((LanguageAnalysisService) context.languageanalysis()).
				setDefaultDomainList(domainListName);
    }
  }

  /**
   * Returns the HTML or message text for the results label. It is called from the worker's
   * construct(), not from the event thread.
   */
  public abstract String match(String pQuestion) throws RenreviaException;
}
