package com.renrevia.infra;

import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.TransportException;

import java.util.Set;

/**
 * Every override delegates to the wrapped local application, so this object presents a local
 * application through the RemoteApplication type.
 */
public class RemoteInternalApplication extends RemoteApplication
{
   static { new String("$Id: RemoteInternalApplication.java 42649 2012-06-18 16:26:55Z builder@build.example $"); }
   private Application localApp;

   private static final long serialVersionUID = 8100L;

/**
 * Construct a RemoteInternalApplication.  A RemoteInternalApplication is
 * an internal wrapper class around a local application object with the 
 * purpose of presenting a remote view ( aka results of an importApplication()
 * of a local instance to a local application (i.e. a synchable).
 *
 * @param   app          a local application
 *
 */
   public RemoteInternalApplication(Application app) 
   { 
       // Built from the local application's instance, raw name and revision; config and log writer
       // factory are not set on this object.
       super(app.instance(), app.getRawName(), app.getRevision()); 
       this.localApp = app;
   }

/**
 * Return the application's gateway server.
 *
 * @return                the gateway server for this application
 */
   public synchronized IGateway gateway()
   {
      // Returns the local application's gateway rather than the one inherited from
      // RemoteApplication.
      return localApp.gateway();
   }

/**
 * Get the set of service names.
 *
 * @return                the names of the services supported by this application
 */
   public Set getServiceNames()
   {
      return localApp.getServiceNames();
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
      // Services are located directly in the local application, so no transport is involved and no
      // REMOTE_LOCATE_EXCEPTION wrapping takes place.
      return localApp.locate(name);
   }

/**
 * Get the name for this application.
 *
 * @return                the name of the application
 */
   public String getName()
   {
      return localApp.getName();
   }

/**
 * Get the raw name for this application.
 *
 * @return                the raw name of the application
 */
   public String getRawName()
   {
      return localApp.getRawName();
   }

/**
 * Return an identifying string.
 *
 * @return                the identity string of the application
 */
   public String toString()
   {
      return localApp.toString();
   }
}
