package com.renrevia.response;

import java.io.Serializable;

/**
 * A title with optional auxillary info
 */
public class TitleResult implements Serializable {
    private static final long serialVersionUID = 8100L;
    /**
     * The text of this title
     */
    protected String        _text;

    /**
     * Auxillary info associated with this title
     */
    protected String        _aux;

    /**
     * Protected constructor
     */ 
    protected TitleResult(){}

    /**
     * Construct a new Title
     */
    public TitleResult(String text, String aux){
        _text = text;
        _aux = aux;
    }

// ===================================================================
// Consumption methods
// ===================================================================

    /**
     * Get the text of this title
     * 
     * @return this Titles text
     */
    public String getText(){
        return _text;
    }

    /**
     * Get any auxillary string represented by this title
     * 
     * @return Any auxillary strings represented by this Title
     */
    public String getAux(){
        return _aux;
    }

}
