/*
 * Static factories build plain or atomic event definitions, either from explicit key names or,
 * through createDirectFromStore, by fetching the key names from a LogFormatter. A second group
 * uses reflection to load a class by name, require its public (EventInstance, Throwable)
 * constructor and build an object with it. Checked reflection failures are rethrown as
 * RuntimeException with the original as cause. nextId hands out a process-wide int sequence.
 */
package com.renrevia.event;

import com.renrevia.log.LogFormatter;
import com.renrevia.log.MessageDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class EventHelper
{
	static {
      new String("$Id: EventHelper.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
    }
    /**
     * Shared across all callers and changed only inside nextId, under the class lock.
     */
    private static int idGenerator = 0;
	public static EventDefinition create(String module, String code, String[] keyNames, MessageDefinition message)
	{
	    return create(module, code, 0, keyNames, message);
	}
	public static EventDefinition create(String module, String code, int options, String[] keyNames, MessageDefinition message)
	{
	    return new BasicEventDefinition(module, code, options, 0, keyNames, message);
	}
	public static EventDefinition create(LogFormatter lf, String module, String code, int options,
        String[] keyNames, MessageDefinition message)
	{
	    return new BasicEventDefinition(module, code, options, 0, keyNames, message);
	}
	/**
	 * AtomicEventDefinition takes the key names before disposition and options, which is not this
	 * method's parameter order.
	 */
	public static EventDefinition createAtomic(String module, String code, int disposition, int options,
	        String[] keyNames, MessageDefinition message)
	{
	    return new AtomicEventDefinition(module, code, keyNames, disposition,
	            options, message);
	}
	/**
	 * The flag picks the atomic or plain path. Both look up the key names by module, code and
	 * attribute, then pass attribute where the explicit factories take options.
	 */
	public static EventDefinition createDirectFromStore(LogFormatter lf, String module, String code,
        int attribute, MessageDefinition message, boolean isAtomic)
    {
	    if(isAtomic)
	    {
	        return createAtomicDirect(lf, module, code, attribute, message);
        }
	    else
	    {
	        return createDirect(lf, module, code, attribute, message);
	    }
    }
	private static EventDefinition createDirect(String module, String code, int attribute, String[] keyNames,
        MessageDefinition message)
	{
	    return new BasicEventDefinition(module, code, attribute, keyNames, message);
	}
	private static EventDefinition createAtomicDirect(String module, String code, int attribute,
	        String[] keyNames, MessageDefinition message)
	{
	    return new AtomicEventDefinition(module, code, keyNames, attribute,
                message);
	}
	private static EventDefinition createDirect(LogFormatter lf, String module, String code, int attribute,
        MessageDefinition message)
	{
	    // If the formatter returns no EventInfo, the next line throws NullPointerException. If the
	    // info had no keys, keyNames is null and is passed on as is.
	    EventInfo info = lf.getEventInfo(module, code, attribute);
	    String[] keyNames = info.getKeyNames();
	    return createDirect(module, code, attribute, keyNames, message);
	}
	private static EventDefinition createAtomicDirect(LogFormatter lf, String module, String code,
	        int attribute, MessageDefinition message)
	{
	    EventInfo info = lf.getEventInfo(module, code, attribute);
	    String[] keyNames = info.getKeyNames();
	    return createAtomicDirect(module, code, attribute, keyNames, message);
	}
	/**
	 * Returns nothing on success and throws RuntimeException if the class is missing or lacks the
	 * required constructor.
	 */
	public static void assureEventInstanceContract(String className) throws RuntimeException
	{
	    Class clazz = getClass(className);
	    getConstructor(clazz);
	}
	public static Class getClass(String className) throws RuntimeException
	{
	    Class rc = null;
	    try
	    {
	        rc = Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
		    RuntimeException rex = new RuntimeException(ex.toString());
			rex.initCause(ex);
			throw rex;
		}
		return rc;
	}
	public static Constructor getConstructor(String className) throws RuntimeException
	{
	    Class clazz = getClass(className);
	    return getConstructor(clazz);
	}
	/**
	 * Class.getConstructor finds only public constructors whose parameter types are exactly
	 * EventInstance and Throwable.
	 */
	protected static Constructor getConstructor(Class clazz) throws RuntimeException
	{
	    Constructor rc = null;
	    try
	    {
	        rc = clazz.getConstructor(new Class[]{ EventInstance.class, Throwable.class });
		}
		catch (NoSuchMethodException ex)
		{
			RuntimeException rex = new RuntimeException(ex.toString());
			rex.initCause(ex);
			throw rex;
		}
		return rc;
	}
	/**
	 * An exception thrown by the target constructor arrives as InvocationTargetException, so the
	 * rethrown RuntimeException's cause is that wrapper. The result is typed Object and callers
	 * cast it.
	 */
	public static Object createException(String className, EventInstance eventInstance, Throwable cause)
		throws RuntimeException
	{
	    Object rc = null;
	    Constructor c = getConstructor(className);
	    try
	    {
	        rc = c.newInstance(new Object[]{ eventInstance, cause });
	    }
		catch (InstantiationException ex)
		{
		    RuntimeException rex = new RuntimeException(ex.toString());
			rex.initCause(ex);
			throw rex;
		}
		catch (IllegalAccessException ex)
		{
		    RuntimeException rex = new RuntimeException(ex.toString());
			rex.initCause(ex);
			throw rex;
		}
		catch (IllegalArgumentException ex)
		{
		    RuntimeException rex = new RuntimeException(ex.toString());
			rex.initCause(ex);
			throw rex;
		}
		catch (InvocationTargetException ex)
		{
		    RuntimeException rex = new RuntimeException(ex.toString());
			rex.initCause(ex);
			throw rex;
		}
		return rc;
	}
    /**
     * Returns 0, 1, 2 and so on, one caller at a time. After Integer.MAX_VALUE the int wraps to
     * negative values.
     */
    public static synchronized int nextId()
    {
        return idGenerator++;
    }
}
