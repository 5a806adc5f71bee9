package com.renrevia.stringtable;

import com.renrevia.infra.RenreviaException;

/**
 * Basic exception for stringtable operations
 */
public class StringTableException extends RenreviaException
{
    /**
     * Shares the same serial version value as the spell check exceptions.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Each constructor passes its arguments through to RenreviaException unchanged; the key names
     * the message and args fill it in.
     */
    public StringTableException(String key, Object[] args, Throwable cause)
    {
        super(key, args, cause);
    }

    public StringTableException(String key, Object[] args)
    {
        super(key, args);
    }

    public StringTableException(String key, Throwable cause)
    {
        super(key, cause);
    }

    public StringTableException(String key)
    {
        super(key);
    }

    public StringTableException(Throwable cause)
    {
        super(cause);
    }

}
