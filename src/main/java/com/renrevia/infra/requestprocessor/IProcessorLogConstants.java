package com.renrevia.infra.requestprocessor;

/**
 * Log event IDs for RequestProcessor events.
 */
public interface IProcessorLogConstants extends com.renrevia.log.ILogConstants
{
	/**
	 * This constant is separate from ILogConstants.NO_HANDLERS_FOR_REQUEST and has a different
	 * value.
	 */
	public static final String NO_HANDLERS = "NO_HANDLERS";
}
