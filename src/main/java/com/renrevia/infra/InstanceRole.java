package com.renrevia.infra;

import com.renrevia.util.IQEnum;

import java.util.HashMap;
import java.util.List;

/**
 * Operations allowed based on the instance role.
 */
public class InstanceRole extends OperationController
{
  private static final long serialVersionUID = 8100;
  
  private static final String FID =
    "$Id: InstanceRole.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * String constant: Content data directory
   */
  public static final String CONTENT_DIR = "content"; //$NON-NLS-1$

  /**
   * String constant: Runtime data directory
   */
  public static final String RUNTIME_DIR = "runtime"; //$NON-NLS-1$

  /**
   * the directory name for this role
   */
  protected String directoryName;
 
  /**
   * Use only to initialize the scheduler.
   */
  public static final InstanceRoleOperation INITIALIZE_SCHEDULER = 
    InstanceRoleOperation.add( "InitializeScheduler", "Use only to initialize the scheduler." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Use only data in runtime revisions.
   */
  public static final InstanceRoleOperation USE_RUNTIME_REVISION = 
    InstanceRoleOperation.add( "UseRuntimeRevision", "Use only data in runtime revisions." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allow instances that don't deploy any applications.
   */
  public static final InstanceRoleOperation ALLOW_NO_DEPLOYED_APPLICATIONS = 
    InstanceRoleOperation.add( "AllowNoDeployedApplications", "Allow instances that don't deploy any applications." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Read the revision to use from the revision state.
   */
  public static final InstanceRoleOperation USE_REVISION_STATE = 
    InstanceRoleOperation.add( "UseRevisionState", "Read the revision to use from the revision state." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allow the case where the admin XSL template cannot be found.
   */
  public static final InstanceRoleOperation ADMIN_TEMPLATES_ARE_OPTIONAL = 
    InstanceRoleOperation.add( "AdminTemplatesOptional", "Allow the case where the admin XSL template cannot be found." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allow downloading of log files.
   */
  public static final InstanceRoleOperation DOWNLOAD_LOGS = 
    InstanceRoleOperation.add( "DownloadLogFiles", "Allow downloading if log files." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allow to ignore errors during startup when there is no data available.
   */
  public static final InstanceRoleOperation IGNORE_NO_DATA_ERROR = 
    InstanceRoleOperation.add( "IgnoreNoDataError", "Allow to ignore errors during startup when there is no data available." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Do not update central string data store.
   */
  public static final InstanceRoleOperation DO_NOT_UPDATE_CENTRAL_STRING_DATA_STORE = 
    InstanceRoleOperation.add( "DoNotUpdateCentralStringDataStore", "Do not update central string data store." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Wait for bootstrap application become available before starting
   * instance.
   */
  public static final InstanceRoleOperation WAIT_FOR_BOOTSTRAP_APPLICATION = 
    InstanceRoleOperation.add( "WaitForBootstrapApplication", "Wait for bootstrap application become available before starting instance." ); //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * Rundown the string data store.
   */
  public static final InstanceRoleOperation RUNDOWN_STRING_DATA_STORE = 
    InstanceRoleOperation.add( "RundownStringDataStore", "Rundown the string data store." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Initialize QueryWorker service.
   */
  public static final InstanceRoleOperation INITIALIZE_QUERY_WORKER = 
    InstanceRoleOperation.add( "InitializeQueryWorker", "Initialize QueryWorker service." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Initialize Query service.
   */
  public static final InstanceRoleOperation INITIALIZE_QUERY_SERVICE = 
    InstanceRoleOperation.add( "InitializeQueryService", "Initialize Query service." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The UDS only loads excerpt information.
   */
  public static final InstanceRoleOperation UDS_EXCERPT_ONLY = 
    InstanceRoleOperation.add( "UDSExcerptOnly", "The UDS only loads excerpt information." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allows query workers to register with this instance.
   */
  public static final InstanceRoleOperation REGISTER_QUERY_WORKER = 
    InstanceRoleOperation.add( "RegisterQueryWorker", "Allows query workers to register with this instance." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allows to perform collection maint related tasks as a
   * non-local workclient.
   */
  public static final InstanceRoleOperation COLLECTION_MAINT_WORK_CLIENT = 
    InstanceRoleOperation.add( "CollectionMaintWC", "Allows to perform collection maint related tasks as a non-local workclient." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allows to reload externally managed services, so that new data is available
   * for indexing.
   */
  public static final InstanceRoleOperation RELOAD_EXTERNALLY_MANAGED_SERVICES = 
    InstanceRoleOperation.add( "ReloadExternallyManagedService", "Allows to reload externally managed services, so that new data is available for indexing." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Do not acquire file based application lock, since it guaranteed that this instance
   * won't directly change code in the application directory.
   */
  public static final InstanceRoleOperation DONT_ACQUIRE_APPLICATION_LOCK = 
    InstanceRoleOperation.add( "DontAcquireApplicationLock", "Do not acquire file based application lock, since it guaranteed that this instance won't directly change code in the application directory." ); //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * Purge log files from the content dir
   */
  public static final InstanceRoleOperation CONTENT_LOG_FILES_PURGE = 
    InstanceRoleOperation.add( "ContentLogFilesPurge", "Purge log files from the content dir" ); //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * Allows to perform checkout from repository.
   */
  public static final InstanceRoleOperation ALLOW_REPOSITORY_CHECKOUT = 
    InstanceRoleOperation.add( "AllowRepositoryCheckout", "Allows to perform checkout from repository." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * tools role allowed operations
   */
  public static InstanceRole TOOLS;

  /**
   * scheduler allowed operations
   */
  public static InstanceRole SCHEDULER;

  /**
   * work client role allowed operations
   */
  public static InstanceRole WORKCLIENT;

  /**
   * runtime role allowed operations
   */
  public static InstanceRole RUNTIME;

  /**
   * controller role allowed operations
   */
  public static InstanceRole CONTROLLER;

  /**
   * query worker role allowed operations
   */
  public static InstanceRole QUERYWORKER;

  /**
   * query coordinator role allowed operations
   */
  public static InstanceRole QUERYCOORDINATOR;

  /**
   * collection maint role allowed operations
   */
  public static InstanceRole COLLECTION_MAINT_WORKCLIENT;

  static
  {
    DESCRIPTION = "Operations allowed based on the instance role"; //$NON-NLS-1$
    CLAZZ = InstanceRole.class.getName();

    // Each role gets a directory name: content roles use "content", query-serving roles use
    // "runtime"; getDirectory returns it.
    TOOLS = InstanceRole.add( "Tools", CONTENT_DIR, new Operation[] { //$NON-NLS-1$
      InstanceOperation.ACCESS_CONTENT_STORE,
      USE_RUNTIME_REVISION,
      INITIALIZE_QUERY_SERVICE,
      RUNDOWN_STRING_DATA_STORE,
      InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION,
      ALLOW_REPOSITORY_CHECKOUT,
      CONTENT_LOG_FILES_PURGE
    } );

    // Scheduler is the only role allowed INITIALIZE_SCHEDULER and
    // RELOAD_EXTERNALLY_MANAGED_SERVICES.
    SCHEDULER = InstanceRole.add( "Scheduler", CONTENT_DIR, new Operation[] { //$NON-NLS-1$
      DOWNLOAD_LOGS,
      InstanceOperation.ACCESS_CONTENT_STORE,
      RUNDOWN_STRING_DATA_STORE,
      INITIALIZE_SCHEDULER,
      INITIALIZE_QUERY_SERVICE,
      InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION,
      RELOAD_EXTERNALLY_MANAGED_SERVICES,
      ALLOW_REPOSITORY_CHECKOUT,
      CONTENT_LOG_FILES_PURGE
    } );

    // WorkClient may start with no deployed applications and waits for the bootstrap one; it skips
    // the application lock.
    WORKCLIENT = InstanceRole.add( "WorkClient", CONTENT_DIR, new Operation[] { //$NON-NLS-1$
      InstanceOperation.ACCESS_CONTENT_STORE,
      ALLOW_NO_DEPLOYED_APPLICATIONS,
      WAIT_FOR_BOOTSTRAP_APPLICATION,
      RUNDOWN_STRING_DATA_STORE,
      DONT_ACQUIRE_APPLICATION_LOCK,
      InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION
    } );

    // Runtime-directory roles read revisions from the revision state and tolerate missing data and
    // admin templates.
    RUNTIME = InstanceRole.add( "Runtime", RUNTIME_DIR, new Operation[] { //$NON-NLS-1$
      USE_RUNTIME_REVISION,
      USE_REVISION_STATE,
      ADMIN_TEMPLATES_ARE_OPTIONAL,
      DOWNLOAD_LOGS,
      IGNORE_NO_DATA_ERROR,
      INITIALIZE_QUERY_SERVICE,
      InstanceOperation.INITIALIZE_PRODUCTION_SERVICES,
      InstanceOperation.DYNAMIC_CACHE_CREATION
    } );

    // Controller has the smallest runtime set and initializes no query or production services.
    CONTROLLER = InstanceRole.add( "Controller", RUNTIME_DIR, new Operation[] { //$NON-NLS-1$
      USE_RUNTIME_REVISION,
      USE_REVISION_STATE,
      ADMIN_TEMPLATES_ARE_OPTIONAL,
      IGNORE_NO_DATA_ERROR
    } );

    // QueryWorker initializes the query worker instead of the query service.
    QUERYWORKER = InstanceRole.add( "QueryWorker", RUNTIME_DIR, new Operation[] { //$NON-NLS-1$
      USE_RUNTIME_REVISION,
      USE_REVISION_STATE,
      ADMIN_TEMPLATES_ARE_OPTIONAL,
      DOWNLOAD_LOGS,
      IGNORE_NO_DATA_ERROR,
      INITIALIZE_QUERY_WORKER,
      InstanceOperation.INITIALIZE_PRODUCTION_SERVICES,
      InstanceOperation.DYNAMIC_CACHE_CREATION
    } );

    // Only QueryCoordinator accepts worker registrations and loads excerpt-only UDS data.
    QUERYCOORDINATOR = InstanceRole.add( "QueryCoordinator", RUNTIME_DIR, new Operation[] { //$NON-NLS-1$
      REGISTER_QUERY_WORKER,
      USE_RUNTIME_REVISION,
      USE_REVISION_STATE,
      ADMIN_TEMPLATES_ARE_OPTIONAL,
      DOWNLOAD_LOGS,
      IGNORE_NO_DATA_ERROR,
      UDS_EXCERPT_ONLY,
      INITIALIZE_QUERY_SERVICE,
      InstanceOperation.INITIALIZE_PRODUCTION_SERVICES
    } );

    // Like WorkClient but also leaves the central string data store untouched and acts as a
    // collection-maintenance work client; unlike WorkClient it does take the application lock.
    COLLECTION_MAINT_WORKCLIENT = InstanceRole.add( "CollectionMaintWorkClient", CONTENT_DIR, new Operation[] { //$NON-NLS-1$
      InstanceOperation.ACCESS_CONTENT_STORE,
      ALLOW_NO_DEPLOYED_APPLICATIONS,
      WAIT_FOR_BOOTSTRAP_APPLICATION,
      DO_NOT_UPDATE_CENTRAL_STRING_DATA_STORE,
      RUNDOWN_STRING_DATA_STORE,
      InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION,
      COLLECTION_MAINT_WORK_CLIENT
    } );
  }

  /**
   * @param name name of the instance role
   * @param directoryName name of the directory ( content/runtime )
   * @param allowedOperations allowed operations for this role
   * @return the instance role with the allowed properties
   */
  public static InstanceRole add( String name, String directoryName, Operation allowedOperations[] )
  {
    // directoryName is set after registration, so the instance is briefly in the registry with no
    // directory; it is null if the caller passes null.
    InstanceRole rc = (InstanceRole)InstanceRole.add( InstanceRole.class, name, allowedOperations );
    rc.directoryName = directoryName;
    return rc;
  }

  /**
   * @param id id assigned to the role
   * @return the instance role associated with the id
   */
  public static InstanceRole decode( int id )
  {
    return (InstanceRole)InstanceRole.decode( InstanceRole.class, id );
  }

  /**
   * @param name name of the role
   * @return the instance role associated with the name
   */
  public static InstanceRole decode( String name )
  {
    return (InstanceRole)InstanceRole.decode( InstanceRole.class, name );
  }

  /**
   * @param operation the operation in question
   * @return true if the operation is allowed for this role
   */
  public boolean isOperationAllowed( InstanceRoleOperation operation )
  {
    // Narrows the parameter type so only role-level or shared operations are checked against a
    // role.
    return super.isOperationAllowed( operation );
  }

  /**
   * @return the allowed operations for this type
   */
  public static HashMap getAllowedOperations()
  {
    // Rows follow registration order: Tools, Scheduler, WorkClient, Runtime, Controller,
    // QueryWorker, QueryCoordinator, CollectionMaintWorkClient.
    return OperationController.getAllowedOperations( InstanceRole.class, InstanceRoleOperation.class );
  }
  
  /**
   * @return the list of all instances
   */
  public static List getInstances()
  {
    return IQEnum.getInstances( InstanceRole.class );
  }

  /**
   * directory for this role
   * @return the directory for this role
   */
  public String getDirectory()
  {
    // Returns the value given to add, either CONTENT_DIR or RUNTIME_DIR for the built-in roles.
    return directoryName;
  }

  /**
   * @param args command line arguments (unused)
   */
  public static void main(String[] args)
  {
    // The label says Scheduler but TOOLS is the role queried.
    System.out.println( "Scheduler.isOperationAllowed( USE_RUNTIME_REVISION ) = " + TOOLS.isOperationAllowed( Instance.USE_RUNTIME_REVISION ) ); //$NON-NLS-1$
    System.out.println( "Runtime.isOperationAllowed( USE_RUNTIME_REVISION ) = " + RUNTIME.isOperationAllowed( Instance.USE_RUNTIME_REVISION ) ); //$NON-NLS-1$
    System.out.println( OperationController.getAllowedOperations( InstanceRole.class, InstanceRoleOperation.class ) );
  }
}
