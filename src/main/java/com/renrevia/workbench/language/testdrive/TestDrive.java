/*
 * Builds and runs a Swing window where a user types a question and chooses a request language,
 * domain list, subject, optional test profile and response languages, then sends an AnswerQuestion
 * request through a client connection. The constructor lays out the controls, restores earlier
 * values and window bounds from user preferences, and attaches listeners. The Ask button or Enter
 * calls askQuestion, which locks the input, saves the current choices and starts a
 * QuestionAnswerer. That worker starts a second worker that applies the profile, sends the request
 * and restores the services' domain lists. Meanwhile the first worker copies session log entries
 * into the log tabs every 500 ms until the second one finishes. The response goes to the XML
 * browser tab and the Save XML button, and to an external browser when configured, while
 * actionPerformed keeps the domain list, subject and profile selections from contradicting each
 * other.
 */
package com.renrevia.workbench.language.testdrive;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.client.transport.Client;
import com.renrevia.infra.gateway.html.HTMLOutput;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.log.LogEntry;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.preference.PreferenceService;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusPanel;
import com.renrevia.workbench.gui.BaseLanguageComboBox;
import com.renrevia.workbench.gui.DomainListComboBox;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.LocaleLanguageComboBox;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.gui.WorkbenchHelpBroker;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.highlight.IMLEditorKit;
import com.renrevia.workbench.language.highlight.SQLEditorKit;
import com.renrevia.workbench.language.highlight.VILEditorKit;
import com.renrevia.workbench.language.search.LanguagePicker;
import com.renrevia.workbench.language.versioning.ConflictFrame;
import com.renrevia.workbench.util.BrowserControl;
import com.renrevia.workbench.wizard.DBKit;
import com.renrevia.workbench.wizard.RunTest;
import com.renrevia.workbench.wizard.TestProfile;
import com.renrevia.workbench.wizard.VariableSetting;
import com.renrevia.workbench.wizard.WizardDB;
import com.renrevia.workbench.xmlbrowser.XmlBrowserPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The frame is its own ActionListener for the domain list, language panel, subject and profile
 * combo boxes, and actionPerformed tells these apart by the event source.
 */
public class TestDrive extends JFrame implements ActionListener 
{
	/**
	 * Set by main and createFrame and cleared in close, so getInstance returns null while no
	 * window is open.
	 */
	static TestDrive sTestDrive = null;

	static final String DEFAULT_LANGUAGE = " Default";
	/**
	 * Preference keys for the last domain list, language name, profile name and subject.
	 * askQuestion and actionPerformed write them, and the constructor and setTestProfiles read
	 * them back.
	 */
	static final String DOMAIN_LIST_PREF = "TestDriveDomainList";
	static final String LANGUAGE_PREF = "TestDriveLanguage";
	static final String PROFILE_PREF = "TestDriveProfile";
	static final String SUBJECT_PREF = "TestDriveSubject";
	/**
	 * Test profile variable whose comma-separated value fills the response language picker in
	 * setTestProfile. The worker skips it when it copies the other profile variables into
	 * preferences.
	 */
	static final String RESULT_LANGUAGE_VARIABLE = "result_language";
	
	private String mBaseURL;								// the content URL
	
	/**
	 * Read from the testdrive.logview config list. Each view gets its own tab, is cleared before
	 * every question and receives each new session log entry in showMessages.
	 */
	private LogView[] mLogViews;

	private JTextField mQuestionField = new JTextField(30);
	
	private JCheckBox mExpandCheckBox = new JCheckBox("", false); 
	
	private JButton mAskButton = new JButton("Ask");
	private JButton mSaveXMLButton = new JButton("Save XML");
	
	private WLabel mTestProfileLabel = new WLabel("Test Profile:");
	private JComboBox mTestProfileComboBox = new JComboBox();
	private LanguageSelectionPanel mLanguageSelectionPanel = new LanguageSelectionPanel(null, null, true, "Request Language");
	/**
	 * Declared after the language panel because this initializer reads that panel's selected
	 * language. Fields initialize in declaration order, so the panel must already exist here.
	 */
	private DomainListComboBox mDomainListComboBox = new DomainListComboBox(mLanguageSelectionPanel.getSelectedLanguage(), false, true);
	
	private JComboBox mSubjectComboBox = new JComboBox();
	private JTabbedPane mMessageTabs = new JTabbedPane();
	
	/**
	 * Installed on worker threads with SessionAccess.set. It starts as Session("0") and is
	 * replaced after each request by the session current at that point, and the polling loop reads
	 * log entries from it.
	 */
	private Session mSession;
	private Key mExternalBrowserKey = new Key("testdrive.external-browser");
	/**
	 * Incremented before each request, so the first question is sent with 0. The same value goes
	 * out as both TransactionId and PriorTransactionId.
	 */
	protected int mTransactionID = -1;
	protected StatusPanel mStatusPanel = new StatusPanel();
	private XmlBrowserPanel mXmlBrowserPanel;
	
	private String mSubject = "";
	protected Language mLanguage = null;
	private TestProfile mTestProfile = null;

	// to avoid performance issue => save the subjects for the question type combo box
	private Set mSubjects = null;
	/**
	 * Preferences node of the Launcher class's package. It holds the window bounds, the ExpandIML
	 * flag, the XML export directory and the saved selections.
	 */
	private Preferences mPrefs = Preferences.userNodeForPackage(Launcher.class);
	
	/**
	 * Holds language labels rather than codes; the worker maps them back to language names for
	 * setResultLanguage.
	 */
	private LanguagePicker mResultLangPicker = new LanguagePicker();
	private JButton mClearLangsButton = new JButton("Clear");
	/**
	 * False while a question runs: askQuestion clears it and reenableAskButton sets it again.
	 * questionChanged also sets it to true on each text edit.
	 */
	private boolean mAvailable = true;
	/**
	 * Last response received; saveXMLToFile writes nothing while this is null.
	 */
	private Response mXmlResponse = null;
	
	static{

		// Register our custom editor kits to handle custom document content types
		
		JEditorPane.registerEditorKitForContentType("text/iml",
		    "com.renrevia.workbench.language.highlight.IMLEditorKit", IMLEditorKit.class.getClassLoader());
		// Each kit is registered by class name together with a class loader, so the kit class is
		// only loaded when an editor pane first asks for that content type.
		JEditorPane.registerEditorKitForContentType("text/vil",
		    "com.renrevia.workbench.language.highlight.VILEditorKit", VILEditorKit.class.getClassLoader());
		JEditorPane.registerEditorKitForContentType("text/sql", 
			"com.renrevia.workbench.language.highlight.SQLEditorKit", SQLEditorKit.class.getClassLoader());
	}

	/**
	 * Saves the window position and size under the same four keys the constructor reads back. It
	 * then disposes the frame, clears the static instance and reports the close to LaunchPanel and
	 * Launcher.
	 */
	private void close() 
	{
		mPrefs.putDouble("testdrive_location_x", getLocation().getX());
		mPrefs.putDouble("testdrive_location_y", getLocation().getY());
		mPrefs.putDouble("testdrive_size_x", getSize().getWidth());
		mPrefs.putDouble("testdrive_size_y", getSize().getHeight());
		dispose();
		sTestDrive = null;
		LaunchPanel.appClosed("TESTING_PERMISSION");
	    Launcher.exitIfNoLiveApps();
		
	}
	
	/**
	 * Builds the whole window on the calling thread; main runs it on the event thread. Listeners
	 * are attached before the saved values are restored further down, so those restores go through
	 * actionPerformed like user selections do.
	 */
	public TestDrive() throws Exception{
		mSession = new Session("0");	
		
		// create the menu bar and menu
		JMenu fileMenu = new JMenu(Resources.get("MENU_FILE"));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);
		Action quit_action = new AbstractAction(Resources.get("MENU_EXIT"), GUIKit.icon("BLANK_SMALL")) {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};
		JMenuItem quit = fileMenu.add(quit_action);
		// 8 and 2 are the values of InputEvent.ALT_MASK and InputEvent.CTRL_MASK.
		int alt = 8;
		int ctrl = 2;
		quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, alt));
		quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ctrl));
		setTitle("Test Drive");

		// set common application frame properties
		Image image = GUIKit.icon("TEST_DRIVE_SMALL").getImage();
		setIconImage(image);
		WorkbenchHelpBroker hb = WorkbenchHelpBroker.getInstance();
		if(hb!=null){
			hb.enableHelp(this, "O1272");
		}
		
		
		// Log view tabs are added first, so the XML Results tab comes after all of them.
		setupLogViewers();
		mXmlBrowserPanel = new XmlBrowserPanel();
		mMessageTabs.addTab("XML Results", mXmlBrowserPanel);
		WLabel blurb1 = new WLabel("Test the system by asking a question.");
		JLabel questionLabel = new JLabel(GUIKit.icon("QUESTION_Q"));
		
		LaunchPanel launchPanel = new LaunchPanel("TESTING_PERMISSION");
		// If install.home cannot be read, the ConfigException is dropped and mBaseURL stays null.
		try {
			mBaseURL = "file://"+Execution.context().config().get(new Key("install.home"))+"/webapps/";
		} catch (ConfigException e) {
		}
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		
		//Configure the ASK button.
        mAskButton.setEnabled(false);
		// Exceptions from askQuestion are passed to Kit.handleProgramException instead of leaving
		// the event thread.
		mAskButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
                try{
				    askQuestion();
                } catch(Exception ex) {
                    Kit.handleProgramException(ex);
				}
			}
		});

        //Enable/disable the Ask button based on whether there is question text.
        mQuestionField.getDocument().addDocumentListener(new DocumentListener(){
            // changedUpdate reports only attribute changes, which never change the text length, so
            // only insertions and removals re-check the button.
            public void changedUpdate(DocumentEvent e){}
            public void insertUpdate(DocumentEvent e){questionChanged();}
            public void removeUpdate(DocumentEvent e){questionChanged();}
        });
        
        //Enter in the question field asks the question.
        mQuestionField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
                try{
                     // Enter asks only while the button is enabled, so an empty field or a
                     // question already running does nothing.
                     if(mAskButton.isEnabled()){
                         askQuestion();
                     }
                } catch(Exception ex) {
                    Kit.handleProgramException(ex);
				}
			}
		});
        
        mDomainListComboBox.addActionListener(this);
		mLanguageSelectionPanel.addActionListener(this);
        mSubjectComboBox.addActionListener(this);
        mTestProfileComboBox.addActionListener(this);
        // setConceptExpansion stores the flag with put as the text true or false, which getBoolean
        // reads back. The request sends that same text as ExpandIML.
        mExpandCheckBox.setSelected(mPrefs.getBoolean("ExpandIML", false));
		// The listener is attached after the saved state is applied, so startup shows no warning
		// dialog.
		mExpandCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                setConceptExpansion(selected);
            }
		});

		mClearLangsButton.setMargin(new Insets(0, 0, 0, 0));
		mClearLangsButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		mClearLangsButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Clearing the picker only empties the response language selection; the next
				// request then carries no result language.
				if (mResultLangPicker!=null) {
					mResultLangPicker.clear();
				}
				
			}
		});
		
		// Stays disabled until setXml receives the first response.
		mSaveXMLButton.setEnabled(false);
		mSaveXMLButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				try{
					saveXMLToFile();
				} catch(Exception ex) {
                    Kit.handleProgramException(ex);
				}
			}
		});
		
        
        // The saved value is looked up as a language code, with "en" used when nothing was saved.
        String languageName = mPrefs.get(LANGUAGE_PREF, "en");
		if (languageName != null) {
			mLanguageSelectionPanel.setSelectedLanguage(LanguageComboBox.getLanguageByCode(languageName));
		}
		
		// The subject list must be filled before the saved subject is selected: on a non-editable
		// JComboBox, setSelectedItem with a value not in the list leaves the selection unchanged.
		setSubjects();
        String subject = mPrefs.get(SUBJECT_PREF, null);
		if (subject != null) {
			mSubjectComboBox.setSelectedItem(subject);
		}
		
        String domainName = mPrefs.get(DOMAIN_LIST_PREF, null);
		if (domainName != null) {
			mDomainListComboBox.setDomainListByName(domainName);
		}
		
		
        // Runs after the language, subject and domain list restores, so a profile it selects and
        // applies sets those controls last.
        setTestProfiles();
				
		Insets li = new Insets(0,0,0,0);

		// The status panel goes in the south (bottom, narrow ) .
		JPanel bottom_panel = new JPanel();
		// The status panel takes the spare width of the bottom row, and the launch panel sits to
		// its right at its natural size.
		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints constraints2 = new GridBagConstraints();
		bottom_panel.setLayout(gridbag2);
		constraints2.gridx= 0;
		constraints2.gridy = 0;
		constraints2.weightx = 1;
		constraints2.weighty = 0;
		constraints2.insets = new Insets(2,1,0,2);
		constraints2.anchor = GridBagConstraints.WEST;
		constraints2.fill = GridBagConstraints.HORIZONTAL;
		gridbag2.setConstraints(mStatusPanel, constraints2);
		bottom_panel.add(mStatusPanel);
		
		constraints2.gridx++;
		constraints2.weightx = 0;
		constraints2.insets = new Insets(2,50,0,2);
		constraints2.anchor = GridBagConstraints.EAST;
		gridbag2.setConstraints(launchPanel, constraints2);
		bottom_panel.add(launchPanel);
		
		// main layout
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		// Main grid rows: 0 holds the blurb across two columns, 1 the question panel and Ask, 2
		// the options panel and Save XML, 3 the tabs, and 4 the bottom panel. Only row 3 has
		// weighty 1, so it takes all extra height.
		getContentPane().setLayout(gridbag);

		constraints.gridx= 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.insets = new Insets(2,5,2,5);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridwidth = 2;
        gridbag.setConstraints(blurb1, constraints);
		getContentPane().add(blurb1);
		
		JPanel questionPanel=new JPanel();
        GridBagLayout gridbag3 = new GridBagLayout();
	    GridBagConstraints constraints3 = new GridBagConstraints();
	    questionPanel.setLayout(gridbag3); 
	    constraints3.gridx = 0;
	    constraints3.gridy = 0;
	    constraints3.weightx = 0;
	    constraints3.weighty = 0;
	    constraints3.insets = new Insets(2,5,2,0);
	    constraints3.anchor = GridBagConstraints.WEST;
	    gridbag3.setConstraints(questionLabel, constraints3);
	    questionPanel.add(questionLabel);
	    
	    constraints3.gridwidth = 1;
	    constraints3.gridx++;
	    constraints3.weightx = 1;
	    constraints3.insets = new Insets(2,2,2,2);
	    constraints3.anchor = GridBagConstraints.EAST;
	    constraints3.fill = GridBagConstraints.HORIZONTAL;
	    gridbag3.setConstraints(mQuestionField, constraints3);
	    questionPanel.add(mQuestionField);


	    constraints.gridwidth = 1;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(questionPanel, constraints);
		getContentPane().add(questionPanel);
		
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(mAskButton, constraints);
		getContentPane().add(mAskButton);
		
		/////////////////////////// combo boxes panel ////////////
		JPanel optionPanel = new JPanel();
        GridBagLayout gridbag4 = new GridBagLayout();
	    GridBagConstraints constraints4 = new GridBagConstraints();
	    optionPanel.setLayout(gridbag4); 
	    constraints4.gridx = 0;
	    constraints4.gridy = 0;
	    // The language panel spans both rows of the options grid. Row 0 then holds profile, domain
	    // list, subject and expansion in columns 1 to 8.
	    constraints4.gridheight = 2;
	    constraints4.weightx = 2;
	    constraints4.anchor = GridBagConstraints.WEST;
	    constraints4.fill = GridBagConstraints.HORIZONTAL;
	    constraints4.insets = new Insets(0,1,0,0);
	    gridbag4.setConstraints(mLanguageSelectionPanel, constraints4);
	    optionPanel.add(mLanguageSelectionPanel);
	    
		constraints4.gridx++;
	    constraints4.gridy = 0;
	    constraints4.gridheight = 1;
		constraints4.weightx = 1;
		constraints4.anchor = GridBagConstraints.EAST;
		constraints4.fill = GridBagConstraints.NONE;
	    constraints4.insets = new Insets(0,5,0,0);
	    gridbag4.setConstraints(mTestProfileLabel, constraints4);
	    optionPanel.add(mTestProfileLabel);
	    
	    constraints4.gridx++;
	    constraints4.insets = new Insets(0,1,0,0);
	    constraints4.anchor = GridBagConstraints.WEST;
		constraints4.fill = GridBagConstraints.HORIZONTAL;
	    gridbag4.setConstraints(mTestProfileComboBox, constraints4);
	    optionPanel.add(mTestProfileComboBox);
		
		WLabel dgl = new WLabel("Domain List:");
		constraints4.gridx++;
		constraints4.weightx = 1;
		constraints4.anchor = GridBagConstraints.EAST;
		constraints4.fill = GridBagConstraints.NONE;
        constraints4.insets = new Insets(0,10,0,0);
		gridbag4.setConstraints(dgl, constraints4);
		optionPanel.add(dgl);
	    
		constraints4.gridx++;
		constraints4.insets = new Insets(0,1,0,0);
		constraints4.anchor = GridBagConstraints.WEST;
		constraints4.fill = GridBagConstraints.HORIZONTAL;
        gridbag4.setConstraints(mDomainListComboBox, constraints4);
		optionPanel.add(mDomainListComboBox);
	    		
		// the subject type combo box
		WLabel subjectLabel = new WLabel("Subject:");
		constraints4.gridx++;
		constraints4.weightx = 1;
		constraints4.anchor = GridBagConstraints.EAST;
		constraints4.fill = GridBagConstraints.NONE;
        constraints4.insets = new Insets(0,10,0,0);
		gridbag4.setConstraints(subjectLabel, constraints4);
		optionPanel.add(subjectLabel);
	    
		constraints4.gridx++;
		constraints4.weightx = 0;
		constraints4.insets = new Insets(0,1,0,0);
		constraints4.anchor = GridBagConstraints.WEST;
		constraints4.fill = GridBagConstraints.HORIZONTAL;
        gridbag4.setConstraints(mSubjectComboBox, constraints4);
		optionPanel.add(mSubjectComboBox);

		WLabel expansionLabel = new WLabel("Concept expansion:");
		constraints4.gridx++;
		constraints4.weightx = 0;
		constraints4.anchor = GridBagConstraints.WEST;
		constraints4.fill = GridBagConstraints.NONE;
        constraints4.insets = new Insets(0,5,0,0);
		gridbag4.setConstraints(expansionLabel, constraints4);
		optionPanel.add(expansionLabel);

		constraints4.gridx++;
		constraints4.insets = new Insets(0,2,0,10);
        gridbag4.setConstraints(mExpandCheckBox, constraints4);
		optionPanel.add(mExpandCheckBox);

		WLabel responseLanguageLabel = new WLabel("Response Language(s):");
		// Row 1 of the options grid starts under the profile label: the label covers columns 1 and
		// 2, the picker columns 3 to 7, and the Clear button sits in column 8 under the check box.
		constraints4.gridx=1;
		constraints4.gridy++;
		constraints4.gridwidth = 2;
		constraints4.weightx = 0;
		constraints4.fill = GridBagConstraints.NONE;
        constraints4.insets = new Insets(0,10,0,0);
		gridbag4.setConstraints(responseLanguageLabel, constraints4);
		optionPanel.add(responseLanguageLabel);
	    
		constraints4.gridx+=2;
		constraints4.weightx = 1.0;
		constraints4.gridwidth = 5;
        constraints4.insets = new Insets(0,2,0,0);
		constraints4.fill = GridBagConstraints.HORIZONTAL;
        gridbag4.setConstraints(mResultLangPicker, constraints4);
		optionPanel.add(mResultLangPicker);

		constraints4.gridx = 8;
		constraints4.weightx = 0;
		constraints4.weighty = 1.0;
        constraints4.insets = new Insets(0,0,0,0);
		constraints4.fill = GridBagConstraints.NONE;
        gridbag4.setConstraints(mClearLangsButton, constraints4);
		optionPanel.add(mClearLangsButton);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridbag.setConstraints(optionPanel, constraints);
		getContentPane().add(optionPanel);
		
		constraints.gridx = 1;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(mSaveXMLButton, constraints);
		getContentPane().add(mSaveXMLButton);

		
		constraints.gridwidth = 2;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(5,5,0,5);
		// getMessages returns the tab pane that already holds the log views and the XML tab.
		JComponent m = getMessages();
		gridbag.setConstraints(m, constraints);
		getContentPane().add(m);
		
		constraints.gridy++;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0,0,0,0);
		gridbag.setConstraints(bottom_panel, constraints);
		getContentPane().add(bottom_panel);
		
		// set positions
		int x_loc = (int)mPrefs.getDouble("testdrive_location_x", 0);	
		// With no saved bounds, the window opens at 0,0 with the full width and height of
		// LEKSKit.SCREEN_SIZE.
		int y_loc = (int)mPrefs.getDouble("testdrive_location_y", 0);
		int x_size = (int)mPrefs.getDouble("testdrive_size_x", LEKSKit.SCREEN_SIZE.width);
		int y_size = (int)mPrefs.getDouble("testdrive_size_y", LEKSKit.SCREEN_SIZE.height);
		setLocation(x_loc,y_loc);
		setSize(x_size,y_size);
		// Shown only after all components and bounds are set, so the first paint already has the
		// final layout.
		show();						
		
	}
	
	/**
	 * Runs on each insertion or removal. An all-space question enables the button, but askQuestion
	 * trims it and then does nothing.
	 */
	private void questionChanged(){
		if(mAskButton != null){
		  mAskButton.setEnabled(mQuestionField.getText().length() > 0);
		  mAvailable=true;
		}
	}
	
	
	public boolean isAvailable(){
		return mAvailable;
	}
    
	/**
	 * Rebuilds the profile combo with an empty first entry, meaning no profile, followed by the
	 * profiles from the wizard database when it is available and its schema exists. The profile
	 * whose name equals the PROFILE_PREF value read at that point is selected and applied, and if
	 * several share that name the last one wins. The label and combo are visible only when at
	 * least one profile was loaded.
	 */
	public void setTestProfiles(){
        try{
    		// This frame already listens to the combo box, so clearing it and adding the first
    		// entry can run the profile branch of actionPerformed.
    		mTestProfileComboBox.removeAllItems();
            mTestProfileComboBox.addItem("");
            
			boolean testProfileFound = false;
    		
            if(WizardDB.isDatabaseAvailable() && WizardDB.wasSchemaCreated()){
    			ArrayList tpList=DBKit.getAllTestProfiles();
    	
    			if(tpList!=null){
    				String preferredProfile = mPrefs.get(PROFILE_PREF, "Default");
    				TestProfile selectProfile = null;
    
    				Iterator i = tpList.iterator();
    				while(i.hasNext()){
    					TestProfile testProfile = (TestProfile)i.next();
    					testProfileFound = true;
                        if(testProfile.getName().equals(preferredProfile)){
                            selectProfile = testProfile;
                        }
                        mTestProfileComboBox.addItem(testProfile);
                    }
    				
                    if(selectProfile != null){
                        mTestProfileComboBox.setSelectedItem(selectProfile);
                        setTestProfile(selectProfile);
                    }
                }
    		}
			
			mTestProfileLabel.setVisible(testProfileFound);
			mTestProfileComboBox.setVisible(testProfileFound);
						
        } catch(Exception ex) {
			Kit.handleProgramException(ex);
		}
	}
	
	public void setStatus(String pStatusMsg){
		if(mStatusPanel != null) {
			mStatusPanel.set(pStatusMsg);
		}
	}

	public DomainList getDomainList(){
		return mDomainListComboBox.getDomainList();
	}
	
	private JComponent getMessages() throws IOException {
		return mMessageTabs;
	}
	
	/**
	 * Reads testdrive.external-browser as a Boolean and returns true only when it holds
	 * Boolean.TRUE; null or false gives false. If the read or the cast throws, the exception is
	 * passed on and true is returned.
	 */
	private boolean useExternalBrowser() {
		try {
			Boolean useExternalBrowser = (Boolean) Execution.context().config().get(mExternalBrowserKey);
			return (useExternalBrowser != null) && (useExternalBrowser == Boolean.TRUE);
		} catch (Exception ex) { 
			Kit.handleProgramException(ex);
			return true;
		}
	}
	
	/**
	 * Warns only when expansion is being turned off, then records the state. It is called from the
	 * check box's item listener, and setSelected with the state the box already has fires no
	 * further item event.
	 */
	public void setConceptExpansion(boolean pExpandConcepts){
		if(!pExpandConcepts){
			JOptionPane.showMessageDialog(this, "<html>This option is necessary to see the<br> effect of changes that have been made<br> to the ontology.  Only turn this off if<br> the content has been reindexed with the changes.", "Warning", JOptionPane.WARNING_MESSAGE);
		}
		mExpandCheckBox.setSelected(pExpandConcepts);
        mPrefs.put("ExpandIML", pExpandConcepts+"");
	}
	
	/**
	 * set the subjects into the subject type combo box
	 */
	public void setSubjects(){
		// Subject names are loaded once and cached; updateSubjectMapComboBox clears the cache to
		// force a reload. The TreeSet keeps the names sorted and unique, and the empty entry,
		// which sorts first, means no subject.
		if(mSubjects == null){
			mSubjects=new TreeSet();
			mSubjects.add("");

			try{
				// Only enabled subject maps are listed. If the lookup fails partway, the names
				// added before the failure are kept.
				Iterator smi=Execution.context().domainDataService().getAll("SUBJECT_MAP");
                if(smi!=null){
                    while(smi.hasNext()){
                        SubjectMap subjectMap=(SubjectMap)smi.next();
                        if(subjectMap.isEnabled()){
                            mSubjects.add(subjectMap.getName());
                        }
                    }
                }				
			}catch(Exception ex){
                Kit.handleProgramException(ex);
			}
		}
		
		// The current choice is kept across the rebuild. When nothing is selected, the configured
		// default subject map is used instead, and a ConfigException there is ignored, leaving the
		// combo on the empty first entry.
		String selectedSubject = (String) mSubjectComboBox.getSelectedItem();
        
        if(selectedSubject == null){
            try{
                selectedSubject = (String)Execution.context().config().get(new Key("serviceConfiguration[default].dictionary.default-subjectmap"));
            } catch ( ConfigException ce ){}
        }
		// This frame listens to the combo box, so the rebuild and the reselection below can run
		// the subject branch of actionPerformed.
		mSubjectComboBox.removeAllItems();
		Iterator i = mSubjects.iterator();
		while(i.hasNext()){
			String subject = (String)i.next();
			mSubjectComboBox.addItem(subject);
		}
        if(selectedSubject != null){
            mSubjectComboBox.setSelectedItem(selectedSubject);
        }
	}

	/**
	 * Expects the testdrive.logview config value to be a List whose elements are LogView
	 * components, and uses each element's toString as its tab title.
	 */
	private void setupLogViewers() {
		try {
			mLogViews = (LogView[])(((List) Execution.context().config().get(new Key("testdrive.logview"))).toArray(new LogView[]{}));
			for (int i = 0; i < mLogViews.length; i++) {
				mMessageTabs.addTab(mLogViews[i].toString(), mLogViews[i]);
			}
		} catch (ConfigException ex) {
			Kit.handleProgramException(ex);
		}
	}
	
	/**
	 * Drops the cached subject set so setSubjects reads the subject maps again.
	 */
	public void updateSubjectMapComboBox(){
		mSubjects = null;
		setSubjects();
	}
	
	/**
	 * Reloads the domain lists for the currently selected request language, with the same two
	 * flags the field initializer uses.
	 */
	public void updateDomainListComboBox(){
		DomainListComboBox.loadDomainLists(mDomainListComboBox, 	
				mLanguageSelectionPanel.getSelectedLanguage(),
				false, 
				true);
	}
	
	/**
	 * Copies a profile's subject, language, domain list and response languages into the controls.
	 * Three listeners are removed first so these selections do not run actionPerformed, which
	 * would clear the subject or the domain list and reset the profile combo; they are re-added at
	 * the end. With null, the method only records that no profile is active and leaves the
	 * controls as they are.
	 */
	public void setTestProfile(TestProfile pTestProfile){
		mTestProfile = pTestProfile;
		if(mTestProfile != null){
			mDomainListComboBox.removeActionListener(this);
			mLanguageSelectionPanel.removeActionListener(this);
	        mSubjectComboBox.removeActionListener(this);

			String domainList = mTestProfile.getDomainList();
			String language = mTestProfile.getLanguage();
			String subject = mTestProfile.getSubject();
			
			mSubjectComboBox.setSelectedItem(subject);
	        // The domain list combo is given the profile's language before the profile's domain
	        // list name is applied to it.
	        if(language != null){
	        	mLanguageSelectionPanel.setSelectedLanguage(LanguageComboBox.getLanguageByCode(language));
	            mDomainListComboBox.setLanguage(mLanguageSelectionPanel.getSelectedLanguage());
	        }
	        
	        if(subject != null){
	        	mSubjectComboBox.setSelectedItem(subject);
	        }
	        mDomainListComboBox.setDomainListByName(domainList);
	        
	        // The picker is cleared even when the profile has no result_language variable, so
	        // response languages from an earlier profile do not carry over.
	        mResultLangPicker.clear();
	        List variableSettings = mTestProfile.getVariableSettings();
	        
	        if(variableSettings != null){
	        	VariableSetting variableSetting = null;
	        	String variableName = null;
		        String variableValue = null;
		        
	        	Iterator vi = variableSettings.iterator();
	        	while(vi.hasNext()){
	        		variableSetting = (VariableSetting)vi.next();
	        		variableName = variableSetting.getName();
					variableValue = variableSetting.getValue();
					// Each comma-separated code is trimmed and looked up in the language code map.
					// An exact key adds that language's label; otherwise a two-letter code adds
					// the label of every key that starts with it. For example, with "en, xy" where
					// "xy" is not a key, "en" adds its own label and "xy" adds those of keys such
					// as "xy_1".
					if(variableName.equals(RESULT_LANGUAGE_VARIABLE)){
						String[] valueArray = variableValue.split(",");
						Map langCodeMap = LanguageComboBox.getLanguageCodeMap();
						Set keys = langCodeMap.keySet();
						Set resultLanguageNameSet = new HashSet();
						for (int i = 0; i < valueArray.length; i++) {
							String value = valueArray[i];
							if (value != null) {
								value = value.trim();
								if (value.length() > 0) {
									Language resultLanguage = (Language) langCodeMap.get(value);
									if (resultLanguage != null) {
										resultLanguageNameSet.add(resultLanguage.getLabel());
									} else if (value.length() == 2){//truncated language code
										Iterator li = keys.iterator();
										while (li.hasNext()) {
											String langKey = (String) li.next();
											if (langKey.startsWith(value)) {
												resultLanguage = (Language) langCodeMap.get(langKey);
												if (resultLanguage != null) {
													resultLanguageNameSet.add(resultLanguage.getLabel());										
												}
											}
										}
									}
								}
							}
						}
						mResultLangPicker.setSelectedItems(resultLanguageNameSet);
						// Only the first result_language setting in the profile is used.
						break;
		    		}
		    	}
			}
	        mDomainListComboBox.addActionListener(this);
	        mLanguageSelectionPanel.addActionListener(this);
	        mSubjectComboBox.addActionListener(this);
		}
	}

	/**
	 * Drives the window from other code: it selects the profile, which runs the profile branch of
	 * actionPerformed, unticks concept expansion, fills in the question and simulates Enter.
	 * Unticking fires the item listener, so the warning dialog appears if the box was ticked.
	 * setText enables Ask through questionChanged, and postActionEvent then asks. The result is
	 * true once the question is handed over, not once it is answered, and false while a question
	 * runs or when pQuestion is null.
	 */
	public boolean askQuestion(TestProfile pTestProfile, String pQuestion){
        boolean succeeded = false;
		if(isAvailable() && (pQuestion!=null)){
			mTestProfileComboBox.setSelectedItem(pTestProfile);
			mExpandCheckBox.setSelected(false);
			mQuestionField.setText(pQuestion);
			mQuestionField.postActionEvent();
            succeeded = true;
		}
        return succeeded;
	}
	
	/**
	 * Ignored while a question runs or when the text is blank, and open version conflicts block it
	 * with a warning. Otherwise it captures language, subject and domain list into fields the
	 * worker reads and saves them as preferences. It then clears the log views and starts a
	 * QuestionAnswerer.
	 */
	private void askQuestion() throws Exception{
		String question = mQuestionField.getText().trim();
		if(isAvailable() && question.length() > 0){
			if(ConflictFrame.conflictsExist()) {
			    JOptionPane.showMessageDialog(this,
		            Resources.get("CANT_TEST_WITH_CONFLICTS_MSG"),
		            Resources.get("CANT_TEST_WITH_CONFLICTS_TITLE"),
		            JOptionPane.WARNING_MESSAGE);
			    return;
			}
			// Input stays locked until the inner worker's finished calls reenableAskButton.
			mAvailable = false;
			mAskButton.setEnabled(false);
			mQuestionField.setEnabled(false);
			mLanguage = mLanguageSelectionPanel.getSelectedLanguage();
			mSubject = (String) mSubjectComboBox.getSelectedItem();
			DomainList domainList = mDomainListComboBox.getDomainList();
			String domainListName = (domainList!=null) ? domainList.getName() : null;
            if(domainListName != null){
                mPrefs.put(DOMAIN_LIST_PREF, domainListName);
            }
            if(mLanguage != null){
                mPrefs.put(LANGUAGE_PREF, mLanguage.getName());
            }
            if(mSubject != null){
                mPrefs.put(SUBJECT_PREF, mSubject);
            }
			for(int i = 0; i < mLogViews.length; i++) {
				mLogViews[i].clear();
			}
			new QuestionAnswerer(question).start();
		}
	}

	/**
	 * The HTML is used only when the external browser option holds; otherwise nothing is done with
	 * it here.
	 */
	private void showResults(String pHtml) throws IOException {
		if(useExternalBrowser()){
			BrowserControl.displayHTML(pHtml);
		}
	}
	
	/**
	 * Empties the log list of the session installed on the current thread, so showMessages
	 * starting at 0 sees only entries from the new question.
	 */
	private void clearMessages() throws Exception {
		Session session = SessionAccess.get();
		if (session != null) {
			session.clearLogList();
		}
	}
	
	/**
	 * Copies session log entries from index pStart to the end into every log view and returns the
	 * index after the last one, which the caller passes back on the next call. For example, with
	 * pStart 3 and five entries, entries 3 and 4 are added and 5 is returned. Without a session it
	 * returns 0, and null entries are skipped but still counted.
	 */
	private int showMessages(int pStart) throws Exception {
		int rc = 0;
		Session session = SessionAccess.get();
		if (session != null) {
			ArrayList list = session.getLogList();
			for (rc = pStart; rc < list.size(); rc++) {
				LogEntry entry = (LogEntry) list.get(rc);
				if (entry != null) {
					for (int j = 0; j < mLogViews.length; j++) {
						mLogViews[j].addLogEntry(entry);
					}
				}
			}
		}
		return rc;
	}
	
	
	/**
	 * Called from inside the worker's construct. It keeps the response for Save XML, enables that
	 * button and loads the response into the XML browser tab.
	 */
	private void setXml(Response pXmlResponse) throws IOException {
		mXmlResponse = pXmlResponse;
		mSaveXMLButton.setEnabled(true);
		mXmlBrowserPanel.loadXmlBrowserFromNode(pXmlResponse);
	}
	
	/**
	 * Proposes the first answer_N.xml that does not exist yet in the last export directory, or in
	 * the temp directory by default, then remembers the directory the user picks. The file is
	 * written in UTF-8 from the response's toString, in a task queued with invokeLater.
	 */
	private void saveXMLToFile(){
		if (mXmlResponse!=null){
			String exportDirPath = mPrefs.get("TestDriveXMLExportDir", System.getProperty("java.io.tmpdir"));
			
			String exportPathPrefix = exportDirPath + File.separatorChar + "answer_";
			File exportPath = null;
			int index = 0;
			// N starts at 1 and counts up: with answer_1.xml and answer_2.xml present,
			// answer_3.xml is offered.
			while ((exportPath==null) || exportPath.exists()) {
				exportPath = new File(exportPathPrefix+(++index)+".xml");
			}
			
			JFileChooser chooser = new JFileChooser();
			 chooser.setDialogTitle("Save XML");
			 chooser.setSelectedFile(exportPath);
			 int returnVal = chooser.showSaveDialog(this);
			 
			 if(returnVal == JFileChooser.APPROVE_OPTION) {
				 File file = chooser.getSelectedFile();
				 String path = file.getPath();
				 String name = file.getName();
				 // The directory is the path before the file name with the trailing separator
				 // removed, so /tmp/answer_3.xml gives /tmp.
				 int nameIndex = path.lastIndexOf(name);
				 exportDirPath = path.substring(0, nameIndex-1);
				 mPrefs.put("TestDriveXMLExportDir", exportDirPath);
				 
				 SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							try{
								String charsetName = CharacterEncoding.UTF_8().getName();
								OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file),charsetName);
								out.write(mXmlResponse.toString());
								out.close();
							} catch(IOException ex){
								Kit.handleProgramException(ex);
							}
						}
					});
			 }
		}
	}
	
	/**
	 * Called from the inner worker's finished; it unlocks everything askQuestion locked.
	 */
	private void reenableAskButton(){
		mAvailable = true;
		mAskButton.setEnabled(true);
		mQuestionField.setEnabled(true);
	}

	public static TestDrive getInstance(){
		return sTestDrive;
	}
	
	/**
	 * Applies the launcher configuration and uses the system look and feel, or the cross-platform
	 * one when the system one is Motif. It then builds the frame on the event thread.
	 */
	public static void main(String[] pArgs) throws Exception{

		Launcher.setConfig();
		
		// set the look and feel
		String system_lf_classname = UIManager.getSystemLookAndFeelClassName();
		if(system_lf_classname.equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
		    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}else{
			UIManager.setLookAndFeel(system_lf_classname);
		}
				
		// The event thread inherits no context and ends when idle without a window: it takes the
		// boot context and builds the frame in one runnable.
		final ArchExecution bootContext = ArchExecution.context();
		// A checked exception from the constructor is wrapped in a RuntimeException so it can
		// leave run.
		SwingUtilities.invokeLater(new Runnable() { public void run() { ArchExecution.setContext(bootContext);
		try {
		TestDrive testdrive = sTestDrive = new TestDrive();
		
		testdrive.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				LaunchPanel.appClosed("TESTING_PERMISSION");
			    Launcher.exitIfNoLiveApps();
			}
		});
		} catch (Exception ex) { throw new RuntimeException(ex); }
		} });
	}


	/**
	 * Opens a new window unless version conflicts exist, replacing any instance held in
	 * sTestDrive. It registers the window with LaunchPanel under the permission name that close
	 * releases, and returns false on conflicts or when construction fails.
	 */
	public static boolean createFrame() throws Exception {
		if(ConflictFrame.conflictsExist()) {
		    JOptionPane.showMessageDialog(null,
	            Resources.get("CANT_TEST_WITH_CONFLICTS_MSG"),
	            Resources.get("CANT_TEST_WITH_CONFLICTS_TITLE"),
	            JOptionPane.WARNING_MESSAGE);
		    return false;
		}
		try {
			sTestDrive = new TestDrive();
			LaunchPanel.appOpened("TESTING_PERMISSION", sTestDrive);
			return true;
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
		return false;
	}
    
    /**
     * Handles one question with two workers: this outer one clears the session log and polls it
     * into the log views, while doWork sends the request. mDone is set in doWork's finished and
     * ends the polling. It is volatile because another thread writes it while this worker's loop
     * reads it.
     */
    class QuestionAnswerer extends SwingWorker {

    	/**
    	 * Set by doWork when it resets the context user for the profile; the outer finally then
    	 * restores the user through RunTest.
    	 */
    	private boolean mRestoreUser;
        private String mQuestion;
        private volatile boolean mDone = false;  
        
        QuestionAnswerer(String pQuestion) {
            mQuestion = pQuestion;
        }

        public Object construct() {
            try {
            	mRestoreUser = false;
                // ensure context session is set correctly
                SessionAccess.set(mSession);

                // and reset the log messages before doing this question
                clearMessages();

                // Runs as a separate worker so this outer one can keep polling the log while the
                // request blocks in client.process.
                SwingWorker doWork = new SwingWorker() {
                    public Object construct() {
                        // Set the thread priority
                        Thread thread = Thread.currentThread();
                        // A thread at NORM_PRIORITY 5 is raised to 7.
                        thread.setPriority(thread.getPriority()+2);

                        try {
                            //show the watchwheel
                            mStatusPanel.showProgress(true);
                            mStatusPanel.set("Looking for answers...");
                            
                            // ensure context session is set correctly
                            SessionAccess.set(mSession);
                            // Incremented here on the worker thread, just before the request that
                            // carries it is built.
                            mTransactionID++;
                            
                        	String savedDomainListName = null;
                            // The current collection filter is kept so it can be compared with the
                            // profile's collections; newCollectionList stays null when no profile
                            // is set.
                            final ArchExecution context = ArchExecution.context();								
							UnstructuredDataService uds = context.getUDS();
							List prevCollectionList = uds.getUnstructuredCollectionNamesFilter();
							List newCollectionList = null;

                            // set variables from test profile if present
                            if (mTestProfile != null) {
                            	List variableSettings = mTestProfile.getVariableSettings();
                            	if (variableSettings != null) {
                            		VariableSetting variableSetting = null;
									String variableName = null;
		                            String variableValue = null;
									
	        						try {
				       					
	        							PreferenceService prefs = context.preferences();
	        							
		        						Iterator i = variableSettings.iterator();
										while (i.hasNext()) {
											variableSetting = (VariableSetting) i.next();
											variableName = variableSetting.getName();
											variableValue = variableSetting.getValue();
											// this was handled above in setTestProfile
											if(!variableName.equals(RESULT_LANGUAGE_VARIABLE)){
												prefs.setPreferenceValue(variableName, variableValue);    												
											}
				       					}
	
	        						} catch (Exception ex) {
                                        if(variableSetting!=null){
	        							    System.err.println("RunTest ERROR: failed to set variable " + variableName + "=" + variableValue + ". " + ex.getMessage());
                                        }else{
                                            ex.printStackTrace();
                                        }
         							}
                            	}
                            	
								String userLogin = null;
								IUser currentUser = null;
								// Uses the logged-in user when the profile asks for the user's
								// dictionary and a user with a login exists. In every other case
								// the context user is reset, and mRestoreUser tells the outer
								// worker to restore it afterwards.
								if (mTestProfile.useUsersDictionary()) {									
									currentUser = Kit.getUser();									
									if (currentUser != null) {
										userLogin = currentUser.getLoginId();
									}
								}
								
								if(userLogin == null){
									context.resetUser();
									mRestoreUser = true;
								}else{
									context.setUser(currentUser);
								}
								
                            	newCollectionList = mTestProfile.getCollections();
                            }
                            // With no previous filter and a non-empty profile list, every
                            // collection is reloaded. With a previous filter and a different
                            // non-empty profile list, each previously filtered collection missing
                            // from the new list is reloaded. Both lists are sorted in place first
                            // so equals ignores order; for example, previous [a,b] and new [c,b]
                            // reload only a.
                            if(prevCollectionList == null || prevCollectionList.size() <= 0) {
                            	if(newCollectionList != null && newCollectionList.size() > 0) {
    								// new collection list specified; reload all collections for now
                            		List allCollections = uds.getAllUnstructuredCollectionNames();
                            		Iterator aci = allCollections.iterator();
    								while(aci.hasNext()) {
    									String collectionName = (String)aci.next();
    									uds.reloadCollectionData(collectionName);
    								}
    							}
                            }
                            else {
                            	if(newCollectionList != null && newCollectionList.size() > 0) {
                            		Collections.sort(newCollectionList);
                            		Collections.sort(prevCollectionList);
                            		if(!prevCollectionList.equals(newCollectionList)) {
                            			Iterator pci = prevCollectionList.iterator();
                            			while(pci.hasNext()) {
                            				String collectionName = (String)pci.next();
                            				if(!newCollectionList.contains(collectionName)) {
                            					uds.reloadCollectionData(collectionName);
                            				}
                            			}
                            		}
	
                            	}
                            	
                            }
                            DomainList domainList = mDomainListComboBox.getDomainList();
                            String domainListName = (domainList!=null) ? domainList.getName() : null;
                            // ExpandIML carries the stored text of the check box state, or false
                            // if it was never stored.
                            Request rq = new Request("AnswerQuestion");
                            rq.put("Question",mQuestion);
                            rq.put("TransactionId",mTransactionID+"");
                            rq.put("PriorTransactionId",mTransactionID+"");
                            rq.put("ExpandIML",mPrefs.get("ExpandIML", "false"));
                            rq.put("baseURL", mBaseURL);
                            
							// Domain group, question type and language are set only when a
							// non-empty value was chosen.
							if(domainListName !=null && !domainListName.equals("")){
                            	rq.setDomainGroup(domainListName);
                            }
                            if(mSubject != null && mSubject.length() > 0){
                                rq.setQuestionType(mSubject);
                            }
                            if(mLanguage != null){
    							rq.setLanguage(mLanguage.getName());
    						}
							
							// Picker labels are mapped back to language names and joined with
							// commas, skipping labels that map to no language. Two known labels
							// give "name1,name2", and if none map, setResultLanguage is not
							// called.
							Set responseLangSet = mResultLangPicker.getSelectedItems();
							if (responseLangSet != null) {
								Language language = null;
								StringBuffer langBuffer = new StringBuffer();
								String langLabel = null;
								Iterator li = null;
								boolean first = true;
								li = responseLangSet.iterator();
								while(li.hasNext()){
		                    		langLabel = (String) li.next();
		                    		language = Language.getLanguageByLabel(langLabel);
		                    		if(language != null){
		                    		  if (!first) {
		                    		  	langBuffer.append(",");
		                    		  }
		                    		  langBuffer.append(language.getName());
		                    		  first = false;
		            				}
								}
								if (!first) {
									rq.setResultLanguage(langBuffer.toString());
								}
							}
														
                            // With a domain list chosen, the rules, intents, ontology and language
                            // analysis services get it as their default. The dictionary manager's
                            // current list name is saved first, and the services are set back to
                            // it after the response only when that name was obtained.
                            if(domainListName !=null && !domainListName.equals("")){
                        		DictionaryManager dm = DictionaryManager.getInstance();
                        		if(dm != null){
                        			savedDomainListName = dm.getDomainList().getName();
                        		}
                        		context.rules().setDefaultDomainList(domainListName);
                        		context.intents().setDefaultDomainList(domainListName);
                        		context.ontology().setDefaultDomainList(domainListName);
                        		((LanguageAnalysisService)context.languageanalysis()).setDefaultDomainList(domainListName);                            	
                            }
                            
                            Client client = new Client();
                            client.connect();
                            Response rs = null;
                            ExecutionMode priorMode = null;
                            // TEST_DRIVE mode and the profile's collection filter are applied only
                            // around client.process. The finally puts the prior mode back and
                            // disconnects even when the call throws.
                            try {
                            	priorMode = context.setExecutionMode(ExecutionMode.TEST_DRIVE);
								uds.setUnstructuredCollectionNamesFilter(newCollectionList);
								rs = client.process(rq);
								// The session current after the request replaces mSession, so the
								// polling loop reads the log of the session that handled the
								// question.
								mSession = SessionAccess.get();
							} catch (Exception t) {
								Kit.handleProgramException(t);
							} finally {
								if (priorMode != null) {
									context.setExecutionMode(priorMode);
								}
								client.disconnect();
							}
                            // Session data is stripped from the response before it is rendered to
                            // HTML, shown in the XML tab and passed to showResults.
                            rs.removeSessionFromXML();
                            StringWriter answerWriter = new StringWriter();
                            HTMLOutput.transfromTestDrive(rs, new PrintWriter(answerWriter));

                            setXml(rs);
                            showResults(answerWriter.toString());
                            context.rundown();
                            if(savedDomainListName !=null){
                            	context.rules().setDefaultDomainList(savedDomainListName);
                            	context.intents().setDefaultDomainList(savedDomainListName);
                            	context.ontology().setDefaultDomainList(savedDomainListName);
                            	((LanguageAnalysisService)context.languageanalysis()).setDefaultDomainList(savedDomainListName);
                            }
                        } catch(Exception ex){
                            Kit.handleProgramException(ex);
                        }
                        return "done";
                    }	
                    
                    // Stops the progress wheel, clears the status, unlocks input and sets mDone,
                    // which ends the outer polling loop.
                    public void finished(){
                    	mStatusPanel.showProgress(false);
                    	mStatusPanel.clear();
                    	reenableAskButton();
                        mDone = true;
                    }
                };
                
                // Each pass reinstalls mSession on this thread, because doWork may have replaced
                // it, and reads only entries after messagePos.
                try     
                {
                    doWork.start();
                    int messagePos = 0;
                    while (!mDone) {
                        SessionAccess.set(mSession);
                        messagePos = showMessages(messagePos);
                        Thread.sleep(500);
                    }
                    // do the last update to pick up any stragglers
                    SessionAccess.set(mSession);
                    showMessages(messagePos);
                    
                    // for annotations
                    Component selectedComponent = mMessageTabs.getSelectedComponent();
    				// Only the tab selected when the question ends gets setAnnotations.
    				if(selectedComponent instanceof AnnotationLogView){
    					((AnnotationLogView)selectedComponent).setAnnotations();
    				}
                } finally {
                	// Runs whether polling ended normally or threw, so a context user reset for
                	// the profile is always handed back to RunTest.
                	if (mRestoreUser){
                		RunTest.restoreContextUser(mTestProfile);
                		mRestoreUser = false;
                	}
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

	/**
	 * Picking a domain list or a subject clears the other one and the test profile. A String in
	 * the profile combo, or no selection, stores an empty profile preference; a TestProfile is
	 * applied and its name stored under the same key as PROFILE_PREF. A change from either
	 * language combo type passes the new language to the domain list combo.
	 */
	public void actionPerformed(ActionEvent pEvent) {
		Object source = pEvent.getSource();
		if(source == mDomainListComboBox){
            // The listener is removed around this selection so clearing the subject does not run
            // the subject branch, which would clear the domain list just picked.
            mSubjectComboBox.removeActionListener(this);
            mSubjectComboBox.setSelectedItem("");
            mSubjectComboBox.addActionListener(this);
            
            mTestProfileComboBox.removeActionListener(this);
			mTestProfileComboBox.setSelectedItem("");
			mTestProfileComboBox.addActionListener(this);
	        // This second selection of "" runs with the listener attached again, so it fires the
	        // profile branch. The combo box fires the event even though "" is already selected.
	        mTestProfileComboBox.setSelectedItem("");

        } else if(source == mSubjectComboBox){
			// The mirror of the domain list branch: the listener is removed so clearing the domain
			// list does not run that branch and wipe the subject just picked.
			mDomainListComboBox.removeActionListener(this);
			mDomainListComboBox.setSelectedItem("");
			mDomainListComboBox.addActionListener(this);
			
			mTestProfileComboBox.removeActionListener(this);
			mTestProfileComboBox.setSelectedItem("");
			mTestProfileComboBox.addActionListener(this);
			mTestProfileComboBox.setSelectedItem("");
	
		} else if(source == mTestProfileComboBox){
			Object selection = mTestProfileComboBox.getSelectedItem();
			if(selection != null){
				if(selection instanceof String){
					setTestProfile(null);
					mPrefs.put("TestDriveProfile", "");
				}else if(selection instanceof TestProfile){
					TestProfile testProfile = (TestProfile)selection;
	                setTestProfile(testProfile);
	                mPrefs.put("TestDriveProfile", testProfile.getName());
				}
            }else{
                mPrefs.put("TestDriveProfile", "");
            }
		} else if ((source instanceof BaseLanguageComboBox) || (source instanceof LocaleLanguageComboBox)) {
            mDomainListComboBox.setLanguage(mLanguageSelectionPanel.getSelectedLanguage());
        }
	}
}
