package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.security.IAAS;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationStore;
import com.renrevia.query.QueryService;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.StringMappingService;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.SchedulerService;
import com.renrevia.search.RequestInfo;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.userdata.UserDataTransfer;
import com.renrevia.util.IReadWriteLock;
import com.renrevia.util.ewr.ErrorWarningResponse;
import com.renrevia.util.i18n.Language;

/** Execution context for the application architecture layer. */
public abstract class ArchExecution extends Execution {

  static {
    new String(
      "$Id: ArchExecution.java 8845 2008-04-22 19:23:32Z devuser $");
  }

  public static ArchExecution context() {
    return (ArchExecution)Execution.context.get();
  }

  public static ArchExecution archContext() {
    return (ArchExecution)Execution.context.get();
  }

  /**
   * ensure that an ExecutionContext exists for the thread retaining one from the thread local if
   * present, otherwise create one for the instance's application.
   */
  public static ArchExecution assureContext() {
    // The context lives in a thread-local, so each thread gets its own. The lock is acquired
    // before the context is set on the thread.
    ArchExecution rc = context();
    if (rc == null) {
      try {
        rc = Instance.getInstance().getApplication().createExecutionContext();
        rc.assureAppLock();
        setContext(rc);
      }
      catch (TransportException ex) {
        // The TransportException is wrapped as the cause of an unchecked exception, so this static
        // method needs no throws clause.
        RuntimeException rex = new RuntimeException("Instance startup failed.");
        rex.initCause(ex);
        throw rex;
      }
    }
    return rc;
  }

  /**
   * Ensure that a context exists for the thread and that it represents the application named by
   * the supplied name. If it already exists, no change occurs. Otherwise a context is created for
   * the application looked up by the new name and set on the thread.
   * 
   * @param newAppName
   * @return the newly created context, or null if the current one was kept
   */
  public ArchExecution assureContext(String newAppName) throws TransportException {
    // Returns null when the current context already belongs to newAppName. Callers must keep using
    // context() in that case.
    ArchExecution rc = null;
    ArchExecution currentContext = context();
    // Names are compared with getRawName, which matches the lookup by raw name below.
    if ((currentContext == null) || !currentContext.getRawName().equals(newAppName)) {
      Application newApp = Instance.getInstance().getApplicationByRawName(newAppName);
      ArchExecution newContext = newApp.createExecutionContext();
      setContext(newContext);
      rc = newContext;
    }
    return rc;
  }

  public static ArchExecution setContext(ExecutionImpl exec) {
    if (exec != null) {
      // Every setContext overload throws NULL_CONTEXT on null instead of clearing the context. Use
      // resetContext to clear it.
      Execution.context.set(exec);
      return exec;
    }
    throw new RenreviaRuntimeException("NULL_CONTEXT");
  }

  public static ArchExecution setContext(ArchExecution exec) {
    if (exec != null) {
      Execution.context.set((ExecutionImpl)exec);
      return exec;
    }
    throw new RenreviaRuntimeException("NULL_CONTEXT");
  }

  public static ArchExecution setContext(Execution exec) {
    if (exec != null) {
      // The casts throw ClassCastException unless exec really is an ExecutionImpl that is also an
      // ArchExecution.
      Execution.context.set((ExecutionImpl)exec);
      return ((ArchExecution)exec);
    }
    throw new RenreviaRuntimeException("NULL_CONTEXT");
  }

  public static void resetContext() {
    // This clears only the current thread's context. The null check protects against the
    // thread-local field itself being null.
    if (context != null) {
      context.set(null);
    }
  }

  public abstract Object locate(String name);

  public abstract void setRequestContext(RequestContext rc);

  /** set a new config object on the executionContext */
  public abstract void setConfig(Config config);

  /**
   * applies the changes from the provided source and returns the resulting Config object
   */
  public abstract Config applyConfigChanges(Source source) throws ConfigException;

  public abstract StringTableService stringtable() throws StringTableException;

  public abstract NavigationStore navigationStore() throws NavigationException;

  public abstract SchedulerService scheduler() throws SchedulerException;

  public abstract RevisionManager revisionManager() throws RevisionException;

  public abstract RevisionManager revisionManager(ExecutionMode mode) throws RevisionException;

  public abstract IGateway gateway() throws GatewayException;

  public abstract QueryService queryService() throws TransportException;

  public abstract UserDataTransfer userDataTransfer() throws TransportException;

  public abstract void setUser(IUser user) throws RenreviaSecurityException;

  public abstract void resetUser();

  public abstract Application getApplication();

  public abstract ArchExecution cloneOrSynchronizeApplication();

  public abstract ArchExecution synchronizeApplication();

  /**
   * Synchronize this context with the given application.
   * 
   * @param app - application to synchronize with
   */
  public abstract void synchronizeApplication(Application app);

  public abstract Key getServiceKey(String id, String keyContext) throws TransportException;

  public abstract Instance getInstance();

  public abstract String getActor();

  public abstract String getActorId();

  public abstract long getStartTime();

  public abstract long getDeployedTime();

  /**
   * <p>
   * Set the execution mode for this thread's utilization of this application.
   * </p>
   * 
   */
  public abstract ExecutionMode setExecutionMode(ExecutionMode em) throws TransportException;

  public abstract String getExecutionModeName();

  public abstract IAAS aas();

  public abstract void unloadAsMuchAsPossible();

  public abstract void reloadExternallyMaintainedServices() throws TransportException,
    RevisionException;

  public abstract IReadWriteLock getAppLock();

  public abstract IReadWriteLock assureAppLock();

  public abstract ArchExecution enterApplicationCode();

  public abstract ArchExecution enterApplicationCode(boolean forceReadLock);

  public abstract void leaveApplicationCode();

  public abstract void endThreadEvent();

  public abstract void setEWR(ErrorWarningResponse val);

  public abstract void setRequestInfo(RequestInfo requestInfo);

  public abstract void setRepositoryRefKey(String key);

  public abstract void setLocaleCode(String locale);

  public abstract void setUserID(String userId);

  public abstract void setRuntimeLanguage(Language language);

  public abstract StringMappingService stringMappingService() throws TransportException;
}
