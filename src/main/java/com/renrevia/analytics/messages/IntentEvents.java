/*
 * Carries Intent items. getItems exposes the intentList itself, which the writer walks to print
 * one line per intent after the event's own fields.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.LoggableList;

import java.util.ArrayList;
import java.util.List;

/**
 * The intents a question matched.
 */
public class IntentEvents extends AbstractEvent implements LoggableList {

	private static final long serialVersionUID = 8100L;

	private List<Intent> intentList = new ArrayList<Intent>();

	public List<Intent> getIntentList() { return intentList; }
	public void setIntentList(List<Intent> intentList) { this.intentList = intentList; }

	public List getItems() {
		return intentList;
	}
}
