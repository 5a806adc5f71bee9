package com.renrevia.infra.security.impl.ldap;

import com.renrevia.infra.IRoleBasedUser;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.security.Field;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.IDelegationAuthenticator;
import com.renrevia.infra.security.IFieldNames;
import com.renrevia.infra.security.InputField;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.util.security.SimplePrincipal;

import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * <code>GenericDomainBasedAuthenticator</code> is an intermediary
 * class for domain-based LDAP authenticators.  Subclasses plug in
 * directory-specific characteristics such as the naming context and
 * default field names.
 *
 */

abstract class GenericDomainBasedAuthenticator
	extends AbstractAuthenticator
	implements IDelegationAuthenticator, IAASLogConstants, IFieldNames
{
	static final String AUTH_TYPE_DOMAIN				= "domain";
	static final String LDAP_PROVIDER                   = "provider";
	static final String LDAP_URL                        = "url";
	static final String LDAP_USE_SSL                    = "useSSL";

	static final String USER_AUTH_METHOD                = "userAuthMethod";

	static final String USER_BASE_DN                    = "userBaseDN";
	static final String USER_KEY_ATTRIBUTE              = "userKeyAttribute";
	static final String USER_FULL_DN_ATTRIBUTE          = "userFullDNAttribute";

	/**
	 * Marker that is compared, ignoring case, with userFullDNAttribute. When they match, no DN
	 * attribute is requested, and the DN is taken from the name in namespace of the search
	 * result's context object.
	 */
	static final String USE_CONTEXT_NAME_AS_FULL_DN     = "#DN";
	
	static final String USER_EMAIL_ATTRIBUTE            = "userEmailAttribute";
	static final String USER_NAME_ATTRIBUTE             = "userNameAttribute";
	static final String USER_GROUP_ATTRIBUTE            = "userGroupAttribute";
	
	static final String ROLE_RELOAD_INTERVAL             = "roleReloadInterval";
	static final String ROLE_MAPPING_DN			        = "roleMappingDN";
	static final String ROLE_NAME_ATTRIBUTE             = "roleNameAttribute";
	static final String ROLE_MAPPING_ATTRIBUTE          = "roleMappingAttribute";

	/**
	 * Settings for the shared service bind. A non-null initialAuthMethod selects the
	 * search-then-bind path in authenticate and is the only case in which delegate does any work.
	 */
	protected String       initialAuthMethod;
	protected String       initialPrincipal;
	protected String       initialCredential;
	protected Properties   initialProps;

	protected String       userBaseDN;
	protected String       userKeyAttribute;
	protected String       userFullDNAttribute;
	protected String       userNameAttribute;
	protected String       userEmailAttribute;

	/**
	 * Root context created lazily and shared by all calls that go through the synchronized
	 * establishInitialContext. It is never closed here, and it is replaced when a probe hits a
	 * communication failure.
	 */
	protected LdapContext  initialContext;

	/**
	 * USER_ID and PASSWORD are the same field names that getField and delegate look up, so
	 * renaming them here would break those lookups.
	 */
	protected Field[] authenticationFields = {
	                                             new InputField("USER_ID"),
	                                             new InputField("PASSWORD", true)
	                                         };

    /**
     * Maps incoming field names to JNDI environment keys for the user bind. It is assigned at most
     * once, because setField2ContextNameMap ignores later calls after a non-null map has been
     * stored.
     */
    protected Properties fieldNameMap;

	static
	{
		new String("$Id: GenericDomainBasedAuthenticator.java 42649 2012-06-18 16:26:55Z builder@build.example $");
	}

    /**
     * Leaves initialAuthMethod null. As a result, authenticate binds directly as the user, and
     * delegate returns null.
     */
    public
	GenericDomainBasedAuthenticator(
		String           domain,
		String           ldapProvider,
		String           ldapURL,
		boolean          useSSL,
		String           userAuthMethod,
		Properties       userAuthProps,
		String           userBaseDN,
		String           userKeyAttribute,
		String           userFullDNAttribute,
		String           userNameAttribute,
		String           userEmailAttribute,
		String           userGroupAttribute,
		long             roleReloadInterval,
		String           roleMappingDN,
		String           roleNameAttribute,
		String           roleMappingAttribute
	)
	{
		this();

        this.domain = domain;

		this.ldapProvider                   = ldapProvider;
		this.ldapURL                        = ldapURL;
		this.useSSL                         = useSSL;

		this.userAuthMethod                 = userAuthMethod;
		this.userAuthProps                  = userAuthProps;

		this.userBaseDN                     = userBaseDN;
		this.userKeyAttribute               = userKeyAttribute;
		this.userFullDNAttribute            = userFullDNAttribute;

		this.userNameAttribute              = userNameAttribute;
		this.userEmailAttribute             = userEmailAttribute;
		this.userGroupAttribute             = userGroupAttribute;

		this.roleReloadInterval             = roleReloadInterval;
		this.roleMappingDN                  = roleMappingDN;
		this.roleNameAttribute              = roleNameAttribute;
		this.roleMappingAttribute           = roleMappingAttribute;
	}

	/**
	 * The base constructor has to run first, because setInitialAuthInfo reads domain in order to
	 * qualify the principal.
	 */
	public
	GenericDomainBasedAuthenticator(
		String           domain,
		String           ldapProvider,
		String           ldapURL,
		boolean          useSSL,
		String           initialAuthMethod,
		String           initialPrincipal,
		String           initialCredential,
		Properties       initialProps,
		String           userAuthMethod,
		Properties       userAuthProps,
		String           userBaseDN,
		String           userKeyAttribute,
		String           userFullDNAttribute,
		String           userNameAttribute,
		String           userEmailAttribute,
		String           userGroupAttribute,
		long             roleReloadInterval,
		String           roleMappingDN,
		String           roleNameAttribute,
		String           roleMappingAttribute
	)
	{
		this(
			domain                  ,
			ldapProvider            ,
			ldapURL                 ,
			useSSL                  ,
			userAuthMethod          ,
			userAuthProps           ,
			userBaseDN              ,
			userKeyAttribute        ,
			userFullDNAttribute     ,
			userNameAttribute       ,
			userEmailAttribute      ,
			userGroupAttribute      ,
			roleReloadInterval      ,
			roleMappingDN           ,
			roleNameAttribute       ,
			roleMappingAttribute
		);

		setInitialAuthInfo(
			initialAuthMethod,
			initialPrincipal,
			initialCredential,
			initialProps
		);
	}

	//------------------------------------------------------------------------------------------------------------------
	// User set
	//------------------------------------------------------------------------------------------------------------------
	public
	void setInitialAuthInfo(
		String          initialAuthMethod,
		String          initialPrincipal,
		String          initialCredential,
		Properties      initialProps
	)
	{
		// A bare principal gets the domain prefix. For example, "svc" with domain CORP becomes
		// "CORP\svc". Values that already contain a backslash, or that start with "cn=" in any
		// case, are kept unchanged.
		if (initialPrincipal != null)
		{
			String temp = initialPrincipal.toUpperCase();
			if ((initialPrincipal.indexOf("\\") < 0) && !temp.startsWith("CN="))
			{
				initialPrincipal = domain + "\\" + initialPrincipal;
			}
		}

		this.initialAuthMethod   = initialAuthMethod;
		this.initialPrincipal    = initialPrincipal;
		this.initialCredential   = initialCredential;
		this.initialProps        = initialProps;
	}

    public void setField2ContextNameMap(Properties fieldNameMap)
    {
        // The first non-null map wins. A call with null leaves the field empty, so a later call
        // can still set it.
        if (this.fieldNameMap == null)
        {
            this.fieldNameMap = fieldNameMap;
        }
    }

    //------------------------------------------------------------------------------------------------------------------

	protected
	GenericDomainBasedAuthenticator()
	{
	}

	@Override
	public
	IUser authenticate(FieldValue[] userInfo, Map roles2PermissionsMap, long timestamp)
		throws RenreviaAuthenticationException
	{
		IRoleBasedUser rc = null;

		// The presence of an initial bind decides which of the two _authenticateUser variants
		// runs.
		if (initialAuthMethod != null)
		{
	        LdapContext    initialContext;

			initialContext = establishInitialContext();
			rc = _authenticateUser(initialContext, userInfo, roles2PermissionsMap, timestamp);
		}
		else
		{
			rc = _authenticateUser(userInfo, roles2PermissionsMap, timestamp);
		}

		return rc;
	}

	@Override
	public
	Field[] getAuthenticationFields()
		throws RenreviaAuthenticationException
	{
		return authenticationFields;
	}
//----------------------------------------------------------------------------------------------------------------------
	/**
	 * delegates the user to the proper IUser
	 */
	@Override
	public
	IUser delegate(FieldValue[] userInfo, Principal principal, Map roles2PermissionsMap, long timestamp)
			throws RenreviaAuthenticationException
	{
		// Returns null when no initial bind is configured, when neither USER_ID nor USER_DN has a
		// non-empty value, or when the lookup throws. That exception is swallowed.
		IUser	   rc = null;
		String     userId = null;
		String     userDN = null;

		if (initialAuthMethod != null)
		{
			try
			{
				// The loop stops at the first field named USER_ID or USER_DN, so at most one of
				// the two is ever set. For example, [USER_DN=x, USER_ID=y] takes the DN path.
				for (int i = 0; i < userInfo.length; i++)
				{
					if (userInfo[i].getName().equals("USER_ID"))
					{
						userId = userInfo[i].getValue();
						break;
					}
					else if (userInfo[i].getName().equals("USER_DN"))
					{
						userDN = userInfo[i].getValue();
						break;
					}
				}

                LdapContext    initialContext;
                initialContext = establishInitialContext();

				// A user id is preferred over a DN whenever both are non-empty.
				if ((userId != null) && (userId.length() > 0))
				{
					rc = lookupUserByUserId(initialContext, userId, principal, roles2PermissionsMap, timestamp);
				}
				else if ((userDN != null) && (userDN.length() > 0))
				{
					rc = lookupUserByUserDN(initialContext, userDN, principal, roles2PermissionsMap, timestamp);
				}
			}
			catch (RenreviaAuthenticationException ex) { /* Ignore this for now */ }
		}

		return rc;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Internal
	//------------------------------------------------------------------------------------------------------------------
	protected
	Hashtable buildBaseEnv(FieldValue[] userInfo)
	{
		// Starts from the inherited base environment and copies only those fields whose names
		// appear in fieldNameMap. With no map set, or with a field name that is not in the map,
		// the field is dropped. For example, a map of {LOCALE=some.key} turns the field LOCALE=en
		// into some.key=en.
		Hashtable      env = buildBaseEnv();

		for(int i = 0; i < userInfo.length; i++)
		{
			FieldValue     fv = userInfo[i];
			String         name = null;

            if (fieldNameMap != null)
            {
                name = fieldNameMap.getProperty(fv.getName());
            }
			
			if (name != null)
			{
				env.put(name, fv.getValue());
			}
		}

		return env;
	}

    protected
	synchronized
	LdapContext establishInitialContext()
		throws RenreviaAuthenticationException
	{
		// The first call connects. Later calls probe the cached context by looking up userBaseDN,
		// so a dropped connection is caught before the context is used.
		if (initialContext == null)
		{
			initialContext = _establishInitialContext();
		}
		else
		{
			try
			{
				// Something to check if we disconnected from root
				initialContext.lookup(userBaseDN);
			}
			catch (CommunicationException ex)
			{
				try
				{
					log(3, "LDAP_ROOT_RECONNECTING", getDomain());

					initialContext = _establishInitialContext();
				}
				catch (RenreviaAuthenticationException ex2)
				{
					throw new RenreviaAuthenticationException("LDAP_ROOT_RECONNECT_FAILED", ex2);
				}
			}
			catch (NamingException ex)
			{
				throw new RenreviaAuthenticationException("LDAP_ROOT_HEARTBEAT_ERROR", ex);
			}
		}

		return initialContext;
	}

    protected
	synchronized
	LdapContext _establishInitialContext()
		throws RenreviaAuthenticationException
	{
		LdapContext    rc = null;

		Hashtable      env = buildBaseEnv();
		// Hashtable rejects null values, and this put is unconditional, so the method depends on
		// its callers reaching it only while initialAuthMethod is non-null.
		env.put(Context.SECURITY_AUTHENTICATION, initialAuthMethod);

		if (initialPrincipal != null)
		{
			env.put(Context.SECURITY_PRINCIPAL , initialPrincipal);
		}

		if (initialCredential != null)
		{
			env.put(Context.SECURITY_CREDENTIALS , initialCredential);
		}

		if (initialProps != null)
		{
			// initialProps is applied last, so its entries override the method, principal and
			// credentials set above.
			env.putAll(initialProps);
		}

		try
		{
			rc = new InitialLdapContext(env, null);
		}
		catch (NamingException ex)
		{
			throw new RenreviaAuthenticationException("LDAP_ROOT_CONNECT_FAILED", ex);
		}

		return rc;
	}

	protected
	IRoleBasedUser _authenticateUser(
		LdapContext    initialContext,
		FieldValue[]   userInfo,
		Map            role2PermissionMap,
		long           currentTime
	)
		throws RenreviaAuthenticationException
	{
		IRoleBasedUser    rc = null;

		// This stays true only in the #DN case. In that case the search must return the result
		// object itself, so that the DN can be read from it.
		boolean          returnSearchObject = true;

		ArrayList        attrList = new ArrayList();

		//----
		// Only include this attribute if userFullDNAttribute is not # DN
		//----
		if (!userFullDNAttribute.equalsIgnoreCase(USE_CONTEXT_NAME_AS_FULL_DN))
		{
			// The DN attribute is requested only when it is a real attribute name. A value read
			// from this attribute turns off the search-object route.
			attrList.add(userFullDNAttribute);
			returnSearchObject = false;
		}

		attrList.add(userNameAttribute);

		//----
		// Only include this attribute if userEmailAttribute is defined
		//----
		if (userEmailAttribute != null)
		{
			attrList.add(userEmailAttribute);
		}

		attrList.add(userGroupAttribute);

		HashMap attrValues = null;
		// The user id comes from the caller's fields and is used as the value of userKeyAttribute
		// in the search below.
		String userId = getField("USER_ID", userInfo);
		try
		{
			attrValues =
				lookupUserInfo(
					initialContext,
					userId,
					userBaseDN,
					userKeyAttribute,
					attrList,
					returnSearchObject
				);
		}
		catch (RenreviaAuthenticationException ex)
		{
			throw new RenreviaAuthenticationException("USER_LOOKUP_FAILED", new Object[] { domain, userId }, ex);
		}

		String fullyQualifiedDN = null;
		if (returnSearchObject)
		{
			// lookupUserInfo stores the raw search result under this fixed key, next to the
			// attribute values it requested.
			SearchResult searchResult = (SearchResult) attrValues.get("--User-Search_Result--");
			fullyQualifiedDN = getFullyQualifiedDNFromSearchResult(searchResult);
		}
		else
		{
			fullyQualifiedDN = (String) attrValues.get(userFullDNAttribute);
		}

		if (fullyQualifiedDN == null)
		{
			throw new RenreviaAuthenticationException("LDAP_FULLY_QUALIFIED_DN_NOT_FOUND", new Object[] { domain, userId, userFullDNAttribute });
		}

		String fullUserName = (String) attrValues.get(userNameAttribute);
		if (fullUserName == null)
		{
			throw new RenreviaAuthenticationException("LDAP_FULL_USER_NAME_NOT_FOUND", new Object[] { domain, userId, userNameAttribute });
		}


		// The email is optional. HashMap accepts a null key, so an unset userEmailAttribute simply
		// yields a null email.
		String emailAddress = (String) attrValues.get(userEmailAttribute);

		// This environment is built from userInfo, so mapped fields reach the user bind. The
		// principal is the DN that was found, not the typed user id.
		Hashtable      env = buildBaseEnv(userInfo);
		env.put(Context.SECURITY_AUTHENTICATION, userAuthMethod);
		env.put(Context.SECURITY_PRINCIPAL , fullyQualifiedDN);

		String credentials = getField("PASSWORD", userInfo);
		// A missing or empty password is rejected before any bind is attempted.
		if ((credentials == null) || (credentials.length() == 0))
		{
			throw new RenreviaAuthenticationException("LDAP_USER_AUTHENTICATION_FAILED", new Object[] { domain, userId, fullyQualifiedDN });
		}

		env.put(Context.SECURITY_CREDENTIALS , credentials);
		if (userAuthProps != null)
		{
			env.putAll(userAuthProps);
		}

		//----
		// Create a context only to see if the credentials are correct
		//----
		LdapContext userContext = null;
		try
		{
			// This context exists only to prove the credentials. A NamingException on creation
			// becomes an authentication failure, and the context is closed right away. A failure
			// while closing is ignored.
			userContext = new InitialLdapContext(env, null);
		}
		catch (NamingException ex)
		{
			throw new RenreviaAuthenticationException("LDAP_USER_AUTHENTICATION_FAILED", new Object[] { domain, userId, fullyQualifiedDN }, ex);
		}
		try
		{
			userContext.close();
		}
		catch (NamingException ex) {}

		// The groups are read from the search result's attributes, whichever way the DN was
		// obtained.
		Set directUserGroups = findDirectUserGroups((SearchResult) attrValues.get("--User-Search_Result--"));

		//----
		// Dump the initial raw user information
		//----
		log(4, "LDAP_RAW_USER_INFO", new Object[] { domain, userId, fullyQualifiedDN, directUserGroups });

		// When the mapping returns null, the user gets an empty role set and an empty Permissions
		// object.
		Object[] temp = buildUserPermissionsByRoles(initialContext, directUserGroups, userGroupAttribute, role2PermissionMap);

		Set roles = (temp != null) ? (Set) temp[0] : new HashSet();
		Permissions permissions = (temp != null) ? (Permissions) temp[1] : new Permissions();

		//----
		// Dump the real user info
		//----
		log(4, "LDAP_USER_INFO", new Object[] { domain, userId, roles, permissions });

		try
		{
			Principal principal = new SimplePrincipal(domain + "\\" + userId);
			rc = createUser(userId, domain, fullUserName, emailAddress, fullyQualifiedDN, principal, roles, permissions, currentTime);
		}
		catch (RenreviaSecurityException ex)
		{
			throw new RenreviaAuthenticationException(ex);
		}

		return rc;
	}

	/**
	 * Returns null when there is no result, when its object is not an LdapContext, or when reading
	 * the name fails. Callers turn a null into a DN-not-found error.
	 */
	protected
	String getFullyQualifiedDNFromSearchResult(SearchResult searchResult)
	{
		String rc = null;

		if (searchResult != null)
		{
			Object o = searchResult.getObject();

			if ((o != null) && o instanceof LdapContext)
			{
				LdapContext cntx = (LdapContext) o;

				try
				{
					rc = cntx.getNameInNamespace();
				}
				catch (NamingException ex)
				{
					log(4, "LDAP_UNABLE_TO_GET_NAME", cntx, ex);
				}
			}
		}

		return rc;
	}

	protected
	IRoleBasedUser _authenticateUser(
		FieldValue[]   userInfo,
		Map            role2PermissionMap,
		long           currentTime
	)
		throws RenreviaAuthenticationException
	{
		IRoleBasedUser    rc = null;

		// The no-argument base environment is used here, so fieldNameMap is not applied on the
		// direct-bind path. This environment sets no authentication method of its own.
		Hashtable      env = buildBaseEnv();

		String userId      = getField("USER_ID", userInfo);
		String credentials = getField("PASSWORD", userInfo);
		if ((credentials == null) || (credentials.length() == 0))
		{
			throw new RenreviaAuthenticationException("LDAP_USER_AUTHENTICATION_FAILED", new Object[] { domain, userId });
		}

		// For domain CORP and user jdoe, the bind principal is "CORP\jdoe".
		env.put(Context.SECURITY_PRINCIPAL , domain + "\\" + userId);
		env.put(Context.SECURITY_CREDENTIALS , credentials);

		if (userAuthProps != null)
		{
			env.putAll(userAuthProps);
		}

		// This call only creates the context if the userId/password combination
		// is correct.  An exception should be thrown if the initialization failed.
		LdapContext initialContext = null;
		try
		{
			initialContext = new InitialLdapContext(env, null);
		}
		catch (NamingException ex)
		{
			throw new RenreviaAuthenticationException("LDAP_USER_AUTHENTICATION_FAILED", new Object[] { domain, userId }, ex);
		}

		try
		{
			// The user's own context performs the search. The finally block closes it whether the
			// lookup succeeds or throws.
			rc = lookupUserByUserId(initialContext, userId, (Principal) null, role2PermissionMap, currentTime);
		}
		finally
		{
			try
			{
				initialContext.close();
			}
			catch (NamingException ex) {}
		}
		return rc;
	}

	protected
	IRoleBasedUser lookupUserByUserId(
		LdapContext initialContext,
		String      userId,
		Principal   principal,
		Map         role2PermissionMap,
		long        currentTime
	)
		throws RenreviaAuthenticationException
	{
		// Builds a user from a user id through an existing context, without any credential check.
		// It serves both delegate and the direct-bind path.
		IRoleBasedUser rc = null;

		boolean          returnSearchObject = true;

		ArrayList        attrList = new ArrayList();

		//----
		// Only include this attribute if userFullDNAttribute is not # DN
		//----
		if (!userFullDNAttribute.equalsIgnoreCase(USE_CONTEXT_NAME_AS_FULL_DN))
		{
			attrList.add(userFullDNAttribute);
			returnSearchObject = false;
		}

		attrList.add(userNameAttribute);
		attrList.add(userGroupAttribute);

		HashMap attrValues = null;

		try
		{
			attrValues =
				lookupUserInfo(
					initialContext,
					userId,
					userBaseDN,
					userKeyAttribute,
					attrList,
					returnSearchObject
				);
		}
		catch (RenreviaAuthenticationException ex)
		{
			throw new RenreviaAuthenticationException("USER_LOOKUP_FAILED", new Object[] { domain, userId }, ex);
		}

		String fullyQualifiedDN = null;
		if (returnSearchObject)
		{
			SearchResult searchResult = (SearchResult) attrValues.get("--User-Search_Result--");
			fullyQualifiedDN = getFullyQualifiedDNFromSearchResult(searchResult);
		}
		else
		{
			fullyQualifiedDN = (String) attrValues.get(userFullDNAttribute);
		}

		if (fullyQualifiedDN == null)
		{
			throw new RenreviaAuthenticationException("LDAP_FULLY_QUALIFIED_DN_NOT_FOUND", new Object[] { domain, userId, userFullDNAttribute });
		}

		String fullUserName = (String) attrValues.get(userNameAttribute);
		if (fullUserName == null)
		{
			throw new RenreviaAuthenticationException("LDAP_FULL_USER_NAME_NOT_FOUND", new Object[] { domain, userId, userNameAttribute });
		}

		String emailAddress = (String) attrValues.get(userEmailAttribute);

		Set directUserGroups = findDirectUserGroups((SearchResult) attrValues.get("--User-Search_Result--"));

		//----
		// Dump the initial raw user information
		//----
		log(4, "LDAP_RAW_USER_INFO", new Object[] { domain, userId, fullyQualifiedDN, directUserGroups });

		Object[] tmp = buildUserPermissionsByRoles(initialContext, directUserGroups, userGroupAttribute, role2PermissionMap);

		Set roles = (tmp != null) ? (Set) tmp[0] : new HashSet();
		Permissions permissions = (tmp != null) ? (Permissions) tmp[1] : new Permissions();

		//----
		// Dump the real user info
		//----
		log(4, "LDAP_USER_INFO", new Object[] { domain, userId, roles, permissions });

		if (principal == null)
		{
			try
			{
				principal = new SimplePrincipal(domain + "\\" + userId);
			}
			catch (RenreviaSecurityException ex)
			{
				throw new RenreviaAuthenticationException(ex);
			}
		}

		rc = createUser(userId, domain, fullUserName, emailAddress, fullyQualifiedDN, principal, roles, permissions, currentTime);
		return rc;
	}

	protected
	IRoleBasedUser lookupUserByUserDN(
		LdapContext    initialContext,
		String         userDN,
		Principal      principal,
		Map            role2PermissionMap,
		long           currentTime
	)
		throws RenreviaAuthenticationException
	{
		// Reads the attributes directly at the given DN rather than searching under userBaseDN.
		IRoleBasedUser rc = null;

		String userName = null;
		String userId = null;
		String emailAddress = null;

		Attributes attrs = lookupUserInfoByUserDN(
								initialContext,
								userDN,
								userKeyAttribute,
								userNameAttribute,
								userGroupAttribute
							);

		Set directUserGroups = findDirectUserGroups(attrs);

		//----
		// Dump the initial raw user information
		//----
		log(4, "LDAP_RAW_USER_INFO", new Object[] { domain, userId, userDN, directUserGroups });

		Object[] tmp = buildUserPermissionsByRoles(initialContext, directUserGroups, userGroupAttribute, role2PermissionMap);

		Set roles = (tmp != null) ? (Set) tmp[0] : new HashSet();
		Permissions permissions = (tmp != null) ? (Permissions) tmp[1] : new Permissions();

		//----
		// Dump the real user info
		//----
		log(4, "LDAP_USER_INFO", new Object[] { domain, userId, roles, permissions });

		// When the name attribute is missing, the DN itself becomes the display name.
		userName = findUserAttribute(attrs, userNameAttribute);
		if (userName == null)
		{
			userName = userDN;
		}

		// When the key attribute is missing, the DN itself becomes the user id. The principal is
		// then domain\ plus the DN.
		userId = findUserAttribute(attrs, userKeyAttribute);
		if (userId == null)
		{
			userId = userDN;
		}

		if (principal == null)
		{
			try
			{
				principal = new SimplePrincipal(domain + "\\" + userId);
			}
			catch (RenreviaSecurityException ex)
			{
				throw new RenreviaAuthenticationException(ex);
			}
		}

		emailAddress = findUserAttribute(attrs, userEmailAttribute);
		rc = createUser(userId, domain, userName, emailAddress, userDN, principal, roles, permissions, currentTime);
		return rc;
	}

	/**
	 * Finds all directly attached user groups for the user in question.
	 */

	protected
	Set findDirectUserGroups(SearchResult userResult)
		throws RenreviaAuthenticationException
	{
		// Returns null when no group attribute is configured. Otherwise the caller's search result
		// must be non-null, because its attributes are read directly.
		Set rc = null;

		if (userGroupAttribute != null)
		{
			rc = findDirectUserGroups(userResult.getAttributes());
		}

		return rc;
	}

	protected
	Set findDirectUserGroups(Attributes attrs)
		throws RenreviaAuthenticationException
	{
		// Never returns null; it returns an empty set when there are no attributes or no group
		// values. Each value is split on ';' and each piece is trimmed, so "Admins; Users" gives
		// {Admins, Users}. The set collapses duplicates. A value that cannot be read is skipped.
		Set rc = new HashSet();

		if (attrs != null)
		{
			Attribute userGroupAttr = attrs.get(userGroupAttribute);
			if (userGroupAttr != null)
			{
				for (int i = 0; i < userGroupAttr.size(); i++ )
				{
					try{
					String tmp = userGroupAttr.get(i).toString();
					// Each value may hold several groups separated by ';'
					StringTokenizer st = new StringTokenizer(tmp, ";" );


					while (st.hasMoreTokens())
					{
					  rc.add(st.nextToken().trim());
					}
					}
					catch (NamingException ex)
					{
					}
				}
			}
		}

		return rc;
	}

	protected
	String findUserAttribute(Attributes attrs, String attrName)
	{
		String rc = null;

		// Returns only the first value of the attribute as a string. It returns null when the
		// attribute set is null, when the attribute is absent or empty, or when the value cannot
		// be read.
		if (attrs != null)
		{
			Attribute userGroupAttr = attrs.get(attrName);
			if ((userGroupAttr != null) && (userGroupAttr.size() > 0))
			{
				try
				{
					rc = userGroupAttr.get(0).toString();
				}
				catch (NamingException ex) {}
			}
		}

		return rc;
	}

	protected
	static
	String removeFromProperties(Properties props, String key)
	{
		return removeFromProperties(props, key, null);
	}

	protected
	static
	String removeFromProperties(Properties props, String key, String defaultValue)
	{
		// Removes the entry as it reads it, so the key no longer appears in props. A missing key,
		// or a key holding null, yields defaultValue.
		String rc = (String) props.remove(key);
		if (rc == null)
		{
			rc = defaultValue;
		}

		return rc;
	}

	protected
	IRoleBasedUser createUser(
		String userId,
		String domain,
		String displayName,
		String emailAddress,
		String fullDN,
		Principal principal,
		Set	roles,
		Permissions permissions,
		long timestamp
	)
	{
		IRoleBasedUser rc = null;

		// This is a protected factory, so a subclass can return a different IRoleBasedUser. Here
		// the result is an LDAPUser with no Subject.
		rc = new
				LDAPUser(
					userId,
					domain,
					displayName,
					emailAddress,
					fullDN,
					principal,
					roles,
					permissions,
					timestamp
				);

		return rc;
	}
}
