package com.renrevia.workbench.language.list;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.IconBanner;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.Validate;
import com.renrevia.workbench.language.testdrive.TestDrive;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Frame for adding or updating a domain list.
 */
public class DomainListEntryFrame
        extends DomainDataObjectFrame {

    //------------------------------------------------
    //
    // Class Methods
    //
    //------------------------------------------------

    /**
     * Create a DomainList frame (either for adding or updating,
     * depending on parameter)
     */
    public static void createFrame(DomainDataObject pObject, DomainListFrame pDomainListFrame)
            throws Exception {

        DomainListEntryFrame entryFrame = null;
        if (pObject != null) {
            // Only one frame per object: if one is already open, it is brought to the front and no
            // second editor is made.
            DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());
            if (ddoFrame != null) {
                frontAndCenterFrame(ddoFrame);
                return;
            }
            //------------------------------------
            // Updating a domain-list
            //------------------------------------
            else {
                entryFrame = new DomainListEntryFrame(pDomainListFrame);
                entryFrame.populateFromObject(pObject);
            }
        } else { // Adding a domain-list
            entryFrame = new DomainListEntryFrame(pDomainListFrame);
        }
        entryFrame.setSize(LEKSKit.FRAME_SIZE);
        LEKSKit.center(entryFrame);
        LEKSKit.DESKTOP.add(entryFrame);
        entryFrame.setVisible(true);
        try {
            // A veto on selection is ignored. The frame is already visible and usable without
            // focus.
            entryFrame.setSelected(true);
        } catch (PropertyVetoException e) { }
    } // end createFrame()

    //--------------------------------------------------------------------------

    /**
     * Return a domain that is in this company's first layer -- or null if no such domain could be found.
     */
    public static Domain getACompanyLevelDomain() {
        Domain companyLevelDomain = null;
        try {
            // The first COMPANY-layer domain in iteration order is returned, as a copy, so callers
            // may change it without affecting the cached object. This returns null when there is
            // none or on an error, which is reported and then swallowed.
            Iterator di = Execution.context().domainDataService().getAll("DOMAIN");
            if (di != null) {
                Domain domain = null;
                while(di.hasNext()) {
                    domain = (Domain) di.next();
                    if (domain.getLayer().equals("COMPANY")) {
                        companyLevelDomain = (Domain) domain.copy();
                        break;
                    }
                } // end of while()
            } // end of if (di != null)
        } catch(Exception ex) {
            Kit.handleProgramException(ex);
        }
        return(companyLevelDomain);
    } // end of getACompanyLevelDomain

    //------------------------------------------------------------------------------

    /**
     * Returns the names of all subject maps that reference the given domain list.
     */
    static String getNamesOfReferences(DomainList pDomainList) {
        StringBuffer refsBuffer = new StringBuffer();
        if (pDomainList != null) {
            try {
                String uuid = pDomainList.getUuid();
                Iterator smi = Execution.context().domainDataService().getAll("SUBJECT_MAP");
                if (smi != null) {
                    boolean first = true;
                    SubjectMap subjectMap = null;
                    while(smi.hasNext()) {
                        subjectMap = (SubjectMap) smi.next();
                        Map langToDomainListMap = subjectMap.getMap();
                        if (langToDomainListMap != null) {
                            Collection domainListUuids = langToDomainListMap.values();
                            // A subject map counts as a reference when any of its language entries
                            // maps to this list's UUID. Names are joined with ", " after a single
                            // localized prefix.
                            if (domainListUuids.contains(uuid)) {
                                if (first) {
                                    first = false;
                                    refsBuffer.append(Resources.get("SUBJECT_MAPS") + ": ");
                                } else {
                                    refsBuffer.append(", ");
                                }
                                refsBuffer.append(subjectMap.getName());
                            }
                        }
                    } // end of while()
                } // end of if (smi != null)
            } catch(Exception ex) {
                Kit.handleProgramException(ex);
            }
        } // end of if (pDomainList != null)
        // This returns null rather than an empty string when there are no references or the list
        // is null, and delete checks for exactly that.
        return(refsBuffer.length() > 0 ? refsBuffer.toString() : null);
    } // end of getNamesOfReferences()

    //------------------------------------------------
    //
    // Object Members
    //
    //------------------------------------------------

    //-----------------------------------------
    // Text Components
    //-----------------------------------------
    private CutAndPasteField mNameField = new CutAndPasteField();
    private CutAndPasteField mNotesField = new CutAndPasteField();

    //-----------------------------------------
    // GUI Components
    //-----------------------------------------
    private LanguageSelectionPanel mLanguageSelectionPanel=new LanguageSelectionPanel(null);
    private DomainDnDList mTargetDnDList, mSourceDnDList;
    private DomainListFrame mDomainListFrame;

    //-----------------------------------------
    // Domain management
    //-----------------------------------------
    private DomainList mDomainList;
    private String mLanguageName = null;
    private Domain mDomain = null;

    //------------------------------------------------
    //
    // CONSTRUCTOR
    //
    //------------------------------------------------

    /**
     *  Creates a DomainList entry/update frame
     */
    public DomainListEntryFrame(DomainListFrame pDomainListFrame)
            throws Exception {

        super(Resources.get("DOMAIN_LIST"),true,true,true,true);
        setFrameIcon(GUIKit.icon("DOMAIN_SMALL"));

        mDomainListFrame = pDomainListFrame;

        //---------------------------------------------------------------
        // Construct an action for validating the domain list.
        //---------------------------------------------------------------
        Action validateAction = new AbstractAction(Resources.get("DL_MENU_VALIDATE_DOMAINLIST")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    validateDomainList(null);
                } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                }
            } // end of actionPerformed
        };

        mEditMenu.setVisible(false);
        mAdvancedMenu.setVisible(false);
        mToolsMenu.add(validateAction);

        IconBanner banner = new IconBanner(this);

        JTextArea blurb = new JTextArea(Resources.get("DL_DRAG_INSTRUCTIONS"));
        blurb.setOpaque(false);
        blurb.setLineWrap(true);
        blurb.setWrapStyleWord(true);
        blurb.setFont(Kit.PLAIN_FONT_11);
        blurb.setEditable(false);
        blurb.setForeground(Color.blue.darker());

        //-----------------------------------------------------------
        // Update Title-Label
        //-----------------------------------------------------------
        mNameField.addFocusListener(new FocusListener () {
                public void focusGained(FocusEvent e) {}
                public void focusLost(FocusEvent e) {
                    // An empty name keeps the current title, so the frame never ends up untitled.
                    if (!mNameField.getText().equals("")) {
                        setTitle(mNameField.getText());
                    }
                }
            });

        //-----------------------------------------------------------
        // Swap the language domains when the language changes
        //-----------------------------------------------------------

        mLanguageSelectionPanel.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                changeLanguage();
            }
        });

        //------------------------------------------------
        //  Construct DomainLists
        //------------------------------------------------

        mSourceDnDList = new DomainDnDList(this,true);
        mTargetDnDList = new DomainDnDList(this,false);

        //-----------------------------------------------------------
        // Draw initial language
        //-----------------------------------------------------------
        changeLanguage();

        WLabel nameLabel = new WLabel(Resources.get("NAMEPANEL_NAME") + ": "),
                notesLabel = new WLabel(Resources.get("NAMEPANEL_NOTES") + ": "),
                langLabel = new WLabel(Resources.get("LANGUAGE_LABEL") + ": "),
                targetLabel = new WLabel(Resources.get("DL_INCLUDED_DOMAINS_LABEL") + ": "),
                sourceLabel = new WLabel(Resources.get("DL_EXCLUDED_DOMAINS_LABEL") + ": ");

        nameLabel.setForeground(Color.blue.darker());
        targetLabel.setForeground(Color.blue.darker());
        sourceLabel.setForeground(Color.blue.darker());

        //-----------------------------------------------------------
        // Build the panel with the excluded and included domain lists
        //-----------------------------------------------------------

        JScrollPane source_scrollpane = new JScrollPane(mSourceDnDList),
                domain_scrollpane = new JScrollPane(mTargetDnDList);

        // Build GUI
        JPanel include_exclude_panel = new JPanel();

        GridBagLayout includeExcludeLayout = new GridBagLayout();
        GridBagConstraints includeExcludeConstraints = new GridBagConstraints();

        include_exclude_panel.setLayout(includeExcludeLayout);

        // source-list label
        includeExcludeConstraints.gridx = 0;
        includeExcludeConstraints.gridy = 0;
        includeExcludeConstraints.weightx = 0;
        includeExcludeConstraints.weighty = 0;
        includeExcludeConstraints.anchor = GridBagConstraints.NORTHWEST;
        includeExcludeLayout.setConstraints(sourceLabel, includeExcludeConstraints);
        include_exclude_panel.add(sourceLabel);

        // target-list label
        includeExcludeConstraints.gridx++;
        includeExcludeLayout.setConstraints(targetLabel, includeExcludeConstraints);
        include_exclude_panel.add(targetLabel);

        // source-list
        includeExcludeConstraints.gridx = 0;
        includeExcludeConstraints.gridy++;

        includeExcludeConstraints.fill = GridBagConstraints.BOTH;
        includeExcludeConstraints.weightx = 1.0;
        includeExcludeConstraints.weighty = 1.0;

        includeExcludeLayout.setConstraints(source_scrollpane, includeExcludeConstraints);
        include_exclude_panel.add(source_scrollpane);

        //target-list
        includeExcludeConstraints.gridx++;
        includeExcludeLayout.setConstraints(domain_scrollpane, includeExcludeConstraints);
        include_exclude_panel.add(domain_scrollpane);

        //-----------------------------------------------------------
        // Construct GUI
        //-----------------------------------------------------------

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        getContentPane().setLayout(gridbag);

        //-----------------------------------------------------------
        // Lay out top panel
        // (This is from the superclass)
        //-----------------------------------------------------------
        constraints.insets = new Insets(0,0,5,0);
        constraints.gridwidth = 3;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;

        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mTopPanel, constraints);
        getContentPane().add(mTopPanel);


        //-----------------------------------------------------------
        // Lay out icon banner
        //-----------------------------------------------------------
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.insets = new Insets(0,0,0,0);
        gridbag.setConstraints(banner,constraints);
        getContentPane().add(banner);

        //-----------------------------------------------------------
        // Lay out fields panel
        //-----------------------------------------------------------
        constraints.gridheight = 1;
        constraints.weightx = 0;
        constraints.gridx++;
        constraints.insets = new Insets(0,0,0,0);
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridbag.setConstraints(nameLabel,constraints);
        getContentPane().add(nameLabel);

        constraints.insets = new Insets(0,0,2,5);
        constraints.weightx = 1;
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mNameField,constraints);
        getContentPane().add(mNameField);

        constraints.insets = new Insets(0,0,0,0);
        constraints.weightx = 0;
        constraints.gridx = 1;
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridbag.setConstraints(notesLabel,constraints);
        getContentPane().add(notesLabel);

        constraints.insets = new Insets(0,0,0,5);
        constraints.weightx = 1;
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(mNotesField,constraints);
        getContentPane().add(mNotesField);

        constraints.insets = new Insets(0,0,0,0);
        constraints.weightx = 0;
        constraints.gridx = 1;
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(langLabel,constraints);
        getContentPane().add(langLabel);

        constraints.insets = new Insets(0,0,0,5);
        constraints.weightx = 1;
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(mLanguageSelectionPanel,constraints);
        getContentPane().add(mLanguageSelectionPanel);


        //-----------------------------------------------------------
        // Lay out blurb text
        //-----------------------------------------------------------
        constraints.gridy++;
        constraints.insets = new Insets(5,15,5,15);
        constraints.gridwidth = 3;
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(blurb,constraints);
        getContentPane().add(blurb);


        //-----------------------------------------------------------
        // Lay out list panel
        //-----------------------------------------------------------
        constraints.insets = new Insets(0,5,5,5);
        constraints.gridy++;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(include_exclude_panel,constraints);
        getContentPane().add(include_exclude_panel);

        //-----------------------------------------------------------
        // Pack where we are
        //-----------------------------------------------------------
        pack();

    } // end DomainListEntryFrame(DomainListFrame)

    //------------------------------------------------
    //
    // DOMAINDATAOBJECTFRAME COMPLIANCE
    //
    //------------------------------------------------

    public int getType() {
        // This is a fixed type code reported to the DomainDataObjectFrame base class.
        return 3;
    } // end getType()

    //------------------------------------------------------------------------------

    /**
     * Return the name of the domain list that this panel represents.
     */
    public String getName() {
        // The name is trimmed here but not where the object is built from the field. The null
        // guard covers calls made during superclass construction, before field initializers have
        // run.
        return mNameField != null ? mNameField.getText().trim() : "";
    } // end of getName()

    //------------------------------------------------------------------------------

    /**
     * Set the name of the DomainList that this panel represents.
     */
    public void setName(String pName) {
        mNameField.setText(pName);
    } // end of setName()

    //------------------------------------------------------------------------------

    /**
     * Saves the domain list to the server.
     *
     * @param  pConfirmThis  set this to true to cause the dialog to be displayed
     */
    public boolean save(boolean pConfirmThis) throws Exception {
        boolean success = super.save(pConfirmThis);
        //--------------------------------------------------------------------
        // If the save was successful, there are a few things we need to do --
        //--------------------------------------------------------------------
        if (success) {
            //---------------------------------------------------------------
            // 1. Disable the name field
            //---------------------------------------------------------------
            mNameField.setEnabled(false);
            //---------------------------------------------------
            // 2. Call populate on the DomainListFrame
            //---------------------------------------------------
            if (mDomainListFrame != null) {
                mDomainListFrame.populate();
            }
            //------------------------------------------------
            // 3. Clear the cache and call updateDomainListComboBox() in 2 places
            //------------------------------------------------
            DomainDataService dds = Execution.context().domainDataService();
            // The domain-list cache is cleared before the combo boxes refresh, so they reload
            // current lists. TestDrive may not exist yet.
            dds.clearCache("DOMAIN_LIST/");
            DictionaryManager.getInstance().updateDomainListComboBox();
            TestDrive testDrive = TestDrive.getInstance();
            if (testDrive != null) {
                testDrive.updateDomainListComboBox();
            }
        }
        return(success);
    } // end of save()

    //------------------------------------------------------------------------------

    /**
     * Updates the domain data object represented by this frame on the server.
     *
     * @param  pConfirmThis  set this to true to cause the dialog to be displayed
     */
    public boolean update(boolean pConfirmThis) throws Exception {
        boolean success = super.update(pConfirmThis);
        //--------------------------------------------------------------------
        // If the update was successful, there are a few things we need to do --
        //--------------------------------------------------------------------
        if (success) {
            //---------------------------------------------------
            // 1. Call populate on the DomainListFrame
            //---------------------------------------------------
            if (mDomainListFrame != null) {
                mDomainListFrame.populate();
            }
            //------------------------------------------------
            // 2. Clear the cache and call updateDomainListComboBox() in 2 places
            //------------------------------------------------
            DomainDataService dds = Execution.context().domainDataService();
            dds.clearCache("DOMAIN_LIST/");
            DictionaryManager.getInstance().updateDomainListComboBox();
            TestDrive testDrive = TestDrive.getInstance();
            if (testDrive != null) {
                testDrive.updateDomainListComboBox();
            }
        }
        return(success);
    } // end of update()

    //------------------------------------------------------------------------------

    /**
     * Removes the domain data object represented by this frame from the server.
     */
    public boolean delete() throws Exception {
        String namesOfReferences = getNamesOfReferences(mDomainList);
        // Deleting a list that subject maps still use needs explicit confirmation. Any answer
        // other than Yes, including closing the dialog, cancels the delete.
        if (namesOfReferences != null) {
            String msg = Resources.get("DL_DELETE_WARNING", new String[] {mDomainList.getName(), namesOfReferences});
            int deleteDL = JOptionPane.showConfirmDialog(this,
                             msg,
                             Resources.get("DL_DELETE_WARNING_TITLE"),
                             JOptionPane.YES_NO_OPTION,
                             JOptionPane.WARNING_MESSAGE);
            if (deleteDL != JOptionPane.YES_OPTION) {
                return(false);
            }
        }
        boolean success = super.delete();
        if (success) {
            //---------------------------------------------------
            // 1. Call populate on the DomainListFrame
            //---------------------------------------------------
            if (mDomainListFrame != null) {
                mDomainListFrame.populate();
            }
            //------------------------------------------------
            // 2. Call updateDomainListComboBox() on the dictionary manager
            //------------------------------------------------
            DictionaryManager.getInstance().updateDomainListComboBox();
        }
        return(success);
    } // end of delete()

    //------------------------------------------------------------------------------

    /**
     * Called in the context of a change to the language, we'll use this
     * method to alter the concept domains in the DnD lists.
     */
    private void changeLanguage() {        
          // See if there was really a language change
          Language newLanguage = mLanguageSelectionPanel.getSelectedLanguage();
          String newLanguageName = newLanguage.getLabel();
          // Selecting the language that is already current does nothing. This matters because
          // populateFromObject sets mLanguageName before the selection listener could fire, so
          // reloading a list does not rearrange its domains.
          if (!newLanguageName.equals(mLanguageName)) {
              //------------------------------------------------
              // Get the domains for the new language
              // and for the old language, if applicable
              //------------------------------------------------
              Domain newLanguageDomain = DictionaryUtilities.assureDomain(newLanguageName);
              Domain oldLanguageDomain = (mLanguageName != null) ? DictionaryUtilities.assureDomain(mLanguageName) : null;
              
              if (newLanguageDomain != null) {
                  // In the Target list, replace the domain for the old language
                  // (and its base language, if applicable) with the new language domain.
                  DefaultListModel targetModel = (DefaultListModel)mTargetDnDList.getModel();
                  DomainTransferable newTransferable = new DomainTransferable(newLanguageDomain,this);
                  // The swap runs only when a previous language exists. On the first call from the
                  // constructor mLanguageName is null, so the included list is left as it is and
                  // only the current language name is recorded.
                  if (oldLanguageDomain != null) {
                      new String();
                      Domain newBaseLanguageDomain = null;
                      if (!newLanguage.isBaseLanguage()) {
                          Language newBaseLanguage = Language.decode(newLanguage.getBase());                  
                          newBaseLanguageDomain = DictionaryUtilities.assureDomain(newBaseLanguage.getLabel());
                      }
                      Language oldLanguage = Language.getLanguageByLabel(mLanguageName);
                      Domain oldBaseLanguageDomain = null;
                      if (!oldLanguage.isBaseLanguage()) {
                          Language oldBaseLanguage = Language.decode(oldLanguage.getBase());                  
                          oldBaseLanguageDomain = DictionaryUtilities.assureDomain(oldBaseLanguage.getLabel());
                      }                  
                      DomainTransferable newBaseTransferable = null;
                      if (newBaseLanguageDomain != null) {
                          newBaseTransferable = new DomainTransferable(newBaseLanguageDomain, this);
                      }
                      DomainTransferable oldTransferable = new DomainTransferable(oldLanguageDomain,this);
                      DomainTransferable oldBaseTransferable = null;
                      if (oldBaseLanguageDomain != null) {
                          oldBaseTransferable = new DomainTransferable(oldBaseLanguageDomain,this);
                      }
                      
                      // Remember the old language domain's slot before removing anything, so the
                      // new domain takes the same position in the included list. If the old
                      // language has a base language and that base domain is also in the list, the
                      // base domain's slot wins. The base domain sits ahead of the language
                      // domain, so using its index keeps the pair in their original place.
                      int languageDomainIndex = targetModel.indexOf(oldTransferable);
                      if (!oldLanguage.isBaseLanguage() && targetModel.contains(oldBaseTransferable)) {
                          languageDomainIndex = targetModel.indexOf(oldBaseTransferable);
                      }
                      targetModel.removeElement(oldTransferable);
                      if (oldBaseTransferable != null) {
                          targetModel.removeElement(oldBaseTransferable);
                      }
                      if (languageDomainIndex >= 0) {
                          // The new base domain goes in at the same index after the new language
                          // domain. That pushes the language domain down one, so the result is
                          // [base, language], the same order used when appending. For example,
                          // with both at index 2, the base ends up at 2 and the language at 3.
                          targetModel.insertElementAt(newTransferable, languageDomainIndex);
                          if (newBaseTransferable != null) {
                              targetModel.insertElementAt(newBaseTransferable, languageDomainIndex);
                          }
                      } else {
                          // Neither old domain was in the list, because the user removed it or it
                          // was never there. So the new domain or domains are appended at the end,
                          // base first.
                          if (newBaseTransferable != null) {
                              targetModel.addElement(newBaseTransferable);
                          }
                          targetModel.addElement(newTransferable);
                      }
                  }
              }
              // This is updated even when no domain was found for the new language. The next
              // change will then look up the old language domain by this name.
              mLanguageName = newLanguageName;
          }
    } // end of changeLanguage()

    //------------------------------------------------------------------------------

    /**
     * Returns a DomainDataObject constructed from the fields in the frame (or null if there
     * is an error trying to create this object).
     */
    public DomainDataObject getDomainDataObject(boolean pCreateNewID) throws Exception {

        DomainDataService dds = Execution.context().domainDataService();

        // Build a map of language domain names to domain objects. We need this
        // in order to add language-specific domains (and base language domains).
        Language selectedLanguage = mLanguageSelectionPanel.getSelectedLanguage();
        // Each suffix carries a leading dot, so a match is on the whole suffix and not on a
        // substring. For example, "Travel" plus ".Any" gives "Travel.Any".
        String languageName = '.' + selectedLanguage.getLabel();
        String baseLanguageId = selectedLanguage.getBase();
        String baseLanguageName = '.' + Language.decode(baseLanguageId).getLabel();
        String anyName = ".Any";
        Map synsetDomainMap = new HashMap();
        Domain domain = null;
        Iterator di = dds.getAll("DOMAIN");
        if (di != null) {
            while (di.hasNext()) {
                domain = (Domain)di.next();
                if (domain.getLayer().equals("CONCEPT")) {
                    domain = (Domain)domain.copy();
                    String domainName = domain.getName();
                    // Only CONCEPT domains whose names end in ".<selected language>", ".Any" or
                    // ".<base language>" are kept. They are keyed by full name so that an included
                    // plain domain "X" can find "X.Any", "X.<base>" and "X.<lang>" below.
                    if (domainName.endsWith(languageName) ||
                        domainName.endsWith(anyName) ||
                        domainName.endsWith(baseLanguageName)) {
                        synsetDomainMap.put(domainName, domain);
                    }
                }
            }
        }
        List domainListDomains = new ArrayList();

        Object[] domainArray = ((DefaultListModel) mTargetDnDList.getModel()).toArray();

        for(int i = 0; i < domainArray.length; i++) {
            domain = ((DomainTransferable)domainArray[i]).getDomain();
            if (domain != null) {
                // If the domain is in selected language, then do some special handling so that the
                // domain list will contain both domains for this language, plus general domains, if
                // applicable.
                domainListDomains.add(domain);
                if (domain.getLayer().equals("CONCEPT")) {
                     String domainName = domain.getName();
                     // This branch runs when the included domain is itself not one of the suffixed
                     // variants. Its language-specific companions are then added after it, in this
                     // order: Any, base language, selected language.
                     if (synsetDomainMap.get(domainName) == null) {
                         String anyDomainName  = domainName + anyName;
                         String baseLanguageSynsetDomainName = domainName + baseLanguageName;
                         String synsetDomainName = domainName + languageName;
                         if (synsetDomainMap.containsKey(anyDomainName)) {
                             domainListDomains.add(synsetDomainMap.get(anyDomainName));
                         }
                         if (synsetDomainMap.containsKey(baseLanguageSynsetDomainName)) {
                             domainListDomains.add(synsetDomainMap.get(baseLanguageSynsetDomainName));
                         }
                         // For a base language, the base name and the selected-language name are
                         // the same. This check stops that domain from being added twice.
                         if (!synsetDomainName.equals(baseLanguageSynsetDomainName) &&
                             synsetDomainMap.containsKey(synsetDomainName)) {
                             domainListDomains.add(synsetDomainMap.get(synsetDomainName));
                         }
                     }                  
                }

                }
            }
            
        // A new list object is created either for Save As (a new ID) or when nothing is loaded
        // yet. Otherwise the loaded copy is edited in place, so it keeps its UUID.
        if (pCreateNewID || mDomainList == null) {
            mDomainList = (DomainList) dds.create("DOMAIN_LIST",mDomain,mNameField.getText());
            mDataObject = mDomainList;
        } else if (mDomainList != null) {
            mDomainList.setName(mNameField.getText());
        }
        // The owning domain is always cleared. The mDomain passed to create is therefore not kept
        // on the saved object.
        mDomainList.setDomain(null);
        mDomainList.setNotes(mNotesField.getText());
        mDomainList.setLanguage(mLanguageSelectionPanel.getSelectedLanguage());
        mDomainList.setDomains(domainListDomains);
        return mDomainList;
    } // end getDomainDataObject()

    //------------------------------------------------------------------------------

    /** Populate this frame from a domain-list */
    public void populateFromObject(DomainDataObject pObject) throws Exception {
        mDataObject = mDomainList = (DomainList)pObject.copy();
        mDomain = mDomainList.getDomain();

        mNameField.setText(mDomainList.getName());
        // An existing list cannot be renamed. A disabled name field also tells isHealthy to skip
        // the duplicate-name check.
        mNameField.setEnabled(false);
        mNotesField.setText(mDomainList.getNotes());

        Language domainListLanguage = mDomainList.getLanguage();
        // A list saved with no language opens in the default language.
        if (domainListLanguage == null) {
            domainListLanguage = Kit.DEFAULT_LANG;
        }
        mLanguageSelectionPanel.setSelectedLanguage(domainListLanguage);
        // Set this before any language change can fire. Then changeLanguage sees no change and
        // leaves the freshly loaded list alone.
        mLanguageName = mLanguageSelectionPanel.getSelectedLanguage().getLabel();
        mAuthorName = mDomainList.getAuthor();
        setLastEditedHeader();
        List domains = mDomainList.getDomains(Execution.context().domainDataService());
        if (domains != null) {
            DefaultListModel sourceModel = (DefaultListModel) mSourceDnDList.getModel();
            DefaultListModel targetModel = (DefaultListModel) mTargetDnDList.getModel();
            targetModel.clear();

            Iterator it = domains.iterator();
            while (it.hasNext()) {
                Domain domain = (Domain)it.next();
                if (domain != null) {
                    String domainName = domain.getName();
                    // Only include this domain if its name doesn't contain a dot/period.
                    // This is to prevent the inclusion of language-specific domains.
                    // (These domains will be "added back" manually, as necessary.)
                    if (domainName.indexOf('.') < 0) {
                        DomainTransferable transferable = new DomainTransferable(domain,this);
                        // The domain is moved rather than copied, so it never appears in both the
                        // excluded and included lists at once. This relies on DomainTransferable
                        // equality, which removeElement uses.
                        sourceModel.removeElement(transferable);
                        targetModel.addElement(transferable);
                    }
                }
            }
        }

        mUpdateMenuItem.setVisible(true);
        mDeleteMenuItem.setVisible(true);
        mDeleteMenuItem.setEnabled(true);
        mSaveMenuItem.setText(Resources.get("MENU_SAVEAS"));
        mSaveMenuItem.setIcon(GUIKit.icon("SAVEAS_SMALL"));
    }

    //------------------------------------------------------------------------------

    /** Return whether the frame has no name and no included domains */
    public boolean isEmpty() {

        // Who's empty?  Name is empty, target list is empty.

        if (mNameField.getText().trim().equals("") &&
                mTargetDnDList.getModel().getSize() == 0) {
            return true;
        }
        return false;
    } // end isEmpty()

    //------------------------------------------------------------------------------

    /** Return whether we contain a valid domain list */
    public boolean isHealthy(StringBuffer pMsgBuffer, String pType) {

        // Who's healthy?  Name is entered and doesn't conflict, and
        // with list-items present.

        boolean healthy = true;
        if (!isNameHealthy(pMsgBuffer)) {
            healthy = false;
        }
        //---------------------------------------------
        // Check for domain list name collisions
        //---------------------------------------------
        if (mNameField.isEnabled()) {
            try {
                String domainListName = getName();
                DomainList existingList = (DomainList) DictionaryUtilities.getObjectByName("DOMAIN_LIST", domainListName);
                if ((existingList != null) && (existingList.size() > 0)) {
                    pMsgBuffer.append(Resources.get("DL_ALREADY_EXISTS_MSG", new String[] {domainListName}) + "\n");
                    healthy = false;
                }

            } catch (Exception ex) {
                Kit.handleProgramException(ex);
            }
        }

        // Check to make sure we have some items in the list
        if (mTargetDnDList.getModel().getSize()==0) {
            pMsgBuffer.append(Resources.get("DL_MUST_CONTAIN_A_DOMAIN_MSG") + "\n");
            healthy = false;
        }
        // Perform more healthy checks
        if (!validateDomainList(pMsgBuffer)) {
            healthy = false;
        }
        return healthy;
    } // end isHealthy()


    //------------------------------------------------------------------------------

    /**
     * Get a DomainList object based on the fields in the frame and validate it.
     * <p>
     * If there are any validation errors -- they are appended to the StringBuffer
     * provided by the calling routine (if specified).  Otherwise the user is presented
     * with a dialog box informing them of the errors.  If no errors are found and no
     * StringBuffer was provided, we also notify the user via a dialog box that the
     * domain list is valid.
     *
     * @return true if the DomainList was valid, false otherwise.
     */
    private boolean validateDomainList(StringBuffer pMsgBuffer) {
        boolean isValid = true;
        try {
            // This rebuilds mDomainList from the fields, a side effect of validating. With no ID
            // requested, a loaded list keeps its identity.
            DomainList dl = (DomainList) getDomainDataObject(false);
            if(dl != null) {
                String dlName = dl.getName();
                // The cache is reset first, so validation sees the current server data and not
                // results left over from an earlier run.
                Validate.resetCache();
                List errorList = Validate.validateDomainList(dl);
                //----------------------------------------------------------
                // If there were validation errors -- we report them in
                // the dialog box (if the calling method didn't provide a
                // StringBuffer) -- else we just append the message to the
                // buffer.
                //----------------------------------------------------------
                if ((errorList != null) && (errorList.size() > 0)) {
                    // Errors are always gathered into a buffer. When the caller passed none, a
                    // local buffer is used and its contents are shown in a dialog instead.
                    StringBuffer messageBuf = pMsgBuffer;
                    if (messageBuf == null) {
                        messageBuf = new StringBuffer();
                    }
                    Iterator i = errorList.iterator();
                    while(i.hasNext()) {
                        messageBuf.append(" - ");
                        messageBuf.append((String)i.next());
                        messageBuf.append('\n');
                    }
                    // A dialog appears only for an interactive validation, where no buffer was
                    // passed. When isHealthy calls this, it stays silent.
                    if (pMsgBuffer == null) {
                        JOptionPane.showMessageDialog(this,
                                                      Resources.get("DL_INVALID_MESSAGE", new String[] {dlName, messageBuf.toString()}),
                                                      Resources.get("DL_INVALID_TITLE"),
                                                      JOptionPane.WARNING_MESSAGE);
                    }
                    isValid = false;
                } //---------------------------------------------------------
                else { // If the domain list is valid -- we inform the user using a dialog
                    //---------------------------------------------------------
                    if (pMsgBuffer == null) {
                        JOptionPane.showMessageDialog(this,
                                                      Resources.get("DL_VALID_MESSAGE", new String[] {dlName}),
                                                      Resources.get("DL_VALID_TITLE"),
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } // end of if (dl != null)
        } catch (Exception ex) {
            Kit.handleProgramException(ex);
        }

        return(isValid);
    } // end of validateDomainList()
    

} // end DomainListEntryFrame class
