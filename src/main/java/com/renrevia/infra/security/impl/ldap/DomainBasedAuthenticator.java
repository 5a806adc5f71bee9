package com.renrevia.infra.security.impl.ldap;

import com.renrevia.infra.Execution;
import com.renrevia.infra.IRoleBasedUser;

import java.security.Permissions;
import java.security.Principal;
import java.util.Properties;
import java.util.Set;

/**
 * A concrete LDAP authenticator that logs through the current Execution context and creates
 * SwitchableLDAPUser instances.
 */
public class DomainBasedAuthenticator extends GenericDomainBasedAuthenticator {
	static {
		new String(
				"$Id: DomainBasedAuthenticator.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	/**
	 * Constructor that configures the authenticator for use in the application.
	 * 
	 * @param domain
	 *            Specifies the domain for which this authenticator applies
	 * @param ldapProvider
	 *            Specifies the provider implementation to use to talk with the
	 *            internal LDAP engine.
	 * @param ldapURL
	 *            Specifies the URL of the internal LDAP server for looking up
	 *            user.
	 * @param useSSL
	 *            Specifies if SSL should be used for communication to the
	 *            internal LDAP server for looking up user.
	 * @param userAuthMethod
	 *            The authentication method used for getting the user's LDAP
	 *            entry.
	 * @param userAuthProps
	 *            The additional properties used for getting the user's LDAP
	 *            entry.
	 * @param userBaseDN
	 *            Defines the DN of the subtree in the DSA's hierarchy to search
	 *            for the user. Generally this is the top level like,
	 *            o=Example, but it can be at some intermediate level like,
	 *            ou=Branch,o=Example.
	 * @param userKeyAttribute
	 *            Specifies the "user key" attribute that's used to locate the
	 *            LDAP entry for the user. This is usually
	 *            <code>uid</code>, <code>sAMAccountName</code>
	 *            (in Active Directory) or <code>cn</code>.
	 * @param userFullDNAttribute
	 *            Specifies the attribute on the user entry that holds the DN
	 *            for that entry.
	 * @param userNameAttribute
	 *            Specifies the attribute on the user entry that holds the
	 *            display string to use when the product would like to display
	 *            an LDAP user entry.
	 * @param userEmailAttribute
	 *            Specifies the attribute on the user entry that holds the email
	 *            address for the entry.
	 * @param userGroupAttribute
	 *            Specifies the attribute that holds the
	 *            <code>memberOf</code> components for a user. This can be
	 *            a multi or single value attribute.
	 * @param roleReloadInterval
	 *            Specifies how often we should reload the role map given a
	 *            timeout. A 0 value means every call and a negative value means
	 *            only once on startup.
	 * @param roleMappingDN
	 *            Defines where the external mappings exist for mapping LDAP
	 *            group names with defined role names.
	 * @param roleNameAttribute
	 *            Defines the attribute in the <code>roleMappingDN</code>
	 *            elements that holds the name of a single role.
	 * @param roleMappingAttribute
	 *            Defines the attribute in the <code>roleMappingDN</code>
	 *            elements that holds the LDAP user groups mapped to the role.
	 */
	public DomainBasedAuthenticator(String domain, String ldapProvider,
			String ldapURL, boolean useSSL, String userAuthMethod,
			Properties userAuthProps, String userBaseDN,
			String userKeyAttribute, String userFullDNAttribute,
			String userNameAttribute, String userEmailAttribute,
			String userGroupAttribute, long roleReloadInterval,
			String roleMappingDN, String roleNameAttribute,
			String roleMappingAttribute) {
		// Variant without an initial bind user; all values go unchanged to the superclass.
		super(domain, ldapProvider, ldapURL, useSSL, userAuthMethod,
				userAuthProps, userBaseDN, userKeyAttribute, userFullDNAttribute,
				userNameAttribute, userEmailAttribute, userGroupAttribute,
				roleReloadInterval, roleMappingDN, roleNameAttribute,
				roleMappingAttribute);

	}

	/**
	 * Constructor that configures the authenticator for use in the application.
	 * This one allows for initial authentication of a user to talk to the LDAP
	 * server.
	 * 
	 * @param domain
	 *            Specifies the domain for which this authenticator applies
	 * @param ldapProvider
	 *            Specifies the provider implementation to use to talk with the
	 *            internal LDAP engine.
	 * @param ldapURL
	 *            Specifies the URL of the internal LDAP server for looking up
	 *            user.
	 * @param useSSL
	 *            Specifies if SSL should be used for communication to the
	 *            internal LDAP server for looking up user.
	 * @param initialAuthMethod
	 *            The authentication method that defines the initial bind user.
	 * @param initialPrincipal
	 *            The security principal that identifies the initial bind user.
	 * @param initialCredential
	 *            The security credentials that identify the
	 *            <code>initialPrincipal</code>.
	 * @param initialProps
	 *            The additional properties used for logging in initially.
	 * @param userAuthMethod
	 *            The authentication method that defines how the user will be
	 *            identified when looking them up after the initial bind has
	 *            occurred.
	 * @param userAuthProps
	 *            The additional properties used for getting the user's LDAP
	 *            entry.
	 * @param userBaseDN
	 *            Defines the DN of the subtree in the DSA's hierarchy to search
	 *            for the user. Generally this is the top level like,
	 *            o=Example, but it can be at some intermediate level like,
	 *            ou=Branch,o=Example.
	 * @param userKeyAttribute
	 *            Specifies the "user key" attribute that's used to locate the
	 *            LDAP entry for the user. This is usually
	 *            <code>uid</code>, <code>sAMAccountName</code>
	 *            (in Active Directory) or <code>cn</code>.
	 * @param userFullDNAttribute
	 *            Specifies the attribute on the user entry that holds the DN
	 *            for that entry.
	 * @param userNameAttribute
	 *            Specifies the attribute on the user entry that holds the
	 *            display string to use when the product would like to display
	 *            an LDAP user entry.
	 * @param userEmailAttribute
	 *            Specifies the attribute on the user entry that holds the email
	 *            address for the entry.
	 * @param userGroupAttribute
	 *            Specifies the attribute that holds the
	 *            <code>memberOf</code> components for a user. This can be
	 *            a multi or single value attribute.
	 * @param roleReloadInterval
	 *            Specifies how often we should reload the role map given a
	 *            timeout. A 0 value means every call and a negative value means
	 *            only once on startup.
	 * @param roleMappingDN
	 *            Defines where the external mappings exist for mapping LDAP
	 *            group names with defined role names.
	 * @param roleNameAttribute
	 *            Defines the attribute in the <code>roleMappingDN</code>
	 *            elements that holds the name of a single role.
	 * @param roleMappingAttribute
	 *            Defines the attribute in the <code>roleMappingDN</code>
	 *            elements that holds the LDAP user groups mapped to the role.
	 */
	public DomainBasedAuthenticator(String domain, String ldapProvider,
			String ldapURL, boolean useSSL, String initialAuthMethod,
			String initialPrincipal, String initialCredential,
			Properties initialProps, String userAuthMethod,
			Properties userAuthProps, String userBaseDN,
			String userKeyAttribute, String userFullDNAttribute,
			String userNameAttribute, String userEmailAttribute,
			String userGroupAttribute, long roleReloadInterval,
			String roleMappingDN, String roleNameAttribute,
			String roleMappingAttribute) {
		// Variant that binds first as initialPrincipal before looking up users.
		super(domain, ldapProvider, ldapURL, useSSL, initialAuthMethod,
				initialPrincipal, initialCredential, initialProps,
				userAuthMethod, userAuthProps, userBaseDN, userKeyAttribute,
				userFullDNAttribute, userNameAttribute, userEmailAttribute,
				userGroupAttribute, roleReloadInterval, roleMappingDN,
				roleNameAttribute, roleMappingAttribute);

	}


    /**
     * The severity and parameters are passed unchanged to the log of the current execution.
     */
    protected void log(int severity, String resource, Object param1) {
        Execution.context().log().event(severity, resource, param1);
    }

    protected void log(int severity, String resource, Object param1, Object param2) {
        Execution.context().log().event(severity, resource, param1, param2);
    }

    protected void log(int severity, String resource, Object[] params) {
        Execution.context().log().event(severity, resource, params);
    }


    /**
     * Creates the internal representation of the given user as a
     * <code>IRoleBasedUser</code>.
     * 
     * @param userId
     *            The id of the user.
     * @param domain
     *            The domain the user was authenticated as belonging through.
     * @param displayName
     *            This is suitable for display and is most likely the "common
     *            name" of the person.
     * @param emailAddress
     *            The user's email address.
     * @param fullDN
     *            The full distinguished name within the directory service for
     *            the user.
     * @param principal
     *            The set of security credentials to use to perform actions over
     *            the domain.
     * @param roles
     *            The list of internal roles that apply to the user.
     * @param permissions
     *            The list of permission that were calculated for the user.
     * @param timestamp
     *            The timestamp of when the user object has been built.
     * @return A user object that can be used by the application.
     */
    protected IRoleBasedUser createUser(String userId, String domain, String displayName, String emailAddress, String fullDN, Principal principal, Set roles, Permissions permissions, long timestamp) {
        IRoleBasedUser rc = null;
        // A new user object is created on every call; no instance is shared between calls.
        rc = new SwitchableLDAPUser( userId, domain, displayName, emailAddress, fullDN, principal, roles, permissions, timestamp );
        return rc;
    }


}
