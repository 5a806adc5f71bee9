package com.renrevia.log;

/**
 * Root of the log message key interfaces. Each package declares its own ILogConstants (extending
 * this one) holding the message keys its classes pass to the log service.
 */
public interface ILogConstants
{
}
