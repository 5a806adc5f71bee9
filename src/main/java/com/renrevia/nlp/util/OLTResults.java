package com.renrevia.nlp.util;

/**
 * A data set holding the morphological resolution results (tokens, stems and
 * parts of speech) provided by the OLT engine.
 */
public class OLTResults {

    static {
        String rcsId = new String("$Id: OLTResults.java 2012.07.02 jdoe@vendor.example $");
    }

    /**
     * Row indexes into data. BRACKET gets a row, but no setter or getter here touches it, so it
     * stays all nulls.
     */
    protected static final int TOKEN = 0;
    protected static final int STEM = 1;
    protected static final int POS = 2;
    protected static final int BRACKET = 3;
    
    /** Rows of the data set, indexed by TOKEN, STEM, POS and BRACKET */
    protected String[][] data = null;
    
    /**
     * Constructor creates the data objects.
     * @param sentenceLength The number of entries in each row of the data set.
     */
    public OLTResults(int sentenceLength){
    	// All four rows start as nulls of sentenceLength. The setters replace a whole row with the
    	// caller's array, so a row's length follows the array passed in.
    	data = new String[4][sentenceLength];
    }
    
    /**
     * Sets the token data for this data set.
     * @param tokens The tokens to set.
     */
    protected void setTokens(String[] tokens){
    	this.data[TOKEN] = tokens;
    }
    
    /**
     * Sets the stem data for this data set.
     * @param stems The stems to set.
     */
    protected void setStems(String[] stems){
    	this.data[STEM] = stems;
    }
    
    /**
     * Sets the parts of speech data for this data set.
     * @param poses The parts of speech to set.
     */
    protected void setPOSes(String[] poses){
    	this.data[POS] = poses;
    }
    
    /**
     * Gets the token data for this data set.
     * @return The tokens of this data set.
     */
    public String[] getTokens(){ return this.data[TOKEN]; }

    
    /**
     * Gets the stem data for this data set.
     * @return The stems of this data set.
     */
    public String[] getStems(){ return this.data[STEM]; }


    /**
     * Gets the parts of speech data for this data set.
     * @return The parts of speech of this data set.
     */
    public String[] getPOSes(){ return this.data[POS]; }
	
}
