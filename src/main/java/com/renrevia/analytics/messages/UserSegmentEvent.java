package com.renrevia.analytics.messages;

/**
 * The user segment a question was asked in.
 */
public class UserSegmentEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	/**
	 * The segment's name is null until set; nothing checks it.
	 */
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
