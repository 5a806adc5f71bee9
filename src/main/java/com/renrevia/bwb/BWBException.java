package com.renrevia.bwb;

import com.renrevia.infra.RenreviaException;

/**
 * Wraps failures from this module; every constructor just passes its arguments to the parent
 * exception.
 */
public class BWBException extends RenreviaException
{
    private static final long serialVersionUID = 8100L;

   	static {
		// The string is created only so the identifier is kept in the class; the object is never
		// used.
		new String( "$Id: BWBException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $" );
	}

    /**
     * Constructor for BWBException.
     * @param exElm
     */
    public BWBException(String exElm)
    {
        super(exElm);
    }

    /**
     * Constructor for BWBException.
     * @param t
     */
    public BWBException(Throwable t)
    {
        super(t);
    }

    /**
     * Constructor for BWBException.
     * @param exElm
     * @param t
     */
    public BWBException(String exElm, Throwable t)
    {
        super(exElm, t);
    }

    /**
     * Constructor for BWBException.
     * @param exElm
     * @param args
     */
    public BWBException(String exElm, Object[] args)
    {
        super(exElm, args);
    }

    /**
     * Constructor for BWBException.
     * @param exElm
     * @param args
     * @param t
     */
    public BWBException(String exElm, Object[] args, Throwable t)
    {
        super(exElm, args, t);
    }
}
