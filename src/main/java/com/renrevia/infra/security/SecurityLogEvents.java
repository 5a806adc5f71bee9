package com.renrevia.infra.security;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * This class contains the log events for the security module.
 * 
 */
public 
class SecurityLogEvents
	implements MessageConstants, EventConstants
{
/**
 * Holds the revision keyword for this class.
 */
private static final String __ident = "$Revision: 6225 $";

private static final String SECURITY_MODULE = "com.renrevia.infra.security";

/**
 * Request Based Content Restriction
 * 
 *
 */
public static final MessageDefinition REQUEST_BASED_CONTENT_RESTRICTION = MessageDefinition.create(
	SECURITY_MODULE,
	"REQUEST_BASED_CONTENT_RESTRICTION",
	3,
	2,
	0);
/**
* Writes a log message for REQUEST_BASED_CONTENT_RESTRICTION.
* 
* The parameters are as follows:
* <br/><br/><table border="1"><tr><td>Param<BR>Index</td><td>Param<BR>Name</td><td>Type</td><td>Description</td></tr><tr><td>0</td><td>restrictionLevel</td><td>String</td><td>Symbolic request flag indicating the restriction level.</td></tr><tr><td>1</td><td>restrictionValue</td><td>String</td><td>Effective restriction value.</td></tr></table>
* <br/><br/>
* 
*
*/
public static final void logRequestBasedContentRestriction(
	String restrictionLevel, 
	String restrictionValue
)
{
	// Uses the log of the current thread's execution context; the overload below accepts an
	// explicit writer.
	LogWriter __log = Execution.context().log();
	logRequestBasedContentRestriction(__log, restrictionLevel, restrictionValue);
}

public static final void logRequestBasedContentRestriction(
	LogWriter __log,
	String restrictionLevel, 
	String restrictionValue
)
{
	// shouldWrite is checked first so the argument array is only built when the message will
	// actually be written.
	if (__log.shouldWrite(REQUEST_BASED_CONTENT_RESTRICTION))
		__log.forceWrite(
			REQUEST_BASED_CONTENT_RESTRICTION,
			new Object[] { restrictionLevel, restrictionValue });
}

/**
 * Preference Based Content Restriction
 * 
 *
 */
public static final MessageDefinition PREFERENCE_BASED_CONTENT_RESTRICTION = MessageDefinition.create(
	SECURITY_MODULE,
	"PREFERENCE_BASED_CONTENT_RESTRICTION",
	3,
	2,
	0);
/**
* Writes a log message for PREFERENCE_BASED_CONTENT_RESTRICTION.
* 
* The parameters are as follows:
* <br/><br/><table border="1"><tr><td>Param<BR>Index</td><td>Param<BR>Name</td><td>Type</td><td>Description</td></tr><tr><td>0</td><td>preference</td><td>String</td><td>Preference used for restriction</td></tr><tr><td>1</td><td>restrictionValue</td><td>String</td><td>Effective restriction values</td></tr></table>
* <br/><br/>
* 
*
*/
public static final void logPreferenceBasedContentRestriction(
	String preference, 
	String restrictionValue
)
{
	LogWriter __log = Execution.context().log();
	logPreferenceBasedContentRestriction(__log, preference, restrictionValue);
}

public static final void logPreferenceBasedContentRestriction(
	LogWriter __log,
	String preference, 
	String restrictionValue
)
{
	// Same guard as above: the argument array is only built when the message will be written.
	if (__log.shouldWrite(PREFERENCE_BASED_CONTENT_RESTRICTION))
		__log.forceWrite(
			PREFERENCE_BASED_CONTENT_RESTRICTION,
			new Object[] { preference, restrictionValue });
}

/**
* Terminates a log event instance.
* @param eventInstance EventInstance to terminate.
*/
public static void endEvent(EventInstance eventInstance)
{
	// Ends the instance through the current context's event manager.
	endEvent(Execution.context().eventManager(), eventInstance);
}

/**
* Terminates an event instance.
* @param __eventManager Specific {@link EventManager} instance to use to terminate the instance.
* @param eventInstance Event instance to terminate
*/
public static void endEvent(EventManager __eventManager, EventInstance eventInstance)
{
	__eventManager.end(eventInstance);
}


}
