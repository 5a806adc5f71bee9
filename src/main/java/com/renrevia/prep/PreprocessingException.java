package com.renrevia.prep;

import com.renrevia.event.EventInstance;
import com.renrevia.util.ProcessingException;

import java.io.Serializable;

/**
 * Exception raised by preprocessing; every constructor delegates to ProcessingException with an
 * event message key, arguments, cause and disposition.
 */
public class PreprocessingException 
extends ProcessingException
implements Serializable
{
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Constructs a PreprocessingException.
	 */
	public PreprocessingException()
    {
        // The empty key gives an exception with no message event.
        super("");
    }

	/**
	 * Constructs a PreprocessingException.
	 * @param cause the original throwable which caused the PreprocessingException
	 */
	public PreprocessingException( Throwable cause )
    {
        // The cause's message becomes the event key, so a null cause fails here with a
        // NullPointerException.
        super( cause.getMessage(), empty, cause, 0 );
    }

	/**
	 * Constructs a PreprocessingException.
	 * @param id the event message key
	 */
	public PreprocessingException( String id )
    {
        super( id, empty, null, 0 );
    }

	/**
	 * Constructs a PreprocessingException.
	 * @param id the event message key
	 * @param args zero or more message arguments, or null
	 */
	public PreprocessingException( String id, Object[] args )
    {
        super( id, args, null, 0 );
    }

	/**
	 * Constructs a PreprocessingException.
	 * @param id the event message key
	 * @param cause the original throwable which caused the PreprocessingException
	 */
	public PreprocessingException( String id, Throwable cause )
    {
        super( id, empty, cause, 0 );
    }

	/**
	 * Constructs a PreprocessingException.
	 * @param id the event message key
	 * @param args zero or more message arguments, or null
	 * @param cause the original throwable which caused the PreprocessingException
	 */
	public PreprocessingException( String id, Object[] args, Throwable cause )
    {
        super( id, args, cause, 0 );
    }

	/**
     * Constructs a PreprocessingException.
     * @param id the event message key
     * @param args zero or more message arguments, or null
     * @param disposition a bitmask representing event disposition
     */
    public PreprocessingException( String id, Object[] args, int disposition )
    {
        // Disposition 0 is what the other constructors pass when none is given.
        super( id, args, null, disposition);
    }

    /**
     * Constructs a PreprocessingException.
     * @param id the event message key
     * @param args zero or more message arguments, or null
     * @param cause the original throwable which caused the PreprocessingException
     * @param disposition a bitmask representing event disposition
     */
    public PreprocessingException( String id, Object[] args, Throwable cause, int disposition)
    {
        super( id, args, cause, disposition);
    }

    /**
     * Constructs a PreprocessingException.
     * @param eventInstance the event instance associated with this exception
     * @param cause the original throwable which caused the PreprocessingException
     */
    public PreprocessingException( EventInstance eventInstance, Throwable cause )
    {
        super( eventInstance, cause );
    }
}
