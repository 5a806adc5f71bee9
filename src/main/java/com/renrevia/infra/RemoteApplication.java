package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.LogWriterFactory;

import java.util.Set;

/**
 * Remote application definition to be used when
 * talking to another application.
 *
 * @see                     com.renrevia.infra.gateway.IGateway
 */

public class RemoteApplication extends Application
{
   static { new String("$Id: RemoteApplication.java 42649 2012-06-18 16:26:55Z builder@build.example $"); }

   private static final long serialVersionUID = 8100L;

/**
 * Construct a RemoteApplication
 *
 * @param   instance      the remote instance that owns the application
 * @param   name          the name of the application
 * @param   revision      the application's revision level
 * @param   config        the config
 * @param   logWriterFactory the log writer factory
 */
   public RemoteApplication(Instance instance, String name, int revision, Config config, LogWriterFactory logWriterFactory)
   {
      // Hands the config and log writer factory to the superclass; the three-argument constructor
      // below does not.
      super( instance, name, revision, config, logWriterFactory );
   }

/**
 * Constructor invoked by RemoteInternalApplication.
 *
 * @param   instance      the remote instance that owns the application
 * @param   appName       the name of the application
 * @param   revision      the application's revision level
 */
   protected RemoteApplication(Instance instance, String appName, int revision)
   {
       // No config or log writer factory is passed here; the wrapping subclass delegates its
       // lookups to a local application instead.
       super(instance, appName, revision);
   }

/**
 * Return the application's gateway server.
 *
 * @return                the gateway server for this application
 */
   public synchronized IGateway gateway()
   {
      // Synchronized on this application, so concurrent callers are serialized while the gateway
      // is obtained.
      return super.gateway();
   }

/**
 * Get the set of service names.
 *
 * @return                the names of the services supported by this application
 */
   public Set getServiceNames()
   {
      return super.getServiceNames();
   }

/**
 * Locate the named service within this application.
 *
 * @param   name          the symbolic name of the desired service
 * @return                the appropriate service object
 * @throws  TransportException        cannot connect to the remote application
 * @see     #getServiceNames
 */
   public Object locate( String name )
      throws TransportException
   {
      // Stays null only if the lookup in the superclass returns null; every transport failure
      // leaves through the rethrow instead.
      Object rc = null;
      
      try
      {
         rc = super.locate( name );
      }
      catch ( TransportException ex )
      {
         // The transport failure is rethrown with the owning instance name and the application
         // name as message arguments, and the original exception is kept as the cause.
         throw new TransportException( "REMOTE_LOCATE_EXCEPTION" , new Object[]{ instance().getName(), getName() }, ex);      
      }
      
      return rc;
   }

/**
 * Get the name for this application.
 *
 * @return                the name of the application
 */
   public String getName()
   {
      return super.getName();
   }

/**
 * Get the raw name for this application.
 *
 * @return                the raw name of the application
 */
   public String getRawName()
   {
      return super.getRawName();
   }

/**
 * Return an identifying string.
 *
 * @return                the identity string of the application
 */
   public String toString()
   {
      return super.toString();
   }
}
