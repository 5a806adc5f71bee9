package com.renrevia.nlp;

import com.renrevia.match.Range;

import java.io.Serializable;

/**
 * An annotation of a group of consecutive tokens in a Sentence.
 * <p>
 * Annotation objects have an annotation type, the tokens they cover and
 * an annotation value. The type is used to group annotations as well as compare with other
 * annotations. The tokens indicate which parts of the sentence are encompassed by this Annotation.
 * The value represents the actual annotation. An annotation could be a simple token or it
 * could be some other type, such as a Set of synsets.
 * 
 * @see Sentence
 */
public class Annotation implements ISentenceConstants, Serializable, Comparable
{
	/**
	 * Each *_ID constant below is the index of the same name in types, so getId and getName depend
	 * on the two lists keeping the same order.
	 */
	public static class ANNOTATION_TYPE
	{
		public final static String TOKEN = "TOKEN";
		public final static String STEM = "STEM";
		public final static String POS = "POS";
		public final static String BRACKET = "BRACKET";
		public final static String LEMMA = "LEMMA";
		public final static String SYNSET = "SYNSET";
		public final static String LABEL = "LABEL";
		public final static String SEARCHCOMPONENT = "SEARCHCOMPONENT";
		public final static String OPEN_CLASS_SYNSET = "OPEN_CLASS_SYNSET";
		public final static String UNKNOWN = "UNKNOWN";
		public final static String AMBIGUOUS = "AMBIGUOUS";
		public final static String CUSTOMLABEL = "CUSTOMLABEL";
		final static String[] types = { TOKEN, STEM, POS, BRACKET, LEMMA, SYNSET, 
			LABEL, SEARCHCOMPONENT, OPEN_CLASS_SYNSET, UNKNOWN, AMBIGUOUS, CUSTOMLABEL };

		public final static int TOKEN_ID = 0;
		public final static int STEM_ID = 1;
		public final static int POS_ID = 2;
		public final static int BRACKET_ID = 3;
		public final static int LEMMA_ID = 4;
		public final static int SYNSET_ID = 5;
		public final static int LABEL_ID = 6;
		public final static int SEARCHCOMPONENT_ID = 7;
		public final static int OPEN_CLASS_SYNSET_ID = 8;
		public final static int UNKNOWN_ID = 9;
		public final static int AMBIGUOUS_ID = 10;
		public final static int CUSTOMLABEL_ID = 11;
		
		/**
		 * Linear scan by string equality; returns -1 for a null or unlisted type rather than
		 * throwing.
		 */
		public static int getId (String type)
		{
			for (int i = 0; i < types.length; i++)
				if (types[i].equals(type))
					return i;
			return -1;
		}
		/**
		 * No range check: an id outside 0..11 throws ArrayIndexOutOfBoundsException.
		 */
		public static String getName (int id)
		{
			return types[id];
		}
	}
	
	private static final long serialVersionUID = 8100L;

    /**
     * The type for this annotation.
     */
    public int type;
    
    /**
     * The type string for this annotation.
     */
    public String typeString;
    
    /**
     * The token(s) this annotation covers.
     */
    public int[] tokens;
    
    /**
     * The annotation data.
     */
    public Object value;
    
    /**
     * First-annotation flag.
     */
    public boolean first = false;
    
    /**
     * The hash code for this object.
     */
    private int hashCode = 0;
    
    
    /**
     * Construct an annotation.
     * 
     * @param type The type of the annotation
     * @param typeString The type string of the annotation
     * @param tokens The tokens of the sentence this annotation covers. 
     * @param value The value. 
     */
    public Annotation(int type, String typeString, int[] tokens, Object value)
    {
    	// The other constructor computes the hash, and typeString is not part of it, so setting it
    	// afterwards leaves hashCode unchanged.
    	this(type, tokens, value);
    	this.typeString = typeString;
    }
    
    /**
     * Construct an annotation. Protected to allow for subclasses.
     * 
     * @param type The type of the annotation
     * @param tokens The tokens of the sentence this annotation covers. 
     * @param value The value. 
     */
    protected Annotation(int type, int[] tokens, Object value)
    {
        this.type = type;
    	this.tokens = tokens;
    	this.value = value;
        // The hash is fixed at construction from type and value only; changing either public field
        // later leaves a stale hash in any HashSet holding this object. A null value throws
        // NullPointerException here.
        hashCode = type + value.hashCode();
    }
    
    /**
     * Allow type string to be set - subclasses don't know the id.
     */
    protected void setTypeString(String type)
    {
    	typeString = type;
    }
    
    /**
     * Return the starting token in the annotation.
     * @return the start of the annotation.
     */
    public int getStart ()
    {
    	// An empty tokens array throws ArrayIndexOutOfBoundsException here and in getEnd.
    	return tokens[0];
    }
    
    /**
     * Return the ending token in the annotation.
     * @return the end of the annotation.
     */
    public int getEnd ()
    {
    	return tokens[tokens.length - 1];
    }

    /**
     * Does this annotation span exactly the given range?
     */
    public boolean equalsRange (Range range)
    {
    	return getStart() == range.start() && getEnd() == range.end();
    }
    
    /**
     * Test for equality with another annotation by comparing the type, tokens and value.
     */
    public boolean equals (Object o)
    {
        // Tokens are matched on length and first index only, so [2,3] and [2,5] compare equal when
        // type and value match. Passing a non-Annotation throws ClassCastException.
        Annotation a = (Annotation) o;
        if (type == a.type &&
    			tokens.length == a.tokens.length && 
    			tokens[0] == a.tokens[0] && 
    			value.equals(a.value))
    		return true;
        return false;
    }

    
    /**
     * Compare this annotation to another by ordering.
     */
    public int compareTo (Object o)
    {
        Annotation a = (Annotation) o;

        // Annotations that are equal by equals() order as 0; all other ties fall through to the
        // rules below.
        if (equals(o))
        	return 0;
        
        // Spans of different length order by start ascending; with the same start, the longer span
        // comes first. Example: [3..5] sorts before [3..4], because 5-4 is positive in a's favour.
        if (tokens.length != a.tokens.length)
		{
	    	if (tokens[0] != a.tokens[0])
	    		return tokens[0] - a.tokens[0];
	    	return a.tokens[a.tokens.length-1] - tokens[tokens.length-1];
		}
        
    	// Spans of equal length compare by type, then by start position.
    	if (type != a.type)
    		return type - a.type;
    	if (tokens[0] != a.tokens[0])
    		return tokens[0] - a.tokens[0];

        // Currently there is no ordering for values.
    	return -1;
    }

    /**
     * Get the hashcode for this object.
     */
    public int hashCode()
    {
    	return hashCode;
    }
    
    /**
     * Prints e.g. "LEMMA[2,3]: [run])", closing parenthesis included.
     */
    public String toString ()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(typeString);
        buf.append("[");
        for (int i = 0; i < tokens.length; i++) {
        	buf.append(tokens[i]);
        	if (i != tokens.length - 1)
        		buf.append(",");
        }
        buf.append("]: [");
        buf.append(value);        
        buf.append("])");        
        return buf.toString();
    }
}
