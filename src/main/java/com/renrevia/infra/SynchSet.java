/*
 * Groups SynchInstance members with dependent sets held by SynchBase, and wraps the instance list
 * read-only at construction. Each operation first visits the member instances in list order and
 * then hands over to SynchBase for the dependent sets. Connectivity checking threads one status
 * object through all instances, dependent-instance listing appends the members (optionally
 * recursing into each) before the base's entries, and loadData stops at the first member that
 * reports true.
 */
package com.renrevia.infra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
* A named set of synchronization instances and dependent sets
*/
public class SynchSet extends SynchBase implements Serializable {

    private static final long serialVersionUID = 8100;
    /**
     * Returned by getType as the kind label of a set.
     */
    protected static String TYPE = "Set";
    protected List instances;
    
    /**
     * The read-only wrapper is a view of the caller's list, so later changes to that list still
     * show; a null list leaves instances null, which getInstances then returns.
     */
    public SynchSet(String name, int parallelCount, List instances, List sets) {
        super(name, sets, parallelCount);
        if(instances != null) {
            this.instances = Collections.unmodifiableList(instances);
        }
    }

    public List getInstances() {
        return instances;
    }

    /**
     * Each instance may return a different status object, which is passed to the next instance;
     * the status produced by the last instance goes to the dependent-set check and is returned.
     */
    public SynchInstanceStatus checkConnectivity(String appName, SynchInstanceStatus status) {
        if(instances != null) {
            for(int i=0; i<instances.size(); i++) {
                SynchInstance inst = (SynchInstance)instances.get(i);
                status = inst.checkConnectivity(appName, status);
            }
        }
        super.checkConnectivity(appName, status);
        return status;
    }
    
    /**
     * Order is each instance, followed by its own dependents when recurse is set, and then the
     * base's entries; list is reassigned because callees may return a different list.
     */
    protected List listDependentInstances(List list, boolean recurse) {
        if(instances != null) {
            for(int i=0; i<instances.size(); i++) {
                SynchInstance inst = (SynchInstance)instances.get(i);
                list.add(inst);
                if(recurse) {
                    list = inst.listDependentInstances(list, recurse);
                }
            }
        }
        list = super.listDependentInstances(list, recurse);
        return list;
    }


    protected StringBuffer identityOptions(StringBuffer sb, int indent) {
        return sb;
    }

    /**
     * Each member instance's identity is written on its own line at the given indent.
     */
    protected StringBuffer identityMembers(StringBuffer sb, int indent) {
        if(instances != null && instances.size() > 0) {
            Iterator it = instances.iterator();
            while(it.hasNext()) {
                SynchInstance inst = (SynchInstance)it.next();
                sb.append("\n");
                inst.identity(sb, indent);
            }
        }
        return sb;
    }

    protected String getType() {
        return TYPE;
    }
    
    /**
     * Returns a new list with dependent sets first and instances after, wrapped read-only.
     */
    public List getObjects() {
        ArrayList rc = new ArrayList();
        if(sets != null) {
            rc.addAll(sets);
        }
        if(instances != null) {
            rc.addAll(instances);
        }
        return Collections.unmodifiableList(rc);
    }

    /**
     * Returns true at the first instance whose loadData returns true, and then asks neither the
     * remaining instances nor the dependent sets; the base is consulted only when no instance
     * reports true.
     */
    public boolean loadData() {
        boolean rc = false;
        if(instances != null) {
            for(int i=0; i<instances.size(); i++) {
                SynchInstance instance = (SynchInstance)instances.get(i);
                if(instance.loadData()) {
                    rc=true;
                    break;
                }
            }
        }
        if(!rc) {
            rc = super.loadData();
        }
        return rc;
    }
    
    /**
     * Demo: builds a Group set of Europe and Japan, where the Japan instance depends on a HongKong
     * set, prints identities and dependent instances, then queries remote applications and
     * connectivity.
     */
    public static void main(String[] args) throws Exception {
        SynchInstance germany = new SynchInstance("Germany", true, true, 4, 1, null);
        SynchInstance france = new SynchInstance("France", true, true, 4, 1, null);
        ArrayList europeanInstances = new ArrayList();
        europeanInstances.add(germany);
        europeanInstances.add(france);
        SynchSet europe = new SynchSet("Europe", 2, europeanInstances, null);

        SynchInstance _hongkong = new SynchInstance("HongKong", true, true, 4, 1, null);
        ArrayList hongkongInstances = new ArrayList();
        hongkongInstances.add(_hongkong);
        SynchSet hongkong = new SynchSet("HongKong", 2, hongkongInstances, null);
        ArrayList japanSets = new ArrayList();
        japanSets.add(hongkong);
        SynchInstance _japan = new SynchInstance("Japan", true, true, 4, 1, japanSets);
        ArrayList japanInstances = new ArrayList();
        japanInstances.add(_japan);
        SynchSet japan = new SynchSet("Japan", 2, japanInstances, null);

        ArrayList groupSets = new ArrayList();
        groupSets.add(europe);
        groupSets.add(japan);
        SynchSet group = new SynchSet("Group", 1, null, groupSets);
        
        System.out.println("Germany: "+germany.identity());
        System.out.println("Europe: "+europe.identity());
        System.out.println("Group: "+group.identity());

        System.out.println("Dependent instances Group: "+group.listAllInstances());
        
        System.out.println("Remote instance Germany: "+germany.getInstance());

        RemoteApplication remoteApp  = germany.getInstance().getRemoteApplication(Execution.context().getRawName());
        RemoteApplication remoteApp2  = germany.getApplication(Execution.context().getRawName());

        System.out.println("Remote application "+Execution.context().getRawName()+" in Germany: "+remoteApp);
        System.out.println("Remote application2 "+Execution.context().getRawName()+" in Germany: "+remoteApp2);
        if(remoteApp != null) {
            System.out.println(remoteApp.locate("revisionManager"));
        }
        System.out.println(germany.revisionManager(Execution.context().getRawName()));

        List failed = germany.checkConnectivity(Execution.context().getRawName());

        System.out.println("Status Germany: "+failed);

        System.out.println("Failed instances in Europe: "+europe.checkConnectivity(Execution.context().getRawName()));
        System.out.println("Failed instances in Japan: "+japan.checkConnectivity(Execution.context().getRawName()));
    }
}
