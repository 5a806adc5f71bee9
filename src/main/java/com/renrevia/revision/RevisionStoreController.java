package com.renrevia.revision;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.Execution;

import java.io.File;
import java.util.HashSet;

/**
 * Config factory that builds the revision store rooted at the execution context's data directory.
 */
public class RevisionStoreController implements Controller, ILogConstants, IConfigConstants {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    private static final String RCSId = "$Id: RevisionStoreController.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    static {
        new String(RCSId);
    }

    /**
     * This is the context's object factory method. It constructs the revision
     * store rooted at the data directory.
     * 
     * @param value
     *            - the native value of the element
     * 
     * @return the constructed object.
     */
    public Object get(Object value) throws ConfigControllerException {
        RevisionStore rc = null;
        try {
            // A null config value is rejected even though it is not otherwise used.
            if (value == null)
                throw new IncompleteConfigurationException("NULL_VALUE"); //$NON-NLS-1$

            // Passing an empty relative path gives the data directory itself as the store root.
            File baseDir = Execution.context().getDataFile(""); //$NON-NLS-1$
            HashSet services = null;
            // The store is built with a null services set.
            rc = new RevisionStoreImpl(baseDir, services);
        } catch (Exception ex) {
            // Every failure, including the null-value check, is wrapped together with the config
            // value.
            throw new ConfigControllerException(value, ex);
        }
        return rc;
    }
}
