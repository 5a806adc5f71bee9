/*
 * Provides the Swing frame for choosing, creating, editing, saving, deleting, printing and
 * exporting process wizards. The wizards combo box drives the frame. Choosing a card loads a
 * ProcessWizard into mWizard, which is passed to the graphic editor and the wizard inspector,
 * while the step combo boxes and the step inspector show one step of it. Before the current wizard
 * is replaced, deleted or the frame closes, unsaved changes are offered for saving through
 * saveIfDirty, and a failed save stops that action. Frame geometry, divider position, display
 * options and the last selected wizard persist in user preferences between runs. Combo box
 * listeners are detached while items are reloaded, so refilling a list does not trigger a wizard
 * or step switch.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.imws.IMWSClient;
import com.renrevia.swingx.PrintUtility;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.JpegImage;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.BrowserControl;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parent frame for creating and editing process wizards.
 */
public class ProcessWizardEditor extends JFrame implements ActionListener
{
    private static final long serialVersionUID = 8100L;

    /**
     * Most recently built editor. It is set near the end of the constructor, cleared by quit, and
     * returned by getInstance.
     */
    private static ProcessWizardEditor sProcessWizardEditor = null;

    /**
     * Preferences node tied to the Launcher class's package. It holds every key below, plus the
     * literal keys used for the image and export directories.
     */
    private static Preferences sPrefs = Preferences
            .userNodeForPackage(Launcher.class);

    // Preferences settings.
    private static final String SELECTED_WIZARD_PREF = "pwe_selected_wizard";

    /**
     * Split pane divider position in pixels. quit writes it only when it is positive, and
     * createFrame ignores stored values below 200.
     */
    private static final String DIVIDER_LOCATION_PREF = "pwe_divider_loc";

    /**
     * Frame position and size are stored as doubles. createFrame treats a stored position of 0,0
     * as no position and centers the frame instead.
     */
    private static final String FRAME_LOC_X_PREF = "pwe_x_loc";

    private static final String FRAME_LOC_Y_PREF = "pwe_y_loc";

    private static final String FRAME_SIZE_X_PREF = "pwe_x_size";

    private static final String FRAME_SIZE_Y_PREF = "pwe_y_size";

    /**
     * Display options for the graphic editor. They are read once in the constructor and rewritten
     * each time the matching checkbox is toggled while a wizard is loaded.
     */
    private static final String SHOW_CONDITIONS_PREF = "pwe_show_conditions";

    private static final String SHOW_ONLY_ANSWERS_PREF = "pwe_show_only_answers";

    private static final String SIZE_TO_FIT_PREF = "pwe_size_to_fit";

    /**
     * Placeholder item for a step combo box with no steps. The load methods disable a box when
     * this is its only item.
     */
    private static final String NO_STEPS = Resources
            .get("PROCESS_WIZARD_EDITOR_NO_STEPS");

    /**
     * The two entries of the step type combo box. The chosen entry decides whether the used or the
     * unused step list is visible.
     */
    private static final String UNUSED_STEPS = Resources
            .get("PROCESS_WIZARD_EDITOR_UNUSED_STEPS");

    private static final String USED_STEPS = Resources
            .get("PROCESS_WIZARD_EDITOR_USED_STEPS");

    /**
     * Default frame size when nothing is stored. createFrame raises any stored size that is below
     * the minimums.
     */
    private static final int DEFAULT_WIDTH = 1200;

    private static final int DEFAULT_HEIGHT = 600;

    /**
     * Lower bounds enforced both by createFrame and by the resize listener in the constructor.
     */
    private static final int MINIMUM_WIDTH = 800;

    private static final int MINIMUM_HEIGHT = 600;

    private JMenuBar mMenuBar;

    private JMenu mFileMenu;

    private JMenu mToolsMenu;

    private JMenuItem mNewWizardItem;

    private JMenuItem mSaveWizardItem;

    private JMenuItem mSaveAsWizardItem;

    private JMenuItem mDeleteWizardItem;

    private JMenuItem mPrintWizardItem;

    private JMenuItem mPrintWizardToFileItem;

    private JMenuItem mCloseItem;

    private JMenuItem mResetIMCacheItem;

    private JMenuItem mShowLinksItem;

    private JMenuItem mTestWizardItem;

    private JMenuItem mValidateWizardItem;

    private JMenuItem mExportWizardItem;

    private JMenuItem mExportAllWizardsItem;

    /**
     * Buttons are built at field initialization, so they already exist when the constructor
     * attaches their listeners and when validateActions enables them.
     */
    private JButton mSaveWizardButton = new JButton(
            Resources.get("PROCESS_WIZARD_SAVE_WIZARD_BUTTON"));

    private JButton mCreateWizardButton = new JButton(
            Resources.get("PROCESS_WIZARD_CREATE_WIZARD_BUTTON"));

    private JButton mSharedFieldsButton = new JButton(
            Resources.get("PROCESS_WIZARD_SHARED_FIELDS_BUTTON"));

    /**
     * Holds one WizardIdCard per wizard known to ProcessWizard. This frame listens to it, and the
     * listener is removed while items are reloaded or added.
     */
    private JComboBox mWizardsComboBox;

    /**
     * Holds USED_STEPS and UNUSED_STEPS. Its choice decides which of the next two boxes is
     * visible.
     */
    private JComboBox mStepTypesComboBox;

    /**
     * Lists steps of the current wizard that are the first step or have at least one from-step,
     * excluding the default step. When there are none it holds NO_STEPS alone.
     */
    private JComboBox mUsedStepsComboBox;

    /**
     * Lists the current wizard's orphan steps, or NO_STEPS alone. It stays hidden until
     * UNUSED_STEPS is chosen.
     */
    private JComboBox mUnusedStepsComboBox;

    /**
     * Wizard currently being edited. It is null when none exists or loading failed, and most
     * actions return early in that case.
     */
    private ProcessWizard mWizard;

    /**
     * The wizard that was created but never saved. It is non-null exactly while isNewWizard is
     * true, and a successful save, a declined save or a delete clears it. While it is set,
     * actionPerformed reuses it instead of reading the selected card's wizard from disk.
     */
    private ProcessWizard mNewWizard;

    /**
     * Draws and edits the current wizard. It sits in a scroll pane on the left side of the split
     * pane.
     */
    private WizardGraphicEditor mGraphicEditor;

    /**
     * The wizard, step and shared fields inspectors take turns as the right side of the split
     * pane. The step and shared fields inspectors are fetched lazily from their getInstance
     * methods.
     */
    private WizardInspector mWizardInspector;

    private StepInspector mStepInspector;

    private SharedFieldsInspector mSharedFieldsInspector;

    private JSplitPane mSplitPane;

    private JCheckBox mConditionsCheckBox;

    private JCheckBox mAnswersOnlyCheckBox;

    private JCheckBox mSizeToFitCheckBox;

    /** for exporting wizards. */
    private JFileChooser mFileChooser;

    private boolean mIsNewWizard = false;

    /**
     * Guard that makes createNewWizard return false at once when it is re-entered. Re-entry can
     * happen through saveIfDirty and loadWizardsComboBox while a create prompt is already in
     * progress.
     */
    private boolean mInCreateNewWizard = false;

    /**
     * Set when construction is abandoned, either because no wizard was created or because the
     * selected wizard could not be loaded. createFrame checks it and returns null instead of
     * showing the frame.
     */
    private boolean mCancelled = false;

    /**
     * Creates a new ProcessWizardEditor.
     * 
     * @throws Exception
     *             Thrown if resources can not be loaded.
     */
    public ProcessWizardEditor() throws Exception
    {
        setTitle(Resources.get("PROCESS_WIZARD_EDITOR_TITLE"));
        Image image = GUIKit.icon("PWE_WIN_SMALL").getImage();
        setIconImage(image);

        // Allow closing via ALT-F4 or the X button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE the window closes only through quit. quit keeps the frame open
        // when saving unsaved changes fails.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent pEvent)
            {
                quit();
            }
        });

        // Create the wizard combo box and add items to it.
        mWizardsComboBox = new JComboBox();
        mWizardsComboBox.setToolTipText(getToolTip(
                Resources.get("PROCESS_WIZARD_WIZARDS_COMBOBOX_TOOLTIP")));
        // This must run before the step boxes are built, because it may prompt for a first wizard.
        // If the user cancels, it returns false and the constructor stops with mCancelled set,
        // leaving a partly built frame for createFrame to close.
        if (!loadWizardsComboBox(true))
        {
            mCancelled = true;
            return;
        }

        // Create the step type combo box and add items to it.
        mStepTypesComboBox = new JComboBox();
        mStepTypesComboBox.setToolTipText(getToolTip(
                Resources.get("PROCESS_WIZARD_STEP_TYPES_COMBOBOX_TOOLTIP")));
        // Used steps start selected, so the unused box below starts hidden.
        mStepTypesComboBox.addItem(USED_STEPS);
        mStepTypesComboBox.addItem(UNUSED_STEPS);
        mStepTypesComboBox.setSelectedItem(USED_STEPS);
        // The listener is attached after the initial selection, so filling this box does not call
        // actionPerformed.
        mStepTypesComboBox.addActionListener(this);

        // Create and populate the used steps combo box.
        mUsedStepsComboBox = new JComboBox();
        mUsedStepsComboBox.setToolTipText(getToolTip(
                Resources.get("PROCESS_WIZARD_USED_STEPS_COMBOBOX_TOOLTIP")));
        // mWizard is still null here unless createNewWizard set it while the wizards box was
        // loading, so this normally leaves the box holding only NO_STEPS.
        loadUsedStepsComboBox();

        // Create and populate the unused steps combo box.
        mUnusedStepsComboBox = new JComboBox();
        mUnusedStepsComboBox.setToolTipText(getToolTip(
                Resources.get("PROCESS_WIZARD_UNUSED_STEPS_COMBOBOX_TOOLTIP")));
        mUnusedStepsComboBox.setVisible(false); // USED_STEPS are selected.
        loadUnusedStepsComboBox();

        // Add the create wizard button.
        Insets buttonMargin = new Insets(0, 2, 0, 2);
        mCreateWizardButton.setToolTipText(getToolTip(
                Resources.get("PROCESS_WIZARD_CREATE_WIZARD_BUTTON_TOOLTIP")));
        mCreateWizardButton.setMargin(buttonMargin);
        // Same action as File > New. If no wizard is created, the wizard selected in the box is
        // shown again.
        mCreateWizardButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                newWizardAction();
            }
        });

        // Add the shared fields button.
        mSharedFieldsButton.setToolTipText(getToolTip(Resources.get(
                "PROCESS_WIZARD_SHARED_FIELDS_BUTTON_TOOLTIP")));
        mSharedFieldsButton.setMargin(buttonMargin);
        // Switches the right pane to the shared fields inspector and clears the selection in the
        // drawing and the step boxes.
        mSharedFieldsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setSharedFieldsInspector();
            }
        });

        // Put the combo boxes and buttons into the top panel.
        JPanel topPanel = new JPanel();
        topPanel.add(new JLabel(
                Resources.get("PROCESS_WIZARD_TOPPANEL_LABEL1")));
        topPanel.add(mWizardsComboBox);
        // The three-space labels act as horizontal spacers in the panel's default FlowLayout.
        topPanel.add(new JLabel("   "));
        topPanel.add(mCreateWizardButton);
        topPanel.add(new JLabel("   "));
        topPanel.add(new JLabel(
                Resources.get("PROCESS_WIZARD_TOPPANEL_LABEL2")));
        topPanel.add(mStepTypesComboBox);
        // Both step boxes are added, and visibility rather than removal decides which one shows.
        topPanel.add(mUsedStepsComboBox);
        topPanel.add(mUnusedStepsComboBox);
        topPanel.add(new JLabel("   "));
        topPanel.add(mSharedFieldsButton);

        // Initialize preferences.
        boolean showConditionsPref = sPrefs
                .getBoolean(SHOW_CONDITIONS_PREF, false);
        boolean showOnlyAnswersPref = sPrefs
                .getBoolean(SHOW_ONLY_ANSWERS_PREF, false);
        boolean sizeToFitPref = sPrefs.getBoolean(SIZE_TO_FIT_PREF, false);
        // Preference values default to false and are applied to the editor before it receives a
        // wizard.
        mGraphicEditor = new WizardGraphicEditor();
        mGraphicEditor.setShowConditions(showConditionsPref);
        mGraphicEditor.setShowOnlyAnswers(showOnlyAnswersPref);
        mGraphicEditor.setSizeToFit(sizeToFitPref);

        // Create the wizard inspector and the split pane to hold it.
        mWizardInspector = new WizardInspector();
        // The right side starts with the wizard inspector. setStepInspector and
        // setSharedFieldsInspector swap it later.
        mSplitPane = new JSplitPane();
        mSplitPane.setLeftComponent(new JScrollPane(mGraphicEditor));
        mSplitPane.setRightComponent(mWizardInspector);
        mSplitPane.setDividerSize(10);
        mSplitPane.setOneTouchExpandable(true);

        // Create the conditions checkbox.
        mConditionsCheckBox = new JCheckBox(
                Resources.get("CONDITIONS_CHECKBOX_NAME"));
        mConditionsCheckBox.setSelected(showConditionsPref);
        mConditionsCheckBox.setToolTipText(
                getToolTip(Resources.get("CONDITIONS_CHECKBOX_TOOLTIP")));
        // While no wizard is loaded, toggling changes only the checkbox and the preference is not
        // stored. Otherwise the answers-only box is shown only while conditions are shown.
        mConditionsCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (mWizard != null && mGraphicEditor != null)
                {
                    boolean showConditions = mConditionsCheckBox.isSelected();
                    mAnswersOnlyCheckBox.setVisible(showConditions);
                    mGraphicEditor.setShowConditions(showConditions);
                    sPrefs.putBoolean(SHOW_CONDITIONS_PREF, showConditions);
                }
            }
        });

        // Create the answers only checkbox.
        mAnswersOnlyCheckBox = new JCheckBox(Resources.
                get("CONDITION_ANSWERS_ONLY_CHECKBOX_NAME"));
        mAnswersOnlyCheckBox.setSelected(showOnlyAnswersPref);
        // Answers-only refines the drawn conditions, so it starts visible only if conditions are
        // shown.
        mAnswersOnlyCheckBox.setVisible(showConditionsPref);
        mAnswersOnlyCheckBox.setToolTipText(getToolTip(Resources.get(
                "CONDITION_ANSWERS_ONLY_CHECKBOX_TOOLTIP")));
        mAnswersOnlyCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (mWizard != null && mGraphicEditor != null)
                {
                    boolean showOnlyAnswers = mAnswersOnlyCheckBox
                            .isSelected();
                    mGraphicEditor.setShowOnlyAnswers(showOnlyAnswers);
                    sPrefs.putBoolean(SHOW_ONLY_ANSWERS_PREF, showOnlyAnswers);
                }
            }
        });

        // Create the size to fit checkbox.
        mSizeToFitCheckBox = new JCheckBox(
                Resources.get("SIZE_TO_FIT_CHECKBOX_NAME"));
        mSizeToFitCheckBox.setSelected(sizeToFitPref);
        mSizeToFitCheckBox.setToolTipText(
                getToolTip(Resources.get("SIZE_TO_FIT_CHECKBOX_TOOLTIP")));
        mSizeToFitCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Same guard as the other checkboxes: with mWizard null, the box's state changes
                // but is neither applied nor stored.
                if (mWizard != null && mGraphicEditor != null)
                {
                    boolean sizeToFit = mSizeToFitCheckBox.isSelected();
                    mGraphicEditor.setSizeToFit(sizeToFit);
                    sPrefs.putBoolean(SIZE_TO_FIT_PREF, sizeToFit);
                }
            }
        });

        // Put the checkboxes into a single panel.
        JPanel checkboxPanel = new JPanel();
        checkboxPanel.add(mConditionsCheckBox);
        checkboxPanel.add(mAnswersOnlyCheckBox);
        checkboxPanel.add(mSizeToFitCheckBox);

        // Create the save wizard button.
        mSaveWizardButton.setMargin(buttonMargin);
        mSaveWizardButton.setToolTipText(
                getToolTip(Resources.get("SAVE_WIZARD_BUTTON_TOOLTIP")));
        mSaveWizardButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveWizard();
            }
        });

        // Put the save wizard button in a panel by itself.
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mSaveWizardButton);

        // Put the checkboxes and the save wizard button into a single panel.
        JPanel southPanel = new JPanel();
        // Checkboxes sit on the left, the save button in the center, and a blank label pads the
        // right edge.
        southPanel.setLayout(new BorderLayout());
        southPanel.add(checkboxPanel, BorderLayout.WEST);
        southPanel.add(buttonPanel, BorderLayout.CENTER);
        southPanel.add(new JLabel(" "), BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(topPanel, BorderLayout.NORTH);
        getContentPane().add(mSplitPane, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        // Create the menus.
        createMenus();

        // Remember the most recent instance.
        sProcessWizardEditor = this;

        // Display the most recently edited wizard.
        if (!isNewWizard())
        {
            // A wizard created during loadWizardsComboBox is already in mWizard, so only an
            // existing wizard is loaded here from the selected card.
            WizardIdCard idCard = (WizardIdCard)mWizardsComboBox
                    .getSelectedItem();
            if (idCard != null)
            {
                String wizardID = idCard.getWizardId();
                // When getWizard returns null, the warning names the expected file, which is the
                // wizards directory plus <id>.xml. The editor then quits and is marked cancelled.
                mWizard = ProcessWizard.getWizard(wizardID);
                if (mWizard == null)
                {
                    String wizardPath = ProcessWizard.getWizardsDir()
                            + File.separator + wizardID + ".xml";
                    JOptionPane.showMessageDialog(this,
                            Resources.get("SELECTED_WIZARD_OPTIONPANE_MESSAGE",
                                    new String[] { wizardID, wizardPath }),
                            Resources.get("SELECTED_WIZARD_OPTIONPANE_TITLE"),
                            JOptionPane.WARNING_MESSAGE);
                    quit(); // Close the editor.
                    mCancelled = true;
                    return;
                }
                setSelectedObject(mWizard);
            }
            else
            {
                // No card is selected, so both step boxes show the placeholder.
                mUsedStepsComboBox.setSelectedItem(NO_STEPS);
                mUnusedStepsComboBox.setSelectedItem(NO_STEPS);
            }
        }
        // The editor and inspector get mWizard whether it was loaded here or created earlier. A
        // new wizard stays dirty so that it can be saved, while a loaded one starts clean.
        mGraphicEditor.setWizard(mWizard, true);
        mWizardInspector.setWizard(mWizard);
        mWizard.setDirty(isNewWizard());
        List unusedStepList = mWizard != null ? mWizard.getOrphanStepList()
                : null;
        // Clears the used step choice. The unused box shows the placeholder only when the wizard
        // has no orphan steps.
        mUsedStepsComboBox.setSelectedItem(null);
        mUnusedStepsComboBox.setSelectedItem(
                (unusedStepList != null && unusedStepList.size() > 0) ? null
                        : NO_STEPS);
        // The menus must exist before this call, which is why createMenus ran earlier.
        validateActions();

        // Snaps the frame back to the minimum after any resize. For example, dragging to 700x500
        // gives 800x600.
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent event)
            {
                setSize( Math.max(MINIMUM_WIDTH, getWidth()),
                         Math.max(MINIMUM_HEIGHT, getHeight()) );
            }
        });
        
        // Set the initial delay of the tool tip to 1 second.
        ToolTipManager toolTipMgr = ToolTipManager.sharedInstance();
        // The tool tip manager is shared by the whole application, so this one-second delay
        // applies to every component, not just this frame.
        toolTipMgr.setInitialDelay(1000);
    }

    /**
     * Runs the new-wizard prompts. If no wizard results, it reloads the selected card's wizard
     * when mWizard is null and shows it again. If no card is selected at all, it closes the
     * editor.
     */
    private void newWizardAction()
    {
        boolean wizardCreated = createNewWizard(false, true);
        if (!wizardCreated)
        {
            WizardIdCard idCard = (WizardIdCard)mWizardsComboBox
                    .getSelectedItem();
            if (idCard != null)
            {
                if (mWizard == null)
                {
                    try
                    {
                        // A load failure is reported and leaves mWizard null. The display calls
                        // below then receive null.
                        mWizard = ProcessWizard.getWizard(idCard.getWizardId());
                    }
                    catch (Exception ex)
                    {
                        Kit.handleProgramException(ex);
                    }
                }
                setSelectedObject(mWizard);
                mGraphicEditor.setWizard(mWizard, true);
                mWizardInspector.setWizard(mWizard);
                mGraphicEditor.setSelectedObject(mWizard);
                mGraphicEditor.repaint();
            }
            else
            {
                quit();
            }
        }
    }

    /**
     * Builds the File and Tools menus. Each item delegates to a private action method, and
     * validateActions later sets which items are enabled.
     */
    private void createMenus()
    {
        // Create File menu.
        mMenuBar = new JMenuBar();

        mFileMenu = new JMenu(Resources.get("FILE_MENU_ITEM"));
        mFileMenu.setMnemonic('F');

        mNewWizardItem = new JMenuItem(Resources.get("NEW_WIZARD_MENU_ITEM"));
        mNewWizardItem.setMnemonic('N');
        mNewWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                newWizardAction();
            }
        });

        mSaveWizardItem = new JMenuItem(
                Resources.get("SAVE_WIZARD_MENU_ITEM"));
        mSaveWizardItem.setMnemonic('S');
        mSaveWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveWizard();
            }
        });

        mSaveAsWizardItem = new JMenuItem(
                Resources.get("SAVE_AS_WIZARD_MENU_ITEM"));
        mSaveAsWizardItem.setMnemonic('A');
        mSaveAsWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveAsWizard();
            }
        });

        mDeleteWizardItem = new JMenuItem(
                Resources.get("DELETE_WIZARD_MENU_ITEM"));
        mDeleteWizardItem.setMnemonic('D');
        mDeleteWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Deleting changes which wizard is current, so enablement is refreshed right
                // after.
                deleteWizard();
                validateActions();
            }
        });

        mPrintWizardItem = new JMenuItem(
                Resources.get("PRINT_WIZARD_MENU_ITEM"));
        mPrintWizardItem.setMnemonic('P');
        mPrintWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                printWizard();
            }
        });

        mPrintWizardToFileItem = new JMenuItem(
                Resources.get("PRINT_WIZARD_TO_FILE_MENU_ITEM"));
        mPrintWizardToFileItem.setMnemonic('f');
        mPrintWizardToFileItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                printWizardToFile();
            }
        });

        mCloseItem = new JMenuItem(Resources.get("CLOSE_MENU_ITEM"));
        mCloseItem.setMnemonic('C');
        mCloseItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                quit();
            }
        });

        mFileMenu.add(mNewWizardItem);
        mFileMenu.add(mSaveWizardItem);
        mFileMenu.add(mSaveAsWizardItem);
        mFileMenu.add(mDeleteWizardItem);
        mFileMenu.add(mPrintWizardItem);
        mFileMenu.add(mPrintWizardToFileItem);
        mFileMenu.add(mCloseItem);

        mMenuBar.add(mFileMenu);

        // Create Tools menu.
        mToolsMenu = new JMenu(Resources.get("MENU_TOOLS"));
        mToolsMenu.setMnemonic('T');

        mResetIMCacheItem = new JMenuItem(Resources.get("ANS_MENU_RESET_IM_DOC_CACHE"));
        mResetIMCacheItem.setMnemonic('R');
        mResetIMCacheItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Clears IMWSClient's document id cache. Nothing in this frame changes.
                IMWSClient.resetDocIdCache();
            }
        });

        mShowLinksItem = new JMenuItem(
                Resources.get("PROCESS_WIZARD_SHOW_LINKS"));
        mShowLinksItem.setMnemonic('C');
        mShowLinksItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showLinksInWizard();
            }
        });

        mTestWizardItem = new JMenuItem(
                Resources.get("PROCESS_WIZARD_TEST"));
        mTestWizardItem.setMnemonic('C');
        mTestWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                testWizard();
            }
        });

        mValidateWizardItem = new JMenuItem(
                Resources.get("PROCESS_WIZARD_VALIDATE"));
        mValidateWizardItem.setMnemonic('V');
        mValidateWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reports through the wizard's own check. Unlike saveWizard, it passes false and
                // never saves.
                validateWizard();
            }
        });

        mExportWizardItem = new JMenuItem(
                Resources.get("PROCESS_WIZARD_EXPORT"));
        mExportWizardItem.setMnemonic('E');
        mExportWizardItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exportWizard();
            }
        });

        mExportAllWizardsItem = new JMenuItem(
                Resources.get("PROCESS_WIZARD_EXPORT_ALL"));
        mExportAllWizardsItem.setMnemonic('X');
        mExportAllWizardsItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exportAllWizards();
            }
        });

        mToolsMenu.add(mResetIMCacheItem);
        mToolsMenu.add(mShowLinksItem);
        mToolsMenu.add(mTestWizardItem);
        mToolsMenu.add(mValidateWizardItem);
        mToolsMenu.add(mExportWizardItem);
        mToolsMenu.add(mExportAllWizardsItem);

        mMenuBar.add(mToolsMenu);

        // Set the menu bar for this frame.
        setJMenuBar(mMenuBar);
    }

    private String getToolTip(String pText)
    {
        return GUIKit.getHtmlToolTip(pText);
    }

    /*
     * Ensures that menu items and buttons that do not apply to the current
     * process wizard are disabled.
     */
    public void validateActions()
    {
        // Each action is either enabled or disabled.
        if (mGraphicEditor != null)
        {
            // Reads the wizard from the graphic editor rather than from mWizard. Save is enabled
            // only for a dirty wizard, and Save As is withheld while the wizard is new and
            // unsaved. Before the graphic editor exists, for example during the constructor's
            // first createNewWizard, nothing changes.
            ProcessWizard wizard = mGraphicEditor.getWizard();
            boolean isWizard = wizard != null;
            mSaveWizardButton.setEnabled(isWizard && wizard.isDirty());
            mSaveWizardItem.setEnabled(isWizard && wizard.isDirty());
            mSaveAsWizardItem.setEnabled(isWizard && !isNewWizard());
            mDeleteWizardItem.setEnabled(isWizard);
            mNewWizardItem.setEnabled(true);
            mShowLinksItem.setEnabled(isWizard);
            mCreateWizardButton.setEnabled(true);
            mSharedFieldsButton.setEnabled(true);
        }
    }

    /*
     * Replaces the right component of the split pane with the WizardInspector.
     */
    public void setWizardInspector()
    {
        if (mWizardInspector != null && mSplitPane != null)
        {
            // The divider position is read before the swap and restored after it, so replacing the
            // component keeps the divider where the user left it.
            int dividerLocation = mSplitPane.getDividerLocation();
            mSplitPane.setRightComponent(mWizardInspector);
            mSplitPane.setDividerLocation(dividerLocation);
        }
    }

    /*
     * Replaces the right component of the split pane with the StepInspector.
     */
    public void setStepInspector()
    {
        if (mSplitPane != null)
        {
            // StepInspector is fetched once and cached. If getInstance returns null, the pane is
            // left unchanged.
            if (mStepInspector == null)
                mStepInspector = StepInspector.getInstance();
            if (mStepInspector != null)
            {
                int dividerLocation = mSplitPane.getDividerLocation();
                mSplitPane.setRightComponent(mStepInspector);
                mSplitPane.setDividerLocation(dividerLocation);
            }
        }
    }

    /*
     * Replaces the right component of the split pane with the
     * SharedFieldsInspector.
     */
    public void setSharedFieldsInspector()
    {
        if (mSplitPane != null)
        {
            if (mSharedFieldsInspector == null)
                mSharedFieldsInspector = SharedFieldsInspector.getInstance();
            if (mSharedFieldsInspector != null)
            {
                int dividerLocation = mSplitPane.getDividerLocation();
                mSplitPane.setRightComponent(mSharedFieldsInspector);
                mSplitPane.setDividerLocation(dividerLocation);
                // After the switch, nothing is selected in the drawing or the step boxes. Because
                // null is neither a Step nor a ProcessWizard, setSelectedObject leaves the shared
                // fields inspector in place.
                mGraphicEditor.setSelectedObject(null);
                mGraphicEditor.repaint();
                setSelectedObject(null);
            }
        }
    }

    /**
     * Displays the Step or ProcessWizard as the selected object in the step
     * types combo box.
     * 
     * @param pSelectedObject
     *            Can be null, a Step, or a ProcessWizard.
     * 
     */
    public void setSelectedObject(Object pSelectedObject)
    {
        // The orphan check runs first, so the unused box can be reset at the end whatever kind of
        // object was selected.
        List unusedStepList = mWizard != null ? mWizard.getOrphanStepList()
                : null;
        boolean unusedSteps = unusedStepList != null && unusedStepList.size() > 0;
        if (pSelectedObject instanceof Step)
        {
            // setSelectedItem on a box this frame listens to also runs actionPerformed. These
            // calls can therefore switch the visible list and open the step in the step inspector
            // as well.
            mStepTypesComboBox.setSelectedItem(USED_STEPS);
            mUsedStepsComboBox.setSelectedItem(pSelectedObject);
            mUsedStepsComboBox.setVisible(true);
            mUnusedStepsComboBox.setVisible(false);
        }
        else
        {
            mUsedStepsComboBox.setSelectedItem(null);
            if (pSelectedObject instanceof ProcessWizard)
            {
                // The wizard was selected, so it no longer makes sense to
                // display the shared fields inspector.
                setWizardInspector();
            }
        }

        // Always display "No unused steps" or make a selection.
        mUnusedStepsComboBox.setSelectedItem(unusedSteps ? null : NO_STEPS);
    }

    /**
     * Populates the wizards combo box with the WizardIdCards.
     * 
     * @param pCancellable
     *            true if the New Wizard dialog box should be cancellable
     */
    public boolean loadWizardsComboBox(boolean pCancellable)
    {
        // Remembers the selected wizard's id so the same card can be reselected after the reload.
        // When nothing is selected, the id stored in preferences is used instead.
        Object selectedItem = mWizardsComboBox.getSelectedItem();
        String selectedId = (selectedItem != null)
                ? ((WizardIdCard)selectedItem).getWizardId() : null;
        // The listener is detached because removing and adding items changes the selection.
        // Without this, actionPerformed would save or load wizards in the middle of the reload.
        mWizardsComboBox.removeActionListener(this);
        mWizardsComboBox.removeAllItems();
        if (selectedId == null)
        {
            selectedId = sPrefs.get(SELECTED_WIZARD_PREF, null);
        }

        // Load the wizard combo box entries.
        Set idCardSet = ProcessWizard.getIdCardSet();
        // Adds every card from ProcessWizard's set in its iteration order and remembers the one
        // whose id matches. Adding to an empty box selects the first item, so with no match the
        // first card stays selected.
        selectedItem = null;
        Iterator i = idCardSet.iterator();
        while (i.hasNext())
        {
            WizardIdCard idCard = (WizardIdCard)i.next();
            if (selectedId != null && selectedId.equals(idCard.getWizardId()))
            {
                selectedItem = idCard;
            }
            mWizardsComboBox.addItem(idCard);
        }
        if (selectedItem != null)
        {
            mWizardsComboBox.setSelectedItem(selectedItem);
        }

        // Prompt to create a wizard if none exist.
        boolean created = true;
        // With no wizards at all, the editor is cleared and the user is asked for a first one. A
        // refusal closes the editor only when cancelling is allowed.
        if (mWizardsComboBox.getItemCount() == 0)
        {
            if (mGraphicEditor != null)
                mGraphicEditor.setWizard(null, false);
            // pIgnoreListeners is true because the listener is already detached here.
            if (!createNewWizard(true, pCancellable) && pCancellable)
            {
                quit();
                created = false;
            }
        }
        // The listener is re-attached on every path. The method returns false when the create
        // prompt is cancelled, which reaches the constructor's cancel branch.
        mWizardsComboBox.addActionListener(this);
        return created;
    }

    /**
     * Populates the used steps combo box.
     */
    public void loadUsedStepsComboBox()
    {
        // The previous selection is reapplied after the refill. A null previous selection clears
        // it, and a step that is no longer listed leaves the first added step selected.
        Object selectedItem = mUsedStepsComboBox.getSelectedItem();
        // Detached because addItem and setSelectedItem on a listened box call actionPerformed,
        // which would open the step inspector during the refill.
        mUsedStepsComboBox.removeActionListener(this);
        mUsedStepsComboBox.removeAllItems();
        boolean usedStepFound = false;
        if (mWizard != null)
        {
            List stepList = mWizard.getStepList();
            if (stepList != null)
            {
                // Fill in the used combo box.
                Iterator i = stepList.iterator();
                while (i.hasNext())
                {
                    // Consider all steps except for the wizard exit step.
                    Step step = (Step)i.next();
                    String stepID = step.getId();
                    Set fromStepsList = step.getFromStepsList();
                    // Example: with first step 1A and a step 2B reached from 1A, both are listed.
                    // A step that is not the first and has no from-steps is not listed here, and
                    // the default step is always left out.
                    if (!stepID.equals(ProcessWizard.DEFAULT_STEP_ID)
                            && (stepID.equals(mWizard.getFirstStepId())
                                    || (fromStepsList != null
                                            && fromStepsList.size() > 0)))
                    {
                        mUsedStepsComboBox.addItem(step);
                        usedStepFound = true;
                    }
                }
                mUsedStepsComboBox.setSelectedItem(selectedItem);
            }
        }
        // The listener is reattached only when real steps were added. A box holding only the
        // placeholder stays disabled and unlistened, so NO_STEPS never reaches the Step cast in
        // actionPerformed.
        if (usedStepFound)
        {
            mUsedStepsComboBox.setEnabled(true);
            mUsedStepsComboBox.addActionListener(this);
        }
        else
        {
            mUsedStepsComboBox.addItem(NO_STEPS);
            mUsedStepsComboBox.setSelectedItem(NO_STEPS);
            mUsedStepsComboBox.setEnabled(false);
        }
    }

    /**
     * Populates the unused steps combo box.
     */
    public void loadUnusedStepsComboBox()
    {
        // Same pattern as loadUsedStepsComboBox, but it lists every step from getOrphanStepList
        // without filtering.
        Object selectedItem = mUnusedStepsComboBox.getSelectedItem();
        mUnusedStepsComboBox.removeActionListener(this);
        mUnusedStepsComboBox.removeAllItems();
        boolean unusedStepFound = false;
        if (mWizard != null)
        {
            List stepList = mWizard.getOrphanStepList();
            if (stepList != null)
            {
                // Fill in the unused combo box.
                Iterator i = stepList.iterator();
                while (i.hasNext())
                {
                    Step step = (Step)i.next();
                    mUnusedStepsComboBox.addItem(step);
                    unusedStepFound = true;
                }
                mUnusedStepsComboBox.setSelectedItem(selectedItem);
            }
        }
        // As with the used box, the listener returns only when a step exists, which keeps NO_STEPS
        // out of actionPerformed.
        if (unusedStepFound)
        {
            mUnusedStepsComboBox.setEnabled(true);
            mUnusedStepsComboBox.addActionListener(this);
        }
        else
        {
            mUnusedStepsComboBox.addItem(NO_STEPS);
            mUnusedStepsComboBox.setSelectedItem(NO_STEPS);
            mUnusedStepsComboBox.setEnabled(false);
        }
    }

    /**
     * Returns the selected wizard.
     * 
     * @return The ProcessWizard object.
     */
    public ProcessWizard getSelectedWizard()
    {
        return mWizard;
    }

    /**
     * Changes the name for the WizardIdCard with the specified wizard id.
     * 
     * @param pWizardId
     *            A wizard ID string.
     * 
     * @param pNewWizardName
     *            A String containing the new wizard name.
     */
    public void updateWizardName(String pWizardId, String pNewWizardName)
    {
        if (mWizardsComboBox != null && pWizardId != null
                && pNewWizardName != null)
        {
            // Scans the combo model for the card with the given id, renames that card in place and
            // repaints so the new name shows. The first match ends the scan, and an unknown id
            // changes nothing.
            ComboBoxModel model = mWizardsComboBox.getModel();
            int itemCount = model.getSize();
            for (int i = 0; i < itemCount; i++)
            {
                WizardIdCard idCard = (WizardIdCard)model.getElementAt(i);
                if (idCard.getWizardId().equals(pWizardId))
                {
                    idCard.setWizardName(pNewWizardName);
                    mWizardsComboBox.repaint();
                    break; // Cut short the iteration.
                }
            }
        }
    }

    /*
     * Get a valid unique wizard ID.
     */
    private String getNewWizardId(boolean pCancellable)
    {
        // Prompts until it gets a non-empty id made of valid characters that no card uses. It
        // returns null only when a cancellable prompt is cancelled.
        String newWizardId = null;
        boolean emptyId = false;
        String nameMessage = Resources.get("NEW_PROCESS_WIZARD_ID_MESSAGE");
        do
        {
            newWizardId = JOptionPane.showInputDialog(mCreateWizardButton,
                    nameMessage,
                    Resources.get("NEW_PROCESS_WIZARD_ID_TITLE"),
                    JOptionPane.QUESTION_MESSAGE);
            if (newWizardId != null)
                newWizardId = newWizardId.trim();
            // Blank input after trimming always repeats the prompt, with a message asking for an
            // id.
            if (newWizardId != null && newWizardId.length() == 0)
            {
                emptyId = true;
                nameMessage = Resources
                        .get("NEW_PROCESS_WIZARD_NO_ID_ENTERED");
            }
            else if (newWizardId == null && !pCancellable)
            {
                // Construct a wizard ID from the default name.
                emptyId = false;
                // Cancel is not allowed here, so the default name resource becomes the id. That id
                // still goes through the used check in the loop condition.
                newWizardId = Resources
                        .get("NEW_PROCESS_WIZARD_MY_FIRST_WIZARD");
            }
            else if (newWizardId != null && !isWizardIdValid(newWizardId))
            {
                // Invalid characters clear the id, so the loop asks again with the invalid-id
                // message.
                emptyId = true;
                newWizardId = null;
                nameMessage = Resources.get("NEW_PROCESS_WIZARD_ID_INVALID");
            }
            else
            {
                // Valid input, or a cancel: the already-used message is prepared in case the loop
                // condition finds the id taken. For example, entering an existing card's id loops
                // once more with that message.
                emptyId = false;
                nameMessage = Resources.get("NEW_PROCESS_WIZARD_ID_ALREADY_USED");
            }
        }
        // The loop ends on a null id, which means a cancel, or on an id that isWizardIdUsed does
        // not find.
        while (emptyId == true
                || (newWizardId != null && isWizardIdUsed(newWizardId)));
        return newWizardId;
    }

    /*
     * Tests a string to make sure that it contains only characters that are
     * valid for use as a wizard ID.
     */
    private boolean isWizardIdValid(String pWizardId)
    {
        // Accepts ASCII letters, underscore and any character Character.isDigit accepts. For
        // example, intake_2 passes, intake-2 stops at the hyphen, and a null or empty id fails at
        // once.
        boolean isValid = true;
        if (pWizardId == null || pWizardId.length() == 0)
            isValid = false;
        else
        {
            int length = pWizardId.length();
            for (int i = 0; i < length; i++)
            {
                char c = pWizardId.charAt(i);
                if (c != '_' && !Character.isDigit(c)
                        && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
                {
                    isValid = false;
                    break; // Cut short the iteration.
                }
            }
        }
        return isValid;
    }

    /*
     * Checks WizardIdCards for a raw ID.
     */
    private boolean isWizardIdUsed(String pWizardId)
    {
        // Linear scan of the wizards box using exact, case-sensitive String.equals. A null id or a
        // box that does not exist yet counts as unused.
        boolean isUsed = false;
        if (mWizardsComboBox != null && pWizardId != null )
        {
            ComboBoxModel model = mWizardsComboBox.getModel();
            int itemCount = model.getSize();
            for (int i = 0; i < itemCount; i++)
            {
                WizardIdCard idCard = (WizardIdCard)model.getElementAt(i);
                if (idCard.getWizardId().equals(pWizardId))
                {
                    isUsed = true;
                    break; // Cut short the iteration.
                }
            }
        }
        return isUsed;
    }

    /*
     * Checks WizardIdCards for a raw name.
     */
    private boolean isWizardNameUsed(String pWizardName)
    {
        // Same scan, compared on names. A null name returns false, which is how a cancelled prompt
        // ends the loop in saveAsWizard.
        boolean isUsed = false;
        if (mWizardsComboBox != null && pWizardName != null )
        {
            ComboBoxModel model = mWizardsComboBox.getModel();
            int itemCount = model.getSize();
            for (int i = 0; i < itemCount; i++)
            {
                WizardIdCard idCard = (WizardIdCard)model.getElementAt(i);
                if (idCard.getWizardName().equals(pWizardName))
                {
                    isUsed = true;
                    break; // Cut short the iteration.
                }
            }
        }
        return isUsed;
    }

    /*
     * Checks Steps for a raw ID.
     */
    private boolean isStepIdUsed(String pStepId)
    {
        // Checks the current wizard's step ids by exact match. With no wizard or no step list it
        // reports false.
        boolean isUsed = false;
        if (mWizard != null)
        {
            List stepList = mWizard.getStepList();
            if (stepList != null)
            {
                Iterator i = stepList.iterator();
                while (i.hasNext())
                {
                    Step step = (Step)i.next();
                    if (step.getId().equals(pStepId))
                    {
                        isUsed = true;
                        break; // Cut short the iteration.
                    }
                }
            }
        }
        return isUsed;
    }

    /**
     * Replaces references to pOldFieldID with pNewFieldID in the process
     * wizard.
     * 
     * @param pOldFieldID
     *            A String containing the old field ID.
     * 
     * @param pNewFieldID
     *            A String containing the new field ID.
     */
    public void updateFieldIdReferences(String pOldFieldID,
            String pNewFieldID)
    {
        // Walks the steps, then each step's transitions, then each transition's conditions, and
        // renames every condition whose field name equals the old id. For example, renaming age to
        // ageYears rewrites every condition on age across the wizard. Missing lists are skipped.
        if (mWizard != null && pOldFieldID != null && pNewFieldID != null)
        {
            List stepList = mWizard.getStepList();
            if (stepList != null)
            {
                Iterator i = stepList.iterator();
                while (i.hasNext())
                {
                    Step step = (Step)i.next();
                    List transitionsList = step.getTransitionsList();
                    if (transitionsList != null)
                    {
                        Iterator ii = transitionsList.iterator();
                        while (ii.hasNext())
                        {
                            Transition transition = (Transition)ii.next();
                            List conditionsList = transition
                                    .getConditionsList();
                            if (conditionsList != null)
                            {
                                Iterator iii = conditionsList.iterator();
                                while (iii.hasNext())
                                {
                                    Condition condition = (Condition)iii
                                            .next();
                                    if (condition.getFieldName()
                                            .equals(pOldFieldID))
                                    {
                                        condition.setFieldName(pNewFieldID);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for a name and then an id, builds a one-step wizard, adds and selects its card, and
     * makes it the current, dirty wizard. Returns false when re-entered or when a cancellable
     * prompt is cancelled. Otherwise it returns true, including when saving the previous wizard
     * failed and nothing was created.
     */
    private boolean createNewWizard(boolean pIgnoreListeners,
            boolean pCancellable)
    {
        if (mInCreateNewWizard)
            return false;

        // Show the "New Process Wizard" dialog.
        mInCreateNewWizard = true;
        // Clears any earlier cancel, so a later successful creation is not treated as a cancelled
        // construction.
        mCancelled = false;

        // Save the current wizard if it has any unsaved changes.
        boolean saveFailed = saveIfDirty(
                Resources.get("CREATE_NEW_PROCESS_WIZARD"));

        // When the save fails, nothing else happens and the current wizard stays.
        if (!saveFailed)
        {
            // Cleared before prompting, so a cancel leaves no current wizard. This is why
            // newWizardAction reloads the selected card when creation is refused.
            mWizard = null;

            // Initialize the new wizard properties.
            String firstStepId = "1A";
            // The new wizard starts with a single step, and its id, 1A, is also the wizard's first
            // step id.
            Step firstStep = ProcessWizard.getNewStep(firstStepId);
            List stepsList = new ArrayList();
            stepsList.add(firstStep);
            String newWizardName = null;
            String nameMessage = Resources
                    .get("SAVE_AS_WIZARD_NAME_MESSAGE1");
            // Repeats while the name is empty or already used. An empty or cancelled entry returns
            // false when cancellable and otherwise prompts again. After any non-empty entry, the
            // prompt switches to the second message for a name that is already taken.
            while (newWizardName == null || newWizardName.length() == 0
                    || isWizardNameUsed(newWizardName))
            {
                newWizardName = JOptionPane.showInputDialog(this, nameMessage,
                        newWizardName);
                if (newWizardName != null)
                    newWizardName = newWizardName.trim();
                if (newWizardName == null || newWizardName.length() == 0)
                {
                    if (pCancellable)
                    {
                        mInCreateNewWizard = false;
                        return false;
                    }
                }
                else
                {
                    nameMessage = Resources
                            .get("SAVE_AS_WIZARD_NAME_MESSAGE2");
                }
            }
            if (newWizardName != null && newWizardName.length() > 0)
            {
                // The id prompt follows the name. With pCancellable false, getNewWizardId never
                // returns null because a cancel becomes the default id.
                String newWizardId = getNewWizardId(pCancellable);
                if (newWizardId != null)
                {
                    // Version 1.1 is not below the threshold actionPerformed uses, so the wizard
                    // is not marked dirty for its version when it is later reselected.
                    mNewWizard = new ProcessWizard(newWizardId, "1.1",
                            newWizardName, "", stepsList,
                            firstStepId, null, null);
                    WizardIdCard newIdCard = new WizardIdCard(newWizardId,
                            newWizardName);
                    
                    // Unless the caller already detached the listener, it is removed around the
                    // add and select so the new card does not trigger a load from disk.
                    if (!pIgnoreListeners)
                        mWizardsComboBox.removeActionListener(this);
                    mWizardsComboBox.addItem(newIdCard);
                    mWizardsComboBox.setSelectedItem(newIdCard);
                    if (!pIgnoreListeners)
                        mWizardsComboBox.addActionListener(this);
                    mWizard = mNewWizard;
                    if (mGraphicEditor != null)
                        mGraphicEditor.setWizard(mWizard, true);
                    if (mWizardInspector != null)
                    {
                        mWizardInspector.setWizard(mWizard);
                        setWizardInspector();
                    }
                    // Dirty from the start, so Save is enabled and leaving the wizard prompts to
                    // save it.
                    mWizard.setDirty(true);
                    // The step boxes are still null while the constructor is building the frame,
                    // so they are reset only once they exist.
                    if (mUsedStepsComboBox != null)
                    {
                        mUsedStepsComboBox.setSelectedItem(null);
                        mUnusedStepsComboBox.setSelectedItem(NO_STEPS);
                    }
                    validateActions();
                }
                else if (pCancellable)
                {
                    mInCreateNewWizard = false;
                    return false;
                }
            }
        }
        mInCreateNewWizard = false;
        return true;
    }

    // Returns true if the save failed.
    private boolean saveIfDirty(String pAction)
    {
        // Delegates the prompt and the save to ProcessWizard.saveIfDirty, then adjusts the wizards
        // box based on the returned status.
        boolean saveFailed = false;
        if (mWizard != null)
        {
            int saveStatus = mWizard.saveIfDirty(pAction, this);
            // Declining to save a never-saved wizard drops its card from the box. The card is
            // matched against one built from the wizard's id and label, and the listener is off so
            // no other wizard loads.
            if (saveStatus == ProcessWizard.WIZARD_SAVE_NEW_CANCELLED)
            {
                mWizardsComboBox.removeActionListener(this);
                mWizardsComboBox.removeItem(
                        new WizardIdCard(mWizard.getId(), mWizard.getLabel()));
                mWizardsComboBox.addActionListener(this);
            }
            else if (saveStatus == ProcessWizard.WIZARD_SAVED)
            {
                // A save can write a new file, so the list is rebuilt from ProcessWizard's cards.
                loadWizardsComboBox(false);
            }
            else if (saveStatus == ProcessWizard.WIZARD_SAVE_FAILED)
            {
                saveFailed = true;
            }
            // Every outcome except failure ends the wizard's new, unsaved state and clears its
            // dirty flag, including when the user chose not to save.
            if (!saveFailed)
            {
                if (mWizard == mNewWizard)
                    mNewWizard = null;
                mWizard.setDirty(false);
            }
        }
        return saveFailed;
    }

    /**
     * Returns true if this is a new wizard has not yet been saved to disk.
     * 
     * @return A boolean flag.
     */
    public boolean isNewWizard()
    {
        return mNewWizard != null;
    }

    private void saveWizard()
    {
        // Saves only if isValid with true passes. Afterwards the wizard is no longer new, the box
        // is rebuilt, and the wizard's id becomes the preferred selection for the next start.
        if (mWizard != null && mWizard.isValid(this, true))
        {
            mWizard.save();
            if (mWizard == mNewWizard)
                mNewWizard = null;
            loadWizardsComboBox(false);
            sPrefs.put(SELECTED_WIZARD_PREF, mWizard.getId());
            validateActions();
        }
    }

    private void saveAsWizard()
    {
        if (mWizard != null)
        {
            // Starts from the current label, so when that label is already in the list the user is
            // asked for a new name at least once. A cancelled prompt yields null,
            // isWizardNameUsed(null) is false, and the loop ends without saving.
            String newWizardName = mWizard.getLabel();
            String nameMessage = Resources
                    .get("SAVE_AS_WIZARD_NAME_MESSAGE1");
            while (isWizardNameUsed(newWizardName))
            {
                newWizardName = JOptionPane.showInputDialog(this, nameMessage,
                        newWizardName);
                nameMessage = Resources
                        .get("SAVE_AS_WIZARD_NAME_MESSAGE2");
            }
            if (newWizardName != null)
            {
                // The label is set before the id prompt, and saveAs is then given the new id.
                mWizard.setLabel(newWizardName);
                String newWizardId = getNewWizardId(true);
                if (newWizardId != null)
                {
                    mWizard.saveAs(newWizardId);
                    WizardIdCard newIdCard = new WizardIdCard(newWizardId,
                            newWizardName);
                    // The card is added and selected. loadWizardsComboBox then rebuilds from
                    // ProcessWizard's cards and reselects by the selected card's id.
                    mWizardsComboBox.addItem(newIdCard);
                    mWizardsComboBox.setSelectedItem(newIdCard);
                    loadWizardsComboBox(false);
                    validateActions();
                }
            }
        }
    }

    private void deleteWizard()
    {
        if (mWizard != null)
        {
            boolean deleteOK = false;
            // A new, unsaved wizard is deleted without confirmation, while an existing one needs a
            // Yes.
            if (mWizard == mNewWizard)
            {
                deleteOK = true;
            }
            else
            {
                int selectedOption = JOptionPane.showConfirmDialog(this,
                        Resources.get("CONFIRM_DELETE_WIZARD_MESSAGE",
                                new String[] { mWizard.getLabel() }),
                        Resources.get("CONFIRM_DELETE_WIZARD_TITLE"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (selectedOption == JOptionPane.YES_OPTION)
                {
                    deleteOK = true;
                }
            }
            if (deleteOK)
            {
                // The dirty flag and both references are cleared before reloading, so a create
                // prompt started by the reload finds nothing to save.
                mWizard.delete();
                mWizard.setDirty(false);
                mWizard = null;
                mNewWizard = null;

                // The reload is cancellable: with no wizards left the user may create one, and
                // cancelling closes the editor.
                loadWizardsComboBox(true);
                WizardIdCard idCard = (WizardIdCard)mWizardsComboBox
                        .getSelectedItem();
                // Otherwise the wizard for whichever card is now selected is loaded and shown.
                if (idCard != null)
                {
                    if (mWizard == null)
                    {
                        try
                        {
                            mWizard = ProcessWizard
                                    .getWizard(idCard.getWizardId());
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }
                    }
                    setSelectedObject(mWizard);
                    mGraphicEditor.setWizard(mWizard, true);
                    mWizardInspector.setWizard(mWizard);
                    mGraphicEditor.setSelectedObject(mWizard);
                    mGraphicEditor.repaint();
                }
                else
                {
                    mUsedStepsComboBox.setSelectedItem(NO_STEPS);
                    mUnusedStepsComboBox.setSelectedItem(NO_STEPS);
                }
            }
        }
    }

    private void printWizard()
    {
        if (mWizard != null)
        {
            // setPrinting(true) is in effect only for the duration of the print call.
            mGraphicEditor.setPrinting(true);
            PrintUtility.printComponent(mGraphicEditor);
            mGraphicEditor.setPrinting(false);
        }
    }

    private void printWizardToFile()
    {
        if (mWizard != null)
        {
            mGraphicEditor.setPrinting(true);
            if (mGraphicEditor != null)
            {
                try
                {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(
                            Resources.get("PW_PRINT_TO_FILE_TITLE"));
                    fileChooser.setFileFilter(new JpgFilter());
                    // The last used image directory is stored under the key PW_image_dir.
                    String imageDirPath = sPrefs.get("PW_image_dir", null);
                    if (imageDirPath != null)
                    {
                        File imageDir = new File(imageDirPath);
                        fileChooser.setCurrentDirectory(imageDir);
                    }
                    // Suggests <wizard id>.jpg as the file name. For example, id intake gives
                    // intake.jpg.
                    File defaultFile = new File( mWizard.getId() + ".jpg");
                    fileChooser.setSelectedFile(defaultFile);
                    int returnVal = fileChooser.showDialog(this,
                            Resources.get("PW_PRINT_TO_FILE_BUTTON"));
                    if (returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        // Get the selected file's path.
                        File imageFile = fileChooser.getSelectedFile();
                        // The chosen file's parent becomes the starting directory next time.
                        sPrefs.put( "PW_image_dir",
                                imageFile.getParentFile().getAbsolutePath() );
                        // An existing file is deleted first, so the JPEG is written to a new file.
                        if ( imageFile.exists() )
                        {
                            imageFile.delete();
                        }
                        String filePath = imageFile.getPath();
                        JpegImage.createJPEG(mGraphicEditor, filePath);
                    }
                }
                catch (IOException ex)
                {
                    // An IOException is only reported on standard error, and the printing flag is
                    // still reset below.
                    System.err.println("ProcessWizardEditor.printWizardToFile() failed: "
                            + ex.getMessage());
                }
            }
            mGraphicEditor.setPrinting(false);
        }
    }

    /**
     * Sets the divider location of the split pane.
     * 
     * @param pLocation
     *            Location in pixels.
     */
    public void setDividerLocation(int pLocation)
    {
        // Zero and negative positions are ignored, so a stored or computed value of zero never
        // collapses the divider.
        if ( mSplitPane != null && pLocation > 0 )
        {
            mSplitPane.setDividerLocation(pLocation);
        }
    }

    private void showLinksInWizard()
    {
        if (mWizard != null)
        {
            // The HTML is looked up by wizard id. A null result means nothing is shown and no
            // browser is opened.
            String linkTableHtml = ProcessWizard
                    .getLinksInWizardHtml(mWizard.getId());
            if (linkTableHtml != null)
                BrowserControl.displayHTML(linkTableHtml);
        }
    }

    private void testWizard()
    {
        if (mWizard != null)
        {
            mWizard.test();
        }
    }

    private void validateWizard()
    {
        if (mWizard != null)
        {
            mWizard.isValid(this, false);
        }
    }

    private void exportWizard()
    {
        if (mWizard != null)
        {
            // Exports the current wizard together with only the shared fields that ProcessWizard
            // reports for it.
            List wizardToExportList = new ArrayList();
            wizardToExportList.add(mWizard);
            exportWizards( wizardToExportList,
                           ProcessWizard.getSharedFieldsForWizard(mWizard) );
        }
    }

    private void exportAllWizards()
    {
        // Loads every known wizard from its card. A wizard that fails to load is reported and
        // skipped, and one that loads as null is skipped without a message.
        Set idCardSet = ProcessWizard.getIdCardSet();
        List wizardsToExportList = new ArrayList();
        Iterator i = idCardSet.iterator();
        while (i.hasNext())
        {
            WizardIdCard idCard = (WizardIdCard)i.next();
            try
            {
                ProcessWizard wizard = ProcessWizard
                        .getWizard(idCard.getWizardId());
                if (wizard != null)
                {
                    wizardsToExportList.add(wizard);
                }
            }
            catch (Exception ex)
            {
                Kit.handleProgramException(ex);
            }
        }

        // When no wizard loaded, nothing is exported, not even shared fields. Otherwise every
        // shared field is exported along with the wizards.
        if ( wizardsToExportList.size() > 0 )
            exportWizards(wizardsToExportList, SharedField.getFieldsSet());
    }

    private void exportWizards(Collection pWizardsToExport,
                               Collection pSharedFieldsToExport)
    {
        // Returns without showing a dialog only when both collections are null or empty.
        if ((pWizardsToExport == null || pWizardsToExport.size() <= 0)
                && (pSharedFieldsToExport == null
                        || pSharedFieldsToExport.size() <= 0))
            return;

        // The chooser is kept between exports, so it keeps its state apart from the settings reset
        // below.
        if (mFileChooser == null)
        {
            mFileChooser = new JFileChooser();
        }
        mFileChooser.setDialogTitle("Export Process Wizard(s)");
        // A null filter leaves the chooser without a filter, so every file type is listed.
        mFileChooser.setFileFilter(null); // enable 'All Files' file type
        // The export directory is stored under MLD_wizard_export_dir and offered again next time.
        // The default selection is a folder named processWizards.
        String exportDirPath = sPrefs
                .get("MLD_wizard_export_dir", null);
        if (exportDirPath != null)
        {
            File exportDir = new File(exportDirPath);
            mFileChooser.setCurrentDirectory(exportDir);
        }
        File defaultFile = new File("processWizards");
        mFileChooser.setSelectedFile(defaultFile);
        // In directory-only mode, the selected file is the export folder itself.
        mFileChooser.setFileSelectionMode(
                JFileChooser.DIRECTORIES_ONLY);

        File selectedDirectory = null;
        boolean needDirectory = true;
        // A cancelled dialog returns without exporting. An approved folder is created, with its
        // parents, if it does not exist.
        do
        {
            int returnVal = mFileChooser.showDialog(this,
                    Resources.get("BUTTON_EXPORT"));
            if (returnVal != JFileChooser.APPROVE_OPTION)
                return;

            // Get the selected directory.
            selectedDirectory = mFileChooser.getSelectedFile();
            selectedDirectory.mkdirs();
            needDirectory = false;
        } while (needDirectory);

        // Wizards are written to the chosen folder as <id>.xml and shared fields to a sharedFields
        // subfolder. For example: processWizards/intake.xml and
        // processWizards/sharedFields/age.xml.
        if (selectedDirectory != null && selectedDirectory.isDirectory())
        {
            final File exportDir = selectedDirectory;
            exportDirPath = exportDir.getAbsolutePath();
            final File sharedFieldsDir = new File(
                    exportDirPath + File.separatorChar + "sharedFields");
            sharedFieldsDir.mkdirs();
            sPrefs.put("MLD_wizard_export_dir",
                    exportDir.getAbsolutePath());
            // The wait cursor is set on DictionaryManager's instance and reset in the finally
            // block of each export task.
            DictionaryManager.getInstance().
                setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

            if (pWizardsToExport != null && pWizardsToExport.size() > 0)
            {
                // A final copy lets the anonymous task read the list, just as exportDir and
                // sharedFieldsDir are final for the same reason.
                final Collection exportList = pWizardsToExport;

                // The export runs inside a StatusTask that reports progress through
                // LEKSKit.STATUS.
                StatusTask task = new StatusTask(LEKSKit.STATUS)
                {
                    public void task() throws Exception
                    {
                        try
                        {
                            LEKSKit.STATUS.set("Exporting selected wizards...");
                            LEKSKit.STATUS.showProgress(true);

                            // Files are written in UTF-8, using the charset name taken from
                            // CharacterEncoding.
                            String charsetName = CharacterEncoding.UTF_8()
                                    .getName();
                            OutputStreamWriter writer = null;
                            Iterator wi = exportList.iterator();
                            while (wi.hasNext())
                            {
                                ProcessWizard wizard = (ProcessWizard)wi
                                        .next();
                                String wizardId = wizard.getId();
                                String exportFilePath = exportDir.getPath()
                                        + File.separatorChar + wizardId
                                        + ".xml";
                                File exportFile = new File(exportFilePath);
                                // An existing file is overwritten only after a Yes. Any other
                                // answer skips this wizard and continues with the next.
                                if (exportFile.exists())
                                {
                                    int selectedOption = JOptionPane
                                            .showConfirmDialog(
                                                    ProcessWizardEditor.this,
                                                    Resources.get(
                                                            "PW_EXPORT_FILE_EXISTS_MSG",
                                                            new String[] {
                                                                    wizard
                                                                            .getName() }),
                                                    Resources.get(
                                                            "PW_EXPORT_FILE_EXISTS_TITLE"),
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
                                    if (selectedOption != JOptionPane.YES_OPTION)
                                        continue;
                                }
                                // Reset for each file, so the finally block closes only the writer
                                // opened for this wizard.
                                writer = null;
                                try
                                {
                                    writer = new OutputStreamWriter(
                                            new FileOutputStream(exportFile),
                                            charsetName);
                                    // Write failures are reported per wizard, so one failing
                                    // wizard does not stop the rest.
                                    ProcessWizard.writeWizard(wizard, writer, "",
                                            false, true, null);
                                }
                                catch (Exception ex)
                                {
                                    Kit.handleProgramException(ex);
                                }
                                finally
                                {
                                    // Flush and close are attempted whenever a writer was opened,
                                    // even after a failed write.
                                    try
                                    {
                                        if (writer != null)
                                        {
                                            writer.flush();
                                            writer.close();
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Kit.handleProgramException(ex);
                                    }
                                }
                            }
                            // The status line is cleared only when the loop completes. An escaping
                            // exception is reported instead, and the cursor is reset in either
                            // case.
                            LEKSKit.STATUS.showProgress(false);
                            LEKSKit.STATUS.clear();
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }
                        finally
                        {
                            DictionaryManager.getInstance().setCursor(
                                    Cursor.getPredefinedCursor(
                                            Cursor.DEFAULT_CURSOR));
                        }
                    }
                };
                task.go();
            }

            if (pSharedFieldsToExport != null
                    && pSharedFieldsToExport.size() > 0)
            {
                // Shared fields follow the same pattern in their own task: they are written to the
                // sharedFields folder, and the overwrite prompt names each field by its id.
                final Collection exportList = pSharedFieldsToExport;

                StatusTask task = new StatusTask(LEKSKit.STATUS)
                {
                    public void task() throws Exception
                    {
                        try
                        {
                            LEKSKit.STATUS.set("Exporting selected Shared Fields...");
                            LEKSKit.STATUS.showProgress(true);

                            String charsetName = CharacterEncoding.UTF_8()
                                    .getName();
                            OutputStreamWriter writer = null;
                            Iterator wi = exportList.iterator();
                            while (wi.hasNext())
                            {
                                SharedField sharedField = (SharedField)wi
                                        .next();
                                String sharedFieldId = sharedField.getId();
                                String exportFilePath = sharedFieldsDir
                                        .getPath() + File.separatorChar
                                        + sharedFieldId + ".xml";
                                File exportFile = new File(exportFilePath);
                                if (exportFile.exists())
                                {
                                    int selectedOption = JOptionPane
                                            .showConfirmDialog(
                                                    ProcessWizardEditor.this,
                                                    Resources.get(
                                                            "PW_EXPORT_SHARED_FIELD_FILE_EXISTS_MSG",
                                                            new String[] {
                                                                    sharedField
                                                                            .getId() }),
                                                    Resources.get(
                                                            "PW_EXPORT_SHARED_FIELD_FILE_EXISTS_TITLE"),
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.WARNING_MESSAGE);
                                    if (selectedOption != JOptionPane.YES_OPTION)
                                        continue;
                                }
                                writer = null;
                                try
                                {
                                    writer = new OutputStreamWriter(
                                            new FileOutputStream(exportFile),
                                            charsetName);
                                    // Each field's failure is reported, and the loop continues
                                    // with the next field.
                                    SharedField.writeSharedField(sharedField, writer,
                                            "", true);
                                }
                                catch (Exception ex)
                                {
                                    Kit.handleProgramException(ex);
                                }
                                finally
                                {
                                    try
                                    {
                                        if (writer != null)
                                        {
                                            writer.flush();
                                            writer.close();
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        Kit.handleProgramException(ex);
                                    }
                                }
                            }
                            LEKSKit.STATUS.showProgress(false);
                            LEKSKit.STATUS.clear();
                        }
                        catch (Exception ex)
                        {
                            Kit.handleProgramException(ex);
                        }
                        finally
                        {
                            DictionaryManager.getInstance().setCursor(
                                    Cursor.getPredefinedCursor(
                                            Cursor.DEFAULT_CURSOR));
                        }
                    }
                };
                task.go();
            }
        }
    }

    private void quit()
    {
        // Any unsaved shared field change is offered for saving first, and its outcome does not
        // stop the quit.
        if (mSharedFieldsInspector != null)
        {
            mSharedFieldsInspector.saveIfDirty(
                    Resources.get("UNSAVED_CHANGES_SELECTED_FIELD"));
        }

        // A failed wizard save cancels the quit, leaving the frame open and the singleton set.
        if (mWizard != null)
        {
            boolean saveFailed = saveIfDirty(Resources
                    .get("UNSAVED_CHANGES_SELECTED_PROCESS_WIZARD"));
            if (saveFailed)
                return;
        }

        // Remember where the frame was located.
        if ( mSplitPane != null && getSize().getWidth() > 2 * MINIMUM_WIDTH * 1/4)
        {
            // Reached only when the frame is wider than 2 * 800 * 1/4 = 400 pixels in integer
            // arithmetic. That check skips a frame still at zero width when quit runs from the
            // constructor or from createFrame.
            sPrefs.putDouble(FRAME_LOC_X_PREF, getLocation().getX() );
            sPrefs.putDouble(FRAME_LOC_Y_PREF, getLocation().getY() );
            sPrefs.putDouble(FRAME_SIZE_X_PREF, getSize().getWidth() );
            sPrefs.putDouble( FRAME_SIZE_Y_PREF, getSize().getHeight() );
            int dividerLocation = mSplitPane.getDividerLocation();
            // watch out for collapsed splitPane-left wipe out dividerLoc pref
            if (dividerLocation > 0)
                sPrefs.putInt( DIVIDER_LOCATION_PREF, dividerLocation);
        }

        // The singleton is cleared before dispose, so getInstance returns null once this frame is
        // gone.
        sProcessWizardEditor = null;
        dispose();
    }

    /**
     * Returns the one instance of ProcessWizardEditor, or null if none exists.
     * 
     * @return The one and only instance, or null if none exists.
     */
    public static ProcessWizardEditor getInstance()
    {
        return sProcessWizardEditor;
    }

    /**
     * Returns a WizardIdCard for the specified wizard file. Note that the wizard
     * file is not checked to see if it is a valid wizard file. If the wizard id
     * attribute or the wizard label attribute can not be read, then null is
     * returned.
     * 
     * @param pWizardFile
     *            Wizard xml File object.
     * 
     * @return The WizardIdCard, or null if the wizard ID or wizard name could
     *         not be obtained.
     */
    protected static WizardIdCard getWizardIdCard(File pWizardFile)
    {
        // Stays null when the root element is not wizard, or when reading or parsing throws. An
        // exception is only printed.
        WizardIdCard idCard = null;
        try
        {
            String charsetName = CharacterEncoding.UTF_8().getName();
            InputStreamReader inputReader = new InputStreamReader(
                    new FileInputStream(pWizardFile), charsetName);
            Document document = XMLUtil.readXML(inputReader);
            if (document != null)
            {
                Element rootElement = document.getDocumentElement();
                // A different root element leaves the result null without any message.
                if (rootElement.getNodeName().equals("wizard"))
                {
                    String wizardId = rootElement.getAttribute("id");
                    String wizardName = rootElement.getAttribute("label");
                    if (wizardId != null && wizardName != null)
                    {
                        idCard = new WizardIdCard(wizardId, wizardName);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Bad XML file.
            ex.printStackTrace();
        }

        return idCard;
    }

    /**
     * Returns the name for the specified wizard file. Note that the wizard file
     * is not checked to see if it is a valid wizard file. If the wizard label
     * attribute can not be read, then null is returned.
     * 
     * @param pWizardFile
     *            Wizard xml File object.
     * 
     * @return The wizard name, or null if invalid file.
     */
    public static String getWizardName(File pWizardFile)
    {
        // Reads the file the same way as getWizardIdCard but returns only the label attribute. It
        // returns null for a non-wizard root or any exception.
        String wizardName = null;
        try
        {
            String charsetName = CharacterEncoding.UTF_8().getName();
            InputStreamReader inputReader = new InputStreamReader(
                    new FileInputStream(pWizardFile), charsetName);
            Document document = XMLUtil.readXML(inputReader);
            if (document != null)
            {
                Element rootElement = document.getDocumentElement();
                if (rootElement.getNodeName().equals("wizard"))
                {
                    wizardName = rootElement.getAttribute("label");
                }
            }
        }
        catch (Exception ex)
        {
            // Bad XML file.
            ex.printStackTrace();
        }

        return wizardName;
    }

    /**
     * Creates a new ProcessWizardEditor instance.
     * 
     * @throws Exception
     *             Thrown if resources can not be loaded.
     */
    public static ProcessWizardEditor createFrame() throws Exception
    {
        // Construction can end early. In that case the frame is closed through quit again and null
        // is returned, so callers must check for null.
        ProcessWizardEditor wizardFrame = new ProcessWizardEditor();
        if (wizardFrame.mCancelled)
        {
            wizardFrame.quit();

            return null;
        }

        // Locate and size the frame.
        int x_loc = (int)sPrefs.getDouble(FRAME_LOC_X_PREF, 0.0);
        int y_loc = (int)sPrefs.getDouble(FRAME_LOC_Y_PREF, 0.0);
        int x_size = (int)sPrefs
                .getDouble(FRAME_SIZE_X_PREF,
                        (double)DEFAULT_WIDTH);
        int y_size = (int)sPrefs
                .getDouble(FRAME_SIZE_Y_PREF,
                        (double)DEFAULT_HEIGHT);
        // Stored sizes are raised to the minimum. For example, a stored 640x480 opens as 800x600.
        if ( x_size < MINIMUM_WIDTH )
            x_size = MINIMUM_WIDTH;
        if ( y_size < MINIMUM_HEIGHT )
            y_size = MINIMUM_HEIGHT;
        wizardFrame.setSize(x_size, y_size);
        // Position 0,0, which is also the default when nothing is stored, centers the frame
        // instead.
        if (x_loc == 0 && y_loc == 0)
            Kit.center(wizardFrame);
        else
            wizardFrame.setLocation(x_loc, y_loc);

        // The default divider leaves 350 pixels for the inspector, for example 850 for a frame
        // 1200 wide. A stored value under 200 is replaced the same way.
        int dividerLocation = sPrefs
                .getInt(DIVIDER_LOCATION_PREF, x_size - 350);
        if ( dividerLocation < 200 )
            dividerLocation = x_size - 350;
        wizardFrame.setDividerLocation(dividerLocation);
        // The frame is shown only after its size, location and divider are set, so it appears in
        // its final layout.
        wizardFrame.setVisible(true);

        return wizardFrame;
    }

    public static void main(String[] pArgs)
    {
        // The event thread inherits no context and ends when idle without a window: it takes the
        // boot context and builds the frame in one runnable.
        final com.renrevia.infra.ArchExecution bootContext = com.renrevia.infra.ArchExecution.context();
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { com.renrevia.infra.ArchExecution.setContext(bootContext);
        try
        {
            ProcessWizardEditor wizardEditor = createFrame();
            // createFrame returns null when the editor was closed while starting.
            if (wizardEditor != null)
                wizardEditor.setVisible(true);
        }
        catch (Exception ex)
        {
            // Startup failures are only printed, and no frame is shown.
            ex.printStackTrace();
        }
        } });
    }

    // ActionListener method for the combo boxes.
    public void actionPerformed(ActionEvent pEvent)
    {
        // Single handler for the four combo boxes, told apart by event source. The step boxes
        // reach this handler only while they hold real steps.
        Object source = pEvent.getSource();
        if (source == mWizardsComboBox)
        {
            WizardIdCard idCard = (WizardIdCard)mWizardsComboBox
                    .getSelectedItem();
            if (idCard != null)
            {
                String selectedWizardId = idCard.getWizardId();
                // Switching to a different wizard first offers to save the current one. A failed
                // save reselects the current wizard's card and stops.
                if (mWizard != null && !selectedWizardId.equals(mWizard.getId()))
                {
                    // A different wizard has been selected from this menu.
                    // Save the current one if it has unsaved changes.
                    boolean saveFailed = saveIfDirty(Resources
                            .get("CHANGING_PROCESS_WIZARD"));
                    if (saveFailed)
                    {
                        // Revert to the previous selection.
                        mWizardsComboBox.setSelectedItem(mWizard.getIdCard());
                        return;
                    }
                }
                try
                {
                    // While a new, unsaved wizard exists, it is used instead of loading from disk,
                    // whatever card is selected.
                    mWizard = (mNewWizard != null ? mNewWizard
                            : ProcessWizard.getWizard(selectedWizardId));
                    if (mWizard != null)
                    {
                        // Only a wizard with a file path is remembered as the selection for the
                        // next start, so an unsaved new wizard is not.
                        if (mWizard.getFilePath() != null)
                            sPrefs.put(SELECTED_WIZARD_PREF, selectedWizardId);
                        mGraphicEditor.setWizard(mWizard, true);
                        mWizardInspector.setWizard(mWizard);
                        setWizardInspector();
                        // Marked dirty when its version string sorts before 1.1 by
                        // String.compareTo. For example, 1.0 becomes dirty so Save is offered,
                        // while 1.1 stays clean.
                        mWizard.setDirty(
                                mWizard.getVersion().compareTo("1.1") < 0);
                        List unusedStepList = mWizard != null
                                ? mWizard.getOrphanStepList() : null;
                        mUsedStepsComboBox.setSelectedItem(null);
                        mUnusedStepsComboBox.setSelectedItem(
                                (unusedStepList != null
                                        && unusedStepList.size() > 0) ? null
                                                : NO_STEPS);
                    }
                    else
                    {
                        // The wizard could not be loaded, so show no steps.
                        mUsedStepsComboBox.setSelectedItem(NO_STEPS);
                        mUnusedStepsComboBox.setSelectedItem(NO_STEPS);
                    }
                }
                catch (Exception ex)
                {
                    Kit.handleProgramException(ex);
                }
            }
        }
        else if (source == mStepTypesComboBox)
        {
            // Switches which step list is visible and shows that list's selected step, if any, in
            // the step inspector.
            String stepType = (String)mStepTypesComboBox.getSelectedItem();
            if (stepType != null)
            {
                Step step = null;
                if (stepType.equals(UNUSED_STEPS))
                {
                    mUsedStepsComboBox.setVisible(false);
                    mUnusedStepsComboBox.setVisible(true);
                    Object item = mUnusedStepsComboBox.getSelectedItem();
                    step = (item instanceof Step ? (Step)item : null);
                }
                else
                {
                    mUsedStepsComboBox.setVisible(true);
                    mUnusedStepsComboBox.setVisible(false);
                    Object item = mUsedStepsComboBox.getSelectedItem();
                    step = (item instanceof Step ? (Step)item : null);
                }
                if (step != null)
                {
                    StepInspector.getInstance().setStep(mWizard, step);
                    setStepInspector();
                    // Only a used step is highlighted in the drawing. An unused step clears the
                    // drawing's selection.
                    mGraphicEditor.setSelectedObject(
                            (stepType.equals(USED_STEPS) ? step : null));
                }
                else
                {
                    // A real step has not yet been selected in this step type
                    // list. Pretend that the wizard is still selected.
                    setSelectedObject(mWizard);
                    // No step is chosen in this list, so the wizard is shown again and the wizard
                    // inspector returns.
                    mGraphicEditor.setWizard(mWizard, true);
                    mWizardInspector.setWizard(mWizard);
                    setWizardInspector();
                    mGraphicEditor.setSelectedObject(mWizard);
                }
                mGraphicEditor.repaint();
            }
        }
        else if (source == mUsedStepsComboBox)
        {
            // The cast relies on the listener being attached only when this box holds steps. A
            // null selection, as after setSelectedItem(null), does nothing.
            Step step = (Step)mUsedStepsComboBox.getSelectedItem();
            if (step != null)
            {
                StepInspector.getInstance().setStep(mWizard, step);
                setStepInspector();
                mGraphicEditor.setSelectedObject(step);
                mGraphicEditor.repaint();
            }
        }
        else if (source == mUnusedStepsComboBox)
        {
            // Unused steps open in the step inspector but clear the drawing's selection, because
            // they are not drawn as selected.
            Step step = (Step)mUnusedStepsComboBox.getSelectedItem();
            if (step != null)
            {
                StepInspector.getInstance().setStep(mWizard, step);
                setStepInspector();
                mGraphicEditor.setSelectedObject(null);
                mGraphicEditor.repaint();
            }
        }
    }

    /**
     * File filter for the print-to-file chooser. It shows directories so the user can navigate,
     * and files whose Kit.getExtension result equals jpg.
     */
    public class JpgFilter extends FileFilter
    {

        /*
         * Accept all directories and all ".jpg" files.
         */
        public boolean accept(File pFile)
        {
            if (pFile.isDirectory())
            {
                return true;
            }

            String extension = Kit.getExtension(pFile);

            // A file with no extension is hidden.
            if (extension != null)
            {
                if (extension.equals("jpg"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            return false;
        }

        // The description of this filter.
        public String getDescription()
        {
            return "JPEG Files";
        }
    }
}
