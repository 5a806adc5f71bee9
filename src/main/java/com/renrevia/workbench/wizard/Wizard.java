package com.renrevia.workbench.wizard;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.ThreadTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ProgressPanel;
import com.renrevia.workbench.gui.WorkbenchHelpBroker;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.highlight.IMLEditorKit;
import com.renrevia.workbench.language.highlight.SQLEditorKit;
import com.renrevia.workbench.language.highlight.VILEditorKit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Content Workbench Wizard (CWB) frame.
 * <p>
 * @see     ThreadTask
 * @see     CWBTreePanel
 * @see     CWBTreeNode
 */

public class Wizard extends JFrame
{
    //
    // CONSTANTS
    //
    // The maximum allowed question length, in characters.
    public static final int MAX_QUESTION_LENGTH = 900;

    //
    // Fatal error control.
    //
    // Controls the fatal error popup dialog if a threaded component causes a fault.
    public static boolean sFirstFatalError = true;

    //
    // Rules enable/disable.
    //
    // Controls the rules enabled/disabled state.
    public static boolean sRulesEnabled = false;


    //
    // Singleton reference to the CWB frame.
    //
    private static Wizard sWizard = null;

    //
    // CWB preferences.
    //
    // The preferences object used to write new preferences for next session.
    private static Preferences sPrefs = Preferences.userNodeForPackage( Wizard.class );

    //
    // Top-level menu variables.
    //
    // The menu bar and its menus.
    private JMenuBar mBar;
    private JMenu mFileMenu;
    private JMenu mEditMenu;
    private JMenu mHelpMenu;
    // The File menu items.
    private JMenuItem mExitItem;
    // The Help menu items.
    private JMenuItem mHelpItem;
    private JMenuItem mAboutItem;
    // The Edit menu items.
    private JMenuItem mAddChildNodeItem;
    /**
     * The add, rename and delete labels set in createMenus never stay visible, because createMenus
     * ends with validateMenu(null), which rewrites them with folder type names from DBKit.
     */
    private JMenuItem mRenameNodeItem;

    private JMenuItem mDeleteNodeItem;
    /**
     * The five items from import questions through import questions and grades are enabled only
     * while a type 3 node is selected, as decided in validateMenu.
     */
    private JMenuItem mImportQuestionsItem;
    private JMenuItem mImportIntentQuestionsItem;
    private JMenuItem mImportQuestionsAndGradesItem;
    private JMenuItem mExportQuestionsAndGradesItem;
    private JMenuItem mTestQuestionSetItem;

    //
    // Frame content components.
    //
    // The panels that support the CWB data exploration user interface.
    private TopPanel mTopPanel;
    /**
     * These three panels are not built here but fetched from the shared TopPanel instance in the
     * constructor, so they stay null if construction stopped before that point.
     */
    private CWBTreePanel mTreePanel;
    private ProgressPanel mProgressPanel;
    private LaunchPanel mLaunchPanel;

    //
    // Text encoding selector.
    //
    // The encoding list used to select the encoding of an imported file.
    private JList mEncodingList;

    //
    // File chooser file filters.
    //
    // The RTML file filter.
    private RtmlFilter mRtmlFilter;
    // The old format (tab-delimited text) file filter.
    private TdtFilter mTdtFilter;
    // The text file filter.
    private TextFilter mTextFilter;

    //
    // Register the syntax highlighting editor kits.
    //
    static
    {
        // Registers syntax highlighting kits for three custom content types before any frame is
        // built, so a JEditorPane given text/iml, text/vil or text/sql creates the matching kit;
        // each kit class is named by string and loaded through its own class loader.
        JEditorPane.registerEditorKitForContentType( "text/iml", "com.renrevia.workbench.language.highlight.IMLEditorKit", IMLEditorKit.class.getClassLoader() );
        JEditorPane.registerEditorKitForContentType( "text/vil", "com.renrevia.workbench.language.highlight.VILEditorKit", VILEditorKit.class.getClassLoader() );
        JEditorPane.registerEditorKitForContentType( "text/sql", "com.renrevia.workbench.language.highlight.SQLEditorKit", SQLEditorKit.class.getClassLoader() );
    }

    //
    // CONSTRUCTOR
    //

    /**
     * Constructs a CWB frame.
     */
    public Wizard() throws Exception
    {
        setTitle(Resources.get("QUALITY_MONITOR"));

        Image image = GUIKit.icon( "QUALITY_MONITOR_SMALL" ).getImage();
        this.setIconImage( image );

        //
        // Enable help for the CWB.
        //
        WorkbenchHelpBroker hb = WorkbenchHelpBroker.getInstance();
        // Help is attached only when the broker singleton exists, so without a help system the
        // frame simply has no context help.
        if( hb != null )
            hb.enableHelp( this, "O373" );

        //
        // Prevent direct close for this frame.
        //
        this.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

        //
        // Put actions on the closing buttons.
        //
        this.addWindowListener( new WindowAdapter()
            {
                public void windowClosing( WindowEvent pEvent )
                {
                    // Closing the window goes through exit(), which asks for confirmation; because
                    // the default close operation does nothing, declining the prompt leaves the
                    // frame open.
                    exit();
                }
            }
        );

        //
        // Initialize the CWB database.
        //
        WizardDB wizardDB = WizardDB.getInstance();
        // With a null WizardDB instance the frame is disposed without ever being stored in
        // sWizard; createFrame checks sWizard after construction and therefore never sizes or
        // shows such a frame.
        if( wizardDB != null )
        {
            try
            {
                //
                // Initialize frame components.
                //
                mTopPanel = TopPanel.getInstance();
                // The panels are fetched before createMenus because the Edit menu listeners call
                // through mTreePanel once the user picks an item.
                mTreePanel = mTopPanel.getTreePanel();
                mProgressPanel = mTopPanel.getProgressPanel();
                mLaunchPanel = mTopPanel.getLaunchPanel();

                //
                // Add menu items.
                //
                createMenus();

                //
                // Add the main panel to the frame.
                //
                this.getContentPane().setLayout( new BorderLayout() );
                this.getContentPane().add( mTopPanel, BorderLayout.CENTER );
                // sWizard is assigned last, so it stays null whenever any earlier step throws; the
                // exception goes to Kit.handleProgramException and createFrame then skips showing
                // the frame.
                sWizard = this;
            }
            catch( Exception ex )
            {
                Kit.handleProgramException( ex );
            }
        }
        else
        {
            this.dispose();
        }
    }

    //
    // CLASS METHODS
    //

    /**
     * Creates menus for the workbench.
     */
    private void createMenus()
    {
        //
        // Create all menus.
        //
        mBar = new JMenuBar();
        //
        // Create a File menu.
        //
        mFileMenu = new JMenu( Resources.get( "MENU_FILE" ) );
        mFileMenu.setMnemonic( 'F' );
        mEditMenu = new JMenu( "Edit" );
        mEditMenu.setMnemonic( 'E' );
        //
        // Add menu items.
        //
        mAddChildNodeItem = new JMenuItem( "Add Child Node" );
        mRenameNodeItem = new JMenuItem( "Rename Node" );
        mDeleteNodeItem = new JMenuItem( "Delete Node" );
        mImportQuestionsItem = new JMenuItem( Resources.get( "CWB_IMPORT_QUESTIONS" ) );
        mImportIntentQuestionsItem = new JMenuItem( Resources.get( "CWB_IMPORT_INTENT_QUESTIONS" ) );
        mTestQuestionSetItem = new JMenuItem( Resources.get( "CWB_TEST_QUESTION_SET" ) );
        mExportQuestionsAndGradesItem = new JMenuItem( "Export Questions and Grades" );
        mImportQuestionsAndGradesItem = new JMenuItem( "Import Questions and Grades" );


        // The third argument false makes each accelerator fire on key press rather than on
        // release.
        mAddChildNodeItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_N, InputEvent.CTRL_MASK, false ) );
        mAddChildNodeItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        // Each Edit listener wraps its call in a try block, so a failure is passed
                        // to Kit.handleProgramException instead of escaping into the event
                        // dispatch thread.
                        mTreePanel.addFolder();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mRenameNodeItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_R, InputEvent.CTRL_MASK, false ) );
        mRenameNodeItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        mTreePanel.renameFolder();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mDeleteNodeItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_D, InputEvent.CTRL_MASK, false ) );
        mDeleteNodeItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        mTreePanel.deleteFolder();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mImportQuestionsItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_I, InputEvent.CTRL_MASK, false ) );
        mImportQuestionsItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        importQuestionsFile();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mImportIntentQuestionsItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_M, InputEvent.CTRL_MASK, false ) );
        mImportIntentQuestionsItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        importIntentQuestions();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mTestQuestionSetItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_T, InputEvent.CTRL_MASK, false ) );
        mTestQuestionSetItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        testQuestionSet();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mExportQuestionsAndGradesItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_E, InputEvent.CTRL_MASK, false ) );
        mExportQuestionsAndGradesItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        // exportQuestionsAndGradesFile declares IOException, and this catch sends
                        // it to the same program exception handler as the other items.
                        exportQuestionsAndGradesFile();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        mImportQuestionsAndGradesItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_G, InputEvent.CTRL_MASK, false ) );
        mImportQuestionsAndGradesItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    try
                    {
                        importQuestionsAndGradesFile();
                    }
                    catch( Exception ex )
                    {
                        Kit.handleProgramException( ex );
                    }
                }
            }
        );

        // The items appear in the Edit menu in this order, with no separators between the node
        // items and the question set items.
        mEditMenu.add( mAddChildNodeItem );
        mEditMenu.add( mRenameNodeItem );
        mEditMenu.add( mDeleteNodeItem );
        mEditMenu.add( mImportQuestionsItem );
        mEditMenu.add( mImportIntentQuestionsItem );
        mEditMenu.add( mTestQuestionSetItem );
        mEditMenu.add( mExportQuestionsAndGradesItem );
        mEditMenu.add( mImportQuestionsAndGradesItem );

        //
        // Create the Help menu.
        //
        mHelpMenu = new JMenu( Resources.get( "MENU_HELP" ) );
        mHelpMenu.setMnemonic( 'H' );
        mHelpMenu.setEnabled( true );

        //
        // Add the Exit menu item.
        //
        mExitItem = new JMenuItem( Resources.get( "MENU_EXIT" ) );
        mExitItem.setMnemonic( 'E' );
        mExitItem.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    // The Exit item and the window close button share exit(), so both show the
                    // same confirmation prompt.
                    exit();
                }
            }
        );

        mFileMenu.add( mExitItem );
        mBar.add( mFileMenu );

        //
        // Add the Edit menu.
        //
        mBar.add( mEditMenu );
        // Actually add the menubar.
        //
        this.setJMenuBar( mBar );

        // Called with null so the items start in the no-selection state: add enabled, rename,
        // delete and all question set items disabled, with labels built from
        // DBKit.getFolderTypeName(-1).
        validateMenu( null );
    }

    /**
     * Updates the menus appropriate for the specified tree node.
     * @param pNode     the TreeNode on which the menus are based
     */
    public void validateMenu( CWBTreeNode pNode )
    {
        // A null node maps both ID and type to -1. Example: with no selection nodeID is -1, so
        // rename and delete are disabled; type -1 is neither 0 nor 2, so add stays enabled.
        int nodeID = (pNode != null) ? pNode.getID() : -1;
        int nodeTypeID = (pNode != null) ? pNode.getTypeID() : -1;
        // The child type name comes from the node's own type ID, so the add label names the same
        // folder type as the rename and delete labels.
        int childTypeID = nodeTypeID;
        String nodeTypeName = DBKit.getFolderTypeName( nodeTypeID );
        String childTypeName = DBKit.getFolderTypeName( childTypeID );

        // Type 3 is a question set.
        boolean questionSetNode = (nodeTypeID == 3);

        mAddChildNodeItem.setText( "Add " + childTypeName );
        mRenameNodeItem.setText( "Rename " + nodeTypeName );
        mDeleteNodeItem.setText( "Delete " + nodeTypeName );

        // Adding children is blocked only for type IDs 0 and 2; a type 3 question set may still
        // take children, which matches the nested question sets handled by export and import.
        mAddChildNodeItem.setEnabled( (nodeTypeID != 0) && (nodeTypeID != 2) );
        // Rename and delete need a positive node ID, so a node whose ID is 0 or negative cannot be
        // renamed or deleted from the menu.
        mRenameNodeItem.setEnabled( nodeID > 0 );
        mDeleteNodeItem.setEnabled( nodeID > 0 );

        mImportQuestionsItem.setEnabled( questionSetNode );
        mImportIntentQuestionsItem.setEnabled( questionSetNode );
        mTestQuestionSetItem.setEnabled( questionSetNode );
        mExportQuestionsAndGradesItem.setEnabled( questionSetNode );
        mImportQuestionsAndGradesItem.setEnabled( questionSetNode );
    }

    /**
     * Returns the progress panel for the CWB.
     */
    public ProgressPanel getProgressPanel()
    {
        // Null if the constructor's TopPanel lookup never ran; import and export code reach it
        // through getInstance().
        return mProgressPanel;
    }

    /**
     * This method handles Edit | Import Questions menu option.
     */
    protected void importQuestionsFile()
    {
        // Nothing happens without a selected node; the menu item is enabled only for question
        // sets, but this method does not check the node type itself.
        CWBTreeNode selectedNode = mTreePanel.getSelectedNode();
        if( selectedNode != null )
        {
            //
            // Prompt for a file name.
            //
            if( mEncodingList == null )
            {
                // The encoding list is built once and kept in mEncodingList, so the encoding
                // chosen in one import stays selected for the next; ISO-8859-1 is only the first
                // selection.
                mEncodingList = GUIKit.getEncodingList( );
                mEncodingList.setSelectedValue( "ISO-8859-1", true );
            }
            // A fresh accessory panel is built on every call around the same list, which goes into
            // a new scroll pane each time.
            JPanel encodingPanel = new JPanel();
            encodingPanel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );
            encodingPanel.setLayout( new BorderLayout() );
            encodingPanel.add( new JLabel( "  File Encoding:" ), BorderLayout.NORTH );
            encodingPanel.add( new JScrollPane( mEncodingList ), BorderLayout.CENTER );

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( Resources.get( "CWB_IMPORT_QUESTIONS_TITLE" ) );
            fileChooser.setFileFilter( getTextFilter() );
            fileChooser.setAccessory( encodingPanel );
            // The start directory comes from the questions_import_dir preference, which only this
            // plain text import uses; the RTML and tab-delimited imports share
            // CWB_questions_import_dir.
            String importDirPath = sPrefs.get( "questions_import_dir", null );
            if( importDirPath != null )
            {
                File importDir = new File( importDirPath );
                fileChooser.setCurrentDirectory( importDir );
            }
            int returnVal = fileChooser.showDialog( this, Resources.get( "CWB_QUESTIONS_IMPORT_LABEL" ) );
            if( returnVal == JFileChooser.APPROVE_OPTION )
            {
                File file = fileChooser.getSelectedFile();
                // UTF-8 is the fallback when no encoding is selected, the encoding map is null or
                // the selected key has no entry; otherwise the CharacterEncoding mapped from the
                // selected display key supplies the charset name.
                String charsetName = CharacterEncoding.UTF_8().getName();
                if( mEncodingList != null )
                {
                    String encodingKey = (String)mEncodingList.getSelectedValue();
                    if( encodingKey != null )
                    {
                        HashMap encodingMap = GUIKit.getEncodingMap();
                        if( encodingMap != null )
                        {
                            CharacterEncoding encoding = (CharacterEncoding)encodingMap.get( encodingKey );
                            if( encoding != null )
                                charsetName = encoding.getName();
                        }
                    }
                }
                // The directory is saved before the file is read, so it is remembered even if
                // reading then fails.
                sPrefs.put( "questions_import_dir", file.getParentFile().getAbsolutePath() );

                InputStreamReader inputReader = null;
                BufferedReader br = null;
                try
                {
                    // An unknown charset name makes InputStreamReader throw
                    // UnsupportedEncodingException, a subclass of IOException, which the catch
                    // below hands to the exception handler.
                    inputReader = new InputStreamReader( new FileInputStream( file ), charsetName );
                    br = new BufferedReader( inputReader );

                    String question;
                    int questionSetID = selectedNode.getID();
                    // Every line, blank ones included, goes to addQuestion, which trims it and
                    // skips empty text. Example: the lines 'A', '' and ' B ' add the questions 'A'
                    // and 'B'.
                    while( (question = br.readLine()) != null )
                    {
                        boolean cancel = addQuestion( questionSetID, question );
                        // Returning on cancel skips the table and label refresh below, but the
                        // finally block still closes the reader; questions added before the cancel
                        // stay in the database.
                        if( cancel )
                            return;
                    }
                    // The question table is refreshed only while its tab is visible; the tree
                    // label of the set is always updated.
                    if( mTopPanel.isQuestionsTabVisible() )
                        QuestionsPanel.getInstance().getQuestionTablePanel().setNode( selectedNode );
                    mTreePanel.getTree().updateNodeLabel( selectedNode );
                }
                catch( IOException ex )
                {
                    Kit.handleProgramException( ex );
                }
                finally
                {
                    try
                    {
                        if( br != null )
                            br.close();
                    }
                    catch( IOException ex )
                    {
                        // Ignore on close.
                    }
                }
            }
        }
    }

    /**
     * This method handles Edit | Import Intent Questions menu option.
     */
    private void importIntentQuestions()
    {
        // Reads every dictionary object of type RULE/INTENT and adds each intent's matching
        // examples to the selected question set, in list order.
        CWBTreeNode selectedNode = mTreePanel.getSelectedNode();
        if( selectedNode != null )
        {
            //
            // Get the list of all intent questions.
            //
            try
            {
                List intents = DictionaryUtilities.getAllObjectsOfType( "RULE/INTENT" );
                if( intents != null )
                {
                    int questionSetID = selectedNode.getID();
                    Iterator i = intents.iterator();
                    intentLoop:
                    while( i.hasNext() )
                    {
                        Intent intent = (Intent)i.next();
                        List questionList = intent.getMatchingExamples();
                        // An intent whose example list is null or empty falls through to the
                        // warning; an intent with examples goes back to the loop head through the
                        // labelled continue and skips it.
                        if( (questionList != null) && (questionList.size() > 0) )
                        {
                            Iterator q = questionList.iterator();
                            while( q.hasNext() )
                            {
                                String question = (String)q.next();
                                boolean cancel = addQuestion( questionSetID, question );
                                // A cancel on any question ends the whole import, including the
                                // remaining intents, and skips the refresh below.
                                if( cancel )
                                    return;
                            }
                            continue intentLoop;
                        }
                        System.err.println( "WARNING: Intent '" + intent.getName() + "' has no test questions!" );
                    }
                    if( mTopPanel.isQuestionsTabVisible() )
                        QuestionsPanel.getInstance().getQuestionTablePanel().setNode( selectedNode );
                    mTreePanel.getTree().updateNodeLabel( selectedNode );
                }
            }
            catch( Exception ex )
            {
                Kit.handleProgramException( ex );
            }
        }
    }

    /**
     * Adds a question to the specified question set, creating it if needed.
     * @param pQuestionSetID    the ID of the question set
     * @param pQuestion         the question to add
     * @return true if the user chose to stop importing questions
     */
    private boolean addQuestion( int pQuestionSetID, String pQuestion )
    {
        // Works on the trimmed text: more than 900 characters asks the user to stop or continue
        // and stores nothing, 1 to 900 characters stores and links the question, and empty text
        // does nothing. Only the Stop choice returns true.
        boolean cancel = false;
        pQuestion = pQuestion.trim();
        int questionLength = pQuestion.length();
        if( questionLength > MAX_QUESTION_LENGTH )
        {
            // The preview takes the first 40 characters, which is always in range because the text
            // is longer than 900 at this point.
            int option = JOptionPane.showOptionDialog
            (
                getInstance(),
                "The following question exceeds the maximum question length (" + MAX_QUESTION_LENGTH + ") and will be ignored.\nQuestion: " + pQuestion.substring( 0,40 ) + "...\n\nVerify that the file is a text file!\nDo you want to stop the importation of questions?",
                "Question Is Too Long",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                WizardKit.warningIcon(),
                new String[]{"Stop", "Continue"},
                "Continue"
            );

            // Option 0 is the first button, Stop; Continue returns 1 and closing the dialog
            // returns JOptionPane.CLOSED_OPTION (-1), so both keep the import going.
            if( option == 0 )
                cancel = true;
        }
        else if( questionLength > 0 )
        {
            // Questions are shared across sets by their text: a negative ID from getIdForQuestion
            // means the text is new and gets the next question ID, otherwise the existing ID is
            // reused. Either way the question is then linked to the set, with no questionIsInSet
            // check here, unlike the XML and tab-delimited imports.
            int questionID = DBKit.getIdForQuestion( pQuestion );
            if( questionID < 0 )
            {
                questionID = DBKit.getNextQuestionID();
                DBKit.addQuestion( questionID, pQuestion );
            }
            DBKit.addQuestionToSet( questionID, pQuestionSetID );
        }
        return cancel;
    }

    /**
     * Returns the tree panel.
     */
    protected CWBTreePanel getTreePanel()
    {
        return mTreePanel;
    }

    /**
     * Tests all questions of the selected question set.
     */
    protected void testQuestionSet()
    {
        // The selected node must be a question set, type 3, but the node handed to
        // QuestionTablePanel.testAll is the one held by mTopPanel.
        CWBTreeNode selectedNode = mTreePanel.getSelectedNode();
        if( (selectedNode != null) &&
            (selectedNode.getTypeID() == 3) )
        {
            QuestionTablePanel.getInstance().testAll( mTopPanel.getNode() );
        }
    }

    /**
     * This method converts the current question/grade information into
     * RTML and saves it on a file.
     */
    protected void exportQuestionsAndGradesFile() throws IOException
    {
        CWBTreeNode selectedNode = mTreePanel.getSelectedNode();
        if( selectedNode != null )
        {
            // The set and parent IDs are final so the task below can use them; the parent supplies
            // the root element's parent attribute.
            final int questionSetID = selectedNode.getID();
            final int parentID = selectedNode.getParentID();
            String questionSetName = DBKit.getFolderNameByID( questionSetID );
            // Only the text after the last slash of either kind is used for the suggested file
            // name. Example: 'Sales\Q1/Billing' has its last '/' at index 8, giving 'Billing' and
            // the suggested file 'Billing.rtml'.
            int bSlashIndex = questionSetName.lastIndexOf( '\\' );
            int fSlashIndex = questionSetName.lastIndexOf( '/' );
            int slashIndex = Math.max( bSlashIndex, fSlashIndex );
            if( slashIndex >= 0 )
                questionSetName = questionSetName.substring( slashIndex + 1 );

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( "Export Question and Grades" );
            fileChooser.setFileFilter( new RtmlFilter() );
            // The export directory has its own preference key, separate from both import keys.
            String exportDirPath = sPrefs.get( "CWB_questions_export_dir", null );
            if( exportDirPath != null )
            {
                File exportDir = new File( exportDirPath );
                fileChooser.setCurrentDirectory( exportDir );
            }

            File defaultFile = new File( questionSetName + ".rtml" );
            fileChooser.setSelectedFile( defaultFile );

            int returnVal = fileChooser.showDialog( this, Resources.get( "CWB_QUESTIONS_EXPORT_LABEL" ) );
            if( returnVal == JFileChooser.APPROVE_OPTION )
            {
                final File exportFile = fileChooser.getSelectedFile();
                sPrefs.put( "CWB_questions_export_dir", exportFile.getParentFile().getAbsolutePath() );

                // An existing file at the chosen path is deleted without a prompt before the new
                // one is written.
                if( exportFile.exists() )
                    exportFile.delete();

                // The wait cursor and status message are set before the task starts; the task
                // restores the default cursor and clears the status after the write completes.
                this.getContentPane().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                final ProgressPanel progressPanel = getInstance().getProgressPanel();
                progressPanel.setStatus( "Exporting questions and grades..." );

                ThreadTask task = new ThreadTask()
                {
                    public void task() throws Exception
                    {
                        try
                        {
                            // Output is UTF-8, the same charset the RTML import reads with, and
                            // the writer starts at an empty indent for the root set.
                            String charsetName = CharacterEncoding.UTF_8().getName();
                            OutputStreamWriter out = new OutputStreamWriter( new FileOutputStream( exportFile ), charsetName );

                            String tab = "";
                            // Writes the whole subtree: the set's questions first, then each child
                            // set, recursively.
                            writeQuestionSet( questionSetID, parentID, out, tab );

                            out.close();
                            progressPanel.clear();
                            getContentPane().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                        }
                        catch( Exception ex )
                        {
                            Kit.handleProgramException( ex );
                        }
                    }
                };
                task.go();
            }
        }
    }

    /**
     * Writes the question set to the RTML output.
     * @param pQuestionSetID    the ID of the question set to write
     * @param pParentID         the parent folder ID of the question set
     * @param pOut              the output stream
     * @param pTab              the tab level for this question set
     */
    private void writeQuestionSet( int pQuestionSetID, int pParentID, OutputStreamWriter pOut, String pTab ) throws IOException
    {
        // The names of this set and of pParentID are both escaped for attribute use, so the root's
        // parent attribute holds its parent folder's name and each nested set names its enclosing
        // set. Example at depth 1: '   <questionSet name="Billing" parent="Sales">'.
        pOut.write( pTab + "<questionSet name=\"" + XMLUtil.escapeXML( DBKit.getFolderNameByID( pQuestionSetID ) ) + "\" parent=\"" + XMLUtil.escapeXML( DBKit.getFolderNameByID( pParentID ) ) + "\">\n" );

        //
        // Write the questions.
        //
        ArrayList questionIDs = DBKit.getFolderQuestionIDs( pQuestionSetID, false );
        if( questionIDs != null )
        {
            // Each nesting level adds three spaces, so the root set's questions start at three
            // spaces and their answers at six.
            String childTab = pTab + "   ";
            Iterator i = questionIDs.iterator();
            while( i.hasNext() )
            {
                String questionIdString = (String)i.next();
                // Question IDs arrive as strings and are parsed back to int; a non-numeric entry
                // would throw NumberFormatException out of the export.
                int questionID = Integer.parseInt( questionIdString );
                writeQuestion( questionID, pOut, childTab );
            }

            //
            // Write the child question sets.
            //
            int[] childFolderIDs = DBKit.getChildFolderIDs( pQuestionSetID );
            // Child sets are written after all of this set's questions and only when the question
            // list is not null; a null list produces just the opening and closing tags.
            if( childFolderIDs != null )
            {
                int childCount = childFolderIDs.length;
                for( int childIndex = 0; childIndex < childCount; childIndex++ )
                {
                    writeQuestionSet( childFolderIDs[childIndex], pQuestionSetID, pOut, childTab );
                }
            }
        }

        // The closing tag uses the same indent as the opening tag, whether or not any content was
        // written.
        pOut.write( pTab + "</questionSet>\n" );
    }

    /**
     * Writes the question to the RTML output.
     * @param pQuestionID   the ID of the question to write
     * @param pOut          the output stream
     * @param pTab          the tab level for this question set
     */
    private void writeQuestion( int pQuestionID, OutputStreamWriter pOut, String pTab ) throws IOException
    {
        String noContent;
        String childTab;
        Iterator i;
        //
        // Get the question.
        //
        QuestionInfo question = DBKit.getQuestion( pQuestionID );
        if( question != null )
        {
            // A question that DBKit cannot find writes nothing, not even an empty element.
            // noContent is always the literal 'true' or 'false', and the import compares it with
            // 'true'.
            noContent = question.getNoContent() ? "true" : "false";
            pOut.write( pTab + "<question text=\"" + XMLUtil.escapeXML( question.getQuestion() ) + "\" noContent=\"" + noContent + "\">\n" );

            //
            // Write the answers.
            //
            ArrayList answerList = DBKit.getQuestionAnswers( pQuestionID );
            if( answerList != null )
            {
                // Answers are written one indent level deeper than their question, each through
                // writeAnswer.
                childTab = pTab + "   ";
                i = answerList.iterator();
                while( i.hasNext() )
                {
                    AnswerInfo answer = (AnswerInfo)i.next();
                    writeAnswer( answer, pOut, childTab );
                }
            }

            pOut.write( pTab + "</question>\n" );
        }
    }

    /**
     * Writes the answer to the RTML output.
     * @param pAnswer   the AnswerInfo for the answer to write
     * @param pOut      the output stream
     * @param pTab      the tab level for this question set
     */
    private void writeAnswer( AnswerInfo pAnswer, OutputStreamWriter pOut, String pTab ) throws IOException
    {
        // Answers with grade 0 are not exported at all.
        int grade = pAnswer.getGrade();
        //
        // Skip answers with a grade of 0.
        //
        if( grade == 0 )
            return;

        // Answer text is rebuilt from the stored GIML only when some exists; a null or empty GIML
        // leaves answerText null.
        String answerGIML = pAnswer.getGIML();
        String answerText = null;
        if( (answerGIML != null) && (answerGIML.length() > 0) )
            answerText = RunTest.getAnswerText( answerGIML );

        // An answer with text is written only if its stored hash equals DBKit.getMD5Hash of that
        // text; on a mismatch it is dropped silently, while an answer without text is always
        // written with its stored hash.
        String answerHash = pAnswer.getHash();
        String note = pAnswer.getNote();
        if( note != null )
        {
            // The note fragment closes the grade attribute's quote itself and opens a note
            // attribute, whose closing quote is the one written after it. Example: grade 2 with
            // note 'ok' gives grade="2" note="ok"; with no note the output is just grade="2".
            note = "\" note=\"" + XMLUtil.escapeXML( note );
        }
        else
            note = "";

        //
        // Only output the answer if it has no text or the hash of the
        // answer text matches the answer hash.
        //
        if( (answerText == null) ||
            answerHash.equals( DBKit.getMD5Hash( answerText ) ) )
        {
            //
            // Print the answer to the output stream.
            //
            pOut.write( pTab + "<answer hash=\"" + answerHash + "\" grade=\"" + grade + note + "\"/>\n" );
        }
    }

    /**
     * This method handles Edit | Import Questions and Grades menu option by
     * reading an RTML file containing question and answer information.
     */
    protected void importQuestionsAndGradesFile()
    {
        // The whole RTML file is read and parsed on the calling thread before the task is created,
        // so a read or parse error is reported at once and no task runs.
        final CWBTreeNode selectedNode = mTreePanel.getSelectedNode();
        if( selectedNode != null )
        {
            //
            // Prompt for an RTML file name.
            //
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( "Import Question and Grades" );
            fileChooser.setFileFilter( getRtmlFilter() );
            // The start directory comes from CWB_questions_import_dir, the key shared with the
            // tab-delimited import.
            String importDirPath = sPrefs.get( "CWB_questions_import_dir", null );
            if( importDirPath != null )
            {
                File importDir = new File( importDirPath );
                fileChooser.setCurrentDirectory( importDir );
            }
            int returnVal = fileChooser.showDialog( this, Resources.get( "CWB_QUESTIONS_IMPORT_LABEL" ) );
            if( returnVal == JFileChooser.APPROVE_OPTION )
            {
                File file = fileChooser.getSelectedFile();
                sPrefs.put( "CWB_questions_import_dir", file.getParentFile().getAbsolutePath() );

                this.getContentPane().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                final ProgressPanel progressPanel = getInstance().getProgressPanel();
                progressPanel.setStatus( "Importing questions and grades..." );

                try
                {
                    String charsetName = CharacterEncoding.UTF_8().getName();
                    InputStreamReader inputReader = new InputStreamReader( new FileInputStream( file ), charsetName );
                    // Read and parse failures arrive as IOException or SAXException and are
                    // handled below; a null document makes the task go straight to clearing the
                    // status.
                    final Document document = XMLUtil.readXML( inputReader );

                    ThreadTask task = new ThreadTask()
                    {
                        public void task() throws Exception
                        {
                            try
                            {
                                if( document != null )
                                {
                                    Element rootElement = document.getDocumentElement();
                                    // Only a root element named questionSet is imported; any other
                                    // root is skipped without a message, though the status and
                                    // cursor are still reset.
                                    if( rootElement.getNodeName().equals( "questionSet" ) )
                                    {
                                        int selectedNodeID = selectedNode.getID();
                                        // The selected set's name comes from the database, not
                                        // from the tree label, and must equal the file's name
                                        // attribute exactly for the parent branch below to be
                                        // taken.
                                        String selectedNodeName = DBKit.getQuestionSetName( selectedNodeID );
                                        String questionSetName = rootElement.getAttribute( "name" );
                                        String parentName = rootElement.getAttribute( "parent" );
                                        if( questionSetName.equals( selectedNodeName ) )
                                        {
                                            // The selected question set is the same as the question set
                                            // in the RTML file, so use the parent node.  This handles
                                            // the case of save and restore of a single question set.
                                            importQuestionSet( rootElement, (CWBTreeNode)selectedNode.getParent() );
                                        }
                                        else
                                            importQuestionSet( rootElement, selectedNode );

                                        // Afterwards the originally selected node's label is
                                        // updated and TopPanel is pointed at it again, even when
                                        // the data went under its parent.
                                        mTreePanel.getTree().updateNodeLabel( selectedNode );
                                        mTopPanel.setNode( selectedNode );
                                    }
                                }
                                progressPanel.clear();
                                getContentPane().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );

                            }
                            catch( Exception ex )
                            {
                                Kit.handleProgramException( ex );
                            }
                        }
                    };
                    task.go();
                }
                catch( IOException ex )
                {
                    Kit.handleProgramException( ex );
                }
                catch( SAXException sex )
                {
                    Kit.handleProgramException( sex );
                }
            }
        }
    }

    /**
     * Imports an RTML question set including questions and answers with grades.
     * @param pQsElement        the RTML QuestionSet Element
     * @param pParentTreeNode   the parent tree node
     */
    private void importQuestionSet( Element pQsElement, CWBTreeNode pParentTreeNode )
    {
        // Merges by name: if the parent folder already has a child folder with the element's name,
        // questions and answers go into it; otherwise a new type 3 folder is created, linked under
        // the parent and added to the tree. Example: importing 'Billing' under 'Sales', which
        // already has 'Billing', reuses that folder's ID and tree node.
        int parentID = pParentTreeNode.getID();
        int[] childFolderIDs = DBKit.getChildFolderIDs( parentID );
        int childQuestionSetCount = childFolderIDs.length;
        int questionSetID = 0;
        String questionSetName = pQsElement.getAttribute( "name" );
        CWBTreeNode qsTreeNode = null;
        // The first child with an equal name is taken; once its tree node is found by ID the
        // labelled break leaves both loops, and the plain break ends the search after the first
        // name match even when no tree node had that ID.
        childLoop:
        for( int i = 0; i < childQuestionSetCount; i++ )
        {
            int childFolderID = childFolderIDs[i];
            String childName = DBKit.getFolderNameByID( childFolderID );
            if( childName.equals( questionSetName ) )
            {
                questionSetID = childFolderID;
                //
                // Find the tree node.
                //
                Enumeration childNodes = pParentTreeNode.children();
                while( childNodes.hasMoreElements() )
                {
                    CWBTreeNode treeNode = (CWBTreeNode)childNodes.nextElement();
                    if( treeNode.getID() == questionSetID )
                    {
                        qsTreeNode = treeNode;
                        break childLoop;
                    }
                }
                break;
            }
        }
        // A questionSetID still at 0 is read as 'no matching child', so a child folder whose ID is
        // 0 would be treated as missing and a new one created.
        if( questionSetID == 0 )
        {
            questionSetID = DBKit.getNextFolderID();
            DBKit.addFolder( questionSetID, questionSetName, 3 );
            DBKit.addChildFolder( parentID, questionSetID );
            // The new node starts labelled with the name and '(0)'; updateNodeLabel is called on
            // it once its questions have been added.
            qsTreeNode = mTreePanel.addTreeNode( questionSetName + " (0)", pParentTreeNode, questionSetID, 3 );
        }

        // getElementsByTagName returns every descendant question element, including those of
        // nested sets, so the parent check keeps only direct children; the nested ones are handled
        // by the recursive call below.
        NodeList questionElements = pQsElement.getElementsByTagName( "question" );
        int questionCount = questionElements.getLength();
        for( int i = 0; i < questionCount; i++ )
        {
            Element questionElement = (Element)questionElements.item( i );
            if( questionElement.getParentNode() == pQsElement )
            {
                String question = questionElement.getAttribute( "text" );
                String noContent = questionElement.getAttribute( "noContent" );
                // Questions are matched by text as in addQuestion, and questionIsInSet keeps a
                // question that is already in the set from being linked twice.
                int questionID = DBKit.getIdForQuestion( question );
                if( questionID < 0 )
                {
                    questionID = DBKit.getNextQuestionID();
                    DBKit.addQuestion( questionID, question );
                }

                //
                // Check if the question is currently in the question set.
                //
                if( !DBKit.questionIsInSet( questionID, questionSetID ) )
                    DBKit.addQuestionToSet( questionID, questionSetID );

                // noContent becomes true only for the exact string 'true'; under the DOM
                // getAttribute contract an absent attribute reads as the empty string and gives
                // false.
                DBKit.setNoContentForQuestion( questionID, noContent.equals( "true" ) );
                // Answers are taken from anywhere under the question element.
                NodeList answerElements = questionElement.getElementsByTagName( "answer" );
                int answerCount = answerElements.getLength();
                for( int j = 0; j < answerCount; j++ )
                {
                    Element answerElement = (Element)answerElements.item( j );
                    String answerHash = answerElement.getAttribute( "hash" );
                    String answerGrade = answerElement.getAttribute( "grade" );
                    // A missing or non-numeric grade makes parseInt throw NumberFormatException,
                    // which ends the whole import in the task's catch; rows already written stay
                    // in the database.
                    int grade = Integer.parseInt( answerGrade );
                    String note = answerElement.getAttribute( "note" );
                    // Under the DOM getAttribute contract an absent note arrives as the empty
                    // string, which is trimmed and unescaped like any other value.
                    if( note != null )
                        note = XMLUtil.unescapeXML( note.trim() );
                    // When isAnswerInDB returns 0, the answer is first added by its hash with an
                    // empty third argument, and only then does setAnswerGrade apply the grade and
                    // note.
                    int answerInDB = DBKit.isAnswerInDB( questionID, answerHash );
                    if( answerInDB == 0 )
                        DBKit.addQuestionAnswer( questionID, answerHash, "" );
                    DBKit.setAnswerGrade( questionID, answerHash, grade, note );
                }
            }
        }
        // The label is updated once, after all of this set's questions and before the child sets
        // are imported.
        mTreePanel.getTree().updateNodeLabel( qsTreeNode );

        // Child sets are imported recursively under qsTreeNode, so the nesting in the file is
        // rebuilt beneath the target node.
        NodeList qsElements = pQsElement.getElementsByTagName( "questionSet" );
        int qsCount = qsElements.getLength();
        for( int i = 0; i < qsCount; i++ )
        {
            Element qsElement = (Element)qsElements.item( i );
            if( qsElement.getParentNode() == pQsElement )
                importQuestionSet( qsElement, qsTreeNode );
        }
    }

    /**
     * Imports questions and grades by reading a tab-separated file
     * containing question, rank and grade information.
     */
    protected void importOldQuestionsAndGradesFile()
    {
        // Imports the tab-delimited format, where each line holds a question, a rank and a grade;
        // questions are stored and linked right away, and the grades are applied afterwards by a
        // task that tests the whole set.
        final CWBTreeNode selectedNode = mTreePanel.getSelectedNode();
        if( selectedNode != null )
        {
            //
            // Prompt for a tab-delimited file name.
            //
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( "Import Question and Grades" );
            fileChooser.setFileFilter( getTdtFilter() );
            String importDirPath = sPrefs.get( "CWB_questions_import_dir", null );
            if( importDirPath != null )
            {
                File importDir = new File( importDirPath );
                fileChooser.setCurrentDirectory( importDir );
            }
            int returnVal = fileChooser.showDialog( this, Resources.get( "CWB_QUESTIONS_IMPORT_LABEL" ) );
            if( returnVal == JFileChooser.APPROVE_OPTION )
            {
                File file = fileChooser.getSelectedFile();
                sPrefs.put( "CWB_questions_import_dir", file.getParentFile().getAbsolutePath() );

                this.getContentPane().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                final ProgressPanel progressPanel = getInstance().getProgressPanel();
                progressPanel.setStatus( "Importing questions and grades..." );

                try
                {
                    String charsetName = CharacterEncoding.UTF_8().getName();
                    InputStreamReader inputReader = new InputStreamReader( new FileInputStream( file ), charsetName );
                    BufferedReader br = new BufferedReader( inputReader );

                    String line;
                    ArrayList gradesList = new ArrayList();
                    final int questionSetID = selectedNode.getID();
                    while( (line = br.readLine()) != null )
                    {
                        StringTokenizer st = new StringTokenizer( line, "\t" );
                        if( st.countTokens() == 3 )
                        {
                            String question = st.nextToken();
                            String rankString = st.nextToken();
                            String gradeString = st.nextToken();
                            question = question.trim();
                            int rank, grade;
                            try
                            {
                                // Rank and grade are parsed before the question is looked up, so a
                                // bad number skips the line without touching the database.
                                rank = Integer.parseInt( rankString );
                                grade = Integer.parseInt( gradeString );
                            }
                            catch( NumberFormatException ex )
                            {
                                System.err.println( "ERROR: Non-numeric rank or grade found during question grades import.  The following entry was ignored: " + line );
                                continue;
                            }

                            int questionID = DBKit.getIdForQuestion( question );
                            if( questionID < 0 )
                            {
                                questionID = DBKit.getNextQuestionID();
                                DBKit.addQuestion( questionID, question );
                            }
                            // Each accepted line adds one QuestionGrade in file order, even when
                            // the same question appears more than once.
                            gradesList.add( new QuestionGrade( questionID, rank, grade ) );

                            //
                            // Check if the question is currently in the question set.
                            //
                            if( !DBKit.questionIsInSet( questionID, questionSetID ) )
                                DBKit.addQuestionToSet( questionID, questionSetID );
                        }
                        else
                            System.err.println( "WARNING: Import Questions -- format error -- question entry has fewer than 3 tokens (question, sequence, grade).\n\tEntry = " + line );
                    }
                    if( mTopPanel.isQuestionsTabVisible() )
                        QuestionsPanel.getInstance().getQuestionTablePanel().setNode( selectedNode );
                    mTreePanel.getTree().updateNodeLabel( selectedNode );

                    //
                    // Change the grades of questions in the question set to match imported grades
                    //
                    final ArrayList grades = gradesList;
                    // The task selects every row in the question table, runs a test on that
                    // selection, and writes the collected grades against the run ID that
                    // getLastRunIdForQuestionSet returns after the test.
                    ThreadTask task = new ThreadTask()
                    {
                        public void task() throws Exception
                        {
                            try
                            {
                                QuestionTablePanel questionTablePanel = QuestionTablePanel.getInstance();
                                questionTablePanel.selectAll();

                                //
                                // Run a test on the entire question set.
                                //
                                questionTablePanel.testSelection();
                                int runID = DBKit.getLastRunIdForQuestionSet( questionSetID );
                                DBKit.setQuestionGradesForRun( grades, runID );
                                if( mTopPanel.isQuestionsTabVisible() )
                                    QuestionsPanel.getInstance().getQuestionTablePanel().setNode( selectedNode );
                            }
                            catch( Exception ex )
                            {
                                Kit.handleProgramException( ex );
                            }
                        }
                    };
                    task.go();
                }
                catch( IOException ex )
                {
                    // Read errors are ignored.
                }
                progressPanel.clear();
                this.getContentPane().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            }
        }
    }

    /**
     * Sets the size and location preferences for this frame.
     */
    private void setSizeLocPreferences()
    {
        // Location and size are stored as doubles under the cwb_ keys that createFrame reads back
        // and truncates to ints.
        sPrefs.putDouble( "cwb_location_x", this.getLocation().getX() );
        sPrefs.putDouble( "cwb_location_y", this.getLocation().getY() );
        sPrefs.putDouble( "cwb_size_x", this.getSize().getWidth() );
        sPrefs.putDouble( "cwb_size_y", this.getSize().getHeight() );
    }

    /**
     * Exits the program normally.
     */
    private void exit()
    {
        // Everything below runs only if the user confirms; declining leaves the frame and the
        // database connection as they were.
        if( LEKSKit.confirmed(
                this,
                Resources.get( "CWB_EXIT_PROMPT_MSG" ),
                Resources.get( "CWB_EXIT_PROMPT_TITLE" )
            ) )
        {
            //
            // Close the connection to the database.
            //
            WizardDB wizardDB = WizardDB.getInstance();
            if( wizardDB != null )
                wizardDB.closeConnection();

            // Preferences are written before dispose, while this frame is still the live instance.
            setSizeLocPreferences();
            this.dispose();
            // Clearing sWizard makes getInstance return null from now on and makes fatalExit
            // search the open frames for a dialog parent.
            sWizard = null;
            LaunchPanel.appClosed( "QUALITY_MONITOR_PERMISSION" );
            // The JVM exits only when LaunchPanel reports no other open apps, so closing this
            // frame leaves other launched apps running.
            if( !LaunchPanel.anyOpenApps() )
                System.exit( 0 );
        }
    }

    /**
     * Returns the RTML file filter, creating it if needed.
     */
    private RtmlFilter getRtmlFilter()
    {
        // Created once and reused by the RTML import chooser; the export builds its own RtmlFilter
        // instead.
        if( mRtmlFilter == null )
            mRtmlFilter = new RtmlFilter();
        return mRtmlFilter;
    }

    /**
     * Returns the tab-delimited text file filter, creating it if needed.
     */
    private TdtFilter getTdtFilter()
    {
        if( mTdtFilter == null )
            mTdtFilter = new TdtFilter();
        return mTdtFilter;
    }

    /**
     * Returns the text file filter, creating it if needed.
     */
    private TextFilter getTextFilter()
    {
        if( mTextFilter == null )
            mTextFilter = new TextFilter();
        return mTextFilter;
    }

    /**
     * The JFileChooser custom file filter for RTML files.
     */
    public class RtmlFilter extends FileFilter
    {
        /**
         * Returns true if this filter will accept the specified file.
         */
        public boolean accept( File pFile )
        {
            // Directories are always accepted so the user can navigate; a file passes only when
            // Kit.getExtension returns exactly 'rtml', and a null extension rejects it.
            if( pFile.isDirectory() )
                return true;

            String extension = Kit.getExtension( pFile );
            if( extension != null )
            {
                if( extension.equals( "rtml" ) )
                    return true;
                else
                    return false;
            }
            return false;
        }

        /**
         * Returns the description of this filter.
         */
        public String getDescription()
        {
            return "Quality Monitor Markup Language Files";
        }
    }

    /**
     * The JFileChooser custom file filter for the old CWB format of tab-delimited text.
     */
    public class TdtFilter extends FileFilter
    {
        /**
         * Returns true if this filter will accept the specified file.
         */
        public boolean accept( File pFile )
        {
            // Same rule as the RTML filter, with the extension 'tdt'.
            if( pFile.isDirectory() )
                return true;

            String extension = Kit.getExtension( pFile );
            if( extension != null )
            {
                if( extension.equals( "tdt" ) )
                    return true;
                else
                    return false;
            }
            return false;
        }

        /**
         * Returns the description of this filter.
         */
        public String getDescription()
        {
            return "Tab-delimited Text Files";
        }
    }

    /**
     * The JFileChooser custom file filter for a text file.
     */
    public class TextFilter extends FileFilter
    {
        /**
         * Returns true if this filter will accept the specified file.
         */
        public boolean accept( File pFile )
        {
            // Same rule as the RTML filter, with the extension 'txt'.
            if( pFile.isDirectory() )
                return true;

            String extension = Kit.getExtension( pFile );
            if( extension != null )
            {
                if( extension.equals( "txt" ) )
                    return true;
                else
                    return false;
            }
            return false;
        }

        /**
         * Returns the description of this filter.
         */
        public String getDescription()
        {
            return "Text Files";
        }
    }

    /**
     * Returns the Wizard instance.
     */
    public static Wizard getInstance()
    {
        // Null until the constructor finishes its panel setup, and again after exit or fatalExit
        // clears it.
        return sWizard;
    }

    /**
     * Causes the program to exit with a fatal error popup dialog.
     * @param pErrorMessage     the error message to be displayed
     */
    public static void fatalExit( String pErrorMessage )
    {
        // The message always goes to standard error first, even when no dialog is shown later.
        System.err.println( "\nERROR: " + pErrorMessage + "\n" );
        Component dialogParent = null;
        if( sWizard != null )
            dialogParent = sWizard;
        else
        {
            //
            // Determine the active top-level frame and put up the error dialog.
            //
            Frame[] frames = JFrame.getFrames();
            if( frames != null )
            {
                if( frames.length > 0 )
                {
                    // The first visible frame is chosen; if none is visible the loop ends on the
                    // last one. Example: frames [hidden, visible, visible] give the second, and
                    // [hidden, hidden] also give the second.
                    for( int i = 0; i < frames.length; i++ )
                    {
                        dialogParent = frames[ i ];
                        if( dialogParent.isVisible() )
                            break;
                    }
                }
            }
        }
        // With no frame at all the JVM exits at once with status 0 and no dialog.
        if( dialogParent != null )
        {
            // Only the first fatal error since the last createFrame shows the dialog and runs the
            // shutdown; later calls only log, because the flag is cleared below and set back to
            // true only when createFrame ends.
            if( sFirstFatalError )
            {
                JOptionPane.showMessageDialog
                (
                    dialogParent,
                    "The Quality Monitor has encountered the following fatal condition and must exit.\n\n" + pErrorMessage,
                    "Quality Monitor -- Fatal Error",
                    JOptionPane.ERROR_MESSAGE
                );

                // The shutdown mirrors exit() but skips the confirmation prompt.
                if( sWizard != null )
                {
                    //
                    // Close the connection to the database.
                    //
                    WizardDB wizardDB = WizardDB.getInstance();
                    if( wizardDB != null )
                        wizardDB.closeConnection();

                    //
                    // Write the preferences.
                    //
                    sWizard.setSizeLocPreferences();

                    sWizard.dispose();
                    sWizard = null;
                }
                LaunchPanel.appClosed( "QUALITY_MONITOR_PERMISSION" );
                if( !LaunchPanel.anyOpenApps() )
                    System.exit( 0 );
            }
            sFirstFatalError = false;
        }
        else
            System.exit( 0 );
    }

    //
    // STATIC METHODS
    //

    /**
     * This is the main entry point method for the CWB application.
     */
    public static void main( String[] args ) throws Exception
    {
        //
        // Decode the command arguments to the app.
        //
        int argCount = args.length;
        // Any argument equal to -ENABLE_RULES, ignoring case, turns on sRulesEnabled; all other
        // arguments are ignored.
        for( int i = 0; i < argCount; i++ )
        {
            if( args[ i ].equalsIgnoreCase( "-ENABLE_RULES" ) )
                sRulesEnabled = true;
        }

        //
        // Initialize the system look and feel.
        //
        String system_lf_classname = UIManager.getSystemLookAndFeelClassName();
        // The Motif system look and feel is replaced by the cross-platform one; any other system
        // look and feel is used as it is.
        if( system_lf_classname.equals( "com.sun.java.swing.plaf.motif.MotifLookAndFeel" ) )
            UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName() );
        else
            UIManager.setLookAndFeel( system_lf_classname );

        //
        // Adjust the tooltip dismiss delay.
        //
        ToolTipManager toolTipMgr = ToolTipManager.sharedInstance();
        // Tooltips stay up for 6000 ms, six seconds, before they are dismissed.
        toolTipMgr.setDismissDelay( 6000 );
        // The event thread inherits no context and ends when idle without a window: it takes the
        // boot context and builds the frame in one runnable.
        final com.renrevia.infra.ArchExecution bootContext = com.renrevia.infra.ArchExecution.context();
        javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { com.renrevia.infra.ArchExecution.setContext(bootContext);
        try
        {
            createFrame();
        }
        catch( Exception ex )
        {
            // Frame creation failures are ignored.
        }
        } });
    }

    /**
     * Creates the CWB frame.
     */
    public static void createFrame() throws Exception
    {
        // The checks run in order (configured, reachable, schema created), and the first one that
        // fails calls fatalExit with its own message instead of building the frame.
        if( WizardDB.isDatabaseConfigured() )
        {
            if( WizardDB.isDatabaseAvailable() )
            {
                if( WizardDB.wasSchemaCreated() )
                {
                    Wizard wizardFrame = new Wizard();
                    // sWizard is non-null only when the constructor got through its panel setup,
                    // so a frame that failed to initialize is never sized, shown or registered.
                    if( sWizard != null )
                    {
                        // Missing keys give a location of 50, 50 and a size of 1010 by 800;
                        // Kit.center is applied after the saved location is set.
                        int x_loc = (int)sPrefs.getDouble( "cwb_location_x", 50 );
                        int y_loc = (int)sPrefs.getDouble( "cwb_location_y", 50 );
                        wizardFrame.setLocation( x_loc, y_loc );
                        int x_size = (int)sPrefs.getDouble( "cwb_size_x", 1010 );
                        int y_size = (int)sPrefs.getDouble( "cwb_size_y", 800 );
                        wizardFrame.setSize( x_size, y_size );
                        Kit.center( wizardFrame );
                        CWBTreePanel treePanel = wizardFrame.getTreePanel();
                        // The top tree node is selected before the frame becomes visible.
                        treePanel.setSelectedNode( treePanel.getTopNode() );
                        wizardFrame.setVisible( true );
                        wizardFrame.toFront();
                        // The frame is registered under the same key that exit and fatalExit later
                        // pass to appClosed.
                        LaunchPanel.appOpened( "QUALITY_MONITOR_PERMISSION", wizardFrame );
                    }
                }
                else
                {
                    fatalExit( "The Quality Monitor database schema has not been created in configured Quality Monitor datasource!" );
                }
            }
            else
            {
                fatalExit( "Can't connect to Quality Monitor database!" );
            }
        }
        else
        {
            fatalExit( "Quality Monitor datasource -- \"workbench.datasource\" is not defined in configuration!" );
        }
        // The flag is reset at the end so that a fatal error in a later createFrame call shows its
        // dialog again, even if this call's fatalExit cleared it.
        sFirstFatalError = true;
    }
}
