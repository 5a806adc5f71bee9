/*
 * Unchecked exception whose message reports the transaction id it was created with.
 */
package com.renrevia.analytics;

class BadLogEntryGroupReference extends RuntimeException {

	private static final long serialVersionUID = 8100L;
	protected String transactionUUID;

	public BadLogEntryGroupReference(String transId) {
		transactionUUID = transId;
	}

	public String getMessage() {
		return "Bad Reference for " + transactionUUID;
	}
}
