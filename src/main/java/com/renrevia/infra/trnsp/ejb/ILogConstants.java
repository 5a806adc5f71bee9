/*
 * Message keys for EJB transport log events and exceptions, added to the general transport keys.
 * For example, ServiceImplementation reports UNRESOLVED_EJB_HANDLE when the bean handle cannot be
 * resolved.
 */
package com.renrevia.infra.trnsp.ejb;

/**
 * EJBTransport log constants
 */
public interface ILogConstants extends com.renrevia.infra.trnsp.ILogConstants
{
	
    public static final String NO_INITIAL_NAMING_CONTEXT = "NO_INITIAL_NAMING_CONTEXT";
    public static final String BAD_EJB_CONFIGURATION = "BAD_EJB_CONFIGURATION";
    public static final String NO_CONFIGURATION = "NO_CONFIGURATION";
    public static final String EJB_REQUEST = "EJB_REQUEST";
    public static final String EJB_REQUEST_FAILED = "EJB_REQUEST_FAILED";
    public static final String UNRESOLVED_EJB_HANDLE = "UNRESOLVED_EJB_HANDLE";
    
}
