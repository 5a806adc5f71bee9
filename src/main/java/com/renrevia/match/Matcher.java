/*
 * Contract for matching an IML expression against an input and for feeding it synset, open-class
 * and label data as matching proceeds.
 */
package com.renrevia.match;

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.match.expression.IMLExpression;

public interface Matcher {
    int DEFAULT_RESULTS = 0;
    int ONE_RESULT = 1;
    int MOST_RESULTS = 2;
    int ALL_RESULTS = 3;

    /**
     * numberOfResults takes one of the four constants above.
     */
    VariableInstantiation match(IMLExpression expr, int numberOfResults) throws MatchException;

    boolean matchAllowed();

    int getRecurseCnt();

    void addSynSet(Concept concept, Range range) throws MatchException;

    void addOpenClass(Concept concept, Range range) throws MatchException;

    void addLabels(VariableInstantiation vi) throws MatchException;
}
