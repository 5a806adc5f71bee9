package com.renrevia.dictionary.rules.bizrules;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the typed operands of business conditions from their prefix ("date" in date:today).
 * More types are added with {@link #registerType}, e.g. "facet" by the rule service.
 */
public class ComparableValueFactory
{
    /**
     * Guarded by synchronizing on TYPES itself; the static block fills it before any other use.
     */
    private static final Map TYPES = new HashMap();

    static {
        TYPES.put("date", DateValue.class);
        TYPES.put("time", TimeValue.class);
        TYPES.put("num", NumericValue.class);
        TYPES.put("string", StringValue.class);
    }

    private ComparableValueFactory() {
    }

    /**
     * Registers the class for a prefix, replacing an earlier one.
     * @throws ClassNotFoundException if the class does not exist
     * @throws BizRuleException if it is not a ComparableValue
     */
    public static void registerType(String prefix, String className)
        throws ClassNotFoundException, BizRuleException
    {
        // The class is loaded and checked before the lock is taken, so a bad class name leaves the
        // registry unchanged.
        Class cl = Class.forName(className);
        if (!ComparableValue.class.isAssignableFrom(cl))
            throw new BizRuleException(className + " is not a " + ComparableValue.class.getName());
        synchronized (TYPES) {
            TYPES.put(prefix, cl);
        }
    }

    public static boolean isRegistered(String prefix) {
        synchronized (TYPES) {
            return TYPES.containsKey(prefix);
        }
    }

    /**
     * A new value of the type registered for the prefix, set from the literal text.
     */
    public static ComparableValue create(String prefix, String value) throws BizRuleException {
        Class cl;
        synchronized (TYPES) {
            cl = (Class) TYPES.get(prefix);
        }
        if (cl == null) throw new BizRuleException("Unknown Business Rule value type: " + prefix);
        ComparableValue cv = newInstance(cl);
        // The symbolic value is rebuilt from prefix and text: "date" and "today" give
        // "date:today".
        cv.setSymbolicValue(prefix + ":" + value);
        // Resolves to setValue(String), which parses; text the subclass rejects throws
        // BizRuleException.
        cv.setValue(value);
        return cv;
    }

    /**
     * A new, unset value of the given type.
     */
    public static ComparableValue newInstance(Class cl) throws BizRuleException {
        try {
            // Any failure, including a missing or inaccessible no-argument constructor, becomes a
            // BizRuleException that keeps the cause.
            return (ComparableValue) cl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new BizRuleException("Cannot create " + cl.getName(), e);
        }
    }
}
