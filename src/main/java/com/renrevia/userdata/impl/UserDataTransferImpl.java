/*
 * Returns the runtime data of either the domain or the ontology data service, chosen by a type
 * string, and forces a reload by shutting down both service instances and then reloading the
 * ontology. Service selection and the reload sequence each run while holding this object's
 * monitor. Failures during reload are reported only as a false result.
 */
package com.renrevia.userdata.impl;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.revision.RevisionedTransferFile;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.UserDataTransfer;

/**
 * Gives access to the runtime data of the domain and ontology data services.
 */
public class UserDataTransferImpl implements UserDataTransfer {

    /*
     * @see com.renrevia.userdata.UserDataTransfer#getRuntimeData(java.lang.String)
     */
    public RevisionedTransferFile getRuntimeData(String type) throws UserDataException {
        UserDataStore dds = null;
        synchronized (this) {
            // Only "domain" and "ontology" select a service; any other type leaves dds null.
            if (type.equals("domain")) {
                dds = Execution.context().domainDataService();
            } else if (type.equals("ontology")) {
                dds = Execution.context().ontologyDomainDataService();
            }
        }
        // The runtime data is fetched after the lock is released.
        return dds.getRuntimeData();
    }

    /*
     * @see com.renrevia.userdata.UserDataTransfer#ensureLatest()
     */
    public boolean ensureLatest() throws UserDataException {
        boolean rc = true;
        try {
            synchronized (this) {
                ServiceManager sm = ArchExecution.context().getApplication()
                        .getContextService("ontologyDomainDataService").getServiceManager();
                // A service without a service manager is not shut down, and the sequence
                // continues.
                if (sm != null) {
                    sm.shutdownInstance(Execution.context().ontologyDomainDataService(),
                            ArchExecution.context().getApplication());
                }
                sm = ArchExecution.context().getApplication()
                        .getContextService("domainDataService").getServiceManager();
                if (sm != null) {
                    sm.shutdownInstance(Execution.context().domainDataService(),
                            ArchExecution.context().getApplication());
                }
                // The reload runs after both services have been shut down, still inside the lock.
                Execution.context().reloadOntology();
            }
        } catch (Exception ex) {
            // Any exception, including one from the reload, yields false and its details are
            // dropped.
            rc = false;
        }
        return rc;
    }

    /*
     * For testing
     */
    public static void main(String[] args) throws Exception {
        // Fetches and prints the ontology runtime data; it needs a running execution context to
        // work.
        UserDataTransfer udf = new UserDataTransferImpl();
        RevisionedTransferFile ftw = udf.getRuntimeData("ontology");
        System.out.println("ftw = " + ftw);
    }

}
