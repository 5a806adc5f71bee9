package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.util.xml.Node;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Caches one revision manager per application UUID and execution mode, and tracks which
 * applications are in exclusive mode. Every method that touches the maps is synchronized on this
 * instance.
 */
public class RevisionServiceManager extends RevisionBase implements ServiceManager, ILogConstants {

    /*
     *******************************************
     * Constants
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionServiceManager.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";

    static {
        new String(RCSId);
    }

    /*
     *******************************************
     * Traits
     *******************************************
     */
    protected HashMap app2DefaultMap;
    /**
     * Holds managers for modes allowed to modify the revision manager. It is kept apart from the
     * default map so edits there never leak into default callers.
     */
    protected HashMap app2IndexingMap;

    protected RevisionStore store;

    /*
     * Shows the exclusive access info for an application. While an entry exists for an application, no other
     * caller can enter the exclusive mode for it.
     * 
     * The values map is application raw name into an Object[] that containes some info about the exlcusive state.
     */
    protected HashMap app2ExclusiveInfoMap;

    /*
     *******************************************
     * Ctor
     *******************************************
     */

    public RevisionServiceManager() {
        this.app2DefaultMap = new HashMap();
        this.app2IndexingMap = new HashMap();
        this.app2ExclusiveInfoMap = new HashMap();
    }

    public RevisionServiceManager(RevisionStore store) {
        this();

        // A null store here is filled from the application's instance on the first getInstance
        // call.
        this.store = store;
    }

    /*
     *******************************************
     * ServiceManager interface
     *******************************************
     */

    public void setService(ContextService service) {
    }

    /**
     * Returns a clone of the cached revision manager of the application, loading it first if needed. If the
     * revision store is empty, the error is sent to the log and null is returned.
     */
    public synchronized Object getInstance(ContextService service, Application app, ExecutionMode mode)
            throws TransportException {
        RevisionManager rc = null;

        // Determine which map we're using.
        HashMap map = this.getModeMap(mode);

        try {
            // A key mapped to null marks an application that is shutting down, so the key check
            // must come before the null check.
            if (map.containsKey(app.getUUID()) == true) {
                rc = (RevisionManager) map.get(app.getUUID());
                if (rc == null) // We're in shutdown
                    throw new RevisionException("REVISION_APPLICATION_UNAVAILABLE",
                            new Object[] { app.toString() });
            }
            else {
                // The store is resolved lazily and then reused for every application.
                if (this.store == null)
                    this.store = app.instance().revisionStore();

                // Revision -1 asks the store for the latest revision.
                rc = this.load(app, -1, mode, map, false);

                // If we are not in indexing mode, we should remove any
                // previous instance of the revision manager for indexing.
                // We'll create that on-demand.
                if (map == this.app2DefaultMap)
                    this.app2IndexingMap.remove(app.getUUID());
            }

            // Clone the proxy and return it.
            try {
                // Callers get a clone, so per-caller state never changes the cached manager.
                rc = (RevisionManager) rc.clone();
            }
            catch (CloneNotSupportedException ex) {
                throw new TransportException(ex);
            }
        }
        catch (RevisionStoreEmptyException ex) {
            Log log = Execution.context().log();
            // On an empty store nothing is thrown and null is returned, so callers must handle a
            // null manager.
            log.event(2, "REVISION_STORE_EMPTY", app.getRawName());
            log.rundown();
        }
        catch (RevisionException ex) {
            throw new TransportException(ex);
        }

        return rc;
    }

    public synchronized Object reload(Application app, ExecutionMode mode) throws TransportException {
        RevisionManager rc = null;

        try {
            // Revision -1 reloads to whatever revision the store reports as newest.
            rc = this.reload(app, -1, mode, true);
        }
        catch (RevisionException re) {
            throw new TransportException(re);
        }

        return rc;
    }

    synchronized RevisionManager reload(final Application app, final int newRevision, final ExecutionMode mode,
            boolean reload) throws RevisionException {
        RevisionManager rc = null;

        // Determine which map we're using.
        HashMap map = this.getModeMap(mode);

        // A null result means the store had no new revision; the caches are then left as they are.
        rc = this.load(app, newRevision, mode, map, reload);

        // Drop the cached revision manager of the other map; it is
        // created again on demand.
        if (rc != null) {
            // Only the map that was reloaded keeps its manager; the other map is cleared so it is
            // rebuilt from the new revision on demand.
            if (map == this.app2DefaultMap) {

                this.app2IndexingMap.remove(app.getUUID());
            }
            else {
                this.app2DefaultMap.remove(app.getUUID());
            }
        }
        return rc;
    }

    private synchronized RevisionManager load(final Application app, final int newRevision,
            final ExecutionMode mode, final HashMap map, final boolean reload) throws RevisionException {

        return this.load(this, this.store, app, newRevision, mode, map, reload);
    }

    /**
     * Loads the revision info of an application from the store and caches a new revision manager for it in the
     * given map.
     */
    static synchronized RevisionManager load(final RevisionServiceManager manager, final RevisionStore store,
            final Application app, int newRevision, final ExecutionMode mode, final HashMap map,
            final boolean reload) throws RevisionException {
        // First open the revision info.
        RevisionManager rc = null;
        Node rawInfo = null;

        int runtimeRevision = -1;
        if (reload) {
            try {
                // The store returns null when no revision newer than the given one exists.
                rawInfo = store.reload(app.getRawName(),
                        app.getInstance().isOperationAllowed(Instance.USE_REVISION_STATE), newRevision);
                if (rawInfo == null) { // there has to be a new revision, if it is not
                    Execution.context().log()
                            .event(3, "REVISION_NO_NEW_REVISION_FOUND", new Integer(newRevision));
                    return null;
                }
                else { // need to make sure we get the correct value for new revision in case it was -1
                    Node revisionNode = rawInfo.child("revision");
                    if (revisionNode != null) {
                        String tmp = revisionNode.getAttribute("id"); // get the new one
                        if (tmp != null) { // override new revision
                            // When -1 was passed, this replaces it with the concrete id from the
                            // revision node, so the manager records the real number. A non-numeric
                            // id throws NumberFormatException.
                            newRevision = Integer.parseInt(tmp);
                        }
                    }
                }
            }
            catch (RevisionStoreEmptyException ex) {
                // The revision store is empty - i.e. no application checked out yet.
                // We have to build an empty revision treenode.
                Log log = Execution.context().log();
                log.event(2, "REVISION_STORE_EMPTY", app.getRawName());
                log.rundown();
                // An empty store yields an empty root node, so the manager is still built with no
                // tree and the call goes on.
                rawInfo = new Node("root", new LinkedHashMap());
            }
        }
        else {
            try {
                rawInfo = store.load(app.getRawName(),
                        app.getInstance().isOperationAllowed(Instance.USE_REVISION_STATE), newRevision);
            }
            catch (RevisionStoreEmptyException ex) {
                // The revision store is empty - i.e. no application checked out yet.
                // We have to build an empty revision treenode.
                Log log = Execution.context().log();
                log.event(2, "REVISION_STORE_EMPTY", app.getRawName());
                log.rundown();
                rawInfo = new Node("root", new LinkedHashMap());
            }
            catch (Throwable t) {
            	// A wrapped empty-store exception is handled like an empty store; anything else is rethrown.
                if (!( RenreviaException.instanceOf(t, RevisionStoreEmptyException.class))) {	
                    // ThreadDeath is rethrown unwrapped so thread termination is not turned into a
                    // checked exception.
                    if(t instanceof ThreadDeath) {
	                    throw (ThreadDeath)t;
                    }
                    throw new RevisionException(t);
                }
                else {
                    // The revision store is empty - i.e. no application checked out yet.
                    // We have to build an empty revision treenode.
                    Log log = Execution.context().log();
                    log.event(2, "REVISION_STORE_EMPTY", app.getRawName());
                    log.rundown();
                    rawInfo = new Node("root", new LinkedHashMap());					
                }
            }
            // Notice we do not check revision of returned rawInfo here
        }
        // A missing or blank runtime attribute leaves the runtime revision at -1. For example, " 7
        // " becomes 7.
        String tmp = rawInfo.getAttribute("runtime");
        if ((tmp != null) && ((tmp = tmp.trim()).length() > 0))
            runtimeRevision = Integer.parseInt(tmp);

        String storeId = rawInfo.getAttribute("storeId");
        rc = new RevisionManagerImpl(manager, store, storeId, app, mode, rawInfo, newRevision, runtimeRevision);

        // Put the info into the cache.
        map.put(app.getUUID(), rc);

        return rc;
    }

    /**
     * This method is call sometimes twice. This is perfectly fine.
     */
    public synchronized void shutdownInstance(Object service, Application app) throws TransportException {
        try {
            // A key mapped to null means shutdown has already been done for this application.
            if (this.app2DefaultMap.containsKey(app.getUUID()) == true) {
                RevisionManager origManager = (RevisionManager) this.app2DefaultMap.get(app.getUUID());
                if (origManager == null)
                    throw new RevisionException("REVISION_APPLICATION_SHUTDOWN_ALREADY",
                            new Object[] { app.toString() });

                // Remove it.
                this.app2DefaultMap.remove(app.getUUID());
            }

            // The indexing entry is removed even when no default entry exists, so a second call
            // does no harm.
            this.app2IndexingMap.remove(app.getUUID());
        }
        catch (RevisionException ex) {
            throw new TransportException(ex);
        }
    }

    RevisionStore getStore() {
        return this.store;
    }

    /*
     ************************************
     * Other methods
     ************************************
     */

    private HashMap getModeMap(ExecutionMode mode) {
        HashMap rc = this.app2DefaultMap;

        // Synchronization and repository checkout get a fresh map on each call, so their managers
        // are never cached or shared.
        if (mode.equals(ExecutionMode.SYNCHRONIZATION) == true || mode.equals(ExecutionMode.REPOSITORY_CHECKOUT)) {
            // When we're synchronizing we want to do a complete revisionManager reload
            // this means that it has to be completely isolated from the default reivionManager.
            rc = new HashMap();
        }
        else if (mode.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
            rc = this.app2IndexingMap;
        }

        return rc;
    }

    public void dump() {
        AbstractServiceManager.dumpMap("app2DefaultMap", this.app2DefaultMap);
        AbstractServiceManager.dumpMap("app2IndexingMap", this.app2IndexingMap);
    }

    /**
     * Use this method for putting an application into the exclusive mode.
     * 
     * @param appRawName the raw name of the application
     * @param info an arbitrary Object[] containing necessary info for clients trying to get exclusive mode, while
     * it is already active.
     * 
     * @throws TransportException if the application is already in the exclusive mode.
     */
    public synchronized void enterExclusiveMode(String appRawName, Object[] info) throws TransportException {
        // Only the first caller may enter; later callers get the first caller's info in the
        // exception. A null info argument records nothing, so the application stays enterable.
        Object[] exclusiveInfo = (Object[]) this.app2ExclusiveInfoMap.get(appRawName);
        if (exclusiveInfo != null)
            throw new TransportException("REVISION_EXCLUSIVE_MODE", exclusiveInfo);

        this.app2ExclusiveInfoMap.put(appRawName, info);
    }

    /**
     * Use this method for leaving the exclusive mode.
     * 
     * @param appRawName the raw name of the application
     */
    public synchronized void leaveExclusiveMode(String appRawName) {
        // Removing an application that is not in exclusive mode does nothing.
        this.app2ExclusiveInfoMap.remove(appRawName);
    }
}
