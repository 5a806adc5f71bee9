/*
 * Shows the domains held by the domain data service as an internal Swing window, grouped by layer,
 * and lets the user add Company-layer and Concept-layer domains, delete them when nothing depends
 * on them, and export custom-authored ones to a chosen directory. The constructor builds two
 * scrolling lists: Base and Industry domains appear as plain labels, while the Company and Concept
 * panels give each domain a remove button. Those two panels are kept as fields so that an add or a
 * delete can rebuild them in place and then validate and repaint the content pane. Names
 * containing a dot are hidden from every list and refused on creation, because such names mark
 * synset child domains of a concept domain. createFrame reuses a DomainFrame already on the
 * desktop before it builds a new one.
 */
package com.renrevia.workbench.language;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.search.Roster;
import com.renrevia.workbench.util.StringKit;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 *  A window for Domain manipulation.
 */
@SuppressWarnings("unchecked")
public class DomainFrame extends JInternalFrame {

   /**
    * Preferences node taken from DictionaryManager's package. The export directory is stored here
    * under "MLD_dictionary_export_dir", so the last choice survives between sessions and is seen
    * by any code that reads the same key in that node.
    */
   private static Preferences sPrefs = Preferences.userNodeForPackage(DictionaryManager.class);

   /**
    * Name input for new Company-layer domains. It is read trimmed, cleared after a company domain
    * is added or deleted, and handed out by getDomainNameField to receive the initial focus.
    */
   private CutAndPasteField mNonConceptDomainNameField = new CutAndPasteField(15);
   /**
    * Name input for new Concept-layer domains; cleared after a concept domain is added or deleted.
    */
   private CutAndPasteField mConceptDomainNameField = new CutAndPasteField(15);
   /**
    * Holds one row per company domain. It stays inside the scroll pane while populateCompanyPanel
    * replaces its rows.
    */
   private JPanel mCompanyPanel = new JPanel();
   /**
    * Holds one row per concept domain. It stays inside the scroll pane while populateConceptPanel
    * replaces its rows.
    */
   private JPanel mConceptPanel = new JPanel();
   /**
    * Created on the first export and then reused, so a second export in the same frame opens where
    * the previous one left off.
    */
   private JFileChooser mFileChooser;
   
   /**
    * Lays out seven rows in a two-column grid: label, non-concept list, name field with Add
    * button, label, concept list, name field with Add button, and finally the export button.
    * Throws if building either list panel fails.
    */
   public DomainFrame() throws Exception {
      super(Resources.get("MENU_DOMAINS"), true, true, true, true);
      
      setFrameIcon(GUIKit.icon("DOMAIN_SMALL"));
      
      WLabel nonConceptDomainsLabel = new WLabel(Resources.get("NON_CONCEPT_DOMAINS"));
      WLabel conceptDomainsLabel = new WLabel(Resources.get("CONCEPT_DOMAINS"));
      
      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridBag = new GridBagLayout();
      
      // The same constraints object is changed and applied again for each component.
      // GridBagLayout.setConstraints stores a copy, so later changes don't move components that
      // were already added.
      getContentPane().setLayout(gridBag);

      // Non-Concept Domain list.
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.NORTH;
      constraints.insets = new Insets(5, 5, 0, 0);
      constraints.fill = GridBagConstraints.NONE;
      gridBag.setConstraints(nonConceptDomainsLabel, constraints);
      getContentPane().add(nonConceptDomainsLabel);
      constraints.gridx = 0; ++constraints.gridy;
      // Extra height is split 3:1 between the two lists because this one has weighty 3.0 and the
      // concept list has 1.0. For example, 200 spare pixels give 150 to this list and 50 to the
      // concept list.
      constraints.weightx = 1.0; constraints.weighty = 3.0;  // Stretch both ways;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(5, 5, 0, 0);
      constraints.fill = GridBagConstraints.BOTH;
      JPanel nonConceptDomainsPanel = getNonConceptDomainsPanel();
      JScrollPane nonConceptDomainScrollPane = new JScrollPane(nonConceptDomainsPanel);
      gridBag.setConstraints(nonConceptDomainScrollPane, constraints);
      getContentPane().add(nonConceptDomainScrollPane);
      
      ++constraints.gridy;
      constraints.weightx = 1.0; constraints.weighty = 0.0;
      // Width 1 puts the name field in column 0 and its Add button in column 1 of the same row.
      // The field alone takes the spare width.
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.SOUTHWEST;
      constraints.insets = new Insets(2, 5, 0, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridBag.setConstraints(mNonConceptDomainNameField, constraints);
      getContentPane().add(mNonConceptDomainNameField);
      JButton addNonConceptDomainButton = new JButton("Add");
      addNonConceptDomainButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               saveNewNonConceptDomain();
            } catch (Exception ex) {
               Kit.handleProgramException(ex);
            }
         }
      });
      // Column 1 of the field's row; weightx 0 keeps the button at its preferred width.
      ++constraints.gridx;
      constraints.weightx = 0.0; constraints.anchor = GridBagConstraints.SOUTHEAST;
      constraints.fill = GridBagConstraints.NONE;
      gridBag.setConstraints(addNonConceptDomainButton, constraints);
      getContentPane().add(addNonConceptDomainButton);
      
      // Concept Domains.
      constraints.gridx = 0; ++constraints.gridy;; 
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.NORTH;
      constraints.insets = new Insets(5, 5, 0, 0);
      constraints.fill = GridBagConstraints.NONE;
      gridBag.setConstraints(conceptDomainsLabel, constraints);
      getContentPane().add(conceptDomainsLabel);

      constraints.gridx = 0; ++constraints.gridy;;
      constraints.weightx = 1.0; constraints.weighty = 1.0;  // Stretch both ways;
      constraints.gridwidth = 2;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(5, 5, 0, 0);
      constraints.fill = GridBagConstraints.BOTH;
      JPanel conceptDomainsPanel = getConceptDomainsPanel();
      JScrollPane conceptDomainScrollPane = new JScrollPane(conceptDomainsPanel);
      gridBag.setConstraints(conceptDomainScrollPane, constraints);
      getContentPane().add(conceptDomainScrollPane);
      
      ++constraints.gridy;
      constraints.weightx = 1.0; constraints.weighty = 0.0;
      constraints.gridwidth = 1;
      constraints.anchor = GridBagConstraints.SOUTHWEST;
      constraints.insets = new Insets(2, 5, 0, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      gridBag.setConstraints(mConceptDomainNameField, constraints);
      getContentPane().add(mConceptDomainNameField);
      JButton addConceptDomainButton = new JButton("Add");
      addConceptDomainButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               saveNewConceptDomain();
            } catch (Exception ex) {
               Kit.handleProgramException(ex);
            }
         }
      });
      ++constraints.gridx;
      constraints.weightx = 0.0; constraints.anchor = GridBagConstraints.SOUTHEAST;
      constraints.fill = GridBagConstraints.NONE;
      gridBag.setConstraints(addConceptDomainButton, constraints);
      getContentPane().add(addConceptDomainButton);
      
      // Export Custom Domains.
      JButton addExportDomainsButton = new JButton("Export Custom Domains");
      addExportDomainsButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
              try {
                  exportCustomDomains();
              } catch (Exception ex) {
                  Kit.handleProgramException(ex);
              }
          }
      });
      // The export button spans both columns on its own last row. weighty is still 0 from the
      // previous row, so it takes no extra height.
      constraints.gridx = 0; ++constraints.gridy;
      constraints.gridwidth = 2;
      constraints.weightx = 0.0; constraints.anchor = GridBagConstraints.SOUTH;
      constraints.fill = GridBagConstraints.NONE;
      gridBag.setConstraints(addExportDomainsButton, constraints);
      getContentPane().add(addExportDomainsButton);
      
      // Sizes the frame to the preferred sizes of the lists as they were filled at construction.
      pack();
   }
   
   /**
    * Builds rows top to bottom: the Base heading and names, the Industry heading and names, then
    * the Company heading followed by mCompanyPanel. addDomainsToPanel moves the shared gridy past
    * its last row, so each section lands below the previous one. Only company domains get remove
    * buttons.
    */
   private JPanel getNonConceptDomainsPanel() throws Exception {
      JPanel domainsPanel = new JPanel();

      WLabel baseLabel = new WLabel(Resources.get("LAYER_BASE"));
      WLabel industryLabel = new WLabel(Resources.get("LAYER_INDUSTRY"));
      WLabel companyLabel = new WLabel(Resources.get("LAYER_COMPANY"));
   
      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridBag = new GridBagLayout();
      
      domainsPanel.setLayout(gridBag);
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      constraints.gridwidth = 1;
      constraints.insets = new Insets(2, 5, 0, 5);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      
      // The order of these calls sets the order of the sections, because each one advances the
      // constraints' gridy.
      addDomainsToPanel(domainsPanel, "BASE", baseLabel, gridBag, constraints);
      addDomainsToPanel(domainsPanel, "INDUSTRY", industryLabel, gridBag, constraints);

      constraints.insets = new Insets(10, 5, 0, 5);
      gridBag.setConstraints(companyLabel, constraints);
      domainsPanel.add(companyLabel);

      mCompanyPanel.setBorder(null);
      // The company rows are filled before the panel is added; later adds and deletes refill the
      // same panel.
      populateCompanyPanel();
      ++constraints.gridy;
      constraints.insets = new Insets(0, 5, 0, 5);
      gridBag.setConstraints(mCompanyPanel, constraints);

      domainsPanel.add(mCompanyPanel);
      
      return domainsPanel;
   }
   
   /**
    * Wraps mConceptPanel in its own grid panel. Row 0 is left empty, and GridBagLayout gives an
    * empty row no height.
    */
   private JPanel getConceptDomainsPanel() throws Exception {
      JPanel domainsPanel = new JPanel();

      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridBag = new GridBagLayout();
      
      domainsPanel.setLayout(gridBag);
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      constraints.gridwidth = 1;
      constraints.insets = new Insets(2, 5, 0, 5);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      
      mConceptPanel.setBorder(null);
      populateConceptPanel();
      ++constraints.gridy;
      constraints.insets = new Insets(0, 5, 0, 5);
      gridBag.setConstraints(mConceptPanel, constraints);

      domainsPanel.add(mConceptPanel);
      
      return domainsPanel;
   }
   
   /**
    * Adds a layer heading at the current gridy, then one indented label per domain of the given
    * layer. pConstraints.gridy ends one past the last row, so the caller can place the next
    * component below. A failure is reported through Kit.handleProgramException, and any rows
    * already added stay.
    */
   private void addDomainsToPanel(
         JPanel pDomainsPanel, 
         String pDomainType,
         WLabel pLayerLabel,
         GridBagLayout pGridBag,
         GridBagConstraints pConstraints) {
      
      pConstraints.insets = new Insets(10, 5, 0, 5);
      pGridBag.setConstraints(pLayerLabel, pConstraints);
      pDomainsPanel.add(pLayerLabel);

      // Moves to the row under the heading. The name rows drop the heading's 10-pixel top gap.
      ++pConstraints.gridy;
      pConstraints.insets = new Insets(0, 5, 0, 5);

      try {
         FindExpression domainLayerExpr = FindFactory.atom(Domain.LAYER, Operator.EQUALS, pDomainType);
         Iterator domainIterator = Execution.context().domainDataService().find("DOMAIN", domainLayerExpr);
         // A null iterator is treated as a layer with no domains, and only the heading is shown.
         if (domainIterator != null) {
            List domainNameList = new ArrayList();
            while (domainIterator.hasNext()) {
               Domain domain = (Domain)domainIterator.next();
               String domainName = domain.getName();
               // Dotted names are skipped. For example, "Travel.x" is left out and "Travel" is
               // shown, so synset child domains never appear as separate entries.
               if (domainName.indexOf('.') < 0) {
                  domainNameList.add(domainName);
               }
            } // while
            StringKit.sortIgnoringCase(domainNameList);
            Iterator i = domainNameList.iterator();
            while (i.hasNext()) {
               JLabel label = new JLabel("     " + i.next());
               pGridBag.setConstraints(label, pConstraints);
               pDomainsPanel.add(label);
               
               // Each name takes its own row.
               ++pConstraints.gridy;
            } // while
         }
      } catch (Exception ex) {
         Kit.handleProgramException(ex);
      }
   }
   
   /**
    * Rebuilds the company rows from a fresh query of the COMPANY layer. Each row has a label in
    * column 0 and a remove button in column 1, and the button calls attemptDelete with
    * pConceptDomain false. It is called at construction and again after each company add or
    * delete.
    */
   private void populateCompanyPanel() throws Exception {
      // Without removeAll, each rebuild would add the new rows below the old ones.
      mCompanyPanel.removeAll();
      
      FindExpression companyLayerExpr = FindFactory.atom(Domain.LAYER, Operator.EQUALS, "COMPANY");
      Iterator companyDomainIterator = Execution.context().domainDataService().find("DOMAIN", companyLayerExpr);
      List companyDomains = new ArrayList();
      if (companyDomainIterator != null) {
         while (companyDomainIterator.hasNext()) {
            Domain domain = (Domain)companyDomainIterator.next();
            String domainName = domain.getName();
            if (domainName.indexOf('.') < 0) {
               companyDomains.add(domain.copy());
            }
         } // while
      }
      StringKit.sortIgnoringCase(companyDomains);
      
      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridBag = new GridBagLayout();
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      
      // A new layout is set on every rebuild, so the rows start again at gridy 0.
      mCompanyPanel.setLayout(gridBag);
      JLabel label;
      JButton button;
      for (int i = 0; i < companyDomains.size(); i++) {
         // Declared final so the anonymous listener captures this row's domain; each button
         // deletes only its own row's domain.
         final Domain domain = (Domain)companyDomains.get(i);
         final String domainName = domain.getName();
         
         label = new JLabel("     " + domainName);

         button = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
         button.setMargin(new Insets(0, 2, 0, 2));
         // With no border the icon sits inline with the name label.
         button.setBorder(null);
         button.setToolTipText(Resources.get("DELETE_DOMAIN_TOOLTIP", new String[] { domainName }));

         button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               try {
                  attemptDelete(domain, false);
               } catch (Exception ex) {
                  Kit.handleProgramException(ex);
               }
            }
         });

         constraints.gridx = 0; constraints.insets = new Insets(0, 0, 0, 0);
         gridBag.setConstraints(label, constraints);
         mCompanyPanel.add(label);
         
         constraints.gridx = 1; constraints.insets = new Insets(0, 10, 0, 5);
         gridBag.setConstraints(button, constraints);
         mCompanyPanel.add(button);

         ++constraints.gridy;
      } // for
   }
   
   /**
    * Same rebuild as populateCompanyPanel, but for the CONCEPT layer. Its remove buttons call
    * attemptDelete with pConceptDomain true, which also checks and removes synset child domains.
    */
   private void populateConceptPanel() throws Exception {
      // Cleared first so a rebuild after an add or delete doesn't duplicate rows.
      mConceptPanel.removeAll();
      
      FindExpression conceptLayerExpr = FindFactory.atom(Domain.LAYER, Operator.EQUALS, "CONCEPT");
      Iterator conceptDomainIterator = Execution.context().domainDataService().find("DOMAIN", conceptLayerExpr);
      List conceptDomains = new ArrayList();
      if (conceptDomainIterator != null) {
         while (conceptDomainIterator.hasNext()) {
            Domain domain = (Domain)conceptDomainIterator.next();
            String domainName = domain.getName();
            if (domainName.indexOf('.') < 0) {
               conceptDomains.add(domain.copy());
            }
         } // while
      }
      StringKit.sortIgnoringCase(conceptDomains);
      
      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridBag = new GridBagLayout();
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.weightx = 0.0; constraints.weighty = 0.0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      
      mConceptPanel.setLayout(gridBag);
      JLabel label;
      JButton button;
      for (int i = 0; i < conceptDomains.size(); i++) {
         // Final so each listener deletes the domain of its own row.
         final Domain domain = (Domain)conceptDomains.get(i);
         final String domainName = domain.getName();
         
         label = new JLabel("     " + domainName);

         button = new JButton(GUIKit.icon("REMOVE_ELEMENT"));
         button.setMargin(new Insets(0, 2, 0, 2));
         button.setBorder(null);
         button.setToolTipText(Resources.get("DELETE_DOMAIN_TOOLTIP", new String[] { domainName }));

         button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               try {
                  attemptDelete(domain, true);
               } catch (Exception ex) {
                  Kit.handleProgramException(ex);
               }
            }
         });

         constraints.gridx = 0; constraints.insets = new Insets(0, 0, 0, 0);
         gridBag.setConstraints(label, constraints);
         mConceptPanel.add(label);
         
         constraints.gridx = 1; constraints.insets = new Insets(0, 10, 0, 5);
         gridBag.setConstraints(button, constraints);
         mConceptPanel.add(button);

         ++constraints.gridy;
      } // for
   }
   
   /**
    * Returns the non-concept name field; createFrame puts the initial focus there.
    */
   public JTextField getDomainNameField() {
      return mNonConceptDomainNameField;
   }

   /**
    * Reads pIter to the end to count its elements, then appends "name(count) " with a ", "
    * separator when the buffer already has text. A null or empty iterator appends nothing, so an
    * empty buffer afterwards means no dependents were found. For example, three rules and then one
    * template give "rules(3) , templates(1) ". The iterator is used up.
    */
   private void countIterObjects(String pObjName, Iterator pIter, StringBuffer pMsgBuf) {
      if (pIter != null && pIter.hasNext()) {
         int count = 0;
         while (pIter.hasNext()) {
            pIter.next();
            ++count;
         }
         if (pMsgBuf.length() > 0) {
            pMsgBuf.append(", ");
         }
         pMsgBuf.append(pObjName + "(" + count + ") ");
      }
   }
   
   /**
    * Runs checks in order and stops at the first that finds a dependent. First it warns and
    * returns if any domain list contains the domain. Then, for a concept domain, it collects the
    * synset child domains. Then it counts objects that use the domain. Only when nothing is found
    * does it remove the domain and any synset children, and rebuild the panel that listed them.
    */
   private void attemptDelete(Domain pDomain, boolean pConceptDomain) throws Exception {
      String domainName = pDomain.getName();

      // Domains, domain lists, rules and templates are looked up in dds; concepts, clusters and
      // synsets in odds.
      DomainDataService dds = Execution.context().domainDataService();
      DomainDataService odds = Execution.context().ontologyDomainDataService();
      
      // First check to see whether or not the domain is used by a domainlist.
      Iterator di = dds.getAll("DOMAIN_LIST");        
      // A null result from getAll skips the domain-list check.
      if (di != null) {
         StringBuffer nameBuf = new StringBuffer();
         // The counter is decremented before each name, starting at 6 and then reset to 5. So a
         // newline is added before names 6, 11, 16 and so on, giving five list names per line.
         // Each line break follows the ", " separator.
         int lineBreakLimit = 6;
         while (di.hasNext()) {
            DomainList domainList = (DomainList)di.next();
            List domains = domainList.getDomains(dds);
            // A domain list that returns null domains is skipped.
            if (domains != null) {
               Iterator it = domains.iterator();
               while (it.hasNext()) {
                  Domain domain = (Domain)it.next();
                  // Names are matched exactly, with case.
                  if (domainName.equals(domain.getName())) {
                     if (nameBuf.length() > 0) {
                        nameBuf.append(", ");
                     }
                     
                     if (--lineBreakLimit <= 0) {
                        nameBuf.append("\n");
                        lineBreakLimit = 5;
                     }
                     nameBuf.append(domainList.getName());
                     
                     // Stops at the first match so each domain list is named once, even if it
                     // holds the domain more than once.
                     break;
                  }
               } // while
            }
         } // while
         
         String domainLists = nameBuf.toString();
         if (domainLists.length() > 0) {
            JOptionPane.showMessageDialog(
                  this,
                  Resources.get("CANT_DELETE_DOMAIN_IN_DOMAINLIST_MSG", new String[] { domainName, domainLists }),
                  Resources.get("CANT_DELETE_DOMAIN_TITLE"),
                  JOptionPane.WARNING_MESSAGE);
            // Returns without the dependency checks, so the warning names only the domain lists.
            return;            
         }
      }
      
      // Stays null for non-concept domains or when no child exists; later code tests for null
      // rather than for an empty list.
      List synsetDomains = null;
      if (pConceptDomain) {
         // A Concept domain may have synset child domains, named with the
         // domain's name followed by a dot. These are deleted along with
         // the domain; but a nonempty synset child still blocks the delete.
         di = dds.getAll("DOMAIN");
         if (di != null) {
            // The prefix includes the dot, so for "Travel" a domain named "Travel.a" matches and
            // "Travelling.a" does not.
            String synsetDomainNamePrefix = domainName + ".";
            Domain domain;
            while (di.hasNext()) {
               domain = (Domain)di.next();
               if (domain.getName().startsWith(synsetDomainNamePrefix)) {
                  if (synsetDomains == null) {
                     synsetDomains = new ArrayList();
                  }
                  synsetDomains.add(domain.copy());
               }
            }
         }
      }
      
      // Matches objects whose domain attribute equals the domain being deleted.
      FindExpression expr = FindFactory.atom(DomainAttributes.DOMAIN, Operator.EQUALS, pDomain);
      StringBuffer msgBuf = new StringBuffer();
      if (pConceptDomain) {
         countIterObjects("concepts", odds.find("CONCEPT", expr), msgBuf);
         countIterObjects("clusters", odds.find("CLUSTER", expr), msgBuf);
         if (synsetDomains != null) {
            // Synsets in any of the child domains are counted together under a single "synsets"
            // entry.
            FindExpression synsetExpr = FindFactory.atom(DomainAttributes.DOMAIN, Operator.IS_ONE_OF, synsetDomains);
            countIterObjects("synsets", odds.find("SYNSET", synsetExpr), msgBuf);
         }
      } else {
         countIterObjects("rules", dds.find("RULE", expr), msgBuf);
         countIterObjects("aliasLists", dds.find("ALIAS_LIST", expr), msgBuf);
         countIterObjects("intents", dds.find("RULE/INTENT", expr), msgBuf);
         countIterObjects("responses", dds.find("RULE/ANSWER", expr), msgBuf);
         countIterObjects("templates", dds.find("TEMPLATE", expr), msgBuf);
         countIterObjects("hierarchies", dds.find("HIERARCHY", expr), msgBuf);
      }
      
      String domainObjects = msgBuf.toString();
      // A non-empty message means some objects still use the domain. Nothing is removed, and the
      // warning lists the counts.
      if (domainObjects.length() > 0) {
         JOptionPane.showMessageDialog(
               this,
               Resources.get("CANT_DELETE_DOMAIN_NOT_EMPTY_MSG", new String[] { domainName, domainObjects }),
               Resources.get("CANT_DELETE_DOMAIN_TITLE"),
               JOptionPane.WARNING_MESSAGE);
      } else {
         // The parent domain is removed first, then each collected synset child.
         pDomain.remove();
         if (pConceptDomain && synsetDomains != null) {
            Iterator sdi = synsetDomains.iterator();
            while (sdi.hasNext()) {
               Domain domain = (Domain)sdi.next();
               domain.remove();
            }
         }

         // Only the panel that showed the deleted domain is rebuilt, and its name field is
         // cleared.
         if (pConceptDomain) {
            populateConceptPanel();
            mConceptDomainNameField.setText("");
         } else {
            populateCompanyPanel();
            mNonConceptDomainNameField.setText("");
         }

         // The panel's components were replaced after the frame was shown, so the layout must be
         // redone and the pane redrawn for the change to appear.
         getContentPane().validate();
         getContentPane().repaint();
      }
   }
   
   /**
    * Uses the trimmed field text. isNameOK rejects blank names, dotted names and names that are
    * already taken, each with its own message. The user must then confirm. Only after that is the
    * domain created, set to the COMPANY layer, saved, and the company panel rebuilt. If the name
    * is refused or the user declines, the typed text stays in the field.
    */
   private void saveNewNonConceptDomain() throws Exception {
      String newDomainName = getNonConceptDomainName();
      if (isNameOK(this, newDomainName)) {
         
         if (LEKSKit.confirmed(this,
               Resources.get("CONFIRM_SAVEAS_MSG", new String[] { 
                  Resources.get("DOMAIN"),
                  newDomainName }),
               Resources.get("CONFIRM_SAVEAS_TITLE"),
               GUIKit.icon("DELETE_BIG"))) {
            
            Domain domain = (Domain)Execution.context().domainDataService().create("DOMAIN", null, newDomainName);
            // The layer is set before save, so the stored domain matches the COMPANY query used by
            // populateCompanyPanel.
            domain.setLayer("COMPANY");
            domain.save();

            populateCompanyPanel();
            mNonConceptDomainNameField.setText("");
            
            getContentPane().validate();
            getContentPane().repaint();
         }
      }
   }
   
   /**
    * Same flow as saveNewNonConceptDomain, except the new domain gets the CONCEPT layer and the
    * concept panel is rebuilt.
    */
   private void saveNewConceptDomain() throws Exception {
      String newDomainName = getConceptDomainName();
      if (isNameOK(this, newDomainName)) {
         
         if (LEKSKit.confirmed(this,
               Resources.get("CONFIRM_SAVEAS_MSG", new String[] { 
                  Resources.get("DOMAIN"),
                  newDomainName }),
               Resources.get("CONFIRM_SAVEAS_TITLE"),
               GUIKit.icon("DELETE_BIG"))) {
            
            Domain domain = (Domain)Execution.context().domainDataService().create("DOMAIN", null, newDomainName);
            domain.setLayer("CONCEPT");
            domain.save();

            populateConceptPanel();
            mConceptDomainNameField.setText("");
            
            getContentPane().validate();
            getContentPane().repaint();
         }
      }
   }
   
   /**
    * Collects Company and Concept domains whose trimmed author is not empty and is not
    * "internal\\RenreVia", then exports them. Domains with a null or blank author are left out.
    */
   private void exportCustomDomains() throws Exception {
       // Company domains are collected before concept ones, so they come first in the list passed
       // to exportDomains.
       List domainList = new ArrayList();
       FindExpression companyLayerExpr = FindFactory.atom(Domain.LAYER, Operator.EQUALS, "COMPANY");
       Iterator companyDomainIterator = Execution.context().domainDataService().find("DOMAIN", companyLayerExpr);
       if (companyDomainIterator != null) {
          while (companyDomainIterator.hasNext()) {
             Domain domain = (Domain)companyDomainIterator.next();
             String author = domain.getAuthor();
             if (author != null) {
                 author = author.trim();
                 if (author.length() > 0 && !author.equals("internal\\RenreVia")) {
                     domainList.add(domain.copy());
                 }
             }
          } // while
       }
       // Unlike the lists on screen, this collection doesn't skip dotted names, so a synset child
       // domain with a qualifying author is exported too.
       FindExpression conceptLayerExpr = FindFactory.atom(Domain.LAYER, Operator.EQUALS, "CONCEPT");
       Iterator conceptDomainIterator = Execution.context().domainDataService().find("DOMAIN", conceptLayerExpr);
       if (conceptDomainIterator != null) {
           while (conceptDomainIterator.hasNext()) {
              Domain domain = (Domain)conceptDomainIterator.next();
              String author = domain.getAuthor();
              if (author != null) {
                  author = author.trim();
                  if (author.length() > 0 && !author.equals("internal\\RenreVia")) {
                      domainList.add(domain.copy());
                  }
              }
           } // while
        }
       // With nothing to export, a warning is shown and no file dialog opens.
       if (domainList.size() > 0) {
           exportDomains(domainList);
       } else {
           JOptionPane.showMessageDialog(this,
                   Resources.get("DF_NO_CUSTOM_DOMAINS_FOUND_MSG"),
                   Resources.get("DF_EXPORT_CUSTOM_DOMAINS_TITLE"),
                   JOptionPane.WARNING_MESSAGE);
       }
   }
   
   /**
    * Asks for a target directory, saves it in the preferences, and then runs a StatusTask that
    * writes each domain into a "DOMAIN" subdirectory through Roster.exportDictionaryObject.
    * Cancelling the dialog ends the export with nothing written and the saved directory unchanged.
    */
   private void exportDomains(final List pDomainList) throws Exception {
       if (mFileChooser == null) {
           mFileChooser = new JFileChooser();
       }
       mFileChooser.setDialogTitle("Export Custom Domains");
       mFileChooser.setFileFilter(null);

       // Starts from the directory saved by the last export, if one exists.
       String exportDirPath = sPrefs.get("MLD_dictionary_export_dir", null);
       if (exportDirPath != null) {
           File exportDir = new File(exportDirPath);
           mFileChooser.setCurrentDirectory(exportDir);
       }
       File defaultFile = new File("selectedObjects");
       mFileChooser.setSelectedFile(defaultFile);
       // Only directories can be picked; the approved selection is used as the export directory.
       mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
       File selectedDirectory = null;
       boolean needDirectory = true;
       // The loop runs once: approval sets needDirectory to false, and any other result returns at
       // once.
       do {
           int returnVal = mFileChooser.showDialog(this, Resources.get("BUTTON_EXPORT"));
           if (returnVal != JFileChooser.APPROVE_OPTION) {
              return;
           }
           selectedDirectory = mFileChooser.getSelectedFile();
           // Creates the chosen path if it doesn't exist yet.
           selectedDirectory.mkdirs();
           needDirectory = false;
       } while (needDirectory);

       if (selectedDirectory != null) {
           final File exportDirectory = selectedDirectory;
           // Saved only after the user approves, so a cancelled dialog keeps the previous
           // directory.
           sPrefs.put("MLD_dictionary_export_dir", exportDirectory.getAbsolutePath());
           // The wait cursor stays until the finally block inside the task restores it, whether
           // the export succeeds or fails.
           setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
           LEKSKit.STATUS.set("Exporting custom Domains...");
           LEKSKit.STATUS.showProgress(true);
           StatusTask task = new StatusTask(LEKSKit.STATUS) {
              public void task() throws Exception {
                 try {
                    File domainDir = null;
                    Iterator it = pDomainList.iterator();
                    while (it.hasNext()) {
                       Domain domain = (Domain)it.next();
                       if (domain != null) {
                           // The DOMAIN subdirectory is created at the first non-null domain, so a
                           // list with only null entries creates no directory.
                           if (domainDir == null) {
                               domainDir = new File(exportDirectory, "DOMAIN");
                               domainDir.mkdirs();
                           }
                           if (domainDir != null) {
                               Roster.exportDictionaryObject(domain, domainDir);
                               System.err.println("Exported Domain " + domain.getName());
                           }
                       }
                    }
                    // Progress is hidden and the status cleared only when every domain was
                    // written. An exception is reported instead, and the cursor is still restored.
                    LEKSKit.STATUS.showProgress(false);
                    LEKSKit.STATUS.clear();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 } finally {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                 }
              }
           };
           task.go();
       }
   }
   
   /**
    * Trimmed, so "  Sales  " is checked and saved as "Sales", and a field of only spaces counts as
    * blank.
    */
   public String getNonConceptDomainName() {
      return mNonConceptDomainNameField.getText().trim();
   }
   
   public String getConceptDomainName() {
      return mConceptDomainNameField.getText().trim();
   }
   
   /**
    *  Ensures that a Domain name can be successfully
    *  used for the creation of a new Domain.
    */
   public static boolean isNameOK(Component pDialogParent, String pDomainName) {
      // Check first for blank.
      if (pDomainName == null || pDomainName.equals("")) {
         JOptionPane.showMessageDialog(
               pDialogParent,
               Resources.get("BLANK_NAME_ERROR", new String[] { Resources.get("DOMAIN") }),
               Resources.get("CANT_SAVEAS_TITLE"),
               JOptionPane.INFORMATION_MESSAGE);
         return false;
      }
      
      // Check for domain names that include a dot.
      if (pDomainName.indexOf('.') >= 0) {
         // A dot is refused because dotted names mark synset child domains and are hidden from the
         // lists.
         JOptionPane.showMessageDialog(
               pDialogParent,
               Resources.get("DOT_IN_NAME_ERROR", new String[] { Resources.get("DOMAIN") }),
               Resources.get("CANT_SAVEAS_TITLE"),
               JOptionPane.INFORMATION_MESSAGE);
         return false;
      }
      
      // Then check for a duplicate name.
      try {
         // Compares against every DOMAIN object in any layer, with exact case, so "travel" passes
         // when only "Travel" exists. Any exception is reported and the name is refused.
         List all_domains = DictionaryUtilities.getAllObjectsOfType("DOMAIN");
         Iterator i = all_domains.iterator();
         while (i.hasNext()) {
            Domain domain = (Domain)i.next();
            if (pDomainName.equals(domain.getName())) {
               JOptionPane.showMessageDialog(
                     pDialogParent,
                     Resources.get("DUPLICATE_NAME_ERROR", new String[] { Resources.get("DOMAIN"),
                     pDomainName }),
                     Resources.get("CANT_SAVEAS_TITLE"),
                     JOptionPane.INFORMATION_MESSAGE);
               return false;
            }
         }
      } catch (Exception ex) {
         Kit.handleProgramException(ex);
         return false;
      }
      
      return true;
   }
   
   /**
    *  Brings an open DomainFrame to the front, or creates
    *  and shows a new one if none is open.
    */
   public static void createFrame() throws Exception {
      // Looks for a DomainFrame already on the desktop. The first one found is de-iconified,
      // raised and selected, and no new frame is built.
      JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();
      if (openFrames != null) {
         JInternalFrame frame;
         for (int i = 0; i < openFrames.length; i++) {
            frame = openFrames[i];
            if (frame instanceof DomainFrame) {
               try {
                  // A veto of any of these steps is ignored; the method still returns without
                  // creating a second frame.
                  frame.setIcon(false);
                  frame.toFront();
                  frame.setSelected(true);
               } catch (PropertyVetoException ex) {
                  ;
               }
               return;
            }
         }
      }

      // No DomainFrame was found, so a new one is built; its constructor queries the data services
      // and may throw.
      DomainFrame frame = new DomainFrame();
      
      // The frame is centered, shown and added to the desktop before it asks for focus and
      // selection.
      LEKSKit.center(frame);
      frame.setVisible(true);
      LEKSKit.DESKTOP.add(frame);
      
      // Focus goes to the non-concept name field so the user can type a new company domain name at
      // once.
      frame.getDomainNameField().requestFocus();
      try {
         // A vetoed selection is ignored; the frame stays open and visible.
         frame.setSelected(true);
      } catch (PropertyVetoException ex) {
         ;
      }
   }
}
