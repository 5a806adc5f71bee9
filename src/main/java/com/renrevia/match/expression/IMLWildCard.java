package com.renrevia.match.expression;

import com.renrevia.util.HashUtil;

import java.util.Set;

/**
 * A wildcard represents a number of unknown words, between a minimum and a maximum
 * number of occurrences.  By default, a wildcard matches exactly one word.
 */
public class IMLWildCard 
    extends IMLExpression 
{

    /** Serialized version of the expression */
    private static final long serialVersionUID = 8100L;
    
    static{
        String version = "$Id: IMLWildCard.java 42649 2012-06-18 16:26:55Z sam.roe@corp.example $";
    }
    
    public static final IMLWildCard SINGLE_WORD = new IMLWildCard();
    
    int minOccurences = 1;
    int maxOccurences = 1;
    
    public IMLWildCard() {
        rehash();
    }
    
    public IMLWildCard( int min, int max ) {
        setRange( min, max );
    }
    
    /**
     * The copy is returned without running the procedure on it.
     */
    public IMLExpression map( Procedure proc ) {
        final IMLWildCard wc = new IMLWildCard( minOccurences, maxOccurences );
        if( variable != null )
            wc.setVar( variable );
        
        return wc;
    }
    
    public int getType() {
        return IMLExpressionType.WILDCARD;
    }

    public int getMinOccurences() {
        return minOccurences;
    }
    
    public int getMaxOccurences() {
        return maxOccurences;
    }
    
    public void setRange( int min, int max ) {
        minOccurences = min;
        maxOccurences = max;
        // The hash is refreshed because it depends on both bounds.
        rehash();
    }

    /**
     * Gathers a single-word wildcard into the set of "at least ones" if the
     * given boolean flag is set
     * 
     * @param   set         the set of at least one expressions to gather into
     * @param   inOr        flag indicating whether the expression is gathered or not
     *                      (only if the flag is set)
     */
    void getAtLeastOnes( Set set, boolean inOr )  {
        if( inOr ) {
            // Every wildcard adds the shared single-word instance, not itself, so distinct
            // wildcards collapse to one entry.
            set.add( SINGLE_WORD );
        }
    }
    
    /**
     * Gets the minimum size of this expression, which is the minimum number of
     * repetitions (occurrences)
     * 
     * @param   docLength   the length of the document (not used)
     * @return              the minimum number of repetitions (occurrences)
     *                      for this expression
     * 
     * @see com.renrevia.match.expression.IMLExpression#getMinSize(int)
     */
    public int getMinSize( int docLength ) {
        return minOccurences;
    }

    /**
     * Gets the maximum size of this expression, which is the maximum number of
     * repetitions (occurrences)
     * 
     * @see com.renrevia.match.expression.IMLExpression#getMaxSize(int)
     * 
     * @param   docLength   the length of the document (not used)
     * @return              the maximum number of repetitions (occurrences)
     *                      for this expression
     */
    public int getMaxSize( int docLength ){
        return maxOccurences;
    }
    
    public String toString() {
        String min = "";
        // An unbounded side prints empty: 0 as minimum and MAX_VALUE as maximum, e.g. WORD(2-).
        if( minOccurences != 0 ) {
            min = minOccurences + "";
        }
        String max = "";
        if( maxOccurences != Integer.MAX_VALUE ) {
            max = maxOccurences + "";
        }
        return "WORD(" + min + "-" + max + ")" + getSuffix();
    }
    
    public boolean equals( Object other ) {
		if ( this == other ) {
			return true;
		}
		if ( other instanceof IMLWildCard ){
            IMLWildCard w = (IMLWildCard)other;
			return 
					( this.collectionID == w.collectionID ) &&
                    ( this.minOccurences == w.minOccurences ) &&
                    ( this.maxOccurences == w.maxOccurences );
		}
		return false;
	}
    
    public int rehash() {
        int hash = super.rehash();
        // Order-dependent hashing keeps a range of 1 to 3 distinct from 3 to 1.
        hash = HashUtil.hashOrderDependent( hash, minOccurences );
        hash = HashUtil.hashOrderDependent( hash, maxOccurences );
        hashCode = hash;
        return hash;
    }
}
