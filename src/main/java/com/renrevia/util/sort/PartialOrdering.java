package com.renrevia.util.sort;

/**
 * This class holds a partial ordering of objects.  It indicates
 * that one object must appear before the other object, but it
 * does not indicate any other ordering.
 *
 */
public class PartialOrdering
{

    /**
     * The items on the left side of the equation, these
     * must come first.
     */
    private Object pLeft;

    /**
     * The items on the right side of the equation.  These
     * must come last.
     */
    private Object pRight;

    /**
     * Constructs an empty partial ordering.  This can be used
     * to initialize a Java bean instance.
     */
    public PartialOrdering()
    {
        pLeft = null;
        pRight = null;
    }

    /**
     * Constructs a new partial ordering between the objects.
     *
     * @param   pLeft   This object must come before the right object.
     * @param   pRight  This object must come after the left object.
     */
    public PartialOrdering(Object pLeft, Object pRight)
    {
        // Both ends may be null. A null then becomes a key in the sort table, like any other item.
        add(pLeft, pRight);
    }

    /**
     * Adds a new partial ordering.
     *
     * @param   pLeft   This object must come before the right object.
     * @param   pRight  This object must come after the left object.
     */
    public void add(Object pLeft, Object pRight)
    {
        // Calling add again replaces the pair held here; an ordering holds only one pair.
        this.pLeft = pLeft;
        this.pRight = pRight;
    }

    /**
     * Returns the Left object in a Partial Ordering.
     */
    public Object getLeft()
    {
        return pLeft;
    }

	/**
	 * Returns the Right object in a Partial Ordering.
	 */
	public Object getRight()
	{
		return pRight;
	}
}
