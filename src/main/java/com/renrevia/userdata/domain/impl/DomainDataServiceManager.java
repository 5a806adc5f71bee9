/*
 * Creates domain data service instances for the service manager. A user-aware instance reads the
 * "userDataStore" map from the application configuration entry under the service key and builds a
 * DomainDataServiceImpl from it. The overload without a user passes null, and the synchronising
 * variant returns a SynchDomainDataService.
 */
package com.renrevia.userdata.domain.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractUserAwareServiceManager;
import com.renrevia.userdata.UserDataException;

import java.util.Map;

public class DomainDataServiceManager extends AbstractUserAwareServiceManager {

  static { new String ("$Id:$"); }
  
  protected static final String USER_DATA_CONFIG = "userDataStore";

  protected Object newInstance(ContextService service, Application app, ExecutionMode mode, String user) 
          throws TransportException {
      try {
          // A configuration failure or a store construction failure is rethrown as a
          // TransportException.
          Map config = (Map)app.config().get(service.key);
          Map userDataConfig = (Map)config.get(USER_DATA_CONFIG);
          return new DomainDataServiceImpl(user, userDataConfig);
      }
      catch (UserDataException e) {
          throw new TransportException(e);
      }
      catch (ConfigException e2) {
      	  throw new TransportException(e2);
      }
  }
  
  protected Object newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException {
      return newInstance(service, app, mode, null);
  }

  protected Object newSynchInstance(ContextService service, Application app) throws TransportException {
      return new SynchDomainDataService();
  }
}
