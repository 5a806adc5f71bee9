/*
 * Defines the two messages used to dump find results and wraps writing them, plus ending events.
 * Each log method has one form that takes the LogWriter from the current Execution context and one
 * that takes it explicitly. The explicit form tests shouldWrite before forceWrite, so the argument
 * array is only built when the message will be written. endEvent follows the same pattern with the
 * context's EventManager.
 */
package com.renrevia.find;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class FindLogEvents implements MessageConstants, EventConstants
{
    private static final String __ident = "$Revision: 6225 $";
    private static final String FIND_DOCUMENTS_MODULE = "com.renrevia.find";

    /**
     * Written by logFindDumpResults with three arguments: the dump mode, the total result count
     * and the listing text.
     */
    public static final MessageDefinition FIND_DUMP_RESULTS = 
        MessageDefinition.create (FIND_DOCUMENTS_MODULE,
        "FIND_DUMP_RESULTS", 5, 3, 0 );

    /**
     * Written by logFindDumpNoResults with no arguments, when a dump finds an empty or null result
     * list.
     */
    public static final MessageDefinition FIND_DUMP_NO_RESULTS = 
        MessageDefinition.create (FIND_DOCUMENTS_MODULE,
        "FIND_DUMP_NO_RESULTS", 5, 0, 0 );

    public static final void     logFindDumpResults (String type,
        int resultCount, String results) 
    {
        LogWriter __log = Execution.context().log();
        
        logFindDumpResults(__log, type, resultCount, results);

    }

    public static final void     logFindDumpResults (LogWriter __log,
        String type,
        int resultCount, String results) 
    {
        if (__log.shouldWrite (FIND_DUMP_RESULTS))
        __log.forceWrite (FIND_DUMP_RESULTS,
            new Object[] { type, new Integer(resultCount), results });
    }

    public static final void     logFindDumpNoResults () 
    {
        LogWriter __log = Execution.context().log();
        
        logFindDumpNoResults(__log);

    }

    public static final void     logFindDumpNoResults (LogWriter __log) 
    {
        if (__log.shouldWrite (FIND_DUMP_NO_RESULTS))
        __log.forceWrite (FIND_DUMP_NO_RESULTS,
            new Object[] { });
    }


    public static void     endEvent(EventInstance  eventInstance) {
        
        // Uses the EventManager of the current Execution context, so it must be called on a thread
        // where that context is set.
        EventManager __eventManager = Execution.context().eventManager();
        
        endEvent(__eventManager,eventInstance);
    }

    public static void     endEvent(EventManager  __eventManager, EventInstance eventInstance) {
        
        __eventManager.end(eventInstance);
    }

}
