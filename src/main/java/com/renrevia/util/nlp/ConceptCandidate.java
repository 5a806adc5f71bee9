/*
 * Holds one candidate concept: its inclusive token span, lowercased name and stemmed name, three
 * flags and a parent label; only the title flag can change after construction.
 */
package com.renrevia.util.nlp;

/**
 * Data structure for candidate concepts.
 */
public class ConceptCandidate {
    /**
     * The -1 and null defaults are always replaced, since the one constructor assigns every field.
     */
    private int _start			= -1;
    private int _end			= -1;
    private String _name 		= null;
    private String _stemmedName	= null;
    /**
     * Null for NP and whole-sentence candidates; entity candidates carry their finder's entity
     * name.
     */
    private String _parent      = null;

    boolean _inTitle = false;
    boolean _entireSentence = false;
    boolean _capitalized = false;

    ConceptCandidate (String name, String stemmedName, int start, int end, boolean inTitle, boolean entireSentence, boolean capitalized, String parent) {
        _start = start;
        _end = end;
        _name = name;
        _stemmedName = stemmedName;
        _inTitle = inTitle;
        _entireSentence = entireSentence;
        _capitalized = capitalized;
        _parent = parent;
    }

    public int getStart () { return _start; }
    public int getEnd () { return _end; }
    public String getName () { return _name; }
    public String getStemmedName () { return _stemmedName; }
    public String getParent () { return _parent; }
    public boolean isInTitle () { return _inTitle; }
    public void setInTitle (boolean val) { _inTitle = val; }
    public boolean isEntireSentence () { return _entireSentence; }
    public boolean isCapitalized () { return _capitalized; }
}
