/*
 * Exception type for mail sending, built on RenreviaException; sendMail wraps every failure in it
 * through the single-cause constructor. The other constructors pass a language property key,
 * optional message parameters, an inner cause and a severity unchanged to the matching superclass
 * constructor.
 */
package com.renrevia.util.mail;

import com.renrevia.infra.RenreviaException;

public class SendMailException 
extends RenreviaException
{
  /**
   * Fixed so that serialized instances stay compatible with this class definition.
   */
  private static final long serialVersionUID = 8100l;

  public SendMailException( Throwable innerException )
  {
    super( innerException );
  }

  public SendMailException( String langProp )
  {
    super( langProp );
  }

  public SendMailException( String langProp, Object[] params )
  {
    super( langProp, params );
  }

  public SendMailException( String langProp, Throwable innerException )
  {
    super( langProp, innerException );
  }

  public SendMailException( String langProp, Object[] params, Throwable innerException )
  {
    super( langProp, params, innerException );
  }

  public SendMailException(String langProp, Object[] params, int severity)
  {
    super(langProp, params, severity);
  }        

  public SendMailException(
                           String langProp, 
                           Object[] params, 
                           Throwable innerException,
                           int severity
                          )
  {
    super(langProp, params, innerException, severity);
  }        
}
