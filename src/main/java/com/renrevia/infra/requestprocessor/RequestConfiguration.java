package com.renrevia.infra.requestprocessor;

import java.util.List;

/**
 * Represents the configuration of a single request.
 */
public class RequestConfiguration {
    /**
     * Fields are protected so subclasses can read or set them directly.
     */
    protected String name;
    protected List handlers;
    protected boolean requiresAuthentication;

    /**
     * Create a RequestConfiguration.
     *
     * @param name The request name
     * @param handlers The handlers associated with the request.
     * @param requiresAuthentication True if the request requires authentication.
     */
    public RequestConfiguration(String name, List handlers, boolean requiresAuthentication) {
        this.name = name;
        // The list is kept as passed in, not copied, so later changes by the caller show through
        // getHandlers.
        this.handlers = handlers;
        this.requiresAuthentication = requiresAuthentication;
    }

    /** @return The request name */
    public String getName() {
        return name;
    }

    /** @return The List of handlers associated with the request. */
    public List getHandlers() {
        return handlers;
    }

    /**
     * Check if this request requires authentication.
     *
     * @return True if this is a secure request, false otherwise.
     */
    public boolean requiresAuthentication() {
        return requiresAuthentication;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("(").append(name);
        if (requiresAuthentication) sb.append(":secure");
        // handlers must not be null here, or toString throws; the controller always supplies a
        // non-empty list.
        sb.append(":").append(handlers.toString()).append(")");
        return sb.toString();
    }
}
