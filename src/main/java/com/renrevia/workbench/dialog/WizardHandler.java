/*
 * Logs wizard lifecycle requests: a FinishWizard or StartWizard request must carry a non-empty
 * WizardId, which is passed to WizardLogEvents, and any other request type passes through
 * untouched.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;

/**
 * Handler that logs the start and finish events of process wizards.
 */
public class WizardHandler implements NamedHandler {

	private static final String __ident = "$Revision: 1.1.4.1 $";

	public static final String NO_WIZARD_ID = "NO_WIZARD_ID";

	public String getHandlerName() {
		return "Process Wizard";
	}

	public RequestContext handle(RequestContext requestContext) throws HandlerException {
		if (requestContext.getType().equals("FinishWizard")) {
			String wizardId = (String) requestContext.get("WizardId");
			// A missing or empty id raises an unchecked RenreviaRuntimeException, not a
			// HandlerException.
			if (null == wizardId || wizardId.length() == 0) {
				throw new RenreviaRuntimeException(NO_WIZARD_ID);
			}
			WizardLogEvents.logFinishWizard(wizardId);
		}
		else if (requestContext.getType().equals("StartWizard")) {
			String wizardId = (String) requestContext.get("WizardId");
			if (null == wizardId || wizardId.length() == 0) {
				throw new RenreviaRuntimeException(NO_WIZARD_ID);
			}
			// If reading the answer id throws RenreviaRuntimeException, the start is still logged,
			// just without an answer id.
			try {
				int answerId = requestContext.getAnswerId();
				WizardLogEvents.logStartWizardAsAnswer(wizardId, answerId);
			}
			catch (RenreviaRuntimeException ex) {
				WizardLogEvents.logStartWizard(wizardId);
			}
		}
		return requestContext;
	}

}
