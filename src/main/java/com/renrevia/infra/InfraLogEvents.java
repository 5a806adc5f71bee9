/*
 * Declares the infrastructure module's log messages and events as static definitions, and gives
 * each one a pair of static helpers that write or raise it. Each helper without a LogWriter or
 * EventManager parameter fetches that object from Execution.context() and delegates to its twin,
 * so callers that already hold a writer or manager can skip the lookup. Log helpers test
 * shouldWrite before building their argument array, then call forceWrite. Event helpers either
 * start an event, whose returned EventInstance is later passed to endEvent, or record one in a
 * single call. The startup-failure helper also turns its recorded event into an
 * InstanceStartupException.
 */
package com.renrevia.infra;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class InfraLogEvents implements MessageConstants, EventConstants
{
    private static final String ident = "$Revision: 31944 $";
    /**
     * Module name passed as the first argument to every message and event definition below, so all
     * of them are registered under one module.
     */
    private static final String INFRASTRUCTURE_MODULE = "com.renrevia.infra";

    /**
     * Plain message definitions used only by the log helpers; each is written through its own logX
     * pair, which supplies the arguments as an Object array.
     */
    public static final MessageDefinition SWITCHING_LOG_STORE = MessageDefinition.create(INFRASTRUCTURE_MODULE, "SWITCHING_LOG_STORE", 3, 0, 0);

    public static final MessageDefinition SWITCHING_LOG_WRITER = MessageDefinition.create(INFRASTRUCTURE_MODULE, "SWITCHING_LOG_WRITER", 3, 0, 0);

    public static final MessageDefinition APP_SERVICE_RMD_MAP = MessageDefinition.create(INFRASTRUCTURE_MODULE, "APP_SERVICE_RMD_MAP", 4, 1, 0);

    public static final MessageDefinition APP_SERVICE_RMD_ENTRY = MessageDefinition.create(INFRASTRUCTURE_MODULE, "APP_SERVICE_RMD_ENTRY", 4, 2, 0);

    public static final MessageDefinition APP_LOG_SEVERITY = MessageDefinition.create(INFRASTRUCTURE_MODULE, "APP_LOG_SEVERITY", 3, 2, 0);

    public static final MessageDefinition DEPARTMENT_NAME = MessageDefinition.create(INFRASTRUCTURE_MODULE, "DEPARTMENT_NAME", 3, 2, 0);

    public static final MessageDefinition Rating_Answer = MessageDefinition.create(INFRASTRUCTURE_MODULE, "Rating_Answer", 3, 2, 0);

    public static final MessageDefinition Context_Variable = MessageDefinition.create(INFRASTRUCTURE_MODULE, "Context_Variable", 3, 2, 0);

    /**
     * Event definitions pair a list of argument names with a message definition carrying the same
     * code. The order of names here is the order in which the matching helper fills its Object
     * array; for example, InstanceUUID is the fourth value in startInstanceEvent.
     */
    public static final EventDefinition INSTANCE_EVENT = EventHelper.create(INFRASTRUCTURE_MODULE, "INSTANCE_EVENT", 0, new String[] {"InstanceName", "InstanceMode", "InstanceEnvironment", "InstanceUUID", "Release", "Build"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "INSTANCE_EVENT", 3, 6, 8));

    public static final EventDefinition START_INSTANCE = EventHelper.create(INFRASTRUCTURE_MODULE, "START_INSTANCE", 0, new String[] {"InstanceName", "InstanceMode", "InstanceEnvironment", "InstanceUUID"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "START_INSTANCE", 3, 4, 8));

    public static final EventDefinition UNMANAGED_THREAD_START = EventHelper.create(INFRASTRUCTURE_MODULE, "UNMANAGED_THREAD_START", 0, new String[] {"ParentThreadName", "NewThreadName"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "UNMANAGED_THREAD_START", 3, 2, 8));

    /**
     * Each definition built with createAtomic is passed to eventManager.record below, while each
     * one built with create is passed to eventManager.start; a new definition should use the
     * factory that matches the helper it gets.
     */
    public static final EventDefinition JMX_DISABLED = EventHelper.createAtomic(INFRASTRUCTURE_MODULE, "JMX_DISABLED", 0, 0, new String[0], MessageDefinition.create(INFRASTRUCTURE_MODULE, "JMX_DISABLED", 3, 0, 8));

    public static final EventDefinition DISK_FULL = EventHelper.createAtomic(INFRASTRUCTURE_MODULE, "DISK_FULL", 4, 0, new String[] {"FileSystem"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "DISK_FULL", 3, 1, 8));

    public static final EventDefinition INSUFFICIENT_DISK_SPACE = EventHelper.createAtomic(INFRASTRUCTURE_MODULE, "INSUFFICIENT_DISK_SPACE", 4, 0, new String[] {"FileSystem", "requiredSpace", "availableSpace"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "INSUFFICIENT_DISK_SPACE", 3, 3, 8));

    public static final EventDefinition APP_QUERY_WORKER_NOT_AVAILABLE = EventHelper.createAtomic(INFRASTRUCTURE_MODULE, "APP_QUERY_WORKER_NOT_AVAILABLE", 1, 0, new String[0], MessageDefinition.create(INFRASTRUCTURE_MODULE, "APP_QUERY_WORKER_NOT_AVAILABLE", 3, 0, 8));

    public static final EventDefinition APP_QUERY_SERVICE_NOT_AVAILABLE = EventHelper.createAtomic(INFRASTRUCTURE_MODULE, "APP_QUERY_SERVICE_NOT_AVAILABLE", 1, 0, new String[0], MessageDefinition.create(INFRASTRUCTURE_MODULE, "APP_QUERY_SERVICE_NOT_AVAILABLE", 3, 0, 8));

    public static final EventDefinition INITIALIZING_RUNTIME_SERVICES = EventHelper.create(INFRASTRUCTURE_MODULE, "INITIALIZING_RUNTIME_SERVICES", 0, new String[] {"Application"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "INITIALIZING_RUNTIME_SERVICES", 3, 1, 8));

    /**
     * The event recorded for this definition is also the source of the InstanceStartupException
     * built in recordInstanceStartupFailed.
     */
    public static final EventDefinition INSTANCE_STARTUP_FAILED = EventHelper.createAtomic(INFRASTRUCTURE_MODULE, "INSTANCE_STARTUP_FAILED", 4, 0, new String[] {"Instance", "Cause"}, MessageDefinition.create(INFRASTRUCTURE_MODULE, "INSTANCE_STARTUP_FAILED", 3, 2, 8));

    static { EventHelper.getClass("com.renrevia.infra.InstanceStartupException"); }

    /**
     * Context-based variant: it resolves the current LogWriter and delegates, so the level check
     * and the write live only in the explicit overload.
     */
    public static final void logSwitchingLogStore() {
        LogWriter log = Execution.context().log();
        logSwitchingLogStore(log);
    }

    public static final void logSwitchingLogStore(LogWriter log) {
        // Checking shouldWrite first means the argument array is built only when the message will
        // be written; here the array is empty because this message carries no arguments.
        if (log.shouldWrite(SWITCHING_LOG_STORE)) {
            log.forceWrite(SWITCHING_LOG_STORE
                    , new Object[] {
                    });
        }
    }

    public static final void logSwitchingLogWriter() {
        LogWriter log = Execution.context().log();
        logSwitchingLogWriter(log);
    }

    public static final void logSwitchingLogWriter(LogWriter log) {
        if (log.shouldWrite(SWITCHING_LOG_WRITER)) {
            log.forceWrite(SWITCHING_LOG_WRITER
                    , new Object[] {
                    });
        }
    }

    /**
     * Looks the writer up from the execution context on every call, so code logging many entries
     * can fetch the LogWriter once and use the two-argument overload instead.
     */
    public static final void logAppServiceRmdMap(int entryCount) {
        LogWriter log = Execution.context().log();
        logAppServiceRmdMap(log, entryCount);
    }

    /**
     * The int is boxed into an Integer because the writer takes an Object array;
     * logAppServiceRmdMap(log, 5) writes the single argument Integer 5, and only if
     * APP_SERVICE_RMD_MAP passes shouldWrite.
     */
    public static final void logAppServiceRmdMap(LogWriter log, int entryCount) {
        if (log.shouldWrite(APP_SERVICE_RMD_MAP)) {
            log.forceWrite(APP_SERVICE_RMD_MAP
                    , new Object[] {
                new Integer(entryCount)
                    });
        }
    }

    public static final void logAppServiceRmdEntry(String serviceName, String rMD) {
        LogWriter log = Execution.context().log();
        logAppServiceRmdEntry(log, serviceName, rMD);
    }

    /**
     * serviceName goes first and rMD second, giving two arguments to APP_SERVICE_RMD_ENTRY.
     */
    public static final void logAppServiceRmdEntry(LogWriter log, String serviceName, String rMD) {
        if (log.shouldWrite(APP_SERVICE_RMD_ENTRY)) {
            log.forceWrite(APP_SERVICE_RMD_ENTRY
                    , new Object[] {
                    serviceName, 
                        rMD});
        }
    }

    public static final void logAppLogSeverity(String application, String severity) {
        LogWriter log = Execution.context().log();
        logAppLogSeverity(log, application, severity);
    }

    /**
     * Both values are passed as Strings; the helper does not check that severity names a known
     * level.
     */
    public static final void logAppLogSeverity(LogWriter log, String application, String severity) {
        if (log.shouldWrite(APP_LOG_SEVERITY)) {
            log.forceWrite(APP_LOG_SEVERITY
                    , new Object[] {
                    application, 
                        severity});
        }
    }

    public static final void logDepartmentName(String departmentName, String subnetMask) {
        LogWriter log = Execution.context().log();
        logDepartmentName(log, departmentName, subnetMask);
    }

    /**
     * subnetMask is written as the second argument after the department name; neither value is
     * checked, so a null goes into the array as is.
     */
    public static final void logDepartmentName(LogWriter log, String departmentName, String subnetMask) {
        if (log.shouldWrite(DEPARTMENT_NAME)) {
            log.forceWrite(DEPARTMENT_NAME
                    , new Object[] {
                    departmentName, 
                        subnetMask});
        }
    }

    public static final void logRatingAnswer(String ratingAnsName, int ratingAnsNumber) {
        LogWriter log = Execution.context().log();
        logRatingAnswer(log, ratingAnsName, ratingAnsNumber);
    }

    /**
     * Mixes a String and a boxed int in one array, so logRatingAnswer(log, "Good", 4) writes
     * {"Good", Integer 4}.
     */
    public static final void logRatingAnswer(LogWriter log, String ratingAnsName, int ratingAnsNumber) {
        if (log.shouldWrite(Rating_Answer)) {
            log.forceWrite(Rating_Answer
                    , new Object[] {
                    ratingAnsName, new Integer(ratingAnsNumber)});
        }
    }

    public static final void logContextVariable(String contextVarName, String contextVarDataType) {
        LogWriter log = Execution.context().log();
        logContextVariable(log, contextVarName, contextVarDataType);
    }

    /**
     * Both context variable values are passed as Strings, name first and data type second.
     */
    public static final void logContextVariable(LogWriter log, String contextVarName, String contextVarDataType) {
        if (log.shouldWrite(Context_Variable)) {
            log.forceWrite(Context_Variable
                    , new Object[] {
                    contextVarName, contextVarDataType});
        }
    }

    /**
     * Starts the event rather than recording it, so the returned EventInstance stays open until it
     * is handed to endEvent.
     */
    public static final EventInstance startInstanceEvent(String instanceName, String instanceMode, String instanceEnvironment, String instanceUUID, String release, String build) {
        EventManager eventManager = Execution.context().eventManager();
        return startInstanceEvent(eventManager, instanceName, instanceMode, instanceEnvironment, instanceUUID, release, build);
    }

    public static final EventInstance startInstanceEvent(EventManager eventManager, String instanceName, String instanceMode, String instanceEnvironment, String instanceUUID, String release, String build) {
        return eventManager.start(INSTANCE_EVENT
                , new Object[] {
                instanceName, 
                    instanceMode, 
                    instanceEnvironment, 
                    instanceUUID, 
                    release, 
                    build});
    }

    public static final EventInstance startStartInstance(String instanceName, String instanceMode, String instanceEnvironment, String instanceUUID) {
        EventManager eventManager = Execution.context().eventManager();
        return startStartInstance(eventManager, instanceName, instanceMode, instanceEnvironment, instanceUUID);
    }

    /**
     * Takes the same values as startInstanceEvent without release and build, which matches the
     * four names declared on START_INSTANCE.
     */
    public static final EventInstance startStartInstance(EventManager eventManager, String instanceName, String instanceMode, String instanceEnvironment, String instanceUUID) {
        return eventManager.start(START_INSTANCE
                , new Object[] {
                instanceName, 
                    instanceMode, 
                    instanceEnvironment, 
                    instanceUUID});
    }

    public static final EventInstance startUnmanagedThreadStart(String parentThreadName, String newThreadName) {
        EventManager eventManager = Execution.context().eventManager();
        return startUnmanagedThreadStart(eventManager, parentThreadName, newThreadName);
    }

    /**
     * Thread names are passed as Strings, parent first; this helper reads no Thread objects
     * itself.
     */
    public static final EventInstance startUnmanagedThreadStart(EventManager eventManager, String parentThreadName, String newThreadName) {
        return eventManager.start(UNMANAGED_THREAD_START
                , new Object[] {
                parentThreadName, 
                    newThreadName});
    }

    public static final EventInstance recordJmxDisabled() {
        EventManager eventManager = Execution.context().eventManager();
        return recordJmxDisabled(eventManager);
    }

    /**
     * Uses record with an empty argument array, which matches the empty name list on JMX_DISABLED.
     */
    public static final EventInstance recordJmxDisabled(EventManager eventManager) {
        return eventManager.record(JMX_DISABLED
                , new Object[] {
                });
    }

    public static final EventInstance recordDiskFull(String fileSystem) {
        EventManager eventManager = Execution.context().eventManager();
        return recordDiskFull(eventManager, fileSystem);
    }

    public static final EventInstance recordDiskFull(EventManager eventManager, String fileSystem) {
        return eventManager.record(DISK_FULL
                , new Object[] {
                fileSystem});
    }

    /**
     * Sizes are taken as long, so values beyond the int range reach the event unchanged.
     */
    public static final EventInstance recordInsufficientDiskSpace(String fileSystem, long requiredSpace, long availableSpace) {
        EventManager eventManager = Execution.context().eventManager();
        return recordInsufficientDiskSpace(eventManager, fileSystem, requiredSpace, availableSpace);
    }

    /**
     * Both sizes are boxed into Long values in the order FileSystem, requiredSpace,
     * availableSpace. For example, ("/data", 1024, 512) records {"/data", Long 1024, Long 512}.
     * The two sizes are not compared here.
     */
    public static final EventInstance recordInsufficientDiskSpace(EventManager eventManager, String fileSystem, long requiredSpace, long availableSpace) {
        return eventManager.record(INSUFFICIENT_DISK_SPACE
                , new Object[] {
                fileSystem, 
                    new Long(requiredSpace), 
                    new Long(availableSpace)});
    }

    public static final EventInstance recordAppQueryWorkerNotAvailable() {
        EventManager eventManager = Execution.context().eventManager();
        return recordAppQueryWorkerNotAvailable(eventManager);
    }

    public static final EventInstance recordAppQueryWorkerNotAvailable(EventManager eventManager) {
        return eventManager.record(APP_QUERY_WORKER_NOT_AVAILABLE
                , new Object[] {
                });
    }

    public static final EventInstance recordAppQueryServiceNotAvailable() {
        EventManager eventManager = Execution.context().eventManager();
        return recordAppQueryServiceNotAvailable(eventManager);
    }

    public static final EventInstance recordAppQueryServiceNotAvailable(EventManager eventManager) {
        return eventManager.record(APP_QUERY_SERVICE_NOT_AVAILABLE
                , new Object[] {
                });
    }

    public static final EventInstance startInitializingRuntimeServices(String application) {
        EventManager eventManager = Execution.context().eventManager();
        return startInitializingRuntimeServices(eventManager, application);
    }

    /**
     * Opens an event around runtime service initialization for one application; the caller closes
     * it by passing the returned instance to endEvent.
     */
    public static final EventInstance startInitializingRuntimeServices(EventManager eventManager, String application) {
        return eventManager.start(INITIALIZING_RUNTIME_SERVICES
                , new Object[] {
                application});
    }

    /**
     * Shortest overload: it supplies a null rootCause and uses the overload that resolves the
     * context EventManager. All four overloads end in the four-argument version.
     */
    public static final InstanceStartupException recordInstanceStartupFailed(String instance, Throwable cause) {
        return recordInstanceStartupFailed(instance, cause, (Throwable)null);
    }

    public static final InstanceStartupException recordInstanceStartupFailed(String instance, Throwable cause, Throwable rootCause) {
        EventManager eventManager = Execution.context().eventManager();
        return recordInstanceStartupFailed(eventManager, instance, cause, rootCause);
    }

    public static final InstanceStartupException recordInstanceStartupFailed(EventManager eventManager, String instance, Throwable cause) {
        return recordInstanceStartupFailed(eventManager, instance, cause, (Throwable)null);
    }

    public static final InstanceStartupException recordInstanceStartupFailed(EventManager eventManager, String instance, Throwable cause, Throwable rootCause) {
        // cause and rootCause are both placed in the event arguments; rootCause is null when one
        // of the shorter overloads was used.
        EventInstance eventInstance = eventManager.record(INSTANCE_STARTUP_FAILED
                , new Object[] {
                instance, 
                    cause, 
                    rootCause});
        // Builds the exception by class name through EventHelper from the recorded event and
        // rootCause, then casts it. The exception is returned, not thrown, so the caller must
        // throw it.
        return (com.renrevia.infra.InstanceStartupException) EventHelper.createException("com.renrevia.infra.InstanceStartupException", eventInstance, rootCause);
    }

    /**
     * Closes an EventInstance returned by a start helper, looking the EventManager up from the
     * current execution context.
     */
    public static void endEvent(EventInstance eventInstance) {
        endEvent(Execution.context().eventManager(), eventInstance);
    }

    /**
     * Passes straight through to EventManager.end; eventInstance is not checked for null here.
     */
    public static void endEvent(EventManager eventManager, EventInstance eventInstance) {
        eventManager.end(eventInstance);
    }
}
