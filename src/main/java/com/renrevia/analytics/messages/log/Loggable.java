package com.renrevia.analytics.messages.log;

import java.io.Serializable;
import java.util.Map;

/**
 * An analytics event that can be logged: a name and its fields, in order.
 */
public interface Loggable extends Serializable {

	/**
	 * The kind of event, e.g. "QuestionEvent".
	 */
	public String getEventName();

	/**
	 * The event's fields by name, in a fixed order. Fields holding other events are left out
	 * (they are logged on their own).
	 */
	public Map getFields();
}
