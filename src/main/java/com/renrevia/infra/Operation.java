package com.renrevia.infra;

import com.renrevia.util.IQEnum;

/**
 * Abstract class that defines a named operation with a description
 */
public abstract class Operation extends IQEnum
{
  private static final String FID =
    "$Id: Operation.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  /**
   * raw description of the operations
   */
  protected String description;

  /**
   * @param c the class of the operations
   * @param name the name of the operation
   * @param description the description of the operation
   * @return the new enum
   */
  protected static IQEnum add( Class c, String name, String description )
  {
    // Registers the name first and then attaches the description, so the cast relies on c being an
    // Operation subclass.
    Operation rc = (Operation)add( c, name );
    rc.description = description;
    return rc;
  }

  /**
   * @return the description of the operation
   */
  public String getDescription()
  {
    return description;
  }
}
