/*
 * Sets up the generic domain data service for the ontology domain by naming its data directory and
 * service name, and by handing out the domain client of the service held in the current execution
 * context.
 */
package com.renrevia.dictionary.ontology.impl;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.domain.impl.DomainDataServiceImpl;

import java.util.Map;

/**
 * Implementation of the domain data service for the dictionary/ontology domain.
 */
public class OntologyDomainDataServiceImpl extends DomainDataServiceImpl {

    /**
     * The ontology synch service also uses this value to build the ontology/revision path that its
     * bundle filter accepts.
     */
    public final static String ONTOLOGY_BASE_DIR = "ontology";

    static {
        new String("$Id: OntologyDomainDataServiceImpl.java 42649 2012-06-18 16:26:55Z jdoe@mail.example $");
    }

    public OntologyDomainDataServiceImpl(String user, Map userDataConfig)
            throws UserDataException {
        super(user, userDataConfig);
    }


    /* ------------------------------------------------------------------------
     * Begin DomainDataService methods
     * --------------------------------------------------------------------- */

    @Override
    protected String getDataDir() {
        return ONTOLOGY_BASE_DIR;
    }

    @Override
    protected String getServiceName() {
        return "ontologyDomainDataService";
    }
    /**
     * Get the DomainDataServiceClient
     */
    @Override
    public DomainDataServiceClient getDomainClient() {
        // A UserDataException is printed and turned into a null return, so callers must be ready
        // for a missing client.
        try {
            return Execution.context().domainDataService().getDomainClient();
        } catch (UserDataException ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
