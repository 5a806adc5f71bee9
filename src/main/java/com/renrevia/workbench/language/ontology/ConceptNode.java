package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Concept node of a concept tree.
 */
public class ConceptNode
extends DefaultMutableTreeNode {
	// The info of this concept
	private NodeInfo mConceptInfo;			
	
	/**
	 * Constructor initialized with a concept info object.
	 * @param pConceptInfo concept info 
	 */
	public ConceptNode(NodeInfo pConceptInfo) {
		// The same info object is kept both as the user object and in mConceptInfo; toString reads
		// the field while equals reads the user object.
		super(pConceptInfo);
		
		mConceptInfo = pConceptInfo;
	}
	
	/**
	 * Retrieve the concept's name as the string representation
	 * for the current node.
	 * @return the string representation for the current node
	 */
	public String toString() {
		// A node without info is shown as "Root".
		return mConceptInfo != null ? 
			mConceptInfo.getName() : "Root";
	}

	/**
	 * Retrieve the ConceptData associated with this object
	 * @return the ConceptData associated with this object or null
	 */
	public ConceptData getConcept() {
		return mConceptInfo != null ? 
			mConceptInfo.getConcept() : null;
	}
	
	/**
	 * Two concept nodes are equal if their respective concepts are
	 * equal.
	 * @param pObject the node to be compared to the current node
	 * @return true if same nodes, false otherwise
	 */
	public boolean equals(Object pObject) {
		// hashCode is inherited from Object and is not based on the concept, so equal nodes may
		// hash differently in hash-based collections.
		if (this == pObject) {
			return true;
		}
		if (!(pObject instanceof ConceptNode)) {
			return false;
		}

		ConceptNode otherNode = (ConceptNode) pObject;
		
		NodeInfo otherUserObject = (NodeInfo) otherNode.getUserObject();
		NodeInfo userObject = (NodeInfo) getUserObject();
		
		if (userObject != null &&
			otherUserObject != null) {
			
			ConceptData otherConcept = otherUserObject.getConcept();
			ConceptData thisConcept = userObject.getConcept();
			
			// Nodes without a concept, such as the root, are never equal to any other node.
			if (thisConcept != null &&
				otherConcept != null) {
				return otherConcept.equals(thisConcept);
			}
			return false;
		}
		
		return false;
	}
}
