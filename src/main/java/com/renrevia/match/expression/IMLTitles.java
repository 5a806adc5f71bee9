package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

/**
 * An IML expression standing for the titles of a document.
 */
public class IMLTitles 
	extends IMLExpression 
{

	/** Serialized version of this class */
	private static final long serialVersionUID = 8100L;
	
	static {
		String version = "$Id: IMLTitles.java 42649 2012-06-18 16:26:55Z sam.roe@corp.example $";
	}
	
	/**
	 * Gets a String representation of this expression.
	 * 
	 * @return	String representation of this expression
	 */
	@Override public String toString() {
		return "TITLES";
	}

	/**
	 * Performs the mapping operation represented by this <code>IMLExpression</code> (Procedure 
	 * pattern).  As the behavior of this expression is constant, <code>this</code> is mapped
	 * using the given <code>Procedure</code>
	 * 
	 * @param	proc		the <code>Procedure</code> containing the set of operations to perform
	 * 						on this object
	 * @return				the mapped <code>IMLExpression</code>
	 * @throws	MatchException
	 * 			if an error occurs while mapping the IML expression
	 */
	@Override public IMLExpression map( Procedure proc ) throws MatchException {
		// The expression holds no state, so the procedure runs on this instance instead of a copy.
		return proc.execute( this );
	}
	
	/**
	 * Compares this object with the other given <code>Object</code> for equality; all titles
	 * expressions are equal.
	 * 
	 * @param	other		the other <code>Object</code> to compare this object against
	 * @return				<code>true</code> if the other <code>Object</code> is an
	 * 						<code>IMLTitles</code>; otherwise <code>false</code>
	 */
	@Override public boolean equals( Object other ) {
        if( this == other ) {
            return true;
        }
		// All IMLTitles instances are equal regardless of variable or collection.
		return ( other instanceof IMLTitles );
	}

	/**
	 * Returns the type of the titles expression
	 * 
	 * @return the type of the titles expression
	 */
	public int getType() {
		return IMLExpressionType.TITLES;
	}

	/**
	 * Gets the minimum size of this expression, which is always 0.
	 * 
	 * @param	docLength	the length of the document
	 * @return				always 0
	 * 
	 * @see	com.renrevia.match.expression.IMLExpression#getMinSize(int)
	 */
	@Override public int getMinSize( int docLength ) {
		// Titles take up no words of the match, so both sizes are 0.
		return 0;
	}

	/**
	 * Gets the maximum size of this expression, which is always 0
	 * 
	 * @param	docLength	the length of the document
	 * @return				always 0
	 * 
	 * @see	com.renrevia.match.expression.IMLExpression#getMaxSize(int)
	 */
	@Override public int getMaxSize( int docLength ) {
		return 0;
	}
}
