package com.renrevia.infra.gateway;

import com.renrevia.event.EventInstance;

/**
 * Indicates that the queue is full. The capacity was reached.
 */
public class QueueFullException extends GatewayException {
	static {
		new String("$Id: QueueFullException.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	/**
	 * <code>serialVersionUID</code> <b>Value: 8100L</b>
	 */
	private static final long serialVersionUID = 8100L;

	public QueueFullException(EventInstance eventInstance, Throwable t) {
		super(eventInstance, t);
	}
}
