package com.renrevia.infra;

/**
 * Operations that only an InstanceEnvironment may allow, kept as a separate enum type from role
 * operations.
 */
public class InstanceEnvironmentOperation extends Operation
{
  private static final long serialVersionUID = 8100;
  private static final String FID =
    "$Id: InstanceEnvironmentOperation.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * @param name the name of the operation
   * @param description the desc of the operation
   * @return the new instance of the operation with the description
   */
  public static InstanceEnvironmentOperation add( String name, String description )
  {
    // Registers the operation in this subclass's enum list with its description attached.
    return (InstanceEnvironmentOperation)InstanceEnvironmentOperation.add( InstanceEnvironmentOperation.class, name, description );
  }

  /**
   * @param id the assigned id of the operation
   * @return the operation associated with the id
   */
  public static InstanceEnvironmentOperation decode( int id )
  {
    return (InstanceEnvironmentOperation)InstanceEnvironmentOperation.decode( InstanceEnvironmentOperation.class, id );
  }

  /**
   * @param name the name of the operation
   * @return the operation associated with the name
   */
  public static InstanceEnvironmentOperation decode( String name )
  {
    // Returns the operation registered under this exact name in this class.
    return (InstanceEnvironmentOperation)InstanceEnvironmentOperation.decode( InstanceEnvironmentOperation.class, name );
  }
}
