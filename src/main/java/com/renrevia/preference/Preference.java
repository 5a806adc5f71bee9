/*
 * Defines a named preference with its providers, traversal type, cache level, and a depth equal to
 * the count of dotted segments in the name, where 0 means exact match only. Providers are
 * transient, so a deserialized copy reloads them from the preference service through getProviders,
 * which also fills them in for preferences defined without any. Equality is by name only; label
 * and reverse name are computed once and cached.
 */
package com.renrevia.preference;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.preference.provider.SessionProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Preference
  implements Serializable, Cloneable
{

  private static final long serialVersionUID = 8100L;
  /**
   * Traversal and cache constants share byte values, so PROVIDERS_FIRST and SESSION_CACHE are both
   * 1.
   */
  public static final byte NAMES_FIRST = 0;
  public static final byte PROVIDERS_FIRST = 1;
  public static final byte SESSION_CACHE = 1;
  public static final byte NO_CACHE = 0;
  public static final String BUSINESS_CONDITION_PURPOSE = "BusinessCondition";

  public static final String CONTENT_RESTRICTION_PURPOSE = "ContentRestriction";
  protected String name;
  protected String label;
  protected String reverseName;
  protected transient AbstractProvider[] providers;
  protected boolean modifiable = false;

  protected byte traversalType = NAMES_FIRST;
  protected byte cacheLevel = SESSION_CACHE;
  protected byte depth = 0;
  protected boolean dynamic = false;
  protected String purpose = null;
  protected String dataTypeClass = null;

  static { new String("$Id: Preference.java 42649 2012-06-18 16:26:55Z maintainer@vcs.example $"); }

  /**
   * Counts dotted segments: a.b.c gives 3, a name with no dot or an empty name gives 1, and a.
   * gives 2 since the empty tail counts.
   */
  public static byte calculateDepth(String name)
  {
    byte depth = 0;
    for (int i = 0; i < name.length(); depth = (byte)(depth + 1))
    {
      int idx = name.indexOf(".", i);
      if (idx < 0) {
        break;
      }

      i = idx + 1;
    }
    depth = (byte)(depth + 1);
    return depth;
  }

  protected Preference() {
  }

  /**
   * New preferences start dynamic; PreferenceController overwrites the flag after construction.
   */
  public Preference(String name, AbstractProvider[] providers) {
    this.name = name;
    this.depth = calculateDepth(name);

    this.providers = providers;
    this.dynamic = true;
    this.traversalType = NAMES_FIRST;
  }

  public Preference(String name, AbstractProvider[] providers, byte traversalType, byte cacheLevel, boolean modifiable)
  {
    this(name, providers, traversalType, cacheLevel);

    this.modifiable = modifiable;
  }

  public Preference(String name, AbstractProvider[] providers, byte traversalType, byte cacheLevel)
  {
    this(name, providers);

    this.traversalType = traversalType;
    this.cacheLevel = cacheLevel;

    // A sole SessionProvider is never left uncached: NO_CACHE is raised to SESSION_CACHE.
    if ((providers != null) && (providers.length == 1) && (cacheLevel == NO_CACHE) && (providers[0] instanceof SessionProvider))
      this.cacheLevel = SESSION_CACHE;
  }

  public boolean isModifiable()
  {
    return this.modifiable;
  }

  /**
   * Synchronized so concurrent callers load providers once: the registered preference with this
   * name supplies them, a transport failure becomes a runtime exception, and a registered
   * preference without providers fails with NO_PROVIDERS.
   */
  public synchronized AbstractProvider[] getProviders()
  {
    if (this.providers == null) {
      Preference tmp = null;
      try {
        tmp = Execution.context().preferences().getPreference(this.name);

        this.providers = tmp.getProviders();
      } catch (TransportException ex) {
        throw new RenreviaRuntimeException("UNABLE_TO_GET_PREFERENCE", new Object[] { this.name }, ex);
      }
      if (this.providers == null) {
        throw new RenreviaRuntimeException("NO_PROVIDERS", new Object[] { this.name });
      }
    }
    return this.providers;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  /**
   * Falls back to the name and caches it, so toString also fixes the label when none was set.
   */
  public String getLabel()
  {
    if (this.label == null) {
      this.label = this.name;
    }
    return this.label;
  }

  /**
   * true sets depth 0; false recomputes depth only when it is 0, leaving any other depth as is.
   */
  public void forceExactMatch(boolean flag)
  {
    if (flag)
      this.depth = 0;
    else if (this.depth == 0)
      this.depth = calculateDepth(this.name);
  }

  public boolean requiresExactMatch()
  {
    return this.depth == 0;
  }

  public int getTraversalType()
  {
    return this.traversalType;
  }

  public int getCacheLevel()
  {
    return this.cacheLevel;
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * Tokens keep their dots and are prepended, so a.b.c becomes c.b.a.
   */
  public synchronized String getReverseName()
  {
    if (this.reverseName == null) {
      StringBuffer buffer = new StringBuffer();
      StringTokenizer st = new StringTokenizer(this.name, ".", true);

      ArrayList<String> elements = new ArrayList();
      while (st.hasMoreTokens())
        elements.add(0, st.nextToken());
      for (int i = 0; i < elements.size(); i++)
      {
        buffer.append(elements.get(i));
      }
      this.reverseName = buffer.toString();
    }
    return this.reverseName;
  }

  public String toString()
  {
    return super.toString() + " name=\"" + this.name + "\" label=\"" + getLabel() + "\"" + " isDynamic=" + isDynamic() + " dataTypeClass=" + this.dataTypeClass + " purpose=\"" + this.purpose + "\"";
  }

  public byte getDepth()
  {
    return this.depth;
  }

  void setDynamic(boolean flag)
  {
    this.dynamic = flag;
  }

  public boolean isDynamic()
  {
    return this.dynamic;
  }

  public boolean equals(Object comp)
  {
    boolean rc = false;
    if ((comp instanceof Preference)) {
      rc = getName().equals(((Preference)comp).getName());
    }

    return rc;
  }

  public void setPurpose(String purpose)
  {
    this.purpose = purpose;
  }

  public String getPurpose() {
    return this.purpose;
  }

  public void setDataTypeClass(String dataTypeClass)
  {
    this.dataTypeClass = dataTypeClass;
  }

  public String getDataTypeClass()
  {
    return this.dataTypeClass;
  }

  /**
   * Unlike getProviders, this never loads providers, so it is false for a preference whose
   * providers are still to be fetched.
   */
  boolean hasProviders()
  {
    return (this.providers != null) && (this.providers.length > 0);
  }

  void setProviders(AbstractProvider[] providers)
  {
    this.providers = providers;
  }

  /**
   * Shallow clone renamed to subKey; providers, depth, label and every other field come from this
   * preference. Preference is Cloneable, so the catch is not reached and the result is not null.
   */
  Preference subPreference(String subKey)
  {
    Preference rc = null;

    try
    {
      rc = (Preference)clone();
      rc.name = subKey;
    }
    catch (CloneNotSupportedException ex) {
    }
    return rc;
  }
}
