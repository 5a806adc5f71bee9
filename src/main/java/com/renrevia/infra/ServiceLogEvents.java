package com.renrevia.infra;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Log/Event definitions for Class for generated DefaultServiceDefinition
 * implementation.
 *
 * @version $Revision: 6126 $
 *
 */

public class ServiceLogEvents implements MessageConstants,
                                         EventConstants
{
    private static final String __ident = "$Revision: 6126 $";

    /**
     * All message and event definitions in this class are registered under this one module name.
     */
    private static final String INFRA_MODULE = "com.renrevia.infra.services";


    /**
     * Debug message.
     * Boolean Result.
     */
    public static final MessageDefinition DEBUG_BOOLEAN_RESULT = MessageDefinition.create( INFRA_MODULE, "DEBUG_BOOLEAN_RESULT", 5, 1, 0 );


    /**
     * Debug message.
     * String Result.
     */
    public static final MessageDefinition DEBUG_STRING_RESULT = MessageDefinition.create( INFRA_MODULE, "DEBUG_STRING_RESULT", 5, 1, 0 );


    /**
     * Debug message.
     * Object Result.
     */
    public static final MessageDefinition DEBUG_OBJECT_RESULT = MessageDefinition.create( INFRA_MODULE, "DEBUG_OBJECT_RESULT", 5, 1, 0 );


    /**
     * Reported as SERVICE_METHOD
     *
     * @param ServiceName
     *   The name of the service.
     * @param MethodName
     *   The name of the method being invoked.
     */
    public static final EventDefinition SERVICE_METHOD = EventHelper.create( INFRA_MODULE, "SERVICE_METHOD", 0, new String[] { "ServiceName", "MethodName" }, MessageDefinition.create( INFRA_MODULE, "SERVICE_METHOD", 3, 2, 8 ) );

    /**
     * Reported as SERVICE_EXCEPTION
     * Atomic event
     *
     * @param ServiceName
     *   The name of the service.
     * @param MethodName
     *   The name of the method being invoked.
     * @param Message
     *   The exception message
     */
    public static final EventDefinition SERVICE_EXCEPTION = EventHelper.createAtomic( INFRA_MODULE, "SERVICE_EXCEPTION", 1, 0, new String[] { "ServiceName", "MethodName", "Message" }, MessageDefinition.create( INFRA_MODULE, "SERVICE_EXCEPTION", 3, 3, 8 ) );

    /**
     * logDebugBooleanResult implementation.
     *
     * <br>Log Message text:
     * <pre>
     * {0}
     * </pre>
     * @param result boolean to log
     */
    public static final void logDebugBooleanResult( boolean result )
    {
        // The writer is taken from the current execution context, so the calling thread must have
        // one set.
        final LogWriter __log = Execution.context().log();
        logDebugBooleanResult( __log, result );
    }

    /**
     * logDebugBooleanResult implementation.
     *
     * <br>Log Message text:
     * <pre>
     * {0}
     * </pre>
     * @param  result boolean to log
     */
    public static final void logDebugBooleanResult( LogWriter __log, boolean result )
    {
        // The guard skips building the argument array when this level is not being written;
        // forceWrite then writes without checking again.
        if( __log.shouldWrite( DEBUG_BOOLEAN_RESULT ) )
        {
            // The boolean is boxed because message arguments are passed as an Object array.
            __log.forceWrite( DEBUG_BOOLEAN_RESULT, new Object[] { new Boolean(result) } );
        }
    }

    /**
     * logDebugStringResult implementation.
     *
     * <br>Log Message text:
     * <pre>
     * {0}
     * </pre>
     * @param result String to log
     */
    public static final void logDebugStringResult( String result )
    {
        final LogWriter __log = Execution.context().log();
        logDebugStringResult( __log, result );
    }

    /**
     * logDebugStringResult implementation.
     *
     * <br>Log Message text:
     * <pre>
     * {0}
     * </pre>
     * @param  result String to log
     */
    public static final void logDebugStringResult( LogWriter __log, String result )
    {
        if( __log.shouldWrite( DEBUG_STRING_RESULT ) )
        {
            // A null result is passed through as a message argument unchanged.
            __log.forceWrite( DEBUG_STRING_RESULT, new Object[] { result } );
        }
    }

    /**
     * logDebugObjectResult implementation.
     *
     * <br>Log Message text:
     * <pre>
     * {0}
     * </pre>
     * @param obj result Object to log
     */
    public static final void logDebugObjectResult( Object obj )
    {
        final LogWriter __log = Execution.context().log();
        logDebugObjectResult( __log, obj );
    }

    /**
     * logDebugObjectResult implementation.
     *
     * <br>Log Message text:
     * <pre>
     * {0}
     * </pre>
     * @param  obj Object result to log
     */
    public static final void logDebugObjectResult( LogWriter __log, Object obj )
    {
        if( __log.shouldWrite( DEBUG_OBJECT_RESULT ) )
        {
            __log.forceWrite( DEBUG_OBJECT_RESULT, new Object[] { obj } );
        }
    }

    /**
     * startServiceMethod implementation.
     * Returns an EventInstance which should be ended via endEvent( EventInstance instance ).
     *
     * @param    ServiceName
     *   The name of the service.
     * @param    MethodName
     *   The name of the method being invoked.
     * @return EventInstance - this must be ended via endEvent( EventInstance instance)
     */
    public static final EventInstance startServiceMethod( String serviceName,  String methodName )
    {
        // The event manager is taken from the current execution context of the calling thread.
        final EventManager __eventManager = Execution.context().eventManager();
        return startServiceMethod( __eventManager, serviceName, methodName );
    }


    /**
     * startServiceMethod implementation.
     * Returns an EventInstance which should be ended via endEvent( EventInstance instance ).
     *
     * @param    __eventManager
     *   The EventManger instance to use.
     * @param    ServiceName
     *   The name of the service.
     * @param    MethodName
     *   The name of the method being invoked.
     * @return EventInstance - this must be ended via endEvent( EventInstance instance)
     */
    public static final EventInstance startServiceMethod( EventManager __eventManager, String serviceName, String methodName )
    {
        // Starts a timed event; the returned instance must be passed to endEvent, otherwise the
        // event is never closed.
        return __eventManager.start( SERVICE_METHOD, new Object[] { serviceName, methodName } );

    }


    /**
     * recordServiceException implementation.
     * Atomic event.
     *
     * @param    ServiceName
     *   The name of the service.
     * @param    MethodName
     *   The name of the method being invoked.
     * @param    Message
     *   The exception message
     */
    public static final EventInstance recordServiceException( String serviceName,  String methodName,  String message )
    {
        final EventManager __eventManager = Execution.context().eventManager();
        return recordServiceException( __eventManager, serviceName, methodName, message );
    }


    /**
     * recordServiceException implementation.
     * Atomic event.
     *
     * @param    __eventManager
     *   The EventManger instance to use.
     * @param    ServiceName
     *   The name of the service.
     * @param    MethodName
     *   The name of the method being invoked.
     * @param    Message
     *   The exception message
     */
    public static final EventInstance recordServiceException( EventManager __eventManager, String serviceName, String methodName, String message )
    {
        // Records an atomic event with three arguments in the order name, method and message;
        // nothing needs to be ended afterwards.
        return __eventManager.record( SERVICE_EXCEPTION, new Object[] { serviceName, methodName, message } );

    }


    /**
     * endEvent implementation.
     *
     * @param eventInstance - the EventInmstance to end
     */
    public static void endEvent( EventInstance eventInstance )
    {
        // Must run with the same execution context whose manager started the event, because the
        // manager is looked up again here.
        endEvent( Execution.context().eventManager(), eventInstance );
    }


    /**
     * endEvent implementation.
     *
     * @param __eventManager
     *   The EventManger instance to use.
     * @param eventInstance - the EventInmstance to end
     */
    public static void endEvent( EventManager __eventManager, EventInstance eventInstance )
    {
        __eventManager.end( eventInstance );
    }

}
