/*
 * Provides a Swing panel for editing a rule's IML sentence pattern and the number of match results
 * to request, and for testing that pattern against a typed question. The constructor lays out a
 * label row above a scrolled NodeDropPane, and stateChanged keeps that pane at least as large as
 * its viewport. match() opens an IMLMatchDialog. The dialog's match(String) builds a Sentence from
 * the question, runs every loaded rule's condition through the same matcher, then matches the
 * panel's own IML and renders each variable tuple as an HTML table. The Sentence and tuples are
 * kept in mSentence and mVI for the later showInstantiated step, which expands the rule's answer
 * sources and search entries once per tuple and shows each result in a read-only rule frame.
 */
package com.renrevia.workbench.language.rule.conditions.lang;

import com.renrevia.analysis.ActionEvaluator;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.CustomTextAnswerSource;
import com.renrevia.dictionary.rules.userdata.DatabaseAnswerSource;
import com.renrevia.dictionary.rules.userdata.DocumentsAnswerSource;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.dictionary.rules.userdata.UrlAnswerSource;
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
import com.renrevia.nlp.Sentence;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.ontology.NodeDropPane;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.rule.conditions.ConditionsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LangCondPanel
    extends JPanel
    implements ConditionsPanel, ChangeListener {

  //---------------------------------
  // Data Members

  private NodeDropPane mIML = new NodeDropPane();
  /**
   * The selected index, not the item text, is the stored value: index 0 means the matcher's
   * default count, and indices 1 to 3 come from the four resource entries added in the
   * constructor.
   */
  private JComboBox mNumResults = new JComboBox();
  private WLabel mIML_Label =
      new WLabel(Resources.get("PATTERNS_ENTER_IML_LABEL")+":");
  private WLabel mNumResults_Label =
      new WLabel(Resources.get("PATTERNS_NUM_RESULTS")+":");
  private JPanel mImlPanel;
  private ActionFrame mRuleFrame;
  /**
   * Sentence built from the last tested question. It is read by the rule pass in match(Matcher,
   * String, int), by VIL expansion and by the token walk that renders results, so all of these
   * depend on a prior match(String).
   */
  private Sentence mSentence;
  /**
   * Variable tuples from the last match that reached the matcher; showInstantiated iterates over
   * these.
   */
  private VariableInstantiation mVI;
  
  //---------------------------------

  public LangCondPanel(ActionFrame pRuleFrame) throws Exception {
    mRuleFrame = pRuleFrame;
    // Adds entries for keys PATTERNS_NUM_RESULTS_0 to _3 in order, so that an entry's position
    // equals the count value it stands for.
    for (int i = 0; i <= 3; i++) {
      mNumResults.addItem(Resources.get("PATTERNS_NUM_RESULTS_"+i));
    }

    setLayout(new BorderLayout());

    JPanel imlPanel = new JPanel();
    WScrollPane scrollpane = new WScrollPane(mIML);
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridbag = new GridBagLayout();
    imlPanel.setLayout(gridbag);

    // Row 0: the IML label gets all spare width (weightx 1), which pushes the results label and
    // combo box to the right edge.
    constraints.gridwidth = 1;
    constraints.insets = new Insets(5, 5, 0, 5);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(mIML_Label, constraints);
    imlPanel.add(mIML_Label);
    constraints.insets = new Insets(0, 0, 0, 2);
    constraints.gridx++;
    constraints.weightx = 0;
    constraints.weighty = 0;
    gridbag.setConstraints(mNumResults_Label, constraints);
    imlPanel.add(mNumResults_Label);
    constraints.insets = new Insets(0, 0, 0, 5);
    constraints.gridx++;
    constraints.weightx = 0;
    constraints.weighty = 0;
    gridbag.setConstraints(mNumResults, constraints);
    imlPanel.add(mNumResults);
    // Row 1: the scroll pane spans all three columns and takes all spare space in both directions.
    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.gridwidth = 3;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(scrollpane, constraints);
    imlPanel.add(scrollpane);
    // The viewport reports size changes here, so stateChanged can stretch the drop pane to fill
    // it.
    scrollpane.getViewport().addChangeListener(this);

    add(imlPanel, BorderLayout.CENTER);
  }

  /**
   * Each call opens a new dialog; the dialog adds itself to the desktop and shows itself in its
   * constructor, so no reference is kept.
   */
  public void match() {
    new IMLMatchDialog();
  }

  public String getIML() {
    // The text is trimmed, so whitespace-only input counts as empty both in isEmpty and in the
    // dialog's match.
    return (mIML.getText().trim());
  }

  public int getNumberOfMatchedResults() {
    return mNumResults.getSelectedIndex();
  }

  public void setNumberOfMatchedResults(int i) {
    mNumResults.setSelectedIndex(i);
  }

  /**
   * A null value is ignored and the previous text stays. The caret moves to the start of the text.
   */
  public void setIML(String pText) {
    if (pText != null) {
      mIML.setText(pText);
      mIML.setCaretPosition(0);
    }
  }

  public String getName() {
    return Resources.get("RULE_QUESTION_PATTERNS");
  }

  public boolean isEmpty() {
    return (getIML().equals(""));
  }

  /**
   * Always reports the panel as healthy and writes nothing to pMsgBuffer.
   */
  public boolean isHealthy(StringBuffer pMsgBuffer) {
    return true;
  }

  //---------------------------------
  // Inner Classes

  class IMLMatchDialog
      extends MatchQuestionDialog {

    /**
     * The frame of rule tabs opened by showInstantiated; quit disposes it.
     */
    JFrame mRulesFrame = null;

    IMLMatchDialog() {
      super(mRuleFrame.getName());
      mShowRulesButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
        	  showInstantiated();
          }
          catch(Exception ex) {
        	  Kit.handleProgramException(ex);
          }
        }
      });
      // The show-rules button starts disabled. match(Matcher, String, int) enables it only when
      // that match returns tuples.
      mShowRulesButton.setEnabled(false);
      mShowRulesButton.setVisible(true);
    }

    /**
     * 1-based tab number. After the loop, a value above 1 means that at least one tab was added.
     */
    private int forEachCount = 1;
    private void showInstantiated() throws MatchException {
      try {
        // Points the context services at the edited domain list first. RenreviaException is
        // wrapped because this method declares only MatchException.
        setDomainList();
      }
      catch (RenreviaException e) {
        throw new MatchException(e);
      }
      JTabbedPane ruleViewer = new JTabbedPane();
      forEachCount = 1;
      // Each tuple maps variable names to token Ranges and is passed to expand for VIL
      // substitution.
      mVI.forEach(new VariableInstantiation.Procedure() {
        public void execute(Map map)
        {

          try {
            // The rule is fetched again for each tuple, then its fields are overwritten with
            // expanded text through its setters before it is shown.
            ActionRule rule = (ActionRule) mRuleFrame.getDomainDataObject(false);
            IMLExpression condexpr = rule.getParsedSentenceCondition();
            // The sentence condition is rewritten from the parsed expression's string form.
            if (condexpr != null) {
              rule.setSentenceCondition(condexpr.toString());
            }

            List answerBook = rule.getAnswerBookEntries();
            if (answerBook != null) {
              // Each answer source kind carries VIL text in different fields: custom text in its
              // text and URL, a URL source in its URL, a database source in its SQL and IML, and a
              // documents source in its IML. Any other kind is left unchanged.
              for (int i = 0; i < answerBook.size(); i++) {
                AnswerPart part = (AnswerPart) answerBook.get(i);
                AnswerSource source = part.getSource();
                if(source instanceof CustomTextAnswerSource){
                 CustomTextAnswerSource cs = (CustomTextAnswerSource) source;
                  cs.setText(expand(cs.getText(), map));
                  cs.setURL(expand(cs.getURL(), map));
                }
                else if(source instanceof UrlAnswerSource){
                  UrlAnswerSource us = (UrlAnswerSource) source;
                  us.setURL(expand(us.getURL(), map));
                }
                else if(source instanceof DatabaseAnswerSource){
                  DatabaseAnswerSource ds = (DatabaseAnswerSource) source;
                  ds.setSQL(expand(ds.getSQL(), map));
                  ds.setIML(expand(ds.getIML(), map));
                }
                else if(source instanceof DocumentsAnswerSource) {
                  DocumentsAnswerSource ds = (DocumentsAnswerSource) source;
                  ds.setIML(expand(ds.getIML(), map));
                }
              }
            }

            List searchComponents = rule.getSearchComponents();
            if (searchComponents != null) {
              for (int i = 0; i < searchComponents.size(); i++) {
                SearchComponent sc = (SearchComponent) searchComponents.get(i);
                List entries = sc.getEntries();
                for (int j = 0; j < entries.size(); j++) {
                  String entry = ((String) entries.get(j)).trim();
                  // Blank entries are skipped. When expansion returns null, the entry is replaced
                  // by the PATTERNS_DROPPED text rather than removed, so the list keeps its size
                  // and order.
                  if (!entry.equals("")) {
                    String expand = expand(entry, map);
                    if (expand == null)
                      entries.set(j,Resources.get("PATTERNS_DROPPED"));  // Text removed - don't expand
                    else
                      entries.set(j, expand);
                  }
                }
              }
            }

            // Each tuple gets its own non-savable rule frame with its menus disabled. The tab
            // label uses forEachCount before the increment, so the first tuple's tab is numbered 1
            // and the count becomes 2.
            ActionFrame frame = new ActionFrame();
            frame.setSavable(false);
            frame.populateFromObject(rule);
            frame.disableMenus();
            ruleViewer.addTab(Resources.get("PATTERNS_RULE_TAB_NAME", new String[]{Integer.toString(forEachCount++)}),frame);
          }
          catch(VILException ex) {
        	  ex.printStackTrace();
              JOptionPane.showMessageDialog(LangCondPanel.this,
                      Resources.get("PATTERNS_VIL_ERROR_MSG"),
                      Resources.get("PATTERNS_VIL_ERROR_TITLE"),
                      JOptionPane.ERROR_MESSAGE);
          }
          catch (Exception ex) {
        	  Kit.handleProgramException(ex);
          }
        }
      });

      // The frame is opened only when at least one tab was added.
      if (forEachCount>1) {
        mRulesFrame = new JFrame();
        mRulesFrame.setTitle(Resources.get("PATTERNS_RULES_USED_TITLE"));
        mRulesFrame.getContentPane().setLayout(new BorderLayout());
        mRulesFrame.getContentPane().add(ruleViewer,BorderLayout.CENTER);
        JMenu fileMenu = new JMenu(Resources.get("MENU_FILE"));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        mRulesFrame.setJMenuBar(menuBar);
        Action quit_action = new AbstractAction(Resources.get("MENU_CLOSE")) {
          public void actionPerformed(ActionEvent e) { quit(); }
        };
        fileMenu.add(quit_action);
        mRulesFrame.setLocation(400,20);
        mRulesFrame.setSize(500,700);
        mRulesFrame.show();
      }
    }
    private void quit() {
      if (mRulesFrame != null) mRulesFrame.dispose();
    }

    
    /**
     * Expands VIL references in pString against mSentence, using one tuple's variable bindings.
     */
    private String expand(String pString, Map pMap) throws VILParseException, VILException {
    	return VILParser.expand(pString, mSentence, pMap);
    }
    @Override
    public String match (String pQuestion) throws RenreviaException {
      // Repeats the empty-pattern check. If it fails, a message is returned without touching the
      // matcher, mVI or the show-rules button.
      String iml = LangCondPanel.this.getIML().trim();
      if (iml.equals("")) {
        return Resources.get("PATTERNS_NO_IML_TO_MATCH_MSG");
      }

      if (pQuestion == null || pQuestion.trim().equals("")) {
    	  return Resources.get("MATCH_NO_QUESTION");
      }

      // vi stays null when no domain list is loaded or a RenreviaException occurs, which selects
      // the "did not match" message below.
      VariableInstantiation vi = null;
      // Name of the variable whose range covers the whole match. It is used to italicize the
      // matched span in the results.
      String outsideVar = "ENTIREMATCH";

      try {
        DomainList domainList = DictionaryManager.getInstance().getDomainList();
        // With no domain list loaded there is no language to match in, so nothing matches.
        if (domainList != null) {
        Language language = domainList.getLanguage();
        mSentence = Execution.context().languageanalysis().newSentence(
            pQuestion, language.getName());

        Matcher matcher = new SentenceMatcher(mSentence);
        IMLExpression expr = IMLExpression.fromString(iml, language);
        // If the expression already binds a top-level variable, that variable serves as the outer
        // one. Otherwise the pattern is wrapped, for example "a | b" becomes "(a |
        // b)=ENTIREMATCH".
        if (expr.getVariable() != null) {
          outsideVar = expr.getVariable();
        } else {
          // enclosing in parens prevents problems with
          // "this | that | these foo"
          iml = "(" + iml + ")=" + outsideVar;
        }

        // A combo index of 0 means use MatcherConfig's default number of results.
        int pNumMatchResults = getNumberOfMatchedResults();
        if (pNumMatchResults == 0) {
          pNumMatchResults = MatcherConfig.getDefaultNumberOfResults();
        }

        // Match with the language of the current domain list.
        ArchExecution.context().setRuntimeLanguage(language);
        // Calls the three-argument overload, which runs all loaded rules before matching this
        // pattern.
        vi = match(matcher, iml, pNumMatchResults);
        mVI = vi;
        }
      }
      catch (RenreviaException ex) {
        // The error is shown in a dialog, and the HTML below is still built with vi null, so the
        // result reads as not matched.
        JOptionPane.showMessageDialog(LangCondPanel.this,
                                      Kit.getNestedMessage(ex));
      }

      final StringBuffer msgBuffer = new StringBuffer();
      msgBuffer.append("<html><body>");
      // The question is escaped before it is placed into the HTML message.
      String escapedQuestion = XMLUtil.escapeXML(pQuestion);
      String msgKey = (vi == null ? "MATCH_DID_NOT_MATCH_HTML" :
                        "MATCH_DID_MATCH_HTML");
      String[] msgArgs = { escapedQuestion,
          Resources.get("RULE_QUESTION_PATTERNS")};
      msgBuffer.append(Resources.get(msgKey, msgArgs));
      msgBuffer.append("<p><p>");
      final String finalOutsideVar = outsideVar;
      if (vi != null) {
        try {
          vi.forEach(new VariableInstantiation.Procedure() {
            public void execute(Map pTuple) throws MatchException {
              // Empty tuples add no table.
              if (pTuple.size() == 0) {
                return;
              }

              msgBuffer.append("<table border=1>");
              msgBuffer.append("<tr><th>Variable</th><th>Match</th><tr>");
              Range entireRange = (Range) pTuple.get(finalOutsideVar);
              Iterator i = pTuple.keySet().iterator();
              while (i.hasNext()) {
                String key = (String) i.next();
                Range range = (Range) pTuple.get(key);

                // The literal ENTIREMATCH row is hidden when other variables are present, and is
                // labelled "Entire Match" only when it is the sole entry.
                if (key.equals("ENTIREMATCH")) {
                  if (pTuple.size() > 1) {
                    continue;
                  }
                  key = "Entire Match";
                }

                msgBuffer.append("<tr>");
                msgBuffer.append("<td>");
                msgBuffer.append(key);
                msgBuffer.append("</td>");
                msgBuffer.append("<td>");
                // Walks every token, opening tags at a range's start index and closing them at its
                // end index, so ends are inclusive. For example, with tokens 0 to 4, the outer
                // range 1 to 3 and a variable range 2 to 2, token 1 opens the italics, token 2 is
                // wrapped in red and token 3 closes the italics.
                for (int r = 0; r < mSentence.size(); r++) {
                  if (r == entireRange.start()) {
                    msgBuffer.append("<i>");
                  }
                  if (r == range.start()) {
                    msgBuffer.append("<font color=\"red\">");
                  }
                  msgBuffer.append(XMLUtil.escapeXML(mSentence.token(r)));
                  if (r == range.end()) {
                    msgBuffer.append("</font>");
                  }
                  if (r == entireRange.end()) {
                    msgBuffer.append("</i>");
                  }
                  msgBuffer.append(" ");
                }
                msgBuffer.append("</td>");
                msgBuffer.append("</tr>");
              }
              msgBuffer.append("</table><p>");
            }
          });
        }
        catch(MatchException ex) {
          // We don't expect to handle any exceptions in VariableInstantiation.forEach() execute()...
        }
      }

      msgBuffer.append("</body></html>");
      return msgBuffer.toString();
    }

    /**
     * A specialized match method that first runs the specified input text
     * against all the condition sentences of all the rules in the current
     * domain list. All instantiated variables in the resulting VariableInstantiation
     * are applied against the IML specified by the pIML parameter and then matched
     * against that input.
     * @param pMatcher
     * @param pIML
     * @param pNumMatchResults
     * @return VariableInstantiation
     * @throws RenreviaException
     */
    public VariableInstantiation match(Matcher pMatcher, String pIML, int pNumMatchResults)
    throws RenreviaException {
      // Rule pass: each loaded rule's condition is VIL-expanded and matched with that rule's own
      // result count. When it matches, its search components are evaluated against mSentence,
      // which match(String) must already have set.
      Iterator rules = Execution.context().rules().getRules();
      ActionEvaluator ae = new ActionEvaluator(mSentence,null);
      while (rules.hasNext()) {
        ActionRule rule =
            (ActionRule) rules.next();
        IMLExpression expr = rule.getParsedSentenceCondition();
        if (expr != null) {
          expr = expr.expandVIL();
          if (expr != null) {
            VariableInstantiation vi = pMatcher.match(expr, rule.getNumMatchedResults());
            if (vi != null)
              ae.evalSearchComponents(rule, vi);
          }
        }
      }

      // Assumes a domain list is loaded; match(String) calls this only after checking for one.
      Language language =
          DictionaryManager.getInstance().getDomainList().getLanguage();
      IMLExpression expr = IMLExpression.fromString(pIML, language);
      expr = expr.expandVIL();
      VariableInstantiation vi = pMatcher.match(expr, pNumMatchResults);
      // Enables show-rules only for a non-null result, so that showInstantiated has tuples to
      // expand.
      mShowRulesButton.setEnabled( vi != null );
      return vi;
    }
  }

  /**
   * Called when the viewport changes size. typcially because the user
   * resized the scrollpane.
   * We use this to dynamically resize the nodedroppane to be at least
   * as big as the scrollpane viewport.
   */
  public void stateChanged(ChangeEvent event) {
    // Grows the drop pane's preferred size to the viewport on each axis separately. For example, a
    // preferred size of 200x50 in a 400x300 viewport becomes 400x300, and 600x50 becomes 600x300.
    Object src = event.getSource();

    if (src instanceof JViewport) {
      JViewport viewport = (JViewport) src;
      Dimension imlSize = mIML.getPreferredSize();
      Dimension viewportSize = viewport.getSize();

      if (imlSize.width < viewportSize.width) {
        imlSize.width = viewportSize.width;
      }
      if (imlSize.height < viewportSize.height) {
        imlSize.height = viewportSize.height;
      }
      mIML.setSize(imlSize);
    }
  }
}
