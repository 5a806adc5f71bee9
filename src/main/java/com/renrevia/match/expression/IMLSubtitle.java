package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

/**
 * An IML expression whose sub-expressions must match within a subtitle. Sub-expressions are
 * compared and hashed independently of their order.
 */
public class IMLSubtitle
    extends IMLCompoundExpression 
{

    /** Serialized version of the class */
    private static final long serialVersionUID = 8100L;
    
    /**
     * Constructor listing the sub-expressions that must match within a subtitle.
     * 
     * @param   l           a list of type <code>IMLExpression</code> representing the sub-expressions
     *                      that must match within a subtitle
     */
    public IMLSubtitle( List l ) {
        super( Operator.SUBTITLE, l );
    }
    
    /**
     * Performs the mapping operation represented by this <code>IMLExpression</code> (Procedure 
     * pattern) by mapping each sub-expression using the <code>Procedure</code> given.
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
        // A null result from mapping the sub-expressions drops the whole subtitle expression, so
        // the procedure is never run on it.
        final List subs = mapSubExpressions( proc );
        if( subs == null ) {
            return null;
        }
        
        // The mapped copy carries the caller's variable so that a named match survives mapping.
        final IMLExpression iml = new IMLSubtitle( subs );
        if( variable != null ){
            iml.setVar( variable );
        }
        
        return proc.execute( iml );
    }

    /**
     * Returns the type of the subtitle expression
     * 
     * @return the type of the subtitle expression
     */
    public int getType() {
        return IMLExpressionType.SUBTITLE;
    }
    
    /**
     * Re-hashes this expression.  Re-hashes it to order-independent, since we follow the convention 
     * so that an equal expression will have an equal hashCode value.
     * 
     * @return  the hashcode of this object as an int
     */
    public int rehash() {
        // The hash is order-independent so that it agrees with equals, which ignores
        // sub-expression order.
        hashCode = rehashOrderIndependent();
        return hashCode;
    }
    
    /**
     * Compares itself with the other object for equality, using an order-independent comparison method to
     * follow the convention of providing an equal hashCode value.
     * 
     * @param   other       the expression to compare this object against for equality
     * @return              true if this object is equal to the object given; otherwise, false.
     */
    public boolean equals( Object other ) {
        // Two subtitles with the same sub-expressions in a different order are equal.
        return equalsOrderIndependent( other );
    }

}
