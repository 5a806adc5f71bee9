/*
 * Extends the bootstrap console logger to act as a LogWriter, routing message writes and event
 * notifications into the inherited event method so they print in the same numbered format and obey
 * the same tailBoot switch. Message filtering compares a message's attribute against a level
 * encoded through MessageDefinition.encodeSeverity in the constructor, while start, end, record,
 * delegate and receive notifications are logged at severity 0. Suspend, resume and restart print
 * directly to standard output. The store, application, context and current-event accessors print a
 * diagnostic line and return null.
 */
package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.trnsp.ServiceLifecycle;

import java.util.Date;

/**
 * Provide an communication-less logging facility for the logging service during bootstrap.
 */
public class BootstrapLogWriter extends BootstrapLogService implements LogWriter, 
                                                                ILogConstants, ServiceLifecycle
{
	static {
    	@SuppressWarnings("unused")
		String version = new String("$Id: BootstrapLogWriter.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
	
	private int sequenceID = 1;
	private int verbosity = 2;
	private int encodedVerbosity = MessageDefinition.encodeSeverity(verbosity);
	private StringBuffer sb = new StringBuffer();
	
	public BootstrapLogWriter(int verbosity) throws LogServiceConfigException
	{
		super(verbosity);
		
		// Recomputed from the passed verbosity, because the field initializer ran with the default
		// of 2.
		this.encodedVerbosity = MessageDefinition.encodeSeverity(verbosity);		
	}

	public LogWriter childWriter(EventInstance initialEvent) {
		throw new RuntimeException("This is not allowed.");
	}	
	@Override
	public boolean shouldWrite(MessageDefinition msg) {
		// Unlike the base class, this compares the raw attribute with >= against the encoded level
		// rather than severity() with <=.
		return msg.attribute >= encodedVerbosity;
	}
	
	@Override
	public void write(MessageDefinition msg, Object[] args) {
		if (msg.attribute >= encodedVerbosity) {
			// Accepted messages still pass through event, which applies its own severity and
			// tailBoot checks, so a message can be dropped at either step.
			event(msg.severity(), msg.code, args);
		}
	}
	
	@Override
	public void forceWrite(MessageDefinition msg, Object[] args) {
		// Skips the attribute filter but not the checks inside event.
		event(msg.severity(), msg.code, args);
	}

	@Override
	public void startEvent(EventInstance eventInstance) {
		// Severity 0 passes event's filter for any verbosity of 0 or more; the kind of
		// notification becomes a prefix on the message code.
		event(0, "EVENT_START: " + eventInstance.getMessageDefinition().code, 
				eventInstance.getArguments());
	}
	@Override
	public void endEvent(EventInstance eventInstance) {
		event(0, "EVENT_END: " + eventInstance.getMessageDefinition().code, 
				eventInstance.getArguments());
	}
	@Override
	public void recordEvent(EventInstance eventInstance) {
		event(0, "RECORD_EVENT: " + eventInstance.getMessageDefinition().code, 
				eventInstance.getArguments());
	}
	@Override
	public void delegateEvent(EventInstance eventInstance) {
		event(0, "DELEGATE_EVENT: " + eventInstance.getMessageDefinition().code, 
				eventInstance.getArguments());
	}
	@Override
	public void receiveEvent(EventInstance eventInstance) {
		event(0, "RECEIVE_EVENT: " + eventInstance.getMessageDefinition().code, 
				eventInstance.getArguments());
	}
	@Override
	public void suspendEvent(EventInstance eventInstance, 
                             EventInstance currentInstance, long currentTimeMillis) 
    {
		// Prints directly, bypassing event, so these lines appear even when tailBoot is false and
		// carry no sequence number.
		System.out.println("LW: suspended event "+eventInstance.getInternalId()
                           +" at "+new Date(currentTimeMillis)
                           +" new current request "+currentInstance.getInternalId());
	}
	@Override
	public void resumeEvent(EventInstance eventInstance, 
                            EventInstance currentInstance, long currentTimeMillis) 
	{
		System.out.println("LW: resumed event "+eventInstance.getInternalId()
                           +" at "+new Date(currentTimeMillis)
                           +" new current request "+currentInstance.getInternalId());
	}
	@Override
	public void restartEvent(EventInstance newEventInstance, 
                             EventInstance oldEventInstance) 
	{
		System.out.println("LW: continue event "+newEventInstance.getExternalId()
                          +" => "+oldEventInstance.getExternalId());
	}

	@Override
	public void flush() {
	}

	@Override
	public LogStore getLogStore() {
		System.out.println("getLogStore: is this called?");
		return null;
	}
    public LogWriter childWriter()
    {
		System.out.println("childWriter: is this called?");
        // Returns this same instance, so a child shares its counter and verbosity.
        return this;
    }
	
	@Override
	public String getApplicationName() {
		System.out.println("getApplicationName: is this called?");
		return null;
	}
	@Override
	public Object getStoreContext() {
		System.out.println("getStoreContext: is this called?");
		return null;
	}
	@Override
	public EventInstance getCurrentEvent() {
		System.out.println("getCurrentEvent: is this called?");
		return null;
	}
	@Override
	public int getSeverity() {
		// Returns the encoded level, not the verbosity passed to the constructor.
		return encodedVerbosity;
	}

	@Override
	public void logStackTrace(Throwable e, int verbosity) {
	}

	@Override
	public void logStackTrace(Throwable e) {
	}
}
