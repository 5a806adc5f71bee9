package com.renrevia.analytics.messages.log;

import java.util.List;

/**
 * An analytics event carrying a list of items (answers, concepts, facets, ...): the event's own
 * fields are common to every item.
 */
public interface LoggableList extends Loggable {

	/**
	 * The items of the event (each a bean whose fields are logged with the event's own).
	 */
	public List getItems();
}
