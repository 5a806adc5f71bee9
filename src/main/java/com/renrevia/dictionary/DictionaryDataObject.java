package com.renrevia.dictionary;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.XMLDomainDataObject;

import java.io.Serializable;

/**
 * Persistence always goes through the domain data service of the current execution context, never
 * through a service held by the object.
 */
public abstract class DictionaryDataObject extends XMLDomainDataObject implements Serializable {

    private static final long serialVersionUID = 8100;


    public DictionaryDataObject(String name, String type, Domain domain) {
        super(name, type, domain);
    }

    /**
     * 
     * Save this object through the domain data service.
     * 
     * @exception UserDataException when the save fails.
     */
    public void save() throws UserDataException {
        // Whether this inserts or updates is decided by the service, not here.
        Execution.context().domainDataService().save(this);

    }

    /**
     * 
     * Delete this object through the domain data service.
     * 
     * @exception UserDataException when the delete fails.
     */
    public void delete() throws UserDataException {
        Execution.context().domainDataService().remove(this);
    }

}
