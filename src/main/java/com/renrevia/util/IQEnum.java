package com.renrevia.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the enumerated types. Each subclass registers its constants with
 * add(Class, name[, aliases]); the constants of a class get the ids 0, 1, 2, ... in the order
 * they are added (the ids are stored in data files, so that order must not change).
 * A constant is found again by id or by its name or one of its aliases (case sensitive).
 */
public abstract class IQEnum implements Serializable
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	/** Constants of each class, in the order of their ids. */
	private static final Map instancesByClass = new HashMap();

	/** Name and alias lookup of each class. */
	private static final Map namesByClass = new HashMap();

	protected String name;

	protected int id;

	protected String[] aliases;

	protected IQEnum()
	{
	}

	/**
	 * Runs the static initializer of c (which adds its constants) if it has not run yet, so
	 * that the constants are registered, in their order, before any other lookup or add.
	 */
	private static void initialize(Class c)
	{
		try
		{
			// With initialize true this runs the static initializer. From inside that same
			// initializer the call returns at once.
			Class.forName(c.getName(), true, c.getClassLoader());
		}
		catch (ClassNotFoundException ex)
		{
			// a class at hand is always found
		}
	}

	public static IQEnum add(Class c, String name)
	{
		return add(c, name, null);
	}

	/**
	 * Creates the next constant of class c (through its no-argument constructor) and registers
	 * it under name and aliases. Adding a name that is already registered returns the existing
	 * constant (with the new aliases added).
	 * 
	 * @throws IllegalArgumentException if c cannot be instantiated or name is null
	 */
	public static IQEnum add(Class c, String name, String[] aliases)
	{
		// Initialization runs outside the lock. A static initializer running on another thread
		// calls add itself and needs that lock.
		initialize(c);
		return register(c, name, aliases);
	}

	private static synchronized IQEnum register(Class c, String name, String[] aliases)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("IQEnum name is null for " + c.getName());
		}
		List instances = (List)instancesByClass.get(c);
		Map names = (Map)namesByClass.get(c);
		if (instances == null)
		{
			instances = new ArrayList();
			names = new HashMap();
			instancesByClass.put(c, instances);
			namesByClass.put(c, names);
		}
		IQEnum rc = (IQEnum)names.get(name);
		// A name found only as another constant's alias gets a new constant of its own, which
		// takes over that key.
		if (rc == null || !name.equals(rc.name))
		{
			try
			{
				Constructor k = c.getDeclaredConstructor(new Class[0]);
				// Lets subclasses keep a private constructor.
				k.setAccessible(true);
				rc = (IQEnum)k.newInstance(new Object[0]);
			}
			catch (Exception ex)
			{
				IllegalArgumentException iae =
					new IllegalArgumentException("cannot create " + c.getName() + " " + name);
				iae.initCause(ex);
				throw iae;
			}
			rc.name = name;
			// The id is the count of constants added before this one, so the third add gets id 2.
			rc.id = instances.size();
			// Copied, so later changes to the caller's array do not reach the constant.
			rc.aliases = (aliases == null) ? new String[0] : aliases.clone();
			instances.add(rc);
			names.put(name, rc);
		}
		else if (aliases != null)
		{
			// Each new alias is appended once, and the existing order is kept.
			List all = new ArrayList(java.util.Arrays.asList(rc.aliases));
			for (int i = 0; i < aliases.length; i++)
			{
				if (!all.contains(aliases[i]))
				{
					all.add(aliases[i]);
				}
			}
			rc.aliases = (String[])all.toArray(new String[all.size()]);
		}
		if (aliases != null)
		{
			for (int i = 0; i < aliases.length; i++)
			{
				// An alias never takes over a key already in use, so the first registration of a
				// name or alias wins. Null aliases get no key.
				if (aliases[i] != null && !names.containsKey(aliases[i]))
				{
					names.put(aliases[i], rc);
				}
			}
		}
		return rc;
	}

	/**
	 * @return the constant of class c with this id, or null.
	 */
	public static IQEnum decode(Class c, int id)
	{
		initialize(c);
		return lookup(c, id);
	}

	private static synchronized IQEnum lookup(Class c, int id)
	{
		List instances = (List)instancesByClass.get(c);
		// An unknown class, or an id out of range, gives null.
		if (instances == null || id < 0 || id >= instances.size())
		{
			return null;
		}
		return (IQEnum)instances.get(id);
	}

	/**
	 * @return the constant of class c with this name or alias, or null.
	 */
	public static IQEnum decode(Class c, String name)
	{
		initialize(c);
		return lookup(c, name);
	}

	private static synchronized IQEnum lookup(Class c, String name)
	{
		Map names = (Map)namesByClass.get(c);
		if (names == null || name == null)
		{
			return null;
		}
		return (IQEnum)names.get(name);
	}

	/**
	 * @return a new list of the constants of class c, in id order.
	 */
	public static List getInstances(Class c)
	{
		initialize(c);
		return copyInstances(c);
	}

	private static synchronized List copyInstances(Class c)
	{
		List instances = (List)instancesByClass.get(c);
		return (instances == null) ? new ArrayList() : new ArrayList(instances);
	}

	/**
	 * @return the constants of class c in id order, in an array of the type of a.
	 */
	public static Object[] getInstances(Class c, Object[] a)
	{
		// Follows List.toArray: if a is too small, a new array of the same runtime type is
		// returned.
		return getInstances(c).toArray(a);
	}

	/**
	 * Prints the constants of class c, one a line: id, name and aliases.
	 */
	public static void list(Class c)
	{
		List l = getInstances(c);
		for (int i = 0; i < l.size(); i++)
		{
			IQEnum e = (IQEnum)l.get(i);
			StringBuffer sb = new StringBuffer();
			sb.append(e.getId()).append('\t').append(e.getName());
			if (e.aliases != null)
			{
				for (int k = 0; k < e.aliases.length; k++)
				{
					sb.append(k == 0 ? "\t" : ", ").append(e.aliases[k]);
				}
			}
			System.out.println(sb.toString());
		}
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}

	public String[] getAliases()
	{
		// This is the constant's own array, so callers must not change it.
		return aliases;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * A deserialized constant is replaced by the registered constant of the same name, so that
	 * constants can be compared with ==.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		// If no constant of that name is registered, the deserialized object is kept, and it then
		// does not compare == with any registered constant.
		IQEnum rc = decode(getClass(), name);
		return (rc != null) ? rc : this;
	}
}
