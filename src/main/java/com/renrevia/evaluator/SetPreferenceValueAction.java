package com.renrevia.evaluator;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.util.List;

/**
 * Sets a named user preference when its condition holds.
 */
public class SetPreferenceValueAction extends Action
{
    
    public static final String MSGID_EVALUATOR_PREFERENCE = "EVALUATOR_PREFERENCE";
    
    private String _preference;
    private String _value;
    private String _purpose;
    
    /**
     * Sets the value of the specified preference.
     * 
     * @param part The answer part whose purpose this action has.
     * @param preference The name of the preference.
     * @param value The value to set it to.
     * @param condition The condition for the action.
     */
    public SetPreferenceValueAction(AnswerPart part, String preference, String value, Condition condition)
    {
        super(condition);
        
        _preference = preference;
        _value = value;
        // The purpose name is resolved once here, so part must not be null.
        _purpose = AnswerPart.getPurposeTypeName(part.getPurpose());
    }
    
    /**
     * @see #SetPreferenceValueAction(AnswerPart, String, String, Condition)
     * 
     * @param part The answer part whose purpose this action has.
     * @param preference The name of the preference.
     * @param value The value to set it to.
     */
    public SetPreferenceValueAction(AnswerPart part, String preference, String value)
    {
        this(part, preference, value, null);
    }
    
    /**
     * Returns the purpose of the answer part passed into the constructor.
     */
    public String getPurpose()
    {
        return _purpose;
    }

    /**
     * Not used
     */
    public void logAnalyticsInfo() {}

    /**
     * Sets the value of the specified preference in the UserPreferences.
     * 
     * @param results The result list
     * @param context The request context
     */
	public boolean performOperation(List results, RequestContext context, Sentence sentence)
    {
		// Any failure while setting the preference is logged with the name and value, and the
		// action then reports failure by returning false.
		try
		{
			Execution.context().preferences().setPreferenceValue(_preference, _value);
			return true;
		}
        catch(Exception e)
		{
			Execution.context()
					 .log()
					 .event(0, MSGID_EVALUATOR_PREFERENCE, _preference, _value, e);
			return false;
		}
    }
    
    public String toString()
    {
        return "setPreferenceValueAction{"
            + "preference = " + _preference 
            + "value = " + _value + "}";
    }


}
