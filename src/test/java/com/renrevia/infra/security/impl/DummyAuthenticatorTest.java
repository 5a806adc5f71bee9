/*
 * Builds a DummyAuthenticator directly from a map shaped like its config, holding one domain and
 * one user with an id, password, display name and role list. Each test calls authenticate with
 * field values and a role-to-permissions map. The tests check that the user gets the permissions
 * of its own roles and no others, and that a password differing only in case, a null password and
 * an unknown id are each refused. They also check that the declared login fields are USER_ID and
 * then PASSWORD.
 */
package com.renrevia.infra.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.infra.security.StandardPermission;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DummyAuthenticatorTest
{
	/** a refused login creates an exception, and exceptions boot the instance */
	@BeforeClass
	public static void useExampleInstallation() throws Exception
	{
		ExampleInstallation.use();
	}

	/**
	 * Each call builds a new authenticator, so no test sees state left behind by another.
	 */
	private static DummyAuthenticator authenticator()
	{
		Map user = new HashMap();
		user.put("id", "jdoe");
		user.put("password", "secret");
		user.put("displayName", "John Doe");
		user.put("role", Arrays.asList(new String[] { "editor" }));
		Map values = new HashMap();
		values.put("domain", "internal");
		values.put("user", Collections.singletonList(user));
		return new DummyAuthenticator(values);
	}

	private static FieldValue[] fields(String user, String password)
	{
		return new FieldValue[] { new FieldValue("USER_ID", user), new FieldValue("PASSWORD", password) };
	}

	@Test
	public void userGetsThePermissionsOfItsRoles() throws Exception
	{
		Permission edit = new StandardPermission("EDIT");
		Map role2Permissions = new HashMap();
		role2Permissions.put("editor", Collections.singletonList(edit));
		role2Permissions.put("admin", Collections.singletonList(new StandardPermission("ADMIN")));
		IUser user = authenticator().authenticate(fields("jdoe", "secret"), role2Permissions, 0);
		assertEquals("jdoe", user.getUserId());
		assertEquals("John Doe", user.getDisplayName());
		assertTrue(user.hasAccess(edit));
		// ADMIN is mapped only to role admin, which jdoe does not have, so jdoe must not hold it.
		assertTrue(!user.hasAccess(new StandardPermission("ADMIN")));
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefused()
	{
		// The first try differs from the stored password only by case, so a case-insensitive
		// comparison would let it through and fail the test.
		String[][] tries = { { "jdoe", "Secret" }, { "jdoe", null }, { "john", "secret" } };
		for (int i = 0; i < tries.length; i++)
		{
			try
			{
				authenticator().authenticate(fields(tries[i][0], tries[i][1]), new HashMap(), 0);
				fail("accepted " + tries[i][0] + "/" + tries[i][1]);
			}
			catch (RenreviaAuthenticationException ex)
			{
				// expected
			}
		}
	}

	@Test
	public void loginFieldsAreUserIdAndSecurePassword() throws Exception
	{
		// authenticator() is called twice here, building a new instance each time. What is
		// compared is the order of the returned field names.
		List names = Arrays.asList(new String[] { authenticator().getAuthenticationFields()[0].getName(),
			authenticator().getAuthenticationFields()[1].getName() });
		assertEquals(Arrays.asList(new String[] { "USER_ID", "PASSWORD" }), names);
	}
}
