package com.renrevia.retrieve.index;

/**
 * This exception is thrown when scoring fails.
 */
public class ScoringException extends IndexException
{
/**
 * Kept fixed so serialized exceptions stay compatible.
 */
private static final long serialVersionUID = 8100L;

    /**
     * Version indicator.
     */
    static
        {
            new String("$Id: ScoringException.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
        }

    /**
     * Constructor with String id.
     *
     * @param id an identifier for the error, which IndexConstants can convert to an internationalized message for the user
     */
    public ScoringException(String id)
    {
        super(id);
    }

    /**
     * Constructor with String id and chained cause.
     *
     * @param id an identifier for the error, which IndexConstants can convert to an internationalized message for the user
     * @param cause an Throwable which caused this exception to be thrown
     */
    public ScoringException(String id, Throwable cause)
    {
        super(id, cause);
    }

    /**
     * Constructor with chained cause.
     *
     * @param cause an Throwable which caused this exception to be thrown
     */
    public ScoringException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructor with String id and arguments.
     *
     * @param id an identifier for the error, which IndexConstants can convert to an internationalized message if provided for the
     *            user
     * @param args an array whose elements should be substituted into the message according to either explicit or implicit
     *            indexing, see IMessage
     */
    public ScoringException(String id, Object[] args)
    {
        super(id, args);
    }
}
