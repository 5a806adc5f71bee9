/*
 * Turns a rule's answer data into a restart: the text stored under the "Question" key of the
 * variable map becomes the new question of a RestartAction.
 */
package com.renrevia.analysis;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.evaluator.Action;
import com.renrevia.evaluator.ActionGenerator;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.io.Serializable;
import java.util.Map;

public class RestartActionGenerator implements ActionGenerator, Serializable {

  private static final long serialVersionUID = 8100L;
  
  final static String QUESTION = "Question";
  
  public Action[] generate(RequestContext rc, AnswerPart part,
                           Sentence sent, VariableInstantiation vars,
                           Map map, double score) throws RenreviaException {
    String question = (String) map.get(QUESTION);
    // A missing, empty or whitespace-only question gives no action rather than a restart with
    // blank text.
    if (question == null || question.trim().equals("")) return new Action[0];
    return new Action[] {new RestartAction(question)};
  }
}
