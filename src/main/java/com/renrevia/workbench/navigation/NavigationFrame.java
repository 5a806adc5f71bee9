package com.renrevia.workbench.navigation;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.impl.FacetContainerImpl;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ProgressPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.highlight.IMLEditorKit;
import com.renrevia.workbench.language.highlight.SQLEditorKit;
import com.renrevia.workbench.language.highlight.VILEditorKit;
import com.renrevia.workbench.language.importconcepts.ImportUtil;
import com.renrevia.workbench.util.BufferedMessages;
import com.renrevia.workbench.wizard.WizardKit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NavigationFrame extends JFrame {
  private static final long serialVersionUID = 8100L;

  static {
    // These MIME types are registered once per class load, before any frame is built, so a
    // JEditorPane can use the matching highlighting kits. Each kit's own class loader is passed so
    // the class-name lookup resolves.
    JEditorPane.registerEditorKitForContentType("text/iml",
                                                "com.renrevia.workbench.language.highlight.IMLEditorKit",
                                                IMLEditorKit.class.getClassLoader());
    JEditorPane.registerEditorKitForContentType("text/vil",
                                                "com.renrevia.workbench.language.highlight.VILEditorKit",
                                                VILEditorKit.class.getClassLoader());
    JEditorPane.registerEditorKitForContentType("text/sql",
                                                "com.renrevia.workbench.language.highlight.SQLEditorKit",
                                                SQLEditorKit.class.getClassLoader());
  }

  // Class variables
  public static boolean sRulesEnabled = false;
  private static NavigationFrame sNavigationFrame = null;
  private static Preferences sPrefs = Preferences.userNodeForPackage(NavigationFrame.class);
  private static JFileChooser sFileChooser;

  public static NavigationFrame getInstance() {
    return sNavigationFrame;
  }

  /**
   * Application entry point.
   *
   * @param pArgs the command line arguments
   */
  public static void main(String[] pArgs) throws Exception {

    int argCount = pArgs.length;
    for (int i = 0; i < argCount; i++) {
    }

    String system_lf_classname = UIManager.getSystemLookAndFeelClassName();
    // On a system whose native look and feel is Motif, the cross-platform look and feel is used
    // instead. Every other native look and feel is applied unchanged.
    if (system_lf_classname.equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
      UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
    }
    else {
      UIManager.setLookAndFeel(system_lf_classname);
    }

    ToolTipManager toolTipMgr = ToolTipManager.sharedInstance();
    // Tooltips stay visible for 6000 ms (6 seconds).
    toolTipMgr.setDismissDelay(6000);

    try {
      createFrame();
      // The shown frame keeps the event thread alive: hand it the boot context, kept on redeploys as the Workbench's.
      final com.renrevia.infra.ArchExecution bootContext = com.renrevia.infra.ArchExecution.context();
      bootContext.setExecutionMode(com.renrevia.infra.ExecutionMode.LANGUAGE_DEVELOPMENT);
      SwingUtilities.invokeAndWait(new Runnable() { public void run() { com.renrevia.infra.ArchExecution.setContext(bootContext); } });
    }
    catch (Exception ex) {
    }
  }

  /**
   * Builds, positions and shows the frame, then registers it with LaunchPanel under its permission
   * key. The key must match the one passed to appClosed in exit.
   */
  public static void createFrame() throws Exception {

    Kit.assureUser();

    NavigationFrame wizardFrame = new NavigationFrame();

    // Set frame location.
    int x_loc = (int)sPrefs.getDouble("nav_location_x", 50d);
    int y_loc = (int)sPrefs.getDouble("nav_location_y", 50d);
    wizardFrame.setLocation(x_loc, y_loc);

    // Set frame size.
    int x_size = (int)sPrefs.getDouble("nav_size_x", 1010d);
    int y_size = (int)sPrefs.getDouble("nav_size_y", 800d);
    wizardFrame.setSize(x_size, y_size);

    // Display frame on screen.
    wizardFrame.setVisible(true);
    wizardFrame.toFront();
    LaunchPanel.appOpened("NAVIGATION_SETUP_PERMISSION", wizardFrame);
  }


  /**
   * Reads a taxonomy XML file and saves it as the "Default" facet container. Nothing is done
   * unless the root element is "facets". If messages were collected along the way, they are shown
   * in a MessageDialog instead of a success message. Errors from the SLD name substitution do not
   * stop the save; they only change which dialog appears.
   */
  public static void importTaxonomy(Frame pFrame, boolean pSldTaxonomy) {
    if (sFileChooser == null) {
      sFileChooser = new JFileChooser();
    }
    sFileChooser.setDialogTitle("Import Taxonomy");
    sFileChooser.setFileFilter(null);
    sFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    String importDirPath = sPrefs.get("DM_taxonomy_import_dir", null);
    if (importDirPath != null) {
      File importDir = new File(importDirPath);
      sFileChooser.setCurrentDirectory(importDir);
    }
    int returnVal = sFileChooser.showDialog(pFrame, Resources.get("DM_IMPORT_LABEL"));
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      try {
        File importFile = sFileChooser.getSelectedFile();
        if (importFile != null && importFile.isFile()) {
          // The file's parent directory is remembered so the chooser opens there next time.
          sPrefs.put("DM_taxonomy_import_dir", importFile.getParent());
          String charsetName = CharacterEncoding.UTF_8().getName();
          InputStreamReader inputReader = new InputStreamReader(new FileInputStream(importFile), charsetName);
          Document sldDoc = XMLUtil.readXML(inputReader);
          if (sldDoc != null) {
            Element rootElement = sldDoc.getDocumentElement();
            if (rootElement.getNodeName().equals("facets")) {
              // Accumulate messages during import and if there were errors, don't import.
              BufferedMessages messages = new BufferedMessages();
              String msgPrefix = "ERROR: ";
              String mldFacetsXML = XMLUtil.toString(rootElement);
              if (pSldTaxonomy) {
                // If this is a SLD taxonomy, we must perform name substitutions from
                // SLD names to MLD names.
                mldFacetsXML = ImportUtil.dictionaryReplaceSldNamesWithMldNames(mldFacetsXML, msgPrefix, messages);
              }
                // If not 8.5 version, replace UIDs with new MLLD names/codes.
                // Use a regex on one line so we don't worry about whitespace/CR-LFs, etc.
              // Note the regex needs to be surrounded by .* stuff so it is not treated as a
              // "match the whole string" expression.
              if (!mldFacetsXML.replaceAll("\n", "").matches(".*<version>8.5</version>.*")) {
                mldFacetsXML = ImportUtil.replaceSlldNamesCodesWithMlldNamesCodes(mldFacetsXML);
              }
              try {
                FacetContainer fc = new FacetContainerImpl("Default", mldFacetsXML);
                NavigationUtil.saveFacetContainerDefinition(fc);
                // The language facets are assured after every successful save of the container.
                NavigationUtil.assureLanguageFacets();
              }
              catch (RenreviaException ex) {
                messages.addMessage("ERROR: Exception saving imported Taxonomy -- " + ex.getMessage());
              }
              String msgString = messages.readMessages();
              if (msgString.length() > 0) {
                MessageDialog dialog = new MessageDialog(msgString);
                Kit.center(dialog);
                dialog.setVisible(true);
                dialog.toFront();
              }
              else {
                // This method is static and can run without the frame being open. The tree is
                // refreshed only when an instance exists.
                NavigationFrame nf = NavigationFrame.getInstance();
                if (nf != null) {
                  nf.refreshTree();
                }
                JOptionPane.showMessageDialog(pFrame,
                                              Resources.get("DM_TAXONOMY_IMPORT_SUCCESS_MSG"),
                                              Resources.get("DM_TAXONOMY_IMPORT_SUCCESS_TITLE"),
                                              JOptionPane.INFORMATION_MESSAGE);
              }
            }
          }
        }
      }
      catch (Exception ex) {
        Kit.handleProgramException(ex);
      }
    }
  }

  /**
   * A plain JFrame showing import messages in a read-only area, with Copy to Clipboard and Close
   * buttons. Close disposes only this window.
   */
  static class MessageDialog extends JFrame {
    private static final long serialVersionUID = 8100L;
    private String mMessage;

    public MessageDialog(String pMessage) {
      mMessage = pMessage;
      setTitle("Taxonomy Import Failed");
      WLabel text = new WLabel("<html><font face=arial>Please review the following messages:<br><br>");
      final CutAndPasteArea messageField = new CutAndPasteArea();
      messageField.setEditable(false);
      ImageIcon close_icon = new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/media/Stop24.gif"));
      JButton close_button = new JButton("Close", close_icon);
      close_button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });
      ImageIcon copy_icon = new ImageIcon(ClassLoader.getSystemResource("toolbarButtonGraphics/general/Copy24.gif"));
      JButton copy_button = new JButton("Copy to Clipboard", copy_icon);
      copy_button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          messageField.copy();
        }
      });
      JPanel button_panel = new JPanel();
      button_panel.add(copy_button);
      button_panel.add(close_button);
  
      messageField.setText(mMessage);
      messageField.setAutoscrolls(true);
      JScrollPane scrollpane = new JScrollPane(messageField);
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(text, BorderLayout.NORTH);
      contentPane.add(scrollpane, BorderLayout.CENTER);
      contentPane.add(button_panel, BorderLayout.SOUTH);
      // The width is capped at 1000 or the screen width, whichever is smaller. The height is fixed
      // at 600.
      setSize(Math.min(LEKSKit.SCREEN_SIZE.width, 1000), 600);
    }
    
    public String getMessage() {
      return mMessage;
    }
  }
  
  /**
   * Class members.
   */
  private JMenuBar mBar;

  private JMenu mFileMenu;
  private JMenu mEditMenu;
  private JMenu mToolsMenu;
  private JMenu mHelpMenu;
  private JMenuItem mExitItem;
  private JMenuItem mHelpItem;
  private JMenuItem mAboutItem;

  private JMenuItem mAddChildNodeItem;
  private JMenuItem mRenameNodeItem;
  private JMenuItem mDeleteNodeItem;
  private JMenuItem mAssureTopDefaultFacetsItem;
  private JMenuItem mAssureTopCRMFacetsItem;
  private JMenuItem mExportTaxonomyItem;
  private JMenuItem mImportTaxonomyItem;
  private JCheckBoxMenuItem mShowAdvancedSetupItem;

  private NavigationTopPanel mTopPanel;
  private NavigationTreePanel mTreePanel;
  private ProgressPanel mProgressPanel;
  private LaunchPanel mLaunchPanel;
  private Preferences mPrefs = Preferences.userNodeForPackage(NavigationFrame.class);

  /**
   * Constructs a new NavigationFrame instance.
   */
  public NavigationFrame() throws Exception {
    setTitle(Resources.get("NAVIGATION_SETUP"));
    Image image = GUIKit.icon("NAVIGATION_SETUP_SMALL").getImage();
    setIconImage(image);
    // The close box is routed to exit() so the user can save or cancel. Without this setting, the
    // window would close without the prompts and preference saving.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // Add a window listener for the close button.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent pEvent) {
        exit();
      }
    });

    try {
      // Create the top panel, which includes the tree on the left and form panel on the right.
      mTopPanel = new NavigationTopPanel();
      mTreePanel = mTopPanel.getTreePanel();
      mProgressPanel = mTopPanel.getProgressPanel();
      mLaunchPanel = mTopPanel.getLaunchPanel();

      // Create menus.
      createMenus();

      // Add components to the main panel.
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(mTopPanel, BorderLayout.CENTER);

      // Save the instance in the static member so the others can get to it.
      sNavigationFrame = this;

      // Initially, the taxonomies node is selected.
      mTreePanel.setSelectedNode(mTreePanel.getTaxonomiesNode());
    }
    catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Rebuilds the tree nodes and re-adds the tree so that imported or assured facets appear.
   */
  private void refreshTree() {
    mTreePanel.createNodes();
    mTreePanel.addTreeToFrame(false);
    mTreePanel.validate();
  }
  
  /**
   * Create the menu bar and associated menus.
   */
  private void createMenus() {

    mBar = new JMenuBar();

    // Create file menu.
    mFileMenu = new JMenu(Resources.get("MENU_FILE"));
    mFileMenu.setMnemonic('F');

    // Create edit menu.
    mEditMenu = new JMenu("Edit");
    mEditMenu.setMnemonic('E');

    // Create menu items for edit menu.
    mAddChildNodeItem = new JMenuItem("Add Child Node");
    mRenameNodeItem = new JMenuItem("Rename Node");
    mDeleteNodeItem = new JMenuItem("Delete Node");
    // Define keyboard accelerator for the add child node item.
    mAddChildNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
    mAddChildNodeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        try {
          mTreePanel.addFolder();
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    });

    // Define keyboard accelerator for the rename node item.
    mRenameNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
    mRenameNodeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        try {
          mTreePanel.renameFolder();
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    });

    // Define keyboard accelerator for the delete node item.
    mDeleteNodeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
    mDeleteNodeItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        try {
          mTreePanel.deleteFolder();
        }
        catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
      }
    });

    // Add the menu items to the edit menu.
    mEditMenu.add(mAddChildNodeItem);
    mEditMenu.add(mRenameNodeItem);
    mEditMenu.add(mDeleteNodeItem);

    // Create tools menu.
    mToolsMenu = new JMenu("Tools");
    mToolsMenu.setMnemonic('T');

    // Create menu item for "Show Advanced Setup".
    boolean showAdvancedSetup = mPrefs.getBoolean("NAV_SHOW_ADVANCED_SETUP", false);
    mShowAdvancedSetupItem = new JCheckBoxMenuItem("Show Advanced Setup", showAdvancedSetup);
    mShowAdvancedSetupItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        final boolean showAdvancedSetup = mShowAdvancedSetupItem.getState();
        mPrefs.putBoolean("NAV_SHOW_ADVANCED_SETUP", showAdvancedSetup);
        try {
          // The panel change is queued on the event thread so the wait cursor gets set first.
          // setShowAdvancedSetup runs inside the same event, so the cursor only shows while that
          // call runs.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Set cursor to busy.
              Container window = NavigationFrame.getInstance().getContentPane();
              window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              mTopPanel.setShowAdvancedSetup(showAdvancedSetup);
              // Set cursor to regular.
              window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
          });
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });

    // Create menu item for "Assure Top Default Facets".
    mToolsMenu.add(mShowAdvancedSetupItem);
        mAssureTopDefaultFacetsItem = new JMenuItem("Assure Top Default Facets");
        mAssureTopDefaultFacetsItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
            assureTopFacets(false);
          }
        });
        mToolsMenu.add(mAssureTopDefaultFacetsItem);

    // Create menu item for "Assure Top CRM Facets".
        mAssureTopCRMFacetsItem = new JMenuItem("Assure Top CRM Facets");
        mAssureTopCRMFacetsItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
           assureTopFacets(true);
          }
       });
        mToolsMenu.add(mAssureTopCRMFacetsItem);
    
    // Create menu item for "Export Taxonomies".
    mExportTaxonomyItem = new JMenuItem("Export Taxonomies");
    mExportTaxonomyItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        exportTaxonomies();
      }
    });
    mToolsMenu.add(mExportTaxonomyItem);

    // Create menu item for "Import Taxonomy".
    mImportTaxonomyItem = new JMenuItem("Import Taxonomy");
    mImportTaxonomyItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        importTaxonomy(NavigationFrame.this, false);
      }
    });
    mToolsMenu.add(mImportTaxonomyItem);

    // Create help menu.
    mHelpMenu = new JMenu(Resources.get("MENU_HELP"));
    mHelpMenu.setMnemonic('H');
    mHelpMenu.setEnabled(true);

    // Create menu items.
    mExitItem = new JMenuItem(Resources.get("MENU_EXIT"));
    mExitItem.setMnemonic('E');
    mExitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exit();
      }
    });

    // Add the menu items to their menu.
    mFileMenu.add(mExitItem);

    // Add the menus to the menu bar.
    mBar.add(mFileMenu);
    mBar.add(mEditMenu);
    mBar.add(mToolsMenu);

    setJMenuBar(mBar);

    // Enable or disable menu items based on which tree node is selected.
    validateMenu(null);
  }

  
  /**
   * Unsaved facet panel edits are saved or discarded before the top facets are assured, so the
   * rebuilt tree does not conflict with pending changes. Closing the prompt counts as discarding,
   * because only YES_OPTION saves.
   */
  private void assureTopFacets(boolean pCRMFacets) {
    // The facet panel may be dirty from changes that have not been saved.
    // If so, prompt the user whether to save or discard changes.
    FacetPanel fp = FacetPanel.getInstance();
    if (fp != null && fp.isDirty()) {
      FacetContainer fc = fp.getFacetContainer();
      int choice = JOptionPane.showOptionDialog(NavigationFrame.getInstance(),
                                                "The Taxonomy Group '"+fc.getName()+"' has changed since last save.\n\nDo you want to save or discard the changes?\n",
                                                "Confirm Save",
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.QUESTION_MESSAGE,
                                                WizardKit.warningIcon(),
                                                new String[] { "Save Changes", "Discard Changes" },
                                                "Save Changes");
      if (choice == JOptionPane.YES_OPTION) {
        fp.save();
      }
      else {
        fp.reset();
      }
    }
    try {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Set cursor to busy.
          Container window = NavigationFrame.getInstance().getContentPane();
          window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          try {
      // Assure 'taxonomies' (classes), 'facet folders', and 'language facets'.
      if (pCRMFacets)
              NavigationUtil.assureDefaultTopCRMFacets();
            else
              NavigationUtil.assureSystemDefaultTopFacets();
            // The tree is rebuilt after the assure call so that any facets it creates are shown.
            mTreePanel.createNodes();
            mTreePanel.addTreeToFrame(false);
            mTreePanel.validate();
          }
          catch (Exception ex) {
            Kit.handleProgramException(ex);
          }
          // Set cursor to regular.
          window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      });
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void exportTaxonomies() {

    try {
      // Get a list of the Taxonomies that are actually persisted.
      NavigationService navigationService = Execution.context().navigation();
      // Only persisted containers are exported. IDs whose definition is null are skipped.
      Set containerIds = navigationService.getFacetCollectionIDs();
      ArrayList containerDefs = new ArrayList();
      if (containerIds != null && containerIds.size() > 0) {
        Iterator it = containerIds.iterator();
        while (it.hasNext()) {
          String containerId = (String)it.next();
          FacetContainer containerDef = navigationService.getFacetContainerDefinition(containerId);
          if (containerDef != null) {
            containerDefs.add(containerDef);
          }
        }
      }
      // If no taxonomies, don't continue.
      if (containerDefs.size() == 0) {
        JOptionPane.showMessageDialog(this,
                                      Resources.get("TAXONOMY_EXPORT_NO_TAXONOMIES_MSG"),
                                      Resources.get("TAXONOMY_EXPORT_TITLE"),
                                      JOptionPane.WARNING_MESSAGE);
        return;
      }

      if (sFileChooser == null) {
        sFileChooser = new JFileChooser();
      }
      sFileChooser.setDialogTitle(Resources.get("TAXONOMY_EXPORT_TITLE"));
      sFileChooser.setFileFilter(null);
      String exportDirPath = sPrefs.get("MLD_taxonomy_export_dir", null);
      if (exportDirPath != null) {
        File exportDir = new File(exportDirPath);
        sFileChooser.setCurrentDirectory(exportDir);
      }
      File defaultFile = new File("taxonomies");
      sFileChooser.setSelectedFile(defaultFile);
      sFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      File selectedDirectory = null;
      boolean needDirectory = true;
      // The body always clears needDirectory, so the chooser is shown exactly once. Cancelling
      // returns without exporting.
      while (needDirectory) {
        int returnVal = sFileChooser.showDialog(this, Resources.get("BUTTON_EXPORT"));
        if (returnVal != JFileChooser.APPROVE_OPTION) {
          return;
        }
        selectedDirectory = sFileChooser.getSelectedFile();
        // Attempt to create the directory if it doesn't already exist.
        selectedDirectory.mkdirs();
        needDirectory = false;
      }
      if (selectedDirectory != null && selectedDirectory.isDirectory()) {
        File exportDir = selectedDirectory;
        // Save the directory selected so next time we start there.
        sPrefs.put("MLD_taxonomy_export_dir", exportDir.getAbsolutePath());
        // Set busy cursor.
        NavigationFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Use a status task to allow the progress panel to display its status and messages.
        if (containerDefs != null && containerDefs.size() > 0) {
          final Collection exportList = containerDefs;
          // The files are written inside a StatusTask so the progress panel can show status. The
          // busy cursor set above is reset only in this task's finally block, so any early return
          // between here and go() would leave the cursor busy.
          StatusTask task = new StatusTask(LEKSKit.STATUS) {
            public void task() throws Exception {

              try {
                String charsetName = CharacterEncoding.UTF_8().getName();
                OutputStreamWriter writer = null;

                // Write each taxonomy to a file.
                Iterator wi = exportList.iterator();
                while (wi.hasNext()) {
                  FacetContainer taxonomy = (FacetContainer)wi.next();
                  String taxonomyName = taxonomy.getName();
                  // Make the destination file name.
                  String exportFilePath = exportDir.getPath() + File.separatorChar + taxonomyName + ".xml";
                  // If the file already exists, confirm that the user wants to overwrite it.
                  File exportFile = new File(exportFilePath);
                  // An existing file is only overwritten after the user confirms. Answering no
                  // skips that taxonomy and moves on to the next one.
                  if (exportFile.exists()) {
                    int selectedOption = JOptionPane.showConfirmDialog(NavigationFrame.this, 
                                                                       Resources.get("TAXONOMY_EXPORT_FILE_EXISTS_MSG",
                                                                                     new String[] { taxonomyName }),
                                                                       Resources.get("TAXONOMY_EXPORT_TITLE"),
                                                                       JOptionPane.YES_NO_OPTION,
                                                                       JOptionPane.WARNING_MESSAGE);
                    if (selectedOption != JOptionPane.YES_OPTION) {
                      // User said not to overwrite the file.
                      continue;
                    }
                  }
                  // Write the Taxonomy XML to the destination file.
                  writer = null;
                  try {
                    writer = new OutputStreamWriter(new FileOutputStream(exportFile), charsetName);
                    String taxonomyStr = taxonomy.toXml();
                    // If the taxonomy definition does not contain "<version>", add it.
                    if (!taxonomyStr.matches(".*<version>.*")) {
                      // Exports are stamped with "<version>8.5</version>" right after "<facets>"
                      // when no version element is present. This is the marker that importTaxonomy
                      // checks so that re-importing the file skips the name and code rewrite. The
                      // stamp is only inserted if the XML contains the literal text "<facets>"
                      // with no attributes.
                      writer.write(taxonomyStr.replaceAll("<facets>", "<facets><version>8.5</version>"));
                    }
                    else {
                      writer.write(taxonomyStr);
                    }
                  }
                  catch (Exception ex) {
                    Kit.handleProgramException(ex);
                  }
                  finally {
                    try {
                      if (writer != null) {
                        writer.flush();
                        writer.close();
                      }
                    }
                    catch (Exception ex) {
                      Kit.handleProgramException(ex);
                    }
                  }
                  // This success message is shown after every write attempt, including one whose
                  // write failed and was reported through handleProgramException.
                  JOptionPane.showMessageDialog(NavigationFrame.this,
                                                Resources.get("TAXONOMY_EXPORT_SUCCEEDED_MSG", new String[] { taxonomyName }) +
                                                 exportFile,
                                                Resources.get("TAXONOMY_EXPORT_TITLE"),
                                                JOptionPane.INFORMATION_MESSAGE);
                }
              }
              catch (Exception ex) {
                Kit.handleProgramException(ex);
              }
              finally {
                // Reset cursor.
                NavigationFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }
            }
          };
          task.go();
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this,
                                    Resources.get("TAXONOMY_EXPORT_FAILED_MSG", new String[] { ex.getMessage() }),
                                    Resources.get("TAXONOMY_EXPORT_TITLE"),
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
  
  public void validateMenu(NavigationTreeNode pNode) {
    int nodeID = pNode != null ? pNode.getID() : -1;
    int nodeTypeID = pNode != null ? pNode.getTypeID() : -1;
    int childTypeID = nodeTypeID;

    // Use folder values for add.
    if (nodeID == -9) {
      // Root of the tree -- should be only allowed to add language facet folders.
      childTypeID = 1;
    }
    else if (nodeTypeID == 1) {
      // Child of a folder could be another folder or a class.
      childTypeID = 2;
    }
    else if (nodeTypeID == 2) {
      // Child of a class could be a top-level facet.
      childTypeID = 3;
    }
    // if not any of the above (i.e. facet type), childTypeID is the facet type...
    // allow adding a nested facet.

    String nodeTypeName = NavigationTreeNode.getNodeTypeName(nodeTypeID);
    String childTypeName = NavigationTreeNode.getNodeTypeName(childTypeID);

    // Set menu item names to reflect the type of node.
    mAddChildNodeItem.setText("Add " + childTypeName);
    mRenameNodeItem.setText("Rename " + nodeTypeName);
    mDeleteNodeItem.setText("Delete " + nodeTypeName);
    // Enable "Add" if any node is selected.
    mAddChildNodeItem.setEnabled(true);
    // Show and enable "Rename" and "Delete" only for nodes with a positive ID that are not folders.
    mRenameNodeItem.setEnabled(nodeID > 0 &&
                               nodeTypeID != 1);
    mDeleteNodeItem.setEnabled(nodeID > 0 &&
                               nodeTypeID != 1);
    mRenameNodeItem.setVisible(nodeID > 0 &&
                               nodeTypeID != 1);
    mDeleteNodeItem.setVisible(nodeID > 0 &&
                               nodeTypeID != 1);
  }

  public ProgressPanel getProgressPanel() {
    return mProgressPanel;
  }

  /**
   * Store the size and location of the navigation window.
   */
  private void setSizeLocPreferences() {
    // Set location preferences.
    sPrefs.putDouble("nav_location_x", getLocation().getX());
    sPrefs.putDouble("nav_location_y", getLocation().getY());
    // Set size preferences.
    sPrefs.putDouble("nav_size_x", getSize().getWidth());
    sPrefs.putDouble("nav_size_y", getSize().getHeight());
  }

  /**
   * The save prompt runs before the exit confirmation, so edits are handled even if the user then
   * cancels the exit.
   */
  private void exit() {

    if (mTopPanel != null) {
      mTopPanel.promptToSaveIfDirty();
    }

    if (LEKSKit.confirmed(this,
                          Resources.get("NAVIGATION_EXIT_PROMPT_MSG"),
                          Resources.get("NAVIGATION_EXIT_PROMPT_TITLE"))) {
      // Store the size and location.
      setSizeLocPreferences();

      // Get rid of the frame.
      dispose();

      // Set the static member to null.
      sNavigationFrame = null;

      // Notify that this application is now closed.
      LaunchPanel.appClosed("NAVIGATION_SETUP_PERMISSION");

      // If there are no other apps open, exit the Java VM.
      if (!LaunchPanel.anyOpenApps()) {
        System.exit(0);
      }
    }
  }
}
