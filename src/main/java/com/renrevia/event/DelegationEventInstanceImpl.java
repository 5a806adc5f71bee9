/*
 * Wraps a delegated event as a receive event and takes its arguments from the delegated event's
 * getArguments(). Source, target, external id and log id are read from fixed positions in that
 * array. A flag set by setTrackStatus replaces the option-based status tracking of
 * BasicEventInstance.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

public class DelegationEventInstanceImpl extends BasicEventInstance implements DelegationEventInstance
{
	private static final long serialVersionUID = 8100L;
	static {
		new String("$Id: DelegationEventInstanceImpl.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	};
	protected EventInstance delegatedEventInstance;
	protected boolean trackStatus;
	
	/**
	 * Without a parent, the delegated event itself becomes the parent, so status raised here flows
	 * up into it. delegatedEvent must be non-null.
	 */
	public DelegationEventInstanceImpl(String appName, String jvmId, EventInstance parent, EventInstance delegatedEvent)
	{
		super(appName, jvmId, parent != null ? parent : delegatedEvent, EventLogEvents.RECEIVE_EVENT,
		        delegatedEvent.getArguments());
		delegatedEventInstance = delegatedEvent;
	}
	public MessageDefinition getDelegatedMessageDefinition()
	{
		return delegatedEventInstance.getMessageDefinition();
	}
	public void setTarget(String target)
	{
		// Writes only into an empty slot, so a target that is already set is kept.
		if(args[1] == null)
		{
			args[1] = target;
		}
	}
	public String getSource()
	{
		return (String)args[0];
	}
	public String getTarget()
	{
		return (String)args[1];
	}
	public String getDelegatedExternalId()
	{
		return (String)args[2];
	}
	/**
	 * With four or more arguments the log id is position 3; otherwise it falls back to position 2,
	 * the external id.
	 */
	public String getDelegatedLogId()
	{
		return args.length > 3 ?
		        (String)args[3] : (String)args[2];
	}
	public EventInstance getDelegatedEventInstance()
	{
		return delegatedEventInstance;
	}
	public void setTrackStatus(boolean flag)
	{
		trackStatus = flag;
	}
	/**
	 * False until setTrackStatus(true), so by default the inherited setStatus records no status
	 * instances.
	 */
	public boolean eventTrackStatus()
	{
		return trackStatus;
	}
}
