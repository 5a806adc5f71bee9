package com.renrevia.infra.security.impl;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.Field;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAuthenticator;
import com.renrevia.infra.security.IFieldNames;
import com.renrevia.infra.security.InputField;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.infra.security.RenreviaPermission;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.user.InternalUser;
import com.renrevia.userdata.user.InternalUserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Permission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An authenticator that needs no directory server: its users are listed in config (or added
 * with addUser), each with a password, a display name and roles. A login succeeds when USER_ID
 * names a known user and PASSWORD matches; the user gets the permissions of its roles.
 * <p>
 * It also manages users (IManagingAuthenticator, the Workbench Users tool): users added or
 * changed that way are kept by the internal user service (service internalUserService) with
 * their own permissions, and can log in too. Users listed in config are changed in config.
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
public class DummyAuthenticator implements IManagingAuthenticator, IFieldNames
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
		// The login form is always USER_ID followed by PASSWORD.
		this((String) values.get("domain"), new Field[] { new InputField(FIELD_USER_ID), new InputField(FIELD_PASSWORD, true) });
		// The fields are already set by this(...) when a missing domain is reported.
		if (domain == null)
			throw new IllegalArgumentException("NO_VALUE domain");
		Object list = values.get("user");
		// A single user entry arrives as a Map and several arrive as a collection; both cases end
		// up as a list.
		if (list instanceof Map)
			list = Collections.singletonList(list);
		if (list != null)
		{
			for (Iterator it = ((Collection) list).iterator(); it.hasNext();)
			{
				Map user = (Map) it.next();
				Object roles = user.get("role");
				Set roleSet = new HashSet();
				// role may be one value or a list. A user without roles can log in but gets no
				// permissions.
				if (roles instanceof Collection)
					roleSet.addAll((Collection) roles);
				else if (roles != null)
					roleSet.add(roles.toString());
				// An entry without id or password stops construction with
				// IllegalArgumentException. A later entry with the same id replaces the earlier
				// one.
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
		// The display name defaults to the login.
		users.put(userId, new String[] { password, displayName != null ? displayName : userId });
		// The roles are copied, so later changes to the caller's set have no effect. roles must
		// not be null.
		userRoles.put(userId, Collections.unmodifiableSet(new HashSet(roles)));
	}

	public IUser authenticate(FieldValue[] values, Map role2Permissions, long refreshInterval)
		throws RenreviaAuthenticationException
	{
		String userId = null;
		String password = null;
		// When a field name repeats, the last value wins.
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
		// Internal users are only tried when the login is not configured, so a configured user
		// hides an internal user with the same login.
		if (user == null)
		{
			InternalUser internal = internalUser(userId);
			// A wrong password for an internal user falls through to the same failure as an
			// unknown user.
			if (internal != null && internal.checkPassword(password))
				return permissionBasedUser(internal);
		}
		// The same answer for an unknown user and a wrong password.
		if (user == null || password == null
			|| !MessageDigest.isEqual(user[0].getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
			throw new RenreviaAuthenticationException("USER_AUTHENTICATION_FAILED", new Object[] { domain, userId });

		// Never null here, because addUser stored a set for every user in users.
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

	/** The internal user service, or null when the application has none. */
	protected InternalUserService internalUsers()
	{
		try
		{
			// Any failure to reach the service is taken as having none, which turns internal users
			// off instead of failing the call.
			return ArchExecution.context().internalUserService();
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/** The internal user of this domain with this login, or null. */
	protected InternalUser internalUser(String userId) throws RenreviaAuthenticationException
	{
		InternalUserService service = internalUsers();
		if (service == null || userId == null)
			return null;
		try
		{
			InternalUser rc = service.getUser(userId);
			// An internal user of another domain is hidden. One with no domain counts for every
			// domain.
			if (rc != null && rc.getUserDomain() != null && !rc.getUserDomain().equals(domain))
				rc = null;
			return rc;
		}
		catch (UserDataException ex)
		{
			throw new RenreviaAuthenticationException("USER_LOOKUP_FAILED", new Object[] { domain, userId }, ex);
		}
	}

	protected static Permission permission(String key)
	{
		Permission rc = null;
		try
		{
			// An exception or a null result falls back to a StandardPermission for the key.
			rc = ArchExecution.context().getPermission(key);
		}
		catch (RuntimeException ex)
		{
			// no security service: the plain permission of that key
		}
		return rc != null ? rc : new StandardPermission(key);
	}

	protected PermissionBasedUser permissionBasedUser(InternalUser internal)
	{
		Permissions permissions = new Permissions();
		for (Iterator it = internal.getPermissionKeys().iterator(); it.hasNext();)
			permissions.add(permission((String) it.next()));
		return new PermissionBasedUser(internal.getLogin(), domain, internal.getName(), null, permissions,
			System.currentTimeMillis());
	}

	/** Keys of a list of permissions (RenreviaPermission, other Permission or String). */
	protected static List<String> keys(List permissionsList)
	{
		List<String> rc = new ArrayList<String>();
		if (permissionsList != null)
		{
			for (Iterator it = permissionsList.iterator(); it.hasNext();)
			{
				Object o = it.next();
				// RenreviaPermission is tested before Permission so its key is used, not getName.
				if (o instanceof RenreviaPermission)
					rc.add(((RenreviaPermission) o).getKey());
				else if (o instanceof Permission)
					rc.add(((Permission) o).getName());
				else if (o != null)
					rc.add(o.toString());
			}
		}
		return rc;
	}

	protected static String value(FieldValue[] fields, String name)
	{
		// A null fields array gives null. The first match wins, unlike authenticate, where the
		// last one does.
		for (int i = 0; fields != null && i < fields.length; i++)
		{
			if (name.equals(fields[i].getName()))
				return fields[i].getValue();
		}
		return null;
	}

	public String[][] listUserNames() throws RenreviaAuthenticationException
	{
		// The TreeMap sorts the rows by login.
		Map<String, String> names = new TreeMap<String, String>();
		InternalUserService service = internalUsers();
		if (service != null)
		{
			try
			{
				for (Iterator it = service.getAllUsers(); it.hasNext();)
				{
					InternalUser u = (InternalUser) it.next();
					if (u.getUserDomain() == null || u.getUserDomain().equals(domain))
						names.put(u.getLogin(), u.getName());
				}
			}
			catch (UserDataException ex)
			{
				throw new RenreviaAuthenticationException(ex);
			}
		}
		// Iterating a synchronized map needs its lock. Configured users are added last, so their
		// display name wins when a login appears twice.
		synchronized (users)
		{
			for (Iterator it = users.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				names.put((String) e.getKey(), ((String[]) e.getValue())[1]);
			}
		}
		String[][] rc = new String[names.size()][];
		int i = 0;
		for (Iterator<Map.Entry<String, String>> it = names.entrySet().iterator(); it.hasNext(); i++)
		{
			Map.Entry<String, String> e = it.next();
			rc[i] = new String[] { e.getKey(), e.getValue() };
		}
		return rc;
	}

	/**
	 * The user named by USER_ID as a PermissionBasedUser (a configured user with the permissions
	 * of its roles), or null.
	 */
	public IUser getUser(FieldValue[] fields) throws RenreviaAuthenticationException
	{
		String userId = value(fields, FIELD_USER_ID);
		String[] user = userId == null ? null : (String[]) users.get(userId);
		if (user != null)
		{
			Map role2Permissions = null;
			try
			{
				// Without a security service, configured users get no permissions here.
				// authenticate instead uses the map its caller passes in.
				role2Permissions = ArchExecution.context().aas().getRole2PermissionsMap();
			}
			catch (RuntimeException ex)
			{
				// no security service: no permissions
			}
			Permissions permissions = new Permissions();
			for (Iterator it = ((Set) userRoles.get(userId)).iterator(); it.hasNext();)
			{
				Collection rolePermissions = role2Permissions == null ? null : (Collection) role2Permissions.get(it.next());
				if (rolePermissions != null)
				{
					for (Iterator permIt = rolePermissions.iterator(); permIt.hasNext();)
						permissions.add((Permission) permIt.next());
				}
			}
			return new PermissionBasedUser(userId, domain, user[1], null, permissions, System.currentTimeMillis());
		}
		// A null userId gives null through internalUser.
		InternalUser internal = internalUser(userId);
		return internal == null ? null : permissionBasedUser(internal);
	}

	public IUser addUser(FieldValue[] fields, List permissionsList) throws RenreviaAuthenticationException
	{
		String userId = value(fields, FIELD_USER_ID);
		String password = value(fields, FIELD_PASSWORD);
		// A missing or blank id and an empty password are both rejected.
		if (userId == null || userId.trim().length() == 0)
			throw new RenreviaAuthenticationException("NO_VALUE", new Object[] { FIELD_USER_ID });
		if (password == null || password.length() == 0)
			throw new RenreviaAuthenticationException("NO_VALUE", new Object[] { FIELD_PASSWORD });
		// The login must not belong to a configured user or to an internal user of this domain.
		if (users.containsKey(userId) || internalUser(userId) != null)
			throw new RenreviaAuthenticationException("USER_ALREADY_EXISTS", new Object[] { domain, userId });
		InternalUserService service = internalUsers();
		// New users are always internal users; configured users cannot be added this way.
		if (service == null)
			throw new RenreviaAuthenticationException("NO_INTERNAL_USER_SERVICE", new Object[] { domain, userId });
		try
		{
			InternalUser internal = service.createUser(userId.trim(), value(fields, FIELD_DISPLAY_NAME), domain);
			internal.setPassword(password);
			internal.setPermissionKeys(keys(permissionsList));
			service.saveUser(internal);
			return permissionBasedUser(internal);
		}
		catch (UserDataException ex)
		{
			throw new RenreviaAuthenticationException("USER_UPDATE_FAILED", new Object[] { domain, userId }, ex);
		}
	}

	/**
	 * Changes the display name (DISPLAY_NAME), the password (a non-empty PASSWORD) and, when a
	 * list is given, the permissions of a user kept by the internal user service.
	 */
	public IUser updateUser(IUser user, FieldValue[] fields, List permissionsList)
		throws RenreviaAuthenticationException
	{
		String userId = user.getUserId();
		// Configured users are read-only here.
		if (users.containsKey(userId))
			throw new RenreviaAuthenticationException("USER_READ_ONLY", new Object[] { domain, userId });
		InternalUser internal = internalUser(userId);
		if (internal == null)
			throw new RenreviaAuthenticationException("USER_AUTHENTICATION_FAILED", new Object[] { domain, userId });
		String name = value(fields, FIELD_DISPLAY_NAME);
		// Only a null name leaves the name as it was; an empty one is stored. An empty password
		// keeps the old one. A null list keeps the permissions, while an empty list clears them.
		if (name != null)
			internal.setName(name);
		String password = value(fields, FIELD_PASSWORD);
		if (password != null && password.length() > 0)
			internal.setPassword(password);
		if (permissionsList != null)
			internal.setPermissionKeys(keys(permissionsList));
		try
		{
			internalUsers().saveUser(internal);
		}
		catch (UserDataException ex)
		{
			throw new RenreviaAuthenticationException("USER_UPDATE_FAILED", new Object[] { domain, userId }, ex);
		}
		return permissionBasedUser(internal);
	}

	public Field[] getAuthenticationFields()
	{
		Field[] rc = new Field[fields.length];
		// Each call returns clones, so callers can fill in values without changing this
		// authenticator's fields.
		for (int i = 0; i < fields.length; i++)
			rc[i] = (Field) fields[i].clone();
		return rc;
	}

	public String getDomain()
	{
		return domain;
	}
}
