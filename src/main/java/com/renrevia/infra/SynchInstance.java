/*
 * Represents one deployment target in the synchronization tree. It is a SynchGroup leaf that also
 * carries a loadData flag and may own nested sets. It resolves its remote instance, application
 * and revision manager through the Instance singleton, using the environment and synch
 * configuration bound to it. Its connectivity check performs a real remote lookup and records the
 * result as a child status. If that lookup fails, every dependent instance is marked unreachable.
 */
package com.renrevia.infra;

import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionManager;

import java.util.List;

public class SynchInstance extends SynchGroup {
    private static final long serialVersionUID = 8100L;
    protected static final String TYPE = "Instance";
    /**
     * Reported as "loadData" or "switchOnly" in the identity string, and returned by loadData().
     */
    protected boolean loadData;

    // ==========================================================CONSTRUCTORS========================================

    public SynchInstance(final String name, final boolean loadData, final boolean redeployAllAtOnce,final int maxParallelCount, final int parallelCount, final List sets) {
        super(name, redeployAllAtOnce, maxParallelCount, parallelCount, sets);
        this.loadData = loadData;
    }

    // ==========================================================PUBLIC METHODS========================================

    public RemoteInstance getInstance() throws TransportException {
        // Resolution depends on the environment and configuration set when the tree was created,
        // and is repeated on every call.
        return Instance.getInstance().getRemoteInstance(getEnvironment(), getSynchConfig(), name);
    }

    public RemoteApplication getApplication(final String appName) throws TransportException {
        return getInstance().getRemoteApplication(appName);
    }

    public RevisionManager revisionManager(final String appName) throws TransportException {
        // Fetching the revision manager needs a round trip to the remote application, which is why
        // checkConnectivity uses it as a probe.
        return (RevisionManager)getApplication(appName).locate("revisionManager");
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchGroup#checkConnectivity(java.lang.String,
     * com.renrevia.infra.SynchInstanceStatus)
     */
    @Override
	public SynchInstanceStatus checkConnectivity(final String appName, SynchInstanceStatus status) {
        // Each check gets its own status entry, attached as a child before any remote call, so a
        // failure is still recorded under the caller's status.
        final SynchInstanceStatus sis = new SynchInstanceStatus(getName(), Instance.getInstance().getRawName());
        sis.addStep("checkConnectivity");
        status.setChild(sis);
        try {
            revisionManager(appName); // Do a method call on the remote server
            sis.stepSucceeded();
            sis.setComplete();
            // Only after this instance answers does the inherited check continue to its nested
            // sets.
            status = super.checkConnectivity(appName, status);
        } catch(final TransportException ex) {
            sis.stepFailed(ex);
            
            // Mark all dependent blocks as failed
            final List dependentInstances = listAllInstances();
            for(int i = 0; i < dependentInstances.size(); i++) {
                final SynchInstance inst = (SynchInstance)dependentInstances.get(i);
                final SynchInstanceStatus sis2 = new SynchInstanceStatus(inst.getName(), Instance.getInstance().getRawName());
                sis2.addStep("checkConnectivity");
                status.setChild(sis2);
                sis2.stepFailed(new TransportException("INTERMEDIATE_INSTANCE_NOT_AVAILABLE", new Object[] {getName(), inst.getName(), ex}));
            }
        }
        
        return status;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchBase#identityMembers(java.lang.StringBuffer, int)
     */
    @Override
    protected StringBuffer identityMembers(final StringBuffer sb, final int indent) {
        return sb;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchGroup#identityOptions(java.lang.StringBuffer, int)
     */
    @Override
    protected StringBuffer identityOptions(final StringBuffer sb, final int indent) {
        super.identityOptions(sb, indent);
        // Extends the group options. For example, ":4:sequential" becomes
        // ":4:sequential:loadData", or ":4:sequential:switchOnly".
        sb.append(":").append(loadData ? "loadData" : "switchOnly");
        return sb;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchBase#getType()
     */
    @Override
    protected String getType() {
        return TYPE;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchBase#loadData()
     */
    @Override
    public boolean loadData() {
        return loadData;
    }

    /**
     * True only when the instance has nested sets. New-style instances are built with null sets,
     * so they return false.
     */
    public boolean mustStoreBundles() {
        return sets != null && sets.size() > 0;
    }

}
