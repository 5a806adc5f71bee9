package com.renrevia.infra;

import java.util.List;

/**
 * Operations shared by instance roles and environments.
 */
public class InstanceOperation extends Operation
{
  private static final long serialVersionUID = 8100;

  private static final String FID =
    "$Id: InstanceOperation.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * Initialize production services at deployment time.
   */
  static final InstanceOperation INITIALIZE_PRODUCTION_SERVICES = add( "InitializeProductionServices", "Initialize production services at deployment time." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Allow application with revision -1 to be redeployed.
   */
  static final InstanceOperation REDEPLOY_APPLICATION = add( "RedeployApplication", "Allow application with revision -1 to be redeployed." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Access to the content store is allowed.
   */
  public static final InstanceOperation ACCESS_CONTENT_STORE = add( "AccessContentStore", "Access to the content store is allowed." ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Extract parameters from user question to trigger business conditions
   */
  public static final InstanceOperation EXTRACT_USER_PARAMTERS_FROM_QUESTION =
    add( "ExtractParametersFromQuestion", "Extract parameters from user question to trigger business conditions." ); //$NON-NLS-1$ //$NON-NLS-2$
  
  /**
   * Create dynamic Cache
   */
  public static final InstanceOperation DYNAMIC_CACHE_CREATION =
    add( "CreateDynamicCache", " Create dynamic Cache" ); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * @param name the name of the operation
   * @param description the desc of the operation
   * @return the new instance of the operation with the description
   */
  public static InstanceOperation add( String name, String description )
  {
    // Operations created here are shared between InstanceRole and InstanceEnvironment allowed
    // sets.
    return (InstanceOperation)InstanceOperation.add( InstanceOperation.class, name, description );
  }

  /**
   * @param id the assigned id of the operation
   * @return the operation associated with the id
   */
  public static InstanceOperation decode( int id )
  {
    return (InstanceOperation)InstanceOperation.decode( InstanceOperation.class, id );
  }

  /**
   * @param name the name of the operation
   * @return the operation associated with the name
   */
  public static InstanceOperation decode( String name )
  {
    return (InstanceOperation)InstanceOperation.decode( InstanceOperation.class, name );
  }

  /**
   * @return the list of all instances
   */
  public static List getInstances()
  {
    // Lists only InstanceOperation constants, not role- or environment-specific operations.
    return getInstances( InstanceOperation.class );
  }
}
