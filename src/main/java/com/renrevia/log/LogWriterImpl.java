package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Instance;
import com.renrevia.log.store.StoreWriterContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * LogWriterImpl supports the streaming of logging events to a LogStore.
 * The currentEvent must always be non-null.
 * 
 */
public class LogWriterImpl
    implements LogWriter, ILogConstants
{
    
    /** log store to delegate all writing to */
    protected LogStore logStore;
    
    /** the event that new entries are logged to */
    protected EventInstance currentEvent = null;
    
    /** severity level for this log */
    protected int severity = 0;
    
    /**
     * Zero-based verbosity kept beside the encoded severity; it is always set to the decoded
     * severity minus 1.
     */
    protected int legacyVerbosity = 1;
    
    /** log store context */
    protected StoreWriterContext storeContext = null;
    
    /** This is the Application name of LogWriter */
    protected String appName;
    
    /** message pattern used for plain messages without arguments */
    static String NO_ARGS_MESSAGE = "{0}";
    
    /** message definitions created for ad-hoc message ids */
    protected static Map id2MessageDefinition = Collections.synchronizedMap(new HashMap());
    
    static
    {
        // The string is built only so the revision marker stays in the class file.
        new String("$Id: LogWriterImpl.java 56746 2014-01-02 07:40:18Z dev.two@vendor.example $");
    }
    

    /**
     * Constructor method for starting new execution contexts in the jvm
     * 
     * @param applicationName application name
     * @param instance the starting instance for the context
     * @param severity message severity level
     */    
    public LogWriterImpl(String applicationName, EventInstance instance, int severity)
    {
        this(applicationName, null, instance, severity);
    }
    

    /**
     * Constructor method
     * 
     * @param applicationName the name of module that this logger is for
     * @param store the log store to write to
     * @param instance the starting event instance
     * @param severity message severity level
     */
    public LogWriterImpl(String applicationName, LogStore store, EventInstance instance,
                         int severity)
    {
        this.appName = applicationName;
        this.logStore = store;
        this.currentEvent = instance;
        this.severity = severity;
        // For example an encoded severity that decodes to 3 gives a legacyVerbosity of 2, the INFO
        // level of the verbosity API.
        this.legacyVerbosity = MessageDefinition.decodeSeverity(this.severity) - 1;
        // The context records the name of the thread that builds the writer, not of later callers.
        this.storeContext = new StoreWriterContext(applicationName, Thread.currentThread().getName());
    }
    
    /**
     * Constructor method for creating a new LogWriter based on an existing one.
     * 
     * @param oldLogWriter the log writer to copy the state from
     * @param iSeverity the new severity, or a negative value to keep the old one
     */
    public LogWriterImpl(LogWriter oldLogWriter, int iSeverity)
    {
        appName = oldLogWriter.getApplicationName();
        logStore = oldLogWriter.getLogStore();
        currentEvent = oldLogWriter.getCurrentEvent();
        // The store context is shared with the old writer instead of being rebuilt, so the thread
        // name it holds is kept.
        storeContext = (StoreWriterContext)oldLogWriter.getStoreContext();
        // A negative severity keeps the old writer's encoded severity.
        if (iSeverity < 0) { // use default
            severity = oldLogWriter.getSeverity();
        }
        else {
            severity = iSeverity;
        }
        legacyVerbosity = MessageDefinition.decodeSeverity(severity) - 1;
    }

    /**
     * This method checks to see if one should write the given message
     *
     * @param msgDef the message definition to check
     * @return true if the message severity is high enough
     */
    @Override
    public boolean shouldWrite(MessageDefinition msgDef)
    {
        // Filters on the encoded severity; the int overload of shouldWrite filters on
        // legacyVerbosity instead.
        return (msgDef.attribute >= severity);
    }
    
    /**
     * This method writes a message to the log if it is filtered through
     * properly.
     * 
     * @param msg the message definition
     * @param oArgs the message arguments
     */
    @Override
    public void write(MessageDefinition msg, Object[] oArgs)
    {
        if (msg.attribute >= severity)
        {
            forceWrite(msg,oArgs);
        }
    }
    
    /**
     * This method writes regardless of severity
     * 
     * @param msg the message definition
     * @param oArgs the message arguments
     */
    @Override
    public void forceWrite(MessageDefinition msg, Object[] oArgs)
    {
        boolean hasThrowable = false;
        String sThrowable = null;
        if (oArgs == null) {
            // With no arguments there can be no throwable, so the entry is written as plain text
            // even for error messages.
            logStore.writeEntry(storeContext, currentEvent, msg, oArgs);
            return;
        }
            
        // Only the first Throwable argument names the exception; later ones are ignored.
        for (int i = 0; i < oArgs.length; i++) {
            if (oArgs[i] instanceof Throwable) {
                hasThrowable = true;
                sThrowable = oArgs[i].getClass().getName();
                break;
            }
        }
        if (!hasThrowable) {
            // Error messages without a throwable still record a log store exception event, tagged
            // "DO_NOT_ADD" in place of a class name.
            if (msg.isErrorMsg()) {
                String sErrCode = msg.code;
                EventInstance exceptionInstance =
                    LogEvents.recordLogStoreException(sThrowable, sErrCode, 
                                                      currentEvent.getModule());
                logStore.logExceptionEvent(storeContext, "DO_NOT_ADD", 
                                           exceptionInstance,
                                           currentEvent, msg, oArgs);
                
            } else {
                logStore.writeEntry(storeContext, currentEvent, msg, oArgs);
            }
        } else {
            // "DO_NOT_ADD" stands in as the code unless the message itself is an error message.
            String sErrCode = "DO_NOT_ADD";
            if (msg.isErrorMsg()) {
                sErrCode = msg.code;
            }
            EventInstance exceptionInstance =
                LogEvents.recordLogStoreException(sThrowable, sErrCode, 
                                                  currentEvent.getModule());
            logStore.logExceptionEvent(storeContext, sThrowable, exceptionInstance,
                                       currentEvent, msg, oArgs);
        }
    }
    
    /**
     * sets the current event and informs this logstore instance that an event
     * is starting.
     * 
     * @param instance the event that starts
     */
    @Override
    public void startEvent(EventInstance instance)
    {
        // The store is told before currentEvent moves, so it receives the still-current parent
        // context.
        logStore.startEvent(storeContext, instance);
        currentEvent = instance;
    }
    
    /**
     * informs the log store that the event has ended and makes its parent
     * instance the current event.
     * 
     * @see LogWriter#endEvent(EventInstance)
     * @param instance the event that ends
     */
    @Override
    public void endEvent(EventInstance instance)
    {
        logStore.endEvent(storeContext, instance);
        // currentEvent becomes that event's parent; after the top event ends it is kept as is.
        EventInstance parent = instance.getParentInstance();
        if (parent != null) {
            currentEvent = parent;
        }
    }
    
    /**
     * in order to delegate an Event to an Event handler, this method is called
     * so that the instance that is being delegated can be recorded in the
     * currrent log.
     * 
     * @param instance the delegated event
     */
    @Override
    public void delegateEvent(EventInstance instance)
    {
        logStore.delegateEvent(storeContext, instance);
    }
    
    /**
     * in order to receive an Event that has been delegated to by another
     * module, the event handler must call receiveEvent(instance)
     * 
     * @param instance the received event
     */
    @Override
    public void receiveEvent(EventInstance instance)
    {
        logStore.receiveEvent(storeContext, instance);
        currentEvent = instance;
    }
    
    /**
     * records the event in the log store, unless it is a log store exception.
     * 
     * @param instance the event to record
     */
    @Override
    public void recordEvent(EventInstance instance)
    {
        // Log store exception events are skipped here; forceWrite already records them through
        // logExceptionEvent.
        if (!instance.isLogStoreException())
            logStore.recordEvent(storeContext, instance);
    }
    
    /**
     * Suspend instance.
     * 
     * @param instance the event to suspend
     */
    @Override
    public void suspendEvent(EventInstance instance, EventInstance currentInstance,
                             long time)
    {
        logStore.suspendEvent(storeContext, instance, time);
        currentEvent = currentInstance;
    }
    
    /**
     * resume instance previously surspened.
     * 
     * @param instance the event to resume
     */
    @Override
    public void resumeEvent(EventInstance instance, EventInstance currentInstance,
                            long time)
    {
        logStore.resumeEvent(storeContext, instance, time);
        currentEvent = currentInstance;
    }
    
    /**
     * re-starts an event.
     * 
     * @param oldInstance the previous event instance
     * @param newInstance the new event instance
     */
    @Override
    public void restartEvent(EventInstance oldInstance, EventInstance newInstance)
    {
        logStore.restartEvent(storeContext, oldInstance, newInstance);
    }
    
    /**
     * fetch the current event instance that all new members are currently being
     * logged to.
     * 
     * @return The currentEvent value
     */
    @Override
    public EventInstance getCurrentEvent()
    {
        return (currentEvent);
    }
    
    /**
     * @return The storeContext value
     */
    @Override
    public Object getStoreContext()
    {
        return storeContext;
    }
    
    /**
     * @return The applicationName value
     */
    @Override
    public String getApplicationName()
    {
        return appName;
    }
    
    /**
     * return my current log store
     * 
     * @return The logStore value
     */
    @Override
    public LogStore getLogStore()
    {
        return (logStore);
    }
    
    /**
     * returns the severity for this logger
     * 
     * @return The severity value
     */
    @Override
    public int getSeverity()
    {
        return (severity);
    }
    
    /**
     * Flushes the log store.
     */
    @Override
    public void flush()
    {
        logStore.flushLog();
    }
    
    @Override
    public void event(String message)
    {
        // Calls without a verbosity log at 2, which is INFO.
        this.event(2, message);
    }
    
    @Override
    public void event(int verbosity, String message)
    {
        // The text is passed as the sole argument of "{0}" so braces or quotes in it are not
        // parsed as a pattern.
        this.event(verbosity, NO_ARGS_MESSAGE, new Object[] {message});
    }
    
    @Override
    public void event(String message, Object param1)
    {
        this.event(2, message, new Object[] {param1});
    }
    
    @Override
    public void event(int verbosity, String message, Object param1)
    {
        this.event(verbosity, message, new Object[] {param1});
    }
    
    @Override
    public void event(String message, Object param1, Object param2)
    {
        this.event(2, message, new Object[] {param1, param2});
    }
    
    @Override
    public void event(int verbosity, String message, Object param1, Object param2)
    {
        this.event(verbosity, message, new Object[] {param1, param2});
    }
    
    @Override
    public void event(String message, Object param1, Object param2, Object param3)
    {
        this.event(2, message, new Object[] { param1, param2, param3});
    }
    
    @Override
    public void event(int verbosity, String message, Object param1, Object param2,
                      Object param3)
    {
        this.event(verbosity, message, new Object[] { param1, param2, param3});
    }
    
    @Override
    public void event(int verbosity, String message, Object[] params)
    {
        
        // Lower verbosity is more important; for example legacyVerbosity 2 lets through 0, 1 and 2
        // but drops 3.
        if (verbosity <= legacyVerbosity) {
            // present already? Definitions are kept per verbosity, so each level keeps its own.
            String key = verbosity + ":" + message;
            MessageDefinition msgDef = (MessageDefinition) id2MessageDefinition.get(key);
            
            // anyone home?
            if (msgDef == null) {
                // escape all quotes
                String newMessage = StringUtils.replace(message, "\'", "\'\'");
                // escape all '{' and '}' characters, to avoid conflict with message format
                newMessage = StringUtils.replace(newMessage, "{", "\'{\'");
                // Quotes are escaped first; otherwise the quotes added around braces and
                // parentheses would be doubled too.
                newMessage = StringUtils.replace(newMessage, "}", "\'}\'");
                // escape open and close parentheses
                newMessage = StringUtils.replace(newMessage, "(", "\'(\'");
                newMessage = StringUtils.replace(newMessage, ")", "\')\'");
                // create a new definition and save it
                msgDef = MessageDefinition.create("Unknown",
                                                  newMessage,
                                                  verbosity + 1,
                                                  (params != null) ? params.length
                                                                   : 0);
                // The check and put are not done atomically, so two threads may both create a
                // definition; the later one is stored.
                id2MessageDefinition.put(key, msgDef);
            }
            
            // write message
            forceWrite(msgDef, params);
        }
    }
    

    /**
     * Writes the message for this jvm instance.
     * 
     * @param verbosity
     * @param name
     * @param args
     */
    public void write(int verbosity, String name, Object[] args)
    {
        // The UUID passed here is not used by the overload it calls.
        write(Instance.getInstance().getUUID(), verbosity, name, args);
    }
    
    /**
     * Writes the message; the jvm id is not used.
     * 
     * @param jvmId
     * @param verbosity
     * @param id
     * @param args
     */
    public void write(UUID jvmId, int verbosity, String id, Object[] args)
    {
        event(verbosity, id, args);
    }
    
    /**
     * Return the verbosity for this log
     * 
     * @return The verbosity value
     */
    @Override
    public int severity()
    {
        return legacyVerbosity;
    }
    
    /**
     * @param level
     *            The new verbosity value
     */
    @Override
    public void severity(int level)
    {
        // The severity API is zero-based and encoding is one-based, hence level + 1; level 2
        // encodes as 3.
        severity = MessageDefinition.encodeSeverity(level + 1);
        legacyVerbosity = level ;
        // This goes through the new level, so the switch notice is dropped when the new level is
        // below 4.
        event(4,
                  "SWITCH_LOG_LEVEL",
                  new Object[] { MessageDefinition.level(level + 1) });
    }
    
    /**
     * LogWriter compliant method for determining if a given test severity is
     * allowed for this logger
     * 
     * @param test
     *            the verbosity to test
     * @return true if the verbosity is allowed
     */
    @Override
    public boolean shouldLog(int test)
    {
        return test <= this.legacyVerbosity;
    }
    
    /**
     * just calls flush
     */
    @Override
    public void rundown()
    {
        flush();
    }
    
    /**
     * Logs a stack trace at the given verbosity (0 error to 4 debug).
     * 
     * @param e the throwable to log
     * @param severity the verbosity to log at
     */
    @Override
    public void logStackTrace(Throwable e, int severity)
    {
        MessageDefinition def = null;
        // A severity outside 0 to 4 leaves def null, which is then passed to write.
        switch(severity){
        case 0:
            def = LogEvents.EXCEPTION_STACK_TRACE_ERROR; break;
        case 1:
            def = LogEvents.EXCEPTION_STACK_TRACE_WARN; break;
        case 2:
            def = LogEvents.EXCEPTION_STACK_TRACE; break;
        case 3:
            def = LogEvents.EXCEPTION_STACK_TRACE_VERBOSE; break;
        case 4:
            def = LogEvents.EXCEPTION_STACK_TRACE_DEBUG; break;
        }
        write(def, new Object[] { e });
    }
    
    /**
     * Logs a stack trace at error verbosity.
     * 
     * @param exception
     *            Throwable The throwable object that represents the stack trace
     *            to be logged.
     */
    @Override
    public void logStackTrace(Throwable exception)
    {
        logStackTrace(exception, 0);
    }
    
    /**
     * Converts a verbosity into its display text.
     * 
     * @param verbosity the verbosity to convert
     * @return the text for the verbosity
     */
    public static String convertSeverityToText(int verbosity)
    {
        String value = "NO_VALUE";

        // Values outside 0 to 4 give "NO MATCHING SEVERITY"; the initial "NO_VALUE" is always
        // overwritten.
        switch (verbosity) {
        case 0:
            value = "ERROR";
            break;
        case 1:
            value = "WARNING";
            break;
        case 2:
            value = "INFO";
            break;
        case 3:
            value = "VERBOSE";
            break;
        case 4:
            value = "DEBUG";
            break;
        default:
            value = "NO MATCHING SEVERITY";
            break;
        }

        return value;
    }
    
    /**
     * Checks whether the given verbosity is allowed for this logger.
     * 
     * @param severity the verbosity to test
     * @return true if the verbosity is allowed
     */
    @Override
    public boolean shouldWrite(int severity)
    {
        // Compares the zero-based verbosity, unlike shouldWrite(MessageDefinition), which compares
        // encoded severity.
        return(legacyVerbosity >= severity);
    }
    

    /**
     * No-op; debug output is ignored by this writer.
     * @param s - the String to write out 
     */
    @Override
    public void debug(String s)
    {
    }

    /**
     * No-op; debug output is ignored by this writer.
     * @param s - the string to write out 
     * @param oParam - the other parameter to write out
     */
    @Override
    public void debug(String s, Object oParam)
    {
    }

    /**
     * No-op; debug output is ignored by this writer.
     * @param s - the string to write out
     * @param oParam1 - the first parameter
     * @param oParam2 - the second parameter
     */
    @Override
    public void debug(String s, Object oParam1, Object oParam2)
    {
    }
    
    /**
     * No-op; debug output is ignored by this writer.
     * @param message message to go out
     * @param objects  parameters of the message
     */
    @Override
    public void debug(String message, Object[] objects){
    }

    /**
     * No-op; debug output is ignored by this writer.
     */
    @Override
    public void debug(String message, Throwable throwable) {
    }

    /**
     * No-op; debug output is ignored by this writer.
     */
    @Override
    public void debug(String message, Object param, Throwable throwable) {
    }

    /**
     * No-op; debug output is ignored by this writer.
     */
    @Override
    public void debug(String message, Object param1, Object param2, Throwable throwable) {
    }

    /**
     * No-op; debug output is ignored by this writer.
     */
    @Override
    public void debug(String message, Object[] objects, Throwable throwable) {
    }
    
}
