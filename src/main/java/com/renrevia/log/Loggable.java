package com.renrevia.log;

/**
 *Objects logged with the log service are not logged with String parameters. printLogString provides 
 *the ability for these objects to implement their own message-body specific logger details. 
 *
 *name: printLogString returns String always
 *arguments: None, as the implementing object accesses any and all necessary fields directly
 *
 */
public interface Loggable {
    /**
     * Returns the text that stands for this object in a log entry.
     */
    String printLogString();
}
