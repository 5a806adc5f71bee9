package com.renrevia.userdata.user;

import com.renrevia.userdata.UserDataException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * A user kept by the InternalUserService: login, display name, domain, password and the keys of
 * the permissions given to the user. The password is kept only as a salted SHA-256 hash
 * ("sha256:salt:hash", hex).
 */
public class InternalUser implements Cloneable
{
	private static final SecureRandom random = new SecureRandom();

	protected final InternalUserService service;
	protected final String login;
	protected String name;
	protected String domain;
	protected String passwordHash;
	protected List<String> permissionKeys = new ArrayList<String>();

	public InternalUser(InternalUserService service, String login, String name, String domain)
	{
		if (login == null || login.trim().length() == 0)
			throw new IllegalArgumentException("user without login");
		this.service = service;
		this.login = login.trim();
		this.name = name != null ? name : this.login;
		this.domain = domain;
	}

	public String getLogin()
	{
		return login;
	}

	/**
	 * The display name.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUserDomain()
	{
		return domain;
	}

	public void setPassword(String password)
	{
		// Each call draws a new 8-byte salt, so setting the same password twice gives different
		// stored strings.
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		String saltHex = hex(salt);
		// The stored form is "sha256:" + 16 hex digits of salt + ":" + 64 hex digits of hash.
		passwordHash = "sha256:" + saltHex + ":" + hash(saltHex, password);
	}

	/**
	 * True when password is the user's password.
	 */
	public boolean checkPassword(String password)
	{
		if (passwordHash == null || password == null)
			return false;
		// Any stored value that is not exactly three colon-separated parts starting with "sha256"
		// never matches.
		String[] parts = passwordHash.split(":");
		if (parts.length != 3 || !parts[0].equals("sha256"))
			return false;
		// MessageDigest.isEqual compares the whole arrays and does not stop at the first differing
		// byte.
		return MessageDigest.isEqual(parts[2].getBytes(StandardCharsets.US_ASCII),
			hash(parts[1], password).getBytes(StandardCharsets.US_ASCII));
	}

	/** The keys of the user's permissions (e.g. USERS_PERMISSION). */
	public List<String> getPermissionKeys()
	{
		// This is a copy; changes to it reach the user only through setPermissionKeys.
		return new ArrayList<String>(permissionKeys);
	}

	public void setPermissionKeys(List<String> keys)
	{
		// The list is copied, and a null list throws NullPointerException.
		permissionKeys = new ArrayList<String>(keys);
	}

	String getPasswordHash()
	{
		return passwordHash;
	}

	void setPasswordHash(String passwordHash)
	{
		this.passwordHash = passwordHash;
	}

	/**
	 * Deletes this user from its service.
	 */
	public void remove() throws UserDataException
	{
		service.removeUser(this);
	}

	/**
	 * An unsaved copy of this user.
	 */
	public InternalUser copy()
	{
		try
		{
			InternalUser rc = (InternalUser) super.clone();
			// The clone shares every other field; the list is copied so the two users do not share
			// permissions.
			rc.permissionKeys = new ArrayList<String>(permissionKeys);
			return rc;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new InternalError(ex.toString());
		}
	}

	public String toString()
	{
		return (domain != null ? domain + "\\" : "") + login + " (" + name + ")";
	}

	private static String hash(String saltHex, String password)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The salt is hashed as its hex text, the form kept in the stored string, so
			// checkPassword can hash again from that text.
			md.update(saltHex.getBytes(StandardCharsets.US_ASCII));
			return hex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new InternalError(ex.toString());
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// Two lowercase hex digits per byte, high nibble first. Masking after the shift drops
			// sign extension: byte -1 gives "ff".
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
