/*
 * Upgrade-specific ConfigException. Each constructor passes a message id, optional format
 * arguments and an optional cause straight to the matching ConfigException constructor, so
 * handlers written for ConfigException catch it too.
 */
package com.renrevia.config.upgrade;

import com.renrevia.config.ConfigException;

public class UpgradeException extends com.renrevia.config.ConfigException
{
    private static final long serialVersionUID = 8100L;


    /**
     * Constructor.
     */
    public UpgradeException(String id, Object args[])
    {
        super(id, args);
    }


    /**
     * Constructor.
     */
    public UpgradeException(String id, Object args[], Throwable cause)
    {
        super(id, args, cause);
    }


    /**
     * Constructor.
     */
    public UpgradeException(String id, Throwable cause)
    {
        super(id, cause);
    }


    /**
     * Constructor.
     */
    public UpgradeException(String id)
    {
        super(id);
    }
}
