package com.renrevia.retrieve.index;

import com.renrevia.util.IQEnum;

/**
 * Match types indicate the fundamental character of data.
 * 
 * <p>
 * Mutability.  This class is intended to be immutable.
 */
public class MatchType
    extends IQEnum
{
    private static final long serialVersionUID = 8100L;

    static MatchType add(String name)
    {
        // Registers a new named constant under the MatchType class within IQEnum.
        return (MatchType) add(MatchType.class, name);
    }

    public static MatchType decode(int id)
    {
        return (MatchType) decode(MatchType.class, id);
    }

    public static MatchType decode(String name)
    {
        return (MatchType) decode(MatchType.class, name);
    }
    
    /**
     * Returns whether this match type is equal to the given match type
     * <em>when decoded at run-time</em>. This method should be used instead
     * of the &quot;==&quot; operator.
     */
    public boolean equalsType(MatchType o)
    {
        // Compares ids, so two instances decoded separately with the same id count as equal.
        return id == o.id;
    }
}
