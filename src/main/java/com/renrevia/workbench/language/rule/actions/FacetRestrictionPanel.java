/*
 * Edits a facet restriction for a rule action in two linked forms: IML text in an editable field
 * and a selection in a tree of the navigation facets. Each change to the tree selection rebuilds
 * the text through createRestrictionFromTree, which joins the full names chosen under each
 * top-level facet with OR and joins those groups with OVERLAP. Loading a stored restriction goes
 * the other way: isTreeViewable decides whether the text has that shape, and only then does
 * setTree parse it and select the matching nodes. getFacets builds the tree from the facet
 * container and keeps its root in mRootNode, which the text-building and path-finding methods
 * walk.
 */
package com.renrevia.workbench.language.rule.actions;

import com.renrevia.dictionary.rules.userdata.FacetRestriction;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLOverlap;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ExpandoPane;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.util.StringKit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FacetRestrictionPanel extends JPanel
    implements TreeSelectionListener
{
  private WLabel mBlurb = new WLabel(Resources.get("FACET_RESTRICTIONS_DESCRIPTION_MSG"));
  private ActionFrame mRuleFrame;
  private JButton mDeleteButton;
  private JTree mFacetTree;
  private JScrollPane mTreeScrollPane;
  private ExpandoPane mRestrictionField = new ExpandoPane(true);
  private JCheckBox mReplaceCheckBox = new JCheckBox(Resources.get("FACET_RESTRICTIONS_REPLACE"));
  /**
   * Root of the current facet tree, replaced each time getFacets runs, so it belongs to whichever
   * tree is shown.
   */
  private DefaultMutableTreeNode mRootNode;
  
  public FacetRestrictionPanel(ActionFrame pRuleFrame)
  {
    super(new BorderLayout());
    mRuleFrame = pRuleFrame;
    mRestrictionField.setContentType("text/facet-restrict");
    mRestrictionField.setBorder(BorderFactory.createLoweredBevelBorder());

    // Deleting asks for confirmation, then removes this panel's tab from the owning frame before
    // the frame adjusts its actions; any exception goes to the program exception handler rather
    // than being propagated.
    Action deleteAction = new AbstractAction("", GUIKit.icon("REMOVE_ELEMENT")) {
      public void actionPerformed(ActionEvent e) {
        try {
          if (LEKSKit.confirmed(mRuleFrame, Resources.get("RESTRICTIONS_DELETE_PROMPT", new String []{ getName() }),
                                Resources.get("CONFIRM_DELETE_TITLE"), GUIKit.icon("DELETE_BIG"))) {
            mRuleFrame.removeActionTab(FacetRestrictionPanel.this);
            mRuleFrame.adjustActions();
          }
        }
        catch(Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    };
    mDeleteButton = new JButton(deleteAction);
    mDeleteButton.setToolTipText(Resources.get("FACET_RESTRICTIONS_TOOLTIP_DELETE"));
    mDeleteButton.setBorder(null);

    // The tree is built before the scroll pane that wraps it. The listener makes every selection
    // change rewrite the restriction field.
    mFacetTree = getFacets();
    mFacetTree.addTreeSelectionListener(this);
    mTreeScrollPane = new JScrollPane(mFacetTree);
    JPanel topPanel = new JPanel();

    // horizontal layout
    GridBagLayout gridBag = new GridBagLayout();
    // Row 0 holds the description label, with the delete button in the second column pinned to the
    // top right; row 1 gives the restriction field both columns and horizontal fill.
    GridBagConstraints constraints = new GridBagConstraints();
    topPanel.setLayout(gridBag);
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    gridBag.setConstraints(mBlurb, constraints);
    topPanel.add(mBlurb);

    constraints.insets = new Insets(0, 2, 0, 2);
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.gridwidth = 1;
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    gridBag.setConstraints(mDeleteButton, constraints);
    topPanel.add(mDeleteButton);

    constraints.insets = new Insets(0, 0, 2, 0);
    constraints.anchor = GridBagConstraints.NORTHWEST;

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = 2;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    gridBag.setConstraints(mRestrictionField, constraints);
    topPanel.add(mRestrictionField);

    this.add(topPanel, BorderLayout.NORTH);
    this.add(mTreeScrollPane, BorderLayout.CENTER);
    this.add(mReplaceCheckBox, BorderLayout.SOUTH);
    // The replace option is shown only when the rule has a search. It is checked again each time
    // the panel is shown, so a change to the rule made while the panel was hidden is picked up.
    mReplaceCheckBox.setVisible(mRuleFrame.ruleHasSearch());
    this.addComponentListener(new ComponentAdapter() {
        public void componentShown(ComponentEvent e) {
          mReplaceCheckBox.setVisible(mRuleFrame.ruleHasSearch());
        }});
  }
  
  public String getName()
  {
    return Resources.get("FACET_RESTRICTION");
  }
  
  public FacetRestriction getFacetRestriction()
  {
    // Blank or whitespace-only text yields null rather than an empty restriction; otherwise the
    // trimmed text and the replace flag go into a new restriction.
    String restriction = mRestrictionField.getText().trim();
    return restriction.length() > 0 ? new FacetRestriction(restriction, mReplaceCheckBox.isSelected()) : null;
  }
  
  public void setFacetRestriction(FacetRestriction pFacetRestriction)
  {
    String facets = pFacetRestriction.getRestriction();

    // The tree is set first because selecting paths fires valueChanged, which overwrites the field
    // with text generated from the tree. Setting the field afterwards keeps the stored text
    // exactly as written. Text that is not tree-shaped leaves the tree selection untouched.
    if (isTreeViewable(facets))
      setTree(facets);
    
    mRestrictionField.setText(facets);
    mReplaceCheckBox.setSelected(pFacetRestriction.getReplace());
  }

  public boolean isEmpty()
  {
    String restriction = mRestrictionField.getText().trim();
    return restriction.length() == 0;
  }
  
  /**
   * No check is made, so this panel always reports itself healthy.
   */
  public boolean isHealthy(StringBuffer pMsgBuffer)
  {
    return true;
  }

  // creates an iml string from the tree selections
  private String createRestrictionFromTree()
  {
    // Selected nodes go into a set so that each subtree walk can test membership directly. With no
    // selection the restriction is the empty string.
    HashSet selectedNodes = new HashSet();
    TreePath[] paths = mFacetTree.getSelectionPaths();
    if (paths == null)
      return "";
    
    for (int i = 0; i < paths.length; i++)
    {
      selectedNodes.add(paths[i].getLastPathComponent());
    }
    ArrayList conj = new ArrayList();

    // get all facets selected for each top-level facet
    Enumeration e = mRootNode.children();
    // Example: with nodes p1 and p2 selected under top-level facet P and q1 under Q, the result is
    // ("p1" OR "p2") OVERLAP ("q1"), each quoted name being the node's full name. Order inside a
    // group follows the HashSet, so it can vary. Top-level facets with nothing selected add no
    // group.
    while (e.hasMoreElements())
    {
      TreeNode child = (TreeNode)e.nextElement();
      HashSet local = new HashSet();
      getSelected(child, selectedNodes, local);
      if (local.size() > 0)
      {
        conj.add("("+StringKit.makeList(new ArrayList(local), " OR ")+")");
      }
    }
    return StringKit.makeList(conj, " OVERLAP ");
  }

  // traverse the subtree at the given node.  Look for selected nodes and
  // if found, add the full facet name to the set of local selections
  private void getSelected(TreeNode node, HashSet selectedNodes, HashSet local)
  {
    // A selected node stands for its whole subtree, so the walk stops there and any selected
    // descendants are not listed separately.
    if (selectedNodes.contains(node))
    {
      DefaultMutableTreeNode dnode = (DefaultMutableTreeNode)node;
      local.add("\""+((FacetNode)dnode.getUserObject()).fullName+"\"");
      return;
    }
    Enumeration e = node.children();
    while (e.hasMoreElements())
    {
      TreeNode child = (TreeNode)e.nextElement();
      getSelected(child, selectedNodes, local);
    }
  }

  private JTree getFacets()
  {
    JTree facetTree = null;
    try {
      FacetContainer fc = Execution.context().navigation().getFacetContainer();
      Collection facets = fc.getTopLevelFacets();
      // The root shows the container's name and has one child per top-level facet, each expanded
      // recursively by createNode.
      mRootNode = new DefaultMutableTreeNode(fc.getName());
      for (Iterator i = facets.iterator();i.hasNext();)
      {
        Facet facet = (Facet)i.next();
        mRootNode.add(createNode(facet));
      }
    }
    catch(NavigationException e)
    {
      // After the error is reported, the tree falls back to a single childless root labelled
      // "Default".
      Kit.handleProgramException(e);
      mRootNode = new DefaultMutableTreeNode("Default");        
    }
    facetTree = new JTree(mRootNode);
    facetTree.setRootVisible(true);
    return  facetTree;
  }

  public void refreshTree()
  {
    // A new JTree replaces the old one, so the selection listener must be added again and the
    // earlier selection is lost; the scroll pane is then pointed at the new tree.
    mFacetTree = getFacets();
    mFacetTree.addTreeSelectionListener(this);
    mTreeScrollPane.getViewport().setView(mFacetTree);
  }

  private DefaultMutableTreeNode createNode(Facet facet)
  {
    // Each node keeps the facet's short name for path matching, its description for display and
    // its full name for the IML text. Subfacets become children in list order, and a null subfacet
    // list gives a leaf.
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new FacetNode(facet.getName(),facet.getDescription(),facet.getFullName()));
    ArrayList subs = facet.getSubfacets();
    if (subs != null)
      for (int i = 0; i < subs.size(); i++)
      {
        node.add(createNode((Facet)subs.get(i)));
      }
    return node;
  }

  // parses the restriction IML and initializes the facet tree
  // with the selected facets
  private void setTree(String pRestrictionIML)
  {
    try {
      // forEach visits the parsed expression and treats each word form as one facet to select. Its
      // token is split by Facet.parseName into a name path, which is matched from the root,
      // expanded and added to the selection list.
      final ArrayList paths = new ArrayList();
      Language language = DictionaryManager.getInstance().getDomainList().getLanguage();
      IMLExpression expr = IMLExpression.fromString(pRestrictionIML, null, false, language);
      expr.forEach( new IMLExpression.Procedure () {
          public IMLExpression execute (IMLExpression e)
            {
              if (e instanceof IMLWordForm)
              {
                String id = null;
                try {
                  id = ((IMLWordForm)e).getToken();
                }
                catch(MatchException me) {id = "";}
                String [] p = Facet.parseName(id);
                TreePath path = getPath(mRootNode, p, 0);
                mFacetTree.expandPath(path);
                paths.add(path);
              }
              return e;
            } });
    
      // All paths are selected in one call, which fires valueChanged and regenerates the field
      // text.
      mFacetTree.setSelectionPaths((TreePath [])paths.toArray(new TreePath[paths.size()]));
    }
    catch(RenreviaException e) {Kit.handleProgramException(e);}
  }

  // get the swing TreePath corresponding to the facet path given by
  // the string array pPath
  private TreePath getPath(DefaultMutableTreeNode pNode, String [] pPath, int pPos)
  {
    // Matches pPath[pPos] against the short names of pNode's children, one depth at a time, and
    // returns the path to the node reached once every name is used up; if no child matches at some
    // depth the result is null. For the name path {P, p1} it finds child P of the root, then child
    // p1 of P.
    if (pPos == pPath.length)
    {
      return new TreePath(pNode.getPath());
    }
    Enumeration e = pNode.children();
    while (e.hasMoreElements())
    {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)e.nextElement();
      FacetNode fn = (FacetNode)child.getUserObject();
      if (fn.name.equals(pPath[pPos]))
      {
        return getPath(child, pPath, pPos+1);
      }
    }
    return null;
  }

  // tests whether the restriction can be viewed as a tree selection
  // for this, each restriction element should be a Facet Full Name, Facet informal name
  // or IMLOr of facets within the same toplevel facet.  The toplevel
  // facets cannot overlap.
  private boolean isTreeViewable(String pRestrictionIML)
  {
    if (pRestrictionIML == null)
      return false;
    // track processed top level facets
    HashSet toplevel = new HashSet();
    try {
      Language language = DictionaryManager.getInstance().getDomainList().getLanguage();
      // The cleaned expression is tested. Any RenreviaException while parsing or reading tokens
      // makes the result false.
      IMLExpression expr = IMLExpression.fromString(pRestrictionIML, null, false, language).clean();

      // permit single IMLWordForm
      if (expr instanceof IMLWordForm)
        return true;
      
      // A bare IMLOr is checked as the single group of an overlap.
      if (expr instanceof IMLOverlap || expr instanceof IMLOr)
      {
        IMLCompoundExpression comp = (IMLCompoundExpression)expr;
        int groups = (expr instanceof IMLOr) ? 1 : comp.size();
        for (int i = 0; i < groups; i++)
        {
          IMLExpression child = (expr instanceof IMLOr) ? expr : comp.getSubExpression(i);
          
          // A lone word form claims its top-level facet, path[0], and a later group under the same
          // top-level facet rejects the text. For example, an overlap of two word forms whose
          // names both start with P gives false, while names starting with P and Q give true.
          if (child instanceof IMLWordForm)
          {
            String id = ((IMLWordForm)child).getToken();
            String[] path = Facet.parseName(id);

            // if the toplevel is already here, we can't handle this
            // since this is a strict tree model
            if (toplevel.contains(path[0]))
              return false;
            toplevel.add(path[0]);
          }
          else if (child instanceof IMLOr)
          {
            // All members of an OR must share one top-level facet, which the group then claims
            // just as a lone word form would.
            String top = null;
            IMLCompoundExpression or = (IMLCompoundExpression)child;
            for (int j = 0; j < or.size(); j++)
            {
              IMLExpression subchild = or.getSubExpression(j);
              // Every OR member must be a word form; any other member gives a false result.
              if (!(subchild instanceof IMLWordForm))
                return false;
              String id = ((IMLWordForm)subchild).getToken();
              String[] path = Facet.parseName(id);
              // if the toplevel different than the others in the OR
              // we can't handle this
              if (top == null) top = path[0];
              else if (!top.equals(path[0]))
                return false;
            }
            // if the toplevel is already here, we can't handle this
            // since this is a strict tree model
            if (toplevel.contains(top))
              return false;
            toplevel.add(top);
          }
          else
            return false;
        }
      }
      else
      {
        // No other top-level expression type can be shown as a tree selection.
        return false;
      }
    }
    catch(RenreviaException e) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Opens the panel in a bare frame that has no owning rule frame.
   */
  public static void main(String [] pArgs)
  {
    JFrame frame = new JFrame();
    FacetRestrictionPanel fp = new FacetRestrictionPanel(null);
    frame.getContentPane().add(fp);
    frame.setSize(500,200);
    frame.setVisible(true);

  }

  /**
   * Payload of each tree node. toString returns the description, so JTree shows each facet by its
   * description.
   */
  private class FacetNode
  {
    String name, fullName;
    String description;

    FacetNode(String n, String d, String f)
    {
      name = n;
      description = d;
      fullName = f;
    }
    public String toString()
    {
      return description;
    }
  }

  public void valueChanged(TreeSelectionEvent pEvent)
  {
    // Each selection change replaces the field text completely, so text typed into the field is
    // lost as soon as the tree selection changes.
    String restr = createRestrictionFromTree();
    mRestrictionField.setText(restr);
  }
}
