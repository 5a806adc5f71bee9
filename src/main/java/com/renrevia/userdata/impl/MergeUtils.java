package com.renrevia.userdata.impl;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class that implements object merging methods for use
 * by user data classes.
 */
public class MergeUtils
{
	/**
	 * Equality used by every merge below: a blank or whitespace-only String and an empty Set both
	 * count as equal to null, otherwise null equals only null and non-null values use equals().
	 */
	public static boolean equals(Object o1, Object o2)
	{
		//nulls should compare as equal to empty strings when merging
		//(empty strings are written out to xml files but aren't read in, so if one is
		//checked in and once is in working, you get 'modified' status.  This avoids that)

		if (o1 != null && o1 instanceof String)
		{
			// The null test on o2 keeps this branch from deciding String-to-String cases, which
			// fall through to equals() below.
			if (((String)o1).trim().length() == 0 && o2 == null)
				return true;

		}
		else if (o2 != null && o2 instanceof String)
		{
			if (((String)o2).trim().length() == 0 && o1 == null)
				return true;
		}

		//we want to treat null collections much the same as empty collections
		//(null collections make it to working from new profiles when a collection is in a to-be-managed object

		else if (o1 != null && o1 instanceof java.util.Set)
		{
			if (((Set)o1).size() == 0 && o2 == null)
				return true;
		}
		else if (o2 != null && o2 instanceof java.util.Set)
		{
			if (((Set)o2).size() == 0 && o1 == null)
				return true;
		}

		if (o1 == null)
			return (o2 == null);
		else
			if (o2 == null)
				return false;
			else
				return o1.equals(o2);
	}

  /**
   * Three-way rule: if local differs from both base and latest, local wins only when latest still
   * equals base, and both sides changing throws. In every other case latest is returned, so a
   * local edit already matching latest is not a conflict.
   */
  private static Object mergeObject( Object local, Object latest, Object base)
  throws MergeException
  {
    if (!equals(local,base) && !equals(local,latest))
      if (equals(latest,base))
        return local;
      else
        throw new MergeException();
    else
      return latest;
  }

	/**
	 * Dispatch goes by the runtime type of local only; latest and base are cast to the same type,
	 * so a mismatched type throws ClassCastException.
	 */
	public static Object merge( Object local, Object latest, Object base)
	throws MergeException
	{
		if (local instanceof Set)
		{
			return merge( (Set) local, (Set) latest, (Set) base);
		}
		if (local instanceof List)
		{
			return merge( (List) local, (List) latest, (List) base);
		}
		if (local instanceof Map)
		{
			return merge( (Map) local, (Map) latest, (Map) base);
		}
		return mergeObject(local, latest, base);
	}


	public static String merge( String local, String latest, String base)
	throws MergeException
	{
        return (String) mergeObject(local, latest, base);
	}

    public static Date merge( Date local, Date latest, Date base)
        throws MergeException
    {
        return (Date) mergeObject(local, latest, base);
    }

    public static com.renrevia.util.i18n.Language merge( com.renrevia.util.i18n.Language local, com.renrevia.util.i18n.Language latest,
                                 com.renrevia.util.i18n.Language base)
        throws MergeException
    {
        return (com.renrevia.util.i18n.Language) mergeObject(local, latest, base);
    }

	public static com.renrevia.userdata.domain.Domain merge(
		com.renrevia.userdata.domain.Domain local,
		com.renrevia.userdata.domain.Domain latest,
		com.renrevia.userdata.domain.Domain base)
		throws MergeException
	{
		return (com.renrevia.userdata.domain.Domain) mergeObject(local, latest, base);
	}

	public static boolean merge( boolean local, boolean latest, boolean base)
	throws MergeException
	{
        Boolean merged = (Boolean) mergeObject(local?Boolean.TRUE:Boolean.FALSE, latest?Boolean.TRUE:Boolean.FALSE, base?Boolean.TRUE:Boolean.FALSE);
		return merged.booleanValue();
	}

	public static int merge( int local, int latest, int base)
	throws MergeException
	{
        Integer i = (Integer) mergeObject(new Integer(local), new Integer(latest), new Integer(base));
		return i.intValue();
	}

	public static Set merge( Set local, Set latest, Set base)
	throws MergeException
	{
      // Sets are merged as whole values, not element by element, so any concurrent change to both
      // sides is a conflict.
      return (Set) mergeObject(local,latest,base);
	}

	public static List merge( List local, List latest, List base)
	throws MergeException
	{
      // Element-wise merge only when all three lists have the same length; if any list grew or
      // shrank, the lists are merged as whole values.
      if ((local.size()==base.size()) && (latest.size()==base.size()))
      {
        List merged = new ArrayList(local.size());
        for (int i = 0; i < local.size(); i++)
          merged.add( merge( local.get(i), latest.get(i), base.get(i)));
        return merged;
      }
      else

        return (List) mergeObject(local,latest,base);

	}

	public static Object[] merge( Object[] local, Object[] latest, Object[] base)
	throws MergeException
	{
      List l = merge(Arrays.asList(local), Arrays.asList(latest), Arrays.asList(base));

      // The result array has the runtime type of the local array, so it holds the merged elements
      // and casts back to that type, as ConceptData casts its Set[] relations.
      Object[] objects = (Object[]) Array.newInstance(local.getClass().getComponentType(), l.size());
      for (int i = 0; i < l.size(); i++)
        objects[i] = l.get(i);

      return objects;
	}

	/**
	 * Merges per key over the union of all three key sets. A key present in only local or only
	 * latest is kept as is. A key removed on one side is dropped without error when the other
	 * side's value still equals base, and is a conflict when it was changed. A key present only in
	 * base is dropped.
	 */
	public static Map merge( Map local, Map latest, Map base)
	throws MergeException
	{
		Set keys = new THashSet();
		keys.addAll(local.keySet());
		keys.addAll(latest.keySet());
		keys.addAll(base.keySet());
		boolean hasLocal;
		boolean hasLatest;
		boolean hasBase;
		Map map = new THashMap();
		Iterator i = keys.iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			Object localVal = local.get(key);
			Object latestVal = latest.get(key);
			Object baseVal = base.get(key);

			// containsKey is checked separately because get() cannot tell a missing key from one
			// mapped to null.
			hasLocal = local.containsKey(key);
			hasLatest = latest.containsKey(key);
			hasBase = base.containsKey(key);


			if (hasLocal && hasLatest)
				map.put(key, merge(localVal, latestVal, baseVal));
			else if (hasLocal || hasLatest)
				if (hasLocal && !hasLatest && !hasBase) //orphan
					map.put(key, localVal);
				else if (!hasLocal && hasLatest && !hasBase) //orphan
					map.put(key, latestVal);
				else if (hasLocal && !hasLatest && hasBase && !equals(localVal, baseVal)) //checked out but not in latest profile (merge conflict)
					throw new MergeException();
				else if (!hasLocal && hasLatest && hasBase && !equals(latestVal, baseVal)) //added to profile, deleted from working (merge conflict)
					throw new MergeException();


		}
		return map;
	}

}
