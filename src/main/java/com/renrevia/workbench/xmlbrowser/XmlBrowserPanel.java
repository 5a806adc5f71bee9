package com.renrevia.workbench.xmlbrowser;

import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.workbench.Kit;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * <p>
 * XmlBrowserPanel displays an XML document in the form of a tree. When you click
 * on a node, you can see the node's name, attributes and values in a table. It
 * allows you to see what attributes are available and what values they hold.
 * </p>
 */

public class XmlBrowserPanel extends JPanel {

	private static final long serialVersionUID = 8100L;

	private XmlBrowserTreePanel mTreePanel;

	private XmlNodeAttributesPanel mXmlNodeAttributesPanel;

	private Node mNode;

	// Constructor
	public XmlBrowserPanel() {

		// Create the tree panel
		mTreePanel = new XmlBrowserTreePanel(this);
		// Tall preferred height lets the split pane give the tree most of the vertical space.
		mTreePanel.setPreferredSize(new Dimension(300, 1000));

		// Create the attributes panel
		mXmlNodeAttributesPanel = new XmlNodeAttributesPanel();

		// Format
		JSplitPane horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mTreePanel,
				mXmlNodeAttributesPanel);

		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridBag);
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		// Weights of 1.0 with BOTH fill make the split pane take all space in this panel.
		gridBag.setConstraints(horizontalSplitPane, c);
		add(horizontalSplitPane);

	}

	public XmlBrowserTreePanel getTreePanel() {
		return mTreePanel;
	}

	// Get
	public Node getNode() {
		return mNode;
	}

	// Load
	public void loadXmlBrowserFromNode(Node pXmlNode) {

		// A null node is ignored and the old tree stays shown.
		if (pXmlNode != null) {
			mTreePanel.loadFromXmlNode(pXmlNode);
			// The tree panel swaps in a new scroll pane, so layout must be redone for it to
			// appear.
			invalidate();
			validate();
			repaint();
		}

	}

	// Load
	public void loadXmlBrowserFromInputStream(InputStream pInputStream) {

		// Only load if we have a valid stream, else ignore
		if (pInputStream != null) {
			BufferedReader input = null;
			try {
				// Uses the platform default charset; the stream is closed in finally along with
				// this reader.
				input = new BufferedReader(new InputStreamReader(pInputStream));

				NodeBuilder builder = new NodeBuilder();

				// Generate the result tree from the input stream
				Node node = (Node) builder.process(input);

				mTreePanel.loadFromXmlNode(node);
				this.invalidate();
				this.validate();
				this.repaint();
			} catch (Exception e) {
				// Parse or load errors are reported through Kit and leave the previous tree in
				// place.
				Kit.handleProgramException(e);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception ignore) {

				}
			}
		}

	}

	// Set
	public void setNode(Node pNode) {
		mNode = pNode;

		// A null node updates the stored node but leaves the table showing the last node's
		// attributes.
		if (mNode != null) {
			mXmlNodeAttributesPanel.setNode(mNode);
		}

	}

	public String toString() {
		return "XML Results";
	}
}
