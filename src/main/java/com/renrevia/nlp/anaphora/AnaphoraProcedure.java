/*
 * Gathers the ranges a pattern matcher binds to the REF and NREF variables into two maps, tagging
 * each range with this procedure's anaphora TYPE. The copy constructor seeds both maps from an
 * earlier procedure, so results build up across procedures of different types. A later match on an
 * equal range replaces the earlier type. Both maps are ordered by the range comparator below.
 */
package com.renrevia.nlp.anaphora;

import com.renrevia.match.Range;
import com.renrevia.match.VariableInstantiation;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

class AnaphoraProcedure implements VariableInstantiation.Procedure
{
  public AnaphoraProcedure(TYPE type)
  {
    this.type = type;
  }

  /**
   * The other procedure's entries are copied before any execute runs. A null other gives empty
   * maps.
   */
  public AnaphoraProcedure(AnaphoraProcedure other, TYPE type)
  {
    this(type);
    if (other != null)
    {
      vi.putAll(other.vi);
      nvi.putAll(other.nvi);
    }
  }

  /**
   * Instantiations maps variable names to Range values. Either variable may be absent, and then
   * that map is left as it was.
   */
  public void execute(Map instantiations)
  {
    Range range = (Range) instantiations.get(var);
    if (range != null)
      vi.put(range, type);
    range = (Range) instantiations.get(nvar);
    if (range != null)
      nvi.put(range, type);
  }

  public static final String var = "REF";
  public static final String nvar = "NREF";
  Map vi = new TreeMap(rangeComp);
  Map nvi = new TreeMap(rangeComp);
  TYPE type;

  /**
   * Equal ranges compare as 0. Otherwise ranges sort by ascending start and then by descending
   * end, so [2,5] comes before [2,3], which comes before [3,4].
   */
  private static final Comparator rangeComp = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      Range r1 = (Range) o1;
      Range r2 = (Range) o2;
      if (r1.equals(r2))
        return 0;

      // add longer range first
      if (r1.start() != r2.start())
        return r1.start() - r2.start();
      else
        return r2.end() - r1.end();
    }
  };

  static
  {
    new String("$Id: AnaphoraProcedure.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

}
