package com.renrevia.workbench.navigation;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.workbench.Kit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This class shows the UI panel responsible for the Facet Container field of
 * the Facet Container instance specified in the
 * mFacetContainer class field. It should *not* do all the hard work itself,
 * it is just a container which manages the classification and managing the
 * generated hierarchical facet tree.
 */
public class FacetContainerPanel extends JPanel
{
    private static final long serialVersionUID = 8100L;

    /**
     * These indices must match the order in which the tabs are added in the constructor.
     */
    public static final int CLASSIFY_TAB = 0;
    public static final int RESULTS_TAB  = 1;

    // used by static methods and inner classes
    private static FacetContainerPanel sFacetContainerPanel;

    // fields
    private FacetContainer mFacetContainer; // Corresponds to the tree selection

    private JTabbedPane mTabPane;

	private ClassifyPanel mClassifyPanel;
	private FacetTreePanel   mFacetTreePanel;

//--------------------------------------------------------------------------------------

    /**
     * Returns the singleton FacetContainerPanel.
     */
    public static FacetContainerPanel getInstance()
    {
        // Lazily creates the panel. Because the constructor also assigns the reference, a panel
        // built directly replaces it.
        if (sFacetContainerPanel == null)
        {
            sFacetContainerPanel = new FacetContainerPanel();
        }
        return sFacetContainerPanel;
    }

    /**
     * Constructor for the FacetContainerPanel.
     */
    public FacetContainerPanel()
    {
        super();

        // reference needed by external classes
        sFacetContainerPanel = this;

        // Building the ClassifyPanel here also makes it the instance returned by
        // ClassifyPanel.getInstance().
        mClassifyPanel = new ClassifyPanel();
        mFacetTreePanel = new FacetTreePanel();

        mTabPane = new JTabbedPane();
        mTabPane.add("Classify Content", mClassifyPanel);
        mTabPane.add("Generated Taxonomy Tree", mFacetTreePanel);

        // layout the panel
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);

        constraints.gridwidth = 1;
        constraints.gridx    = 0;
        constraints.gridy    = 0;
        constraints.weightx  = 1;
        constraints.weighty  = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(mTabPane, constraints);
        add(mTabPane);
    }

//--------------------------------------------------------------------------------------

    /**
     * Show the facet container.
     *
     * @param pFacetContainer The facet tree associated with the currently
     * selected facet container
     */
    public void setFacetContainer(FacetContainer pFacetContainer)
	{
		// The old name is captured before the field is overwritten, so a change of container can
		// be detected below.
		String oldFcName = (mFacetContainer != null) ? mFacetContainer.getName() : null;
		
		mFacetContainer = pFacetContainer;
		if (mFacetContainer != null)
		{
			try
			{
				NavigationService ns = Execution.context().navigation();
				if (ns != null)
				{
					String facetName = mFacetContainer.getName();
					
					// if facet container changed, reset the classify panel back to its inital state
					if (oldFcName != null && !oldFcName.equals(facetName))
						mClassifyPanel.reset();

					// get the full facet container
					FacetContainer classifiedContainer = ns.getFacetContainer(facetName);
					// Shows the container fetched from the navigation service when one is found.
					// If the service is missing, the lookup returns null, or it throws, the
					// container that was passed in is shown instead.
					if (classifiedContainer != null)
					{
				        // show the facet container
				        mFacetTreePanel.setFacetContainer(classifiedContainer);
						return;
					}
				}
			}
			catch (NavigationException ex)
			{
				Kit.handleProgramException(ex);
			}
		}
		mFacetTreePanel.setFacetContainer(mFacetContainer);
	}

	/**
	 * Get the current facet container instance.
	 */
	public FacetContainer getFacetContainer()
	{
		return mFacetContainer;
	}

	/**
	 * Select the tab at the specified index.
	 */
	public void selectTab(int pTabIndex)
	{
		// Indices outside the existing tabs are ignored.
		if (pTabIndex >= 0 && pTabIndex < mTabPane.getTabCount())
		{
			mTabPane.setSelectedIndex(pTabIndex);
		}
	}

//--------------------------------------------------------------------------------------

    /**
	 * Saves the facet container definition.
	 */
	private void save()
	{
		try
		{
			// The definition is saved only when a navigation service is available and a container
			// is set.
			NavigationService ns = Execution.context().navigation();
			if (ns != null)
			{
				if (mFacetContainer != null)
					NavigationUtil.saveFacetContainerDefinition(mFacetContainer);
			}
		}
		catch(RenreviaException ex)
		{
			Kit.handleProgramException(ex);
		}
  	}

}
