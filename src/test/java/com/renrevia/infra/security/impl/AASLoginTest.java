/*
 * Boots the example installation once and logs in through the AAS of the architecture execution
 * context, passing USER_ID and PASSWORD field values. It checks the returned user's id, domain and
 * display name, and which permissions hasAccess grants for each role. It also checks that a wrong
 * password or an unknown user raises RenreviaAuthenticationException.
 */
package com.renrevia.infra.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAAS;
import com.renrevia.infra.security.RenreviaAuthenticationException;

import java.security.Permissions;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in through the AAS (service securityService) with the users of the example
 * installation's config.
 */
public class AASLoginTest
{
	@BeforeClass
	public static void useExampleInstallation() throws Exception
	{
		ExampleInstallation.use();
	}

	private static IUser login(String user, String password) throws Exception
	{
		IAAS aas = ArchExecution.context().aas();
		// The AAS takes the login as an array of named field values, not as two separate
		// arguments.
		return aas.login(new FieldValue[] { new FieldValue("USER_ID", user), new FieldValue("PASSWORD", password) });
	}

	@Test
	public void configuredUserLogsIn() throws Exception
	{
		IUser user = login("admin", "admin123");
		assertEquals("admin", user.getUserId());
		assertEquals("internal", user.getDomain());
		assertEquals("Administrator", user.getDisplayName());
		// role administrator has the admin tool permission (data.xml)
		assertTrue(ArchExecution.context().aas().hasAccess(user, "ADMIN_TOOL_PERMISSION"));
	}

	@Test
	public void userRoleGetsOnlyItsPermissions() throws Exception
	{
		IUser user = login("user", "user123");
		assertTrue(ArchExecution.context().aas().hasAccess(user, "TOP_LAYERS_PERMISSION"));
		assertFalse(ArchExecution.context().aas().hasAccess(user, "ADMIN_TOOL_PERMISSION"));
	}

	@Test
	public void usersPermissionNeedsAManagingAuthenticator() throws Exception
	{
		// a user of a domain without a managing authenticator may not manage users, even with the
		// permission
		IAAS aas = ArchExecution.context().aas();
		Permissions permissions = new Permissions();
		permissions.add(aas.getPermission("USERS_PERMISSION"));
		// The hand-built user has domain directory, no roles, and USERS_PERMISSION in its own
		// permission set. The false from hasAccess therefore comes from the domain, not from a
		// missing permission. The admin of domain internal, checked next, gets true for the same
		// permission.
		IUser user = new RoleBasedUser("ldapuser", "directory", "LDAP User", null, new HashSet(), permissions, 0L);
		assertFalse(aas.hasAccess(user, "USERS_PERMISSION"));
		assertTrue(aas.hasAccess(login("admin", "admin123"), "USERS_PERMISSION"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		try
		{
			login("admin", "admin124");
			fail("login with a wrong password accepted");
		}
		catch (RenreviaAuthenticationException ex)
		{
			// A refused login carries a non-empty array of login fields with it, and the test
			// requires that.
			assertTrue(ex.getLoginFields() != null && ex.getLoginFields().length > 0);
		}
	}

	@Test
	public void unknownUserIsRefused() throws Exception
	{
		try
		{
			// The password is the one admin uses, so this refusal depends on the user id alone.
			login("nobody", "admin123");
			fail("login of an unknown user accepted");
		}
		catch (RenreviaAuthenticationException ex)
		{
			// expected
		}
	}
}
