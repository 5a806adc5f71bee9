package com.renrevia.evaluator;

import com.renrevia.dictionary.intents.impl.IntentAnswerSource;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.ResultState;
import com.renrevia.response.TemplateResult;

import java.util.List;

/**
 * Action executed during the evaluation phase that adds a <code>TemplateResult</code>
 * to the result state of the current question.
 */
public class TemplateAction extends Action implements ILogConstants
{
    /**
     * Keeps everything performOperation needs to build the template result.
     */
    List _elements;
    AnswerPart _part;
    double _score;
    String _purpose;
    
    /**
     * This block only builds a string and throws it away; it has no effect on behaviour.
     */
    static
    {
        new String("$Id: TemplateAction.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * Constructs an action by saving the information used in the performOperation method.
     * @param elements Array of Strings or AnswerActions
     * @param part The answer part containing the elements
     * @param score The score found for the rule
     */
    public TemplateAction(List elements, AnswerPart part, double score)
    {
        // There is no condition argument, so this action is not conditional.
        _elements = elements;
        _part = part;
        _score = score;
        
        // The purpose is looked up once here; part must not be null.
        _purpose = AnswerPart.getPurposeTypeName(_part.getPurpose());
    }

    /** Returns the purpose of the answer part. */
    public String getPurpose()
    {
        return _purpose;
    }

    /**
     * Logs the purpose of this action
     */
    public void logAnalyticsInfo()
    {
        Execution.context()
                 .log()
                 .event(LOG_EVENT, "EVALUATOR_PURPOSE", getPurpose()); 
    }

    /**
     * Creates a TemplateResult from the template and elements and adds it
     * to the result state of the current question.
     * 
     * @param results The result list
     * @param context The request context
     * 
     * @return    Always "true" since no error handling is done
     */
    public boolean performOperation(List results, RequestContext context, Sentence sentence)
    {
        QuestionHistory qh = context.getQuestionHistory();
        // Assumes the question history holds an entry for this transaction; nothing catches a
        // failure here.
        QuestionEntry qe = qh.getEntry(context.getTransactionId());
        ResultState rs = qe.getResultState();
        
        // The part's source must be an IntentAnswerSource, or the cast throws.
        IntentAnswerSource source = (IntentAnswerSource)_part.getSource();
        
        // The rule name goes into the result, and the rule UUID is set separately below; both need
        // a non-null rule.
        TemplateResult result = new TemplateResult(source.getTemplate(), _elements, source.getFields(), _score, _part.getRule().getName());
        result.setPurpose(getPurpose());
        result.setTransactionId(context.getTransactionId());
        result.setRule(_part.getRule().getUuid());
        
        // The result is filed under the part's purpose, so it counts toward that purpose in
        // TooFewResultsCondition.
        rs.addResultList(getPurpose(), result);

        return true;
    }
}
