package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.MissingDataException;
import com.renrevia.workbench.util.Debug;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Editor frame for a single Template: the name panel holds the name, description, notes, domain
 * and language, and the fields table holds the Template's fields. mTemplate and the inherited
 * mDataObject always point to the same object.
 */
public class TemplateFrame extends DomainDataObjectFrame {
    private Template mTemplate;
    private TemplateFieldsTable mFieldsTable;
    private TemplateNamePanel mTemplateNamePanel;
/**
 * Open a frame for the Template, or bring an already open one to the front.
 */
public static void createFrame(DomainDataObject pObject) throws Exception
{
    TemplateFrame frame = null;
    if (pObject != null && pObject instanceof Template)
    {
        // An already open frame for the same uuid is reused, so one Template never gets two
        // editors.
        DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());
        if (ddoFrame != null)
        {
            frontAndCenterFrame(ddoFrame);
            return;
        }
        frame = new TemplateFrame();
        // populateFromObject works on a copy, so edits stay out of the stored Template until
        // update.
        frame.populateFromObject(pObject);
    }
    else {
        // A null or non-Template argument opens a blank frame for a new Template instead.
        try {
            frame = new TemplateFrame();
        }
        catch (MissingDataException ex)
        {
            // A failed blank frame is only logged; frame stays null and nothing is shown.
            Debug.pl("Error creating Answer Template frame: " + ex.getMessage());
        }
    }
    if (frame != null)
    {
        LEKSKit.center(frame);
        LEKSKit.DESKTOP.add(frame);
        frame.setVisible(true);
        try {
            // A vetoed selection leaves the frame open and visible but not focused.
            frame.setSelected(true);
        }
        catch (PropertyVetoException ex) {}
    }
}
/**
 * Find the name of Answers using the specified Template.
 */
public static Set getAnswersForTemplate(Template pTemplate)
{
    // Returns null, not an empty set, when no Answer uses the Template; callers check for both
    // null and size 0.
    Set answerNameSet = null;
    
    if (pTemplate != null)
    {
        try {
            // get Answers from the database
            Set templateSet = new TreeSet();
            templateSet.add(pTemplate);
            FindExpression expr = FindFactory.atom(Answer.ATTR_TEMPLATE, Operator.IS_ONE_OF, templateSet);
            // The query result may be null; a null or empty iterator leaves answerNameSet null.
            Iterator ai = Execution.context().domainDataService().find("RULE/ANSWER/TEMPLATE", expr, true);
            if (ai != null && ai.hasNext())
            {
                answerNameSet = new TreeSet();
                while (ai.hasNext())
                {
                    Answer answer = (Answer)ai.next();
                    answerNameSet.add(answer.getName());
                }
            }
            // now look for in-use Answers
            String templateID = pTemplate.getUuid();
            // Open Answer frames are also scanned, since their Template choice may not be saved
            // yet.
            JInternalFrame allFrames[] = LEKSKit.DESKTOP.getAllFrames();
            for (int i = 0; i < allFrames.length; i++)
            {
                if (allFrames[i] instanceof AnswerFrame)
                {
                    AnswerFrame answerFrame = (AnswerFrame)allFrames[i];
                    GenericAnswer answer = answerFrame.getAnswer();
                    // The cast assumes every open AnswerFrame holds an Answer, and that the Answer
                    // has a non-null Template.
                    if (answer != null && ((Answer)answer).getTemplate().getUuid().equals(templateID))
                    {       
                        if (answerNameSet == null)
                            answerNameSet= new TreeSet(); 
                        // The frame name is added here, not the Answer name. Names already in the
                        // set are not added twice, because the set is a TreeSet.
                        answerNameSet.add(answerFrame.getName());
                    }
                }
            }
        } catch (Exception ex) {
            // A failure part way keeps whatever names were gathered before it.
            Kit.handleProgramException(ex);
        }
    }
    return answerNameSet;
}
public TemplateFrame() throws Exception
{
    super(Resources.get("NEW_TEMPLATE"), true, true, true, true);  // resizable, closeable, maximizable, iconifiable

    // The same panel is stored both as the generic mNamePanel and the typed mTemplateNamePanel.
    // The typed field is needed so getLanguage can reach the language combo box.
    mNamePanel = mTemplateNamePanel = new TemplateNamePanel(this);
    mFieldsTable = new TemplateFieldsTable(this);
    
    try {
        // If create fails, mTemplate stays null and the fields table is never given a Template.
        // Later methods guard against the null.
        mDataObject = mTemplate = (Template)Execution.context().domainDataService().create("TEMPLATE", getDomain(), "<New Template>");
        mFieldsTable.setTemplate(mTemplate);
    } catch (Exception ex) {
        Kit.handleProgramException(ex);
    }

    JLabel undefinedLegend = new WLabel(Resources.get("NO_VALUE_FOR_SELECTED_LANGUAGE"));
    undefinedLegend.setForeground(Color.red);
    // Delete is shown but disabled, because an unsaved new Template has nothing to delete.
    mDeleteMenuItem.setVisible(true);
    mDeleteMenuItem.setEnabled(false);
    mMenuBar.remove(mEditMenu);
    mMenuBar.remove(mToolsMenu);
    mMenuBar.remove(mAdvancedMenu);
    
    // lay out the frame
    JScrollPane scrollpane = new JScrollPane(mFieldsTable);
    GridBagConstraints constraints = new GridBagConstraints();
    GridBagLayout gridbag = new GridBagLayout();
    
    Container contentPane = getContentPane();
    contentPane.setLayout(gridbag);
    
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 0, 5, 0);
    gridbag.setConstraints(mTopPanel, constraints);
    contentPane.add(mTopPanel);
    
    constraints.insets = new Insets(0, 5, 0, 5);
    constraints.weighty = 0.0;
    constraints.gridy++;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(mTemplateNamePanel, constraints);
    contentPane.add(mTemplateNamePanel);
    
    constraints.insets = new Insets(10, 5, 5, 5);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    // Only the fields table row has a vertical weight, so it takes all extra height when the frame
    // is resized.
    constraints.weighty = 1.0;  // fill whatever space exists
    constraints.gridy++;
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(scrollpane, constraints);
    contentPane.add(scrollpane);
    
    constraints.gridy++;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0, 10, 0, 10);
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(undefinedLegend, constraints);
    contentPane.add(undefinedLegend);

    setSize(new Dimension(800, 350));  // width, height
}
/**
 * Return the language selected at the top of the screen.
 */
protected Language getLanguage()
{
    return mTemplateNamePanel.getLanguage();
}
public void refresh()
{
	mFieldsTable.setTemplate(mTemplate);
}
public int getType()
{
    // A fixed frame-type code; other frame classes return their own values.
    return DisplayTypes.TEMPLATE;
}
/**
 * Return the table object associated with the dialog.
 */
protected JTable getTable()
{
    return mFieldsTable;
}
/**
 * Update the Template with the values of the frame and return it.
 */
public DomainDataObject getDomainDataObject(boolean pCreateNewID) throws Exception
{
    // save any changes in the table that are still in the table editor
    GUIKit.saveChangeInEditedCell(mFieldsTable);

    // Save-as path: a new Template gets a new id and takes the current fields. Description, notes
    // and enabled are then set on the new object below.
    if (pCreateNewID && mTemplate != null)
    {
        Template newTemplate = (Template)Execution.context().domainDataService().create("TEMPLATE", getDomain(), getName());
        newTemplate.setFields(mTemplate.getFields());
        mTemplate = newTemplate;
        mDataObject = newTemplate;
    }
    else if (mTemplate != null)
    {
        mTemplate.setName(getName());
        mTemplate.setDomain(getDomain());
    }
    if (mTemplate != null)
    {
        mTemplate.setDescription(getDescription());
        mTemplate.setNotes(getNotes());
        mTemplate.setEnabled(mNamePanel.isEnabled());
    }
    return mTemplate;
}
/**
 * Fill the fields of the frame with the values from a copy of the Template.
 * Keep in sync with getDomainDataObject()
 */
public void populateFromObject(DomainDataObject pObject) throws Exception
{
    if (pObject != null && pObject instanceof Template)
    {
        // Assigns both references, so the inherited save and delete logic sees the same copy.
        mDataObject = mTemplate = (Template)pObject.copy();
        mFieldsTable.setTemplate(mTemplate);
        populateGeneralValues(mDataObject);     
    }
}
/**
 * Return true if the object represented by this frame is empty (i.e. blank).
 * Keep in sync with populateFromObject().
 */
public boolean isEmpty()
{
    GUIKit.saveChangeInEditedCell(mFieldsTable);   // make sure we have the last edited cell

    if (isGeneralEmpty() == false)
        return false;
    // The table may keep one blank row for entry, so one row with an empty id still counts as
    // empty.
    if (mFieldsTable.getRowCount() > 1)
        return false;
    else if (mFieldsTable.getRowCount() == 1)
    {
        // Assumes the id cell holds a non-null String; a null would throw here.
        String id = (String)mFieldsTable.getValueAt(0, 0);
        if (id.equals("") == false)
            return false;    
    }
    return true;
}
/**
 * Return true if the object is valid.  False return values must fill in
 * the message buffer.
 */
public boolean isHealthy(StringBuffer pMsgBuffer, String pType)
{
    boolean healthy = true;
    
    // save any changes in the table that are still in the table editor
    GUIKit.saveChangeInEditedCell(mFieldsTable);
    
    // Only the name is checked; the field rows are not validated. The buffer receives messages
    // only from isNameHealthy.
    if (healthy == true && isNameHealthy(pMsgBuffer) == false)
        healthy = false;

    return healthy;
}
/**
 * Delete the Template in the database.
 */
public boolean delete() throws Exception
{
    // A Template still used by any saved Answer or open Answer frame cannot be deleted. The user
    // is told which Answers use it.
    Set answerSet = getAnswersForTemplate(mTemplate);
    if (answerSet != null && answerSet.size() > 0)
    {
        String msg = Resources.get("TEMPLATE_CANT_DELETE_MSG", new String[] {answerSet.toString()});
        JOptionPane.showMessageDialog(this, msg, Resources.get("CANT_DELETE_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        return false;
    }

    return super.delete();
}
/**
 * Update the Template in the database.  Warn the user if the Template is in use.
 */
public boolean update(boolean pConfirm) throws Exception
{
    // Without confirmation the usage check is skipped and the save goes straight through.
    if (pConfirm)
    {
        // warn if the Template is being used
        Set answerNameSet = getAnswersForTemplate(mTemplate);
        if (answerNameSet != null && answerNameSet.size() > 0)
        {
            String msg = Resources.get("TEMPLATE_CONFIRM_UPDATE_MSG", new String[] {answerNameSet.toString()});
            int choice = JOptionPane.showConfirmDialog(this, msg, Resources.get("CONFIRM_SAVE_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Closing the dialog also cancels the save, as does answering No.
            if (choice != JOptionPane.YES_OPTION)
                return false;
        }
    }
    return super.update(pConfirm);
}
}
