package com.renrevia.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * File and stream helpers.
 */
public class FileUtils
{

	/** The working directory of the process. */
	public static final File CURRENT_DIRECTORY = new File(".");

	private static final int BUFFER_SIZE = 8192;

	private FileUtils()
	{
	}

	/**
	 * @return the path with forward slashes as separators.
	 */
	public static String normalizePath(String path)
	{
		// Only backslashes change: "C:\a\b" gives "C:/a/b".
		return (path == null) ? null : path.replace('\\', '/');
	}

	/**
	 * @return the absolute path of the file with forward slashes as separators.
	 */
	public static String normalizePath(File file)
	{
		return (file == null) ? null : normalizePath(file.getAbsolutePath());
	}

	/**
	 * @return true if the path is absolute here or names a Windows drive or share.
	 */
	public static boolean isAbsolutePath(String path)
	{
		if (path == null || path.length() == 0)
		{
			return false;
		}
		// A leading '/' or '\' counts as absolute even where File.isAbsolute() says otherwise.
		if (new File(path).isAbsolute() || path.charAt(0) == '/' || path.charAt(0) == '\\')
		{
			return true;
		}
		// "C:/x" and "c:\x" count on every platform; "C:x" and "C:" do not.
		return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
			&& (path.charAt(2) == '/' || path.charAt(2) == '\\');
	}

	/**
	 * @return the absolute form of the path (relative paths are taken from the working
	 *         directory); null stays null.
	 */
	public static String ensureFullPath(String path)
	{
		if (path == null)
		{
			return null;
		}
		return isAbsolutePath(path) ? path : new File(path).getAbsolutePath();
	}

	/**
	 * @return the name made usable as the name of a single file: path separators and the
	 *         characters not allowed in file names are replaced by '_'.
	 */
	public static String ensureLeafName(String name)
	{
		if (name == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<'
				|| c == '>' || c == '|' || c < ' ')
			{
				// Control characters too: "a/b:c" gives "a_b_c".
				c = '_';
			}
			sb.append(c);
		}
		String rc = sb.toString();
		if (rc.equals(".") || rc.equals(".."))
		{
			// "." and ".." would name the directory itself or its parent: ".." gives "__"; "..."
			// is kept.
			rc = rc.replace('.', '_');
		}
		return rc;
	}

	/**
	 * Creates the directory and its parents if they do not exist.
	 * 
	 * @throws IOException if it cannot be created or a file of that name is in the way.
	 */
	public static void ensureDirectory(File dir) throws IOException
	{
		if (dir == null || dir.isDirectory())
		{
			return;
		}
		// mkdirs() also fails when another thread has just made the directory, hence the second
		// test.
		if (!dir.mkdirs() && !dir.isDirectory())
		{
			throw new IOException("cannot create directory " + dir.getAbsolutePath());
		}
	}

	/**
	 * Opens a random access file; in a writing mode the parent directory is created first.
	 */
	public static RandomAccessFile getRandomAccessFile(File file, String mode)
		throws FileNotFoundException
	{
		if (mode.indexOf('w') >= 0 && file.getParentFile() != null)
		{
			// The result is not checked; a parent that cannot be made shows as
			// FileNotFoundException below.
			file.getParentFile().mkdirs();
		}
		return new RandomAccessFile(file, mode);
	}

	/**
	 * Lists the files under dir (not the directories). The filter, if not null, is asked about
	 * both: a directory it rejects is not entered, a file it rejects is not listed.
	 * 
	 * @return a list of File, in the order of a depth-first walk.
	 */
	public static List listFilesRecursively(File dir, FileFilter filter)
	{
		List rc = new ArrayList();
		listFilesRecursively(dir, filter, rc);
		return rc;
	}

	/**
	 * Same as listFilesRecursively(File, FileFilter), with a filter of names (asked with the
	 * directory holding the entry).
	 */
	public static List listFilesRecursively(File dir, final FilenameFilter filter)
	{
		return listFilesRecursively(dir, (filter == null) ? null : new FileFilter()
		{
			public boolean accept(File f)
			{
				return filter.accept(f.getParentFile(), f.getName());
			}
		});
	}

	private static void listFilesRecursively(File dir, FileFilter filter, List rc)
	{
		File[] files = dir.listFiles();
		// null when dir is not a directory or cannot be read; nothing is added then.
		if (files == null)
		{
			return;
		}
		// Sorted with File.compareTo, so the order does not follow the file system's listing.
		java.util.Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];
			if (filter != null && !filter.accept(f))
			{
				continue;
			}
			if (f.isDirectory())
			{
				listFilesRecursively(f, filter, rc);
			}
			else
			{
				rc.add(f);
			}
		}
	}

	/**
	 * Copies the rest of the input to the output; neither is closed.
	 * 
	 * @return the number of bytes copied.
	 */
	public static long copyStream(InputStream in, OutputStream out) throws IOException
	{
		return copyStream(in, out, BUFFER_SIZE);
	}

	public static long copyStream(InputStream in, OutputStream out, int bufferSize)
		throws IOException
	{
		// At least one byte, so a size of 0 or less still copies.
		byte[] buf = new byte[Math.max(bufferSize, 1)];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1)
		{
			out.write(buf, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}

	/**
	 * Writes the rest of the stream into the file (creating its directory); the stream is not
	 * closed.
	 */
	public static long copyStreamToFile(InputStream in, File file) throws IOException
	{
		if (file.getParentFile() != null)
		{
			ensureDirectory(file.getParentFile());
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			return copyStream(in, out);
		}
		finally
		{
			// Closed even on failure; a failed copy leaves what was written so far.
			out.close();
		}
	}

	/**
	 * Copies the file, keeping its modification time.
	 */
	public static void copyFile(File from, File to) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(from));
		try
		{
			copyStreamToFile(in, to);
		}
		finally
		{
			in.close();
		}
		// Set after the streams are closed, as writing would change it; its result is not checked.
		to.setLastModified(from.lastModified());
	}

	/**
	 * Copies the directory and everything under it into to (created if needed).
	 */
	public static void copyDirectory(File from, File to) throws IOException
	{
		ensureDirectory(to);
		File[] files = from.listFiles();
		if (files == null)
		{
			throw new IOException("cannot list directory " + from.getAbsolutePath());
		}
		for (int i = 0; i < files.length; i++)
		{
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory())
			{
				copyDirectory(files[i], target);
			}
			else
			{
				copyFile(files[i], target);
			}
		}
	}

	/**
	 * @return the content of the file read as UTF-8.
	 */
	public static String readFileIntoString(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			// Only a starting size for the buffer; bytes that do not form UTF-8 are replaced, not
			// rejected.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.min(file.length(), Integer.MAX_VALUE - 8));
			copyStream(in, out);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the object that writeObject stored in the file.
	 */
	public static Object readObject(File file) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Serializes the object into the file. It is written to a temporary file first and then
	 * renamed, so a failed write leaves the former file in place.
	 */
	public static void writeObject(Object o, File file) throws IOException
	{
		if (file.getAbsoluteFile().getParentFile() != null)
		{
			ensureDirectory(file.getAbsoluteFile().getParentFile());
		}
		// Next to the target, so the rename stays within one directory.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try
		{
			// If writing throws, the .tmp file stays and the target is untouched.
			out.writeObject(o);
		}
		finally
		{
			out.close();
		}
		// The old file is deleted first, since renameTo may not replace an existing file; until
		// the rename succeeds only the .tmp file holds the object.
		if (file.exists() && !file.delete())
		{
			tmp.delete();
			throw new IOException("cannot replace " + file.getAbsolutePath());
		}
		if (!tmp.renameTo(file))
		{
			throw new IOException("cannot rename " + tmp.getAbsolutePath() + " to " + file.getName());
		}
	}

	/**
	 * Deletes the file, or the directory with everything under it.
	 * 
	 * @return true if it no longer exists.
	 */
	public static boolean deleteRecursively(File f)
	{
		if (f == null)
		{
			return true;
		}
		// a link to a directory is removed, not followed
		if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()))
		{
			deleteRecursivelyContents(f);
		}
		// A file already gone counts as deleted.
		return f.delete() || !f.exists();
	}

	/**
	 * Deletes everything under the directory, keeping the directory itself.
	 * 
	 * @return true if all of it was deleted.
	 */
	public static boolean deleteRecursivelyContents(File dir)
	{
		boolean rc = true;
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				// &= rather than &&, so every entry is tried after a failure.
				rc &= deleteRecursively(files[i]);
			}
		}
		return rc;
	}

	/**
	 * Removes the empty directories under dir, and dir itself if it ends up empty.
	 * 
	 * @return true if dir was removed.
	 */
	public static boolean pruneDirectory(File dir)
	{
		if (!dir.isDirectory())
		{
			return false;
		}
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					pruneDirectory(files[i]);
				}
			}
		}
		String[] left = dir.list();
		return left != null && left.length == 0 && dir.delete();
	}

	/**
	 * Deletes the files under dir last modified before cutoff (milliseconds), then the
	 * directories under it left empty.
	 */
	public static void cleanup(File dir, long cutoff)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				cleanup(files[i], cutoff);
				// Removed once empty, whatever its age; dir itself is never removed.
				String[] left = files[i].list();
				if (left != null && left.length == 0)
				{
					files[i].delete();
				}
			}
			else if (files[i].lastModified() < cutoff)
			{
				// Kept if modified exactly at cutoff; a file whose time cannot be read reports 0
				// and goes.
				files[i].delete();
			}
		}
	}
}
