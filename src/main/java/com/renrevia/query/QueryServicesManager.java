/*
 * Creates QueryService and QueryWorker instances for the transport framework. Synchronous creation
 * is always refused. Asynchronous creation first synchronizes the execution context with the
 * application, then checks that the context allows initializing a query worker or a query service.
 * If so, it reads the config value stored under recycled.key and resolves a class from it, either
 * a plain class name or the "class" entry of a map. It then builds the instance with the map as
 * the constructor argument, or through the no-argument constructor. A failure becomes a
 * TransportServiceCreationException unless a TransportServiceNotAvailableException appears in its
 * cause chain.
 */
package com.renrevia.query;

import com.renrevia.config.Config;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportServiceCreationException;
import com.renrevia.infra.trnsp.TransportServiceNotAvailableException;
import com.renrevia.revision.AbstractServiceManager;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * QueryServicesManager is responsable to create service instances (QueryService
 * and QueryWorker) using the transport framework
 * 
 */
public class QueryServicesManager
    extends AbstractServiceManager
{

  protected Object newSynchInstance(
    ContextService recycled,
    Application application )
      throws TransportException
  {
    // Callers of the synchronous path always get this exception, so no instance is ever built
    // here.
    throw new TransportException( "NOT_SYNCHABLE" );
  }

  protected Object newInstance(
    ContextService recycled,
    Application application,
    ExecutionMode executionMode )
      throws TransportException
  {
    Object rc;
    // The synchronized context is made current before its permissions and config are read below.
    ArchExecution ctx = ArchExecution.context().synchronizeApplication();
    ArchExecution.setContext( ctx );

    // Either permission is enough; without both, the method returns null and never reads config.
    if ( ctx.isOperationAllowed( Instance.INITIALIZE_QUERY_WORKER )
        || ctx.isOperationAllowed( Instance.INITIALIZE_QUERY_SERVICE ) )
    {
      rc = null;
      try
      {
        Config config = ctx.config();
        Object cfgVal = config.get( recycled.key );
        if ( cfgVal == null )
          throw new TransportServiceCreationException( recycled.name, null );

        Class c = null;
        String cName = null;
        // Set only when the config value is a Map; in that case the whole map, not just its class
        // name, goes to the constructor.
        boolean onProps = false;

        // A string value is taken as the class name itself. Any other non-Map value fails the Map
        // cast and is turned into a creation exception.
        if ( cfgVal instanceof String )
          cName = ( (String)cfgVal ).trim();
        else
          try
          {
            Object o = ( (Map)cfgVal ).get( QueryServiceConstants.IMPL_CLASSNAME_KEY );
            if ( o == null )
              throw new TransportServiceCreationException( recycled.name, null );
            if ( o instanceof String )
            {
              cName = (String)o;
              if ( cName != null )
                cName = cName.trim();
              onProps = true;
            }
            else
            {
              c = (Class)o;
              cName = c.getName();
              onProps = true;
            }
          }
          catch ( ClassCastException ex )
          {
            throw new TransportServiceCreationException( recycled.name, ex );
          }
        // A Class.forName failure here reaches the Throwable handler and is wrapped with
        // recycled.name.
        if ( c == null )
            if ( cName != null )
                c = Class.forName( cName );
        if ( c == null )
            throw new TransportServiceCreationException( recycled.name, null );
        Constructor cstr = null;
        // A string config never looks for the Map constructor. A map config without one falls back
        // to the no-argument constructor.
        if ( onProps )
            try
            {
              cstr = c.getConstructor( new Class[]{java.util.Map.class} );
            }
            catch ( NoSuchMethodException nsmex )
            {
              cstr = null;
            }
        if ( cstr != null )
            rc = cstr.newInstance( new Object[]{cfgVal} );
        else
            rc = c.newInstance();
      }
      catch ( ThreadDeath td )
      {
        // ThreadDeath is rethrown as it is, so that stopping a thread is not reported as a
        // creation failure.
        throw td;
      }
      catch ( Throwable t )
      {
        Throwable test;
        test = t;
        // Walks the cause chain. For example, if a constructor throws a
        // TransportServiceNotAvailableException, newInstance wraps it in an
        // InvocationTargetException, and this loop rethrows the inner exception unwrapped.
        do
          if ( test instanceof TransportServiceNotAvailableException )
            throw (TransportServiceNotAvailableException)test;

        while ( ( test = test.getCause() ) != null );
        throw new TransportServiceCreationException( recycled.name, t );
      }
    } else
    {
      rc = null;
    }
    return rc;
  }

}
