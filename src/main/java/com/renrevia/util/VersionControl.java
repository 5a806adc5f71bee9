/*
 * Runs the cvs command-line client against a configured repository. VCController turns a
 * configuration Map into a VCServer and wraps any failure in ConfigControllerException. Each
 * VCServer operation starts with cmdline, which finds the cvs executable and environment from
 * configuration and adds the quiet and repository options. The operation then appends its command
 * and flags and hands the list to exec, which runs it in a working directory under localRoot. The
 * public commit chains checkouts around a commit so the local edit is committed against the head.
 */
package com.renrevia.util;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Controller;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class VersionControl implements ILogConstants {
	public static interface IVCServer {
		/**
		 * Checkout the HEAD of the module in the repository
		 * into the subdir specified, for the file filename.
		 */
		public int checkout(String subdir, String filename);

		/**
		 * Checkout the module based on date and revision
		 */
		public int checkout(String subdir, String filename, String date, String revision);

		/**
		 * Add the file filename to the module
		 * with message attatched.
		 */
		public int add(String subdir, String filename, String message);

		/**
		 * Commit specified file to repository
		 */
		public int commit(String subdir, String filename, String message, String date, String revision);

	}

	public static class VCController implements Controller {
		public Object get(Object value) throws ConfigControllerException {
			try {
				return new VersionControl.VCServer((Map) value);
			} catch (Exception e) {
				throw new ConfigControllerException(value, e);
			}
		}
	}

	/**
	 * Provides access to a version control server.
	 */
	public static class VCServer implements IVCServer {
		/**
		 * setup for CVSROOT enviornment variable */
		private String cvsRoot = null;

		/**
		 * local directory for current server */
		private String localRoot = null;

		/**
		 * Environment variables required by exec */
		private String[] envp = null;

		private byte[] buf = new byte[4096];

		/**
		 * Constructor for version control server.
		 * 
		 * @param values configuration values; "localRoot" gives the local working directory
		 */
		public VCServer(Map values) {
			this.localRoot = FileUtils.ensureFullPath((String) values.get("localRoot"));
			try {
				this.cvsRoot = Repository.getRepositoryPath();
			} catch (ConfigException ex) {
				throw new RenreviaRuntimeException("BAD_RESPOSITORY_LOCATION", ex);
			}
			// A root starting with ':' is a remote CVS root and one starting with '/' is already
			// absolute; any other root is resolved to a full path.
			if (!(cvsRoot.startsWith(":") || cvsRoot.startsWith("/")))
				this.cvsRoot = FileUtils.ensureFullPath(cvsRoot);
			Execution.context().log().event(LOG_EVENT, "DEBUG_MESSAGE",
					"Version Control Server initialized on (" + cvsRoot + "," + localRoot + ")");
		}

		private int exec(ArrayList cmdline, String subdir) {

			// subdir is taken relative to localRoot, and a missing directory is created so cvs can
			// run in it.
			if (subdir != null)
				subdir = localRoot + File.separator + subdir;
			else
				subdir = localRoot;
			File dir = new File(subdir);
			if (!dir.exists())
				dir.mkdirs();
			// envp is filled by cmdline, so the list must have been built by cmdline before exec
			// runs.
			return RuntimeUtil.exec((String[]) cmdline.toArray(new String[0]), envp, dir);
		}

		private ArrayList cmdline() {


			ArrayList cmdline = new ArrayList();
			String cvs = "";
			try {
				// The winroot system property takes precedence over the winroot configuration key,
				// and a missing value becomes an empty SystemRoot entry.
				cvs = (String) Execution.context().config().get(new Key("cvs-server"));
				
				String winRoot = System.getProperty("winroot");
				if (winRoot == null || winRoot.length() == 0)
					winRoot = (String) Execution.context().config().get(new Key("winroot"));
				
				if (winRoot == null)
					winRoot = "";
				
				this.envp = new String[] {
						"SystemRoot=" + winRoot
				};
				Execution.context().log().event(4, "DEBUG_MESSAGE", "ENVP " + envp[0]);
			} catch (ConfigException e) {
				e.printStackTrace();
				// On a configuration failure a product-relative default path is used, and envp
				// keeps whatever it held before.
				cvs = "src/prep/ext/cvs";
			}

			File cvsFile = Execution.context().getProductFile(cvs);
			cmdline.add(cvsFile.getAbsolutePath());
			addarg(cmdline, "-q", null); // suppress informational responses only errors will be displayed
			addarg(cmdline, "-d", this.cvsRoot);
			// The list now looks like [cvs path, -q, -d, cvsRoot], and each command helper appends
			// its verb.
			return cmdline;
		}

		private ArrayList addarg(ArrayList cmdline, String arg, String value) {
			cmdline.add(arg);
			if (value != null)
				cmdline.add(value);
			return cmdline;
		}

		private ArrayList addDate(ArrayList cmdline, String date) {
			return addarg(cmdline, "-D", date);
		}

		private ArrayList addRev(ArrayList cmdline, String rev) {
			return addarg(cmdline, "-r", rev);
		}

		private ArrayList addReset(ArrayList cmdline) {
			return addarg(cmdline, "-A", null);
		}

		private ArrayList addMesg(ArrayList cmdline, String mesg) {
			return addarg(cmdline, "-m", mesg);
		}

		private ArrayList addBinary(ArrayList cmdline) {
			return addarg(cmdline, "-kb", null);
		}

		private ArrayList addFile(ArrayList cmdline, String file) {
			return addarg(cmdline, file, null);
		}

		private ArrayList checkout() {
			return addarg(cmdline(), "checkout", null);
		}

		@SuppressWarnings("unused")
		private ArrayList update() {
			return addarg(cmdline(), "update", null);
		}

		@SuppressWarnings("unused")
		private ArrayList remove() {
			return addarg(cmdline(), "remove", null);
		}

		@SuppressWarnings("unused")
		private ArrayList status() {
			return addarg(cmdline(), "status", null);
		}

		private ArrayList commit() {
			return addarg(cmdline(), "commit", null);
		}

		private ArrayList add() {
			return addarg(cmdline(), "add", null);
		}

		public int checkout(String subdir, String filename) {
			return checkout(subdir, filename, null, null);
		}

		public int checkout(String subdir, String filename, String date, String revision) {
			ArrayList cmdline = checkout();
			// A date adds -D and a revision adds -r; with neither, -A clears sticky tags so the
			// head is fetched. -kb always checks out in binary mode, so a plain call builds
			// "checkout -A -kb name".
			if (date != null)
				addDate(cmdline, date);
			if (revision != null)
				addRev(cmdline, revision);
			if (date == null && revision == null)
				addReset(cmdline);
			addBinary(cmdline);
			addFile(cmdline, filename);
			return exec(cmdline, subdir);
		}

		public int add(String subdir, String filename, String message) {
			ArrayList cmdline = add();
			addMesg(cmdline, message);
			addFile(cmdline, filename);
			return exec(cmdline, subdir);
		}

		public int commit(String subdir, String filename, String message, String date, String revision) {
			try {
				String dir = null;
				if (subdir != null)
					dir = localRoot + File.separator + subdir;
				else
					dir = localRoot;
				String origfile = dir + File.separator + filename;
				String tempfile = origfile + ".temp";
				File orig = new File(origfile);
				File temp = new File(tempfile);
				// The edited file is saved to name.temp and then deleted, so the checkout below
				// fetches a fresh copy.
				FileUtils.copyFile(orig, temp);
				orig.delete();
				// With both arguments null this checkout uses -A, which clears any sticky date or
				// revision so the commit goes to the head.
				checkout(subdir, filename, null, null);
				FileUtils.copyFile(temp, orig);
				int rc = commit(subdir, filename, message);
				// On a nonzero commit code the method returns at once and leaves the .temp copy
				// and the restored file in place.
				if (rc != 0)
					return rc;
				orig.delete();
				temp.delete();
				// The file is fetched again at the requested date or revision, or at the head when
				// both are null.
				return checkout(subdir, filename, date, revision);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a copy error, is printed and rethrown unchecked.
				throw new RuntimeException(e);
			}
		}

		private int commit(String subdir, String filename, String message) {
			ArrayList cmdline = commit();
			addMesg(cmdline, message);
			addFile(cmdline, filename);
			return exec(cmdline, subdir);
		}
	}
}
