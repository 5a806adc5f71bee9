package com.renrevia.evaluator;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Definitions of all known events for recording.
 */
public class EvaluatorLogEvents
    implements MessageConstants, EventConstants {

    private static final String __ident =
        "$Revision: 6225 $";


    // Module(s)
    private static final String EVALUATOR_MODULE              = "com.renrevia.evaluator";

    // Events
    /**
     * Process Wizard label is not configured for this rule
     */
    public static final EventDefinition EVALUATOR_NO_PROCESS_WIZARD_ID = EventHelper.createAtomic(EVALUATOR_MODULE, "EVALUATOR_NO_PROCESS_WIZARD_ID", 1, 0,
        new String[] { "RuleId", "RuleName"},
        MessageDefinition.create(EVALUATOR_MODULE, "EVALUATOR_NO_PROCESS_WIZARD_ID", 3, 2, 8));

    /**
     * Process Wizard is unknown and could not be initialized
     */
    public static final EventDefinition EVALUATOR_UNKNOWN_PROCESS_WIZARD = EventHelper.createAtomic(EVALUATOR_MODULE, "EVALUATOR_UNKNOWN_PROCESS_WIZARD", 1, 0,
        new String[] { "RuleId", "RuleName", "ProcessWizardId"},
        MessageDefinition.create(EVALUATOR_MODULE, "EVALUATOR_UNKNOWN_PROCESS_WIZARD", 3, 3, 8));

    // Convenience methods

    /**
     * Process Wizard label is not configured for this rule
     */
    public static final EventInstance recordEvaluatorNoProcessWizardId(java.lang.String ruleId, java.lang.String ruleName) {
        // Records against the current execution context's event manager; use the overload below to
        // supply a different one.
        EventManager __eventManager = Execution.context().eventManager();
        return recordEvaluatorNoProcessWizardId(__eventManager, ruleId, ruleName);
    }

    /**
     * Process Wizard label is not configured for this rule
     */
    public static final EventInstance recordEvaluatorNoProcessWizardId(EventManager __eventManager, java.lang.String ruleId, java.lang.String ruleName) {
        // Values must follow the declared field order: RuleId, RuleName.
        return __eventManager.record(EVALUATOR_NO_PROCESS_WIZARD_ID, new Object[] { ruleId, ruleName });
    }

    /**
     * Process Wizard is unknown and could not be initialized
     */
    public static final EventInstance recordEvaluatorUnknownProcessWizard(java.lang.String ruleId, java.lang.String ruleName, java.lang.String processWizardId) {
        EventManager __eventManager = Execution.context().eventManager();
        return recordEvaluatorUnknownProcessWizard(__eventManager, ruleId, ruleName, processWizardId);
    }

    /**
     * Process Wizard is unknown and could not be initialized
     */
    public static final EventInstance recordEvaluatorUnknownProcessWizard(EventManager __eventManager, java.lang.String ruleId, java.lang.String ruleName, java.lang.String processWizardId) {
        // Values must follow the declared field order: RuleId, RuleName, ProcessWizardId.
        return __eventManager.record(EVALUATOR_UNKNOWN_PROCESS_WIZARD, new Object[] { ruleId, ruleName, processWizardId });
    }


    // Methods for opening events
    /**
     * Ends an event for future consideration
     */
    public static void endEvent(EventInstance eventInstance) {
        endEvent(Execution.context().eventManager(), eventInstance);
    }

    /**
     * Ends an event for future consideration
     */
    public static void endEvent(EventManager __eventManager, EventInstance eventInstance) {
        // Pass the instance that the matching record call returned.
        __eventManager.end(eventInstance);
    }
}
