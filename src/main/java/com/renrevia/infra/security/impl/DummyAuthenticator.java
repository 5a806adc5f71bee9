package com.renrevia.infra.security.impl;

import com.renrevia.infra.IUser;
import com.renrevia.infra.security.Field;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAuthenticator;
import com.renrevia.infra.security.IFieldNames;
import com.renrevia.infra.security.InputField;
import com.renrevia.infra.security.RenreviaAuthenticationException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Permission;
import java.security.Permissions;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An authenticator that needs no directory server: its users are listed in config (or added
 * with addUser), each with a password, a display name and roles. A login succeeds when USER_ID
 * names a known user and PASSWORD matches; the user gets the permissions of its roles.
 * <p>
 * Config (through DomainBasedAuthenticatorController with class = this class):
 * <pre>
 * &lt;authenticator&gt;
 *   &lt;class&gt;com.renrevia.infra.security.impl.DummyAuthenticator&lt;/class&gt;
 *   &lt;domain&gt;internal&lt;/domain&gt;
 *   &lt;user&gt;&lt;id&gt;admin&lt;/id&gt;&lt;password&gt;(encrypted)&lt;/password&gt;&lt;displayName&gt;..&lt;/displayName&gt;&lt;role&gt;administrator&lt;/role&gt;&lt;/user&gt;
 * &lt;/authenticator&gt;
 * </pre>
 */
public class DummyAuthenticator implements IAuthenticator, IFieldNames
{
	protected final String domain;
	protected final Field[] fields;
	/** login -> String[] {password, display name}; roles in userRoles */
	protected final Map users = Collections.synchronizedMap(new HashMap());
	protected final Map userRoles = Collections.synchronizedMap(new HashMap());

	public DummyAuthenticator(String domain, Field[] fields)
	{
		this.domain = domain;
		this.fields = fields;
	}

	/**
	 * Builds the authenticator from its config map: "domain" and a list of "user" maps with
	 * "id", "password", "displayName" and "role" (one role or a list).
	 */
	public DummyAuthenticator(Map values)
	{
		this((String) values.get("domain"), new Field[] { new InputField(FIELD_USER_ID), new InputField(FIELD_PASSWORD, true) });
		if (domain == null)
			throw new IllegalArgumentException("NO_VALUE domain");
		Object list = values.get("user");
		if (list instanceof Map)
			list = Collections.singletonList(list);
		if (list != null)
		{
			for (Iterator it = ((Collection) list).iterator(); it.hasNext();)
			{
				Map user = (Map) it.next();
				Object roles = user.get("role");
				Set roleSet = new HashSet();
				if (roles instanceof Collection)
					roleSet.addAll((Collection) roles);
				else if (roles != null)
					roleSet.add(roles.toString());
				addUser((String) user.get("id"), (String) user.get("password"), (String) user.get("displayName"), roleSet);
			}
		}
	}

	/**
	 * Adds (or replaces) a user.
	 */
	public void addUser(String userId, String password, String displayName, Set roles)
	{
		if (userId == null || password == null)
			throw new IllegalArgumentException("user without id or password");
		users.put(userId, new String[] { password, displayName != null ? displayName : userId });
		userRoles.put(userId, Collections.unmodifiableSet(new HashSet(roles)));
	}

	public IUser authenticate(FieldValue[] values, Map role2Permissions, long refreshInterval)
		throws RenreviaAuthenticationException
	{
		String userId = null;
		String password = null;
		for (int i = 0; i < values.length; i++)
		{
			if (FIELD_USER_ID.equals(values[i].getName()))
				userId = values[i].getValue();
			else if (FIELD_PASSWORD.equals(values[i].getName()))
				password = values[i].getValue();
		}
		if (userId == null || userId.length() == 0)
			throw new RenreviaAuthenticationException("NO_VALUE", new Object[] { FIELD_USER_ID });
		String[] user = (String[]) users.get(userId);
		// The same answer for an unknown user and a wrong password.
		if (user == null || password == null
			|| !MessageDigest.isEqual(user[0].getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
			throw new RenreviaAuthenticationException("USER_AUTHENTICATION_FAILED", new Object[] { domain, userId });

		Set roles = (Set) userRoles.get(userId);
		Permissions permissions = new Permissions();
		for (Iterator it = roles.iterator(); it.hasNext();)
		{
			// role -> Collection of Permission (the AAS role2PermissionMapping)
			Collection rolePermissions = role2Permissions == null ? null : (Collection) role2Permissions.get(it.next());
			if (rolePermissions != null)
			{
				for (Iterator permIt = rolePermissions.iterator(); permIt.hasNext();)
					permissions.add((Permission) permIt.next());
			}
		}
		return new RoleBasedUser(userId, domain, user[1], null, roles, permissions, System.currentTimeMillis());
	}

	public Field[] getAuthenticationFields()
	{
		Field[] rc = new Field[fields.length];
		for (int i = 0; i < fields.length; i++)
			rc[i] = (Field) fields[i].clone();
		return rc;
	}

	public String getDomain()
	{
		return domain;
	}
}
