/*
 * Lists the rules the rules engine matched during a test drive in a read-only three-column table,
 * with an icon, the rule name and the rule's domain. setView handles two log messages: a matched
 * rule ID is looked up in the domain data service, and a restart message becomes a marker row.
 * Every matched rule or marker goes into mEntryList, and each one that passes the company-layer
 * checkbox filter is appended to the table model on the Swing event thread. Toggling the checkbox
 * rebuilds the model from that list, and clear() loads the test drive's domain list, which
 * RulesRenderer uses to shade rule text by domain. Double-clicking a rule row, or choosing Display
 * from its popup, opens the rule in the Dictionary Manager editor frame that matches its type.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.IMAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogEntry;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.intents.AnswerFrame;
import com.renrevia.workbench.language.intents.IntentFrame;
import com.renrevia.workbench.language.intents.PWAnswerFrame;
import com.renrevia.workbench.language.rule.ActionFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RulesEngineLogView
    extends LogView
{
    /**
     * Column indexes shared by the model, setColumnSizes and RulesRenderer. The rule and domain
     * columns both hold the ActionRule itself, and the renderer picks the text to show from the
     * column index.
     */
    static final int ICON_COLUMN = 0;
    static final int RULE_COLUMN = 1;
    static final int DOMAIN_COLUMN = 2;
    /**
     * Marker stored in mEntryList and shown in the Rule Name column for a restart. addRow
     * recognises it as the only kind of entry that is not an ActionRule.
     */
    static final String RESTART = "     RESTART";

    private DefaultTableModel mTableModel;
    /**
     * Stays null until clear() runs. Until then RulesRenderer skips its custom text and shading,
     * so both rule cells show the default rendering of the rule object.
     */
    private DomainList mDomainList;
    private RulesRenderer mRenderer = new RulesRenderer();
    private JCheckBox mShowCompanyRulesCheckBox = new JCheckBox("Show only company level rules");
    /**
     * Holds every matched rule and restart marker, whether or not the filter hides it, so
     * refresh() can replay the whole history when the filter changes.
     */
    private List mEntryList;
    private JTable mTable;
    private Preferences mPrefs = Preferences.userNodeForPackage(Launcher.class);

    public RulesEngineLogView()
    {
        super(new String[]{"RULES_ENGINE"});
        // Defaults to showing only company rules when no preference has been stored yet.
        mShowCompanyRulesCheckBox.setSelected(mPrefs.getBoolean("TD_ShowCompanyRules", true));
            mShowCompanyRulesCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent pEvent) {
                refresh();
                // Stored as the string "true" or "false", which Preferences.getBoolean reads back
                // on the next start.
                mPrefs.put("TD_ShowCompanyRules", mShowCompanyRulesCheckBox.isSelected() + "");
            }

        });
        mEntryList = new ArrayList();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder("Matched Rules"));
        mTableModel = createModel();
        // Cell editing is turned off because the cells hold rule objects for display and
        // navigation, not values to edit.
        mTable = new JTable(mTableModel){
            public boolean isCellEditable(int pRow, int pCol)
            {
                return false;
            }
        };
        // Column widths and renderers belong to the table's columns. Every place that replaces the
        // model calls this again, because JTable recreates its columns from the new model by
        // default.
        setColumnSizes(mTable);
        mTable.addMouseListener(new RuleClickListener(mTable));
        add(new JScrollPane(mTable), "Center");
        add(mShowCompanyRulesCheckBox, "South");
    }

    /**
     * Set column dimensions
     */
    public void setColumnSizes(JTable pTable)
    {
        TableColumnModel columnModel = pTable.getColumnModel();
        TableColumn column = null;
        int columnCount = columnModel.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            column = columnModel.getColumn(i);
            if (i == ICON_COLUMN) {
                column.setMaxWidth(20);
            } else {
                column.setCellRenderer(mRenderer);
            }
        }
    }

    /**
     * Only the first argument of a matched-rule entry is used, as the rule ID. If no rule type
     * yields a rule for it, nothing is recorded. Any exception, such as a failed cast, goes to
     * Kit.handleProgramException instead of propagating to the logger.
     */
    protected void setView(LogEntry pLogEntry)
    {
        try {
            String messageID = pLogEntry.getMessageID();
            if (messageID.equals("RULES_ENGINE_MATCHED_RULEID")) {
                String id = (String) pLogEntry.getArgs()[0];
                DomainDataService dds = Execution.context().domainDataService();
                ActionRule rule = null;
                // Types are tried in this order, and the first non-null result wins, so an ID
                // found under several types is taken from the earliest one.
                String[] ruleTypes = new String[]{"RULE", "RULE/INTENT", "RULE/ANSWER/TEMPLATE", "RULE/ANSWER/PROCESS_WIZARD", "RULE/ANSWER/IM"};
                int typeCount = ruleTypes.length;
                for (int i = 0; i < typeCount; i++) {
                    rule = (ActionRule) dds.get(ruleTypes[i], id);
                    if (rule != null) {
                        mEntryList.add(rule);
                        addRow(rule);
                        return;
                    }
                }
            } else if (messageID.equals("RULES_ENGINE_RESTARTING_ON_RULE")) {
                mEntryList.add(RESTART);
                addRow(RESTART);
            }
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    /**
     * Builds the three cell values for one entry. A rule is skipped when the checkbox is selected
     * and its domain layer is not "COMPANY". A restart marker is never filtered.
     */
    private void addRow(Object pRowObject)
    {
        Object iconObj = null;
        Object ruleObj = null;
        Object domainObj = null;
        if (pRowObject instanceof ActionRule) {
            ActionRule rule = (ActionRule) pRowObject;
            Domain ruleDomain = rule.getDomain();
            if (!mShowCompanyRulesCheckBox.isSelected() || ruleDomain.getLayer().equals("COMPANY")) {
                iconObj = getIconForRule(rule);
                ruleObj = rule;
                domainObj = rule;
            }
        } else {
            iconObj = "";
            ruleObj = RESTART;
            domainObj = "";
        }
        // A null ruleObj means the filter rejected the rule, so no row is added.
        if (ruleObj != null) {
            final Object iconValue = iconObj;
            final Object ruleValue = ruleObj;
            final Object domainValue = domainObj;
            // The model is changed inside invokeLater so that row insertion happens on the Swing
            // event thread. As a result, rows appear asynchronously and in call order.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    mTableModel.addRow(new Object[]{iconValue, ruleValue, domainValue});
                }
            });
        }
    }

    /**
     * Typed rules (intent, answer, IM answer, process wizard answer) get their display type's
     * icon, tested in that order. A plain rule with a non-empty business condition gets the
     * business-rule icon instead of the generic rule icon. If reading the condition fails, the
     * generic icon is used after the exception is reported.
     */
    private ImageIcon getIconForRule(ActionRule pRule)
    {
        int objType = DisplayTypes.RULE;
        if (pRule instanceof Intent) {
            objType = DisplayTypes.INTENT;
        } else if (pRule instanceof Answer) {
            objType = DisplayTypes.ANSWER;
        } else if (pRule instanceof IMAnswer) {
            objType = DisplayTypes.IM_ANSWER;
        } else if (pRule instanceof ProcessWizardAnswer) {
            objType = DisplayTypes.PW_ANSWER;
        } else {
            try {
                String businessCondition = pRule.getBusinessCondition();
                if (businessCondition != null && businessCondition.length() > 0) {
                    return (GUIKit.icon("BUSINESS_RULE_SMALL"));
                }
            } catch (BizRuleException e) {
                Kit.handleProgramException(e);
            }
        }
        return (DisplayTypes.getIcon(objType, false));
    }

    /**
     * Swaps in an empty model and replays mEntryList through addRow, so the current checkbox state
     * is applied to every stored entry.
     */
    private void refresh()
    {
        mTableModel = createModel();
        mTable.setModel(mTableModel);
        setColumnSizes(mTable);

        if (mEntryList != null) {
            Iterator i = mEntryList.iterator();
            while (i.hasNext()) {
                addRow(i.next());
            }
        }
    }

    /**
     * Starts a new run. It reloads the domain list used for shading, drops all recorded entries
     * and empties the table.
     */
    public void clear()
    {
        mDomainList = TestDrive.getInstance().getDomainList();
        mEntryList = new ArrayList();
        mTableModel = createModel();
        mTable.setModel(mTableModel);
        setColumnSizes(mTable);
    }

    private DefaultTableModel createModel()
    {
        // Declaring ImageIcon as the icon column's class makes JTable use its built-in icon
        // renderer there. setColumnSizes leaves that column's renderer unset.
        DefaultTableModel model = new DefaultTableModel(new String[]{" ", "Rule Name", "Domain"}, 0){
            public Class getColumnClass(int column)
            {
                return column == ICON_COLUMN ? ImageIcon.class : super.getColumnClass(column);
            }
        };
        return model;
    }

    public String toString()
    {
        return "Rules Engine";
    }

    class RulesRenderer
        extends DefaultTableCellRenderer
    {
        /**
         * Shades unselected rule cells from gray to black by the rule domain's position in
         * mDomainList. Selected rows keep the default selection colours.
         */
        public Component getTableCellRendererComponent(JTable pList, Object pValue, boolean pIsSelected,
            boolean pHasFocus, int pRow, int pColumn)
        {
            JLabel comp = (JLabel) super.getTableCellRendererComponent(pList, pValue, pIsSelected, pHasFocus, pRow,
                    pColumn);

            if (pValue instanceof ActionRule && mDomainList != null) {
                ActionRule rule = (ActionRule) pValue;
                Domain domain = rule.getDomain();
                comp.setText(pColumn == RULE_COLUMN ? rule.toString() : domain.getName());
                if (!pIsSelected) {
                    // A domain that is not in the list keeps position 0 and is shaded like the
                    // first domain.
                    float domainPosition = 0;
                    String domainID = domain.getUuid();
                    int domainCount = mDomainList.size();
                    for (int i = 0; i < domainCount; i++) {
                        if (domainID.equals(mDomainList.getDomainID(i))) {
                            domainPosition = i;
                            break;
                        }
                    }
                    domainPosition += 1;
                    // With 3 domains, add = 0.3*3/0.7 ≈ 1.286. The first domain gives gray = 1 -
                    // 2.286/4.286 ≈ 0.47, and the last gives 1 - 4.286/4.286 = 0 (black). For any
                    // count, gray stays below 0.7.
                    float add = (float) (0.3 * (double) domainCount / 0.7);
                    float gray = 1 - (domainPosition + add) / (domainCount + add);
                    comp.setForeground(new Color(gray, gray, gray));
                }
            }
            return (comp);
        }
    }

    /**
     * Opens the selected rule for viewing, either on a double click or from a single-item popup
     * menu on the table.
     */
    class RuleClickListener
        extends MouseAdapter
    {
        JTable mList;

        public RuleClickListener(JTable pList)
        {
            mList = pList;
        }

        /**
         * The Dictionary Manager frame is created if needed and made visible before any editor
         * frame opens. ProcessWizardAnswer is tested before Answer, so a rule matching both gets
         * the process wizard frame.
         */
        private void showItem(MouseEvent pMouseEvent)
        {
            try {
                ActionRule rule = getSelectedValue();
                if (DictionaryManager.getInstance() == null)
                    DictionaryManager.createFrame();
                DictionaryManager.getInstance().setVisible(true);
                if (rule instanceof Intent) {
                    IntentFrame.createFrame(rule);
                } else if (rule instanceof ProcessWizardAnswer) {
                    PWAnswerFrame.createFrame(rule);
                } else if (rule instanceof Answer) {
                    AnswerFrame.createFrame(rule);
                } else {
                    ActionFrame.createFrame(rule);
                }
            } catch (Exception ex) {
                Kit.handleProgramException(ex);
            }
        }

        public void mouseClicked(MouseEvent pMouseEvent)
        {
            // Restart rows make getSelectedValue return null, so double-clicking them does
            // nothing.
            if (pMouseEvent.getClickCount() == 2 && getSelectedValue() != null) {
                ActionRule selectedRule = getSelectedValue();
                if (selectedRule != null) {
                    showItem(pMouseEvent);
                }
            }
        }

        public void mouseReleased(MouseEvent pMouseEvent)
        {
            // Popup triggers that are part of a double click are ignored, so the double-click
            // handler alone opens the rule.
            if (pMouseEvent.isPopupTrigger() && getSelectedValue() != null) {
                if (pMouseEvent.getClickCount() == 2) {
                    return;
                }
                ActionRule selectedRule = getSelectedValue();
                if (selectedRule != null) {
                    final MouseEvent menuEvent = pMouseEvent;
                    JPopupMenu popup = new JPopupMenu();
                    Action displayAction = new AbstractAction("Display", GUIKit.icon("FIND_SMALL")) {
                        public void actionPerformed(ActionEvent e)
                        {
                            try {
                                // Kit.assureUser runs before the rule is opened. Any exception it
                                // throws stops the display and is reported.
                                Kit.assureUser();
                                showItem(menuEvent);
                            } catch (Exception ex) {
                                Kit.handleProgramException(ex);
                            }
                        }
                    };
                    popup.add(displayAction);
                    // The popup is placed 10 pixels right of and below the click point.
                    popup.show(menuEvent.getComponent(), menuEvent.getX() + 10, menuEvent.getY() + 10);
                }
            }
        }

        /**
         * Reads the Rule Name cell of the selected row. It returns null when no row is selected or
         * when the row holds the restart marker.
         */
        public ActionRule getSelectedValue()
        {
            int row = mList.getSelectedRow();
            Object selectedValue = row >= 0 ? mList.getValueAt(row, RULE_COLUMN) : null;
            return row >= 0 && selectedValue instanceof ActionRule ? (ActionRule) selectedValue : null;
        }
    }
}
