package com.renrevia.excerpt.security;

import com.renrevia.config.ConfigException;

/**
 * Exception for security class.
 */
public class ExcerptSecurityException extends ConfigException {

    /**
     * Standard Version UID, for serialization.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Constructor for ExcerptSecurityException.
     * @param resourceID
     */
    public ExcerptSecurityException(String resourceID) {
        // As a ConfigException, this type can be caught by configuration code that only knows the
        // base type.
        super(resourceID);
    }

    /**
     * Constructor for ExcerptSecurityException.
     * @param resourceID
     * @param args
     */
    public ExcerptSecurityException(String resourceID, Object[] args) {
        super(resourceID, args);
    }

    /**
     * Constructor for ExcerptSecurityException.
     * @param ce
     */
    public ExcerptSecurityException(Exception ce) {
        // Constructors that take no resource id all report the generic EXCERPT_SECURITY_EXCEPTION
        // id.
        super("EXCERPT_SECURITY_EXCEPTION", ce);
    }

    /**
     * Constructor for ExcerptSecurityException.
     * @param args
     */
    public ExcerptSecurityException(Object[] args) {
        super("EXCERPT_SECURITY_EXCEPTION", args);
    }

    /**
     * Constructor for ExcerptSecurityException.
     * @param args
     * @param ce
     */
    public ExcerptSecurityException(Object[] args, Exception ce) {
        super("EXCERPT_SECURITY_EXCEPTION", args, ce);
    }
}
