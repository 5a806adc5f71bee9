package com.renrevia.infra.trnsp.local;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ILogConstants;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportBase;
import com.renrevia.infra.trnsp.TransportException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of a Transport which is restricted to a single Instance.
 *
 */
public class LocalTransport extends TransportBase implements Transport, ILogConstants {

    static { new String("$Id: LocalTransport.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

    /**
     * Construct a local transport instance
     * The name of the local transport is "LocalTransport".
     */

    public LocalTransport() {
        // The name is fixed, so every local transport logs under the same name next to its UUID.
        name = "LocalTransport";
    }

    /**
     * Adds newly configured services to the application's existing service map, or builds a new
     * map on first deployment. Returns the map now stored for the application.
     */
    public HashMap deployApplication(Application app, String configPrefix) throws TransportException {
        HashMap sm = null;

        // Service names are defined via the configuration.
        if ((sm = getContextServiceMap(app)) != null) {

            Execution.context().log().event(LOG_INFORMATION, "DEPLOY_TRANSPORT_APPLICATION_SEEN", new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});

            HashMap tmp = buildContextServiceMap(app, configPrefix);
            Set newServiceNames = tmp.keySet();
            Iterator it = newServiceNames.iterator();
            while (it.hasNext()) {
                String newServiceName = (String) it.next();
                // A name that is already mapped keeps its current entry, so redeploying never
                // replaces a service, only adds new ones.
                if (!sm.containsKey(newServiceName)) {
                    sm.put(newServiceName, tmp.get(newServiceName));
                }
            }

            // The merged map is stored again after being changed in place.
            setContextServiceMap(app, sm);

        } else {

            Execution.context().log().event(LOG_INFORMATION, "DEPLOY_TRANSPORT_APPLICATION", new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});

            sm = buildContextServiceMap(app, configPrefix);
            setContextServiceMap(app, sm);
        }
        Execution.context().log().event(LOG_INFORMATION, "SERVICES_TRANSPORT_APPLICATION", new Object[]{getName(), getUUID().toString(), app.toString(), sm.keySet()});
        return sm;
    }

    /**
     * Local services need no registration step.
     */
    public void registerApplication(Application app)
            throws TransportException {
        // noop
    }

    /**
     * Undeploy an application.
     *
     * @param app the application
     * @throws TransportException on failure
     */
    public void undeployApplication(Application app)
            throws TransportException {

        // Undeploying an application that was never deployed only logs an event; the removal below
        // still runs.
        if (getContextServiceMap(app) == null) {
            Execution.context().log().event(LOG_INFORMATION, "APPLICATION_NOT_DEPLOYED_IN_UNDEPLOY", new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});
        }

        removeContextServiceMap(app);
    }

    /**
     * Find appServiceName implementation in localContext (app context)
     *
     * @param app        the application
     * @param appServiceName the name of the service
     * @param mode       the mode of the locate
     * @return the located service
     * @throws TransportException on failure
     */
    public synchronized Object locate(Application app, String appServiceName, ExecutionMode mode)
            throws TransportException {
        // Synchronized on this transport, so only one locate runs at a time on a given instance.
        return locateInternal(app, appServiceName, mode);
    }

    /**
     * Deploy a transport.
     *
     * @throws TransportException on failure
     */
    public void deployTransport()
            throws TransportException {
        Execution.context().log().event(LOG_INFORMATION, "DEPLOY_TRANSPORT", getName(), getUUID().toString());
        // Nothing to do, always ready
    }

    /**
     * Returns null instead of a service map; callers must expect that.
     */
    public HashMap importApplication(Application app)
            throws TransportException {
        // Nothing to do, already ready
        return null;
    }

}
