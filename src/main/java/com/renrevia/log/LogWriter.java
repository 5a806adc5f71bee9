package com.renrevia.log;

import com.renrevia.event.EventInstance;

/**
 * This interface represents one spot to which log messages can be written.
 * 
 */
public interface LogWriter extends Log
{
    /**
     * Does this log writer currently "like" this message?
     */
    public boolean shouldWrite(MessageDefinition msgDef);

    /**
     * Usually use one of the log methods defined in a message definition rather
     * than this call.
     * 
     * @see com.renrevia.log.Message
     * @see com.renrevia.log.MessageDefinition
     */
    public void write(MessageDefinition msgDef, Object[] args);

    /**
     * Usually use one of the log methods defined in a message definition rather
     * than this call. It is expected that only LoggingService implementations
     * use this call.
     * 
     * @see com.renrevia.log.Message
     * @see com.renrevia.log.MessageDefinition
     */
    public void forceWrite(MessageDefinition msgDef, Object[] args);

    /**
     * Usually use an event definition rather than calling this method.
     * 
     * @see com.renrevia.log.EventDefinition
     * @see com.renrevia.log.Event
     */
    public void startEvent(EventInstance eventInstance);

    /**
     * Usually use an event definition rather than calling this method.
     * 
     * @see com.renrevia.log.EventDefinition
     * @see com.renrevia.log.Event
     */
    public void endEvent(EventInstance eventInstance);

    /**
     * Usually use an event definition rather than calling this method.
     * 
     * @see com.renrevia.log.EventDefinition
     * @see com.renrevia.log.Event
     */
    public void recordEvent(EventInstance eventInstance);

    /**
     * Event lifecycle calls mirror those on the store; callers usually reach them through event
     * definitions.
     */
    public void delegateEvent(EventInstance eventInstance);

    public void receiveEvent(EventInstance eventInstance);

    /**
     * savedCurrent is the event that was current when suspension happened, and timestamp is the
     * time of the suspension.
     */
    public void suspendEvent(EventInstance eventInstance,
                             EventInstance savedCurrent,
                             long timestamp);

    /**
     * newCurrent becomes the current event on resume; timestamp is the time of the resume.
     */
    public void resumeEvent(EventInstance eventInstance,
                            EventInstance newCurrent,
                            long timestamp);

    /**
     * Replaces oldEventInstance with newEventInstance as the event being written.
     */
    public void restartEvent(EventInstance oldEventInstance,
                            EventInstance newEventInstance);

    /**
     * @return The current event instance being written.
     */
    public EventInstance getCurrentEvent();

    /**
     * @return The object used by the store to hold contextual data.
     */
    public Object getStoreContext();

    /**
     * @return The store which is ultimately to get this event.
     */
    public LogStore getLogStore();

    /**
     * @return The name of the application that is doing the selected logging.
     */
    public String getApplicationName();

    /**
     * @return The severity level (Message.DEBUG, Message.INFO, etc.) of the
     * selected log.
     */
    public int getSeverity();
    
    /**
     * Flush anything written so far. This is a request only. There is no
     * guarantee that anything will be written.
     */
    public void flush();
    
    /**
     * Logs the throwable's stack trace at the given severity level.
     */
    public void logStackTrace(Throwable t, int severity);
    
    /**
     * Logs the stack trace without an explicit severity; the level used is up to the
     * implementation.
     */
    public void logStackTrace(Throwable t);

}
