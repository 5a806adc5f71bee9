package com.renrevia.util.sql.parser;

import com.renrevia.infra.RenreviaException;

/**
 * <p>Exception raised when SQL cannot be parsed.</p>
 */
public class SQLParseException extends RenreviaException
{
    /**
     * Wraps the underlying cause; there is no constructor that takes only a message.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * <p>Create generic SQL exception.</p>
     *
     * @param t cause
     */
    public SQLParseException(Throwable t) { super(t); }
}
