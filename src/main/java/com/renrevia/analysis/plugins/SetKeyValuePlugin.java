package com.renrevia.analysis.plugins;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.evaluator.Action;
import com.renrevia.evaluator.ActionGenerator;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.util.Map;

/**
 * Sets a Property in the RequestContext.  The property set is a Key and a Value as indicated
 * in the parameters.
 */
public class SetKeyValuePlugin implements ActionGenerator {

    /**
     * Sets a Property in the RequestContext.  The property set is a Key and a Value as indicated
     * in the parameters.
     */
	public Action[] generate(RequestContext rc, AnswerPart answerPart,
			   Sentence sentence, VariableInstantiation binding,
			   Map params, double relativeScore) throws RenreviaException {

		// The key is cast to String, so a non-String "Key" parameter fails here with a
		// ClassCastException; the value is stored as given, with no type check.
		rc.put((String)params.get("Key"), params.get("Value"));

		// Nothing is returned for the evaluator to run; the only effect of this plugin is the
		// property put on the request context.
		return new Action[0];
	}
}
