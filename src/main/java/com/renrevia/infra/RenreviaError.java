package com.renrevia.infra;

import com.renrevia.event.EventInstance;
import com.renrevia.log.Loggable;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An Error that carries an event's code and arguments, so it can be logged the same way as the
 * checked exceptions. Its message formatting and cause walking are delegated to RenreviaException's
 * static helpers.
 */
public class RenreviaError extends Error implements Loggable{
	private static final long serialVersionUID = 8100;
	static {
		String ident = "$Id: RenreviaError.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
	}

	protected static final Object[] empty = new Object[0];
	
  	private String id;
	private Object[] args;
	private EventInstance eventInstance; 

	public RenreviaError (EventInstance eventInstance, Throwable cause) {
		// The message text comes from the event instance, so eventInstance must not be null. The
		// later getCode call would fail on null as well.
		super(com.renrevia.infra.RenreviaException.format(eventInstance));
		id = eventInstance.getCode();
		args = eventInstance.getArguments();
		this.eventInstance = eventInstance;
		
		// initCause can be called at most once and only if no cause has been set yet. The null
		// check leaves the cause unset so it can still be set later.
		if (cause != null) {
			initCause(cause);
		}
	}
	
	/**
	 * With the no-argument and String constructors, id, args and eventInstance remain null.
	 * getArguments and getEventInstance then return null.
	 */
	public RenreviaError() {
		
	}
		
	public RenreviaError(String id) {
		super(id);
	}
	
	/**
	 * The leading newline makes the stack trace start on its own line when it is appended to a log
	 * line.
	 */
	public String printLogString() {
		StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	this.printStackTrace(pw);
    	pw.flush();
    	return ("\n" + sw.toString());
	}
	/**
	 * Get the full message, which includes the nested messages
	 * of its arguments and causes.
	 */
	public String getFullMessage() {
	  	return com.renrevia.infra.RenreviaException.getFullMessage(this);
	}
	
    public String getFirstAndLastMessage() {
      return com.renrevia.infra.RenreviaException.getFirstAndLastMessage(this);
    }
    
	/**
	 * Get the full message including a stack trace.
	 */
	public String toFullString() {
	  	return com.renrevia.infra.RenreviaException.toFullString(this);
	}
	
	public String toFirstAndLastString() {
		return com.renrevia.infra.RenreviaException.toFirstAndLastString(this);
	    }

	/**
	 * Returns true if the exception is an instance of the
	 * specified class, or any of its nested causes are
	 * an instance of the specified class.
	 */
	public boolean instanceOf(Class clazz) {
	  	return com.renrevia.infra.RenreviaException.instanceOf(this, clazz);
	}
	
	public String getFirstAndLastStackTrace() {
		return com.renrevia.infra.RenreviaException.getFirstAndLastStackTrace(this);
	}

	public Object[] getArguments() {
		// This returns the array taken from the event instance itself, not a copy.
		return args;
	}
	
	public EventInstance getEventInstance() {
		return eventInstance;
	}

}
