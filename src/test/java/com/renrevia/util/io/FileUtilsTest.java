/*
 * Tests the file helpers and the zip helper on a temporary folder. They cover recursive listing
 * with and without a directory filter, recursive delete, path normalising and leaf-name rules, and
 * a file lock that one thread waits on while another releases it. They also check that zipping a
 * folder leaves out an archive written inside it, and that zipping a file that does not exist
 * throws IOException.
 */
package com.renrevia.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrevia.util.Zip;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsFilesOfAcceptedDirectoriesOnly() throws IOException
	{
		File root = tmp.newFolder("root");
		new File(root, "a/b").mkdirs();
		new File(root, "CVSROOT").mkdirs();
		new File(root, "a/b/x.txt").createNewFile();
		new File(root, "a/y.txt").createNewFile();
		new File(root, "CVSROOT/z.txt").createNewFile();
		// The filter rejects CVSROOT, so z.txt is not listed and only x.txt and y.txt are counted.
		List files = FileUtils.listFilesRecursively(root, new FileFilter()
		{
			public boolean accept(File f)
			{
				return !f.getName().equals("CVSROOT");
			}
		});
		assertEquals(2, files.size());
		// With a null filter no directory is skipped, and all three files are counted.
		assertEquals(3, FileUtils.listFilesRecursively(root, (FileFilter)null).size());

		assertTrue(FileUtils.deleteRecursively(root));
		assertFalse(root.exists());
	}

	@Test
	public void pathRules()
	{
		assertEquals("a/b/c", FileUtils.normalizePath("a\\b/c"));
		// Both the slash and the colon become underscores, so "app/v1:x" gives "app_v1_x".
		assertEquals("app_v1_x", FileUtils.ensureLeafName("app/v1:x"));
		assertTrue(FileUtils.isAbsolutePath("C:\\data"));
		assertFalse(FileUtils.isAbsolutePath("data/x"));
	}

	@Test
	public void tryLockWaitTakesTheLockAnotherThreadReleases() throws Exception
	{
		// The lock is taken first for holder, so tryLockWait can only succeed once the second
		// thread releases it.
		final FileBasedLock lock = new FileBasedLock(tmp.newFile("lock"));
		final Object holder = "holder";
		lock.lock("held", holder);
		Thread releaser = new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(200);
					lock.release(holder);
				}
				catch (Exception ex)
				{
					// the assertion below shows it
				}
			}
		};
		releaser.start();
		// The wait allows up to 3000 ms while the release comes after about 200 ms, so the lock
		// should pass to waiter well within the limit.
		assertTrue(lock.tryLockWait(3000, "waiting", "waiter"));
		releaser.join();
		// The lock is now held by waiter, so it must be released under that name.
		lock.release("waiter");
	}

	@Test
	public void zipOfAFolderLeavesOutTheArchiveInIt() throws IOException
	{
		File dir = tmp.newFolder("dir");
		new File(dir, "a.txt").createNewFile();
		// The archive is written inside the folder being zipped, so zipping can meet out.zip while
		// it walks the folder.
		File archive = new File(dir, "out.zip");
		Zip.zip(archive, Collections.singletonList(dir));
		ZipFile zip = new ZipFile(archive);
		try
		{
			assertEquals(2, zip.size());
		}
		finally
		{
			zip.close();
		}
	}

	@Test
	public void zipOfAFileThatCannotBeOpenedFails() throws IOException
	{
		File dir = tmp.newFolder("dir");
		File a = new File(dir, "a.txt");
		a.createNewFile();
		// This archive lies outside dir, so only the two named files are in question.
		File archive = new File(tmp.getRoot(), "out.zip");
		try
		{
			// gone.txt is never created, so this call must throw IOException.
			Zip.zip(archive, Arrays.asList(new File[] { a, new File(dir, "gone.txt") }));
			fail("the archive was made with an empty entry for gone.txt");
		}
		catch (IOException expected)
		{
		}
	}
}
