package com.renrevia.dictionary;

/**Methods required for a domain list service.
 */
public interface DomainListService
{
    /**Sets the default domain list to be used.
     * 
     * @param domainList the domain list to use as the default.
     */
    void setDefaultDomainList(String domainList);
    
    /**Gets the default domain list.
     * 
     * @return the default domain list
     */
    String getDefaultDomainList();
}
