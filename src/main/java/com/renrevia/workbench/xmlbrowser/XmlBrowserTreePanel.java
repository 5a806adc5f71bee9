package com.renrevia.workbench.xmlbrowser;

import com.renrevia.util.xml.Node;
import com.renrevia.workbench.gui.WLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class XmlBrowserTreePanel extends JPanel implements TreeSelectionListener {

	/**
	 * Loaded through the system class loader; if the image is missing, the default renderer icons
	 * are used.
	 */
	static ImageIcon sParentNodeIcon = ClassLoader.getSystemResource("com/renrevia/workbench/images/parentNode.gif") != null
			? new ImageIcon(ClassLoader.getSystemResource("com/renrevia/workbench/images/parentNode.gif")) : null;

	private JTree mXmlTree;

	private JScrollPane mTreeScrollPane;

	private DefaultMutableTreeNode mRootTreeNode;

	private XmlBrowserPanel mXmlBrowserPanel;

	private DefaultTreeCellRenderer mTreeCellRenderer;

	// Title for this panel
	private WLabel mTitle = new WLabel("Xml Response");
	

	public XmlBrowserTreePanel(XmlBrowserPanel pXmlBrowserPanel) {
		super(new BorderLayout());
		
		// Remember the panel in which we are contained
		mXmlBrowserPanel = pXmlBrowserPanel;

		// Initialize the tree with an empty node
		mXmlTree = new JTree(new DefaultMutableTreeNode(""));
		mTreeScrollPane = new JScrollPane(mXmlTree);
		
		// Add the title for this view
		final JPanel titlePanel = new JPanel();
		
		final GridBagLayout gridBag = new GridBagLayout();
		final GridBagConstraints c = new GridBagConstraints();
		titlePanel.setLayout(gridBag);
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx =  0.0; 
		c.weighty =  0.0;
		gridBag.setConstraints(mTitle, c);
		titlePanel.add(mTitle);
		add(titlePanel, BorderLayout.NORTH);
		

		// Add the scroll pane 
		this.add(mTreeScrollPane, BorderLayout.CENTER);

		// Set the default icon
		if (sParentNodeIcon != null) {
			// Both open and closed parent nodes share one icon; leaf icons stay at the default.
			mTreeCellRenderer = new DefaultTreeCellRenderer();
			mTreeCellRenderer.setClosedIcon(sParentNodeIcon);
			mTreeCellRenderer.setOpenIcon(sParentNodeIcon);
		}
	}

	// Load from a root node
	public void loadFromXmlNode(Node pXmlNode) {

		// For corrupt input we cannot do anything
		if (pXmlNode != null) {
			// The root's own text children are not gathered as content, unlike the nodes built by
			// createNode, which would add them as plain leaves.
			mRootTreeNode = new XmlTreeNode(pXmlNode);

			List childNodeList = pXmlNode.getChildren();
			Iterator childIterator = childNodeList.iterator();
			while (childIterator.hasNext()) {
				Object xmlNode = childIterator.next();

				mRootTreeNode.add(createNode(xmlNode));
			}

			// Create the tree
			mXmlTree = new JTree(mRootTreeNode);
			mXmlTree.addTreeSelectionListener(this);
			mXmlTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			if (mTreeCellRenderer != null) {
				mXmlTree.setCellRenderer(mTreeCellRenderer);
			}
		}
		else {
			// Initialize the tree with an empty node
			mXmlTree = new JTree(new DefaultMutableTreeNode(""));
		}

		// Reload the scroll pane
		if (mTreeScrollPane != null) {
			// The old scroll pane is removed before the new one is added to the CENTER slot;
			// callers must revalidate.
			this.remove(mTreeScrollPane);
		}
		
		mTreeScrollPane = new JScrollPane(mXmlTree);
		this.add(mTreeScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Builds the Swing subtree recursively; recursion depth follows the XML nesting depth.
	 */
	private DefaultMutableTreeNode createNode(Object pXmlNodeObj) {

		// Our return value
		DefaultMutableTreeNode retVal;

		// Anything other than a Node is wrapped as is
		if (pXmlNodeObj instanceof Node) {
			Node xmlNode = (Node) pXmlNodeObj;
			List childNodeList = xmlNode.getChildren();

			// Create the Swing 'Parent Node'
			XmlTreeNode parentTreeNode = new XmlTreeNode(xmlNode);
			
			// Add any name attributes
			Map attributes = xmlNode.getAttributes();
			// Only a String-valued "name" attribute is shown; a non-String value would throw
			// ClassCastException.
			String nameAttribute = attributes!=null?(String)attributes.get("name"):null;
			if ( nameAttribute != null ) {
				parentTreeNode.setNameAttribute(nameAttribute);
			}

			// Text children become content, everything else a child tree node
			Iterator childIterator = childNodeList.iterator();
			while (childIterator.hasNext()) {
				Object xmlNodeObj = childIterator.next();
				// Text children are joined into the parent's label instead of becoming tree nodes.
				if ( xmlNodeObj instanceof String ) {
					parentTreeNode.appendContent((String)xmlNodeObj);
					continue;
				}
				parentTreeNode.add(createNode(xmlNodeObj));
			}

			retVal = parentTreeNode;
		}
		else {
			retVal = new DefaultMutableTreeNode(pXmlNodeObj);
		}

		return retVal;
	}

	// Send events to parent when the selection changes
	public void valueChanged(TreeSelectionEvent pEvent) {
		TreePath path = pEvent.getPath();
		if (path != null) {
			Object lastPathComponent = path.getLastPathComponent();
			if ( lastPathComponent instanceof XmlTreeNode ) {
				// Plain leaves are not XmlTreeNodes, so selecting them clears the node.
				mXmlBrowserPanel.setNode(((XmlTreeNode)lastPathComponent).getXmlNode());
			}
			else {
				mXmlBrowserPanel.setNode(null);
			}
		}

	}
	
	// Tree node that keeps its XML node, text content and name attribute
	class XmlTreeNode extends DefaultMutableTreeNode {
		
		private static final long serialVersionUID = 8100L;
		
		private Node mXmlNode;
		
		private String mContent;
		
		private String mNameAttribute;
		
		// Constructor
		public XmlTreeNode(Node pXmlNode) {
			super(pXmlNode);
			mXmlNode = pXmlNode;
		}
		
		public Node getXmlNode() {
			return mXmlNode;
		}
		
		public void appendContent(String pContent) {
			// Several text pieces are joined with commas, e.g. "a" then "b" gives "a,b".
			if ( mContent == null ) {
				mContent = pContent;
			}
			else {
				mContent = mContent + "," + pContent;
			}
		}
		
		public void setNameAttribute(String pNameAttribute) {
			mNameAttribute = pNameAttribute;
		}
		
		// Output
		public String toString() {
			// Content takes priority over the name attribute, e.g. "item { x }" rather than "item
			// [ n ]".
			String retVal = "";
			
			if ( mXmlNode != null ) {
				String namePart = mXmlNode.getName();
				if ( mContent != null ) {
					retVal = namePart + " { " + mContent + " }";
				}
				else {
					retVal = mNameAttribute != null ? namePart + " [ " + mNameAttribute + " ]" : namePart;
				}
			}
			
			
			return retVal;
		}
	}
	
}
