package com.renrevia.infra;

import com.renrevia.util.IQEnum;

import java.util.HashMap;
import java.util.List;

/**
 * Operations allowed based on the instance environment
 */
public class InstanceEnvironment extends OperationController
{
  private static final long serialVersionUID = 8100;
  
  private static final String FID =
    "$Id: InstanceEnvironment.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * Handle case where there is no data for services without throwing an
   * exception.
   */
  public static final InstanceEnvironmentOperation SUPPRESS_UNSYCNHED_DATA_EXCEPTION = 
    InstanceEnvironmentOperation.add( "SuppressUnsycnhedDataException",  //$NON-NLS-1$
      "Handle case where there is no data for services without throwing exception." ); //$NON-NLS-1$

  /**
   * Store the synchronization data bundles for later installation to other
   * instances.
   */
  public static final InstanceEnvironmentOperation STORE_SYNCH_BUNDLES = 
    InstanceEnvironmentOperation.add( "StoreSynchBundles", //$NON-NLS-1$
      "Store the synchronization data bundles for later installation to other instances." ); //$NON-NLS-1$

  /**
   * Allow custom repository location, so that several applications can share
   * repository
   */
  public static final InstanceEnvironmentOperation ALLOW_CUSTOM_REPOSITORY = 
    InstanceEnvironmentOperation.add( "AllowCustomRepository", //$NON-NLS-1$
      "Allow custom repository location, so that several applications can share repository." ); //$NON-NLS-1$

  /**
   * Development environment
   */
  public static InstanceEnvironment DEVELOPMENT;

  /**
   * Staging environment
   */
  public static InstanceEnvironment STAGING;

  /**
   * Production environment
   */
  public static InstanceEnvironment PRODUCTION;

  static
  {
    // These statics live on OperationController and are shared by every subclass, so whichever
    // class initialized last sets the heading and class name printed by
    // formatAllowedOperationsHTML.
    DESCRIPTION         = "Operations allowed based on the instance environment"; //$NON-NLS-1$
    CLAZZ               = InstanceEnvironment.class.getName();

    // Every environment is registered under its name plus lower- and upper-case aliases, so
    // decode("development") and decode("DEVELOPMENT") resolve here too.
    DEVELOPMENT         = InstanceEnvironment.add( "Development", new Operation[] { //$NON-NLS-1$
      InstanceOperation.ACCESS_CONTENT_STORE,
      SUPPRESS_UNSYCNHED_DATA_EXCEPTION,
      STORE_SYNCH_BUNDLES,
      ALLOW_CUSTOM_REPOSITORY,
      InstanceOperation.INITIALIZE_PRODUCTION_SERVICES,
      InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION
    } );

    // Staging differs from Production by also storing synch bundles and extracting user
    // parameters, and lacks dynamic cache creation.
    STAGING = InstanceEnvironment.add( "Staging", new Operation[] { //$NON-NLS-1$
      InstanceOperation.ACCESS_CONTENT_STORE,
      SUPPRESS_UNSYCNHED_DATA_EXCEPTION,
      STORE_SYNCH_BUNDLES,
      InstanceOperation.INITIALIZE_PRODUCTION_SERVICES,
      InstanceOperation.REDEPLOY_APPLICATION,
      InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION
    } );

    // Production keeps the smallest set: no custom repository, no synch bundles and no parameter
    // extraction from questions.
    PRODUCTION = InstanceEnvironment.add( "Production", new Operation[] { //$NON-NLS-1$
      InstanceOperation.ACCESS_CONTENT_STORE,
      SUPPRESS_UNSYCNHED_DATA_EXCEPTION,
      InstanceOperation.INITIALIZE_PRODUCTION_SERVICES,
      InstanceOperation.REDEPLOY_APPLICATION,
      InstanceOperation.DYNAMIC_CACHE_CREATION
    } );
  }

  /**
   * Creates a new instance environment
   * @param name The name of the environment
   * @param allowedOperations the allowed operations for this environment
   * @return the new instance environment
   */
  public static InstanceEnvironment add( String name, Operation allowedOperations[] )
  {
    // The cast holds because OperationController.add is given InstanceEnvironment.class as the
    // class to instantiate.
    return (InstanceEnvironment)InstanceEnvironment.add( InstanceEnvironment.class, name, allowedOperations );
  }

    /**
     * Decodes a environment by id
     * @param id The id of the environment
     * @return The instance environment associated with the id
     */
  public static InstanceEnvironment decode( int id )
  {
    return (InstanceEnvironment)InstanceEnvironment.decode( InstanceEnvironment.class, id );
  }

    /**
     * Decodes a environment by name
     * @param name The name of the environment
     * @return The instance environment associated with the name
     */
  public static InstanceEnvironment decode( String name )
  {
    return (InstanceEnvironment)InstanceEnvironment.decode( InstanceEnvironment.class, name );
  }

  /**
   * @param operation the operation in question
   * @return true if the operation is allowed for this environment
   */
  public boolean isOperationAllowed( InstanceEnvironmentOperation operation )
  {
    // Narrows the parameter type so only environment-level or shared operations are checked
    // against an environment.
    return super.isOperationAllowed( operation );
  }

  /**
   * @return the allowed operations for this type
   */
  public static HashMap getAllowedOperations()
  {
    // The map keeps registration order, so Development, Staging, Production appear in the order of
    // the static block.
    return OperationController.getAllowedOperations( InstanceEnvironment.class, InstanceEnvironmentOperation.class );
  }

    /**
     * Obtains the path to the directory containing the data related to this environment.
     * @return The directory path of the environment
     */
  public String getDirectory()
  {
    // Derived from the name, so "Staging" maps to the directory "staging"; renaming an environment
    // moves its data directory.
    return getName().toLowerCase();
  }
  
  /**
   * @return the list of all instances
   */
  public static List getInstances()
  {
    return IQEnum.getInstances( InstanceEnvironment.class );
  }

  /**
   * @param args optional environment name to decode
   */
  public static void main(String[] args)
  {
    // Prints the environment-to-operations map; with a name argument, also prints that environment
    // decoded by name.
    System.out.println( InstanceEnvironment.getAllowedOperations( InstanceEnvironment.class, InstanceEnvironmentOperation.class ) );
    if ( args.length > 0 )
    {
      System.out.println( InstanceEnvironment.decode( args[0] ) );
    }
  }
}
