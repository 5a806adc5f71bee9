/*
 * Builds a tree of synchronization groups, sets and instances from a configuration and uses it to
 * find log extraction services. The static create method checks that the named group exists and
 * reads it in one of two layouts. In the indexed "synchInstance" layout every kept instance goes
 * into a single set. In the nested-map layout, createSynchSet and createSynchInstance call each
 * other recursively over "set" and "instance" lists. The finished group is bound to its
 * environment and configuration through setInternal before it is returned, and getLogServices
 * later walks all its instances.
 */
package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.infra.trnsp.TransportNoSynchGroupException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.log.LogEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SynchGroup extends SynchBase implements ILogConstants {
    private static final long serialVersionUID = 8100L;
    static {
        new String("$Id: SynchGroup.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    protected static final String TYPE = "Group";
    /**
     * Upper bound on parallel work; create defaults it to 4, while createSynchInstance defaults it
     * to 1 when the map omits it.
     */
    protected int maxParallelCount;
    /**
     * Controls whether the identity string reports "allAtOnce" or "sequential".
     */
    protected boolean redeployAllAtOnce;

    // ==========================================================CONSTRUCTORS========================================

    public SynchGroup(final String name, final boolean redeployAllAtOnce,final int maxParallelCount, final int parallelCount, final List sets) {
        super(name, sets, parallelCount);
        this.redeployAllAtOnce = redeployAllAtOnce;
        this.maxParallelCount = maxParallelCount;
    }

    // ==========================================================PUBLIC METHODS========================================

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchBase#getType()
     */
    @Override
    protected String getType() {
        return TYPE;
    }

    public int getMaxParallelCount() {
        return maxParallelCount;
    }

    /**
     * Throws TransportNoSynchGroupException when no group has this name, and TransportException
     * when the group yields no sets. Any ConfigException raised while reading is wrapped as
     * BAD_SYNCH_GROUP_DEFINITION.
     */
    @SuppressWarnings("unchecked")
    public static SynchGroup create(final InstanceEnvironment env, final Config synchConfig, final String name) throws TransportException {
        SynchGroup rc = null;

        try {
            // Read the parameters from the configuration
            final ArrayList sets = new ArrayList();
            boolean redeployAllAtOnce = false;
            int parallelCount = 1;
            int maxParallelCount = 4;

            final Key SYNCH_GROUP_KEY = new Key("synchGroup[]");

            final Key SYNCH_GROUP_INSTANCE_KEY = new Key("synchGroup[].synchInstance[].instance");
            final Key SYNCH_GROUP_LOAD_DATA_KEY = new Key("synchGroup[].synchInstance[].loadData");
            final Key SYNCH_GROUP_SAVE_DATA_KEY = new Key("synchGroup[].synchInstance[].saveData");

            final Key SYNCH_GROUP_REDEPLOY_ALL_AT_ONCE_KEY = new Key("synchGroup[].redeployAllAtOnce");

            // This check runs before either layout is read, so an unknown name fails fast.
            if(!synchConfig.exists(new Key(SYNCH_GROUP_KEY, name))) {
                throw new TransportNoSynchGroupException(name);
            }

            // New style synch file
            if(synchConfig.exists(new Key(SYNCH_GROUP_INSTANCE_KEY, new String[] {name, "0"}))) {

                // Group can override default redeployAll value
                Boolean tempBoolean = (Boolean)synchConfig.get(SYNCH_GROUP_REDEPLOY_ALL_AT_ONCE_KEY, name);
                if(tempBoolean != null) redeployAllAtOnce = tempBoolean.booleanValue();

                final ArrayList instances = new ArrayList();
                // Entries are probed by index from 0 until the configuration has no key for an
                // index. For example, with entries 0, 1 and 2, the loop stops at i = 3.
                for(int i = 0;; i++) {
                    Key k = new Key(SYNCH_GROUP_INSTANCE_KEY, new String[] {name, "" + i});
                    final Key realKey = synchConfig.getKey(k);
                    if(realKey == null) {
                        break;
                    }
                    // The instance name is the first argument of the key as resolved by the
                    // configuration, not of the probe key built above.
                    final String instanceName = (String)realKey.argsIterator().next();

                    k = new Key(SYNCH_GROUP_SAVE_DATA_KEY, new String[] {name, "" + i});
                    boolean saveData = false;
                    Boolean tmp = (Boolean)synchConfig.get(k);
                    if(tmp != null) saveData = tmp.booleanValue();
                    // An entry with saveData true is left out of the group. For example, if entry
                    // 1 of three is saveData, the set gets two instances. For the other entries,
                    // loadData defaults to true unless configured.
                    if(!saveData) {
                        k = new Key(SYNCH_GROUP_LOAD_DATA_KEY, new String[] {name, "" + i});
                        boolean loadData = true;
                        tmp = (Boolean)synchConfig.get(k);
                        if(tmp != null) loadData = tmp.booleanValue();

                        // New-style instances take the group-wide flag and the defaults 4 and 1,
                        // and have no nested sets.
                        instances.add(new SynchInstance(instanceName, loadData, redeployAllAtOnce, maxParallelCount,parallelCount, null));
                    }
                }
                // If every entry was skipped, no set is added, and the check below rejects the
                // group.
                if(instances.size() > 0) {
                    sets.add(new SynchSet(name, parallelCount, instances, null));
                }
            // old style synch file
            } else {
                // In the old layout, the group is one map whose "set" list holds nested set maps.
                final Map m = (Map)synchConfig.get(new Key("synchGroup[]"), name);
                Boolean tempBoolean = (Boolean)m.get("redeployAllAtOnce");
                if(tempBoolean != null) redeployAllAtOnce = tempBoolean.booleanValue();
                Integer tempInt = (Integer)m.get("parallelCount");
                if(tempInt != null) parallelCount = tempInt.intValue();
                tempInt = (Integer)m.get("maxParallelCount");
                if(tempInt != null) maxParallelCount = tempInt.intValue();

                final List setDefinitions = (List)m.get("set");
                if(setDefinitions != null) {
                    for(int i = 0; i < setDefinitions.size(); i++) {
                        final Map setInfo = (Map)setDefinitions.get(i);
                        final SynchSet set = SynchGroup.createSynchSet(setInfo);
                        sets.add(set);
                    }
                }
            }

            // Sanity check
            if(sets.size() == 0) {
                // The check applies to both layouts and rejects a group with nothing to
                // synchronize.
                throw new TransportException("SYNCH_GROUP_WITHOUT_SETS", new Object[] {name});
            }

            rc = new SynchGroup(name, redeployAllAtOnce, maxParallelCount, parallelCount, sets);
            // The group must be bound to the environment and configuration before its instances
            // can resolve remote endpoints.
            rc.setInternal(env, synchConfig);
        } catch(final ConfigException ex) {
            throw new TransportException("BAD_SYNCH_GROUP_DEFINITION", new Object[] {name}, ex);
        }

        return rc;
    }

    /**
     * Recursively turns a set map into a SynchSet. Its child sets come from "set" and its
     * instances from "instance". Missing lists leave empty collections, and parallelCount defaults
     * to 1.
     */
    @SuppressWarnings("unchecked")
    protected static SynchSet createSynchSet(final Map m) {
        SynchSet rc = null;

        final String name = (String)m.get("name");
        final ArrayList sets = new ArrayList();
        final ArrayList instances = new ArrayList();
        int parallelCount = 1;

        Integer tempInt = null;
        tempInt = (Integer)m.get("parallelCount");
        if(tempInt != null) {
        	parallelCount = tempInt.intValue();
        }

        final List setDefinitions = (List)m.get("set");
        if(setDefinitions != null) {
            for(int i = 0; i < setDefinitions.size(); i++) {
                final Map setInfo = (Map)setDefinitions.get(i);
                final SynchSet set = SynchGroup.createSynchSet(setInfo);
                sets.add(set);
            }
        }
        final List instanceDefinitions = (List)m.get("instance");
        if(instanceDefinitions != null) {
            for(int i = 0; i < instanceDefinitions.size(); i++) {
                final Map instanceInfo = (Map)instanceDefinitions.get(i);
                final SynchInstance instance = SynchGroup.createSynchInstance(instanceInfo);
                instances.add(instance);
            }
        }

        rc = new SynchSet(name, parallelCount, instances, sets);

        return rc;
    }

    /**
     * Builds an instance from a map. Its defaults differ from the new-style path: loadData false
     * and maxParallelCount 1. Its own "set" list becomes nested sets, which makes it
     * mustStoreBundles.
     */
    @SuppressWarnings("unchecked")
    protected static SynchInstance createSynchInstance(final Map m) {
        SynchInstance rc = null;

        final String name = (String)m.get("name");
        final ArrayList sets = new ArrayList();

        boolean loadData = false;
        boolean redeployAllAtOnce = false;
        int maxParallelCount = 1;
        int parallelCount = 1;

        Boolean tempBoolean = null;
        Integer tempInt = null;

        tempBoolean = (Boolean)m.get("loadData");
        if(tempBoolean != null) {
            loadData = tempBoolean.booleanValue();
        }
        tempInt = (Integer)m.get("parallelCount");
        if(tempInt != null) {
        	parallelCount = tempInt.intValue();
        }
        tempInt = (Integer)m.get("maxParallelCount");
        if(tempInt != null) {
            maxParallelCount = tempInt.intValue();
        }
        tempBoolean = (Boolean)m.get("redeployAllAtOnce");
        if(tempBoolean != null) {
            redeployAllAtOnce = tempBoolean.booleanValue();
        }

        final List setDefinitions = (List)m.get("set");
        if(setDefinitions != null) {
            for(int i = 0; i < setDefinitions.size(); i++) {
                final Map setInfo = (Map)setDefinitions.get(i);
                final SynchSet set = SynchGroup.createSynchSet(setInfo);
                sets.add(set);
            }
        }

        rc = new SynchInstance(name, loadData, redeployAllAtOnce, maxParallelCount, parallelCount, sets);

        return rc;
    }

    /**
     * Returns a flat list of pairs: each remote instance followed by its log extraction service
     * object. Names of instances that could not be reached are appended to failed. Instances that
     * store data are skipped entirely.
     */
    @SuppressWarnings("unchecked")
    public List getLogServices(final String appName, final List failed) {
        final List rc = new ArrayList();

        // Obtain context objects
        final Log log = Execution.context().log();

        // The event is closed in the finally block, so it ends even when an unexpected exception
        // escapes.
        final EventInstance event = LogEvents.startLocateLogExtractionInstances(getName());
        try {
            final List allInstances = listAllInstances();
            if(allInstances != null) {
                final Iterator it = allInstances.iterator();
                while(it.hasNext()) {
                    final SynchInstance si = (SynchInstance)it.next();
                    try {
                        final RemoteInstance ri = si.getInstance();
                        if(!ri.shouldStoreData()) {
                            if(ri.isOperationAllowed(Instance.DOWNLOAD_LOGS)) {
                                try {
                                    final RemoteApplication ra = ri.getRemoteApplication(appName);
                                    // A null application means the instance does not host appName;
                                    // it is skipped without being recorded as failed.
                                    if(ra != null) {
                                        final Object logExtractionService = ra.locate("logExtractionService");
                                        if(logExtractionService == null) {
                                            System.out.println(ri.getName() + " does not deploy services log extraction service for application " + appName);
                                            // Skipping here keeps the result strictly paired,
                                            // since the instance is added only together with its
                                            // service.
                                            continue;
                                        }
                                        rc.add(ri);
                                        rc.add(logExtractionService);
                                    }
                                } catch(final TransportNoApplicationException ex) {
                                    // Application lookup failures record the remote raw name. The
                                    // outer handler records the synch instance name, because no
                                    // remote instance exists there.
                                    failed.add(ri.getRawName());
                                    log.event(LOG_FATAL, "GET_LOG_SERVICES_FAILED", new Object[] {getName(), appName, ri.getName()}, ex);
                                } catch(final TransportException ex) {
                                    failed.add(ri.getRawName());
                                    log.event(LOG_FATAL, "GET_LOG_SERVICES_FAILED_UNKNOWN", new Object[] {getName(), appName, ri.getName()}, ex);
                                }
                            } else {
                                // Instances that forbid log download are reported but not added to
                                // failed.
                                System.err.println(ri + " does not allow downloading of log files.");
                            }
                        }
                    } catch(final TransportException ex) {
                        failed.add(si.getName());
                        log.event(LOG_FATAL, "GET_LOG_SERVICES_FAILED_UNKNOWN", new Object[] {getName(), appName, si.getName()}, ex);
                    }
                }
            }
        } finally {
            LogEvents.endEvent(event);
        }
        return rc;
    }

    public boolean redeployAllAtOnce() {
        return redeployAllAtOnce;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchBase#identityOptions(java.lang.StringBuffer, int)
     */
    @Override
    protected StringBuffer identityOptions(final StringBuffer sb, final int indent) {
        // Appends the group options. For example, maxParallelCount 4 with sequential redeploy
        // gives ":4:sequential".
        sb.append(":").append(maxParallelCount);
        sb.append(":").append(redeployAllAtOnce ? "allAtOnce" : "sequential");
        return sb;
    }

    /*
     * (non-Javadoc)
     * @see com.renrevia.infra.SynchBase#identityMembers(java.lang.StringBuffer, int)
     */
    @Override
    protected StringBuffer identityMembers(final StringBuffer sb, final int indent) {
        // Groups add no member details to their identity.
        return sb;
    }

    /** For debugging purposes */
    public static void main(final String[] args) throws Exception {
        // Without an argument, the group named "default" is loaded from the current execution
        // configuration.
        String groupName = "default";

        if(args.length > 0) {
            groupName = args[0];
        }

        final SynchGroup group = SynchGroup.create(Instance.getInstance().getEnvironment(), Execution.context().config(), groupName);

        System.out.println(group);
        System.out.println(group.identity());

        System.out.println(group.getSets());
        // Checks connectivity for the current execution's raw name and prints the resulting
        // status.
        System.out.println(group.checkConnectivity(Execution.context().getRawName()));
    }

}
