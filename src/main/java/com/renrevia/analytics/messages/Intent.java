/*
 * An item of IntentEvents. In the file each intent follows the event's fields as fullPath, name
 * and transactionId, so transactionId shows twice: first the event's, then the intent's.
 */
package com.renrevia.analytics.messages;

/**
 * An intent the question matched.
 */
public class Intent extends AbstractMessage {

	private static final long serialVersionUID = 8100L;

	private int transactionId = -1;
	private String name;
	private String fullPath;

	public int getTransactionId() { return transactionId; }
	public void setTransactionId(int transactionId) { this.transactionId = transactionId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFullPath() { return fullPath; }
	public void setFullPath(String fullPath) { this.fullPath = fullPath; }
}
