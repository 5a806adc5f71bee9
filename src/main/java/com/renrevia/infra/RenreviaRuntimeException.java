/*
 * Unchecked exception holding a message id, arguments, a disposition code and an optional event
 * instance. Its message comes from RenreviaException.format when it is built, and its chain and
 * trace helpers call RenreviaException's static methods on this object. Unlike the checked class,
 * it hands the cause straight to the superclass constructor, and its disposition setter is
 * protected.
 */
package com.renrevia.infra;

import com.renrevia.event.EventInstance;
import com.renrevia.log.Loggable;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Unchecked counterpart of RenreviaException that reuses its message formatting and chain helpers,
 * so message text is built the same way.
 */
public class RenreviaRuntimeException extends RuntimeException implements
		Loggable {
	static {
		new String(
				"$Id: RenreviaRuntimeException.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
	}

	private static final long serialVersionUID = 8100L;

	protected static final Object[] empty = new Object[0];

	private String id;

	private Object[] args;

	private int disposition;

	private EventInstance eventInstance;

	/**
	 * eventInstance must not be null; the disposition stays 0.
	 */
	public RenreviaRuntimeException(EventInstance eventInstance, Throwable cause) {
		super(RenreviaException.format(eventInstance));
		this.id = eventInstance.getCode();
		this.args = eventInstance.getArguments();
		this.eventInstance = eventInstance;
		if (cause != null) {
			initCause(cause);
		}
	}

	public RenreviaRuntimeException(Throwable cause) {
		// The cause's message serves as the id, so cause must not be null.
		this(cause.getMessage(), empty, cause, 0);
	}

	public RenreviaRuntimeException(String id) {
		this(id, empty, null, 0);
	}

	public RenreviaRuntimeException(String id, Object[] args) {
		this(id, args, null, 0);
	}

	public RenreviaRuntimeException(String id, Throwable cause) {
		this(id, empty, cause, 0);
	}

	public RenreviaRuntimeException(String id, Object[] args, Throwable cause) {
		this(id, args, cause, 0);
	}

	public RenreviaRuntimeException(String id, Object[] args, int disposition) {
		this(id, args, null, disposition);
	}

	public RenreviaRuntimeException(String id, Object[] args, Throwable cause,
			int disposition) {
		// The cause goes through RuntimeException(String, Throwable), so even a null cause counts
		// as set and initCause cannot be called on this exception afterwards.
		super(RenreviaException.format(id, args), cause);
		this.id = id;
		this.args = args;
		this.disposition = disposition;
	}

	public String printLogString() {
		// Builds the same newline-led stack trace text as
		// RenreviaException.printLogString(Throwable), using this exception's own printStackTrace.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printStackTrace(pw);
		pw.flush();
		String rc = "\n" + sw.toString();

		return rc;
	}

	protected void setDisposition(int disposition) {
		this.disposition = disposition;
	}

	public String getFullMessage() {
		return (RenreviaException.getFullMessage(this));
	}

	public String getFirstAndLastMessage() {
		return (RenreviaException.getFirstAndLastMessage(this));
	}

	public String toFullString() {
		return (RenreviaException.toFullString(this));
	}

	public String toFirstAndLastString() {
		return (RenreviaException.toFirstAndLastString(this));
	}

	@SuppressWarnings("unchecked")
	public boolean instanceOf(Class c) {
		return (RenreviaException.instanceOf(this, c));
	}

	public String getFirstAndLastStackTrace() {
		return (RenreviaException.getFirstAndLastStackTrace(this));
	}

	public Object[] getArguments() {
		return this.args;
	}

	public EventInstance getEventInstance() {
		return this.eventInstance;
	}

	public String getFullStackTrace() {
		return (RenreviaException.getFullStackTrace(this));
	}
}
