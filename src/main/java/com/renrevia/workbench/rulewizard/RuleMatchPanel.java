/*
 * Provides a Swing panel for writing a question-match rule and testing it against sample
 * questions. The user keeps a list of target questions and a list of overmatch questions, and
 * edits a tree of ImlNode rows under mImlRootNode, which a QuestionMatchRulesTable shows
 * flattened. Each structural edit rebuilds the table rows through getImlTableVector, which refills
 * mRowObjects so that row i maps to its node, and most edits then regenerate the IML text with
 * updateIML. Testing first builds an ActionRule from that text with getRule and then runs it on
 * each question through a SentenceMatcher. Every handler, whether button, text field or popup
 * action, calls Kit.assureUser first and passes any exception to Kit.handleProgramException, while
 * resetActions enables the buttons from the current selections.
 */
package com.renrevia.workbench.rulewizard;

import com.renrevia.analysis.ActionEvaluator;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.Matcher;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Sentence;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WScrollPane;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.ontology.NodeDropPane;
import com.renrevia.workbench.wizard.QuestionInfo;
import com.renrevia.workbench.wizard.WizardDB;
import com.renrevia.workbench.wizard.WizardStrings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

/**
 * Registered in the constructor as the selection listener on both lists and the table's selection
 * model, and as the mouse listener on the rule table.
 */
public class RuleMatchPanel extends JPanel
  implements ListSelectionListener, MouseListener
{
  /**
   * Both lists are created once over the initial empty arrays. Their contents are later swapped
   * with setListData, always together with the backing arrays below.
   */
  private JList mTargetQuestionsList;
  private JList mOvermatchQuestionsList;
  private JTextField mNewQuestionField = new JTextField();
  private JButton mAddTargetButton = new JButton("Add");
  private JButton mDeleteTargetButton = new JButton("Delete");
  private JButton mAddRuleButton = new JButton("Add");
  private JButton mInsertRuleButton = new JButton("Insert");
  private JButton mDeleteRuleButton = new JButton("Delete");
  private JButton mMatchRuleButton = new JButton("Match Targets");
  private JButton mOvermatchRuleButton = new JButton("Test Overmatch");
  private JButton mMoveToTargetButton = new JButton("Move to Target Questions");
  private NodeDropPane mIML = new NodeDropPane();
  /**
   * Backing copy of the target list in display order. deleteTargetQuestions indexes it by selected
   * row and isQuestionATargetQuestion searches it, so it must be replaced together with the list
   * data, as setTargetQuestions does.
   */
  private String[] mTargetQuestions = new String[0];
  /**
   * Backing copy of the overmatch list. moveToTargetQuestions indexes it by selected row, and
   * overmatchRule replaces it with each new result.
   */
  private String[] mOvermatchQuestions = new String[0];
  private QuestionMatchRulesTable mRulesTable;
  /**
   * Invisible root of the rule tree, with type 0. Only its descendants become table rows and IML
   * text, and its children are the top-level rows.
   */
  private ImlNode mImlRootNode = new ImlNode(0, null, null, null);
  /**
   * Row-to-node map: element i is the node shown in table row i. A group node sits at two indices,
   * its opening row and its closing row. getImlTableVector replaces this list, so the table must
   * get fresh data after every tree change before a selected row is looked up here.
   */
  private ArrayList mRowObjects;
  /**
   * Start and End add the BEGIN and END markers (node types 1 and 2) at the front and the end of
   * the top level. reactToRightClick offers each one only when that marker is not already in
   * place.
   */
  private Action mStartAction = new AbstractAction("Start") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        addStartNode();
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mEndAction = new AbstractAction("End") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        addEndNode();
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  /**
   * The seven group actions differ only in the type passed to createGroup: 3 plain, 4 AND, 5 OR, 6
   * and 7 Contains with AND or OR, 8 and 9 Isn't with AND or OR. The type sets the row labels in
   * addGroupToTableVector and the IML syntax in addGroupToIML.
   */
  private Action mGroupAction = new AbstractAction("(  )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(3);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mAndGroupAction = new AbstractAction("( AND )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(4);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mOrGroupAction = new AbstractAction("( OR )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(5);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mDocAndAction = new AbstractAction("Contains ( AND )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(6);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mDocOrAction = new AbstractAction("Contains ( OR )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(7);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mIsntAndAction = new AbstractAction("Isn't ( AND )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(8);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mIsntOrAction = new AbstractAction("Isn't ( OR )") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        createGroup(9);
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  /**
   * Insert and Delete run the same methods as the rule table's Insert and Delete buttons. Ungroup
   * is reachable only from the popup.
   */
  private Action mInsertAction = new AbstractAction("Insert") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        insertNewNode();
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mDeleteAction = new AbstractAction("Delete") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        deleteNode();
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };
  private Action mUngroupAction = new AbstractAction("Ungroup") {
    public void actionPerformed(ActionEvent pEvent) { try {
        Kit.assureUser();
        ungroup();
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }}

  };

  public RuleMatchPanel()
    throws Exception
  {
    // Pressing Enter in the field adds the question exactly as the Add button does.
    this.mNewQuestionField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.addTargetQuestion();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    // Zero top and bottom margins with 2 pixels at each side keep the small buttons narrow.
    Insets buttonMargin = new Insets(0, 2, 0, 2);
    this.mAddTargetButton.setMargin(buttonMargin);
    this.mAddTargetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.addTargetQuestion();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mDeleteTargetButton.setMargin(buttonMargin);
    this.mDeleteTargetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.deleteTargetQuestions();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mMoveToTargetButton.setMargin(buttonMargin);
    this.mMoveToTargetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.moveToTargetQuestions();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mAddRuleButton.setMargin(buttonMargin);
    this.mAddRuleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.addNewNode();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mInsertRuleButton.setMargin(buttonMargin);
    this.mInsertRuleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.insertNewNode();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mDeleteRuleButton.setMargin(buttonMargin);
    this.mDeleteRuleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.deleteNode();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mMatchRuleButton.setMargin(buttonMargin);
    this.mMatchRuleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.matchRule();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    this.mOvermatchRuleButton.setMargin(buttonMargin);
    this.mOvermatchRuleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { try {
          Kit.assureUser();
          RuleMatchPanel.this.overmatchRule();
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }}

    });
    WLabel targetQuestionsLabel = new WLabel("Target Questions: ");
    WLabel overmatchQuestionsLabel = new WLabel("Overmatch Questions: ");
    WLabel questionMatchRulesLabel = new WLabel("Question Match Criteria: ");
    WLabel imlLabel = new WLabel("Rule IML:");
    // Each list starts on its empty backing array and reports selection changes to this panel,
    // which re-runs resetActions.
    this.mTargetQuestionsList = new JList(this.mTargetQuestions);
    this.mTargetQuestionsList.addListSelectionListener(this);
    JScrollPane targetQuestionsPane = new JScrollPane(this.mTargetQuestionsList);
    this.mOvermatchQuestionsList = new JList(this.mOvermatchQuestions);
    this.mOvermatchQuestionsList.addListSelectionListener(this);
    JScrollPane overmatchQuestionsPane = new JScrollPane(this.mOvermatchQuestionsList);
    JPanel ruleTableButtonPanel = new JPanel();
    // Alignment 2 is FlowLayout.RIGHT and both gaps are zero, so the rule buttons sit together at
    // the right end of their row.
    ruleTableButtonPanel.setLayout(new FlowLayout(2, 0, 0));
    ruleTableButtonPanel.add(this.mAddRuleButton);
    ruleTableButtonPanel.add(this.mInsertRuleButton);
    ruleTableButtonPanel.add(this.mDeleteRuleButton);
    ruleTableButtonPanel.add(this.mMatchRuleButton);
    ruleTableButtonPanel.add(this.mOvermatchRuleButton);
    // The table receives this panel and is filled from the still-empty root. This also sets
    // mRowObjects before any row can be selected.
    this.mRulesTable = new QuestionMatchRulesTable(this);
    this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);
    // Table selection drives resetActions, and mouse events on the table drive the right-click
    // popup.
    this.mRulesTable.getSelectionModel().addListSelectionListener(this);
    this.mRulesTable.addMouseListener(this);
    JScrollPane matchRulesScrollPane = new JScrollPane(this.mRulesTable);
    WScrollPane imlScrollpane = new WScrollPane(this.mIML);

    // Lays out a six-column grid. Row 0 holds the target label, the new-question field and its two
    // buttons. The lists, the rule table and the IML pane each span all six columns on rows of
    // their own, with labels and button strips on the rows between them. Each constraint value
    // carries over to the next component unless it is reset.
    JPanel mainPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    mainPanel.setLayout(gridbag);

    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(targetQuestionsLabel, constraints);
    mainPanel.add(targetQuestionsLabel);
    // The field is the only component in the first row with horizontal weight, so it takes up the
    // spare width.
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx += 1;
    constraints.weightx = 1.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(this.mNewQuestionField, constraints);
    mainPanel.add(this.mNewQuestionField);
    constraints.gridwidth = 1;
    constraints.gridx += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(this.mAddTargetButton, constraints);
    mainPanel.add(this.mAddTargetButton);
    constraints.gridwidth = 1;
    constraints.gridx += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(this.mDeleteTargetButton, constraints);
    mainPanel.add(this.mDeleteTargetButton);
    // Vertical weights are 1 for each list, 3 for the rule table and 1 for the IML pane, so most
    // of the extra height goes to the table.
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.gridwidth = 6;
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.weighty = 1.0D;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(targetQuestionsPane, constraints);
    mainPanel.add(targetQuestionsPane);
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(overmatchQuestionsLabel, constraints);
    mainPanel.add(overmatchQuestionsLabel);
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 5;
    constraints.gridx += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(this.mMoveToTargetButton, constraints);
    mainPanel.add(this.mMoveToTargetButton);
    constraints.insets = new Insets(0, 0, 5, 0);
    constraints.gridwidth = 6;
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.weighty = 1.0D;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(overmatchQuestionsPane, constraints);
    mainPanel.add(overmatchQuestionsPane);
    constraints.insets = new Insets(0, 5, 0, 0);
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(questionMatchRulesLabel, constraints);
    mainPanel.add(questionMatchRulesLabel);
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 5;
    constraints.gridx += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(ruleTableButtonPanel, constraints);
    mainPanel.add(ruleTableButtonPanel);
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridwidth = 6;
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.weightx = 1.0D;
    constraints.weighty = 3.0D;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(matchRulesScrollPane, constraints);
    mainPanel.add(matchRulesScrollPane);
    // gridwidth 6 and fill BOTH carry over from the table row, because the IML label sets neither.
    constraints.insets = new Insets(5, 5, 0, 5);
    constraints.gridx = 0;
    constraints.gridy += 1;
    constraints.weightx = 0.0D;
    constraints.weighty = 0.0D;
    constraints.anchor = GridBagConstraints.SOUTHWEST;
    gridbag.setConstraints(imlLabel, constraints);
    mainPanel.add(imlLabel);
    constraints.insets = new Insets(0, 5, 5, 5);
    constraints.gridy += 1;
    constraints.weighty = 1.0D;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(imlScrollpane, constraints);
    mainPanel.add(imlScrollpane);

    setLayout(new BorderLayout());
    add(mainPanel, "Center");

    // Called last so the buttons match the empty lists and table from the start. At that point
    // only the target Add and rule Add buttons are enabled.
    resetActions();
  }

  /**
   * Sets button states from the current state. The target Delete needs a selected target, and Move
   * needs a selected overmatch question. The rule Insert and Delete need a selected table row, and
   * both test buttons need at least one table row. The target Add button is always re-enabled, and
   * the rule Add button is never changed here.
   */
  public void resetActions()
  {
    int[] selectedTargetRows = this.mTargetQuestionsList.getSelectedIndices();
    int selectedTargetCount = selectedTargetRows.length;
    if (selectedTargetCount > 0)
      this.mDeleteTargetButton.setEnabled(true);
    else {
      this.mDeleteTargetButton.setEnabled(false);
    }

    this.mAddTargetButton.setEnabled(true);
    int[] selectedOvermatchRows = this.mOvermatchQuestionsList.getSelectedIndices();
    int selectedOvermatchCount = selectedOvermatchRows.length;
    if (selectedOvermatchCount > 0) {
      this.mMoveToTargetButton.setEnabled(true);
    }
    else
      this.mMoveToTargetButton.setEnabled(false);

    int[] selectedRows = this.mRulesTable.getSelectedRows();
    int selectedRowCount = selectedRows.length;
    if (selectedRowCount > 0) {
      this.mInsertRuleButton.setEnabled(true);
      this.mDeleteRuleButton.setEnabled(true);
    }
    else {
      this.mInsertRuleButton.setEnabled(false);
      this.mDeleteRuleButton.setEnabled(false);
    }

    int rowCount = this.mRulesTable.getRowCount();
    if (rowCount > 0) {
      this.mMatchRuleButton.setEnabled(true);
      this.mOvermatchRuleButton.setEnabled(true);
    }
    else {
      this.mMatchRuleButton.setEnabled(false);
      this.mOvermatchRuleButton.setEnabled(false);
    }
  }

  /**
   * Walks the tree from the root and returns one five-cell Vector per table row. mRowObjects is
   * replaced first so the walk refills it in the same order as the rows. A root with no children
   * gives no rows.
   */
  private Vector getImlTableVector()
  {
    Vector imlVector = new Vector();
    this.mRowObjects = new ArrayList();
    if (this.mImlRootNode != null) {
      addGroupToTableVector(imlVector, this.mImlRootNode, 0, "");
    }
    return imlVector;
  }

  /**
   * A group writes an opening row with its label and an opening paren, then its children
   * recursively at a raised level with its own separator word, then a closing row with a close
   * paren. The separator (empty, 'and ' or 'or ') comes from the enclosing group and prefixes
   * every child except the first. Example: a top-level AND group holding two Stem nodes gives the
   * group cells '(', '  ', '  and ' and ')'.
   */
  private void addGroupToTableVector(Vector pImlVector, ImlNode pGroupNode, int pLevel, String pGroup)
  {
    ArrayList childNodes = pGroupNode.getChildren();
    if (childNodes != null) {
      StringBuffer indent = new StringBuffer();
      for (int i = 0; i < pLevel; i++) {
        indent.append("  ");
      }
      boolean firstChild = true;
      Iterator childIter = childNodes.iterator();
      while (childIter.hasNext()) {
        String separator = firstChild ? "" : pGroup;
        ImlNode imlNode = (ImlNode)childIter.next();
        int nodeType = imlNode.getType();
        String typeName = "";
        String groupValue = "";
        String matchValue = imlNode.getMatchValue();
        String countValue = imlNode.getCount();
        String variableValue = imlNode.getVariable();
        // START and END rows carry their marker in the group column and leave the type column
        // empty.
        if (nodeType == 1) {
          groupValue = "START";
        }
        else if (nodeType == 2) {
          groupValue = "END";
        }
        else if (nodeType == 3) {
          // For a group, this call writes the opening row with no count or variable. The call
          // after the branches then writes the closing row, which shows the group's count and
          // variable.
          groupValue = indent + separator + "(";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "");
          groupValue = indent + ")";
        }
        else if (nodeType == 4) {
          groupValue = indent + separator + "(";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "and ");
          groupValue = indent + ")";
        }
        else if (nodeType == 5) {
          groupValue = indent + separator + "(";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "or ");
          groupValue = indent + ")";
        }
        else if (nodeType == 6) {
          groupValue = indent + separator + "Contains (";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "and ");
          groupValue = indent + ")";
        }
        else if (nodeType == 7) {
          groupValue = indent + separator + "Contains (";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "or ");
          groupValue = indent + ")";
        }
        else if (nodeType == 8) {
          groupValue = indent + separator + "Isn't (";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "and ");
          groupValue = indent + ")";
        }
        else if (nodeType == 9) {
          groupValue = indent + separator + "Isn't (";
          addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, null, null);
          pLevel++;
          addGroupToTableVector(pImlVector, imlNode, pLevel, "or ");
          groupValue = indent + ")";
        }
        else {
          // A leaf shows its indent and separator in the group column, and a type name for codes
          // 10 to 15. Any other code leaves the type column empty.
          groupValue = indent + separator;
          if (nodeType == 10) { typeName = "Concept"; } else if (nodeType == 11) { typeName = "Cluster"; } else if (nodeType == 12) { typeName = "Literal"; } else if (nodeType == 13) { typeName = "Stem"; } else if (nodeType == 14) { typeName = "Variable"; } else if (nodeType == 15)
          {
            typeName = "Word"; } 
        }
        addRowToVector(pImlVector, imlNode, groupValue, typeName, matchValue, countValue, variableValue);
        firstChild = false;
      }
    }
  }

  /**
   * Columns are, in order: group, type, match, count and variable. Appending the node in the same
   * call keeps mRowObjects aligned with the rows by index.
   */
  private void addRowToVector(Vector pVector, ImlNode pImlNode, String pGroupValue, String pTypeName, String pMatchValue, String pCountValue, String pVariableValue)
  {
    Vector imlNodeVector = new Vector(5);
    imlNodeVector.add(pGroupValue);
    imlNodeVector.add(pTypeName);
    imlNodeVector.add(pMatchValue);
    imlNodeVector.add(pCountValue);
    imlNodeVector.add(pVariableValue);
    pVector.add(imlNodeVector);
    this.mRowObjects.add(pImlNode);
  }

  /**
   * Writes edited cell values back into the node shown in row pRow, and ignores rows out of range.
   * A blank type name keeps the node's current type; any other name is mapped through
   * getTypeCodeForName.
   */
  public void updateRow(int pRow, String pTypeName, String pMatchValue, String pCount, String pVariable)
  {
    if ((pRow >= 0) && (pRow < this.mRowObjects.size())) {
      ImlNode imlNode = (ImlNode)this.mRowObjects.get(pRow);
      int typeCode;
      if ((pTypeName != null) && (pTypeName.trim().length() > 0)) {
        typeCode = ImlNode.getTypeCodeForName(pTypeName);
      }
      else {
        typeCode = imlNode.getType();
      }
      // A negative code rejects the whole edit, so none of the four fields change and the IML text
      // stays as it was.
      if (typeCode >= 0) {
        imlNode.setType(typeCode);
        imlNode.setMatchValue(pMatchValue);
        imlNode.setCount(pCount);
        imlNode.setVariable(pVariable);

        // Only the IML text is regenerated here; the table rows are not rebuilt.
        updateIML();
      }
    }
  }

  /**
   * Rebuilds the whole IML string from the root on every call. An empty tree produces an empty
   * string, which setIML accepts and shows.
   */
  public void updateIML() {
    StringBuffer imlBuffer = new StringBuffer(1024);
    if (this.mImlRootNode != null) {
      addGroupToIML(imlBuffer, this.mImlRootNode);
    }
    setIML(imlBuffer.toString());
  }

  /**
   * Separators (" OR ", "," or a space) are written before every child but the first, chosen by
   * the parent group's kind. A nested group takes only " OR " or ","; an Isn't group takes none,
   * since its ISNT applies to the sibling before it.
   */
  private void addGroupToIML(StringBuffer pImlBuffer, ImlNode pGroupNode) {
    ArrayList childNodes = pGroupNode.getChildren();
    if (childNodes != null) {
      int groupType = pGroupNode.getType();

      // Types 5, 7 and 9 separate their children with ' OR ', and types 4, 6 and 8 with ','. The
      // root (type 0) and a plain group (type 3) set neither flag, so under them only leaf
      // children get a separating space.
      boolean orGroup = (groupType == 5) || (groupType == 7) || (groupType == 9);

      boolean andGroup = (groupType == 4) || (groupType == 6) || (groupType == 8);

      boolean firstChild = true;
      Iterator childIter = childNodes.iterator();
      while (childIter.hasNext()) {
        ImlNode imlNode = (ImlNode)childIter.next();
        int nodeType = imlNode.getType();
        String groupValue = "";
        String typeName = ImlNode.getTypeNameForCode(nodeType);
        String matchValue = imlNode.getMatchValue();
        String count = imlNode.getCount();
        String variable = imlNode.getVariable();
        // Nested groups of types 3 to 7 get their separator here. Leaves get theirs inside the
        // leaf branch below.
        if ((!firstChild) && (nodeType >= 3) && (nodeType <= 7)) {
          if (orGroup) {
            pImlBuffer.append(" OR ");
          }
          else if (andGroup) {
            pImlBuffer.append(',');
          }
        }
        // Example: root children Stem 'Run' and Concept 'Car' give 'run' <car>. Placed inside an
        // OR group (type 5), they give ('run' OR <car>).
        if (nodeType == 1) {
          pImlBuffer.append("BEGIN ");
        }
        else if (nodeType == 2) {
          pImlBuffer.append(" END");
        }
        else if ((nodeType == 3) || (nodeType == 4) || (nodeType == 5)) {
          pImlBuffer.append('(');
          addGroupToIML(pImlBuffer, imlNode);
          pImlBuffer.append(')');
        }
        else if ((nodeType == 6) || (nodeType == 7)) {
          // Contains groups are written as DOC(...) and Isn't groups as ISNT(...), each with a
          // leading space.
          pImlBuffer.append(" DOC(");
          addGroupToIML(pImlBuffer, imlNode);
          pImlBuffer.append(')');
        }
        else if ((nodeType == 8) || (nodeType == 9)) {
          pImlBuffer.append(" ISNT(");
          addGroupToIML(pImlBuffer, imlNode);
          pImlBuffer.append(')');
        }
        else if ((nodeType == 10) || (nodeType == 11) || (nodeType == 12) || (nodeType == 13) || (nodeType == 14) || (nodeType == 15))
        {
          if (!firstChild) {
            if (orGroup) {
              pImlBuffer.append(" OR ");
            }
            else if (andGroup) {
              pImlBuffer.append(',');
            }
            else {
              pImlBuffer.append(' ');
            }
          }
          addValueToIML(pImlBuffer, typeName, matchValue);
        }

        // Count and variable are appended after every child, groups and markers included. Example:
        // a Stem 'run' with count 2-3 and variable x becomes 'run'(2-3)=x. The variable text is
        // written unchanged.
        addCountToIML(pImlBuffer, count);
        if ((variable != null) && (variable.trim().length() > 0)) {
          pImlBuffer.append('=');
          pImlBuffer.append(variable);
        }
        firstChild = false;
      }
    }
  }

  /**
   * Wraps the value by type, lower-casing it: angle brackets for Concept, square brackets for
   * Cluster, double quotes for Literal and single quotes for Stem. Variable becomes # plus the
   * upper-cased value, and Word writes WORD and ignores the value. A blank value writes nothing
   * unless the type is Word, and any other type name writes the value as it is.
   */
  private void addValueToIML(StringBuffer pBuffer, String pValueType, String pValue)
  {
    if (((pValue == null) || (pValue.trim().length() <= 0)) && ((pValueType == null) || (!pValueType.equals("Word"))))
    {
      return;
    }
    if (pValueType.equals("Concept")) {
      pBuffer.append('<');
      pBuffer.append(pValue.toLowerCase());
      pBuffer.append('>');
    }
    else if (pValueType.equals("Cluster")) {
      pBuffer.append('[');
      pBuffer.append(pValue.toLowerCase());
      pBuffer.append(']');
    }
    else if (pValueType.equals("Literal")) {
      pBuffer.append('"');
      pBuffer.append(pValue.toLowerCase());
      pBuffer.append('"');
    }
    else if (pValueType.equals("Stem")) {
      pBuffer.append('\'');
      pBuffer.append(pValue.toLowerCase());
      pBuffer.append('\'');
    }
    else if (pValueType.equals("Variable")) {
      pBuffer.append('#');
      pBuffer.append(pValue.toUpperCase());
    }
    else if (pValueType.equals("Word")) {
      pBuffer.append("WORD");
    }
    else {
      pBuffer.append(pValue);
    }
  }

  /**
   * Accepts either n or from-to and writes (from-to). A single number becomes a range of one, so 3
   * writes (3-3) and ' 2 - 5 ' writes (2-5). A non-numeric part shows a warning dialog and
   * suppresses the count.
   */
  private void addCountToIML(StringBuffer pBuffer, String pCount)
  {
    if (pCount != null) {
      pCount = pCount.trim();
      if (pCount.length() > 0) {
        String fromString = null;
        String toString = null;
        int hyphenIndex = pCount.indexOf('-');
        int fromDigit;
        if (hyphenIndex < 0) {
          try {
            fromDigit = Integer.parseInt(pCount);
            fromString = pCount.trim();
            toString = fromString;
          }
          catch (NumberFormatException ex)
          {
            showWarningDialog("Data Error", "Count value must be numeric!");
          }

        }
        else {
          // In a range, an empty side is not parsed and stays an empty string. So -4 writes (-4)
          // and 2- writes (2-).
          fromString = pCount.substring(0, hyphenIndex).trim();
          toString = pCount.substring(hyphenIndex + 1).trim();
          if (fromString.length() > 0) {
            try {
              fromDigit = Integer.parseInt(fromString.trim());
            } catch (NumberFormatException ex) {
              showWarningDialog("Data Error", "Count 'from' value (" + fromString + ") must be numeric!");

              fromString = null;
            }
          }

          if (toString.length() > 0) {
            try {
              Integer.parseInt(toString.trim());
            } catch (NumberFormatException ex) {
              showWarningDialog("Data Error", "Count 'to' value (" + toString + ") must be numeric!");

              toString = null;
            }
          }
        }
        // A failed parse leaves a side null, which drops the whole count from the output.
        if ((fromString != null) && (toString != null)) {
          pBuffer.append('(');
          pBuffer.append(fromString);
          pBuffer.append('-');
          pBuffer.append(toString);
          pBuffer.append(")");
        }
      }
    }
  }

  /**
   * Null becomes an empty array. The list data and the backing array are replaced together, then
   * the buttons are re-evaluated and the layout is revalidated.
   */
  public void setTargetQuestions(String[] pTargetQuestions) {
    if (pTargetQuestions == null) {
      pTargetQuestions = new String[0];
    }
    this.mTargetQuestionsList.setListData(pTargetQuestions);
    this.mTargetQuestions = pTargetQuestions;
    resetActions();
    validate();
  }

  /**
   * Reads the list model rather than the array and returns a new list on each call, never null.
   */
  public ArrayList getTargetQuestions() {
    ListModel model = this.mTargetQuestionsList.getModel();
    int size = model.getSize();
    ArrayList questionList = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      questionList.add(model.getElementAt(i));
    }
    return questionList;
  }

  public void setOvermatchQuestions(String[] pOvermatchQuestions) {
    if (pOvermatchQuestions == null) {
      pOvermatchQuestions = new String[0];
    }
    this.mOvermatchQuestionsList.setListData(pOvermatchQuestions);
    this.mOvermatchQuestions = pOvermatchQuestions;
    resetActions();
    validate();
  }

  public ArrayList getOvermatchQuestions() {
    ListModel model = this.mOvermatchQuestionsList.getModel();
    int size = model.getSize();
    ArrayList questionList = new ArrayList(size);
    for (int i = 0; i < size; i++) {
      questionList.add(model.getElementAt(i));
    }
    return questionList;
  }

  /**
   * A null argument leaves the current text in place.
   */
  public void setIML(String pIML) {
    if (pIML != null)
      this.mIML.setText(pIML);
  }

  public String getIML()
  {
    return this.mIML != null ? this.mIML.getText() : "";
  }

  /**
   * Stops any edit in progress in the rule table, so the typed value goes to the table before rows
   * are rebuilt or a selection is read.
   */
  private void endTableCellEdit()
  {
    TableCellEditor cellEditor = this.mRulesTable.getCellEditor();
    if (cellEditor != null)
      cellEditor.stopCellEditing();
  }

  /**
   * Trims the field and ignores blank input. The question is merged in through a TreeSet, so the
   * list ends up in natural String order with duplicates dropped. For example, apple and pear plus
   * kiwi gives apple, kiwi, pear, while adding pear again leaves three entries. The field is
   * cleared in both cases.
   */
  private void addTargetQuestion() {
    String newQuestion = this.mNewQuestionField.getText();
    if (newQuestion != null) {
      newQuestion = newQuestion.trim();
      if (newQuestion.length() > 0) {
        TreeSet newTargetSet = new TreeSet();

        int targetCount = this.mTargetQuestions.length;
        for (int i = 0; i < targetCount; i++) {
          newTargetSet.add(this.mTargetQuestions[i]);
        }

        newTargetSet.add(newQuestion);
        int newTargetCount = newTargetSet.size();
        String[] newTargetQuestions = new String[newTargetCount];
        Iterator questionIter = newTargetSet.iterator();
        for (int i = 0; questionIter.hasNext(); i++) {
          newTargetQuestions[i] = ((String)questionIter.next());
        }

        setTargetQuestions(newTargetQuestions);
        this.mNewQuestionField.setText("");
        resetActions();
      }
    }
  }

  /**
   * Copies the unselected entries in order, relying on getSelectedIndices returning ascending
   * indices. Example: five questions with rows 1 and 3 selected copy 0, skip 1, copy 2 and skip 3,
   * then the tail loop copies 4, leaving three.
   */
  private void deleteTargetQuestions()
  {
    int[] selectedRows = this.mTargetQuestionsList.getSelectedIndices();
    int selectedCount = selectedRows.length;
    if (selectedCount > 0)
    {
      String[] newTargetQuestions = new String[this.mTargetQuestions.length - selectedCount];

      int oldIndex = 0;
      int newIndex = 0;
      for (int k = 0; k < selectedCount; k++) {
        while (oldIndex < selectedRows[k]) {
          newTargetQuestions[(newIndex++)] = this.mTargetQuestions[(oldIndex++)];
        }
        oldIndex++;
      }

      int oldTargetCount = this.mTargetQuestions.length;
      while (oldIndex < oldTargetCount) {
        newTargetQuestions[(newIndex++)] = this.mTargetQuestions[(oldIndex++)];
      }

      setTargetQuestions(newTargetQuestions);
      resetActions();
    }
  }

  /**
   * Uses the same ascending copy as deleteTargetQuestions, except that each skipped overmatch
   * question goes into a TreeSet seeded with the current targets. The overmatch list is replaced
   * first, then the targets, which end up sorted with duplicates dropped.
   */
  private void moveToTargetQuestions()
  {
    int[] selectedRows = this.mOvermatchQuestionsList.getSelectedIndices();
    int selectedCount = selectedRows.length;
    if (selectedCount > 0) {
      TreeSet newTargetSet = new TreeSet();

      int targetCount = this.mTargetQuestions.length;
      for (int i = 0; i < targetCount; i++) {
        newTargetSet.add(this.mTargetQuestions[i]);
      }

      String[] newOvermatchQuestions = new String[this.mOvermatchQuestions.length - selectedRows.length];

      int oldIndex = 0;
      int newIndex = 0;
      for (int k = 0; k < selectedCount; k++) {
        while (oldIndex < selectedRows[k]) {
          newOvermatchQuestions[(newIndex++)] = this.mOvermatchQuestions[(oldIndex++)];
        }
        newTargetSet.add(this.mOvermatchQuestions[(oldIndex++)]);
      }

      int oldOvermatchCount = this.mOvermatchQuestions.length;
      while (oldIndex < oldOvermatchCount) {
        newOvermatchQuestions[(newIndex++)] = this.mOvermatchQuestions[(oldIndex++)];
      }

      setOvermatchQuestions(newOvermatchQuestions);
      int newTargetCount = newTargetSet.size();
      String[] newTargetQuestions = new String[newTargetCount];
      Iterator questionIter = newTargetSet.iterator();
      for (int i = 0; questionIter.hasNext(); i++) {
        newTargetQuestions[i] = ((String)questionIter.next());
      }

      setTargetQuestions(newTargetQuestions);
      resetActions();
    }
  }

  /**
   * Inserts a BEGIN marker as the first top-level child, then rebuilds both the rows and the IML
   * text.
   */
  private void addStartNode() {
    this.mImlRootNode.insertChild(0, new ImlNode(1, null, null, null));

    this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

    updateIML();
  }

  /**
   * Appends an END marker as the last top-level child, then rebuilds both the rows and the IML
   * text.
   */
  private void addEndNode() {
    this.mImlRootNode.addChild(new ImlNode(2, null, null, null));

    this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

    updateIML();
  }

  /**
   * Needs at least two selected rows. The new group is inserted into the parent of the first
   * selected row's node, placed by insertChild relative to that node. It then takes only the
   * selected nodes with that same parent, in selection order; selected nodes under other parents
   * stay where they are.
   */
  private void createGroup(int pType) {
    int[] selectedRows = this.mRulesTable.getSelectedRows();
    if ((selectedRows != null) && (selectedRows.length > 1)) {
      int selectedCount = selectedRows.length;
      ImlNode groupNode = new ImlNode(pType, null, null, null);

      int selectedRow = this.mRulesTable.getSelectedRow();
      if (selectedRow >= 0) {
        ImlNode selectedNode = (ImlNode)this.mRowObjects.get(selectedRow);
        ImlNode parentNode = selectedNode.getParent();
        parentNode.insertChild(selectedNode, groupNode);
        for (int i = 0; i < selectedCount; i++) {
          ImlNode groupChildNode = (ImlNode)this.mRowObjects.get(selectedRows[i]);
          if (groupChildNode.getParent() == parentNode) {
            groupNode.addChild(groupChildNode);
          }
        }

        this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

        updateIML();
      }
    }
  }

  /**
   * Moves each child of a group up to the group's parent, placed by insertChild relative to the
   * group, and then removes the group. Nothing happens for a non-group, a group with no children
   * list, or a node with no parent, so the root is never dissolved.
   */
  private void ungroupNode(ImlNode pGroupNode) {
    if ((pGroupNode != null) && (pGroupNode.isGroupNode())) {
      ArrayList children = pGroupNode.getChildren();
      if (children != null) {
        ImlNode grandParent = pGroupNode.getParent();
        if (grandParent != null) {
          int childCount = children.size();
          for (int i = 0; i < childCount; i++) {
            ImlNode childNode = (ImlNode)children.get(i);
            pGroupNode.deleteChild(childNode);
            grandParent.insertChild(pGroupNode, childNode);
          }
          grandParent.deleteChild(pGroupNode);
        }
      }
    }
  }

  /**
   * Appends an empty Stem node (type 13) at the top level. The IML text is not regenerated here;
   * it changes on the next updateRow or structural edit.
   */
  private void addNewNode() {
    endTableCellEdit();

    this.mImlRootNode.addChild(new ImlNode(13, null, null, null));

    this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

    resetActions();
  }

  /**
   * If the selected row is a group's closing row, found by a ')' in its group cell, the new Stem
   * becomes that group's last child. Any other row, including a group's opening row, gets the new
   * Stem placed beside the selected node in its parent through insertChild. The IML text is not
   * regenerated.
   */
  private void insertNewNode() {
    endTableCellEdit();

    int selectedRow = this.mRulesTable.getSelectedRow();
    if (selectedRow >= 0) {
      boolean nodeInserted = false;
      ImlNode selectedNode = (ImlNode)this.mRowObjects.get(selectedRow);
      if (selectedNode.isGroupNode()) {
        Object groupObject = this.mRulesTable.getValueAt(selectedRow, 0);
        if ((groupObject != null) && ((groupObject instanceof String))) {
          String groupValue = (String)groupObject;
          if (groupValue.indexOf(')') >= 0) {
            selectedNode.addChild(new ImlNode(13, null, null, null));

            this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

            nodeInserted = true;
          }
        }
      }

      if (!nodeInserted) {
        ImlNode parentNode = selectedNode.getParent();
        if (parentNode != null) {
          parentNode.insertChild(selectedNode, new ImlNode(13, null, null, null));

          this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);
        }
      }
    }

    resetActions();
  }

  /**
   * Removes the selected node from its parent with deleteChild, then rebuilds the rows and the IML
   * text. It then reselects the same row index, clamped to the new last row. Example: deleting row
   * 4 of 5 leaves 4 rows, so row 3 is selected. Deleting a group removes both of its rows and
   * every row under it.
   */
  private void deleteNode() {
    endTableCellEdit();

    int selectedRow = this.mRulesTable.getSelectedRow();
    if (selectedRow >= 0) {
      ImlNode selectedNode = (ImlNode)this.mRowObjects.get(selectedRow);
      ImlNode parentNode = selectedNode.getParent();
      if (parentNode != null) {
        parentNode.deleteChild(selectedNode);
      }

      this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

      updateIML();

      int rowCount = this.mRulesTable.getRowCount();
      if (selectedRow >= rowCount) {
        selectedRow = rowCount - 1;
      }
      if (selectedRow >= 0) {
        this.mRulesTable.setRowSelectionInterval(selectedRow, selectedRow);
      }

      resetActions();
    }
  }

  /**
   * A group row dissolves that group. A leaf row dissolves the leaf's parent if that parent is a
   * group. The selection is then restored with the same clamping as in deleteNode.
   */
  private void ungroup()
  {
    endTableCellEdit();

    int selectedRow = this.mRulesTable.getSelectedRow();
    if (selectedRow >= 0) {
      ImlNode selectedNode = (ImlNode)this.mRowObjects.get(selectedRow);
      if (selectedNode != null) {
        if (selectedNode.isGroupNode()) {
          ungroupNode(selectedNode);
        }
        else {
          ImlNode parentNode = selectedNode.getParent();
          if (parentNode.isGroupNode()) {
            ungroupNode(parentNode);
          }
        }

        this.mRulesTable.setData(getImlTableVector(), this.mRowObjects);

        updateIML();

        int rowCount = this.mRulesTable.getRowCount();
        if (selectedRow >= rowCount) {
          selectedRow = rowCount - 1;
        }
        if (selectedRow >= 0) {
          this.mRulesTable.setRowSelectionInterval(selectedRow, selectedRow);
        }

        resetActions();
      }
    }
  }

  /**
   * When getRule gives null, returns before the cursor changes; for invalid IML a warning dialog
   * has already been shown. Otherwise every question in both lists is matched, and each list's
   * selection is set to exactly its matching rows.
   */
  private void matchRule() {
    endTableCellEdit();

    ActionRule rule = getRule();
    if (rule == null)
      return;
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    ArrayList targetQuestions = getTargetQuestions();
    boolean matchStatus[];
    if (targetQuestions != null) {
      matchStatus = new boolean[targetQuestions.size()];
      int matchCount = 0;
      Iterator questionIter = targetQuestions.iterator();
      int i = 0; 
      while (questionIter.hasNext()) {
        String question = (String)questionIter.next();
        // The assignment both records the row's result and decides whether to count it. Example:
        // targets a, b and c where a and c match give status true, false, true and select indices
        // 0 and 2.
        if (matchStatus[i] = doesRuleMatchQuestion(rule, question))
          matchCount++;

        i++;
      }

      if (matchCount > 0) {
        int[] matchingRows = new int[matchCount];
        int j = 0; 
        for (int i1 = 0; i1 < matchStatus.length; i1++) {
          if (matchStatus[i1]) {
            matchingRows[(j++)] = i1;
          }
        }
        // Setting the selection fires valueChanged, so resetActions runs again.
        this.mTargetQuestionsList.setSelectedIndices(matchingRows);
      }
      else {
        this.mTargetQuestionsList.clearSelection();
      }
    }

    ArrayList overmatchQuestions = getOvermatchQuestions();
    if (overmatchQuestions != null) {
      matchStatus = new boolean[overmatchQuestions.size()];
      int matchCount = 0;
      Iterator questionIter = overmatchQuestions.iterator();
      int i = 0; 
      while (questionIter.hasNext()) {
        String question = (String)questionIter.next();
        if (matchStatus[i] = doesRuleMatchQuestion(rule, question))
          matchCount++;

        i++;
      }

      if (matchCount > 0) {
        int[] matchingRows = new int[matchCount];
        int j = 0; 
        for (int i1 = 0; i1 < matchStatus.length; i1++) {
          if (matchStatus[i1]) {
            matchingRows[(j++)] = i1;
          }
        }
        this.mOvermatchQuestionsList.setSelectedIndices(matchingRows);
      }
      else {
        this.mOvermatchQuestionsList.clearSelection();
      }
    }

    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Scans the questions from getAllQuestions in the order returned, skips exact target matches and
   * stops once 10 distinct matches are found. The TreeSet sorts the result, which replaces both
   * the backing array and the list data. The whole result is then selected, so Move to Target
   * Questions can act on it at once. When getRule gives null, the overmatch list is emptied.
   */
  private void overmatchRule() {
    endTableCellEdit();

    this.mOvermatchQuestions = new String[0];
    ActionRule rule = getRule();
    if (rule != null) {
      Vector allQuestions = getAllQuestions();
      if (allQuestions != null) {
        TreeSet overmatchedSet = new TreeSet();
        int limit = 10;

        int count = allQuestions.size();
        for (int i = 0; i < count; i++) {
          String question = (String)allQuestions.get(i);
          if ((!isQuestionATargetQuestion(question)) && (doesRuleMatchQuestion(rule, question))) {
            overmatchedSet.add(question);
            if (overmatchedSet.size() >= limit) {
              break;
            }
          }
        }

        int overmatchedCount = overmatchedSet.size();
        this.mOvermatchQuestions = new String[overmatchedCount];
        Iterator questionIter = overmatchedSet.iterator();
        for (int i = 0; questionIter.hasNext(); i++) {
          this.mOvermatchQuestions[i] = ((String)questionIter.next());
        }
      }
    }
    this.mOvermatchQuestionsList.setListData(this.mOvermatchQuestions);
    this.mOvermatchQuestionsList.getSelectionModel().setSelectionInterval(0, this.mOvermatchQuestions.length - 1);
  }

  /**
   * Returns false for a null rule, a null question or a rule with no sentence condition. An
   * RenreviaException is reported and also counts as no match, so one bad question does not stop a
   * batch.
   */
  private boolean doesRuleMatchQuestion(ActionRule pRule, String pQuestion)
  {
    boolean ruleMatched = false;
    try {
      if ((pRule != null) && (pQuestion != null)) {
        // The question text is parsed into a Sentence by the language-analysis service of the
        // current execution context and wrapped in a SentenceMatcher. Any non-null
        // VariableInstantiation from match counts as a match.
        Sentence sentence = Execution.context().languageanalysis().newSentence(pQuestion);

        Matcher matcher = new SentenceMatcher(sentence);
        String iml = pRule.getSentenceCondition();

        if (iml != null) {
          VariableInstantiation vi = match(matcher, iml, pRule.getNumMatchedResults(), sentence);
          ruleMatched = vi != null;
        }

      }

    }
    catch (RenreviaException ex)
    {
      Kit.handleProgramException(ex);
    }
    return ruleMatched;
  }

  /**
   * Exact, case-sensitive comparison by a linear scan of the backing array.
   */
  private boolean isQuestionATargetQuestion(String pQuestion) {
    int targetQuestionCount = this.mTargetQuestions.length;
    for (int i = 0; i < targetQuestionCount; i++) {
      if (pQuestion.equals(this.mTargetQuestions[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every rule from QuestionInfo is matched and evaluated against the sentence first, and only
   * then is the candidate IML matched. Only the result of the candidate match is returned, and a
   * parse failure from fromString propagates as RenreviaException.
   */
  public VariableInstantiation match(Matcher pMatcher, String pIML, int pNumMatchResults, Sentence pSentence) throws RenreviaException {
    List rules = QuestionInfo.getRuleList();

    // One evaluator over the sentence is shared by all the stored rules. A rule whose parsed
    // condition is null, or expands to null, is skipped.
    ActionEvaluator ae = new ActionEvaluator(pSentence, null);
    for (int i = 0; i < rules.size(); i++) {
      ActionRule rule = (ActionRule)rules.get(i);
      IMLExpression expr = rule.getParsedSentenceCondition();
      if (expr != null) {
        expr = expr.expandVIL();
        if (expr != null) {
          VariableInstantiation vi = pMatcher.match(expr, rule.getNumMatchedResults());
          if (vi != null) {
            ae.evalSearchComponents(rule, vi);
          }
        }
      }
    }

    // The candidate text is parsed with the language of the dictionary manager's domain list and
    // then expanded with expandVIL, as the stored conditions are, before matching.
    Language language = DictionaryManager.getInstance().getDomainList().getLanguage();
    IMLExpression expr = IMLExpression.fromString(pIML, language);

    expr = expr.expandVIL();

    return pMatcher.match(expr, pNumMatchResults);
  }

  /**
   * Builds an ActionRule in the Default Customer Domain through the domain data service, using the
   * IML text as its sentence condition. Invalid IML shows the collected messages in a warning
   * dialog and returns null. A creation failure only prints a stack trace and also returns null,
   * and no dialog appears.
   */
  private ActionRule getRule() {
    ActionRule rule = null;
    StringBuffer msgBuffer = new StringBuffer();
    if (isImlValid(getIML(), msgBuffer)) {
      try {
        DomainDataService dds = Execution.context().domainDataService();
        Domain userDomain = dds.getDomainByName("Default Customer Domain");
        rule = (ActionRule)dds.create("RULE", userDomain, "newRule");
        rule.setAuthor("Administrator");
        rule.setDate(new Date());
        rule.setSentenceCondition(getIML());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    else
    {
      showWarningDialog("IML Error", msgBuffer.toString());
    }

    return rule;
  }

  /**
   * Validator messages go into a local buffer. Only on failure are they appended to the caller's
   * buffer under the localised heading, so a valid IML leaves the caller's buffer untouched.
   */
  private boolean isImlValid(String pIML, StringBuffer pMsgBuffer) {
    boolean imlIsOK = true;
    StringBuffer msgBuffer = new StringBuffer();
    if (!IMLExpression.isValidQuestionExpression(pIML, msgBuffer)) {
      imlIsOK = false;
      pMsgBuffer.append(Resources.get("RULE_QUESTION_PATTERNS_ERROR"));

      pMsgBuffer.append(":\n    ");
      pMsgBuffer.append(msgBuffer);
      pMsgBuffer.append("\n\n");
    }
    return imlIsOK;
  }

  /**
   * Runs the all-questions query through the WizardDB singleton. overmatchRule casts each returned
   * element to String.
   */
  public Vector getAllQuestions() {
    return WizardDB.getInstance().runSelectQuery(WizardStrings.GetAllQuestions_SQL);
  }

  /**
   * Builds the popup from the current state after ending any cell edit. Start is offered with no
   * selection, with row 0 selected or with an empty table, unless the first top-level node is
   * already BEGIN. End is offered at the last row or an empty table, unless the last top-level
   * node is already END. Two or more selected rows add the seven group actions, and one or more
   * add Insert and Delete.
   */
  public void reactToRightClick(MouseEvent pMouseEvent)
  {
    endTableCellEdit();

    int[] selectedRows = this.mRulesTable.getSelectedRows();
    int selectedRowCount = selectedRows.length;
    int selectedRow = this.mRulesTable.getSelectedRow();
    int rowCount = this.mRulesTable.getRowCount();

    JPopupMenu popup = new JPopupMenu();
    if (((selectedRowCount == 0) || (selectedRow == 0) || (rowCount == 0)) && (this.mImlRootNode != null))
    {
      ArrayList children = this.mImlRootNode.getChildren();
      if ((children != null) && (children.size() > 0)) {
        ImlNode firstChild = (ImlNode)children.get(0);
        if (firstChild.getType() != 1) {
          popup.add(this.mStartAction);
        }
      }
      else
      {
        popup.add(this.mStartAction);
      }

    }

    if (selectedRowCount > 1) {
      popup.add(this.mGroupAction);
      popup.add(this.mAndGroupAction);
      popup.add(this.mOrGroupAction);
      popup.add(this.mDocAndAction);
      popup.add(this.mDocOrAction);
      popup.add(this.mIsntAndAction);
      popup.add(this.mIsntOrAction);
    }
    // Ungroup is offered when the first selected row is a group, or when its node's parent is a
    // group.
    if (selectedRow >= 0)
    {
      ImlNode selectedNode = (ImlNode)this.mRowObjects.get(selectedRow);
      if (selectedNode != null) {
        if (selectedNode.isGroupNode()) {
          popup.add(this.mUngroupAction);
        }
        else
        {
          ImlNode parentNode = selectedNode.getParent();
          if (parentNode.isGroupNode()) {
            popup.add(this.mUngroupAction);
          }
        }
      }
    }

    if (((selectedRow == rowCount - 1) || (rowCount == 0)) && (this.mImlRootNode != null))
    {
      ArrayList children = this.mImlRootNode.getChildren();
      if ((children != null) && (children.size() > 0)) {
        ImlNode lastChild = (ImlNode)children.get(children.size() - 1);
        if (lastChild.getType() != 2) {
          popup.add(this.mEndAction);
        }
      }
      else {
        popup.add(this.mEndAction);
      }

    }

    if (selectedRowCount > 0) {
      popup.add(this.mInsertAction);
      popup.add(this.mDeleteAction);
    }
    // The popup opens 10 pixels to the right of and below the click.
    popup.show(pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
  }

  private void showWarningDialog(String pTitle, String pMessage)
  {
    // Shows a modal warning message with the window that holds this panel as its parent.
    JOptionPane.showMessageDialog(GUIKit.getWindow(this), pMessage, pTitle, JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Shared by both question lists and the rule table's selection model.
   */
  public void valueChanged(ListSelectionEvent pEvent)
  {
    resetActions();
  }

  public void mouseClicked(MouseEvent pMouseEvent)
  {
  }

  public void mouseReleased(MouseEvent pMouseEvent) {
    // The popup trigger is checked on both press and release because platforms differ in which of
    // the two reports it. Double clicks are excluded.
    if ((pMouseEvent.isPopupTrigger()) && (pMouseEvent.getClickCount() != 2) && (this.mRulesTable.getSelectedRows() != null))
    {
      reactToRightClick(pMouseEvent);
    }
  }

  /**
   * Right-clicking an unselected row selects it first, so the popup acts on the clicked row.
   * Pressing on a row that is already selected keeps the selection, so a multi-row selection
   * stays for grouping.
   */
  public void mousePressed(MouseEvent pMouseEvent)
  {
    Point point = pMouseEvent.getPoint();
    int row = this.mRulesTable.rowAtPoint(point);
    int column = this.mRulesTable.columnAtPoint(point);

    // If the pressed row is not in the current selection, changeSelection with neither toggle nor
    // extend replaces the selection with that row alone.
    int[] selectedRows = this.mRulesTable.getSelectedRows();
    if (selectedRows != null) {
      boolean rowSelected = false;
      for (int i = 0; i < selectedRows.length; i++) {
        if (selectedRows[i] == row) {
          rowSelected = true;
        }
      }
      if (!rowSelected) {
        this.mRulesTable.changeSelection(row, column, false, false);
      }
    }

    if ((pMouseEvent.isPopupTrigger()) && (pMouseEvent.getClickCount() != 2) && (this.mRulesTable.getSelectedRows() != null))
    {
      reactToRightClick(pMouseEvent);
    }
  }

  public void mouseEntered(MouseEvent pMouseEvent)
  {
  }

  public void mouseExited(MouseEvent pMouseEvent)
  {
  }
}
