package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigRequiredElementsMissingException;
import com.renrevia.config.Key;
import com.renrevia.infra.trnsp.AppInfo;
import com.renrevia.infra.trnsp.RemoteTransport;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportModeException;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.infra.trnsp.local.LocalTransport;
import com.renrevia.log.LogWriter;

import java.util.HashMap;
import java.util.List;

/**
 * RemoteInstance, used primarily by SynchGroup implementations, defines a
 * remote instance where both loadable and storable, or switchable are
 * operations.
 */
public class RemoteInstance extends Instance
{
    static { new String("$Id: RemoteInstance.java 42649 2012-06-18 16:26:55Z builder@build.example $"); }
   /** Reference to the local instance object */
   protected Instance instance;
   
   /** The name of the remote Instance this object represents */
   protected String name;

   /** The services that are available on this remote instance */
   protected List serviceNames;

   /** Should we treat this remote instance as an instance to load data from ? */
   protected boolean loadData;

   /** Should we treat this remote instance as an instance to store data to ? */
   protected boolean storeData;

   /**
    * Construct a RemoteInstance for the supplied instance with the
    * given instance name.
    *
    * @param instance      the local Instance
    * @param name          the name of the remote Instance the RemoteInstance
    * @param env           the environment of the remote instance
    * @param role          the role of the remote instance
    * @param config        a Config reference for the remote instance
    * @param log           a log writer for the remote instance
    */
   public RemoteInstance(Instance instance, String name, InstanceEnvironment env, 
       InstanceRole role, Config config, LogWriter log)
   {
      super(false);

      this.instance = instance;
      this.name = name;
      this.environment = env;
      this.role = role;
      this.config = config;
      this.log = log;
   }

   protected RemoteInstance(boolean dontcall) 
   { 
       super(dontcall); 
   }

   /**
    * Return the name of the instance
    *
    * @return              the name of the Instance
    */
   public String getName()
   {
       // The display name carries a "RemoteInstance: " prefix; use getRawName when the bare
       // instance name is needed, as the config keys below do.
       return "RemoteInstance: " + name;
   }
   
   /**
    * Return the raw name of the instance
    *
    * @return              the raw name of the Instance
    */
   public String getRawName()
   {
       return name;
   }

   // ----------------------------------------------------------------------
   /**
    * Return the RemoteApplication with the designated name.
    *
    * @param   appName     name of the application we want
    *
    * @return              the named Application, or null if no remote transport was found
    */
   public RemoteApplication getRemoteApplication(String appName)
      throws TransportNoApplicationException,
             TransportConnectException
   {
      // The application object is created before any lookup with revision -1, so the transport
      // import can fill in its services; it is discarded when no usable transport is found.
      RemoteApplication rc = new RemoteApplication(instance, appName, -1, config, instance.logWriterFactory());
      boolean found = false;

      try
      {
         Key RUNTIME_APPINFO = new Key("instance[].applications[].application");
         Key RUNTIME_APP_DEPLOYED_TRANS = new Key("instance[].applications[].deployedTransport[].transport");
         int i = 0;
         // Look for the designated application
         while (true)
         {
            // Applications are indexed 0, 1, 2 and so on under this instance name; the scan stops
            // at the first index that has no entry.
            Key appKey = new Key(RUNTIME_APPINFO, new Object[]{name, i+""});
            AppInfo appInfo = null;
            try 
            {
                // A missing config element is treated the same as a null entry, which ends the
                // scan.
                appInfo = (AppInfo)config.get(appKey);
            }
            catch (ConfigRequiredElementsMissingException ex) 
            {
            }
            if (appInfo != null) 
            {
               if ( appInfo.name.equals( appName ) ) 
               {
                  // OK, try each of the deployed transports
                  int k = 0;
                  while (true)
                  {
                     Key transKey = new Key(RUNTIME_APP_DEPLOYED_TRANS, new Object[]{name, i+"", k+""});
                     Transport t = null;
                     try 
                     {
                         t = (Transport) config.get(transKey);
                     }
                     catch (ConfigRequiredElementsMissingException ex) 
                     {
                     }
                     if (t != null) 
                     {
                        // Local transports are skipped because they do not reach a remote
                        // application.
                        if (t instanceof LocalTransport) {
                            // This is not a remote app
                        }
                        else {
                           // Only the first non-local transport that imports successfully is used;
                           // a failing import throws instead of moving on to the next transport.
                           found = checkDeployedTransport(instance, t, rc);
                           if (found) 
                           {
                              break;
                           }
                        }
                     }
                     else 
                     {
                        break;
                     }
                     k++;
                  }
                  // The scan stops after the first application with a matching name, whether or
                  // not any of its transports worked.
                  break;
               }
               else {
                  // Not the right application. Keep looking.
               }
            }
            else
            {
                break;
            }
            i++;
         } // Application loop

         // The bootstrap deploy transport for this instance is the fallback when no configured
         // application transport was usable.
         if (!found) 
         {
            // OK, let's try the bootstrap config
            Key transKey = new Key(RUNTIME_BOOTSTRAP_DEPLOY_TRANS, new Object[]{name});
            transKey = config.getKey(transKey);
            Transport t = (Transport) config.get(transKey);
            if (t != null) 
            {
               if (t instanceof LocalTransport) 
               {
                  // This is not a remote app
               }
               else 
               {
                  found = checkDeployedTransport(instance, t, rc);
               }
            }
         }
      } 
      catch (TransportConnectException tce) 
      {
         // Connect failures pass through unchanged so callers can tell them apart; every other
         // failure is wrapped as a missing application.
         throw tce;
      } 
      catch ( Throwable t )
      {
         t.printStackTrace();
         throw new TransportNoApplicationException(getName(), appName, t );
      }

      if ( found )
      {
         // A transport was found but it imported no services, which is reported as a missing
         // application rather than returned as an empty one.
         if (rc.getServiceNames().size() == 0) 
         {
            // Non-existent application ( or one with no services )
            throw new TransportNoApplicationException(getName(), appName);
         }
      }
      else
      {
          // The method returns null, not an exception, when no transport could be tried.
          rc = null;
      }
      return rc;
   }


   /**
    * Imports the application's service definitions through one transport; it either returns true
    * or throws.
    */
   private boolean checkDeployedTransport(
       Instance instance, 
       Transport t, 
       RemoteApplication rc) throws TransportException
   {
      // A transport without a UUID gets one and is deployed once before use; a transport that
      // already has a UUID is used as it is.
      if (t.getUUID() == null) 
      {
         t.setUUID(instance.uuids().getUUID());
         t.deployTransport();
      }
      HashMap sm = null;
      // preserve context
      Execution context = Execution.context();
      // The import runs inside a try because the execution context saved above must be restored in
      // the finally block whatever happens.
      try
      {
         sm = t.importApplication(rc);
      }
      catch (TransportModeException tme)
      {
         // no real application to work with, but we need a RemoteApplication
         // object nevertheless
         Application app = instance.getApplicationByRawName( rc.getRawName() );
         //  need to replace the newly generated UUID  
         rc.uuid = app.getUUID();
         
         // A mode exception falls back to the local application with the same raw name; its UUID
         // replaces the freshly generated one, and the service map comes from the remote
         // transport's context definitions. This cast assumes the transport is a RemoteTransport.
         sm = ((RemoteTransport)t).getContextServiceDefinitionMap( app );      
      }
      finally
      {
        // restore context
        ArchExecution.setContext(context);
      }
      
      // Services are added only after the context has been restored.
      rc.addServices(sm);
      return true;
   }

   // ----------------------------------------------------------------------
   /**
    * Return the Application with the designated name as a RemoteApplication.
    *
    * @param   name        name of the application we want
    *
    * @return              the named Application
    */
   public Application getApplication( String name )
      throws TransportNoApplicationException,
             TransportConnectException
   {
      return getRemoteApplication(name);
   }

   // ----------------------------------------------------------------------
   /**
    * Should this RemoteInstance be treated as something we could load data from ?
    *
    * @param flag           whether this is a remote instance we can load data from
    *
    */
   void setLoadData(boolean flag) { loadData = flag; }    
   
   /**
    * Is this RemoteInstance to be treated as something we could load data from ?
    *
    * @return               whether data can be loaded from this instance
    */
   public boolean shouldLoadData() { return loadData; }

   /**
    * Should this RemoteInstance be treated as something we could store data to ?
    *
    * @param flag           whether this is a remote instance we can store data to
    *
    */
   void setStoreData(boolean flag) { storeData = flag; }

   /**
    * Is this RemoteInstance to be treated as something we could store data to ?
    *
    * @return               whether data can be stored to this instance
    */
   public boolean shouldStoreData() { return storeData; }

   // ----------------------------------------------------------------------
   /**
    * The services available on the remote instance
    *
    * @param list           a List of Strings representing services
    */
   void setServiceNames(List list) { serviceNames = list; }

   /**
    * The services available on the remote instance
    *
    * @return               a List of Strings representing the names of available
    *                       services.
    */
   public List getServiceNames() { return serviceNames; }
}
