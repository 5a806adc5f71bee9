package com.renrevia.revision;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.SynchInstance;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RevisionManagerImpl extends RevisionBase
	implements RevisionManager, ILogConstants
{
	
	/**
	 * The store against which a bundle's store id is validated
	 */
	protected RevisionStore store;
	
	/**
	 * The store id that incoming bundles must match
	 */
	protected String storeId;
	
	protected Application application;
	protected ExecutionMode mode;

	/** The current revision */
	protected int revision;
	
	/** The new revision under construction */
	protected int newRevision;

	
	/**
	 * Unzips the content of the '<code>is</code>' InputStream and staches them 
	 * into the '<code>outputDir</code>' directory eliminating a given path.
	 * <p/>
	 * The path to strip is determined by a matching regular expression pattern
	 * that looks for '<code>relativePath + "/revision/<num>/"</code>' in the
	 * entry name. When found this will be stripped with everything before it.
	 * <p/>
	 *
	 * 
	 * @param is
	 * @param outputDir
	 * @param relativePath the text that will prepend the matched regex if one exists
	 * @return a collection of actual files created
	 * @throws java.io.IOException
	 */
	protected Collection unzip(InputStream is, File outputDir, String relativePath) throws IOException {
		// relativePath is put into the regex unquoted, so any regex metacharacters in it act as
		// pattern syntax rather than literal text.
		Pattern namePattern = Pattern.compile(relativePath + "/revision/[0-9]+/");
		String basePath = outputDir.getCanonicalPath();
		// The trailing separator makes the prefix test match whole directory names only, so "/out"
		// does not accept "/outside/..." as being inside "/out/".
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		ArrayList files = new ArrayList();
		ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(is));
		try {
			ZipEntry entry = null;
			byte[] buf = new byte[1024];
			while ((entry = zipIn.getNextEntry()) != null){
				String name = entry.getName();
				// The name is normalized before matching, so the pattern, which uses '/', is
				// tested against the normalized form and not the raw entry name.
				name = FileUtils.normalizePath(name);
				Matcher m = namePattern.matcher(name);
				// Only the first match is stripped, and everything before it goes too. With
				// relativePath "data", the entry "a/data/revision/12/rules/x.xml" becomes
				// "rules/x.xml"; an entry with no match keeps its full name below outputDir.
				if (m.find()) {
					name = name.substring(m.end());
				}
				File file = new File(outputDir, name);
				String filePath = file.getCanonicalPath();
				// Canonical paths resolve ".." segments, so an entry such as "../x" that climbs
				// above outputDir fails this prefix test and aborts the whole extraction with an
				// IOException.
				if (!filePath.startsWith(basePath) && !(filePath + File.separator).equals(basePath)) {
					throw new IOException("Zip entry is outside of the output directory: " + entry.getName());
				}
				long lastModified = entry.getTime();
				// The time is applied before the file is written, so writing the file afterwards
				// can replace it. It is applied only when the entry time is zero or negative.
				if (lastModified <= 0) file.setLastModified(lastModified);
				// Only a file that already exists with content is deleted first; a directory or an
				// empty file is left in place and overwritten or reused.
				if (file.length() > 0) file.delete();
				// Every entry is recorded, directories included, even one that creates nothing
				// new.
				files.add(file);
				if (entry.isDirectory()){
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (parent != null && !parent.isDirectory()){
						parent.mkdirs();
					}
					// A write error stops the extraction, leaving earlier entries on disk; the
					// finally block closes only the current output stream.
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					try {
						int len;
						// zipIn.read returns -1 at the end of the current entry, not of the whole
						// archive, so this copies exactly one entry.
						while ((len = zipIn.read(buf)) != -1){
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				}
			}
			return files;
		} finally {
			
		}
	}
	
	

	/**
	 * Set This instance to maintenance mode
	 * @param gateway
	 * @param app
	 * @throws GatewayException
	 */
	private void enterMaintenanceMode(Gateway gateway, Application app) 
	throws GatewayException {
		// Asks the gateway for maintenance mode with a 120 * 1000 = 120000 argument; with no
		// gateway this does nothing.
		if (gateway != null) gateway.enterMaintenanceMode(app, 120 * 1000);
	}

	/**
	 * Remove This instance from maintenance mode
	 * @param gateway
	 * @param app
	 * @throws GatewayException
	 */
	private void leaveMaintenanceMode(Gateway gateway, Application app) 
	throws GatewayException {
		// With no gateway this does nothing, matching enterMaintenanceMode.
		if (gateway != null) gateway.leaveMaintenanceMode(app);
	}
	
	/** Checks the store id sent in the revision manager bundle against the current store id */
	
	protected void validateStoreId(String appName, HashMap service2BundleMap) throws RevisionException {
		String sentStoreId = null;
		ArrayList bundles = (ArrayList)service2BundleMap.get("revisionManager");
		BufferedReader br = null;
		try {
			RevisionedTransferFile rtf = (RevisionedTransferFile)bundles.get(0);
			br = new BufferedReader(new InputStreamReader(rtf.getInputStream(), "UTF-8"));
			Node bundleNode = (Node)new NodeBuilder().process(br);
			sentStoreId = bundleNode.getAttribute("storeId");
			if (sentStoreId == null) throw new RevisionException("REVISION_NO_STORE_ID_IN_BUNDLE");
		} catch (TransportException ex) {
			throw new RevisionException(ex);
		} catch (NodeBuilderException ex) {
			throw new RevisionException(ex);
		} catch (IOException ex) {
			throw new RevisionException(ex);
		} finally {
			// A close failure is dropped so that it cannot hide the exception already being
			// thrown.
			if (br != null) try { br.close(); } catch (IOException ex) { /* ignore */ }
		}
		
		// Once storeId is set, every later bundle must carry exactly the same id. The first bundle
		// seen is checked against the store and then fixes storeId for this instance.
		if (storeId != null) {
			if (!storeId.equals(sentStoreId)) throw new RevisionStoreIdMismatchException(appName, storeId, sentStoreId);
		} else {
			store.validateStoreId(appName, sentStoreId);
			storeId = sentStoreId;
		}
		
	}
	
	@Override
	public String toString()
	{
		// This dereferences application and mode, so it throws if either is still null.
		return super.toString() + "(" + application.toString() + "@" + revision + ":"  + newRevision + ":" + mode.getName() +")";
	}
	
	/**
	 * Runs eight dummy steps with an available count of 3 and a parallel count of 6, then prints
	 * the result code and the final status.
	 */
	protected void testThreading() {
		TaskStatus schedulerStatus = new TaskStatus();
		SynchInstanceStatus synchStatus = new SynchInstanceStatus("main", Instance.getInstance().getRawName());
		MutableInteger availableCount = new MutableInteger(3);
		int parallelCount = 6;
		ArrayList synchSteps = new ArrayList();
		synchSteps.add(new DummyStep("abc"));
		synchSteps.add(new DummyStep("def"));
		synchSteps.add(new DummyStep("ghi"));
		synchSteps.add(new DummyStep("jkl"));
		synchSteps.add(new DummyStep("mno"));
		synchSteps.add(new DummyStep("pqr"));
		synchSteps.add(new DummyStep("rst"));
		synchSteps.add(new DummyStep("uvw"));
		
		System.out.println("here");
		boolean rc = processMultiThreaded(schedulerStatus, new SynchInstance("main", true, true, 6, 3, null), synchStatus, 
			"dummy operation", synchSteps, availableCount, parallelCount);
		System.out.println("rc = " + rc);
		System.out.print("status = ");
		synchStatus.dump();
		
	}
	
	
	/**
	 * Arguments are handled in order, and the same option can repeat. A bare argument is read as a
	 * revision number, so any other text makes parseInt throw.
	 */
	public static void main(String[] args) throws Exception {
		for (int i=0; i<args.length; i++) {
			ArchExecution context = ArchExecution.context();
			if (args[i].equals("-s")) {
				setup(args);
			} else if (args[i].equals("-r")) {
				context.setExecutionMode(ExecutionMode.INDEXING);
				testReload();
			} else if (args[i].equals("-c")) {
				HashSet services = null;
				// "-c" takes the following arguments that do not start with "-" as service names;
				// with none, services stays null. i moves past the names it took.
				for (int k=i+1; k<args.length && !args[k].startsWith("-"); k++) {
					if (services == null) services = new HashSet();
					services.add(args[k]);
					i = k;
				}				
				testCreateBundles(services);
			} else if (args[i].equals("-p")) {
				context.revisionManager().dumpRevisions();
			} else if (args[i].equals("-i")) {
				testInstallBundles();
			} else if (args[i].equals("-d")) {
				System.out.println(context.revisionManager());
				context.setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
				System.out.println(context.revisionManager());
			} else if (args[i].equals("-t")) {
				// The cast fails if the context returns some other RevisionManager implementation.
				RevisionManagerImpl rm = (RevisionManagerImpl)context.revisionManager();  // testThreading is only on the implementation
				rm.testThreading();
			} else {
				int rev = Integer.parseInt(args[i]);
				test(rev);
			}
		}
	}
	
	protected static void testInstallBundles() throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		// Installs bundles for the runtime revision into the "default" synch group.
		m.installBundles(new TaskStatus(), Instance.getInstance().getSynchGroup("default", null), m.getRuntimeRevision(), null);
	}
	
	protected static void testCreateBundles(HashSet services) throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		m.createBundles(new TaskStatus(), m.getRuntimeRevision(), services);
	}
	
	
	protected static void testReload() throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		System.out.println(m.toString());
		m.createRevision("reload test");
		m.create("content", "data/content/coll-a", "crawling collection a", false);
		m.markComplete("done");
		// rundown returns the manager to use afterwards, so m is replaced before it is printed
		// again.
		m = m.rundown();
		System.out.println(m.toString());
		m.dumpRevisions();
	}
	
	protected static void test(int rev) throws Exception {
		ArchExecution context = ArchExecution.context();
		System.out.println(context.getApplication());
		
		RevisionStore store = Instance.getInstance().revisionStore();
		// Loads the requested revision directly in DEFAULT mode rather than through the context,
		// then lists a fixed set of paths from it.
		RevisionManagerImpl m = (RevisionManagerImpl)RevisionServiceManager.load(null, store, context.getApplication(), rev, ExecutionMode.DEFAULT, new HashMap(), false);
		System.out.println("revision = " + rev);
		System.out.println("runtime revision = " + m.getRuntimeRevision());
		_list(m, "data/content/coll-a");
		_list(m, "data/content/coll-b");
		_list(m, "data/unstructured/coll-a");
		_list(m, "data/unstructured/coll-b");
		_list(m, "data/cache");
		_list(m, "data/rules");
		System.out.println("******************************************************************************");
	}

	private static void _list(RevisionManager m, String s) {
		try {
			System.out.println("list( " + s + " )");
			// The two arrays are printed side by side by index, so list and listIsFull must return
			// arrays of the same length.
			printList(m.list(s), m.listIsFull(m.get(s)));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		
		
	}
	
	/**
	 * Builds a history of revisions. Each step runs down the context and resets INDEXING mode, so
	 * the next revisionManager() call returns a fresh manager rather than reusing m.
	 */
	protected static void setup(String[] args) throws Exception {
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		RevisionManagerImpl m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Task crawl all] crawling all collections");
		m.create("content", "data/content/coll-a", "crawling collection a", true);
		m.create("content", "data/content/coll-b", "crawling collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Workbench: commit");
		m.create("ontology", "data/cache", "committing ontology", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Workbench: commit");
		m.create("dictionaryService", "data/rules", "committing rules", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", true);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Crawl a] crawling collection a");
		m.create("content", "data/content/coll-a", "crawling collection a", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index a] indexing collection a");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Workbench: commit");
		m.create("ontology", "data/cache", "committing ontology", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", false);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Reset b] resetting collection b");
		m.create("content", "data/content/coll-b", "resetting collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Crawl b] crawling collection b");
		m.create("content", "data/content/coll-b", "crawling collection b", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index b] indexing collection b");
		m.create("content", "data/unstructured/coll-b", "indexing collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index full a] indexing collection a");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Task crawl all] crawling all collections");
		m.create("content", "data/content/coll-a", "crawling collection a", false);
		m.create("content", "data/content/coll-b", "crawling collection b", false);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", false);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", false);
		// This revision is marked failed on purpose, so the history contains a failed revision
		// before the next full index.
		m.markFailed("indexing failed...");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Index full all] indexing all collections");
		m.create("content", "data/unstructured/coll-a", "indexing collection a", true);
		m.create("content", "data/unstructured/coll-b", "indexing collection b", true);
		m.markComplete("done");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
		m = (RevisionManagerImpl)ArchExecution.context().revisionManager();
		m.createRevision("Scheduler [Switch Runtime] marking revision available for runtime");
		m.markComplete("done");
		m.enableRuntime("blah");
		ArchExecution.context().rundown();
		ArchExecution.context().setExecutionMode(ExecutionMode.INDEXING);
	}
	

	protected static void test1(String[] args) throws Exception {
		RevisionManager m = ArchExecution.context().revisionManager();
		
		System.out.println(m);
		ArchExecution.context().rundown();
		m = ArchExecution.context().revisionManager();
		System.out.println(m);
		
		System.out.println(m.get("data/rules"));
		System.out.println(m.get("data/unstructured/collection-a"));
		System.out.println(m.get("data/unstructured/collection-b"));
		
		printArray(m.list("data/unstructured/collection-a"));
		printArray(m.list("data/unstructured/collection-b"));
		
		// Listing a collection that does not exist yet is expected to throw, and the exception is
		// printed.
		try {
			printArray(m.list("data/unstructured/collection-c"));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		
		m.createRevision("first new collection");
		File f = m.create("unstructured", "data/unstructured/collection-c", "new collection", true);
		
		try {
			printArray(m.list("data/unstructured/collection-c"));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		
		m.addComment(f, "indexing of collection c failed, reason...");
		// The revision holding collection-c is marked failed, so the next list call shows whether
		// it is still visible.
		m.markFailed("not good");
		m.createRevision("second new collection");
		
		try {
			printArray(m.list("data/unstructured/collection-c"));
		} catch (RevisionException ex) {
			System.out.println(ex.toString());
		}
		m.create("unstructured", "data/unstructured/collection-a", "collection a", true);
		printArray(m.list("data/unstructured/collection-a"));
		m.markComplete("great");

		m.enableRuntime("yipee");
		
		m.rundown();
		m.dumpRevisions();
	}
	
	
	private static void printArray(Object[] a) {
		for (int i=0; i<a.length; i++) {
			System.out.println("" + i + ": " + a[i]);
		}
	}
	
	private static void printList(File[] f, Boolean[] b) {
		for (int i=0; i<f.length; i++) {
			// b must be at least as long as f, or this throws.
			System.out.println("" + i + ": " + b[i] + ": " + f[i]);
		}
		
	}
   
   private void resaveConfigXML() throws Exception { 
	   String _appName = Instance.getInstance().getApplication().getRawName();
	   // The value -1 is passed as the synch point for both the read and the save.
	   int latestSynchPoint = -1;
	   try {
		   Config _config = Instance.getInstance().getApplicationConfig(_appName, latestSynchPoint);
		   Instance.getInstance().getConfigStore().save(_appName, _config.getSource(), latestSynchPoint);
	   } catch(ConfigEmptySourceException ex) {
		   System.out.println("No Config found");
	   } 
   }
  
   /**
    * Linear scan by name; every element of capableInstances must be a SynchInstanceStatus, or the
    * cast throws.
    */
   private boolean isCapableInstance(String synchInstanceName, HashSet capableInstances){
	   boolean isCapable = false;
	   
	   Iterator iterator = capableInstances.iterator();
	   while(iterator.hasNext()) {
		   SynchInstanceStatus sis = (SynchInstanceStatus)iterator.next();
		   String sisName = sis.getName();
		   // A status with a null name throws here.
		   if (sisName.equals(synchInstanceName)) {
			   isCapable = true;
			   break;
		   }
	   }
	   return isCapable; 
   }
	
	
	
	
	/**===========================
	 * SynchronizationStep
	 *
	 * A single step of a synchronization operation
	 *============================*/
	interface SynchronizationStep {
		/**
		* The type of object being synchronized
		*/
		String getObjectName();
	
		/**
		* Perform this synchronization step
		*/
		void execute(SynchInstanceStatus synchStatus, MutableInteger count);
	
		/**
		* The operation this step belongs to
		*/
		String getOperation();
			
		/**
		* True if this step counts against the available count
		*/
		boolean requiresCount();
		
		/**
		 * Used to tell steps apart.
		 */
		String identity();

	}
	
	

}
