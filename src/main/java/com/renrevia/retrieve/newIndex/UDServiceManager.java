/*
 * Builds the services this manager provides. newInstance creates an UnstructuredDataServiceImpl
 * bound to this manager and the application, and rethrows construction failure as
 * TransportException. newSynchInstance returns a fresh SynchUDS.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.revision.AbstractServiceManager;

public class UDServiceManager extends AbstractServiceManager implements ServiceManager, ILogConstants {

    static {
        new String("$Id: UDServiceManager.java 42649 2012-06-18 16:26:55Z author.two@mail.example $");
        // Sets the inherited static list of operations to the single MODIFY_REVISION_MANAGER
        // operation.
        modifiableOperations = new ExecutionOperation[] { ExecutionOperation.MODIFY_REVISION_MANAGER, };
    }

    protected Object newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException {
        UnstructuredDataService rc = null;
        try {
            rc = new UnstructuredDataServiceImpl(this, app);
            return rc;
        } catch (UnstructuredDataException ex) {
            throw new TransportException(ex);
        }
    }

    protected Object newSynchInstance(ContextService service, Application app) throws TransportException {
        return new SynchUDS();
    }

}
