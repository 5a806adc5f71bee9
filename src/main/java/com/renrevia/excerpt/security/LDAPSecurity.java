package com.renrevia.excerpt.security;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Implementation of a security interface that uses LDAP for determining
 * if a user has permission for a document.
 */
public class LDAPSecurity implements IExcerptSecurity {

    /**
     * Connection to the user LDAP directory.
     */
    private LDAPManager _userDirectory;

    /**
     * Connection to the document LDAP directory.
     */
    private LDAPManager _documentDirectory;

    /**
     * User name used for anonymous access.
     */
    private String _anonymousUsername;

    /**
     * Name of the LDAP attribute that contains the permission list for the user.
     */
    private String _userpermissionattr;

    /**
     * Name of the LDAP attribute that contains the permission list for a document.
     */
    private String _docpermissionattr;

    /**
     * These suffixes are joined to the "excerptSecurity" service key by getServiceKey. The user
     * and document directories read the same five settings under separate prefixes.
     */
    private static final String USER_PROVIDER_URL = ".ldap-security.user.provider-url";
    private static final String USER_SECURITY_AUTHENTICATION = ".ldap-security.user.authentication-method";
    private static final String USER_SECURITY_PRINCIPAL = ".ldap-security.user.principal";
    private static final String USER_SECURITY_CREDENTIALS = ".ldap-security.user.credentials";
    private static final String USER_SECURITY_PROTOCOL = ".ldap-security.user.security-protocol";
    private static final String USER_SECURITY_PERMISSION_ATTRIBUTE = ".ldap-security.user.permission-attribute";
    private static final String DOCUMENT_PROVIDER_URL = ".ldap-security.document.provider-url";
    private static final String DOCUMENT_SECURITY_AUTHENTICATION = ".ldap-security.document.authentication-method";
    private static final String DOCUMENT_SECURITY_PRINCIPAL = ".ldap-security.document.principal";
    private static final String DOCUMENT_SECURITY_CREDENTIALS = ".ldap-security.document.credentials";
    private static final String DOCUMENT_SECURITY_PROTOCOL = ".ldap-security.document.security-protocol";
    private static final String DOCUMENT_SECURITY_PERMISSION_ATTRIBUTE = ".ldap-security.document.permission-attribute";
    private static final String ANONYMOUS_USERNAME = ".ldap-security.anonymous-username";

    /**
     * Constructor for LDAPSecurity.  The config must be set for the implementation.
     * @throws ExcerptSecurityException
     */
    public LDAPSecurity() throws ExcerptSecurityException {
        super();
        _anonymousUsername = "guest";
        try {
            String[] searchAttrs = new String[1];
            String url, authentication, principal, credentials, protocol;

            // Every setting comes from the config of the current execution context.
            ArchExecution context = ArchExecution.context();
            Config config = context.config();
            _anonymousUsername = (String)config.get(context.getServiceKey("excerptSecurity", ANONYMOUS_USERNAME));

            url = (String)config.get(
                context.getServiceKey("excerptSecurity", USER_PROVIDER_URL));
            authentication = (String)config.get(
                context.getServiceKey("excerptSecurity", USER_SECURITY_AUTHENTICATION));
            principal = (String)config.get(
                context.getServiceKey("excerptSecurity", USER_SECURITY_PRINCIPAL));
            credentials = (String)config.get(
                context.getServiceKey("excerptSecurity", USER_SECURITY_CREDENTIALS));
            protocol = (String)config.get(
                context.getServiceKey("excerptSecurity", USER_SECURITY_PROTOCOL));

            _userpermissionattr = (String)config.get(
                context.getServiceKey("excerptSecurity", USER_SECURITY_PERMISSION_ATTRIBUTE));
            // The search controls of each directory return only its permission attribute.
            searchAttrs[0] = _userpermissionattr;

            _userDirectory = new LDAPManager();
            _userDirectory.setContext(url, authentication, principal, credentials, protocol);
            _userDirectory.setSearchControls(searchAttrs, false);

            url = (String)config.get(
                context.getServiceKey("excerptSecurity", DOCUMENT_PROVIDER_URL));
            authentication = (String)config.get(
                context.getServiceKey("excerptSecurity", DOCUMENT_SECURITY_AUTHENTICATION));
            principal = (String)config.get(
                context.getServiceKey("excerptSecurity", DOCUMENT_SECURITY_PRINCIPAL));
            credentials = (String)config.get(
                context.getServiceKey("excerptSecurity", DOCUMENT_SECURITY_CREDENTIALS));
            protocol = (String)config.get(
                context.getServiceKey("excerptSecurity", DOCUMENT_SECURITY_PROTOCOL));

            _docpermissionattr = (String)config.get(
                context.getServiceKey("excerptSecurity", DOCUMENT_SECURITY_PERMISSION_ATTRIBUTE));
            searchAttrs[0] = _docpermissionattr;

            _documentDirectory = new LDAPManager();
            _documentDirectory.setContext(url, authentication, principal, credentials, protocol);
            _documentDirectory.setSearchControls(searchAttrs, false);
        } catch (Exception e) {
            throw new ExcerptSecurityException(e);
        }
    }

    /**
     * Returns the anonymous user name.
     * @return The anonymous user name.
     * @throws ExcerptSecurityException
     */
    public String anonymousUsername() throws ExcerptSecurityException {
        return(_anonymousUsername);
    }

    /**
     * Determines if a user has permissions to a document.
     * @param user The user.
     * @param document The URL of the document.
     * @return <code>true</code> only if the user has permission to the document; <code>false</code> otherwise.
     * @throws ExcerptSecurityException
     */
    @Override
    public boolean hasPermission(IUser user, String document) throws ExcerptSecurityException {
        // Access is denied by default. An unknown document or user yields false, not an exception.
        boolean hasPermission = false;

        try {
            Set docPermissions = getAttributeValues(_documentDirectory, document, _docpermissionattr);
            if(docPermissions==null){
                return(hasPermission);
            }

            // A null or anonymous user is looked up under the anonymous user name.
            Set userPermissions=getAttributeValues(_userDirectory, (user == null || user.isAnonymousUser()) ? _anonymousUsername : user.getUserId(), _userpermissionattr);
            if(userPermissions==null){
                return(hasPermission);
            }

            // If the two sets share at least one value, the user has permission
            // to view this document.
            docPermissions.retainAll(userPermissions);
            // Access needs a non-empty intersection. For example, a document with {A,B} and a user
            // with {B,C} leave {B}. retainAll changes docPermissions, but that set is new on every
            // call.
            if(docPermissions.size()>0){
                hasPermission=true;
            }

        } catch (Exception e) {
            // Lookup failures reach callers only as ExcerptSecurityException.
            throw new ExcerptSecurityException(e);
        }
        return(hasPermission);
    }
    
    /**
     * Finds all of the values stored in an LDAP attribute for the specified object.
     * @param	directory		The directory to route the search
     * @param	object		The object name<br>
     * 				ex.ou=Staff,uid=user1,o=corp.example'
     * @param	attribute		The attribute to search for (case insensitive)
     * @throws	NamingException
     */
    private Set getAttributeValues(LDAPManager directory, String object, String attribute) throws NamingException{
        java.util.Set attrvalues;

        // Only the first result is used. When there is no result, the method returns null, which
        // hasPermission treats as a denial.
        NamingEnumeration results = directory.search(object, "");

        if ((results != null) && (results.hasMore())){
            attrvalues = new HashSet();
            SearchResult result=(SearchResult) results.next();
            Attributes attributes=result.getAttributes();
            Attribute permissionAttr = attributes.get(attribute);
            Enumeration values=permissionAttr.getAll();

            while(values.hasMoreElements()){
                // The set compares values with equals, so permission strings must match exactly,
                // case included.
                attrvalues.add(values.nextElement());
            }

            return(attrvalues);
        } else {
            System.err.println("Unknown object ("+object+")");
            return(null);
        }
    }
}
