/*
 * Adds two ActionPermission objects with the same name and different actions to a
 * java.security.Permissions collection, then checks that the collection implies each action, so
 * the second add must not hide the first.
 */
package com.renrevia.infra.security;

import static org.junit.Assert.assertTrue;

import java.security.Permissions;

import org.junit.Test;

/**
 * Action permissions held in a java.security.Permissions collection, as a user's permissions are.
 */
public class ActionPermissionTest
{
	@Test
	public void twoPermissionsOfOneNameGrantTheActionsOfBoth()
	{
		Permissions permissions = new Permissions();
		permissions.add(new ActionPermission("reports", "read"));
		permissions.add(new ActionPermission("reports", "write"));
		assertTrue("read", permissions.implies(new ActionPermission("reports", "read")));
		assertTrue("write", permissions.implies(new ActionPermission("reports", "write")));
	}
}
