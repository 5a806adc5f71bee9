/*
 * Produces a restart with a merged question when the current question can be read as a followup to
 * the previous one. It takes the previous entry from the request's question history and rebuilds
 * its analysed sentence from the stored FollowupSentenceInformation. Followup then combines that
 * sentence with the current one, using the map's "type" value as the role.
 */
package com.renrevia.analysis.followup;

import com.renrevia.analysis.RestartAction;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.evaluator.Action;
import com.renrevia.evaluator.ActionGenerator;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;

import java.io.Serializable;
import java.util.Map;

public class FollowupActionGenerator implements ActionGenerator, Serializable, ISentenceConstants {
  
  private static final long serialVersionUID = 8100L;
  
  public static final String FOLLOWUP_TYPE = "followup";
  
  public Action[] generate(RequestContext rc, AnswerPart part,
                           Sentence sent, VariableInstantiation vars,
                           Map map, double score) throws RenreviaException {

    QuestionHistory qh = rc.getQuestionHistory();
    QuestionEntry qe = qh.getPreviousEntry();
    QuestionEntry thisEntry = qh.getLatestEntry();
	 
    //Don't process if there is no previous transaction or if its a followup
    if (qe == null ||
		thisEntry.getType() != null &&
		thisEntry.getType().equals(FollowupActionGenerator.FOLLOWUP_TYPE))
      return new Action[0];
    
    Sentence previousSentence = null;
    FollowupSentenceInformation fsi = qe.getFollowupSentenceInformation();
    if (fsi != null)
      previousSentence = fsi.getSentence();
    // Without stored sentence information from the previous question there is nothing to merge
    // into.
    if (previousSentence == null)
      return new Action[0];

  
    String newSentence = new Followup().evaluate(sent, previousSentence, (String) map.get("type"));
    if (newSentence != null) {
      // The question is tagged as a followup before the restart replaces its text with the merged
      // sentence.
      rc.setQuestionType(FollowupActionGenerator.FOLLOWUP_TYPE);
      Action action = new RestartAction(newSentence);
      return new Action[] { action };
    }
    return new Action[0];
  }
}
