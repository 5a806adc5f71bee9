/*
 * Adds and changes users through the internal domain's authenticator, which the AAS hands out as
 * an IManagingAuthenticator, then logs them in through the AAS with USER_ID and PASSWORD. All
 * tests share one login name. The @After step deletes that user through the internal user service
 * after each test, so every test starts without it. Configured users such as admin can be read
 * through the same authenticator, but they can be neither updated nor added a second time.
 */
package com.renrevia.infra.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.userdata.user.InternalUser;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users managed through the AAS's authenticator (the Workbench Users tool): kept by the
 * internal user service, they log in with their own password and permissions.
 */
public class InternalUsersTest
{
	private static final String LOGIN = "test-internal-user";

	@BeforeClass
	public static void useExampleInstallation() throws Exception
	{
		ExampleInstallation.use();
	}

	@After
	public void removeUser() throws Exception
	{
		// getUser gives null when the test stored no such user, and removal runs only for a stored
		// one.
		InternalUser user = ArchExecution.context().internalUserService().getUser(LOGIN);
		if (user != null)
			user.remove();
	}

	private static IManagingAuthenticator authenticator()
	{
		// The cast holds only while the internal domain's authenticator implements
		// IManagingAuthenticator. Otherwise every test fails with a ClassCastException.
		return (IManagingAuthenticator) ArchExecution.context().aas().getAuthenticator("internal");
	}

	private static IUser login(String password) throws Exception
	{
		return ArchExecution.context().aas().login(
			new FieldValue[] { new FieldValue("USER_ID", LOGIN), new FieldValue("PASSWORD", password) });
	}

	@Test
	public void addedUserLogsInWithItsPermissions() throws Exception
	{
		authenticator().addUser(new FieldValue[] { new FieldValue("USER_ID", LOGIN),
			new FieldValue("DISPLAY_NAME", "Test User"), new FieldValue("PASSWORD", "pw-1") },
			Collections.singletonList(new StandardPermission("TOP_LAYERS_PERMISSION")));
		IUser user = login("pw-1");
		assertEquals(LOGIN, user.getUserId());
		assertTrue(ArchExecution.context().aas().hasAccess(user, "TOP_LAYERS_PERMISSION"));
		assertFalse(ArchExecution.context().aas().hasAccess(user, "ADMIN_TOOL_PERMISSION"));
		// listUserNames gives a login and display name pair for each user. deepToString renders
		// the array as text so the pair can be matched, as in [test-internal-user, Test User].
		assertTrue(Arrays.deepToString(authenticator().listUserNames()).contains("[" + LOGIN + ", Test User]"));
	}

	@Test
	public void changedPasswordReplacesTheOldOne() throws Exception
	{
		// Null permissions are passed because this test checks only which password logs in, not
		// access.
		IUser user = authenticator().addUser(new FieldValue[] { new FieldValue("USER_ID", LOGIN),
			new FieldValue("PASSWORD", "pw-1") }, null);
		authenticator().updateUser(user, new FieldValue[] { new FieldValue("PASSWORD", "pw-2") }, null);
		assertNotNull(login("pw-2"));
		try
		{
			login("pw-1");
			fail("old password accepted");
		}
		catch (RenreviaAuthenticationException ex)
		{
			// expected
		}
	}

	@Test
	public void configuredUsersAreReadOnlyAndNotAddedTwice() throws Exception
	{
		IUser admin = authenticator().getUser(new FieldValue[] { new FieldValue("USER_ID", "admin") });
		assertEquals("Administrator", admin.getDisplayName());
		try
		{
			authenticator().updateUser(admin, new FieldValue[] { new FieldValue("PASSWORD", "x") }, null);
			fail("configured user changed");
		}
		catch (RenreviaAuthenticationException ex)
		{
			// expected
		}
		try
		{
			authenticator().addUser(new FieldValue[] { new FieldValue("USER_ID", "admin"), new FieldValue("PASSWORD", "x") },
				null);
			fail("user added twice");
		}
		catch (RenreviaAuthenticationException ex)
		{
			// expected
		}
		// This method never adds the test login and @After removed any earlier one, so the
		// authenticator must answer null for this unknown user.
		assertNull(authenticator().getUser(new FieldValue[] { new FieldValue("USER_ID", LOGIN) }));
	}
}
