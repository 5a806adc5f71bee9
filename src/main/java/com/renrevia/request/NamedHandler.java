package com.renrevia.request;

/**
 * A Named Handler has a unique name.
 */
public interface NamedHandler
        extends Handler {
    /**
     * Each handler is associated with a string that identifies
     * it uniquely.
     *
     * @return The string that identifies the message handler.
     */
    String getHandlerName( );
}
