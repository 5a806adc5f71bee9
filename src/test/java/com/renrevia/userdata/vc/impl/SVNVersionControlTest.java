/*
 * Sets up a local file-based SVN repository holding one module directory, checks it out into two
 * working copies, each driven by an SVNVersionControl bound to a proxy UserDataStore, and commits
 * a three-line data file from the first copy before the second is checked out. Each test commits a
 * change from copy a, edits copy b without committing, and then updates b. The update calls the
 * proxy's merge, which writes the merged lines and returns what it found in conflict; those
 * conflicts reach the Collect handler, and status calls then report the file's resulting state.
 */
package com.renrevia.userdata.vc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.vc.UpdateHandler;
import com.renrevia.userdata.vc.VCConflict;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Two working copies of a local (file:) repository: an update brings the other copy's change
 * in through SVNVersionControl's merger (svnkit 1.10's ISvnMerger), which asks the store to
 * merge and reports what the store finds in conflict.
 */
public class SVNVersionControlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SVNVersionControl a;

	private SVNVersionControl b;

	private File wcA;

	private File wcB;

	/**
	 * A store whose merge is line by line: a line changed on one side only takes that side, a
	 * line changed differently on both sides is a conflict (the local line is kept).
	 */
	private static UserDataStore store(final File baseDir) {
		// The proxy answers only five method names, and any other call throws
		// UnsupportedOperationException naming the method, so a store method newly used by
		// SVNVersionControl makes these tests fail with that name.
		return (UserDataStore) Proxy.newProxyInstance(UserDataStore.class.getClassLoader(),
				new Class[] { UserDataStore.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("getBaseDir"))
							return baseDir;
						// Merge arguments are read by position: 1 is the id given to conflicts, 2,
						// 3 and 4 are readers of the local, latest and base texts, and 5 is the
						// writer for the result.
						if (m.getName().equals("merge")) {
							List<String> local = lines((Reader) args[2]);
							List<String> latest = lines((Reader) args[3]);
							List<String> base = lines((Reader) args[4]);
							Writer out = (Writer) args[5];
							Set<Conflict> conflicts = new HashSet<Conflict>();
							// Lines are paired by index up to the base's length, so the three
							// texts are expected to keep the base's line count, as every test's
							// edits keep three lines.
							for (int i = 0; i < base.size(); i++) {
								String l = local.get(i), r = latest.get(i), o = base.get(i);
								String merged = l.equals(o) ? r : (r.equals(o) || r.equals(l) ? l : null);
								if (merged == null) {
									conflicts.add(new VCConflict(args[1], (UserDataStore) proxy, null, null, null));
									merged = l;
								}
								out.write(merged + "\n");
							}
							return conflicts;
						}
						// An empty iterator, so the store offers no data objects of its own.
						if (m.getName().equals("getDataObjects"))
							return new ArrayList<Object>().iterator();
						// Identity-based hashCode and equals let the proxy be compared and hashed
						// like any single object, for instance inside the VCConflicts put into the
						// HashSet above.
						if (m.getName().equals("hashCode"))
							return System.identityHashCode(proxy);
						if (m.getName().equals("equals"))
							return proxy == args[0];
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	private static List<String> lines(Reader r) throws Exception {
		List<String> lines = new ArrayList<String>();
		BufferedReader br = new BufferedReader(r);
		String line;
		while ((line = br.readLine()) != null)
			lines.add(line);
		return lines;
	}

	private static void write(File f, String... lines) throws Exception {
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static class Collect implements UpdateHandler {
		final List<Conflict> conflicts = new ArrayList<Conflict>();

		public void conflict(Conflict c) {
			conflicts.add(c);
		}

		public void update(UserDataObject o, int type) {
		}

		public void modify(Set names) {
		}
	}

	/**
	 * Both copies share the repository URL and the module "mod", which matches the mod/trunk
	 * directory created in setup. The store is set before checkout, and its getBaseDir gives this
	 * copy's working directory.
	 */
	private SVNVersionControl checkout(SVNURL url, File wc) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("repository", url.toString());
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("params", params);
		SVNVersionControl vc = new SVNVersionControl(config);
		vc.setModule("mod");
		vc.setUserDataStore(store(wc));
		vc.checkout("");
		return vc;
	}

	@Before
	public void twoWorkingCopies() throws Exception {
		File repo = folder.newFolder("repo");
		SVNURL url = SVNRepositoryFactory.createLocalRepository(repo, true, false);
		// Creates mod/trunk, with its parents, in one commit, so checkouts have a trunk to read.
		SVNClientManager.newInstance().getCommitClient().doMkDir(new SVNURL[] { url.appendPath("mod/trunk", false) },
				"module", null, true);
		wcA = folder.newFolder("a");
		wcB = folder.newFolder("b");
		a = checkout(url, wcA);
		write(new File(wcA, "data.txt"), "one", "two", "three");
		a.add("data.txt");
		a.commit("", "first");
		// Copy b is checked out only after a's first commit, so both copies start from the same
		// three-line base.
		b = checkout(url, wcB);
	}

	@Test
	public void changesToDifferentLinesAreMerged() throws Exception {
		write(new File(wcA, "data.txt"), "ONE", "two", "three");
		a.commit("", "a changes line 1");
		write(new File(wcB, "data.txt"), "one", "two", "THREE");
		Collect handler = new Collect();
		b.update("", handler);
		assertEquals(0, handler.conflicts.size());
		assertEquals(Arrays.asList("ONE", "two", "THREE"), Files.readAllLines(new File(wcB, "data.txt").toPath()));
		// After a merge with no conflicts, status gives 0 for the file.
		assertEquals(0, b.status("data.txt"));
	}

	@Test
	public void bothChangingOneLineIsAConflict() throws Exception {
		write(new File(wcA, "data.txt"), "one", "TWO from a", "three");
		a.commit("", "a changes line 2");
		write(new File(wcB, "data.txt"), "one", "two from b", "three");
		Collect handler = new Collect();
		b.update("", handler);
		assertEquals(1, handler.conflicts.size());
		VCConflict conflict = (VCConflict) handler.conflicts.get(0);
		// the conflict names the working file (the merger strips its ".tmp" copy's suffix)
		assertEquals(new File(wcB, "data.txt").getAbsolutePath(), conflict.getId());
		assertEquals(1, b.status("data.txt"));
		assertTrue(b.statusExistConflicts("./**"));
	}

	@Test
	public void aFileOnlyScheduledForAdditionIsNotModified() throws Exception {
		// a new bucket file, not yet committed: nothing of it is in the repository to compare with
		write(new File(wcA, "new.txt"), "new");
		a.add("new.txt");
		write(new File(wcA, "data.txt"), "one", "two", "four");
		// Only the edited, committed file counts as modified; new.txt, scheduled for addition,
		// reports the added status instead.
		assertEquals(Arrays.asList(new File(wcA, "data.txt")), a.statusAllModified("./**"));
		assertEquals(UserDataStore.VC_STATUS_ADDED, a.status("new.txt"));
	}
}
