package com.renrevia.userdata.user;

import com.renrevia.userdata.UserDataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * InternalUserService over a folder with one file per user, named after the login (by default
 * the data folder userdata/users/_META_USER/user, where the dictionary importer also puts
 * imported users). A user file is a list of key/value pairs:
 * <pre>
 * &lt;user&gt;
 *   &lt;key&gt;login&lt;/key&gt;
 *   &lt;value&gt;jdoe&lt;/value&gt;
 *   &lt;key&gt;name&lt;/key&gt;
 *   &lt;value&gt;John Doe&lt;/value&gt;
 *   ...
 * &lt;/user&gt;
 * </pre>
 * Keys: login, name, domain, password (the salted hash), permission (once per permission key). The folder is not under version
 * control here: saveUser writes the file at once, so vcCommit has nothing left to do but check
 * that the folder is still there.
 */
public class InternalUserServiceImpl implements InternalUserService
{
	protected final File directory;

	public InternalUserServiceImpl(File directory)
	{
		this.directory = directory;
	}

	public File getDirectory()
	{
		return directory;
	}

	protected File file(String login) throws UserDataException
	{
		// Rejecting '/', '\\' and a leading '.' also rules out "..", and keeps logins apart from
		// the ".login.tmp" files of saveUser.
		File f = new File(directory, login);
		// the login becomes a file name: it must not lead out of the folder
		if (login.indexOf('/') >= 0 || login.indexOf('\\') >= 0 || login.startsWith("."))
			throw new UserDataException("INVALID_USER_LOGIN", login);
		return f;
	}

	public synchronized InternalUser getUser(String login) throws UserDataException
	{
		if (login == null)
			return null;
		File f = file(login);
		if (!f.isFile())
			return null;
		return read(f);
	}

	public synchronized Iterator getAllUsers() throws UserDataException
	{
		List rc = new ArrayList();
		// list() returns null when the folder is missing, and then the iterator is empty.
		String[] names = directory.list();
		if (names != null)
		{
			// File names are the logins, so sorting names gives the login order getAllUsers
			// promises.
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
			{
				File f = new File(directory, names[i]);
				// Dot files are skipped, which includes the temporary files of saveUser.
				if (f.isFile() && !names[i].startsWith("."))
					rc.add(read(f));
			}
		}
		return rc.iterator();
	}

	public InternalUser createUser(String login, String name, String domain) throws UserDataException
	{
		// Only checks that the login can be used as a file name; nothing is written until
		// saveUser.
		file(login);
		return new InternalUser(this, login, name, domain);
	}

	public synchronized void saveUser(InternalUser user) throws UserDataException
	{
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new UserDataException("CANNOT_CREATE_USER_DIRECTORY", directory.getAbsolutePath());
		File f = file(user.getLogin());
		// The leading dot keeps this name apart from every user file.
		File tmp = new File(directory, "." + user.getLogin() + ".tmp");
		try
		{
			// Writing to a temporary file and renaming it afterwards leaves the old file in place
			// if writing fails.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			pw.println("<user>");
			pair(pw, "login", user.getLogin());
			pair(pw, "name", user.getName());
			pair(pw, "domain", user.getUserDomain());
			pair(pw, "password", user.getPasswordHash());
			for (Iterator<String> it = user.getPermissionKeys().iterator(); it.hasNext();)
				pair(pw, "permission", it.next());
			pw.println("</user>");
			pw.close();
			// PrintWriter does not throw on I/O errors; checkError is the only way to see them.
			if (pw.checkError())
				throw new IOException("write failed: " + tmp);
			// Between this delete and the rename, no file exists for the user.
			if (f.exists() && !f.delete())
				throw new IOException("cannot replace " + f);
			if (!tmp.renameTo(f))
				throw new IOException("cannot rename " + tmp + " to " + f);
		}
		catch (IOException ex)
		{
			// The temporary file is removed on every failure.
			tmp.delete();
			throw new UserDataException(ex);
		}
	}

	public synchronized void removeUser(InternalUser user) throws UserDataException
	{
		File f = file(user.getLogin());
		// A user with no file counts as removed.
		if (f.exists() && !f.delete())
			throw new UserDataException("CANNOT_REMOVE_USER", user.getLogin());
	}

	public void vcCommit(String message) throws UserDataException
	{
		if (directory.exists() && !directory.isDirectory())
			throw new UserDataException("CANNOT_CREATE_USER_DIRECTORY", directory.getAbsolutePath());
	}

	protected InternalUser read(File f) throws UserDataException
	{
		// A file without a login key uses its file name as the login.
		String login = f.getName();
		String name = null;
		String domain = null;
		String password = null;
		List<String> permissions = new ArrayList<String>();
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
			String key = null;
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				if (n.getNodeName().equals("key"))
				{
					// A key applies to the next value element only. A key followed by another key
					// is dropped, and a value without a key is ignored.
					key = n.getTextContent().trim();
				}
				else if (n.getNodeName().equals("value") && key != null)
				{
					String value = n.getTextContent();
					if (key.equals("login"))
						login = value;
					else if (key.equals("name"))
						name = value;
					else if (key.equals("domain"))
						domain = value.length() > 0 ? value : null;
					else if (key.equals("password"))
						password = value;
					else if (key.equals("permission"))
						permissions.add(value.trim());
					// Cleared so that a second value does not reuse the same key.
					key = null;
				}
			}
		}
		catch (Exception ex)
		{
			throw new UserDataException(ex);
		}
		InternalUser user = new InternalUser(this, login, name, domain);
		user.setPasswordHash(password);
		user.setPermissionKeys(permissions);
		return user;
	}

	private static void pair(PrintWriter pw, String key, String value)
	{
		// Null fields are not written, so they read back as null; a missing name then defaults to
		// the login.
		if (value == null)
			return;
		pw.println("  <key>" + key + "</key>");
		pw.println("  <value>" + escape(value) + "</value>");
	}

	private static String escape(String s)
	{
		// "&" is replaced first so that the "&" of the entities added after it is not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
