/*
 * Replaces the request's question with a fixed sentence so the request is processed again, using a
 * restart counter kept on the RequestContext to stop endless loops. performOperation first checks
 * the counter through isRestart and, only if that passes, setNewQuestion raises the counter, saves
 * the first question as the original and installs the new text.
 */
package com.renrevia.analysis;

import com.renrevia.evaluator.Action;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.util.List;

public class RestartAction extends Action {

  private static final int MAX_RESTART = 5;
  String _sentence = null;

  public RestartAction(String sentence) {
    _sentence = sentence;
    // Sets the immediate flag inherited from Action.
    _immediate = true;
  }

  public String getPurpose() { return null; }
  
  public boolean performOperation(List results, RequestContext rc, Sentence sentence) {
    if (!isRestart(rc)) return false;
    setNewQuestion(rc);
    return true;
  }
  
  private boolean isRestart(RequestContext rc) {
    Integer cnt = rc.getRestartCount();
    if (cnt == null) {
      cnt = new Integer(0);
      rc.setRestartCount(cnt);
    }
    int c = cnt.intValue();
    // Counts 0 through 5 pass, so six restarts go through and the seventh is refused and logged
    // with the sentence and context.
    if (c > MAX_RESTART) {
      Execution.context().log().event("RESTART_ACTION_LOOP_DETECTED",
                                      new Object[] {_sentence, rc});
      return false;
    }
    else return true;
  }
  
  private void setNewQuestion(RequestContext rc) {
    Integer cnt = rc.getRestartCount();
    int c;
    if (cnt == null) {
      c = 1;
    }
    else {
      c = cnt.intValue();
    }
    rc.setRestartCount(new Integer(++c));
    String oldQ = rc.getOriginalQuestion();
    // Only the first restart records the original question, so later restarts keep the wording the
    // request started with.
    if (oldQ == null) {
      oldQ = rc.getQuestion();
      rc.setOriginalQuestion(-1, rc.getTransactionId(), oldQ, rc.getLanguage(), "");
    }
    rc.setQuestion( _sentence );
  }
  
  public void logAnalyticsInfo() {}

}
