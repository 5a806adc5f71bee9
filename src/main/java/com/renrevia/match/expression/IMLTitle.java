package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

/**
 * An IML expression whose sub-expressions must match within a title. Sub-expressions are
 * compared and hashed independently of their order.
 */
public class IMLTitle
    extends IMLCompoundExpression 
{

    /** Serialized version of this class */
    private static final long serialVersionUID = 8100L;

    /**
     * Constructor listing the sub-expressions that must match within a title.
     * 
     * @param   l           a list of type <code>IMLExpression</code> representing the sub-expressions
     *                      that must match within a title
     */
    public IMLTitle( List l ) {
        // A title is built with the TITLE operator over the given sub-expressions.
        super( Operator.TITLE, l );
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
        // A null result from mapping the sub-expressions drops the whole title expression.
        final List subs = mapSubExpressions( proc );
        if( subs == null ) {
            return null;
        }
        
        // The mapped copy keeps the caller's variable.
        final IMLExpression iml = new IMLTitle( subs );
        if( variable != null ){
            iml.setVar( variable );
        }
        
        return proc.execute( iml );
    }

    /**
     * Returns the type of the title expression
     * 
     * @return the type of the title expression
     */
    public int getType() {
        return IMLExpressionType.TITLE;
    }
    
    /**
     * Re-hashes this expression.  Re-hashes it to order-independent, since we follow the convention 
     * so that an equal expression will have an equal hashCode value.
     * 
     * @return  the hashcode of this object as an int
     */
    public int rehash() {
        // The hash is order-independent so that it agrees with the order-independent equals.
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
        // Two titles with the same sub-expressions in a different order are equal.
        return equalsOrderIndependent( other );
    }

}
