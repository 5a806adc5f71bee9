/*
 * One item of ConceptEvents, written as its own line after the event's fields. The event also has
 * a transactionId, so that key appears twice in the line, the event's first.
 */
package com.renrevia.analytics.messages;

/**
 * A concept the question matched.
 */
public class Concept extends AbstractMessage {

	private static final long serialVersionUID = 8100L;

	private int transactionId = -1;
	private String name;

	public int getTransactionId() { return transactionId; }
	public void setTransactionId(int transactionId) { this.transactionId = transactionId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
