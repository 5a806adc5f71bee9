package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel holding the workbench folder tree. It keeps mAllNodes, a map from folder ID to node, next
 * to the Swing model, and every add or delete has to update both.
 */
public class CWBTreePanel extends JPanel implements MouseListener {

    private CWBTree mTree;

    /**
     * Fixed system nodes use IDs of zero or below. Folders read from the database are expected to
     * have positive IDs, and several checks below (depth, rename and delete menu entries) rely on
     * that split.
     */
    public static final int TOP_NODE_ID = -9999;
    public static final int ADMIN_NODE_ID = -1;
    public static final int TEST_PROFILES_NODE_ID = -2; // node for test profiles in the tree
    public static final int QUESTION_SETS_NODE_ID = -3;  // node for question sets in the tree
    public static final int DOMAINS_NODE_ID = -4;
    public static final int CONCEPTS_NODE_ID = -5;
    public static final int RULES_NODE_ID = -6;
    public static final int ALIAS_LISTS_NODE_ID = -7;
    public static final int TASKS_NODE_ID = -8;
    public static final int TAXONOMIES_NODE_ID = -9;

    private JScrollPane mTreeScrollPane;
    private CWBTreeNode mTopNode;
    private HashMap mAllNodes;
    
    private CWBTreeNode mQuestionSetsNode;
    private CWBTreeNode mTestProfilesNode;

    public CWBTreePanel()
    {
        super();
        setLayout(new GridLayout(1,1));
        createNodes();
        addTreeToFrame(false); // constructor (don't retain expanded rows)
        setPreferredSize(new Dimension(200,750));
    }

    public CWBTree getTree() {
        return mTree;
    }


    public void setTopNode(CWBTreeNode pTopNode) {
        mTopNode = pTopNode;
    }

    public CWBTreeNode getTopNode() {
        return mTopNode;
    }
    
    
    public CWBTreeNode getQuestionSetsNode() {
        return mQuestionSetsNode;
    }
    
    public CWBTreeNode getTestProfilesNode() {
        return mTestProfilesNode;
    }

    /**
     * returns the max allowed depth of nodes in the tree.
     */
    public int getMaxDepth() {
        return 9;
    }

    /**
     * returns the current depth/number of levels in the specified node.
     * the default/defining node has a depth of 1.
     */
    public int getCurrentDepth(CWBTreeNode pNode) {
        // Walks up the parents until it reaches an ID of zero or below, meaning a system node or
        // the top node. Example: node 12 with parent 5, whose parent is -3, gives depth 3.
        int depth = 1;
        // The walk also stops after 1000 steps, so a cycle in parent IDs cannot hang it.
        int loopNum = 0; // used for failsafe in case you have a loop in the parents of the nodes.
        CWBTreeNode node = pNode;

        int currentID = node.getID();

        while (currentID >0 && loopNum<1000) {
            // A parent ID with no entry in mAllNodes gives a null node. The walk then ends without
            // adding to depth.
            if (node == null) {
                currentID = TOP_NODE_ID;
            } else {
                currentID = node.getParentID();
                node = (CWBTreeNode)mAllNodes.get(new Integer(currentID));
                depth++;
                loopNum++;
            }
        }
        return depth;
    }

    // creates a tree of tree nodes
    public void createNodes(){
        // Clears the ID map before the rebuild, so stale IDs from an earlier tree cannot be found.
        mAllNodes = new HashMap();
        
        //The top node must always be the WorkbenchID
        createNode("Workbench", TOP_NODE_ID, 0, 0);
    }
    
    // create a node and, recursively, its child folders
    public CWBTreeNode createNode(String pName, int pID, int pParentID, int pTypeID){
    	
    	CWBTreeNode node = null;
       
    	// A null or empty name creates no node and returns null. Callers that store the result can
    	// get null.
    	if (pName == null || pName.length() == 0) {
    		return node;
    	}
    	//If it is a Question Set (type 3), then we append the question count
    	if (pTypeID == 3) {
    		// Question set labels end in " (count)", for example "Sales (12)". Rename and name
    		// checks later strip this suffix by looking for the last '('.
    		int questionCount = DBKit.getFolderQuestionCount(pID);
    		pName += " ("+ questionCount +")";
    	}
        node = new CWBTreeNode(pName, pParentID, pID, pTypeID);
        // The node is registered before its children are built, because each child finds its
        // parent through getNodeByID.
        mAllNodes.put(new Integer(pID),node);

        // A parent ID of 0 marks the top node. Any other parent must already be in the map, or the
        // node stays detached from the tree.
        if (pParentID != 0) {
            CWBTreeNode parentNode = getNodeByID(pParentID);
            if(parentNode != null) {
            	parentNode.add(node);
            }
        }else{
            mTopNode = node;
        }

        //Need to check to see if this node has any children
        int[] childIDs = DBKit.getChildFolderIDs(pID);
        // The database is asked for the children of every node, but the top node gets the two
        // fixed nodes only when that query returns something.
        if (childIDs != null && childIDs.length > 0) {
        	
        	//Under the top node only the fixed Question Sets and Test Profiles nodes are created
        	if (pID == TOP_NODE_ID) {
        		// Below the top node, the database child IDs are ignored. Only the fixed Question
        		// Sets (type 3) and Test Profiles (type 2) nodes are built, and their own children
        		// are loaded by recursion.
        		mQuestionSetsNode =createNode("Question Sets", QUESTION_SETS_NODE_ID, pID, 3);
        		//Add a node for Test Profiles
        		mTestProfilesNode =createNode("Test Profiles", TEST_PROFILES_NODE_ID, pID, 2);
        	}
        	else {
        		// A TreeMap orders the children by name. It is case-sensitive, and two children
        		// with the same name keep only the last ID put in, so only one of them appears.
        		Map childMap = new TreeMap();
        		//Go through all the children, and create a Map of Child name to ID
	            for (int i=0; i<childIDs.length; i++){
	                String childName = DBKit.getFolderNameByID(childIDs[i]);
	                //Use a map to sort the nodes alphabetically
	                if (childName != null && childName.length() > 0) {
	                	childMap.put(childName, new Integer(childIDs[i]));
	                }
	            }
	            //Add the children to the current node (pID). Do so alphabetically
	            Set childKeys = childMap.keySet();
	    		Iterator childIter = childKeys.iterator();
	    		while (childIter.hasNext()) {
	    			String childName = (String)childIter.next();
	    			Integer intChildID = (Integer)childMap.get(childName);
	    			int childID = intChildID.intValue();
	                  // Children inherit the parent's type ID. A whole subtree under Question Sets
	                  // is type 3, and one under Test Profiles is type 2.
	                  createNode (childName, childID, pID, pTypeID); 
	            } 
        	}
        }
        return node;
    }

    public CWBTreeNode getNodeByID(int pID) {
        // The top node is returned from its own field rather than the map, so it is found even if
        // mTopNode was replaced through setTopNode.
        if(pID == TOP_NODE_ID) return mTopNode;

        Integer key = new Integer(pID);

        if (mAllNodes.containsKey(key)) {
            return (CWBTreeNode)mAllNodes.get(key);
        }
        return null;
    }


    private void showWarning(String pTitle, String pMessage)
    {
		JFrame frame = (JFrame)GUIKit.getWindow(this);
		JOptionPane.showMessageDialog(frame,pMessage,pTitle,JOptionPane.WARNING_MESSAGE);
	}



    public void addFolder(){
        CWBTreeNode node = (CWBTreeNode)mTree.getLastSelectedPathComponent();
        int nodeTypeID = node.getTypeID();
        int childTypeID = nodeTypeID; 
        
        String typeName = DBKit.getFolderTypeName(childTypeID);
        String errorTitle = "Error in Creating " + typeName;

         if(node == null){
            showWarning(errorTitle, "Please select a node");
        }else{
            Object nodeInfo = node.getUserObject();
            String name = nodeInfo.toString();

            JFrame frame = (JFrame)GUIKit.getWindow(this);
            final JDialog nameDialog = new JDialog(frame, "New " + typeName, true);
    		nameDialog.setSize(350, 100);
    		nameDialog.setLocation(200,200);
    		WLabel label = new WLabel(typeName + " Name:");
    		JTextField nameField = new JTextField(15);
    		JButton addButton = new JButton("Add " + typeName);
    		JButton cancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
    		FolderMaker folderMaker = new FolderMaker(nameDialog, nameField, node);
    		addButton.addActionListener(folderMaker);
    		nameField.addActionListener(folderMaker);
    		cancelButton.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent pEvent) {
    				nameDialog.dispose();
    			}
    		});
    		JPanel newNamePanel = new JPanel();
    		newNamePanel.add(label);
    		newNamePanel.add(nameField);

    		JPanel buttonPanel = new JPanel();
    		buttonPanel.add(addButton);
    		buttonPanel.add(cancelButton);

    		Container contentPane = nameDialog.getContentPane();
    		contentPane.setLayout(new BorderLayout());
    		contentPane.add(newNamePanel, BorderLayout.CENTER);
    		contentPane.add(buttonPanel, BorderLayout.SOUTH);
    		nameDialog.show();
        }

    }

    public void deleteFolder(){
        CWBTreeNode node = (CWBTreeNode)mTree.getLastSelectedPathComponent();

        int nodeTypeID = node.getTypeID(); 
        String typeName = DBKit.getFolderTypeName(nodeTypeID);

        TreePath nodeTreepath = mTree.getSelectionPath();
        TreePath parentNodeTreepath = nodeTreepath.getParentPath();

        String errorTitle = "Error in Deleting " + typeName;

        if(node == null){
            showWarning(errorTitle, "Please select a node");
        }else{
           Object nodeInfo = node.getUserObject();
           String name = nodeInfo.toString();

           if(mTree.isRootNode(node)){
                showWarning(errorTitle, "You cannot delete " + name);
           }else{
                // Button index 0 is "Yes". Only that choice deletes.
                int option = JOptionPane.showOptionDialog(Wizard.getInstance(),
                  "Are you sure you want to delete " + node.toString() + " and all of its children?",
                  Resources.get("CONFIRM_DELETE_TITLE"), JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE, WizardKit.warningIcon(),
                  new String[]{"Yes", "No"}, "Yes"
                );
                if(option == 0){
                	//Get siblings of where the current node exists
                	//This is used to see which node should be selected after this one is deleted:
                	//the sibling now at the same index, else the last sibling, else the parent
                	CWBTreeNode parentNode = (CWBTreeNode)node.getParent();
                	// The index is read before removal. After removal, the sibling that moves into
                	// this index becomes the new selection.
                	int childIndex = parentNode.getIndex(node);
                	
                    DefaultTreeModel treeModel = (DefaultTreeModel)mTree.getModel();
                    // The database delete runs first, while the subtree is still in the model and
                    // in mAllNodes, because removeFromDB finds child nodes through getNodeByID.
                    removeFromDB(node);
                    treeModel.removeNodeFromParent(node);
                    //Make sure this node and all of its children are removed from mAllNodes
                    mAllNodes.remove(new Integer(node.getID()));
                    // The depth-first enumeration includes the node itself and every descendant,
                    // so none of their IDs stay in the map.
                    Enumeration i = node.depthFirstEnumeration();
                    while (i.hasMoreElements()) {
                        CWBTreeNode descendant_node = (CWBTreeNode)i.nextElement();
                        mAllNodes.remove(new Integer(descendant_node.getID()));
                    } 
                    int childCount = parentNode.getChildCount();
                    TreePath nextSelectionPath;
                    if(childCount <=0 ) {
                    	// With no siblings left, selection falls back to the parent's saved path.
                    	nextSelectionPath = parentNodeTreepath;	//Deleted the last child node
                    }
                    else {
                        DefaultMutableTreeNode newSelection;
                    	// Deleting the last child leaves childIndex equal to childCount. In that
                    	// case the new last child is chosen.
                    	if (childCount > childIndex) {
                    		newSelection = (DefaultMutableTreeNode)parentNode.getChildAt(childIndex);	
                           }
                    		else {
                    			newSelection = (DefaultMutableTreeNode)parentNode.getChildAt(childCount-1);
                    	    }
                    	TreeNode[] childPath = newSelection.getPath();
                    	nextSelectionPath = new TreePath(childPath);
                    	
                    }
                    
                    //Set the selection path as the parent node or closest sibling
                	mTree.setSelectionPath(nextSelectionPath); 
                	//Recreate the folder names based on question counts 
           	    	mTree.updateNodeLabel(parentNode);  
                }
           }
        }
    }

    /** removes the folders/question sets and their children recursively **/
    public void removeFromDB(CWBTreeNode pNode) {
        // Children are deleted before their parent. Only children that also exist as nodes in the
        // tree panel's map are followed.
        CWBTreeNode parentNode = (CWBTreeNode)pNode.getParent();

        int nodeID = pNode.getID();
        int typeID = pNode.getTypeID();
        int childIDs[] = DBKit.getChildFolderIDs(nodeID);
        // Child nodes are looked up through the panel held by TopPanel, not through this
        // instance's own map.
        CWBTreePanel treePanel = TopPanel.getInstance().getTreePanel();

        for (int i=0; i<childIDs.length; i++) {
            CWBTreeNode n = treePanel.getNodeByID(childIDs[i]);
            /*make recursive call*/
            if (n != null) removeFromDB(n);
        }

        // Type 3 folders are removed with the question set call. All other types remove entries,
        // the child-folder link and the folder row.
        if (typeID == 3) { // question set
            DBKit.deleteQuestionSet(nodeID);
        } else {
            DBKit.deleteFolderEntries(nodeID);

            DBKit.deleteChildFolder(nodeID);

            DBKit.deleteFolder(nodeID);
        }
    }


    public void renameFolder(){
        CWBTreeNode node = (CWBTreeNode)mTree.getLastSelectedPathComponent();

        int nodeTypeID = node.getTypeID();
        String typeName = DBKit.getFolderTypeName(nodeTypeID); 
        String errorTitle = "Error in Renaming " + typeName;

        if (node == null){
            showWarning(errorTitle, "You must select a node");
        }else{
            Object nodeInfo = node.getUserObject();
            String name = nodeInfo.toString();

            if(mTree.isRootNode(node)){
                showWarning(errorTitle, "You cannot rename " + name);
            }else{
                JFrame frame = (JFrame)GUIKit.getWindow(this);
                final JDialog renameDialog = new JDialog(frame, "Rename " + typeName, true);
                renameDialog.setSize(350, 100);
                renameDialog.setLocation(200,200);
                WLabel label = new WLabel("New " + typeName + " Name:");
                JTextField nameField = new JTextField(15);
                JButton renameButton = new JButton("Rename " + typeName);
                JButton cancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
                FolderRenamer folderRenamer = new FolderRenamer(renameDialog, nameField, node);
                String nodeName = node.toString();
                // The pre-decrement also drops the space before '('. For example, "Sales (12)"
                // becomes "Sales" in the edit field.
                int parentheseIndex = nodeName.lastIndexOf('(');
                String newName;
                if (parentheseIndex >= 0) { //Node is a Question Set, don't add on the question count to its name
                	newName = nodeName.substring(0, --parentheseIndex);
                }
                else {
                	newName = nodeName;
                }
                nameField.setText(newName);
                renameButton.addActionListener(folderRenamer);
                nameField.addActionListener(folderRenamer);

                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent pEvent) {
                        renameDialog.dispose();
                    }
                });

                JPanel newNamePanel = new JPanel();
                newNamePanel.add(label);
                newNamePanel.add(nameField);

                JPanel buttonPanel = new JPanel();
                buttonPanel.add(renameButton);
                buttonPanel.add(cancelButton);

                Container contentPane = renameDialog.getContentPane();
                contentPane.setLayout(new BorderLayout());
                contentPane.add(newNamePanel, BorderLayout.CENTER);
                contentPane.add(buttonPanel, BorderLayout.SOUTH);
                renameDialog.show();
            }
        }
    }
    
    private void importQuestions()
    {
        Wizard.getInstance().importQuestionsFile();
    }

    public void testQuestionSet(){
    	QuestionTablePanel questionsTablePanel = QuestionTablePanel.getInstance();
    	questionsTablePanel.testAll(TopPanel.getInstance().getNode());
    }
    
    public void addTreeToFrame(boolean pRetainExpanded)
    {
        ArrayList expandedIds = new ArrayList();
        //Save all of the Expanded node IDs and then restore their state after refreshing the tree
        if(pRetainExpanded == true && mTree != null )
        {
            // Expanded rows are recorded by folder ID because the tree and its nodes are rebuilt
            // below.
            int rowCount = mTree.getRowCount();
            //Get a list of nodes that are expanded
                for (int i = 0; i < rowCount; i++) {
                        if (mTree.isExpanded(i)) {
                                TreePath nodePath = mTree.getPathForRow(i);
                                CWBTreeNode node = (CWBTreeNode)nodePath.getLastPathComponent();
                                expandedIds.add(new Integer(node.getID()));
                        }
                }
        } 
        else { // don't care to retain what was expanded
        	pRetainExpanded = false;
        }
        
        //Create a scrollpane and delete the original one
        if(mTreeScrollPane != null){
            // The old scroll pane is removed before the new one is added. The single-cell
            // GridLayout holds one component.
            remove(mTreeScrollPane);
        }

        DefaultTreeModel treeModel = new DefaultTreeModel(mTopNode);
        mTree = new CWBTree(treeModel, this); 
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION); //we will only be selecting 1 folder at a time,
        mTree.putClientProperty("JTree.lineStyle", "angled");
        mTree.setCellRenderer(new MyRenderer()); //sets the icons of the nodes

        mTree.setRootVisible(true);
        mTree.addMouseListener(this); //for popup menus

        //Retain the original expanded folders
        if (pRetainExpanded) {
            // getRowCount is read on every pass. Expanding a row adds its children as later rows,
            // so expanded nodes nested under an expanded parent are restored too.
            for(int i=0; i<mTree.getRowCount(); i++){
                TreePath nodePath = mTree.getPathForRow(i);
                CWBTreeNode node = (CWBTreeNode)nodePath.getLastPathComponent();
                Integer nodeId = new Integer(node.getID());
                if (expandedIds.indexOf(nodeId) >= 0){		
                    mTree.expandRow(i);
                }
            } 
        } else { // if the boolean is false, set all rows up to 2nd level visible
            for(int i=0; i<mTree.getRowCount(); i++){
                TreePath nodePath = mTree.getPathForRow(i);
                // A path count of 2 or less means the root and its direct children. Only the root
                // is expanded, which shows the first level.
                if(nodePath.getPathCount()<=2) mTree.expandRow(i);
            }
        } 

        //show scroll bar
        mTreeScrollPane = new JScrollPane(mTree); // JTree is not scrollable, we have to add it to a scrollpane
        add(mTreeScrollPane);
    }


    class FolderMaker implements ActionListener{

       JTextField mFolderField;
       CWBTreeNode mParentNode;
       JDialog mParentDialog;

       public FolderMaker(JDialog pParentDialog, JTextField pFolderField, CWBTreeNode pParentNode){
            mFolderField = pFolderField;
            mParentNode = pParentNode;
            mParentDialog = pParentDialog;
       }

       public void actionPerformed(ActionEvent pEvent){
            TreePath parentNodeTreepath = mTree.getSelectionPath();
            
            // selectAll makes getSelectedText return the whole field text.
            mFolderField.selectAll();
            int parentTypeID = mParentNode.getTypeID();
            int childTypeID = parentTypeID;
            String typeName = DBKit.getFolderTypeName(childTypeID);
            String name = mFolderField.getSelectedText();

            StringBuffer msgBuffer = new StringBuffer();

            if(isNameOK(mParentNode, childTypeID, name, msgBuffer)){
                /*
                 * inserts records in folder and childFolder table
                 */

                int newFolderID = DBKit.getNextFolderID(); // get unique folder id

                // If no positive ID comes back, nothing is written and the dialog stays open.
                if (newFolderID >0){
					// New question sets are shown with a count of " (0)", matching the label
					// format built in createNode.
					Object nodeLabel = name.trim();
					if (childTypeID == 3) { // question set
						nodeLabel = name + " (0)";
					} 
					// The name is stored untrimmed, while the plain-folder label is trimmed.
					DBKit.addFolder(newFolderID, name, childTypeID);
					DBKit.addChildFolder(mParentNode.getID(), newFolderID);
					addTreeNode(nodeLabel, mParentNode, newFolderID, childTypeID);

					mParentDialog.dispose();

					// The saved parent path is selected again, so the parent stays selected after
					// the insert.
					mTree.setSelectionPath(parentNodeTreepath);
					validate();
                }
            } else {
                showWarning("Invalid " + typeName + " Name", msgBuffer.toString());
           }
       }
    }

    class FolderRenamer implements ActionListener {

        CWBTreeNode mNode;
        JDialog mParentDialog;
        JTextField mFolderField;

        public FolderRenamer(JDialog pParentDialog, JTextField pFolderField, CWBTreeNode pNode){
               mParentDialog = pParentDialog;
               mFolderField = pFolderField;
               mNode = pNode;
        }

        public void actionPerformed(ActionEvent pEvent){
               mFolderField.selectAll();
           
               //newName is everything we just entered
               StringBuffer msgBuffer = new StringBuffer();
               String newName = mFolderField.getSelectedText();
           		int typeID = mNode.getTypeID();
               // Duplicates are checked among the node's siblings, which include the node itself.
               // Re-entering the current name therefore fails as a duplicate.
               if (isNameOK((CWBTreeNode)mNode.getParent(), typeID, newName, msgBuffer)){
                   String oldName = (String)mNode.getUserObject();
                   int parentheseIndex = oldName.lastIndexOf('(');
                   // A question set keeps its count suffix. Example: old "Sales (12)" renamed to
                   // "Leads" becomes "Leads (12)". The suffix starts one character before '(' so
                   // the space is kept.
                   String newLabel = (parentheseIndex > 0) ? newName + oldName.substring(parentheseIndex-1) : newName; 
                   mNode.setUserObject(newLabel);
                   //Need to set the new name in the DB
                   DBKit.setFolderName(newName, mNode.getID());
                   mParentDialog.dispose();
                   TopPanel topPanel = TopPanel.getInstance();
                   topPanel.setFolderNameLabel(topPanel.getFolderName());

                   //This code fires the nodeChanged event
                   DefaultTreeModel treeModel = (DefaultTreeModel)mTree.getModel();
                   // nodeChanged makes the tree redraw and resize the renamed row.
                   treeModel.nodeChanged(mNode);
                   validate();
               } else {
                   showWarning("Invalid Folder", msgBuffer.toString());
               }
        }
    }


    public boolean isNameOK(CWBTreeNode pParentNode, int pTypeID, String pName, StringBuffer pMsgBuffer){

        boolean healthy = true;
        String typeName = DBKit.getFolderTypeName(pTypeID);

        // A null or blank name returns at once with a single message. Other checks collect all
        // their messages in the buffer.
        if(pName == null || pName.trim().equals("")){
            pMsgBuffer.append(Resources.get("BLANK_NAME_ERROR", new String[]{typeName}) );
            return false;
        }

        // The limit applies to every type, although the message names question sets.
        if (pName.length() > 64) {
            pMsgBuffer.append("The Question Set name exceeds 64 characters.\n");
            healthy = false;
        }

        String ucName = pName.toUpperCase();
        char[] letters = ucName.toCharArray();
        //textname is alphanumeric
        for(int i=0; i<letters.length; i++){
            // Letters, digits, underscore, hyphen and space are accepted. Upper-casing first does
            // not change this test.
            if(!Character.isLetterOrDigit( letters[i] ) && letters[i] != '_' && letters[i]!= '-' && letters[i] != ' '){
                pMsgBuffer.append("Use only alphanumeric characters in " + typeName + " names.\n");
                healthy = false;
                break;
            }
        }


        // check if name already exists in the list
        Enumeration children = pParentNode.children();

        while(children.hasMoreElements())
        {
            CWBTreeNode childNode = (CWBTreeNode)children.nextElement();
            // strip out number of questions
            String childName = childNode.toString();
        	// Sibling counts are stripped only when checking type 3 names, so "Sales (12)" is
        	// compared as "Sales".
        	if (pTypeID == 3) { // question set
        		int parentheseIndex = childName.lastIndexOf('(');
        		if (parentheseIndex > 0) {//Node is a Question Set so we need to cut out the question count
        			childName = childName.substring(0, parentheseIndex-1);
        		}	
        	}	   
            // The comparison ignores case, so "sales" matches an existing "Sales".
            if(childName.equalsIgnoreCase(pName)){  
                pMsgBuffer.append("A " + typeName + " with the name '" + pName + " already exists.\n");
                healthy = false;
                break;
            }
        }	

        return healthy;
    }

    /**
     * sets the current selection to the specified node.
     * may change which rows are expanded.
     */
    public void setSelectedNode(CWBTreeNode pNode) {
        if (pNode != null) {
            // Selecting a path expands its ancestors so the node can be shown.
            TreePath nodePath = new TreePath(pNode.getPath());
            if (nodePath != null) mTree.setSelectionPath(nodePath);
        }
    }

    /**
     * return the currently selected node, selecting the first row if nothing is selected
     */
    public CWBTreeNode getSelectedNode() {
        // When nothing is selected, the first row (the root) is selected as a side effect of this
        // getter.
        if (mTree.getSelectionPath() == null) mTree.setSelectionRow(0);
        TreePath path = mTree.getSelectionPath();
		return path != null ? (CWBTreeNode)path.getLastPathComponent() : null;
    }

    class MyRenderer extends DefaultTreeCellRenderer{

    	ImageIcon mTopIcon;
    	ImageIcon mFolderIcon;
    	ImageIcon mDomainIcon;
	    ImageIcon mConceptIcon;
	    ImageIcon mRuleIcon;
		ImageIcon mAliasListIcon;
		ImageIcon mAdminIcon;
		ImageIcon mQuestionSetIcon;
		ImageIcon mTestProfilesIcon;

        public MyRenderer(){
            // icons
    		mTopIcon = WizardKit.workbenchIcon();
    		mAdminIcon = WizardKit.adminIcon();
    		mFolderIcon = WizardKit.folderIcon();
    		mTestProfilesIcon = WizardKit.testIcon();
    		mDomainIcon = WizardKit.domainIcon();
    		mConceptIcon = WizardKit.conceptIcon();
    		mRuleIcon = WizardKit.ruleIcon();
    		mAliasListIcon = WizardKit.aliasListIcon();
    		mQuestionSetIcon = WizardKit.questionSetIcon();

        }

		public Component getTreeCellRendererComponent(JTree pTree, Object pValue,
										boolean pSelected, boolean pExpanded,
										boolean pLeaf, int pRow, boolean pHasFocus)
		{
	 	    // Get the rendering for the default tree, then set the icon
	 	    Component c = super.getTreeCellRendererComponent(pTree, pValue, pSelected, 
	 	    											pExpanded, pLeaf, pRow, pHasFocus);
	 	    
	 	    // Every cell uses the same 12-point plain font, overriding the default renderer font.
	 	    c.setFont(Kit.PLAIN_FONT_12);

	 	    CWBTreeNode node = (CWBTreeNode)pValue;
			int nodeID = node.getID();
			int typeID = node.getTypeID();
			// Fixed IDs are checked before type IDs. The top and admin nodes get their own icons
			// whatever their type.
			if (nodeID == TOP_NODE_ID) {
				//Set the workbench icon
				setIcon(mTopIcon);
			} else if (nodeID == ADMIN_NODE_ID) {
				setIcon(mAdminIcon);
			} else if (typeID == 3) { // question set
				setIcon( mQuestionSetIcon);
				this.setToolTipText("Question Set");
				
			} else if (typeID == 2) { // test profile
				setIcon(mTestProfilesIcon);
				this.setToolTipText("Question Set");
				
            } else if (nodeID == DOMAINS_NODE_ID) {
                setIcon(mDomainIcon);

            } else if (nodeID == CONCEPTS_NODE_ID) {
                setIcon(mConceptIcon);

            } else if (nodeID == RULES_NODE_ID) {
                setIcon(mRuleIcon);

            } else if (nodeID == ALIAS_LISTS_NODE_ID) {
                setIcon(mAliasListIcon);

            }

			// The leaf icon is set to the closed-folder icon, so an empty folder looks like a
			// folder rather than a document.
			setLeafIcon( getClosedIcon() );

			return c;
		}
	}

    /* MOUSE EVENTS for the tree
     */
	public void mouseEntered(MouseEvent pMouseEvent) {}
	public void mouseExited(MouseEvent pMouseEvent) {}

	public void mouseClicked(MouseEvent pMouseEvent) {}

    /**
     * selects the node under the pointer and shows the popup menu on a popup trigger
     */
    public void mousePressed(MouseEvent pMouseEvent) {
        Point pt = pMouseEvent.getPoint();
        // The nearest row to the click is selected before any popup is shown, so menu actions act
        // on the clicked row.
        TreePath path = mTree.getClosestPathForLocation(pt.x, pt.y);
        if(path != null) mTree.setSelectionPath(path);
        if(pMouseEvent.isPopupTrigger()) {
		    doPopupMenu(pMouseEvent);
        }
	}

	/**
	 * Popup triggers fire on press on some platforms and on release on others, so both handlers
	 * check for them.
	 */
	public void mouseReleased(MouseEvent pMouseEvent){
        if(pMouseEvent.isPopupTrigger()) {
            doPopupMenu(pMouseEvent);
        }
	}

    public void doPopupMenu(MouseEvent pMouseEvent) {
	    CWBTreeNode n = getSelectedNode();
	    // no popup without a selected node, on the top node or on a double click
	    if(pMouseEvent.isPopupTrigger() && n != null && n != mTopNode && pMouseEvent.getClickCount() != 2){
			JPopupMenu popup = new JPopupMenu();
			int parentNodeTypeID = n.getTypeID();
		 	int childNodeTypeID = n.getTypeID();
			String parentTypeName = DBKit.getFolderTypeName(parentNodeTypeID);
			String childTypeName = DBKit.getFolderTypeName(childNodeTypeID);
			
			
			//AbstractAction are listeners so that it listens to the click.
			//We will perform one of the actions depending on what we click.

			Action addAction = new AbstractAction("Add " + childTypeName){
				public void actionPerformed(ActionEvent pActionEvent){
					addFolder();
				}
			};

			Action renameAction = new AbstractAction("Rename " + parentTypeName){
				public void actionPerformed(ActionEvent pActionEvent){
					renameFolder();
				}
			};

			Action deleteAction = new AbstractAction("Delete " + parentTypeName){
				public void actionPerformed(ActionEvent pActionEvent){
					deleteFolder();
				}
			};
			
			Action importAction = new AbstractAction("Import Questions"){
			    public void actionPerformed(ActionEvent pActionEvent){
					importQuestions();
				}
			};
			
			Action testAction = new AbstractAction("Test Questions"){
			    public void actionPerformed(ActionEvent pActionEvent){
			    	testQuestionSet();
				}
			};

			//n is the selected node.
			
			int nodeID = n.getID();
			int nodeType = n.getTypeID();
			
			if (nodeType != 2) { // nothing can be added under a test profile
				popup.add(addAction);
			}
			
			// Rename and delete appear only for database folders. The fixed nodes have negative
			// IDs.
			if (nodeID > 0) { //System level folders have negative IDs
			    popup.add(renameAction);
			    popup.add(deleteAction);
			}
			
			if (nodeType == 3) { // question set
			    popup.add(importAction);
			    popup.add(testAction);
			}
			
			// A menu with no entries is not shown.
			if(popup.getComponentCount() > 0 ) {
				popup.show(pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY()
				+ 10);
			}
		}
	}

    protected CWBTreeNode addTreeNode(Object pLabel, CWBTreeNode pParentNode, 
    		int pNewNodeID, int pTypeID)
    {
        int parentNodeID = pParentNode.getID(); //id of the current directory
        CWBTreeNode newNode = new CWBTreeNode(pLabel, parentNodeID, pNewNodeID, pTypeID);
        //Keep track of who all of the new nodes are
        mAllNodes.put(new Integer(pNewNodeID), newNode);

        DefaultTreeModel treeModel = (DefaultTreeModel)mTree.getModel();

        // The new node is appended after its siblings rather than sorted by name. insertNodeInto
        // fires the model event that refreshes the tree.
        treeModel.insertNodeInto(newNode, pParentNode, pParentNode.getChildCount());

        //Make absolutely sure the new child is visible
        TreePath newPath = new TreePath(newNode.getPath());
        mTree.scrollPathToVisible(newPath);
        return newNode;
    }

}
