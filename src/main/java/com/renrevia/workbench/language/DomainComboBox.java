package com.renrevia.workbench.language;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.util.StringKit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
* The DomainComboBox class is a combo box for choosing either a concept domain
* or a non-concept domain.
*/
public class DomainComboBox extends JComboBox
{
   	/**
   	 * Preferences are stored under the Launcher package node and shared by every DomainComboBox
   	 * instance.
   	 */
   	public static final Preferences sPrefs = Preferences.userNodeForPackage(Launcher.class);
  	private static final String DEFAULT_CONCEPT_DOMAIN_PREF = "default_concept_domain";
  	private static final String DEFAULT_NONCONCEPT_DOMAIN_PREF = "default_non_concept_domain";
  	private static final String NO_CONCEPTS_DOMAIN = "No Concepts";
  
  	private boolean mConceptDomains = false;
  	private List    mDomainList     = new ArrayList();

  	public DomainComboBox(boolean pConceptDomains) throws Exception
  	{
  		//save off whether we want concept domains
		mConceptDomains = pConceptDomains;
	
  		DomainDataService dds = Execution.context().domainDataService();
		Domain defaultDomain = null;

		try
		{			
			// Without this permission, the non-concept box lists only COMPANY-layer domains.
			boolean canAccessAll = Execution.context().hasAccess("TOP_LAYERS_PERMISSION");

			//account for potentially null return value from non-bulk retrieval
			Iterator di = dds.getAll("DOMAIN");
			if (di != null)
			{
				while (di.hasNext())
				{
					Domain domain = (Domain)((Domain)di.next()).copy();
					String domainLayer = domain.getLayer();
					String domainName = domain.getName();
					if (pConceptDomains)
					{
						//build Concept domain list from non-localization CONCEPT layer domains
						if (domainLayer.equals("CONCEPT") && domainName.indexOf('.') < 0 &&
							!domainName.equals(NO_CONCEPTS_DOMAIN))
						{
							if (defaultDomain == null)
							{
								// The first concept domain in retrieval order, before sorting, is
								// the default unless a saved preference overrides it.
								defaultDomain = domain;
							}
							mDomainList.add(domain);
						}
					}
					else if (!domainLayer.equals("CONCEPT") && (canAccessAll || domainLayer.equals("COMPANY")))
					{
						mDomainList.add(domain);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}

		//sort the domains by name, and do not case matter
  		StringKit.sortIgnoringCase(mDomainList);

		//before building the combo from the domains, check the preferences to see what
		//domain was selected last time.
		String domainID = (mConceptDomains) ?
			sPrefs.get(DEFAULT_CONCEPT_DOMAIN_PREF, null) :
			sPrefs.get(DEFAULT_NONCONCEPT_DOMAIN_PREF, null);

		if(domainID != null)
		{
			// A saved uuid replaces the default even when the domain no longer exists. In that
			// case no item is preselected, and the box falls back to its first item.
			defaultDomain = (Domain)dds.get("DOMAIN", domainID);
		}

		//If no company domains available, inform the user, then construct
		//and throw a MissingDataException.
		if(mDomainList.size()<=0)
		{
			JOptionPane.showMessageDialog(
				null,
				Resources.get("CANT_ADD_WO_COMPANY_DOMAIN_MSG"),
				Resources.get("WARNING"),
				JOptionPane.WARNING_MESSAGE);

			throw new MissingDataException("No company-level domains defined");
		}

		for (int i = 0; i < mDomainList.size(); i++)
		{ 
			Domain domain = (Domain)mDomainList.get(i);
			this.addItem(domain);
			// Selection relies on Domain.equals between the stored domain and the copies in the
			// list.
			if ( defaultDomain != null && domain.equals(defaultDomain) )
			{
  				this.setSelectedItem(domain);
			}
		}
		
		// The listener is added after the items, so filling the box does not write back to the
		// preferences.
		addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					//get the currently selected domain and persist it to the preferences
					Domain selectedDomain = (Domain)getSelectedItem();
					if(selectedDomain != null)
					{
						String domainUUID = selectedDomain.getUuid();
						if (mConceptDomains)
						{
							sPrefs.put(DEFAULT_CONCEPT_DOMAIN_PREF, domainUUID);
						}
						else
						{
							sPrefs.put(DEFAULT_NONCONCEPT_DOMAIN_PREF, domainUUID);
						}
					}
				}
			}
		);
  }
  
	/**
	* Returns the selected domain.
	*
	*/
  public Domain getDomain()
  {
    return (Domain)this.getSelectedItem();
  }
  
	/**
	* Returns the list of available domains for the domain combo box.
	*
	*/
  public List getDomainList()
  {
    return mDomainList;
  }

	/**
	* Selects the given domain, adding it to the box first if it is missing
	* and not in the 'COMPANY' layer.
	*
	*/
  public void setDomain( Domain pDomain )
  {
	// A null domain changes nothing, including the current selection.
	if ( pDomain != null )
	{
	    //domains in the 'COMPANY' layer are only selected, never added to the box.
		if(!pDomain.getLayer().equals("COMPANY")) 
		{
		  	//check whether this domain is already in the list.
			boolean domainInBox = false;
		
			//get the passed in domain name
			String domainName = pDomain.getName();
		
			//if the domain is not, check to see where it should be inserted with a linear search.
			//If the domain's name becomes < the domain's name being compared then
			//it should be inserted at this index before the domain to which it is being compared.  
			int domainCount = this.getItemCount();
			for (int i = 0; i<domainCount; i++) 
			{
				Domain domain = (Domain)this.getItemAt(i);
				if (domain.equals(pDomain)) 
				{
					domainInBox = true;
					break;
				} 
				else if (domainName.compareTo(domain.getName()) < 0)
				{
				  	this.insertItemAt(pDomain, i);
					domainInBox = true;
					break;
				}
			}
		
			//if the domain wasn't in the box, or not inserted add it
			if(!domainInBox) 
			{
				this.addItem(pDomain);
			}
		}

		// A COMPANY-layer domain not already in the box cannot be selected, so the selection stays
		// unchanged.
		this.setSelectedItem(pDomain);
	}		
  }

}
