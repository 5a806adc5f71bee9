/*
 * Configuration controller that builds a RevisionServiceManager bound to the instance's revision
 * store; get ignores its argument and creates a new manager on every call.
 */
package com.renrevia.revision;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Instance;

public class RevisionServiceManagerController implements Controller, ILogConstants, IConfigConstants {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    private static final String RCSId = "$Id: RevisionServiceManagerController.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";

    static {
        new String(RCSId);
    }

    public Object get(Object value) throws ConfigControllerException {
        // The store is looked up when get runs, so each manager holds the store current at that
        // moment.
        RevisionStore rstore = Instance.getInstance().revisionStore();
        return new RevisionServiceManager(rstore);
    }

}
