/*
 * Holds the context fields that every analytics event shares, and supplies them to logging.
 * AbstractMessage.getFields reads these getters by reflection, so each field here appears in every
 * event's map and file line, sorted by name together with the subclass's own fields. The event
 * name comes from AbstractMessage and is the simple class name.
 */
package com.renrevia.analytics.messages;

import com.renrevia.analytics.messages.log.Loggable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The fields every analytics event carries: who asked (session, user, address), where from,
 * when, and which question and transaction it belongs to.
 */
public abstract class AbstractEvent extends AbstractMessage implements Loggable {

	/**
	 * A fixed stream id, the same value used across the message classes, so the serialized form
	 * does not rest on the id Java would otherwise compute from the class's members.
	 */
	private static final long serialVersionUID = 8100L;

	/** the format of getTimestampStr */
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private String ipAddress;
	private String querySource;
	private String sessionUserId;
	private String sessionReportingId;
	private String referer;
	private String sessionId;
	private Date timestamp;
	/**
	 * Both ids stay -1 until set, so a logged questionId=-1 or transactionId=-1 shows a value that
	 * was never filled in.
	 */
	private int questionId = -1;
	private int transactionId = -1;

	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public String getQuerySource() { return querySource; }
	public void setQuerySource(String querySource) { this.querySource = querySource; }
	public String getSessionUserId() { return sessionUserId; }
	public void setSessionUserId(String sessionUserId) { this.sessionUserId = sessionUserId; }
	public String getSessionReportingId() { return sessionReportingId; }
	public void setSessionReportingId(String sessionReportingId) { this.sessionReportingId = sessionReportingId; }
	public String getReferer() { return referer; }
	public void setReferer(String referer) { this.referer = referer; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public Date getTimestamp() { return timestamp; }
	public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
	public int getQuestionId() { return questionId; }
	public void setQuestionId(int questionId) { this.questionId = questionId; }
	public int getTransactionId() { return transactionId; }
	public void setTransactionId(int transactionId) { this.transactionId = transactionId; }

	/**
	 * The timestamp as text (TIMESTAMP_FORMAT), or null when there is none.
	 */
	public String getTimestampStr() {
		// This getter also counts as a read-only bean property, so timestampStr appears in
		// getFields beside timestamp, which is written through Date.toString. A new
		// SimpleDateFormat is made per call because that class keeps state and cannot be shared
		// between threads.
		return timestamp == null ? null : new SimpleDateFormat(TIMESTAMP_FORMAT).format(timestamp);
	}
}
