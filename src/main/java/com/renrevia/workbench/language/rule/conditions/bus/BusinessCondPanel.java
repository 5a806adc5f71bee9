/*
 * Shows a list of business conditions, each a ConditionList of ConditionLines, and converts it to
 * and from a Lisp-style condition string. setBCString parses the string through
 * getConditionForString and turns each comparison into a ConditionLine, using a criterion map
 * built once and shared by every instance; it adds one list entry per top-level conjunct.
 * getBCString joins the entries' Lisp strings back together. The add button opens a BEntryFrame
 * for a new entry. A double-click or the popup's edit item opens one on the selected entry. The
 * delete button asks the parent ActionFrame to drop all business conditions.
 */
package com.renrevia.workbench.language.rule.conditions.bus;

import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.bizrules.ComparableValue;
import com.renrevia.dictionary.rules.bizrules.ComparisonCondition;
import com.renrevia.dictionary.rules.bizrules.Condition;
import com.renrevia.dictionary.rules.bizrules.DateValue;
import com.renrevia.dictionary.rules.bizrules.OrCondition;
import com.renrevia.dictionary.rules.bizrules.Parser;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.rule.conditions.ConditionLine;
import com.renrevia.workbench.language.rule.conditions.ConditionList;
import com.renrevia.workbench.language.rule.conditions.ConditionsPanel;
import com.renrevia.workbench.language.rule.conditions.Criterion;
import com.renrevia.workbench.language.rule.conditions.Operator;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class BusinessCondPanel
    extends JPanel implements ConditionsPanel
{
    static private final long serialVersionUID = 8100L;
    /**
     * Criteria keyed by name, filled on the first call to getCriterionMap and then reused by every
     * panel.
     */
    static private HashMap sCriterionMap;

    /**
     * Builds the map only while the cache is null. If anything throws, the error is printed and
     * the map, empty or partly filled, is still cached, so later calls do not retry.
     */
    public static HashMap getCriterionMap()
    {
        if(sCriterionMap==null) {
            HashMap criterion_map = new HashMap();
            try {
                ArrayList criteria_list = BForm.getCriteria(false);
                if(criteria_list != null && criteria_list.size()>0) {
                    for(Iterator i=criteria_list.iterator();i.hasNext();) {
                        Criterion criterion = (Criterion)i.next();
                        // When two criteria share a name, the later one replaces the earlier one.
                        criterion_map.put(criterion.getName(),criterion);
                    }
                }
            } catch (Exception ex) {
                System.err.println("ERROR: Failed to create Criterion Map for business conditions using 'bizrules.datatype' preference.");
            }
            sCriterionMap = criterion_map;
        }
        return sCriterionMap;
    }

    /**
     * Brings the string into an and-of-or shape before parsing. "(> x 5)" becomes "(and (or (> x
     * 5)))", "(or a b)" becomes "(and (or a b))", and a string already starting with "(and " is
     * parsed as it is. Null or blank input returns null, and parse errors are passed to
     * Kit.handleProgramException and also yield null.
     */
    public static Condition getConditionForString(String pLispString)
    {
        Condition condition = null;
        if(pLispString != null && pLispString.trim().length()>0) {
            try {
                if(!pLispString.startsWith("(and ")) {
                    if(!pLispString.startsWith("(or ")) {
                        pLispString = "(or "+pLispString+")";
                    }
                    pLispString = "(and "+pLispString+")";
                }
                condition = Parser.parse(pLispString);
            } catch(BizRuleException ex) {
                Kit.handleProgramException(ex);
            }
        }
        return condition;
    }





    private JList mConditionsList = new JList();
    /**
     * The renderer, the click listener and getBCString all cast elements to ConditionList, so only
     * ConditionLists may be added here.
     */
    private DefaultListModel mListModel = new DefaultListModel();
    /**
     * Owner of the delete confirmation dialog, and the target of the delete when it is an
     * ActionFrame.
     */
    private JInternalFrame mParentFrame;

    /**
     * Row 0 holds the label, the add button and, when pDeletable, a delete button in a third
     * column. Row 1 holds the scrolling list, which spans every column.
     */
    public BusinessCondPanel(JInternalFrame pParentFrame,boolean pDeletable)
    {
        mParentFrame = pParentFrame;
        mConditionsList.setModel(mListModel);
        // The listener and renderer are inner-class instances that work directly on this panel's
        // list and model.
        mConditionsList.addMouseListener(getClickListener());
        mConditionsList.setCellRenderer(getRenderer());

        WLabel label = new WLabel(Resources.get("CONDITIONS_ALL_MUST_BE_TRUE")+':');
        JButton addButton = new JButton(Resources.get("CONDITIONS_ADD_NEW_CONDITION"));
        addButton.setMargin(new Insets(0,2,0,2));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openEntryFrame();
            }
        });
        JScrollPane scrollpane = new JScrollPane(mConditionsList);
        scrollpane.setBorder(BorderFactory.createEtchedBorder());
        mConditionsList.setOpaque(false);

        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gridBag);

        constraints.insets = new Insets(5,5,2,5);
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        constraints.gridwidth=1;
        constraints.gridx=0; constraints.gridy=0;
        constraints.weightx=0; constraints.weighty=0;
        gridBag.setConstraints(label,constraints);
        add(label);

        constraints.gridx++;
        constraints.insets = new Insets(5,0,2,10);
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.weightx=1; constraints.weighty=0;
        gridBag.setConstraints(addButton,constraints);
        add(addButton);

        if(pDeletable) {
            JButton deleteButton =new JButton(GUIKit.icon("REMOVE_ELEMENT"));
            deleteButton.setBorder(null);
            deleteButton.setToolTipText(Resources.get("CONDITIONS_DELETE_TOOLTIP",new String[]{getTypeName()}));
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(LEKSKit.confirmed( mParentFrame,
                                          Resources.get("CONDITIONS_CONFIRM_DELETE_MSG"),
                                          Resources.get("CONDITIONS_CONFIRM_DELETE_TITLE"),
                                          GUIKit.icon("DELETE_BIG")  )) {
	                    // With any other kind of parent frame, confirming the dialog has no
	                    // effect.
	                    if(mParentFrame instanceof ActionFrame) {
	                        ActionFrame actionFrame = (ActionFrame)mParentFrame;
	                        actionFrame.removeBusinessConditions();
	                        actionFrame.adjustActions();
	                    }
                    }
                }
            });
            constraints.gridx++;
            constraints.weightx=0;
            constraints.insets = new Insets(0,0,0,0);
            constraints.anchor = GridBagConstraints.NORTHEAST;
            gridBag.setConstraints(deleteButton,constraints);
            add(deleteButton);
        }

        constraints.gridx=0; constraints.gridy++;
        // Spans all row-0 columns: 3 when the delete button exists, 2 otherwise.
        constraints.gridwidth=pDeletable?3:2;
        // Only the list row gets vertical weight, so it takes all extra height.
        constraints.weightx=1; constraints.weighty=1;
        constraints.insets = new Insets(0,5,5,5);
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(scrollpane,constraints);
        add(scrollpane);
    }

    public boolean isEmpty()
    {
        return mListModel.getSize()==0;
    }

    public void addCondition(ConditionList pCondition)
    {
        mListModel.addElement(pCondition);
    }

    public void validateList()
    {
        mConditionsList.validate();
    }

    /**
     * Always reports healthy and leaves the buffer untouched.
     */
    public boolean isHealthy(StringBuffer pMsgBuffer)
    {
        return true;
    }

    /**
     * Appends to the current entries without clearing them. Each top-level element of the parsed
     * and becomes one ConditionList. An OrCondition adds one line per child, casting each child to
     * ComparisonCondition, and a bare comparison adds one line. Any other condition type still
     * adds an empty ConditionList. Null or blank input adds nothing.
     */
    public void setBCString(String pLispString) throws Exception
    {
        Condition and_condition = getConditionForString(pLispString);
        if(and_condition != null) {
            for(int i=0;i<and_condition.size();i++) {
                Condition condition = (Condition)and_condition.get(i);
                ConditionList business_condition = new ConditionList();
                if((Object)condition instanceof OrCondition) {
                    int or_conditions = condition.size();
                    for(int j=0;j<or_conditions;j++) {
                        addMatchCondition((ComparisonCondition)condition.get(j),business_condition);
                    }
                } else if((Object)condition instanceof ComparisonCondition) {
                    addMatchCondition((ComparisonCondition)(Object)condition,business_condition);
                }
                mListModel.addElement(business_condition);
            }
        }
    }

    /**
     * Element 0 of the comparison is the variable and element 1 the compared value; the
     * comparison's name is the operator symbol.
     */
    private void addMatchCondition(ComparisonCondition pMatchCondition, ConditionList pBusinessCondition) {
        ComparableValue cValue = (ComparableValue) pMatchCondition.get(1);
        Object value = cValue.getValue();
        // check for date values
        if ((Object) cValue instanceof DateValue) {
            String symbolic = cValue.getSymbolicValue();
            if (symbolic.equals("date:sunday")) {
                value =  "sunday";
            } else if (symbolic.equals("date:monday")) {
                value =  "monday";
            }  else if (symbolic.equals("date:tuesday")) {
                value =  "tuesday";
            }  else if (symbolic.equals("date:wednesday")) {
                value =  "wednesday";
            }  else if (symbolic.equals("date:thursday")) {
                value =  "thursday";
            }  else if (symbolic.equals("date:friday")) {
                value =  "friday";
            }  else if (symbolic.equals("date:saturday")) {
                value =  "saturday";
            }
        }
        String criterionString = null;
        Object variable = pMatchCondition.get(0);
        // The lookup key is the variable's symbolic value when it is a ComparableValue, otherwise
        // its toString.
        if (variable instanceof ComparableValue) {
            criterionString =  ((ComparableValue) variable).getSymbolicValue();
        } else {
            criterionString =  variable.toString();
        }

        String operatorString = pMatchCondition.getName();
        HashMap criterion_map = getCriterionMap();
        Criterion criterion = (Criterion)criterion_map.get( criterionString );
        if(criterion != null) {
            Operator operator = null;
            Operator[] operators = criterion.getOperators();
            // Takes the first operator whose symbol matches. If none matches, operator stays null
            // and the line is built with a null operator.
            for(int k=0;k<operators.length;k++) {
                Operator op = operators[k];
                if(op.getSymbol().equals(operatorString)) {
                    operator = op;
                    break;
                }
            }
            ConditionLine line = new ConditionLine(criterion,operator,value);
            pBusinessCondition.add(line);
        } else {
            JOptionPane.showMessageDialog( DictionaryManager.getInstance(),
                                                       Resources.get("CONDITIONS_MISSING_BUS_COND_MSG",new String[]{criterionString}),
                                                       Resources.get("CONDITIONS_MISSING_BUS_COND_TITLE"),
                                                       JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * No entries give "" and one entry gives its Lisp string alone. For two or more, the strings
     * are concatenated with no added separator inside "(and " and ")", so entries A and B give
     * "(and AB)". Passing the result back to setBCString rewraps a single entry through
     * getConditionForString.
     */
    public String getBCString()
    {
        StringBuffer sb = new StringBuffer();
        int list_size = mListModel.getSize();
        if(list_size > 1) sb.append("(and ");
        for(int i=0;i<list_size;i++) {
            ConditionList bc = (ConditionList)mListModel.getElementAt(i);
            sb.append(bc.toLispString());
        }
        if(list_size > 1) sb.append(")");
        return sb.toString();
    }

    /**
     * Overrides Component.getName to return the localized tab title used for this panel.
     */
    public String getName()
    {
        return Resources.get("CONDITIONS_BUSINESS_TAB_NAME");
    }

    public String getTypeName()
    {
        return Resources.get("CONDITION_TYPE_BUSINESS");
    }

    public MouseAdapter getClickListener()
    {
        return new BCClickListener();
    }

    /**
     * A double-click edits the selected entry, and a popup trigger shows an edit/remove menu for
     * it.
     */
    public class BCClickListener extends MouseAdapter
    {
        public  void mouseClicked( MouseEvent pMouseEvent )
        {
            if( pMouseEvent.getClickCount() == 2 ) {
                editSelectedBC();
            }
        }

        public void mouseReleased( MouseEvent pMouseEvent )
        {
            // Both press and release check isPopupTrigger because platforms differ in which of the
            // two events carries the trigger.
            if( pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount()!=2 ) {
                if( mConditionsList.getSelectedValue() != null ) {
                    reactToRightClick( pMouseEvent );
                }
            }
        }

        /**
         * Selects the row under the pointer before any popup, so the menu and edit act on the
         * clicked row. locationToIndex returns -1 only for an empty list.
         */
        public void mousePressed( MouseEvent pMouseEvent )
        {
            Point cur_point = pMouseEvent.getPoint();
            int index = mConditionsList.locationToIndex( cur_point );
            if( index >= 0 ) {
                mConditionsList.setSelectedIndex( index );
                if( pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount()!=2) {
                    if( mConditionsList.getSelectedValue() !=null ){
                        reactToRightClick( pMouseEvent );
                    }
                }
            }
        }

        public void reactToRightClick( MouseEvent pMouseEvent )
        {
            Action editAction =
                new AbstractAction(Resources.get("MENU_EDIT"),GUIKit.icon("FIND_SMALL")) {
                    static private final long serialVersionUID = 8100L;
                    public void actionPerformed( ActionEvent pEvent ) {
                        editSelectedBC();
                    }
                };

            Action removeAction =
                new AbstractAction(Resources.get("MENU_REMOVE"),GUIKit.icon("DELETE_SMALL")) {
                    static private final long serialVersionUID = 8100L;
                    public void actionPerformed( ActionEvent pEvent ) {
                        // Removes the entry selected when the menu item is chosen.
                        ConditionList bc = (ConditionList)mConditionsList.getSelectedValue();
                        mListModel.removeElement(bc);
                        // No enclosing listener or action defines validate, so this calls the
                        // outer panel's validate to relayout after the removal.
                        validate();
                    }
                };
            JPopupMenu popup = new JPopupMenu();
            popup.add(editAction);
            popup.add(removeAction);
            popup.show( pMouseEvent.getComponent(),pMouseEvent.getX()+10, pMouseEvent.getY()+10 );
        }

        /**
         * Places the editor in screen coordinates, 10 px right of the list's left edge and 15 px
         * below the top of the selected row. The existing ConditionList is passed to the frame,
         * and any exception it throws is reported through Kit.handleProgramException.
         */
        private void editSelectedBC()
        {
            if( mConditionsList.getSelectedValues().length > 0 ) {
                ConditionList bc = (ConditionList)mConditionsList.getSelectedValue();
                Point point = mConditionsList.getLocationOnScreen();
                Point y_point = mConditionsList.indexToLocation(mConditionsList.getSelectedIndex());
                point.setLocation(point.getX()+10,point.getY()+y_point.getY()+15);
                try {
                    new BEntryFrame( bc, BusinessCondPanel.this, point );
                } catch(Exception ex) {
                    Kit.handleProgramException(ex);
                }
            }
        }

    }// end of listener

    public ListCellRenderer getRenderer()
    {
        return new BCRenderer();
    }

    /**
     * One label is reused for every cell, and only its text and colours are reset on each call.
     */
    class BCRenderer extends JLabel implements ListCellRenderer {
        static private final long serialVersionUID = 8100L;
        public BCRenderer() { }

        public Component getListCellRendererComponent(JList pList,
                                                      Object pValue,
                                                      int pIndex,
                                                      boolean pSelected,
                                                      boolean pHasFocus)
        {
            // Each " or " in the entry's text becomes its own font span. Unselected, "a or b"
            // shows a and b in blue and " or " in black; selected, they show white and light grey
            // on the list's selection background.
            String lisp_text = ((ConditionList)pValue).toString();
            String selected_string = "<html><font color=white>"+StringKit.replaceChars( lisp_text, " or " , "</font><font color='#CCCCCC'> or </font><font color=white>") +"</font></html>";
            String unselected_string = "<html><font color=blue>"+StringKit.replaceChars( lisp_text, " or " , "</font><font color=black> or </font><font color=blue>" ) +"</font></html>";
            setText( unselected_string );
            if ( pSelected ) {
                setBackground( mConditionsList.getSelectionBackground() );
                setText( selected_string);
                setOpaque( true );
            } else {
                setText( unselected_string);
                setBackground( null );
                setOpaque( false );
                setForeground( Color.blue );
            }
            return this;
        }
    }

    /**
     * Passing null to BEntryFrame starts a new entry rather than editing one. The frame opens 10
     * px right of the list's top-left corner on screen.
     */
    public void openEntryFrame()
    {
        Point point = mConditionsList.getLocationOnScreen();
        point.setLocation(point.getX()+10,point.getY());
        try {
            new BEntryFrame( null, BusinessCondPanel.this, point );
        } catch(Exception ex) {
            Kit.handleProgramException(ex);
        }
    }
}
