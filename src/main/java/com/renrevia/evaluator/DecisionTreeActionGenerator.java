/*
 * Turns a rule's answer part into a process-wizard form action. generate reads the wizard id from
 * the rule variables, fetches the wizard markup for the request's language, parses it into an
 * Element and returns one DecisionTreeAction. A missing id or an unknown wizard yields an empty
 * array plus a logged event. When performed, the action wraps the parsed form in a
 * DecisionTreeResult and adds it to the current transaction's result state under the part's
 * purpose name; the result hands back that same form when rendered.
 */
package com.renrevia.evaluator;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.response.Element;
import com.renrevia.response.ResultState;
import com.renrevia.response.SingletonResultList;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.workbench.dialog.ProcessWizard;

import java.io.Serializable;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

public class DecisionTreeActionGenerator
    implements ActionGenerator, Serializable {

    private static final long serialVersionUID = 8100L;
    
    public static final String WIZARD_ID = "ID";
    public static final String FILE = "File";
    public static final String RESULT_TYPE = "ProcessWizard";
    private static final String DTE = "DecisionTreeException";

    /**
     * Wraps any failure inside generate under the DTE message id.
     */
    class DecisionTreeException extends RenreviaException {
        
    	private static final long serialVersionUID = 8100L;
        public DecisionTreeException(Throwable e) {
            super(DTE, e);
        }
    }

    /**
     * A single-entry result list holding an already parsed form; as a non-static inner class, each
     * instance also holds a reference to its generator.
     */
    public class DecisionTreeResult
        extends SingletonResultList 
        implements Serializable {
        
    	private static final long serialVersionUID = 8100L;
        private Element _giml;
        private String _wizardID;
        private String _ruleName = "";
        
        /**
         * Constructor
         * @param giml - The nested web-based form
         * @param wizardID - Identifier for the form
         * @param ruleName - Name of the rule that produced the form
         */
        public DecisionTreeResult(Element giml, String wizardID, String ruleName) {
            _giml = giml;
            _wizardID = wizardID;
            _ruleName = ruleName;
        }

        /**
         * The result type is the constant "ProcessWizard", and the result text is the wizard id.
         */
        public String getResultType() {
            return RESULT_TYPE;
        }
        
        public String getResultText() {
            return _wizardID;
        }
        
        public String getRuleName() {
            return _ruleName;
        }        

        public void logAnswerInfo(String responsePurpose) {
            // Logs an eight-slot event: purpose, result type, the inherited _id, score, rule name
            // and wizard id, with the last two slots null.
            Execution.context().log().event(2, "RESPONSE_ALL",
                    new Object[] { responsePurpose, RESULT_TYPE, ""+_id,
                            new Double(getScore()), _ruleName, _wizardID, null, null });
        }
        
        /**
         * Returns the stored form whatever the request context, so every render shows the same
         * parsed tree.
         */
        public Element generateGIML(RequestContext rc) {
            return _giml;
        }
    }

    /**
     * Built through the no-argument Action constructor, so it has no condition, is never deferred,
     * and runs only in the immediate pass.
     */
    class DecisionTreeAction extends Action {

        Element _giml;
        AnswerPart _part;
        String _wizardID;
        double _score;

        public DecisionTreeAction(Element giml, AnswerPart part, 
                String wizardID, double score) {
            _giml = giml;
            _part = part;
            _wizardID = wizardID;
            _score = score;
        }

        /**
         * Logs nothing, unlike AddManagedAnswerAction and ExactSearchAction, which log their
         * purpose.
         */
        public void logAnalyticsInfo() { }

        public boolean performOperation(List results, RequestContext rc,
                                        Sentence s) {
            DecisionTreeResult result = new DecisionTreeResult(_giml,
                                        _wizardID, _part.getRule().getName());
            // The score is the one passed to generate, not the answer part's own score.
            result.setScore(_score);
            result.setSectionName(getPurpose());
            // The result goes to the current transaction's result state rather than to the results
            // list argument.
            QuestionHistory qh = rc.getQuestionHistory();
            QuestionEntry qe = qh.getEntry(rc.getTransactionId());
            ResultState rs = qe.getResultState();
            rs.addResultList(getPurpose(), result);
            return true;
        }

        public String getPurpose() {
            return AnswerPart.getPurposeTypeName(_part.getPurpose());
        }
    }

    public Action[] generate(RequestContext rcontext,
                             AnswerPart ap,
                             Sentence s,
                             VariableInstantiation vi,
                             Map variables,
                             /* Score generated by search engine/algorithm */
                             double score)
        throws RenreviaException {
        Action[] actions = null;
        try {
            Element element = null;
            // A null variables map throws inside the try and surfaces as DecisionTreeException; a
            // map without an ID entry takes the no-wizard branch.
            String wizardID = (String) variables.get(WIZARD_ID);
            if (wizardID != null) {
                //get the language from the request context
                Language language = rcontext.getLanguage();
                //if language was not set on the request context, get one
                //from the execution context.
                if (language == null) {
                    language = Execution.context().language();
                }
                // Null means the id names no wizard known for this language.
                String wizardString = 
                    ProcessWizard.getWizardAsString(wizardID, language);
                if (wizardString != null) {
                    NodeBuilder nb = new NodeBuilder();
                    // Parses the wizard markup; a parse failure is caught below and rethrown as
                    // DecisionTreeException.
                    Node node = (Node) nb.process(
                        new StringReader(wizardString));
                    element = Element.wrapNode(node);
                    actions = new Action[] 
                             { new DecisionTreeAction(element, ap, wizardID, score) };

                } else {
                    // Returns an empty array, not null. The rule id and name fall back to "N/A"
                    // when the part has no rule.
                    actions = new Action[0];
                    ActionRule rule = ap.getRule();
                    EvaluatorLogEvents.recordEvaluatorUnknownProcessWizard(
                            rule != null ? rule.getUuid() : "N/A",
                            rule != null ? rule.getName() : "N/A",
                            wizardID);
                }
            } else {
                // With no wizard id configured, no action is produced and only the event is
                // recorded.
                actions = new Action[0];
                ActionRule rule = ap.getRule();
                EvaluatorLogEvents.recordEvaluatorNoProcessWizardId(
                        rule != null ? rule.getUuid() : "N/A",
                        rule != null ? rule.getName() : "N/A");
            }
        } catch (Exception e) {
            // Every exception, runtime ones included, becomes a DecisionTreeException that carries
            // the cause.
            throw new DecisionTreeException(e);
        }
        return actions;       
    }
 
}
