package com.renrevia.log.store.access;

import com.renrevia.event.StoreEventInstance;
import com.renrevia.log.MessageDefinition;
import com.renrevia.log.store.StoreUtils;

/**
 * Holds one log entry plus the store utilities and database version needed to render it;
 * translation itself is delegated to StoreUtils.
 */
public class MessageWrapper {
	static {
		@SuppressWarnings("unused")
		final String rcsid = "$Id: MessageWrapper.java 42649 2012-06-18 16:26:55Z dev.author@company.example $";
	}

	public int eventId;
	public int line;
	public String appName;
	public String threadName;
	public Object[] args;
	/**
	 * A timestamp of -1 marks that no time has been set for this entry.
	 */
	public long timestamp = -1;
	public String jvmUuid;
	public MessageDefinition msg;
	public StoreEventInstance eventInstance;

	public String dbVersion;
	public StoreUtils utils;

	protected String firstLastExpMsg = null;

	public MessageWrapper(StoreUtils utils, String dbVersion) {
		this.dbVersion = dbVersion;
		this.utils = utils;
	}

	/**
	 * Same output as translateEntryDetail with includeAspect forced to false.
	 */
	public void translateEntry(StringBuffer toSb, boolean includeTimeStamp, boolean includeThreadName, boolean includeJVMName) {
		utils.logMessage(dbVersion, this, toSb, includeTimeStamp, includeThreadName, includeJVMName, false);
	}

	public void translateEntryDetail(StringBuffer toSb, boolean includeTimeStamp, boolean includeThreadName, boolean includeJVMName, boolean includeAspect) {
		utils.logMessage(dbVersion, this, toSb, includeTimeStamp, includeThreadName, includeJVMName, includeAspect);
	}

	/**
	 * @return the event message of the expansion, or null if none was set.
	 */
	public String getFirstLastExMsg() {
		return firstLastExpMsg;
	}

	/**
	 * Set the event message. It is useful for the expand event filters.
	 *  (See method getFirstLastExMsg above)
	 * @param msg the message
	 */
	public void setFirstLastExMsg(String msg) {
		// null or empty messages are ignored.
		if (msg != null && !msg.equals("")) {
			// Only a non-empty message replaces the stored one, so a later null or "" keeps the
			// earlier value.
			firstLastExpMsg = msg;
		}
	}
}
