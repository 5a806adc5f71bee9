/*
 * Extends the role-based user with the directory DN it was resolved from and an email address. The
 * shorter constructor passes a null Subject to the full one.
 */
package com.renrevia.infra.security.impl.ldap;

import com.renrevia.infra.security.impl.RoleBasedUser;

import java.security.Permissions;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * <code>LDAPUser</code> is a role based user that also keeps its full DN.
 *
 */
public
class LDAPUser
	extends RoleBasedUser
{
	private static final long serialVersionUID = 8100L;

	/**
	 * Holds one of three values: the configured DN attribute's value, the search result's name in
	 * namespace, or the DN that was given to delegate.
	 */
	protected String fullDN;

	static
	{
		new String("$Id: LDAPUser.java 42649 2012-06-18 16:26:55Z builder@build.example $");
	}

	public
	LDAPUser(
		String userId,
		String domain,
		String displayName,
		String emailAddress,
		String fullDN,
		Principal principal,
		Set roles,
		Permissions permissions,
		long timestamp,
		Subject subject
	)
	{
		super(userId, domain, displayName, principal, roles, permissions, timestamp, subject);
		this.fullDN = fullDN;
		// emailAddress is an inherited field, set here after the superclass constructor has run.
		// It may be null.
		this.emailAddress = emailAddress;
	}

	public
	LDAPUser(
		String userId,
		String domain,
		String displayName,
		String emailAddress,
		String fullDN,
		Principal principal,
		Set roles,
		Permissions permissions,
		long timestamp
	)
	{
		this(userId, domain, displayName, emailAddress, fullDN, principal, roles, permissions, timestamp, null);
	}

	public
	String getFullDN()
	{
		return fullDN;
	}
}
