package com.renrevia.log;

/**
 * Root of the log message key interfaces. Each package declares its own ILogConstants (extending
 * this one) holding the message keys its classes pass to the log service.
 * <p>
 * The levels below are the verbosity levels of the plain event calls
 * (LogService.event(int, String, ...)): lower is more important, and an event is written when
 * its level is at most the verbosity of the log.
 */
public interface ILogConstants
{
	/** A failure that stops the work. */
	int LOG_FATAL = 0;

	/** An error. */
	int LOG_ERROR = 1;

	/** A normal event: the level of event(String, ...) without a level. */
	int LOG_EVENT = 2;

	/** Detail for following the work. */
	int LOG_INFORMATION = 3;
}
