/*
 * Hands out one structured data service per application, building it from the application's
 * configuration on first request and caching it in map. A shut-down application keeps its entry
 * with a null value, which getInstance and reload reject as unavailable. reload reports an
 * application never requested as not deployed. Synchronization mode bypasses the cache and gets a
 * new SynchStructuredDataService on each call.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ILogConstants;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractServiceManager;

import java.util.HashMap;
import java.util.Map;

public class StructuredDataServiceManager implements ServiceManager, ILogConstants {
  static {
    String v = "$Id: StructuredDataServiceManager.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
  }

  /**
   * A key with a null value marks a shut-down instance, which differs from a key never added.
   */
  private transient Map map = new HashMap();
  private ContextService service = null;

  public void setService(ContextService service) {
    this.service = service;
  }

  public synchronized Object getInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException {

    StructuredDataService structured = null;
    // Only the first service seen is kept; reload reuses it, since reload receives none of its
    // own.
    if (this.service == null) {
      this.service = service;
    }

    if (mode.equals(ExecutionMode.SYNCHRONIZATION)) {
      app.log().event(4, "STRUCTURED_SERVICE_MANAGER_SYNCHRONIZATION_SERVICE", service.name, mode.getName());
      return new SynchStructuredDataService();
    }

    if (map.containsKey(app)) {
      structured = (StructuredDataService) map.get(app);

      if (structured == null) {
        // the instance for this application has been shut down
        throw new TransportException("STRUCTURED_APPLICATION_UNAVAILABLE", new Object[] { app.toString() });
      }
    } else {
      structured = newInstance(service, app);
      map.put(app, structured);
    }

    return structured;
  }

  protected StructuredDataService newInstance(ContextService service, Application app) throws TransportException {

    StructuredDataService structured = null;
    if (this.service == null) {
      this.service = service;
    }

    try {
      // The application's configuration entry under the service key goes to
      // StructuredServiceController, which builds the implementation; a ConfigException becomes a
      // TransportException.
      Map m = (Map) app.config().get(service.key);
      structured = (StructuredDataService) new StructuredServiceController().get(m);
    } catch (ConfigException ex) {
      throw new TransportException(ex);
    }

    return structured;
  }

  public synchronized void shutdownInstance(Object obj, Application app) throws TransportException {
    // TODO Should we force the StructuredDataService to invalidate its caches (keymap at a minimum)
    if (map.containsKey(app)) {
      // The key stays with a null value, so later getInstance calls fail instead of building a new
      // instance.
      map.put(app, null);
    }
  }

  /**
   * Synchronized like getInstance, since it also replaces entries in the map.
   */
  public synchronized Object reload(Application app, ExecutionMode mode) throws TransportException {
    StructuredDataService structured = null;

    if (map.containsKey(app)) {
      structured = (StructuredDataService) map.get(app);

      if (structured == null) {
        // the instance for this application has been shut down
        throw new TransportException("STRUCTURED_APPLICATION_UNAVAILABLE", new Object[] { app.toString() });
      }
      structured = newInstance(this.service, app);
      map.put(app, structured);
    } else {
      // no instance was ever created for this application
      throw new TransportException("STRUCTURED_APPLICATION_NOT_DEPLOYED", new Object[] { app.toString() });
    }
    return structured;
  }

  public void dump() {
    AbstractServiceManager.dumpMap("map", map);
  }
}
