package com.renrevia.analytics.messages;

/**
 * Whether answering a contact deflected its escalation.
 */
public class EscalationEvent extends AbstractEvent {

	private static final long serialVersionUID = 8100L;

	/** whether the contact was answered without escalation */
	public static enum EscalationAction {
		DEFLECTION_SUCCESS, DEFLECTION_FAILURE
	}

	/**
	 * There is no no-argument constructor, so the action must be given. A null action is logged as
	 * empty text.
	 */
	public EscalationEvent(EscalationAction action) {
		this.action = action;
	}

	private EscalationAction action;

	public EscalationAction getAction() { return action; }
	public void setAction(EscalationAction action) { this.action = action; }
}
