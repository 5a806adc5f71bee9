package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Tree node wrapping a concept, or just its name until it is resolved, that can be dragged as its
 * own Transferable.
 */
public class NodeInfo implements Transferable, Serializable
{
    /**
     * Drag and drop matches on this single flavor; isDataFlavorSupported and getTransferData both
     * compare with it.
     */
    public static final DataFlavor INFO_FLAVOR = new DataFlavor(NodeInfo.class, "Concept");
    
    private static DataFlavor[] flavors = {INFO_FLAVOR};
    
    /**
     * May hold a String; getConcept replaces it with the resolved ConceptData once lookup
     * succeeds.
     */
    protected Object mConcept; // could be a ConceptData object or just a name
    private NodeInfo mParent;
    private ArrayList mChildren;
    
    /**
     * Constructor
     * 
     * @param pConcept
     */
    public NodeInfo(Object pConcept)
    {
        mParent = null;
        mChildren = new ArrayList();
        mConcept = pConcept;
    }

    /**
     * Obtains the associated concept
     * 
     * @return
     */
    public ConceptData getConcept()
    {
        // Returns null when the node is empty or the name is not found in the ontology; callers
        // treat null as an invalid concept.
        ConceptData concept = null;
        
        if(mConcept instanceof ConceptData)
        {
            concept = (ConceptData) mConcept;
        }
        else if(mConcept != null)
        {
            try
            {
	            // The associated object could be just the name of the concept
	            String conceptName = getName();
	            
	            // Look up the concept by name
	            concept = OntologyKit.getConceptByName(conceptName);
	            
	            // The resolved object is kept so later getName, getPos and getDomainName calls see
	            // a ConceptData instead of a bare name.
	            if (concept != null)
	            {
	                // Cache the concept here
	                mConcept = concept;
	            }
            }
            catch(Exception ex)
            {
            	Kit.handleProgramException(ex);
            }
        }
        
        return concept;
    }

    /**
     * Return the concept name
     * 
     */
    public String toString()
    {
        return getName();
    }

    /**
     * Obtain the concept name
     * 
     * @return
     */
    public String getName()
    {
        // Any other non-ConceptData value makes the String cast throw; a null concept yields null.
        return (mConcept instanceof ConceptData) ? ((ConceptData) mConcept).getName() : (String) mConcept;
    }


    /**
     * Obtain the concept part of speech
     * 
     * @return
     */
    public String getPos()
    {
        // "any" is returned for unresolved names and when the part-of-speech lookup fails.
        String pos = "any";
        
        if(mConcept instanceof ConceptData)
        {
            try
            {
                pos = ((ConceptData)mConcept).getPOS();
            }
            catch(Exception ex)
            {
            	Kit.handleProgramException(ex);
            }
        }
        
        return pos;
    }
    
    /**
     * Obtain the domain name of the concept
     * 
     * @return
     */
    public String getDomainName()
    {
        // Unresolved names have an empty domain, so getDomainAndName gives ":name" for them.
        return (mConcept instanceof ConceptData) ? ((ConceptData) mConcept).getDomain().getName() : "";
    }

    /**
     * Retrieve the domain:name of the concept
     * 
     * @return
     */
    public String getDomainAndName()
    {
        return getDomainName() + ":" + getName();
    }

    /**
     * Adds new child object
     * 
     * @param pInfo
     */
    public void add(NodeInfo pInfo)
    {
        // Only the child's parent link is updated; a former parent still lists it in its children.
        pInfo.setParent(this);
        mChildren.add(pInfo);
    }

    /**
     * Removes the associated child object
     * 
     * @param pInfo
     */
    public void remove(NodeInfo pInfo)
    {
        pInfo.setParent(null);
        mChildren.remove(pInfo);
    }
    
    /**
     * Retrieves the parent object
     * 
     * @return
     */
    public NodeInfo getParent()
    {
        return mParent;
    }

    /**
     * Sets the parent object
     * 
     * @param pParent
     */
    public void setParent(NodeInfo pParent)
    {
        mParent = pParent;
    }

    /**
     * Find the child node info objects
     * 
     * @return
     */
    public ArrayList getChildren()
    {
        // do not use cached list:
        mChildren = new ArrayList();
        
        // The child list is rebuilt on every call from the concept's has-type relations,
        // discarding anything added with add.
        try
        {
	        // Unresolved name nodes report no children until getConcept has replaced the name.
	        if ((mConcept != null) && (mConcept instanceof ConceptData))
	        {
	            ConceptData concept = (ConceptData)mConcept;
	            
	            // Retrieve has type relationship
	            Collection children = concept.getHasTypes();
	            for (Iterator i = children.iterator(); i.hasNext();)
	            {
	                Object childObj = i.next();
	                
	                // Retrieve concept object
	                ConceptData child;
	                
					// Children may be given as objects or names; names that do not resolve are
					// dropped.
					if (childObj instanceof ConceptData)
					{
					    child = (ConceptData)childObj;
					}
					else if (childObj instanceof String)
					{
					    // look up the concept by name
					    child = OntologyKit.getConceptByName((String)childObj);
					}
					else
					{
					    // invalid concept
					    child = null;
					}
					
	                if (child != null)
	                {
	                    mChildren.add(new NodeInfo(child));
	                }
	            }
	        }
        }
        catch(Exception ex)
        {
        	Kit.handleProgramException(ex);
        }
        
        return mChildren;
    }
    
    /**
     * Returns a shallow copy of this node info
     * 
     */
    public Object clone()
    {
        // The copy shares the concept object and starts with no parent or children.
        return new NodeInfo(mConcept);
    }

    /**
     * Checks whether this object supports the specified flavor
     * 
     * @param pDataFlavor
     * @return
     */
    public boolean isDataFlavorSupported(DataFlavor pDataFlavor)
    {
        return pDataFlavor.equals(NodeInfo.INFO_FLAVOR);
    }
    
    /**
     * Retrieve transferable data
     * 
     * @param pDataFlavor
     * @return
     * @throws UnsupportedFlavorException
     * @throws IOException
     */
    public Object getTransferData(DataFlavor pDataFlavor) throws UnsupportedFlavorException, IOException
    {
        if (pDataFlavor.equals(NodeInfo.INFO_FLAVOR))
        {
            // The node transfers itself, so the receiver gets this same instance within the JVM.
            return this;
        }
        else
        {
            throw new UnsupportedFlavorException(pDataFlavor);
        }
    }
    
    /**
     * Retrieves data flavors for this object
     * 
     * @return
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }

    /**
     * Write this object to stream
     * 
     * @param pOut
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream pOut) throws IOException
    {
        pOut.defaultWriteObject();
    }

    /**
     * Read the object from stream
     * 
     * @param pIn
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException
    {
        pIn.defaultReadObject();
    }
}
