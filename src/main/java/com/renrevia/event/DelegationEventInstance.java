/*
 * Event instance that stands in for another, delegated instance, with access to its source,
 * target, ids and message, and switchable status tracking.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

public interface DelegationEventInstance extends EventInstance
{
	MessageDefinition getDelegatedMessageDefinition();
	String getSource();
	String getTarget();
	void setTarget(String target);
	String getDelegatedExternalId();
	String getDelegatedLogId();
	EventInstance getDelegatedEventInstance();
	void setTrackStatus(boolean flag);
}
