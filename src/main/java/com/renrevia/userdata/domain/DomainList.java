package com.renrevia.userdata.domain;

import com.renrevia.userdata.UserDataException;
import com.renrevia.util.i18n.Language;

import java.util.List;

/**
 * Domain list interface.
 */
public interface DomainList
    extends DomainDataObject
{
    /** Domain list type. */
    public static final String TYPE = "DOMAIN_LIST";

    /**
     * Get the size of the list.
     *
     * @return The size of the list.
     */
    public int size();

    /**
     * Get a domain ID at a specific index.
     *
     * @param idx The index.
     * 
     * @return The domain's ID.
     */
    public String getDomainID(final int idx);

    /**
     * Get a domain at a specific index.
     *
     * @param dds The domain data service.
     * @param idx The index.
     * 
     * @return The domain.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public Domain getDomain(final int idx,
			    final DomainDataService dds)
	throws UserDataException;

    /**
     * Resolves every domain in this list through the given service.
     */
    public List getDomains(final DomainDataService dds)
            throws UserDataException;
    /**
     * Get all domains for the Ontology Layer
     *
     * @param dds The domain data service.
     * @return list of domains.
     * @throws UserDataException
     */
    public List getConceptDomains(final DomainDataService dds)
	throws UserDataException;

    /**
     * Add a domain.
     */
    public void add(final Domain dom);

    /**
     * Set the domains.
     *
     * @param doms List of objects which MUST be of type Domain!
     */
    public void setDomains(final List doms);

    /** Return the language object associated with this domain list.
     *  
     * @return
     */
    public Language getLanguage();

    /**
     * Set the language on the domain list.
     *
     * @param language
     */
    public void setLanguage(final Language language);
    
    /**
     * Get ids of Domains.
     *
     * @return List of objects which MUST be of type String!
     */
    public List getDomainIDs();
    
    /**
     * Set the domain IDs.
     *
     * @param doms List of objects which MUST be of type String!
     */
    public void setDomainIDs(final List doms);
}
