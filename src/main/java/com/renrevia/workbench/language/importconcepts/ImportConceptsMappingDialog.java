/*
 * Swing dialog in which the user pairs each domain in the left list with a target chosen in the
 * combo box, building "domain ==> target" text entries in the mapping list. A caller fills the
 * three lists through the populate methods. Add Mapping and Remove Mapping move domains between
 * the domain list and the mapping list. OK hands the mapping list model and the combo box to
 * ImportConcepts.sConceptImporter, but only once no unmapped domains remain. Cancel hides the
 * dialog and tells that importer to cancel the import.
 */
package com.renrevia.workbench.language.importconcepts;

import com.renrevia.workbench.language.DomainFrame;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ImportConceptsMappingDialog extends JDialog {

    /**
     * Domains still waiting for a target; entries leave on Add Mapping and come back on Remove
     * Mapping, and OK is refused until this model is empty.
     */
    private DefaultListModel mDomainListModel = new DefaultListModel();
    /**
     * Entries are strings of the form "domain ==> target". removeMappingButton splits on that
     * exact separator, and OK passes this model itself to the importer.
     */
    private DefaultListModel mMappingListModel = new DefaultListModel();
    private JButton mAddMappingButton;
    private JPanel mButtonPanel;
    private JButton mCancelButton;
    private JComboBox mConceptDomainComboBox;
    private JPanel mConceptDomainPanel;
    private JList mDomainList;
    private JScrollPane mDomainListScrollPane;
    private JPanel mMainPanel;
    private JList mMappingList;
    private JScrollPane mMappingPanel;
    private JButton mNewConceptButton;
    private JPanel mOldDomainPanel;
    private JButton mOkButton;
    private JButton mRemoveMappingButton;

    /**
     * All lists start empty. pParent owns the dialog and pModal decides whether showing it blocks
     * input to other windows.
     */
    public ImportConceptsMappingDialog(Dialog pParent, boolean pModal) {
        super(pParent, pModal);
        initComponents();
    }

    /**
     * Creates every widget, wires each button to its private handler, nests the panels with
     * GroupLayout, and finally sizes the dialog with pack.
     */
    private void initComponents() {
        mMainPanel = new JPanel();
        mButtonPanel = new JPanel();
        mOkButton = new JButton();
        mCancelButton = new JButton();
        mOldDomainPanel = new JPanel();
        mDomainListScrollPane = new JScrollPane();
        mDomainList = new JList();
        mConceptDomainPanel = new JPanel();
        mConceptDomainComboBox = new JComboBox();
        mNewConceptButton = new JButton();
        mAddMappingButton = new JButton();
        mRemoveMappingButton = new JButton();
        mMappingPanel = new JScrollPane();
        mMappingList = new JList();

        // Closing from the title bar disposes the dialog without running cancelButton or
        // mOkButton, so the importer gets no call on that path.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Domain Mapping Dialog");
        mOkButton.setText("Ok");
        mOkButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent pEvent) {
                mOkButton(pEvent);
            }
        });


        mCancelButton.setText("Cancel");
        mCancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent pEvent) {
                cancelButton(pEvent);
            }
        });


        GroupLayout buttonPanelLayout = new GroupLayout(mButtonPanel);
        mButtonPanel.setLayout(buttonPanelLayout);
        // The fixed 167 and 168 gaps on either side place the Ok/Cancel pair between them; Ok
        // starts at 70 wide and may stretch.
        buttonPanelLayout.setHorizontalGroup(buttonPanelLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, buttonPanelLayout.createSequentialGroup().add(167, 167, 167).add(mOkButton, GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE).add(18, 18, 18).add(mCancelButton).add(168, 168, 168)));

        buttonPanelLayout.setVerticalGroup(buttonPanelLayout.createParallelGroup(GroupLayout.LEADING).add(buttonPanelLayout.createSequentialGroup().addContainerGap().add(buttonPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(mCancelButton).add(mOkButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        mOldDomainPanel.setBorder(BorderFactory.createTitledBorder("8.0.x Domains"));
        mDomainList.setModel(mDomainListModel);
        mDomainListScrollPane.setViewportView(mDomainList);

        GroupLayout oldDomainPanelLayout = new GroupLayout(mOldDomainPanel);
        mOldDomainPanel.setLayout(oldDomainPanelLayout);
        oldDomainPanelLayout.setHorizontalGroup(
            oldDomainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(mDomainListScrollPane, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE));

        oldDomainPanelLayout.setVerticalGroup(
            oldDomainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(mDomainListScrollPane, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE));

        mConceptDomainPanel.setBorder(BorderFactory.createTitledBorder("MLD Domains"));
        mNewConceptButton.setText("New Concept Domain");
        mNewConceptButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent pEvent) {
                newConceptButton(pEvent);
            }
        });


        mAddMappingButton.setText("Add Mapping");
        mAddMappingButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent pEvent) {
                addMappingButton(pEvent);
            }
        });


        mRemoveMappingButton.setText("Remove Mapping");
        mRemoveMappingButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent pEvent) {
                removeMappingButton(pEvent);
            }
        });


        GroupLayout conceptDomainPanelLayout = new GroupLayout(mConceptDomainPanel);
        mConceptDomainPanel.setLayout(conceptDomainPanelLayout);
        // The combo box is indented 21 at a fixed width of 190. The three buttons are indented 38
        // and sit in one non-resizable parallel group, so they stretch to a common width.
        conceptDomainPanelLayout.setHorizontalGroup(
            conceptDomainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(conceptDomainPanelLayout.createSequentialGroup().add(conceptDomainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(conceptDomainPanelLayout.createSequentialGroup().add(21, 21, 21).add(mConceptDomainComboBox, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)).add(conceptDomainPanelLayout.createSequentialGroup().add(38, 38, 38).add(conceptDomainPanelLayout.createParallelGroup(GroupLayout.TRAILING, false).add(GroupLayout.LEADING, mRemoveMappingButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, mAddMappingButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(GroupLayout.LEADING, mNewConceptButton, GroupLayout.DEFAULT_SIZE, 147, Short.MAX_VALUE)))).add(21, 21, 21)));


        conceptDomainPanelLayout.setVerticalGroup(
            conceptDomainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(conceptDomainPanelLayout.createSequentialGroup().add(7, 7, 7).add(mConceptDomainComboBox, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(mNewConceptButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE).add(11, 11, 11).add(mAddMappingButton).addPreferredGap(LayoutStyle.UNRELATED).add(mRemoveMappingButton).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));


        mMappingPanel.setBorder(BorderFactory.createTitledBorder("Mapping"));
        mMappingList.setModel(mMappingListModel);
        mMappingPanel.setViewportView(mMappingList);

        GroupLayout mainPanelLayout = new GroupLayout(mMainPanel);
        mMainPanel.setLayout(mainPanelLayout);
        // The domain panel and concept panel share a left column, the mapping list fills the right
        // column, and the button panel spans the full width below both.
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(mainPanelLayout.createSequentialGroup().add(mainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(mainPanelLayout.createSequentialGroup().add(mainPanelLayout.createParallelGroup(GroupLayout.LEADING, false).add(mOldDomainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(mConceptDomainPanel, GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(mMappingPanel, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)).add(mButtonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));


        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, mainPanelLayout.createSequentialGroup().addContainerGap().add(mainPanelLayout.createParallelGroup(GroupLayout.TRAILING).add(mainPanelLayout.createSequentialGroup().add(mOldDomainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addPreferredGap(LayoutStyle.RELATED).add(mConceptDomainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(mMappingPanel, GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE)).addPreferredGap(LayoutStyle.RELATED).add(mButtonPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));


        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The 0..520 horizontal and 0..491 vertical gaps give the content pane its minimum size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING).add(0, 520, Short.MAX_VALUE).add(layout.createSequentialGroup().addContainerGap().add(mMainPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));


        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING).add(0, 491, Short.MAX_VALUE).add(mMainPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));


        pack();
    }

    /**
     * This check stops OK until every domain has been moved into the mapping list. On success the
     * importer gets the mapping model and the combo box, including any concept domains added here.
     * The dialog is then hidden, not disposed.
     */
    private void mOkButton(ActionEvent pEvent) {
        if (mDomainList.getModel().getSize() != 0) {
            JOptionPane.showMessageDialog(this, "There are still domains which need to be mapped");
        } else {
            ImportConcepts.sConceptImporter.setSldToMldDomainMap(mMappingListModel);
            ImportConcepts.sConceptImporter.setNewConceptDomainComboBox(mConceptDomainComboBox);
            setVisible(false);
        }
    }

    /**
     * Hides the dialog first, then notifies the importer.
     */
    private void cancelButton(ActionEvent pEvent) {
        setVisible(false);
        ImportConcepts.sConceptImporter.cancelImport();
        ImportConcepts.sConceptImporter.cancelImport();
    }

    /**
     * Asks for a name with an empty default and checks it through DomainFrame.isNameOK, using this
     * dialog as parent. An accepted name is added and selected, so the next Add Mapping targets
     * it.
     */
    private void newConceptButton(ActionEvent pEvent) {
        String newConceptName = (String) JOptionPane.showInputDialog(this, "New Concept Domain:", "New Concept Domain Dialog", JOptionPane.PLAIN_MESSAGE, null, null, "");
        if (DomainFrame.isNameOK(this, newConceptName)) {
            mConceptDomainComboBox.addItem(newConceptName);
            mConceptDomainComboBox.setSelectedItem(newConceptName);
        }
    }

    /**
     * Each selected domain gets an entry pairing it with the current combo selection. For example,
     * selecting "Color" while "Hue" is chosen adds "Color ==> Hue". Each pass removes the item at
     * the list's current first selected index. When nothing is selected, getSelectedValues gives
     * an empty array and the loop does nothing.
     */
    private void addMappingButton(ActionEvent pEvent) {
        Object[] domains = mDomainList.getSelectedValues();
        if (domains != null) {
            for (int i = 0; i < domains.length; i++) {
                String domain = (String) domains[i];
                String mapping = domain + " ==> " + mConceptDomainComboBox.getSelectedItem();
                mMappingListModel.addElement(mapping);
                mDomainListModel.remove(mDomainList.getSelectedIndex());
            }
        }
    }

    /**
     * Adds one mapping entry per key, in the map's iteration order, using the same " ==> " format
     * that removeMappingButton splits on. Keys and values are cast to String, so other types throw
     * ClassCastException. The domain list is left unchanged.
     */
    public void populateDomainMapping(Map pDomainMapping) {
        Set domainMappingSet = pDomainMapping.keySet();
        Iterator iter = domainMappingSet.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = (String) pDomainMapping.get(key);
            mMappingListModel.addElement(key + " ==> " + value);

        }
    }

    /**
     * Reverses Add Mapping. The text before the first " ==> " goes back to the end of the domain
     * list, so "Color ==> Hue" returns "Color". Each pass removes the mapping entry at the current
     * first selected index.
     */
    private void removeMappingButton(ActionEvent pEvent) {
        Object[] mappings = mMappingList.getSelectedValues();
        if (mappings != null) {
            for (int i = 0; i < mappings.length; i++) {
                String mapping = (String) mappings[i];
                // Entries built in this class always contain the separator. An entry without it
                // would make indexOf return -1, and substring would then throw.
                String domain = mapping.substring(0, mapping.indexOf(" ==> "));
                mDomainListModel.addElement(domain);
                mMappingListModel.remove(mMappingList.getSelectedIndex());
            }
        }
    }

    /**
     * Appends each element in the set's iteration order, with no check against entries already in
     * the list.
     */
    public void populateNewDomainList(Set pOldDomains) {
        Iterator iter = pOldDomains.iterator();
        while (iter.hasNext()) {
            mDomainListModel.addElement(iter.next());
        }
    }

    /**
     * Adds the targets to the combo box in list order. The first item added becomes the selection
     * if nothing was selected before.
     */
    public void populateConceptComboBox(List pConceptDomains) {
        for (int i = 0; i < pConceptDomains.size(); i++) {
            mConceptDomainComboBox.addItem(pConceptDomains.get(i));
        }
    }
}
