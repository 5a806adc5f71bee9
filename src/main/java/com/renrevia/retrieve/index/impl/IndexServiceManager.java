/*
 * Supplies index service instances to the service framework. The normal instance is whatever
 * IndexService object the application configuration holds under the service's key, and the
 * synchronized instance is a new SynchIndexService.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.revision.AbstractServiceManager;

public class IndexServiceManager extends AbstractServiceManager implements ServiceManager, ILogConstants {

    static {
        // Declares modifying the revision manager as the one operation this manager treats as
        // modifiable.
        modifiableOperations = new ExecutionOperation[] { ExecutionOperation.MODIFY_REVISION_MANAGER };
    }

    @Override
    protected Object newInstance(ContextService service, Application app, ExecutionMode mode)
        throws TransportException 
    {
                
        IndexService rc = null;
        try {
        	 rc = (IndexService)app.config().get(service.key);
        } catch (ConfigException ex) {
        	 // Configuration lookup failures surface as TransportException.
        	 throw new TransportException(ex);
        }

        return rc;
    }

    @Override
    protected Object newSynchInstance(ContextService service, Application app) throws TransportException {
        return new SynchIndexService();
    }

}
