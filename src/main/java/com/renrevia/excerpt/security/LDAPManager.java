package com.renrevia.excerpt.security;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

/**
 * A connection to an LDAP directory through JNDI, for the excerpt security checks.
 * <p>
 * An object is looked up either by its distinguished name (relative to the base of the provider
 * URL, e.g. "uid=user1,ou=Staff" under "ldap://127.0.0.1:10389/o=corp.example"), or, when the
 * name is not a DN (a login id, a document URL), as the entry below the base whose uid, cn or
 * labeledURI equals it.
 */
public class LDAPManager {

    private DirContext _context;

    private SearchControls _searchControls = new SearchControls();

    /**
     * Opens the directory.
     *
     * @param url provider URL, e.g. ldap://127.0.0.1:10389/o=corp.example
     * @param authentication "none", "simple" or a SASL mechanism; null or empty for the default
     * @param principal the DN to bind as, or null
     * @param credentials the password, or null
     * @param protocol security protocol such as "ssl", or null/empty for plain LDAP
     */
    public void setContext(String url, String authentication, String principal, String credentials, String protocol)
            throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        // Unset values are left out of the environment so that JNDI applies its own defaults.
        if (notEmpty(authentication))
            env.put(Context.SECURITY_AUTHENTICATION, authentication);
        if (notEmpty(principal))
            env.put(Context.SECURITY_PRINCIPAL, principal);
        if (notEmpty(credentials))
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        if (notEmpty(protocol))
            env.put(Context.SECURITY_PROTOCOL, protocol);
        // The old connection is closed before the new one opens. If InitialDirContext throws,
        // _context stays null and search reports it as not set.
        close();
        _context = new InitialDirContext(env);
    }

    /**
     * Sets the attributes searches return and whether a search by DN covers the entry's whole
     * subtree (otherwise only the entry itself).
     */
    public void setSearchControls(String[] returnedAttributes, boolean subtree) {
        // A fresh SearchControls so that no earlier setting carries over.
        _searchControls = new SearchControls();
        _searchControls.setReturningAttributes(returnedAttributes);
        _searchControls.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.OBJECT_SCOPE);
    }

    /**
     * Searches for an object with an LDAP filter ("" for any entry); see the class comment for
     * how the object is named.
     */
    public NamingEnumeration search(String object, String filter) throws NamingException {
        if (_context == null)
            throw new NamingException("LDAP context not set");
        // An empty filter matches every entry.
        String f = notEmpty(filter) ? filter : "(objectClass=*)";
        // A DN is searched directly with the configured scope. Any other name is matched by uid,
        // cn or labeledURI over the whole subtree below the base, keeping the configured returned
        // attributes.
        if (isDN(object))
            return _context.search(object, f, _searchControls);
        SearchControls controls = new SearchControls();
        controls.setReturningAttributes(_searchControls.getReturningAttributes());
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Escaping makes characters such as * or ( in a login id match literally instead of
        // changing the filter.
        String v = escape(object);
        String byName = "(|(uid=" + v + ")(cn=" + v + ")(labeledURI=" + v + "))";
        // A filter without parentheses is wrapped, so uid=a becomes (uid=a) before both parts are
        // joined with &.
        return _context.search("", "(&" + byName + (f.startsWith("(") ? f : "(" + f + ")") + ")", controls);
    }

    public void close() {
        if (_context != null) {
            try {
                _context.close();
            } catch (NamingException e) {
                // already gone
            }
            _context = null;
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    private static boolean isDN(String name) {
        // A name with no = or containing :// is never a DN, even if LdapName would accept it.
        if (name == null || name.indexOf('=') < 0 || name.indexOf("://") >= 0)
            return false;
        try {
            // Any parse failure means the name is not a DN.
            new LdapName(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Escapes a value for a search filter (RFC 4515).
     */
    static String escape(String value) {
        // Each special character becomes a backslash and its two hex digits, e.g. a*b becomes
        // a\2ab.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': sb.append("\\5c"); break;
            case '*': sb.append("\\2a"); break;
            case '(': sb.append("\\28"); break;
            case ')': sb.append("\\29"); break;
            case '\0': sb.append("\\00"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
