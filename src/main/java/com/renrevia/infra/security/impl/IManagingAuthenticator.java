package com.renrevia.infra.security.impl;

import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAuthenticator;
import com.renrevia.infra.security.RenreviaAuthenticationException;

import java.util.List;

/**
 * An authenticator whose users can be listed and changed (the Workbench Users tool). Users are
 * PermissionBasedUser objects; permissions lists hold StandardPermission objects.
 */
public interface IManagingAuthenticator extends IAuthenticator
{
	/**
	 * @return one {login, display name} pair per user
	 */
	public String[][] listUserNames() throws RenreviaAuthenticationException;

	/**
	 * Finds the user named by the USER_ID field value, or returns null.
	 */
	public IUser getUser(FieldValue[] fields) throws RenreviaAuthenticationException;

	/**
	 * Adds a user from USER_ID, DISPLAY_NAME and PASSWORD field values.
	 */
	public IUser addUser(FieldValue[] fields, List permissionsList) throws RenreviaAuthenticationException;

	/**
	 * Changes the display name, password (when given) and permissions of a user.
	 */
	public IUser updateUser(IUser user, FieldValue[] fields, List permissionsList)
		throws RenreviaAuthenticationException;
}
