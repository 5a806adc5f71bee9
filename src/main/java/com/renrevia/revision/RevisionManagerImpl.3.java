package com.renrevia.revision;
import com.renrevia.config.ConfigException;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.SynchBase;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.SynchInstanceStatus;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.Repository;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

public class RevisionManagerImpl extends RevisionBase implements RevisionManager, ILogConstants {
    protected boolean isLocalStore;

    protected RevisionStore store;

    protected Application application;

    protected ArrayList filesToUpload;

    interface SynchronizationStep {
        public String getObjectName();

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount);

        // returns operation being performed on this object. Used for logging.
        public String getOperation();

        public boolean requiresCount();

        public String identity();
    };

    /**
     * Test step: sleeps for a random time under 5 seconds and records one step that succeeds, or
     * fails if interrupted.
     */
    class DummyStep implements SynchronizationStep {
        protected String name;

        public DummyStep(String name) {
            this.name = name;
        }

        public void execute(SynchInstanceStatus synchStatus, MutableInteger availableCount) {
            SynchInstanceStatus status = new SynchInstanceStatus(name, Instance.getInstance().getRawName());
            status.addStep("dummy");
            synchStatus.setChild(status);
            System.out.println("dummy operation " + name + " started on " + Thread.currentThread().getName());
            Random r = new Random();
            int sleep = r.nextInt(5000);
            try {
                System.out.println("dummy operation on " + Thread.currentThread().getName() +" sleeping or " + sleep);
                Thread.sleep(sleep);
                status.stepSucceeded();
            } catch (InterruptedException ex) {
                status.stepFailed(ex);
            }
            System.out.println("dummy operation " + name + " finished on " + Thread.currentThread().getName());
            return;
        }

        public String getObjectName() {
            return name;
        }

        // returns operation being performed on this object. Used for logging.
        public String getOperation() {
            return "Switching to new data";
        }

        public boolean requiresCount() {
            return true;
        }

        public String identity() {
            return "DummyStep()";
        }
    }

    protected void createRepositoryBundle(Node info, int _rev) throws RevisionException {
        boolean complete = false;
        OutputStream os = null;
        try {
            Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", "repository", new Integer(_rev));
            Node serviceBundleNode = createServiceNode("repository");
            info.addChild(serviceBundleNode);

            Node relativePathNode = createRelativePathNode(buildRelativeBundlePath(application.getRawName(), "repository",
                    _rev), _rev);
            serviceBundleNode.addChild(relativePathNode);
            boolean exists = store.containsBundle(application.getRawName(), "repository", _rev);

            // An existing bundle for this revision is reused; the info node still gets the service
            // and path entries either way.
            if (exists) {
                Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS",
                        new Object[] { "repository", new Integer(_rev) });
            } else {
                Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", "repository",
                        new Integer(_rev));

                os = getBundleOutputStream("repository", _rev);

                String repositoryRoot = Repository.getRepositoryPath();
                File repositoryDirectory = new File(repositoryRoot);
                // The extra 1 drops the separator after the root, so entries are stored relative
                // to it; with root "/r" and file "/r/a/b", the entry is "a/b".
                int repositoryRootLength = repositoryRoot.length() + 1;

                List files = FileUtils.listFilesRecursively(repositoryDirectory, (FileFilter) null);
                List fileNames = new ArrayList(files.size());
                // An empty repository writes no zip and leaves complete false, so the bundle
                // stream is closed as incomplete.
                if (files.size() > 0) {
                    for (int m = 0; m < files.size(); m++) {
                        File file = (File) files.get(m);
                        String tmp = file.getAbsolutePath().substring(repositoryRootLength);
                        fileNames.add(FileUtils.normalizePath(tmp));
                    }

                    Zip.zip(os, fileNames, files, Deflater.BEST_SPEED);
                    complete = true;
                }
            }
        } catch (IOException ex) {
            throw new RevisionException(ex);
        } catch (ConfigException ex) {
            throw new RevisionException(ex);
        } finally {
            // Closing always happens once a stream was opened, passing complete so a bundle that
            // failed part way is not treated as finished.
            if (os != null) {
                FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
                Execution.context().log().event(2, "REVISION_BUNDLE_SIZE", "repository", new Integer(_rev),
                        new Long(ftw.length()));
            }
        }
    }

    protected void createRepositoryRevisionBundle(Node info, int _rev) throws RevisionException {
        boolean complete = false;
        OutputStream os = null;
        try {
            Execution.context().log().event(2, "REVISION_CREATE_BUNDLE", "repositoryRevisions",
                    new Integer(_rev));
            Node serviceBundleNode = createServiceNode("repositoryRevisions");
            info.addChild(serviceBundleNode);

            Node relativePathNode = createRelativePathNode(buildRelativeBundlePath(application.getRawName(),
                    "repositoryRevisions", _rev), _rev);
            serviceBundleNode.addChild(relativePathNode);
            boolean exists = store.containsBundle(application.getRawName(), "repositoryRevisions", _rev);

            if (exists) {
                Execution.context().log().event(2, "REVISION_BUNDLE_EXISTS",
                        new Object[] { "repositoryRevisions", new Integer(_rev) });
            } else {
                Execution.context().log().event(3, "REVISION_BUNDLING_REVISION", "repositoryRevisions",
                        new Integer(_rev));

                os = getBundleOutputStream("repositoryRevisions", _rev);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
                Node revisionsNode = new Node("revisions");
                addRepositoryServiceRevisions(revisionsNode, "domainDataService", null);
                addRepositoryServiceRevisions(revisionsNode, "ontologyDomainDataService", null);
                addRepositoryServiceRevisions(revisionsNode, "internalUserService", null);
                // The navigation service contributes only directories whose names start with
                // "userdata"; a null prefix takes every entry.
                addRepositoryServiceRevisions(revisionsNode, "navigationService", "userdata");

                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                pw.print(revisionsNode.toString());
                pw.flush();

                complete = true;
            }
        } catch (IOException ex) {
            throw new RevisionException(ex);
        } finally {
            if (os != null) {
                FileTransferWrapper ftw = closeBundleOutputStream(os, complete);
                Execution.context().log().event(2, "REVISION_BUNDLE_SIZE", "repositoryRevisions",
                        new Integer(_rev), new Long(ftw.length()));
            }
        }
    }

    protected void addRepositoryServiceRevisions(Node revisionsNode, String serviceName, String prefix)
            throws RevisionException {
        Node serviceNode = new Node("service");
        serviceNode.putAttribute("name", serviceName);
        revisionsNode.addChild(serviceNode);

        try {
            String[] files = listFiles(serviceName);
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (prefix == null || files[i].startsWith(prefix)) {
                        Node fileNode = new Node("directory");
                        fileNode.setText(files[i]);
                        serviceNode.addChild(fileNode);
                    }
                }
            }
        } catch (RevisionNoServiceDirectoryException ex) {
        }
    }

    protected boolean installRepositoryBundle(ArchExecution context, FileTransferWrapper ftw)
            throws IOException, ConfigException, TransportException, DictionaryException {
        boolean rc = false;
        String repositoryRoot = Repository.getRepositoryPath();
        context.log().event(2, "REVISION_PROPAGATE_REPOSITORY", repositoryRoot);
        File repositoryDirectory = new File(repositoryRoot);

        // existing files, skipping the CVSROOT directory and its content
        List existingFiles = FileUtils.listFilesRecursively(repositoryDirectory, new FileFilter() {
            final String pattern1 = File.separator + "CVSROOT";
            final String pattern2 = pattern1 + File.separator;

            public boolean accept(File file) {
                boolean rc = false;
                String path = file.getPath();
                if (file.isFile()) {
                    if (path.indexOf(pattern2) < 0) {
                        rc = true;
                    }
                } else {
                    if (!path.endsWith(pattern1)) {
                        rc = true;
                    }
                }

                return rc;
            }
        });

        InputStream is = null;
        try {
            is = ftw.getInputStream();
            Collection newFiles = Zip.unzip(is, repositoryDirectory, null);

            HashSet newFilesMap = new HashSet(newFiles);
            for (int i = 0; i < existingFiles.size(); i++) {
                File f = (File) existingFiles.get(i);
                // Any regular file on disk that the bundle did not unpack is deleted, so after
                // install the repository holds exactly the bundle's contents outside CVSROOT. A
                // failed delete is logged and still counts as a change.
                if (f.isFile() && !newFilesMap.contains(f)) {
                    context.log().event(1, "REVISION_PROPAGATE_DETECTED_OBSOLETE_REPOSITORY_FILE",
                            f.getAbsolutePath());
                    if (!f.delete()) {
                        context.log().event(0, "REVISION_PROPAGATE_FAILED_TO_DELETE",
                                f.getAbsolutePath());
                    }
                    rc = true;
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return rc;
    }

    protected boolean installRepositoryRevisionBundle(RevisionManager rm, Execution context, FileTransferWrapper ftw)
            throws IOException, ConfigException, TransportException, DictionaryException, RevisionException {
        boolean rc = false;
        Repository.getRepositoryPath();
        InputStream is = null;
        try {
            is = ftw.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            NodeBuilder nb = new NodeBuilder();
            Node revisionsNode;
            try {
                revisionsNode = (Node) nb.process(br);

                List servicesNode = revisionsNode.children("service");
                for (int i = 0; i < servicesNode.size(); i++) {
                    Node serviceNode = (Node) servicesNode.get(i);
                    String serviceName = serviceNode.getAttribute("name");

                    List directoryNodes = serviceNode.children("directory");
                    for (int k = 0; k < directoryNodes.size(); k++) {
                        Node directoryNode = (Node) directoryNodes.get(k);

                        // Each listed directory is recreated as a revision of its service, tagged
                        // as coming from propagation.
                        rm.create(serviceName, directoryNode.getText(), "Propagation", true);
                    }
                }
            } catch (NodeBuilderException ex) {
                throw new RevisionException(ex);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        // This always returns false; the flag is never set.
        return rc;
    }

    protected void checkForUnclosedBundleOutpuStreams() throws RevisionException {
        if (isLocalStore) {
            store.checkForUnclosedLocalBundleOutpuStreams();
        } else {
            checkForUnclosedLocalBundleOutpuStreams();
        }
    }

    protected void uploadBundles() throws RevisionException {
        ArrayList l = null;
        // The pending list is swapped out under the lock so that concurrent callers upload each
        // batch only once, and the upload itself runs outside the lock.
        synchronized (this) {
            if (filesToUpload != null) {
                l = new ArrayList(filesToUpload);
                filesToUpload = null;
            }
        }
        if (l != null) {
            store.uploadBundles(l);
        }

    }

    protected boolean processSteps(TaskStatus schedulerStatus, SynchBase synchObject, SynchInstanceStatus synchStatus,
            List synchStepGroups, MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "processSteps");
        boolean rc = true;
        // synchStepGroups alternates an operation name with its list of steps, so entries are read
        // in pairs; a list of odd length would fail on get(i + 1). Groups run in order and stop
        // after the first group that reports failure.
        for (int i = 0; i < synchStepGroups.size() && rc; i += 2) {
            String operation = (String) synchStepGroups.get(i);
            List synchSteps = (List) synchStepGroups.get(i + 1);

            Execution.context().log().event(4, "REVISION_PROCESSING_SYNCH_STEPS", synchObject.getId(),
                    operation, new Integer(synchSteps.size()));
            // Threads are used only when the synch object allows more than one in parallel and the
            // group has more than one step; otherwise the steps run in order on this thread.
            boolean multiThreaded = synchObject.getParallelCount() > 1 && synchSteps.size() > 1;
            if (synchSteps != null && synchSteps.size() > 0) {
                if (multiThreaded) {
                    rc = processMultiThreaded(schedulerStatus, synchObject, synchStatus, operation, synchSteps,
                            availableCount, synchObject.getParallelCount());
                } else {
                    rc = processSingleThreaded(schedulerStatus, synchStatus, operation, synchSteps, availableCount);
                }
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "processSteps");
        return rc;
    }

    protected boolean processSingleThreaded(TaskStatus schedulerStatus, SynchInstanceStatus synchStatus,
            String operation, List synchSteps, MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "processSingleThreaded");
        boolean rc = true;
        Execution context = Execution.context();

        for (int i = 0; i < synchSteps.size(); i++) {
            SynchronizationStep step = (SynchronizationStep) synchSteps.get(i);
            boolean requiresCount = step.requiresCount();
            if (requiresCount) {
                waitForAvailableCount(availableCount);
            }
            try {
                context.log().event(4, "REVISION_SINGLE_THREADED_PROCESSING_STEP", step.identity());
                step.execute(synchStatus, availableCount);
                context.log().event(4, "REVISION_SINGLE_THREADED_PROCESSED_STEP", step.identity());
                // Failure is read from the shared status after each step; the first failed step
                // stops the rest of this group and, through rc, the remaining groups in
                // processSteps.
                if (synchStatus.failed()) {
                    rc = false;
                    break;
                }
            } finally {
                // The permit is returned in finally so an exception from a step cannot leak it and
                // stall later steps that wait for a count.
                if (requiresCount) {
                    incrementAvailableCount(availableCount);
                }
            }
        }
        Execution.context().log().event(4, "LEFT_METHOD", "processSingleThreaded", synchStatus);
        return rc;
    }

    class StepWorker extends Thread {
        protected ArrayList completed;

        protected HashSet concurrent;

        protected Iterator it;

        protected SynchInstanceStatus synchStatus;

        protected MutableInteger availableCount;

        public StepWorker(ThreadGroup tg, String name, ArrayList completed, HashSet concurrent, Iterator it,
                SynchInstanceStatus synchStatus, MutableInteger availableCount) {
            super(tg, name);
            this.completed = completed;
            this.concurrent = concurrent;
            this.it = it;
            this.availableCount = availableCount;
            this.synchStatus = synchStatus;
        }

        public void run() {
            while (true) {
                SynchronizationStep step = null;
                synchronized (it) {
                    if (it.hasNext()) {
                        step = (SynchronizationStep) it.next();
                    } else {
                        break;
                    }
                }

                synchronized (concurrent) {
                    concurrent.add(step);
                }

                boolean requiresCount = step.requiresCount();
                if (requiresCount) {
                    waitForAvailableCount(availableCount);
                }
                try {
                    step.execute(synchStatus, availableCount);
                } finally {
                    if (requiresCount) {
                        incrementAvailableCount(availableCount);
                    }
                    synchronized (concurrent) {
                        concurrent.remove(step);
                    }
                    synchronized (it) {
                        // Adding to completed and calling notifyAll under the iterator's lock is
                        // what wakes the coordinator in processMultiThreaded; it counts finished
                        // steps against the list size, so every step, failed or not, must reach
                        // this line exactly once.
                        completed.add(step);
                        it.notifyAll();
                    }
                }
            }
            System.out.println(getName() + "exiting");
        }
    };

    protected boolean processMultiThreaded(TaskStatus schedulerStatus, SynchBase synchObject,
            SynchInstanceStatus synchStatus, String operation, List synchSteps, MutableInteger availableCount,
            int parallelCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "processMultiThreaded");
        boolean rc = true;
        // No more workers are started than there are steps, for example 3 steps with parallelCount
        // 8 start 3 workers.
        if (synchSteps.size() < parallelCount) {
            parallelCount = synchSteps.size();
        }

        HashSet concurrentInstances = new HashSet();
        StepWorker[] workers = new StepWorker[parallelCount];
        Iterator it = synchSteps.iterator();
        ArrayList completed = new ArrayList(parallelCount);
        Throwable failure = null;
        Execution context = Execution.context();

        String baseName = "Synch: " + synchObject.getId() + ": " + operation;
        ThreadGroup tg = new ThreadGroup(baseName);

        // The coordinator holds the iterator's lock while starting workers and only releases it
        // inside it.wait(), so no worker can take a step or report completion until the
        // coordinator is waiting and cannot miss a notifyAll.
        synchronized (it) {
            for (int i = 0; i < parallelCount; i++) {
                StepWorker sw = new StepWorker(tg, "worker" + i, completed, concurrentInstances, it, synchStatus,
                        availableCount);
                context.log().event(4, "REVISION_MULTI_THREADED_STARTED_THREAD", sw.getName());
                workers[i] = sw;
                sw.start();
            }

            boolean done = false;
            try {
                while (!done) {
                    // Finished steps are checked before each wait; if every step completed before
                    // the first wait, waiting would block forever because no further notifyAll
                    // would come.
                    if (completed.size() == synchSteps.size()) {
                        break;
                    }
                    context.log().event(4, "REVISION_MULTI_THREADED_BEFORE_WAIT");
                    it.wait();
                    context.log().event(4, "REVISION_MULTI_THREADED_AFTER_WAIT", completed);
                    // A failure stops the wait loop but does not stop the workers: they keep
                    // taking remaining steps from the shared iterator, and the join below waits
                    // for all of them to drain it.
                    if (synchStatus.failed()) {
                        context.log().event(4, "REVISION_MULTI_THREADED_DETECTED_FAILURE",
                                synchStatus.getFailedInstances());
                        done = true;
                        rc = false;
                    }
                }
            } catch (InterruptedException ex) {
                context.log().event(4, "REVISION_MULTI_THREADED_BEFORE_INTERRUPTED", tg.getName());
                // Interruption is rethrown as ThreadDeath carrying the original exception as its
                // cause, so the unchecked error unwinds callers that declare no checked
                // exceptions.
                ThreadDeath dt = new ThreadDeath();
                dt.initCause(ex);
                throw dt;
            }
        }

        // join() thread;
        context.log().event(4, "REVISION_MULTI_THREADED_BEFORE_JOINING", new Boolean(rc));
        for (int i = 0; i < parallelCount; i++) {
            StepWorker sw = workers[i];
            try {
                // If this thread has been interrupted, workers are interrupted instead of joined
                // so shutdown is not held up by long-running steps.
                if (Thread.currentThread().isInterrupted()) {
                    context.log().event(4, "REVISION_MULTI_THREADED_INTERRUPTING", sw);
                    sw.interrupt();
                } else {
                    context.log().event(4, "REVISION_MUTLI_THREADED_JOINING", sw);
                    sw.join();
                }
            } catch (InterruptedException ex) {
                context.log().event(4, "REVISION_MUTLI_THREADED_INTERRUPTED", sw.getName());
                sw.interrupt();
            }
        }

        // An interrupt seen during joining is turned into ThreadDeath, matching how the wait loop
        // and waitForAvailableCount report interruption.
        if (Thread.currentThread().isInterrupted()) {
            context.log().event(4, "REVISION_MUTLI_THREADED_INTERRUPTED", tg.getName());
            throw new ThreadDeath();
        }

        context.log().event(4, "REVISION_MUTLI_THREADED_AFTER_JOINING", failure);

        context.log().event(4, "LEFT_METHOD", "processMultiThreaded");
        return rc;
    }

    public SynchGroup getSynchGroup(TaskStatus schedulerStatus, InstanceEnvironment env, String groupName)
            throws RevisionException {
        String appName = application.getRawName();

        SynchGroup synchGroup = null;
        try {
            synchGroup = Instance.getInstance().getSynchGroup(groupName, env);
        } catch (TransportException ex) {
            handleException(schedulerStatus, "Unable to find synch group definition with name " + groupName, ex);
        }

        // If the group lookup failed, synchGroup is still null here unless handleException throws.
        List failedStatus = synchGroup.checkConnectivity(schedulerStatus, appName);
        // Every unreachable instance is logged, and then a single exception names them all, comma
        // separated, so synchronization does not start with only part of the group reachable.
        if (failedStatus != null && failedStatus.size() > 0) {
            Log log = Execution.context().log();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < failedStatus.size(); i++) {
                SynchInstanceStatus sis = (SynchInstanceStatus) failedStatus.get(i);
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(sis.getName());
                log.event(0, "REVISION_CONTACT_REMOTE_INSTANCE_FAILED", sis.getName(),
                        sis.getActingInstance(), sis.getFailure());
            }
            throw new RevisionException("REVISION_CONTACT_REMOTE_INSTANCES_FAILED", new Object[] { groupName, appName,
                    sb.toString() });
        }

        return synchGroup;
    }

    protected void waitForAvailableCount(MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "waitForAvailableCount");
        synchronized (availableCount) {
            Execution.context().log().event(4, "REVISION_AVAILABLE_COUNT",
                    new Integer(availableCount.value()));
            // availableCount is a counting permit shared by every step that requiresCount, across
            // threads; a caller blocks until at least one permit is free, then takes exactly one.
            while (availableCount.value() <= 0) {
                try {
                    availableCount.wait();
                } catch (InterruptedException ex) {
                    ThreadDeath dt = new ThreadDeath();
                    dt.initCause(ex);
                    throw dt;
                }
            }
            availableCount.decrement(1);
            Execution.context().log().event(4, "REVISION_NEW_AVAILABLE_COUNT",
                    new Integer(availableCount.value()));
        }
        Execution.context().log().event(4, "LEFT_METHOD", "waitForAvailableCount");
    }

    protected void incrementAvailableCount(MutableInteger availableCount) {
        Execution.context().log().event(4, "ENTERED_METHOD", "incrementAvailableCount");
        synchronized (availableCount) {
            availableCount.increment(1);
            Execution.context().log().event(4, "REVISION_NEW_AVAILABLE_COUNT",
                    new Integer(availableCount.value()));
            // notify wakes a single waiter, which is enough because exactly one permit was
            // returned; every waitForAvailableCount must be paired with one
            // incrementAvailableCount, which processSingleThreaded and StepWorker do in finally
            // blocks.
            availableCount.notify();
        }
        Execution.context().log().event(4, "LEFT_METHOD", "incrementAvailableCount");
    }
}
