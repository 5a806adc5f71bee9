/*
 * Abstract base for desktop frames that edit a response: it holds a tabbed pane of per-language
 * tabs, a language selection panel offering languages not yet used as tab titles, and an intents
 * table. Subclasses supply getAnswer and addLanguageTab, which return null here. Static helpers
 * scan the open frames on LEKSKit.DESKTOP to find response frames, optionally only those whose
 * response lists a given intent. Intent names queued through addToIntentUpdateList are each passed
 * to IntentFrame.updateIntent after every successful save or update. Validation runs either from
 * the Tools menu, where results appear in a dialog, or from isHealthy, where messages are appended
 * to a caller's buffer.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.ProcessWizardAnswer;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.Validate;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Generic Response Frame
 */
public abstract class GenericAnswerFrame extends DomainDataObjectFrame
/*-----------------------------------------------------------------------*/
{
    /**
     * Label passed to LanguageSelectionPanel both when it is built and each time its languages are
     * reset, so the two calls always use the same value.
     */
    protected static final String OTHER_TAB = " Other";

    /**
     * Clicking it runs addLanguage, which turns the language chosen in mLanguageSelectionPanel
     * into a new tab.
     */
    protected JButton mAddLanguageButton;

    /**
     * Returns null rather than an empty list when no frame matches, so callers must check for
     * null. Matching uses equals on each intent name, so it is exact and case-sensitive, and a
     * null pIntentName never matches. Frames whose getAnswer returns null are skipped.
     */
    public static List getAnswerFramesForIntent(String pIntentName)
    /*---------------------------------------------------------------*/
    {
        List answerFrameList = null;
        JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
        for (int i=0;i<allFrames.length;i++)
        {
            if (allFrames[i] instanceof GenericAnswerFrame)
            {
                GenericAnswerFrame answerFrame = (GenericAnswerFrame) allFrames[i];
                GenericAnswer answer = answerFrame.getAnswer();
                if (answer != null)
                {
                    Set intentSet = null;
                    // If reading the intents throws, the exception is dropped and the frame is
                    // treated as having no intents, so one faulty response cannot stop the scan of
                    // the other frames.
                    try
                    {
                        intentSet = answer.getIntents();
                    }
                    catch (Exception ex)
                    {
                    }
                    if (intentSet != null)
                    {
                        Iterator ii = intentSet.iterator();
                        while (ii.hasNext())
                        {
                            String intentName = (String) ii.next();
                            if (intentName.equals(pIntentName))
                            {
                                if (answerFrameList == null)
                                {
                                    answerFrameList = new ArrayList();
                                }
                                answerFrameList.add(answerFrame);
                                // Stop checking this frame's intents once one matches, so the
                                // frame is added to the list only once.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return answerFrameList;
    }

    /**
     * Returns null when the desktop holds no response frames; otherwise the frames appear in the
     * order getAllFrames reports them.
     */
    public static List getAnswerFrames()
    /*---------------------------------*/
    {
        List answerFrameList = null;
        JInternalFrame[] allFrames = LEKSKit.DESKTOP.getAllFrames();
        for (int i=0;i<allFrames.length;i++)
        {
            if (allFrames[i] instanceof GenericAnswerFrame)
            {
                if (answerFrameList == null)
                {
                    answerFrameList = new ArrayList();
                }
                answerFrameList.add(allFrames[i]);
            }
        }
        
        return answerFrameList;
    }
    
    /**
     * Updates the AnswerFrame associated with the specified Answer's ID number.
     */
    protected static boolean updateAnswer(String pAnswerID)
    /*---------------------------------------------------*/
    {
        // Returns false when no open frame is registered for the ID; otherwise that frame reloads
        // its tabs and table through refresh and the result is true.
        GenericAnswerFrame answerFrame = (GenericAnswerFrame) findObjectFrame(pAnswerID);
        if (answerFrame != null)
        {
            answerFrame.refresh();
            return true;
        }
        else
            return false;
    }

    protected JLabel mLanguageLabel = new WLabel("Language-specific Responses:");
    protected LanguageSelectionPanel mLanguageSelectionPanel;
    protected JTabbedPane mTabbedPane;
    protected AnswerIntentsTable mIntentsTable;

    // Store "other" intents that need to be updated when this frame is saved.
    protected HashSet mIntentsToUpdateOnSave;

    /**
     * Builds the shared components but does not lay them out. The menu bar is also adjusted:
     * Delete is disabled, a validate action is added to Tools, and the Edit and Advanced menus are
     * removed.
     */
    public GenericAnswerFrame() throws Exception
    /*----------------------------------*/
    {
        // Perform the housekeeping.
        super(Resources.get("NEW_ANSWER"), true, true, true, true);

        // Set up the Add Language Button.
        mAddLanguageButton = new JButton("Add Selected Language to Response:");
        mAddLanguageButton.setMargin(new Insets(0,2,0,2));
        mAddLanguageButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
               addLanguage();
            }
        });

        JLabel languageSelectionLabel = new WLabel("Language-specific Attributes:");

        // Set up the Language Selection Panel.
        mLanguageSelectionPanel = new LanguageSelectionPanel(OTHER_TAB);
        mTabbedPane = new JTabbedPane();

        // Set up the Intents Table.
        mIntentsTable = new AnswerIntentsTable(this);


        // Redefine Menu Bar.
        mDeleteMenuItem.setEnabled(false);

        Action validateResponseAction = new AbstractAction(
                Resources.get("ANS_MENU_VALIDATE_RESPONSE"))
        /*-----------------------------------------------*/
        {
            private static final long serialVersionUID = 8100;

           public void actionPerformed(ActionEvent e)
           /*---------------------------------------*/
           {
               // A null buffer selects interactive mode, where validateResponse reports its result
               // in a dialog instead of appending messages.
               validateResponse(null);
           }
        };
        mToolsMenu.add(validateResponseAction);
        mMenuBar.remove(mEditMenu);
        mMenuBar.remove(mAdvancedMenu);
    }


    public int getType() { return DisplayTypes.ANSWER; }

    /**
     * The base version returns null. getAnswerFramesForIntent skips frames that return null, and
     * refresh then updates no table or tab and only repacks.
     */
    public GenericAnswer getAnswer()
    /*----------------------------*/
    {
        return null;
    }
    
    /**
     * Override this method to provide the ability to intelligently rename an intent.
     */
    public void renameIntent(String pOldName, String pNewNaem)
    /*------------------------------------*/
    {
    }

    /**
     * Adds the selected Language to the list of tabbed panes in the frame.
     */
    private void addLanguage()
    /*----------------------*/
    {
        // Get the Language name.
        String languageName = mLanguageSelectionPanel.getSelectedLabel();

        // Add a new tab for the Language.
        if (languageName != null)
        {
            // Errors from addLanguageTab go to Kit.handleProgramException. The tab is added and
            // selected only when a non-null component comes back.
            try
            {
                Component newTab = addLanguageTab(languageName);
                if (newTab != null)
                {
                    // JTabbedPane.add(Component) titles the tab with the component's name.
                    // updateLanguageSelectionPanel reads those titles, so it must run after the
                    // add so that the new tab counts as used.
                    mTabbedPane.setSelectedComponent(mTabbedPane.add(newTab));
                    // Refresh the language selection.
                    updateLanguageSelectionPanel();
                    // Resize the frame.
                    repack();
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }
    }

    /**
     * The base version returns null, so addLanguage adds nothing unless a subclass overrides this.
     */
    public Component addLanguageTab(String pTabName)
    /*--------------------------------------------*/
    {
        return null;
    }

    /**
     * Determine which Languages still hold no data, and update
     * the Language Selection Panel to include them.
     */
    protected void updateLanguageSelectionPanel()
    /*----------------------------------------*/
    {
        // Every tab title, including any tab that is not tied to a language, is interned and
        // passed to the panel as a used label. For example, tabs titled "English" and " Other"
        // both go into the list.
        List tabNameList = new ArrayList();

        // What are all the "used" languages?
        int tabCount = mTabbedPane.getTabCount();
        for (int i=0; i < tabCount; i++)
            tabNameList.add(mTabbedPane.getTitleAt(i).intern());

        // Now define the languages.
        mLanguageSelectionPanel.setLanguages(OTHER_TAB, tabNameList, true);
    }

    /**
     * A null tab is ignored. After a removal the panel is rebuilt, so the removed tab's title no
     * longer counts as used.
     */
    protected void deleteLanguageTab(Component pLanguageTab)
    /*----------------------------------------------------*/
    {
        if (pLanguageTab != null)
        {
            mTabbedPane.remove(pLanguageTab);
            updateLanguageSelectionPanel();
        }
    }


    /**
     * Every check runs even after one fails, so the buffer collects every message. Pending cell
     * edits are committed first so that validation sees what the user has typed.
     */
    public boolean isHealthy(StringBuffer pMsgBuffer, String pType)
    /*---------------------------------------------*/
    {
        boolean healthy = true;
        
        // Save any pending table edits before we perform the check.
        savePendingTableEdits();
        
        // Check name.
        if (!isNameHealthy(pMsgBuffer))
        {
            healthy = false;
        }
        
        // Validate the response if it is enabled.
        boolean isEnabled = getNamePanel().isEnabled();
        // When the name panel is disabled only the name is checked; the response itself is not
        // validated.
        if (isEnabled)
        {
            if (!validateResponse(pMsgBuffer))
                healthy = false;
        }
        
        return healthy;
    }


    /**
     * Queued intents are updated only after the superclass save succeeds. The queue is not cleared
     * here, so each later successful save or update processes the same names again.
     */
    public boolean save(boolean pConfirm) throws Exception
    /*--------------------------------------------------*/
    {
        // Save the Answer.
        boolean succeeded = super.save(pConfirm);
        
        if (succeeded)
        {
            // Update any additional Intents.
            updateIntents();
        }

        return succeeded;
    }
    
    /**
     * Same rule as save: queued intents are updated only when the superclass update succeeds.
     */
    public boolean update(boolean pConfirm) throws Exception
    /*----------------------------------------------------*/
    {
        // Update the Answer.
        boolean succeeded = super.update(pConfirm);
        
        if (succeeded)
        {
            // Update any additional Intents.
            updateIntents();
        }

        return succeeded;
    }
    
    /**
     * Review the names added to our Intent update list.
     * Any names found in the list will be saved.
     */
    protected void updateIntents()
    /*-------------------------*/
    {
        // Null means no intent name has been queued since the frame was built.
        if (mIntentsToUpdateOnSave != null)
        {
            Iterator i = mIntentsToUpdateOnSave.iterator();
            while (i.hasNext())
            {
                IntentFrame.updateIntent((String) i.next());
            }
        }
    }
    
    /**
     * Try to save any pending edits in the editable table components.
     */
    private void savePendingTableEdits()
    /*-------------------------------*/
    {
        // Commits any cell that is still being edited in the intents table, so a value typed but
        // not yet confirmed takes part in validation and comparison.
        GUIKit.saveChangeInEditedCell(mIntentsTable);
    }

    /**
     * Both frames commit their edits before compareComponents runs. The cast assumes the other
     * frame is also a GenericAnswerFrame and throws ClassCastException otherwise.
     */
    public void highlightConflicts(DomainDataObjectFrame pOtherFrame)
    /*-------------------------------------------------------------*/
    {
        // Preserve contents of any editable cells before proceeding.
        savePendingTableEdits();
        ((GenericAnswerFrame) pOtherFrame).savePendingTableEdits();

        // Allow inherited function to perform the highlighting.
        compareComponents(this, pOtherFrame);
    }
    
    /**
     * Refresh this Answer frame.
     */
    public void refresh()
    /*-----------------*/
    {
        // Get the latest Answer object to display.
        GenericAnswer answer = getAnswer();

        // The intents table is left as it was when getAnswer returns null.
        if (answer != null)
        {
            // update the Intents table.
            mIntentsTable.setAnswer(answer);
        }
            
        // Refresh other tabs.
        int tabCount = mTabbedPane.getTabCount();
        for (int i=0; i < tabCount; i++)
        {
            Component tabComponent = mTabbedPane.getComponentAt(i);
            // A tab receives the response only when the tab's type and the response's type form
            // one of the two pairs tested; any other tab is left untouched.
            if ((tabComponent instanceof AnswerLanguageTab) &&
                (answer instanceof Answer))
            {
                ((AnswerLanguageTab) tabComponent).setAnswer((Answer) answer);
            }
            else if ((tabComponent instanceof PWAnswerLanguageTab) &&
                     (answer instanceof ProcessWizardAnswer))
            {
                ((PWAnswerLanguageTab) tabComponent).setAnswer((ProcessWizardAnswer) answer);
            }
        }
        
        repack();
    }
    
    /**
     * The set is created on first use. Because HashSet drops duplicates, a name queued several
     * times is still passed to IntentFrame.updateIntent once per save.
     */
    public void addToIntentUpdateList(String pIntentID)
    /*-----------------------------------------------*/
    {
        if (mIntentsToUpdateOnSave == null)
        {
            mIntentsToUpdateOnSave = new HashSet();
        }

        // Insert intent ID into the list only
        // if it does not already exist in the list.
        mIntentsToUpdateOnSave.add(pIntentID);
    }

    /**
     * Validate the current Response.
     */
    private boolean validateResponse(StringBuffer pMsgBuffer)
    /*----------------------------------------------------*/
    {
        // The result is false only when validation reports errors. If an exception occurs before
        // that, it goes to Kit.handleProgramException and the result stays true; a null response
        // object also yields true.
        boolean isValid = true;
        
        try
        {
            // Get the response object.
            GenericAnswer response = (GenericAnswer) getDomainDataObject(false);
            
            if (response != null)
            {
                String responseName = response.getName();
                
                DomainList targetDomainList =
                    DictionaryManager.getInstance().getDomainList();

                List errorList = null;
                
                // Reset the validation cache.
                Validate.resetCache();

                // Perform the validation.              
                errorList = Validate.validateResponse(response, targetDomainList);
    
                // Notify the user of our findings.
                if ((errorList != null) && (errorList.size() > 0))
                {
                    // In buffer mode the messages are appended to the caller's buffer; in dialog
                    // mode a local buffer collects them. For example, errors "A" and "B" append "
                    // - A\n - B\n".
                    StringBuffer messageBuf = pMsgBuffer;
                    if (messageBuf == null)
                    {
                        messageBuf = new StringBuffer();
                    }
                    Iterator i =  errorList.iterator();
                    while (i.hasNext())
                    {
                        messageBuf.append(" - ");
                        messageBuf.append((String) i.next());
                        messageBuf.append('\n');
                    }
                    // The warning dialog appears only in interactive mode; in buffer mode the
                    // caller reports the messages.
                    if (pMsgBuffer == null)
                    {
                        JOptionPane.showMessageDialog(this,
                                                      Resources.get(
                                                        "ANS_OPTIONPANE_INVALID_MESSAGE",
                                                        new String[] {responseName, messageBuf.toString()}),
                                                      Resources.get("ANS_OPTIONPANE_INVALID_TITLE"),
                                                      JOptionPane.WARNING_MESSAGE);
                    }
                    isValid = false;
                }
                else
                {
                    // In buffer mode a valid response appends nothing and shows no dialog.
                    if (pMsgBuffer == null)
                    {
                        JOptionPane.showMessageDialog(this,
                                                      Resources.get("ANS_OPTIONPANE_VALID_MESSAGE",
                                                                    new String[] {responseName}),
                                                      Resources.get("ANS_OPTIONPANE_VALID_TITLE"),
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
         
        return isValid;
    }

} // GenericAnswerFrame()
/*--------------------*/
