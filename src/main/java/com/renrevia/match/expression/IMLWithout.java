package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.ArrayList;
import java.util.List;

/**
 * WITHOUT means to include the results for the first expression but exclude the results of the second
 * expression.
 */
public class IMLWithout 
    extends IMLCompoundExpression 
{

    /** Serialized version of this class */
    private static final long serialVersionUID = 8100L;
    
    static {
        String version = "$Id: IMLWithout.java 42649 2012-06-18 16:26:55Z sam.roe@corp.example $";
    }
    
    /**
     * Constructor taking the included sub-expression and the excluded, disallowed sub-expression.
     * The order in which this sub-expressions appear in the List given matter, thus the included
     * sub-expression must appear first and the excluded/disallowed sub-expression must appear in
     * second place in that list.
     * 
     * @param   subExpressions          a list of type <code>IMLExpression</code> representing the 
     *                                  sub-expressions to combine using a WITHOUT with
     */
    public IMLWithout( List subExpressions ) {
        super( Operator.WITHOUT, subExpressions );
    }
    
    /**
     * Performs the mapping operation represented by this <code>IMLExpression</code> (Procedure 
     * pattern).  If the mapped included sub-expression is <code>null</code>, <code>null</code>
     * is returned.  If the mapped excluded sub-expression is <code>null</code>, the mapped
     * included sub-expression is returned; otherwise a new <code>IMLWithout</code> is created
     * and the procedure is executed on it.
     * 
     * @param   proc        the <code>Procedure</code> containing the set of operations to perform
     *                      on this object
     * @return              the mapped <code>IMLExpression</code>
     * @throws  MatchException
     *          if an error occurs while mapping the IML expression
     */
    public IMLExpression map( Procedure proc )
        throws MatchException 
    {
        // A null required side drops the whole expression, since nothing can be included.
        final IMLExpression req = getRequiredExpression().map( proc );
        if( req == null ) {
            return null;
        }
        
        final IMLExpression dis = getDisallowedExpression().map( proc );
        if( dis == null ) {
            // Both this expression and the required one carry a variable; wrapping the required
            // side in a one-element IMLBefore keeps both names.
            if( (req.variable != null) && (variable != null) ) {
                // wrap so that both variables are kept
                final List list = new ArrayList();
                list.add( req );
                final IMLExpression before = new IMLBefore( list );
                before.setVar( variable );
                return before;
            }
            
            if( variable != null ) {
                // This overwrites any variable the required side had only when it had none, per
                // the branch above.
                req.setVar(variable);
            }
            
            // With nothing left to exclude, the required side alone is returned without running
            // the procedure.
            return req;
        }
        
        final List subs = new ArrayList();
        subs.add( req );
        subs.add( dis );
        
        final IMLExpression iml = new IMLWithout( subs );
        if( variable != null ){
            iml.setVar(variable);
        }
        
        return proc.execute( iml );
    }

    /**
     * @see com.renrevia.match.expression.IMLCompoundExpression#isAssociative()
     */
    public boolean isAssociative() {
        // Order matters: the first sub-expression is included and the second excluded, so nesting
        // cannot be flattened.
        return false;
    }

    /**
     * Returns the type of the WITHOUT expression
     * 
     * @return the type of the WITHOUT expression
     */
    public int getType() {
        return IMLExpressionType.WITHOUT;
    }
    
    /**
     * @see com.renrevia.match.expression.IMLCompoundExpression#prefix()
     */
    public boolean prefix() {
        return false;
    }
    
    /**
     * Gets the included, allowed sub-expression of this expression.
     * 
     * @return              the included, allowed sub-expression of this expression
     */
	public IMLExpression getRequiredExpression() {
		return getSubExpression( 0 );
	}
	
	public void setRequiredExpression( IMLExpression expr ) {
		setSubExpression( 0, expr );
	}

    /**
     * Gets the excluded, prohibited sub-expression of this expression.
     * 
     * @return              the excluded, disallowed sub-expression of this expression
     */
	public IMLExpression getDisallowedExpression() {
		return getSubExpression( 1 );
	}
    
    public void setDisallowedExpression( IMLExpression expr ) {
        setSubExpression( 1, expr );
    }
	
	/**
	 * Gets the minimum size of this expression, computed from the minimum size of the
	 * first sub-expression less its maximum size, and never below 0.
	 * 
	 * @param	docLength	the length of the document
	 * @return				the minimum size of this expression
	 */
	public int getMinSize( int docLength ) {
		// Sizes are recomputed on every call unless they are static and already set.
		if( (minSize == -1) || ( ! staticSize) ) {
			// Takes the first sub-expression's minimum less its own maximum, clamped at 0; e.g.
			// min 2 and max 5 give 0.
			minSize = getSubExpression(0).getMinSize(docLength) - getSubExpression(0).getMaxSize(docLength);
            if( minSize < 0 ) {
                minSize = 0;
            }
		}
		return minSize;
	}
	
	/**
	 * Gets the maximum size of this expression, which is just the maximum size
	 * of the required expression.
	 * 
	 * @param	docLength	the length of the document
	 * @return				the maximum size of this expression, which is just the maximum size
	 * 						of the required expression
	 */
	public int getMaxSize( int docLength ){
		if( (maxSize == -1) || ( ! staticSize) ) {
			// Excluded matches never add words, so only the required side bounds the maximum.
			maxSize = getRequiredExpression().getMaxSize(docLength);
		}
		return maxSize;
	}
}
