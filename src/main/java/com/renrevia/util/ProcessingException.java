/*
 * Exception for processing failures that passes a message id, an optional argument array, an
 * optional cause and an int disposition to RenreviaException, using empty, null or 0 for any left
 * out. Only the EventInstance constructor is public.
 */
package com.renrevia.util;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

import java.io.Serializable;

public class ProcessingException extends RenreviaException implements Serializable
{
  private static final long serialVersionUID = 8100L;

  protected ProcessingException()
  {
    super( "" );
  }
  protected ProcessingException( Throwable cause )
  {
    // Uses the cause's message as the id, so a null cause fails here with a NullPointerException.
    super( cause.getMessage(), empty, cause, 0 );
  }

  protected ProcessingException( String id )
  {
    super( id, empty, null, 0 );
  }

  protected ProcessingException( String id, Object[] args )
  {
    super( id, args, null, 0 );
  }

  protected ProcessingException( String id, Throwable cause )
  {
    super( id, empty, cause, 0 );
  }

  protected ProcessingException( String id, Object[] args, Throwable cause )
  {
    super( id, args, cause, 0 );
  }

  protected ProcessingException( String id, Object[] args, int disposition )
  {
    super( id, args, null, disposition );
  }
  
  protected ProcessingException( String id, Object[] args, Throwable cause, int disposition )
  {
    super( id, args, cause, disposition );
  }

  public ProcessingException(EventInstance eventInstance, Throwable cause)
  {
    super(eventInstance, cause);
  }

}
