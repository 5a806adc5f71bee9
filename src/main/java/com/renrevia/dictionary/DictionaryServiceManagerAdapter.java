package com.renrevia.dictionary;

import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractServiceManager;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;

import java.util.Map;

/**
 * The adapter-base class for Revisionable service-managers of a Dictionary.
 */
public abstract class DictionaryServiceManagerAdapter
        extends AbstractServiceManager {

    static { new String("$Id: DictionaryServiceManagerAdapter.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }

    private static final String DICTIONARY = "dictionary";

    private static final String LIST = "list";

    private static final String ENABLED = "enabled";

    private static final String DOMAIN_LISTS = "domain-list";

    /**
     * Construct and return a new instance for the given parameters.
     * 
     * @param client not null
     * @param domainLists not null
     * @param config the config from the service key in the application configuration.
     * @param mode the mode for which this instance will be created.
     * @return appropriate instance
     * @throws RenreviaException if there is a problem in creating the instance.
     */
    protected abstract Object newInstance(DomainDataServiceClient client,
            Map domainLists, Map config, ExecutionMode mode)
            throws RenreviaException;

    /**
     * Return a new instance of the class created by this ServiceManager.
     * <p>
     * This implementation simply delegates to the abstract newInstance()
     * method.
     */
    protected Object newInstance(ContextService service, Application app,
            ExecutionMode mode) throws TransportException {
        try {
            // The map is whatever is configured under this service's key; it may be null if the
            // key is absent.
            Map m = (Map) app.config().get(service.key);
            DomainDataService dds =
                Execution.context().domainDataService();
            // Passes every domain list, not only those for this service, which is what the
            // subclass receives as domainLists.
            Map enabledDomainLists = CollectionDomainListHelper.getAllDomainListMap();
            // The subclass always gets the runtime client of the domain data service.
            return newInstance(dds.getRuntimeClient(), enabledDomainLists, m,
                    mode);
        } catch (RenreviaException e) {
            // Wraps the failure because this override may only throw TransportException.
            throw new TransportException(e);
        }
    }
    
    protected Object newSynchInstance(ContextService service, Application app)  throws TransportException
    {
    	// A synchronous instance is built the same way with a null mode, so newInstance
    	// implementations must tolerate a null mode.
    	return newInstance( service, app, null );    	
    }
}
