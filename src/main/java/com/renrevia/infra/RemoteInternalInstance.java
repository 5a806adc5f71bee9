package com.renrevia.infra;

import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportNoApplicationException;

import java.util.List;

/**
 * RemoteInternalInstance, used by SynchGroup implementations for local instance
 * operations and/or remote import operations.
 *
 * This is NOT suitable for remote connectivity tests.
 */
class RemoteInternalInstance extends RemoteInstance
{
   static { new String("$Id: RemoteInternalInstance.java 42649 2012-06-18 16:26:55Z builder@build.example $"); }

   /**
    * Construct a RemoteInternalInstance that wraps the current local instance.
    *
    */
   public RemoteInternalInstance()
   {
      // Uses the protected constructor, then copies every field from the process-wide local
      // instance, so this object mirrors the current instance rather than a configured remote one.
      super(false);

      Instance tmpInstance = Instance.getInstance();
      this.instance = tmpInstance;
      this.name = tmpInstance.name;
      this.environment = tmpInstance.environment;
      this.role = tmpInstance.role;
      this.config = tmpInstance.config;
      this.log = tmpInstance.log;
   }

   /**
    * Return the name of the instance
    *
    * @return              the remote name of the Instance
    */
   public String getName()
   {
       // The prefix differs from RemoteInstance so log output shows which kind of instance handled
       // the request.
       return "RemoteInternalInstance: " + name;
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
    * @return              the named Application
    */
   public RemoteApplication getRemoteApplication(String appName)
      throws TransportNoApplicationException,
             TransportConnectException
   {
      // No transport or config lookup happens here. If no application has this raw name, a
      // TransportNoApplicationException is thrown.
      Application app = instance.getApplicationByRawName(appName);
      if (app == null)
         throw new TransportNoApplicationException(appName);
      return new RemoteInternalApplication(app);
   }
   
   // ----------------------------------------------------------------------
   /**
    * Return the Application with the designated name. This instance
    * handles it locally, and returns a RemoteApplication.
    *
    * @param   name        name of the application we want
    *
    * @return              the named Application
    */
   public Application getApplication( String name )
      throws TransportNoApplicationException,
             TransportConnectException
   {
      // Always resolves locally through getRemoteApplication; remote connectivity is never tested.
      return getRemoteApplication( name );
   }

   // ----------------------------------------------------------------------
   /**
    * Should this RemoteInstance be treated as something we could load data from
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

   /**
    * Manual check that prints the local application and its wrapped view side by side, so their
    * locate results for the same services can be compared.
    */
   public static void main(String args[]) 
      throws Exception
   {
      Instance i = Instance.getInstance();
      Application a = i.getApplication();
      // Asks for a remote instance named after the local instance itself, so the internal path is
      // exercised.
      RemoteInstance ri = i.getRemoteInstance( i.getEnvironment(), i.config(), i.getRawName() );
      System.out.println("ri = " + ri.toString() + " " + ri.getClass().getName() );
      RemoteApplication ra = ri.getRemoteApplication( i.getApplication().getRawName() );
      System.out.println("ra = " + ra.toString() + " " + ra.getClass().getName() );
      System.out.println("a.gateway( ) = " + a.locate("gateway" ));
      System.out.println("ra.gateway( ) = " + ra.locate("gateway" ));
      System.out.println("a.excerpt( ) = " + a.locate("excerpt" ));
      System.out.println("ra.excerpt( ) = " + ra.locate("excerpt" ));
   }
}
