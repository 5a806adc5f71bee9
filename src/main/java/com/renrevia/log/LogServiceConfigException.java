/*
 * Signals configuration errors from the log service. It passes a message id, optional message
 * parameters and an optional cause straight to ConfigException, and adds no state or behaviour of
 * its own.
 */
package com.renrevia.log;

import com.renrevia.config.ConfigException;

/**
 * This exception class is used by the LogService configurations to communicate errors.
 * 
 */
public class LogServiceConfigException extends ConfigException
{
    private static final long serialVersionUID = 8100L;

    static
    {
        new String("$Id: LogServiceConfigException.java 42649 2012-06-18 16:26:55Z dev@company.example $");
    }

    public LogServiceConfigException(String id, Object[] params)
    {
        super(id, params);
    }

    public LogServiceConfigException(String id, Object[] params, Throwable cause)
    {
        super(id, params, cause);
    }

    public LogServiceConfigException(String id, Throwable cause)
    {
        super(id, cause);
    }

    public LogServiceConfigException(String id)
    {
        super(id);
    }
}
