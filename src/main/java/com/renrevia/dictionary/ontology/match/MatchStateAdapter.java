/*
 * Basic span cursor holding the sentence and a start and end index; advance only moves the end
 * forward, and reset collapses the span to one position.
 */
package com.renrevia.dictionary.ontology.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.nlp.Sentence;

public abstract class MatchStateAdapter implements MatchState
{
    protected Sentence _sentence;
    protected int _start;
    protected int _end;
    
    /**
     * Delegates to reset(int) so a subclass override of that method also runs when a new sentence
     * is set.
     */
    public void reset(Sentence sentence) throws OntologyException
    {
        _sentence = sentence;
        reset(0);
    }
    
    public void reset(int pos) throws OntologyException
    {
        _end = pos;
        _start = pos;
    }
    
    public void advance() throws OntologyException
    {
        _end++;
    }
    
    public int getStart()
    {
        return _start;
    }
    
    public int getEnd()
    {
        return _end;
    }
}
