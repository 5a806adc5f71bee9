package com.renrevia.workbench.navigation;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.impl.FacetContainerImpl;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.workbench.Kit;

/**
 * This wrapper class enables us to pass around a JTree independent object
 * It also helps us include methods to clean/dirty the contents of the 
 * wrapped object and NPEs
 * 
 */
public class UiFacetContainer {
	
	private FacetContainer mFacetContainer;
	private boolean mIsDirty = false;
	
	/**
	 * @param pFacetContainerName Name of specified FacetContainer
	 * @throws NavigationException
	 */
	public UiFacetContainer(String pFacetContainerName) throws NavigationException{
		// A name-only container starts clean.
		mFacetContainer = new FacetContainerImpl(pFacetContainerName);
	}
	/**
	 * @param pFacetContainer FacetContainer to wrap for UI purposes
	 */
	public UiFacetContainer(FacetContainer pFacetContainer) {
		mFacetContainer = pFacetContainer;
	}
    /**
     * Determines if there are unsaved changes to facet container setup
     * @return  the dirty flag of this container
     */
    public boolean isDirty() {
            return mIsDirty;
    }
	/**
	 * @return the mFacetContainer
	 */
	public FacetContainer getFacetContainer() {
		return mFacetContainer;
	}
	/**
	 * Set the facet container
	 * @param pFacetContainer FacetContainer to use
	 */
	public void setFacetContainer(FacetContainer pFacetContainer){
		mFacetContainer = pFacetContainer;
		// Swapping in a container discards the dirty state of the previous one.
		setClean();
	}
    /**
     * Add a facet to the facet container
     * @param pFacet Facet to add to the container
     */
    public void addFacet(Facet pFacet) {
        mFacetContainer.addFacet(pFacet);
        // Only changes made through this wrapper mark it dirty; edits made directly on the
        // container do not.
        setDirty();
    }
    /**
     * Remove a facet from the facet container
     * @param pFacet Facet to remove from the container
     */
    public void removeFacet(Facet pFacet) {
    	mFacetContainer.removeFacet(pFacet);
        setDirty();
    }
    /**
     * Set/reset the dirty flag for editing purposes
     * @param pIsDirty Value to set flag to
     */
    public void setIsDirty(boolean pIsDirty) {
    	mIsDirty = pIsDirty;
    }
	/** 
	 * Declare the current taxonomy to be clean 
	 */
	private void setClean() {
		mIsDirty = false;
	}
	/** 
	 * Declare the current taxonomy to be dirty
	 */
    private void setDirty() {
        mIsDirty = true;
    }
    /**
     * Saves current facet container setup
     */
    public void save() {
		try {
			NavigationService ns = Execution.context().navigation();
			// With no navigation service or no container nothing is saved and the dirty flag is
			// kept.
			if ((ns != null) && (this.mFacetContainer != null)) {
				NavigationUtil.saveFacetContainerDefinition(mFacetContainer);
				// Cleared only after a save that threw no exception.
				setIsDirty(false);
				}			
		} catch (RenreviaException ex) {
			Kit.handleProgramException(ex);
		}
    }
    /**
     * @return stringified version of the component facet container
     */
    @Override
    public String toString(){
    	return mFacetContainer!=null?mFacetContainer.toString():"";
    }
}
