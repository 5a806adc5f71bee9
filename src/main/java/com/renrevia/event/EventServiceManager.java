/*
 * Supplies the event manager service. The regular factory builds a new EventManagerImpl bound to
 * the application and the context's log, while the synchronous factory returns null.
 */
package com.renrevia.event;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractServiceManager;

public class EventServiceManager extends AbstractServiceManager {

  static {
    final String __id = "$Id: EventServiceManager.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
  }

  protected Object newSynchInstance(ContextService contextService, Application app) throws TransportException {
    return null;
  }

  protected Object newInstance(ContextService contextService, Application app, ExecutionMode em) throws TransportException {
    return new EventManagerImpl(app, Execution.context().log());
  }

}
