package com.renrevia.match.expression;

import com.renrevia.match.MatchException;
import com.renrevia.match.Range;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.match.vil.VILParseException;
import com.renrevia.match.vil.VILParser;
import com.renrevia.nlp.Sentence;
import com.renrevia.util.HashUtil;

import java.util.List;
import java.util.Map;

/**
 * IMLVil embeds a VIL expression, given as a String, in an IML expression.  The VIL expression
 * has either a literal argument or a variable whose matched range is resolved in the
 * context of a sentence.
 */
public class IMLVil 
	extends IMLExpression 
{

	/** Serialized version of this class */
	private static final long serialVersionUID = 8100L;
	
	static {
		String version = "$Id: IMLVil.java 42649 2012-06-18 16:26:55Z sam.roe@corp.example $";
	}
	
	/**
	 * The native String form of the entire IMLVil expression.
	 */
	String _vilString;
	
	/**
	 * This expression parsed into VIL at construction time. 
	 */
	VILExpression _vil;
	
	/**
	 * The literal argument for this IMLVil, null if one is not specified.
	 */
	VILData _argument;
	
	/**
	 * The variable reference that should be matched to get this expression's value.
	 */
	String _variable;
	
	/**
	 * Constructor taking a natural language VIL expression.  The expression is immediately 
	 * parsed by the VIL parser and stored for later execution.
	 * 
	 * @param	vil		the natural language VIL expression
	 * 
	 * @throws IMLParseException if an error occurs parsing
	 */
	public IMLVil( String vil )
		throws IMLParseException
	{
		this( vil, null );
	}

	/**
	 * Constructor taking a natural language VIL expression and a List of IMLExpressions
	 * representing any relative range variables present in the VIL expression.  The 
	 * expression is immediately 
	 * parsed by the VIL parser and stored for later execution.
	 * 
	 * @param	vil		the natural language VIL expression
	 * @param	arguments	the List of IMLExpressions representing any relative range variables
	 * 						present in the VIL expression given
	 * 						
	 * @throws IMLParseException if an error occurs parsing
	 */
	public IMLVil( String vil, List arguments )
		throws IMLParseException
	{
		_vilString = vil;
		try{
			Object[] vilparts = VILParser.parse( vil, arguments, null );
			// The parser yields either a variable name or literal data first, and the parsed
			// expression second.
			if( vilparts[0] instanceof String ){
				_variable = (String)vilparts[0];
			}
			else {
				_argument = (VILData)vilparts[0];
			}
			_vil 	  = (VILExpression)vilparts[1];
			// Arguments are checked at construction so that a bad expression fails as a parse
			// error.
			_vil.validateArguments();
			
			// The hash is computed once parsing has set _vil, which rehash uses.
			rehash();
		}
		catch( VILParseException E ){
			throw new IMLParseException( E );
		}
		catch( VILException E ){
			throw new IMLParseException( E );
		}
		
	}
	
	/**
	 * Performs the mapping operation represented by this <code>IMLExpression</code> (Procedure
	 * pattern) by executing the given <code>Procedure</code> on this object.
	 * 
	 * @param	proc		the <code>Procedure</code> containing the set of operations to perform
	 * 						on this object
	 * @return				the mapped <code>IMLExpression</code>
	 */
	public IMLExpression map( Procedure proc )
		throws MatchException
	{
		return proc.execute( this );
	}
	
	/**
	 * Returns the type of this expression
	 * 
	 * @return the type of this expression
	 */
	public int getType() {
		return IMLExpressionType.VIL;
	}
	
	/**
	 * Gets the compiled representation of the VIL expression contained in this IML VIL
	 * expression.
	 * 
	 * @return	Compiled representation of the VIL expression contained in this IML VIL expression
	 */
	public VILExpression getVILExpression(){
		return _vil;	
	}
	
	/**
	 * Gets the <code>VILData</code> representing the argument/range specified of this IML VIL
	 * expression.  This is valid only if an argument was statically and properly specified, not 
	 * specified as a range variable.
	 * 
	 * @return VILData representing the argument specified of this IML VIL expression
	 */
	public VILData getVILData(){
		return _argument;
	}
	
	/**
	 * Gets the context-dependent <code>VILData</code> representing the argument specified
	 * of this IML VIL expression.  In case this argument represents a range variable, the
	 * position of that range variable is determined using the <code>expressions</code> map
	 * given and a new <code>VILData</code> object is created based on that position.
	 * 
	 * @param	sentence	the <code>Sentence</code> context by which to resolve any range variable
	 * 						arguments of a VIL expression
	 * @param	expressions	a map from variable names to their matched ranges
	 * @return				a <code>VILData</code> object representing the context-dependent argument
	 * 						specified of this IML VIL expression
	 * @throws	MatchException
	 * 			if an error occurs getting the argument
	 */
	public VILData getVILData( Sentence sentence, Map expressions )
		throws MatchException 
	{
		// A literal argument always wins over any variable binding.
		if( _argument != null ){
			return _argument;
		}
		
		// Without a sentence or bindings a variable argument cannot be resolved, so null is
		// returned.
		if( sentence == null || expressions == null ) {
			return null;
		}
		
		if( expressions.containsKey(_variable) ){
			Range range = (Range)expressions.get(_variable);
			try {
				// The variable's matched range within the sentence becomes the argument.
				return new VILData( sentence, range.start(), range.end() );
			}
			catch( VILException E ){
				throw new MatchException(E);
			}
		}
		
		return null;
	}
	
	/**
	 * Gets a String representation of this expression.
	 * 
	 * @return	String representation of this expression
	 */
	public String toString() {
		if( _argument != null ){
			return "{" + _vilString + "}" + getSuffix();
		}
		else {
			return "{" + _vilString + "}" + getSuffix();
		}
	}
	
	/**
	 * Gets the minimum size of this expression, which is always 0.
	 * 
	 * @param	docLength	the length of the document
	 * @return				always 0
	 * 
	 * @see	com.renrevia.match.expression.IMLExpression#getMinSize(int)
	 */
	public int getMinSize( int docLength ){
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
	public int getMaxSize( int docLength ){
		return 0;
	}

    /**
     * Re-hashes this expression, including the parsed VIL expression.
     * 
     * @return  the hashcode of this object as an int
     */
	public int rehash() {
		int hash = super.rehash();
		// Only the parsed VIL expression is added to the hash, so expressions differing only in
		// argument hash alike.
		hash = HashUtil.hash( hash, _vil );
		hashCode = hash;
		return hash;
	}
    
    /**
     * Compares itself with the other object for equality.  In case an IMLVil was provided an argument,
     * then equality is based on this argument instead of any range variable specified in the
     * expression.
     * 
     * @param   other       the expression to compare this object against for equality
     */
	public boolean equals( Object other ) {
        if( this == other ) {
            return true;
        }
        
		if( other instanceof IMLVil ){
			IMLVil v = (IMLVil)other;
			
			if( v.collectionID != this.collectionID ) {
				return false;
			}

			// Arguments and variables are compared by text; a side with neither is compared on the
			// VIL expression alone.
			if( _argument != null ){
				if( (v._argument == null) 
					|| ( ! _argument.toString().equals(v._argument.toString()) ) )
				{
					return false;
				}
			}
			else if( _variable != null ){
				if( (v._variable == null) || ( ! _variable.equals(v._variable) ) ){
					return false;
				}
			}

			// The VIL expressions are compared by their string forms.
			return _vil.toString().equals( v._vil.toString() );
		}
		return false;
	}

}
