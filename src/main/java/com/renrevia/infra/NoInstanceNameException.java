/*
 * Exception type whose only constructor takes no arguments and passes the fixed key
 * NO_INSTANCE_NAME to RenreviaException.
 */
package com.renrevia.infra;

public class NoInstanceNameException extends RenreviaException
{
  private static final long serialVersionUID = 8100;
  
  private static final String FID =
    "$Id: NoInstanceNameException.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; // $NON-NLS-1$

  public NoInstanceNameException() 
  {
    super( "NO_INSTANCE_NAME" );
  }
}
