package com.renrevia.nlp;

/**
 * Should be implemented by things that want to annotate portions
 * of sentences.
 * 
 * @see Sentence
 */
public interface Annotator 
{
	/**
	 * Return the name of this annotator.
	 * 
	 * @return the name of this annotator
	 */
	public String name();
	
	/**
	 * Annotate with the provided Sentence.
	 * 
	 * @param sentence the Sentence to be annotated
	 */
    public void annotate(Sentence sentence) throws AnnotatorException;
}
