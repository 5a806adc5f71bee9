package com.renrevia.infra;

/**
 * Operations allowed based on the role
 */
public class InstanceRoleOperation extends Operation
{
  /**
   * Operations that only an InstanceRole may allow.
   */
  private static final long serialVersionUID = 8100;
  
  private static final String FID =
    "$Id: InstanceRoleOperation.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * @param name the name of the operation
   * @param description the desc of the operation
   * @return the new instance of the operation with the description
   */
  public static InstanceRoleOperation add( String name, String description )
  {
    // Registers the operation in this subclass's enum list with its description attached.
    return (InstanceRoleOperation)InstanceRoleOperation.add( InstanceRoleOperation.class, name, description );
  }

  /**
   * @param id the assigned id of the operation
   * @return the operation associated with the id
   */
  public static InstanceRoleOperation decode( int id )
  {
    return (InstanceRoleOperation)InstanceRoleOperation.decode( InstanceRoleOperation.class, id );
  }

  /**
   * @param name the name of the operation
   * @return the operation associated with the name
   */
  public static InstanceRoleOperation decode( String name )
  {
    // Returns the role operation registered under this exact name.
    return (InstanceRoleOperation)InstanceRoleOperation.decode( InstanceRoleOperation.class, name );
  }
}
