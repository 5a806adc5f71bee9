package com.renrevia.spellcheck;

import com.renrevia.util.xml.Node;

/**
 * Description of the correction of a search word.
 *
 */

public interface ISpellCheckCorrection
{

    /** 
     * Return the original word.
     * 
     * @return the original word
     */ 
    public String getWord();

    /** 
     * Return the corrected word.
     * 
     * @return the corrected word
     */  
    public String getCorrection();

    /** 
     * Whether this correction is an actual correction 
     * of the search word (i.e. not the same as the original word).
     * 
     * @return true is the corrected word is not the same as the original word
     */
    public boolean isCorrected();

    /** 
     * Convert to a DOM node.
     * 
     * @return the node the represents this correction object
     */
    public Node asNode();


}
