package com.renrevia.infra.security.impl.ldap;

import com.renrevia.infra.RenreviaPermissions;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.IFieldNames;
import com.renrevia.infra.security.RenreviaAuthenticationException;

import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Base class for LDAP authentication.
 */
abstract class AbstractAuthenticator implements RenreviaPermissions, IFieldNames, IAASLogConstants {
  static {
    new String("$Id: AbstractAuthenticator.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

  /**
   * This is a flag that designates the HashMap entry in the values returned by
   * lookupUserInfo(...) that contains the search result not just the individual
   * attributes.
   */
  protected static final String __USER_SEARCH_RESULT = "--User-Search_Result--";

  protected String domain;
  /** Holds the provider class to use by the implementation. */
  protected String ldapProvider;

  /** Holds the URL to use to get to the LDAP server. */
  protected String ldapURL;

  /**
   * Whether or not this implementation should use SSL when communicating with
   * the target LDAP server.
   */
  protected boolean useSSL;

  /**
   * Defines the type of authentication this corporate network uses to talk to
   * the LDAP server.
   */
  protected String userAuthMethod;

  /**
   * Defines the additional properties to use when authentication is done when
   * talking to the LDAP server in search of the user.
   */
  protected Properties userAuthProps;

  /**
   * The name of the attribute in the LDAP directory that holds the groups the
   * user is a member of.
   */
  protected String userGroupAttribute;

  /**
   * Holds the reload interval time in msec. A 0 value means load each time it
   * is requested. A negative number means load only once at startup. A positive
   * number means load at startup, and then if a query comes in past the
   * designated reload time, load the mappings and reset the reload interval
   * time.
   */
  protected long roleReloadInterval = -1;

  /**
   * A time value for when the roles are to be loaded again. If the
   * reloadInterval is set to > 0, then each time we get past the reload time,
   * reset the data and extend the life by the reload time.
   */
  protected long roleReloadTime = 0;

  /**
   * A context in the LDAP directory service to search for external role maps
   * that map LDAP groups to roles. Each binding below this context is a role
   * entry holding its name and the user groups mapped to it. The
   * roleReloadInterval is used to determine when to build the mapping again.
   */
  protected String roleMappingDN;
  /**
   * Defines the attribute in the roleMappingDN elements that holds the LDAP
   * user groups mapped to the role.
   */
  protected String roleMappingAttribute;

  /**
   * Defines the attribute in the roleMappingDN elements that holds the name of
   * a single role.
   */
  protected String roleNameAttribute;

  /**
   * A mapping of LDAP user group names to a set of internal role names.
   */
  protected Map userGroup2RolesMap;

  /** A cache of the "final" tally of role names for a user group name. */
  protected Map userGroup2RolesCache;

    /**
     * Sets up the underlying environment Hashtable for performing LDAP
     * requests.
     *
     * @return The set of base properties for access to the default LDAP
     * provider.
     */
    protected Hashtable buildBaseEnv() {
        // A new table is built on each call, so callers can add their own security keys without
        // changing what other callers get.
        Hashtable env = new Hashtable();

        //  This should be a fully qualified class name implementing the
        //  technology-specific means of performing LDAP queries and bind
        //  operations.
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapProvider);
        env.put(Context.PROVIDER_URL, ldapURL);
        // JNDI chases referrals returned by the server instead of raising a ReferralException to
        // the caller.
        env.put(Context.REFERRAL, "follow");

        // SSL only adds the protocol key; the URL is used as given, so its port must be the
        // server's SSL port.
        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");

        }

        return env;
    }
  /**
   * Debug helper that writes to standard output. Any failure is printed and swallowed, so calling
   * it never aborts the caller's work.
   */
  protected static void dumpResponseControls(LdapContext ldapContext) {

    System.out.println("=============================================================================="); //$NON-NLS-1$
    System.out.println("ResponseControls:"); //$NON-NLS-1$
    try {
      Control[] controls = ldapContext.getResponseControls();
      if (controls != null) {
        // Prints the BER encoded byte array of each control, not its decoded
        // value.
        for (int i = 0; i < controls.length; i++)
          System.out.println(controls[i].getID() + " -> " + (new String(controls[i].getEncodedValue(), "US-ASCII"))); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    System.out.println("=============================================================================="); //$NON-NLS-1$
  }

  /**
   * Extracts a specific field from the list of fields being passed in.
   * 
   * @param name
   *          The field value to extract.
   * @param userInfo
   *          The set of field values to extract the key value from.
   * @return The data string that corresponds to that field.
   * @throws RenreviaAuthenticationException
   *           Thrown if the field is not found.
   */
  protected static String getField(String name, FieldValue[] userInfo) throws RenreviaAuthenticationException {

    // A null result covers both a missing name and a field whose value is null; both end in the
    // exception below. The first field with a matching name wins, and later duplicates are
    // ignored.
    String rc = null;

    // A null array is treated like an empty one and ends in the not-found exception. A null
    // element inside the array fails on getName().
    if (userInfo != null) {
      FieldValue fv;

      for (int i = 0; i < userInfo.length; i++) {
        fv = userInfo[i];
        if (fv.getName().equals(name)) {
          rc = fv.getValue();
          break;
        }
      }
    }

    // Throw an exception if something we thought should be in the string
    // wasn't. It is either programmer error or application configuration,
    // but there is work required to fix it.
    if (rc == null) {
      throw new RenreviaAuthenticationException("LOGIN_VALUE_NOT_FOUND", new Object[] { name });
    }

    return rc;
  }

	/**
	 * This method does a lookup on the LDAP database and returns the specified
	 * attributes that we know of for use elswhere in the application.
	 *
	 * @param ldapContext
	 *            The context to search in.
	 * @param userId
	 *            The user's id for lookup. This should match the
	 *            userKeyAttribute value of the entry.
	 * @param userBaseDN
	 *            The base DN to use for looking up users. In most LDAP
	 *            repositories this is o=name, but it could be done with a
	 *            sublevel like ou=somename_as_child_level,o=topname.
	 * @param userKeyAttribute
	 *            The attribute that holds the user's id.
	 * @param attrList
	 *            The attributes we're interested in looking up on the user. All
	 *            may not be present on the user's entry as the LDAP has options
	 *            for the client to only request what they need.
	 * @param returnSearchObject
	 *            Whether the search should return the entry's object. The
	 *            <code>javax.naming.directory.SearchResult</code> is always
	 *            put in the <code>Map</code> with the value defined by
	 *            <code>__USER_SEARCH_RESULT</code> as its key.
	 *
	 * @return A HashMap that contains the attributes from the LDAP that were
	 *         retrieved. The defined attribute has the String name value, and
	 *         the user's designated LDAP value is a single value
	 *         for a single-value attribute or a List of values for a
	 *         multi-value attribute. If the attribute has no values, then a
	 *         null is returned for the value. Any error during lookup
	 *         results in an <code>RenreviaAuthenticationException</code>
	 *         being thrown.
	 *
	 * @throws RenreviaAuthenticationException
	 *             It isn't possible to use this context then, and the exception
	 *             indicates that something needs to be changed before it can
	 *             be.
	 *
	 * @see RenreviaAuthenticationException
	 */
	@SuppressWarnings("unchecked")
	protected static HashMap<Object,Object> lookupUserInfo(LdapContext ldapContext, String userId,
			String userBaseDN, String userKeyAttribute, ArrayList attrList, boolean returnSearchObject)
			throws RenreviaAuthenticationException {
		// The returned map always holds the SearchResult under __USER_SEARCH_RESULT. Requested
		// attributes that are absent from the entry get no key at all, while an attribute with
		// zero values is stored with a null value.
		HashMap<Object,Object> rc = new HashMap<Object,Object>();

		SearchControls constraints = new SearchControls();

		// Subtree scope finds the user at any depth below userBaseDN, not only among its direct
		// children.
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// attrList must hold only Strings, or toArray throws ArrayStoreException.
		String[] attrArray = (String[]) attrList
				.toArray(new String[0]);

		//
		// Request only the attributes that are needed.
		//
		constraints.setReturningObjFlag(returnSearchObject);
		constraints.setReturningAttributes(attrArray);
		constraints.setDerefLinkFlag(true);

		// The user id is passed as a filter argument so that it gets escaped.
		String filter = "(" + userKeyAttribute + "={0})";

		try {

      // JNDI escapes filter arguments, so a userId such as "a*" matches only that literal value
      // and is not read as a wildcard.
      NamingEnumeration answer = ldapContext.search(userBaseDN, filter, new Object[] { userId }, constraints);
      
			// No match is reported as "unable to find", which is distinct from the NamingException
			// case below.
			if (!answer.hasMore()) {

				throw new RenreviaAuthenticationException(
						"LDAP_UNABLE_TO_FIND_USER_INFO", new Object[] { userId });
			}

			// Take the first result.
			SearchResult result = (SearchResult) answer.next();

			//
			// If we are supposed to have only one entry and we have more, then
			// things are very bad.
			//
			if (answer.hasMore()) {
				// A second match fails the lookup instead of picking one entry, so an ambiguous
				// user id can never log in as the wrong entry.
				throw new RenreviaAuthenticationException(
						"LDAP_DUPLICATE_USER_FOUND", new Object[] { userId });
			}

			rc.put(__USER_SEARCH_RESULT, result);

			Attributes attrs = result.getAttributes();
			if (attrs != null) {
				Attribute attr;
				String attrName;
				Object things;

				// The loop walks the requested names, not the returned ones, so map keys use the
				// caller's spelling.
				for (int i = 0; i < attrArray.length; ++i) {

					attrName = attrArray[i];
					attr = attrs.get(attrName);

					if (attr != null) {

						// One value is stored unwrapped and several are stored as an ArrayList.
						// For example, one mail value is stored as that value, and two are stored
						// as a list of 2. Callers must handle both shapes.
						if (attr.size() == 1) {
							things = attr.get();
						}else if (attr.size() > 1) {
							// Convert the retrieved elements to a more
							// comfortable ArrayList to work with.
							ArrayList tmp = new ArrayList(attr.size());
							for (int k = 0; k < attr.size(); k++) {
								tmp.add(attr.get(k));
							}

							things = tmp;

						} else {

							things = null;
						}
						
						rc.put(attrName, things);
					}
				}
			}

		} catch (NamingException ex) {
			// Only NamingException is wrapped here; the exceptions thrown above inside the try
			// pass through unchanged.
			throw new RenreviaAuthenticationException(
					"LDAP_UNABLE_TO_FIND_USER", new Object[] { userId }, ex);
		}

		return rc;
	}


    /*
     * Given the directly assigned role names, calculate all role memberships
     * of the user and the permissions granted to those roles. Returns an array
     * holding the set of roles and the permissions, or null if no permissions
     * are configured.
     */
    protected Object[] buildUserPermissionsByRoles(final LdapContext context,
            final Set directRoles,
            final String memberOfAttribute,
            Map role2PermissionMap)
            throws RenreviaAuthenticationException {

        // Returns { Set of role names, Permissions }, or null. The mappings are refreshed first,
        // so getUserGroup2RoleMap below returns the cache that belongs to this build.
        Object[] rc;

        buildExternalRoleMappings(context, role2PermissionMap);
        // A null result also covers a null directRoles, even when permissions are configured.
        if (role2PermissionMap != null && role2PermissionMap.size() != 0 && directRoles != null) {

            //  Build up the set of all roles for this user.
            HashSet roles = new HashSet();

            //  This is the real role mapping we want to make sure we're
            // synchronizing
            //  against.
            Map roleCache = getUserGroup2RoleMap();
            // Each direct role is expanded to every role reached through the mapping and the
            // directory's membership chain.
            Iterator it = directRoles.iterator();

            String roleName;
            synchronized (roleCache) {
                while (it.hasNext()) {

                    roleName = (String) it.next();
                    accumulateRoles(context, roleCache, roleName, roles, memberOfAttribute);
                }
            }

            //  Take the set of all roles back to permissions.
            Permissions permissions = new Permissions();
            // The array holds the same set and Permissions objects, which are filled after this
            // line.
            rc = new Object[] { roles, permissions};
            Collection perms;
            Iterator permIt;
            it = roles.iterator();
            while (it.hasNext()) {
                roleName = (String) it.next();
                // Roles with no permission entry add nothing but stay in the returned role set.
                perms = (Collection) role2PermissionMap.get(roleName);
                if (perms != null) {
                    permIt = perms.iterator();
                    while (permIt.hasNext()) {
                        permissions.add((Permission) permIt.next());
                    }
                }
            }


        } else {

            //  This means that the system isn't set up for permissions in this
            // app.
            rc = null;
        }

        return rc;

    }

    /**
     * The lock only covers reading the field; accumulateRoles fills the returned map after the
     * lock is released, under the lock of the map itself.
     */
    protected Map getUserGroup2RoleMap() {

        Map rc = null;
        // using this will allow multiple thread access to role maps.

        synchronized (this) {
            rc = userGroup2RolesCache;
        }

        return rc;

    }

    /**
     * Adds to roles every role reached from roleName and records the result in roleCache under
     * roleName.
     */
    protected void accumulateRoles(final LdapContext context, final Map roleCache,
            final String roleName, final Set roles, final String memberOfAttribute)
            throws RenreviaAuthenticationException {

        // A cached entry, even an empty set, is reused without another directory lookup.
        if (roleCache.containsKey(roleName)) {

            Set tmp = (Set) roleCache.get(roleName);
            if (tmp != null) {

                roles.addAll(tmp);

            }
        } else {

            HashSet newRoles = new HashSet();
            // The entry is cached before recursing. A membership cycle such as A -> B -> A
            // therefore finds A's still-growing set and stops instead of recursing without end.
            roleCache.put(roleName, newRoles);

            // userGroup2RolesMap must already be built by buildExternalRoleMappings, or this
            // throws NullPointerException.
            Set definedRoles = (Set) userGroup2RolesMap.get(roleName);
            if (definedRoles != null) {
                newRoles.addAll(definedRoles);
            }

            //  If the role itself exists in the directory, then there might
            // also
            //  be important LDAP derivied roles that should be accumulated.
            Object o1 = null;
            try {
                // roleName is resolved as a name relative to context, for example a group DN taken
                // from the memberOf values.
                o1 = context.lookup(roleName);
            } catch (NamingException ex) {
                //  Just report and move on. Chances are this is not a user
                // object, but only a
                //  group object that doesn't have external mappings (though
                // it could).
                ex.printStackTrace();
            }

            // If the lookup failed, o1 stays null and only the configured mapping applies.
            if (o1 != null) {
                //  This thing from the directory better be pretty much
                //  a context, or we're not going to be able to do what we
                //  want to do with it.
                if (o1 instanceof LdapContext == false) {
                    throw new RenreviaAuthenticationException("LDAP_ROLE_MERGE_CLASS_MISMATCH",
                            new Object[] { o1.getClass().getName() });
                }

                LdapContext roleContext = (LdapContext) o1;
                Attributes attrs;
                Attribute parentRoleAttr;
                String parentRole;

                //  If we can't read the entry (and possible attribute), quietly
                //  pass by and act like there aren't any memberships to worry
                // about.
                try {
                    // The empty name reads the attributes of roleContext itself.
                    attrs = roleContext.getAttributes("", new String[] { memberOfAttribute});
                    if (attrs != null) {

                        parentRoleAttr = attrs.get(memberOfAttribute);
                        if (parentRoleAttr != null) {
                            for (int i = 0; i < parentRoleAttr.size(); i++) {
                                parentRole = (String) parentRoleAttr.get(i);

                                // Parent roles go into newRoles, so they are also cached under
                                // this roleName.
                                accumulateRoles(context, roleCache, parentRole, newRoles, memberOfAttribute);
                            }
                        }
                    }
                } catch (NamingException ex) {
                //If there aren't any values to read, there quite probably won't
                // be any roles to add.
                }
            }
            // The caller's set only receives the roles once this name is fully expanded.
            roles.addAll(newRoles);
        }

    }

    /**
     * Builds, under the lock, the group-to-roles map and an empty expansion cache. Both are
     * rebuilt together.
     */
    protected Map buildExternalRoleMappings(final LdapContext context, final Map role2PermissionMap)
            throws RenreviaAuthenticationException {

        synchronized (this) {

            //  If there's a reset needed on this guy first, then clear the
            // main mappings
            //  so the system gets set up properly.
            if (roleReloadInterval == 0 || (roleReloadInterval > 0 && System.currentTimeMillis() > roleReloadTime)) {

                userGroup2RolesMap = null;
            }

            //  Build the mappings if they were cleared or never built.
            if (userGroup2RolesMap == null) {

                userGroup2RolesMap = new HashMap();
                // The cache is replaced together with the map, so cached expansions never outlive
                // the mapping they were computed from.
                userGroup2RolesCache = new HashMap();

                //  If there was external role information specified for a
                // mapping, then use it to plug in the map.
                if (roleMappingDN != null) {

                    Binding roleBinding;

                    try {
                        // Each child of roleMappingDN is one role entry.
                        NamingEnumeration roleContexts = context.listBindings(roleMappingDN);

                        while (roleContexts.hasMore()) {

                            roleBinding = (Binding) roleContexts.next();
                            Object o = roleBinding.getObject();

                            String roleName = null;

                            // This thing from the directory better be pretty
                            // much
                            // a context, or we're not going to be able to do
                            // what we
                            // want to do with it.
                            if (o instanceof LdapContext) {

                                LdapContext roleContext = (LdapContext) o;

                                Attributes attrs = roleContext.getAttributes("",
                                        new String[] { roleNameAttribute, roleMappingAttribute });
                                if (attrs != null) {

                                    Attribute attr = attrs.get(roleNameAttribute);
                                    if (attr != null) {

                                        // A role entry must have exactly one name. Zero or several
                                        // values abort the whole build.
                                        if (attr.size() == 1) {

                                            // The role name for this object
                                            roleName = attr.get(0).toString();

                                            // Now start looking up the user group
                                            attr = attrs.get(roleMappingAttribute);
                                            if (attr != null) {

                                                Set roles;
                                                String tmp;
                                                for (int i = 0; i < attr.size(); i++) {
                                                    // Add the role to each group
                                                    // name.
                                                    tmp = attr.get(i).toString();
                                                    // The entries are inverted into group -> roles. For
                                                    // example, role "editor" listing groups g1 and g2
                                                    // gives g1 -> {editor} and g2 -> {editor}.
                                                    roles = (Set) userGroup2RolesMap.get(tmp);
                                                    if (roles == null) {
                                                        roles = new HashSet();
                                                        userGroup2RolesMap.put(tmp, roles);
                                                    }
                                                    roles.add(roleName);
                                                }
                                            } else {

                                                log(4, "LDAP_ROLE_MAPPING_NO_MAPPING_ATTRIBUTE", roleBinding.getName(), roleMappingAttribute);
                                            }

                                        } else {

                                            // An exception here leaves userGroup2RolesMap non-null
                                            // and holding only the entries added so far. It is not
                                            // rebuilt until the next reload condition.
                                            throw new RenreviaAuthenticationException("LDAP_ROLE_MAPPING_NAME_ERROR",
                                                    new Object[] { roleMappingDN, new Integer(attr.size())});
                                        }
                                    } else {

                                        log(4, "LDAP_ROLE_MAPPING_NO_NAME_ATTRIBUTE", roleBinding.getName(), roleNameAttribute);
                                    }

                                } else {

                                    throw new RenreviaAuthenticationException("LDAP_ROLE_MAPPING_FAILURE", new Object[] { roleName });
                                }
                            } else {

                                // roleName is still null on this path.
                                log(4, "LDAP_ROLE_TYPE_MISMATCH", roleName, roleBinding.getClassName());
                            }
                        }
                    } catch (NamingException ex) {
                        throw new RenreviaAuthenticationException("LDAP_READING_ROLE_MAPPINGS_FAILED",
                                new Object[] { roleMappingDN }, ex);
                    }
                } else if (role2PermissionMap != null) {
                    
                    //  Without external mappings each role maps to itself.
                    Iterator it = role2PermissionMap.keySet().iterator();
                    String tmp;
                    HashSet roles;
                    while( it.hasNext() ) {
                        tmp = (String) it.next();
                        roles = new HashSet();
                        roles.add(tmp);
                        userGroup2RolesMap.put(tmp, roles);
                    }

                }

                //  Log the resulting group to role mapping.
                Iterator it = userGroup2RolesMap.keySet().iterator();
                String groupName;
                Set roles;
                while (it.hasNext()) {
                    groupName = (String) it.next();
                    roles = (Set) userGroup2RolesMap.get(groupName);
                    log(4, "LDAP_USER_GROUP_TO_ROLE_MAPPING", groupName, roles);
                }

                //  Now that it has been rebuilt, set the next reload time.
                if (roleReloadInterval > 0) {

                    // The interval is counted from the end of the build, not from the previous
                    // deadline.
                    roleReloadTime = System.currentTimeMillis() + roleReloadInterval;
                }
            }
        }
        // The map is returned after the lock is released.
        return userGroup2RolesMap;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns null when the entry exists but its attributes cannot be read. Lookup failures and
     * non-context objects throw instead.
     */
    protected Attributes lookupUserInfoByUserDN(LdapContext context, String userDN, String userKeyAttribute, String userNameAttribute, String userGroupAttribute) throws RenreviaAuthenticationException {
        Attributes rc = null;

        Object o = null;
        try {
            o = context.lookup(userDN);
        } catch (NamingException ex) {
            throw new RenreviaAuthenticationException("LDAP_UNABLE_TO_FIND_USER_DN", new Object[] { userDN });
        }

        if (o != null) {
            if (o instanceof LdapContext) {

                LdapContext roleContext = (LdapContext) o;
                try {
                    rc = roleContext.getAttributes("", new String[] { userKeyAttribute, userNameAttribute, userGroupAttribute});
                } catch (NamingException ex) {
                }
            } else {
                throw new RenreviaAuthenticationException("LDAP_USER_LOOKUP_BY_DN_TYPE_MISMATCH",
                        new Object[] { o.getClass().getName() });
            }
        } else {
            throw new RenreviaAuthenticationException("LDAP_UNABLE_TO_FIND_USER_DN",
                    new Object[] { userDN });
        }
        return rc;
    }

    /**
     * Subclasses route these to their own log. The base class uses severity 4 for role-mapping
     * messages.
     */
    protected abstract void log(int severity, String resource, Object parameter);

    protected abstract void log(int severity, String resource, Object parameter1, Object parameter2);

    protected abstract void log(int severity, String resource, Object[] parameters);

}
