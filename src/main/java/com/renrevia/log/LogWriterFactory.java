package com.renrevia.log;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;

/**
 * LogWriterFactory is a factory for creating module log writers. Writers are
 * created as test drive writers when the execution mode allows the test drive
 * listener, otherwise as plain LogWriterImpl instances.
 */

public class LogWriterFactory
{
    
    /**
     * The string is built only so the revision marker stays in the class file; the object itself
     * is discarded.
     */
    static
    {
        new String("$Id: LogWriterFactory.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $");
    }
    
    // log modes
    /**
     * tail
     */
    public final static int LOG_TAIL = 1;
    
    /**
     * console only
     */
    public final static int LOG_CONSOLE_ONLY = 1 << 1;
    
    /**
     * console
     */
    public final static int LOG_CONSOLE = 1 << 2;
    
    /**
     * Holds the encoded form of the severity passed to the constructor, not the raw level.
     */
    protected int severity;
    
    /**
     * Bit set of LOG_TAIL, LOG_CONSOLE_ONLY and LOG_CONSOLE; 0 means no log mode flags.
     */
    protected int options;
    
    /** log stores to delegate all writing to */
    protected LogStore logStore;
    
    /**
     * Constructor method
     * 
     * @param store
     *            the log store to write to
     * @param severity
     *            the severity level, encoded before it is stored
     */
    public LogWriterFactory(LogStore store, int severity)
    {
        this(store, severity, 0);
    }
    
    /**
     * Constructor method
     * 
     * @param store
     *            the log store to write to
     * @param severity
     *            the severity level, encoded before it is stored
     * @param options
     *            the log mode flags
     */
    public LogWriterFactory(LogStore store, int severity, int options)
    {
        this.logStore = store;
        // Writers compare message attributes against this encoded value, so it is encoded once
        // here rather than on every write.
        this.severity = MessageDefinition.encodeSeverity(severity);
        this.options = options;
    }
    
    /**
     * Constructor method
     * 
     * @param severity
     *            the severity level, encoded before it is stored
     * @param options
     *            the log mode flags
     */
    LogWriterFactory(int severity, int options)
    {
        // Leaves the store null; setLogStore must supply one before writers are created, since
        // writers take logStore as it is at creation time.
        this(null, severity, options);
    }
    
    /**
     * @return The severity value
     */
    public int getSeverity()
    {
        return severity;
    }
    
    /**
     * @return The options value
     */
    public int getOptions()
    {
        return options;
    }
    
    /**
     * @param store
     *            The new log store value
     */
    public synchronized void setLogStore(LogStore store)
    {
        // Only writers created after this call see the new store; existing writers keep the store
        // they were given.
        this.logStore = store;
    }
    
    /**
     * Create a LogWriter for the specified application
     * 
     * @param app
     *            the application to log for
     * @param mode
     * @return the new log writer
     */
    public LogWriter createInstance(Application app, ExecutionMode mode)
    {
        // Uses the application's own instance event as the starting event for the writer.
        return createInstance(app,
                              app.instance().getInstanceEvent(),
                              mode);
    }
    
    /**
     * Create a LogWriter for the specified application
     * 
     * @param app
     *            the application to log for
     * @param instance
     * @param mode
     * @return the new log writer
     */
    public LogWriter createInstance(Application app, EventInstance instance,
                                    ExecutionMode mode)
    {
        if (mode.isOperationAllowed(ExecutionOperation.TEST_DRIVE_LISTENER)) {
            int newSeverity = severity;
            // Test drive writers never run above LOG_VERBOSE, so a higher configured severity is
            // lowered to that cap.
            if (newSeverity > MessageDefinition.LOG_VERBOSE) {
                newSeverity = MessageDefinition.LOG_VERBOSE;
            }
            return new TestDriveLogWriter(app.getRawName(), logStore, instance,
                                          newSeverity);
        } 
        else {
            return new LogWriterImpl(app.getRawName(), logStore, instance, severity);
        }
    }
    
    /**
     * Replace a LogWriter for the specified application
     * 
     * @param app
     *            the application to log for
     * @param mode
     * @param prevInstance
     *            the log writer being replaced
     * @return the new log writer
     */
    public LogWriter replaceInstance(Application app, ExecutionMode mode,
                                     LogWriter prevInstance)
    {
        // Only a LogWriterImpl has its state carried over; any other writer, including null, gets
        // a fresh writer.
        if (prevInstance instanceof LogWriterImpl) {
            if (mode.isOperationAllowed(ExecutionOperation.TEST_DRIVE_LISTENER)) {
                int newSeverity = severity;
                if (newSeverity > MessageDefinition.LOG_VERBOSE) {
                    newSeverity = MessageDefinition.LOG_VERBOSE;
                }
                // Applies the same LOG_VERBOSE cap as createInstance so replaced and new test
                // drive writers agree.
                return new TestDriveLogWriter(prevInstance, newSeverity);
            } 
            else {
                return new LogWriterImpl(prevInstance, severity);
            }
        } 
        else {
            return createInstance(app, mode);
        }
    }
}
