/*
 * Wraps a NodeInfo together with the DomainDataObjectFrame it is listed in, so list text can show
 * the domain only where it differs from the frame's. Items are equal when their wrapped concept
 * objects are equal, and they sort by bare concept name.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.workbench.language.DomainDataObjectFrame;

public class NodeInfoListItem implements Comparable
{
    private NodeInfo mNodeInfo;
    private DomainDataObjectFrame mParent;
    
    /**
     * Retrieve the associated nodeinfo
     * 
     * @return
     */
    public NodeInfo getNodeInfo()
    { 
        return mNodeInfo; 
    }
    
    /**
     * Constructor
     * 
     * @param pNodeInfo
     * @param pParent
     */
    public NodeInfoListItem(NodeInfo pNodeInfo, DomainDataObjectFrame pParent)
    {
        mNodeInfo = pNodeInfo;
        mParent = pParent;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Evaluate the associated object
        String nodeName = mNodeInfo.getName();
        
        // Without a parent frame no domain comparison is possible, so the plain name is shown.
        if(mParent != null)
        {
            String parentDomainName = mParent.getDomain().getName();
            String nodeDomainName = mNodeInfo.getDomainName();
            
            // A concept from another domain gets a prefix, for example name "cat" in domain
            // "animal" under a frame of domain "food" shows as "animal.cat   ".
            if (!parentDomainName.equals(nodeDomainName))
            {
                nodeName = nodeDomainName + '.' + nodeName;
            }
        }
        
        return (nodeName + "   ");
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object pObject)
    {
        NodeInfoListItem other = (NodeInfoListItem) pObject;
        // Compares the raw mConcept objects, which may be a ConceptData or a plain name String.
        return mNodeInfo.mConcept.equals(other.mNodeInfo.mConcept);
    }
    
    /**
     * @see java.lang.Comparable#compareTo(Object)
     */
    public int compareTo(Object o)
    {
        NodeInfoListItem other = (NodeInfoListItem) o;
        String conceptName = mNodeInfo.getName();
        String otherConceptName = other.mNodeInfo.getName();
        
        // Ordering uses only the name, so two items from different domains with the same name
        // compare as 0.
        return conceptName.compareTo(otherConceptName);
    }
}
