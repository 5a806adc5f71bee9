package com.renrevia.request;

/**
 * Handler is the interface that all message handlers must conform to.
 */
public interface Handler {
    /**
     * Handler is the method that all message handlers must define.
     *
     * @param rc The Request Context.
     * @return The (possibly modified) Request Context.
     */
    RequestContext handle( RequestContext rc )
            throws HandlerException;
}
