package com.renrevia.workbench.gui;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.util.Setting;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.util.StringKit;
import com.renrevia.workbench.wizard.Wizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Edits a Setting whose value is a Set of rule uuids: rules are dragged from a per-domain list
 * into a table, and the config is saved after each add or delete.
 */
public class RuleSelectorPanel extends JPanel
{
    private static final Preferences mPrefs = Preferences.userNodeForPackage(Wizard.class);
    
    // FOR THE TABLE MODEL
    private static final String[] columnNames = {"Rule", "Domain"};
    private static final int RULE_COLUMN = 0;
    private static final int DOMAIN_COLUMN = 1;

    /**
     * Shared by every instance and loaded once; later changes to the rule dictionary are not seen
     * until the class is reloaded.
     */
    private static List 		sAllRulesList = null;	// the list of all rules
    
    private IConfigPanel		mConfigPanel;		// the config panel that contains this panel
    private Setting				mOption;			// the setting being edited by this panel
    private Set					mRuleIdSet;	    	// the set of ruleIds (Strings) associated with this option
    private JComboBox			mDomainComboBox;	// the combobox containing all domains
    private RulesList			mDomainRulesList;	// the JList containing all rules for the selected domain
    private RulesTable			mRulesTable; 		// the table that displays selected rules
	private JScrollPane			mListScrollPane;
	private JScrollPane			mTableScrollPane;
	private JLabel				mDomainLabel;
	private JLabel				mRulesLabel;
	private JPanel				mSourceRulesPanel;
    private JButton				mDeleteButton;
    /**
     * Maps a table row to its rule uuid for deletion; filled in build order, one entry per rule
     * shown.
     */
    private String[] 			mRuleIdsByRow;		// the ruleids by row in the table (row number are used when deleting)



    /*****************************************************************
     *  Load a list of All Rules
     *****************************************************************
     */
    public static List getRuleList()
    {
        // Lazy load; getRuleByID calls this method, so the list is loaded on first lookup.
        if (sAllRulesList == null)
        {
        	sAllRulesList = DictionaryUtilities.getAllObjectsOfType("RULE");
            StringKit.sortIgnoringCase(sAllRulesList);
        }
        
        return sAllRulesList;
    }


	/****************************************************************************
	 * Constructor.
	 *  
	 * @param pConfigPanel	the config panel associated with this panel 
	 * @param pOption		the option to be used
	 ****************************************************************************
	 */
    public RuleSelectorPanel(IConfigPanel pConfigPanel,Setting pOption)
    {
		// set class variables
		mConfigPanel = pConfigPanel;
		mOption = pOption;
        
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), pOption.getName()));
       
		mDomainLabel	= new JLabel("Domain:");
		mRulesLabel		= new JLabel("Rules:");
	
        // make domain combo box and rules list
		mDomainComboBox = new JComboBox();
		mDomainRulesList = new RulesList(true,false);
		mDomainRulesList.setVisibleRowCount(6);

	
        // init the list scroll pane
        mListScrollPane = new JScrollPane( mDomainRulesList );
        // The 24 pixels leave room for the vertical scrollbar next to the list's own preferred
        // width.
        mListScrollPane.setPreferredSize( new Dimension(mDomainRulesList.getPreferredSize().width + 24, 100 ));

        // fill the domain combobox
        Domain selectedDomain = loadDomainComboBox();

        
        // add listener to domain combobox
        mDomainComboBox.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent pEvent)
			{
				Object value = mDomainComboBox.getSelectedItem();
				
				// The combo box can fire with a null selection; only a Domain reloads the rule
				// list.
				if (value != null && value instanceof Domain)
					loadRulesList((Domain)value);
			}
        });
      
      	// select last domain selected last time; addActionListener() loaded correct rules list
  		if (selectedDomain != null)
  			mDomainComboBox.setSelectedItem(selectedDomain);
  		
  		// set up table
  		setTable();

		// set up scroll pane with table
   		mTableScrollPane = new JScrollPane(mRulesTable);
		// The table is built by setTable just above; this line needs mRulesTable to be non-null.
		mTableScrollPane.setPreferredSize(new Dimension(mRulesTable.getPreferredSize().width, 100));
         
   		// add the button to delete rules from the table
  		mDeleteButton = new JButton("Delete");
  		mDeleteButton.setToolTipText("Delete the selected rules from the Facet");
  		mDeleteButton.setMargin(new Insets(0,0,0,0));
  		mDeleteButton.addActionListener(new ActionListener() 
  		{
  			public void actionPerformed(ActionEvent e) { deleteRules(); }
  		});
  		

        // add the domain rules panel
        mSourceRulesPanel = new JPanel();
        GridBagLayout gridbag1 = new GridBagLayout();
        GridBagConstraints constraints1 = new GridBagConstraints();
        mSourceRulesPanel.setLayout(gridbag1);
        
		constraints1.insets = new Insets(0, 0, 0, 0);
        constraints1.gridwidth = 1;
        constraints1.gridx = 0;
        constraints1.gridy = 0;
        constraints1.weightx = 0.0;
        constraints1.weighty = 0.0;
        constraints1.anchor = GridBagConstraints.EAST;
        constraints1.fill = GridBagConstraints.NONE;
        gridbag1.setConstraints(mDomainLabel, constraints1);
        mSourceRulesPanel.add(mDomainLabel);
        constraints1.insets = new Insets(0, 0, 0, 0);

        constraints1.gridwidth = 1;
        constraints1.gridx++;
        constraints1.weightx = 0.0;
        constraints1.weighty = 0.0;
        constraints1.anchor = GridBagConstraints.WEST;
        constraints1.fill = GridBagConstraints.NONE;
        gridbag1.setConstraints(mDomainComboBox, constraints1);
        mSourceRulesPanel.add(mDomainComboBox);

		constraints1.insets = new Insets(5, 0, 0, 0);
        constraints1.gridwidth = 1;
        constraints1.gridx = 0;
        constraints1.gridy++;
        constraints1.weightx = 0.0;
        constraints1.weighty = 1.0;
        constraints1.anchor = GridBagConstraints.EAST;
        constraints1.fill = GridBagConstraints.NONE;
        gridbag1.setConstraints(mRulesLabel, constraints1);
        mSourceRulesPanel.add(mRulesLabel);

		constraints1.insets = new Insets(5, 0, 0, 0);
        constraints1.gridwidth = 1;
        constraints1.gridx++;
        constraints1.weightx = 1.0;
        constraints1.weighty = 1.0;
        constraints1.anchor = GridBagConstraints.WEST;
        constraints1.fill = GridBagConstraints.BOTH;
        gridbag1.setConstraints(mListScrollPane, constraints1);
        mSourceRulesPanel.add(mListScrollPane);

        
        // add the domain panel and the table scroll pane
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gridbag);

       	constraints.insets = new Insets(0, 0, 0, 0);
      	// Spans two rows so the source panel sits beside both the table and the delete button
      	// below it.
      	constraints.gridheight = 2;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        // The constraints are fresh, so gridy is RELATIVE (-1) and ++ gives row 0.
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(mSourceRulesPanel, constraints);
        add(mSourceRulesPanel);

       	constraints.insets = new Insets(0, 5, 0, 0);
      	constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx++;
        // A weight of 2.0 against 1.0 gives the table twice the spare width of the domain panel.
        constraints.weightx = 2.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(mTableScrollPane, constraints);
        add(mTableScrollPane);
        
        // add the delete button beneath the table
		constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        constraints.fill = GridBagConstraints.NONE;
		gridbag.setConstraints(mDeleteButton, constraints);
        add(mDeleteButton);
    
    }
   
	/***********************************************************
	 * Override the colorizing method to also color the child components.
	 *
	 * @param pColor	the color to be set for background
	 ***********************************************************
	 */
    public void setBackground(Color pColor)
    {
    	super.setBackground(pColor);
    	
    	// The superclass constructor calls setBackground before the child fields exist; this null
    	// check skips the children then.
    	if (mTableScrollPane != null)
    	{
	    	mListScrollPane.setBackground(pColor);
	    	mTableScrollPane.setBackground(pColor);
	    	mTableScrollPane.getViewport().setBackground(pColor);
	    	mDomainRulesList.setBackground(pColor);
	    	mRulesTable.setBackground(pColor);
	    	mRulesTable.getTableHeader().setBackground(pColor);
	    	
	    	mDomainLabel.setBackground(pColor);
	        mRulesLabel.setBackground(pColor);
	    	mSourceRulesPanel.setBackground(pColor);

	    	mDeleteButton.setBackground(pColor);
	    }
    }


	/**********************************************************************
     * Set up the drag and drop table.
     **********************************************************************
     */
    private void setTable()
    {
        // Falls back to the default only when the value is null; if neither is a Set the set
        // stays null and an empty set is made below.
        if (mOption != null)
        {
        	Object value = mOption.getValue();
         
	  		if (value == null)
	  			value = mOption.getDefault();
	  			
        	if (value instanceof Set)
        		mRuleIdSet = (Set)value;
        }
		
        // if option does not reference a set then create an empty set
         if (mRuleIdSet == null)
         	mRuleIdSet = new HashSet();
         
        // build the table rows from the rule ids
        String[][] tableRows;
        ActionRule rule;
        Iterator i;
         
        int ruleCount = mRuleIdSet.size();
		
        // An empty set still gets one blank row so the table shows a drop area, but no uuid is
        // mapped, so deleting it removes nothing.
        if (ruleCount <= 0)
        {
  			tableRows = new String[1][2];
  			tableRows[0][0] = "";
  			tableRows[0][1] = "";
  			mRuleIdsByRow = new String[0];
        }
        else
        {
			mRuleIdsByRow = new String[ruleCount];
			// Rules that are not found, or that have no domain, are skipped; their rows stay null
			// at the end of the array.
			tableRows = new String[ruleCount][2];
			int row = 0;
            
            for (i = mRuleIdSet.iterator(); i.hasNext(); )
            {
				rule = getRuleByID((String)i.next());
				
				if (rule != null)
				{
  					Domain domain = rule.getDomain();
  					
  					if (domain != null)
  					{
	 					tableRows[row][0] = rule.getName();
	 					tableRows[row][1] = domain.getName();
	 					mRuleIdsByRow[row] = rule.getUuid();
	 					row++;
  					}
  				}
			}
        }
		
		TableModel model = new DefaultTableModel(tableRows, columnNames);
		TableSorter sorter = new TableSorter(model);
          
        // Create the table
		if (mRulesTable == null)
			mRulesTable = new RulesTable(sorter);
		else
		{
			// On a rebuild the old sorter's column and direction are copied, so the sort order
			// survives adds and deletes.
			TableSorter oldSorter = (TableSorter)mRulesTable.getModel();
			sorter.sortByColumn(oldSorter.getLastSortedColumn(), oldSorter.getAscending());
			mRulesTable.setSorter(sorter);
		}
    }
	
	
	/*
	 * Return the rule having the given uuid, or null if there is none.
	 */
	private ActionRule getRuleByID(String pRuleID)
	{
		// Linear scan by uuid; loads the list if needed and returns null if no rule matches.
		ActionRule rule = null;
		
		if (getRuleList() != null)
		{
			boolean found = false;
			
			for (Iterator i = sAllRulesList.iterator(); !found && i.hasNext(); )
			{
				rule = (ActionRule)i.next();
				if (rule.getUuid().equals(pRuleID))
					found = true;
			}
		
			if (!found)
				rule = null;
		}
		
		return rule;
	}



	/*****************************************************************
	 *  Load a list of Domains for the store and select the one from 
	 *  user preferences default value.
	 *****************************************************************
	 */

	private Domain loadDomainComboBox()
	{
		Domain selectedDomain = null;
		
	    try
	    {
	    	List domainList = DictionaryUtilities.getAllObjectsOfType("DOMAIN");
	    	// Always true, so every non-null domain is kept and the COMPANY layer test never
	    	// filters.
	    	boolean canAccessAll = true;

            // add only domains for company layer, unless can access all domains
            ArrayList userDomainList = new ArrayList();
            for ( int i = 0; i < domainList.size(); i++ )
            {
                Domain domain = (Domain)domainList.get(i);
                if ( domain != null && ( canAccessAll || domain.getLayer().equals( "COMPANY" )))
                    userDomainList.add( domain );
            }

            StringKit.sortIgnoringCase( userDomainList );

	    	String domainID = mPrefs.get("WBDefaultRuleDomain", null);
	    	// A saved preference id is looked up in the domain data service; with no preference
	    	// the first domain is used, and an empty list throws there, which the catch handles.
	    	Domain defaultDomain = (domainID != null) ? (Domain)Execution.context().domainDataService().get("DOMAIN",domainID) : (Domain)domainList.get(0);

            if ( userDomainList.size() <= 0 )
                ;

	        for (int i = 0; i < userDomainList.size(); i++)
	        {
	    	    Domain domain = (Domain)userDomainList.get(i);
				mDomainComboBox.addItem(domain);

				// Equality is needed because the looked-up default can be a different instance
				// from the one in the list.
				if (defaultDomain != null && domain.equals(defaultDomain))
					selectedDomain = domain;
	    	}
        }
        catch (Exception ex)
        {
            Kit.handleProgramException(ex);
        }
        
        return selectedDomain;
    }
	
	
	/*****************************************************************
	 *  Load a list of Rules according to Domain.
	 *
	 *  @param  pDomain		The selected Domain object
	 *****************************************************************
	 */
	private void loadRulesList(Domain pDomain)
	{
		DefaultListModel listModel = new DefaultListModel();
		
		// getRuleList is called first so sAllRulesList is loaded before it is iterated.
		if (getRuleList() != null && pDomain != null)
		{
			Iterator i = sAllRulesList.iterator();
			
			while (i.hasNext())
			{
				ActionRule rule = (ActionRule)i.next();
				Domain domain = rule.getDomain();
			
				// A rule with no domain is logged and left out of every domain list.
				if (domain == null)
					System.err.println("RuleSelectorPanel.loadRulesList() Null Domain; rule = " + rule.getName());
				else if (domain.equals(pDomain))
			  		listModel.addElement(rule);
			}
		}
		
		mDomainRulesList.setModel(listModel);
	 }
 	
 	private void deleteRules()
 	{
 		String ruleID;
 		int row;
 		int selectedCount;

 		int[] selectedRows = mRulesTable.getSelectedRows();

 		if (selectedRows != null && mRuleIdSet != null)
 		{
     		selectedCount = selectedRows.length;
     		
     		for (int i = 0; i < selectedCount; i++)
     		{
     			// The sorter maps the selected view row back to its row in build order.
     			row = ((TableSorter)mRulesTable.getModel()).getModelIndex(selectedRows[i]);
     			
     			// Guards the blank placeholder row and the null tail rows; a row that maps to null
     			// removes nothing.
     			if (row < mRuleIdsByRow.length)
     			{
     				ruleID = mRuleIdsByRow[row];
     				mRuleIdSet.remove(ruleID);
     			}
 			}
 			
 			// Rebuilt before saving so the table and row mapping reflect the shrunken set.
 			setTable();
 			
 			mConfigPanel.saveConfig();
 		}
 	}
 
 
    /******************************************************************
     * Inner class to create drag-n-droppable JList.
     ******************************************************************
     */
    class RulesList extends IQDNDList
    {
        public RulesList(boolean pAllowDrag, boolean pAllowDrop)
        { super(pAllowDrag,pAllowDrop); }
        
        public void dragGestureRecognized(DragGestureEvent pEvent)
        {

            // A drag starts only with a selection; the selected rules are copied as one
            // TransferSet.
            if (getSelectedValues().length > 0)
            {
				TransferSet transferSet = new TransferSet();

				for (int i = 0; i < getSelectedValues().length; i++)
              		transferSet.add((ActionRule)getSelectedValues()[i]);

                // dnd
                mDragSource.startDrag(pEvent, DragSource.DefaultCopyDrop, transferSet, this);
            }
        }
        
        // override
        public void removeElement()
        {
            // method has to be implemented but we do nothing with it
        }
    }
    
    /******************************************************************
     * Inner class to specialize the drag-n-droppable table.
     ******************************************************************
     */
    class RulesTable extends DNDTable
    {
		/**
		 * Only set by setSorter; the first model given to the constructor is not stored here.
		 */
		private TableSorter mSorter;

        public RulesTable(TableSorter pTableModel)
        { super(pTableModel); }
        
        public RulesTable(Object[][] pRowData, Object[] pColumnNames)
        { super(pRowData,pColumnNames); }
        
        public void setSorter(TableSorter pSorter)
        {
			mSorter = pSorter;
			setModel(mSorter);
			// A new sorter needs its header listener, or clicking a column header would not sort.
			mSorter.addMouseListenerToHeaderInTable(this); 
        }
        
        // method has to be implemented but we do nothing with it
        public Object getSelectedValue()
        { return null; }

		/*
		 * called by the drop() routine to add a selected element dropped into the table's drop target
		 */
        public void addElement(Object pElement)
        {
            // Adding the same uuid twice changes nothing because the ids are kept in a Set.
            if (pElement != null && pElement instanceof ActionRule)
            {
				// now add the rule to the set and save the config with this value
                ActionRule rule = (ActionRule)pElement;
                String droppedRuleID = rule.getUuid();
                mRuleIdSet.add(droppedRuleID);
                // Stores the set back, so a Setting that held no Set now holds this one.
                mOption.setValue(mRuleIdSet);
				mConfigPanel.saveConfig();
					
				// The rebuild swaps in a new sorter, keeping the previous sort column.
				setTable();
            }
         }
        
        // method has to be implemented but we do nothing with it
        public void removeElement()
        {
        }
        
        public void drop(DropTargetDropEvent pEvent)
        {
            try
            {
                Transferable transferable = pEvent.getTransferable();
                
                if (transferable.isDataFlavorSupported(TransferSet.TRANSFERSET_FLAVOR))
                {
                    // The drop is accepted before reading the data; after a read failure the catch
                    // blocks still call rejectDrop.
                    pEvent.acceptDrop(DnDConstants.ACTION_COPY);
                    TransferSet droppedSet = (TransferSet)transferable.getTransferData(TransferSet.TRANSFERSET_FLAVOR);
                    
                    if (droppedSet != null)
                    {
                        for (Iterator i = droppedSet.iterator(); i.hasNext(); )
                        {
                            Object droppedObject = i.next();
                            // Items that are not ActionRules are skipped, yet the drop still
                            // completes successfully.
                            if (droppedObject instanceof ActionRule)
                            	addElement((ActionRule)droppedObject);
                        }
                    }
                    
                    pEvent.getDropTargetContext().dropComplete(true);
                }
                else
                	pEvent.rejectDrop();
            }
                
            catch(IOException exception)
            {
                exception.printStackTrace();
                System.err.println("Exception" + exception.getMessage());
                pEvent.rejectDrop();
            }
            catch(UnsupportedFlavorException ufException)
            {
                ufException.printStackTrace();
                System.err.println("Exception" + ufException.getMessage());
                pEvent.rejectDrop();
            }
        }
    }
}
