/*
 * Base for preference value sources: subclasses give a type, a single-key lookup, storage and
 * rundown, and the shared get walks a dotted key toward its shorter prefixes.
 */
package com.renrevia.preference;

import java.io.Serializable;

public abstract class AbstractProvider
  implements Serializable
{

  private boolean init = false;

  static { new String("$Id: AbstractProvider.java 42649 2012-06-18 16:26:55Z maintainer@vcs.example $"); }

  public abstract String getType();

  // Looks the key up, dropping its last dotted segment after each miss.
  public PreferenceValue get(Preference preference, String key, byte depth, byte traversalDepth)
  {
    PreferenceValue rc = null;
    String tmp = key;

    // Key a.b.c with depth 3 and traversalDepth 1 tries a.b.c, a.b, then a; a hit at any depth
    // other than traversalDepth gets a sub-preference named by the matched key. Depth and
    // traversalDepth both 0 try the key once.
    while (((depth > 0) || (traversalDepth == 0)) && (depth >= traversalDepth))
    {
      rc = get(preference, tmp);
      if (rc != null) {
        if (depth != traversalDepth) {
          rc.setRealPreference(preference.subPreference(tmp));
        }
        break;
      }
      if (depth <= 1) {
        break;
      }

      tmp = tmp.substring(0, tmp.lastIndexOf("."));
      depth = (byte)(depth - 1);
    }

    return rc;
  }

  protected abstract PreferenceValue get(Preference preference, String key);

  protected abstract boolean set(String key, PreferenceValue value);

  public abstract void rundown();

  public String toString()
  {
    return super.toString() + " type = \"" + getType() + "\"";
  }
}
