package com.renrevia.dictionary;

import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.infra.Execution;
import com.renrevia.request.RequestContext;

import java.util.Map;

/**Helper object for a domain list service.  It provides required methods
 * to: a) get a default domain list from the request context and
 * b) a default domain list if one is not provided.
 */
public abstract class DomainListServiceAdapter
{
    /**Default domain list, set to Customerhelp.
     */
    public static final String DEFAULT_DOMAIN_LIST_KEY = "English.Customerhelp";

    /**
     * Map from a keyed form such as English.Customerhelp to a domain list name; lookups check both
     * keys and values.
     */
    private Map _domainLists;

    /**Explicitly set default domain list, used when neither the given key nor
     * the request supplies a usable domain list.
     */
    private String _defaultDomainList;

    /**Constructor, used to create this object.
     * 
     * @param domainLists the domain list map; when null, all domain lists are loaded.
     */
    public DomainListServiceAdapter(Map domainLists)
    {
    	_domainLists = domainLists;
    	
        // A null map loads all domain lists, so _domainLists is never null after construction.
        if ( _domainLists == null )
        {
            _domainLists = CollectionDomainListHelper.getAllDomainListMap();
        }
    }

    /**
     * Sets the default domain list.  If this gets set, and there is no domain 
     * list in the request or if getDomainList can't find the default, 
     * getDomainList will return this one.
     * @param dl the DL in keyed form, not name.  For instance English.Customerhelp
     * or English.Default, etc.  If you want map to a DL name, then the domain list
     * must exist in _domainLists.
     */
    public void setDefaultDomainList(String dl)
    {
        _defaultDomainList = dl;
    }

    /**
     * Returns the domain list which is set to the default.
     * @return returns the default domain list.
     */
    public String getDefaultDomainList()
    {
        // a domain list in the request takes precedence.
        String defaultDomainList = getDomainListFromRequest();

        if ( defaultDomainList != null)
        {
            // A request's domain list is returned without overwriting the stored default.
            return defaultDomainList;
        }

        // if the default is still null, then one was never set, so get
        // and use the default.
        if ( _defaultDomainList == null )
        {
            // Returns the name mapped to DEFAULT_DOMAIN_LIST_KEY, which is null if that key is
            // absent.
            return (String) _domainLists.get( DEFAULT_DOMAIN_LIST_KEY );
        }

        return _defaultDomainList;
    }

    /**
     * Getting the domain list
     * 
     * <p/>
     * If the given key is null, empty, or matches no known domain list key or name, the domain list from the
     * request context is used; failing that, _defaultDomainList; failing that, the default domain list key.
     * 
     * @param domainListKey the key for the domain list to be used. A null value is acceptable.  This domain list key
     * value should be in keyed-value form.  For instance, English.Customerhelp or English.Default.
     * @return the name for the domain list that should be used when calling an application server API.
     */
    protected String getDomainList( String domainListKey )
    {
        String domainListName;
        boolean ok = true;

        // check to see that the type is valid.
        if ( domainListKey == null || domainListKey.equals( "" ) )
        {
            ok = false;
        }
        // check to see it exists as a key or value.
        else if ( !_domainLists.containsValue( domainListKey ) &&
                  !_domainLists.containsKey( domainListKey ) )
        {
            ok = false;
        }

        // if the domain list key is invalid, then do an initial query to determine
        // what the default value should be.
        if ( !ok )
        {
            // First check the domain list in the request context.
            RequestContext requestContext = Execution.context().getRequestContext();

            if (requestContext != null)
            {
                String requestDomainList = getDomainListFromRequest();

                // The request's list is returned unresolved, in key form, unlike the mapped names
                // returned at the end.
                if (requestDomainList != null && !requestDomainList.equals(""))
                {
                    return requestDomainList;
                }
            }

            // then fall back to an explicitly set default.
            if ( _defaultDomainList != null)
            {
                // The explicit default is mapped to its name when it is a known key.
                if ( _domainLists.containsKey( _defaultDomainList ) )
                {
                    return (String) _domainLists.get( _defaultDomainList );
                }
                return _defaultDomainList;
            }
            else
            {
                domainListKey = DEFAULT_DOMAIN_LIST_KEY;
            }
        }

        // if the domain list key exists, retrieve and use the related
        // value.

        if ( _domainLists.containsValue( domainListKey ) )
        {
            domainListName = domainListKey;
        }
        else
        {
            // When the key reached DEFAULT_DOMAIN_LIST_KEY and it is absent from the map, this
            // returns null.
            domainListName = (String) _domainLists.get( domainListKey );
        }

        return domainListName;
    }

    /**
     * Obtains the domain list value which exists in the request context.
     * 
     * @return domain list value in key form, null if doesn't exist.
     */
    protected synchronized String getDomainListFromRequest()
    {
        String domainList = null;

        RequestContext requestContext = Execution.context().getRequestContext();

        if (requestContext != null)
        {
            domainList = requestContext.getDomainList();
        }

        return domainList;
    }
}
