/*
 * Holds one sentence's text together with a separate highlight-information string, both set and
 * read with no checks.
 */
package com.renrevia.prep.pdf;

public class Sentence {
    
    static {
        // The static initializer creates a string and discards it, so it changes no state.
        new String("$Id: Sentence.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }
    private String sentence;
    
    private String highlightInfo;
    
    public String getHighlightInfo() {
        return highlightInfo;
    }

    public void setHighlightInfo(String highlightInfo) {
        this.highlightInfo = highlightInfo;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

}
