package com.renrevia.userdata.user;

import com.renrevia.userdata.UserDataException;

import java.util.Iterator;

/**
 * The users kept by the product itself (the Workbench Users tool, imported users), as opposed to
 * users of an external directory. Located as service "internalUserService".
 */
public interface InternalUserService
{
	/**
	 * @return the user with this login, or null
	 */
	public InternalUser getUser(String login) throws UserDataException;

	/**
	 * @return an Iterator over all users (InternalUser), sorted by login
	 */
	public Iterator getAllUsers() throws UserDataException;

	/**
	 * Creates a user (not saved yet).
	 */
	public InternalUser createUser(String login, String name, String domain) throws UserDataException;

	/**
	 * Stores the user, replacing a stored user of the same login.
	 */
	public void saveUser(InternalUser user) throws UserDataException;

	/**
	 * Deletes the stored user.
	 */
	public void removeUser(InternalUser user) throws UserDataException;

	/**
	 * Makes the saved changes final, with a message saying what changed.
	 */
	public void vcCommit(String message) throws UserDataException;
}
