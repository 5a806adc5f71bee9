package com.renrevia.preference.provider;

import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionException;
import com.renrevia.util.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FileBackedSessionProvider extends SessionProvider
{
	private static final long	serialVersionUID	= 8100L;
	protected String			baseDir				= "./";
	private static final String	type				= "File Backed Session Preference Provider";

	protected FileBackedSessionProvider()
	{
		super();
		// Each instance gets its own subdirectory named by its hash code in hex, e.g. hash 0x1a2b
		// gives "./1a2b/". The map constructor skips this, so its instances write straight into
		// "./".
		baseDir += Integer.toHexString(hashCode()) + "/";
		new File(baseDir).mkdirs();
	}

	public FileBackedSessionProvider(Map configValue)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.renrevia.preference.AbstractProvider#getType()
	 */
	@Override
    public String getType()
	{
		return type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renrevia.preference.provider.SessionProvider#retrieveSession(java.io.Serializable)
	 */
	@Override
    protected Session retrieveSession(Serializable key)
	{
		// The parent lookup comes first; the file is read only when the parent returns null.
		Session rc = super.retrieveSession(key);
		if (rc == null)
		{
			File f = null;
			try
			{
				f = encodeFile(key);
				// an already existing file holds a previously written session
				boolean flag = f.createNewFile();
				// createNewFile returns false only when the file already existed, so only then is
				// there content to decode. A file that did not exist is created empty, and null is
				// returned.
				if (!flag)
				{
					rc = decode(f);
				}
			} catch (Exception ex)
			{
				// TODO: come up with appropriate handling
				ex.printStackTrace();
			}
		}
		return rc;
	}

	protected File encodeFile(Serializable key) throws IOException
	{
		// TODO: this is the place to secure up the file system if necessary
		String fileName = FileUtils.ensureLeafName(key.toString());
		// The key is reduced to a leaf name and URL-encoded, so the file stays inside baseDir and
		// holds only ASCII characters.
		return new File(baseDir + URLEncoder.encode(fileName, "US-ASCII") + ".bin");
	}

	/**
	 * The read order must match encode's write order. The caller must hold the session store lock,
	 * because nothing here guards concurrent file access.
	 */
	protected Session decode(File f) throws IOException, SessionException,
	        ClassNotFoundException
	{
		// NOTE: assume that we have Session Store lock !!!
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(
		        new FileInputStream(f)));
		// The file is read as the whole Session object, matching encode's single write.
		Session s = (Session) ois.readObject();
		ois.close();
		return s;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renrevia.preference.provider.SessionProvider#rundown()
	 */
	@Override
    public void rundown()
	{
		Session s = getSession();
		// Without an initialized session that has an id, there is no file name to write to, so
		// nothing is saved.
		if (s == null || !s.isInitialized() || s.getSessionId() == null)
		{
			System.err.println("no session " + s);
			return;
		}
		File f = null;
		try
		{
			f = encodeFile(s.getSessionId());
			encode(f, s);
			// The in-memory session is cleared only after encode returns; if writing throws, the
			// session data stays in memory.
			s.clear();
		} catch (Exception ex)
		{
			// TODO: come up with appropriate handling
			ex.printStackTrace();
		}
	}

	/**
	 * The caller must hold the session store lock. An existing file for the same session is
	 * overwritten.
	 */
	protected void encode(File f, Session s) throws IOException, SessionException
	{
		// NOTE: assume that we have Session Store lock !!!
		System.out.println("writing session to " + f.toString());
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(
		        new FileOutputStream(f)));
		oos.writeObject(s);
		System.out.println("writing done");
		oos.close();
	}
}
