/*
 * Holds a question reduced to four string sets (concepts, unknowns, intents and required
 * question-word labels), so that two questions can be compared by set contents. Equality and
 * hashing both walk all four sets, and the getters hand back the live sets, so changing a returned
 * set changes how this object compares and hashes. getRequiredLabels builds the fourth set from a
 * Sentence by testing it for a fixed list of question-word labels.
 */
package com.renrevia.util.nlp;

import com.renrevia.nlp.Sentence;

import gnu.trove.THashSet;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NormalizedQuestion
{
  /**
   * Each set is expected to hold only Strings, because sameStrings and hashCode cast every element
   * to String.
   */
  private Set _Concepts;
  private Set _Unknowns;
  private Set _Intents;
  private Set _RequiredLabels;
  
  
  /**
   * The three lists are copied into new sets, so duplicate entries collapse. requiredLabels is
   * stored as given, so later changes to the caller's set show up here.
   */
  public NormalizedQuestion(List concepts, List unknowns, List intents, Set requiredLabels)
  {
    _Concepts = new THashSet(concepts);
    _Unknowns = new THashSet(unknowns);
    _Intents = new THashSet(intents);
    _RequiredLabels = requiredLabels;
  }
  
  /**
   * The result holds only those of the nine fixed label names that DiscoveryUtilities.hasLabel
   * reports for s. It is empty when none match.
   */
  public static Set getRequiredLabels(Sentence s)
  {
    Set requiredLabels = new THashSet();
    
    if (DiscoveryUtilities.hasLabel("how", s))
      requiredLabels.add("how");
    if (DiscoveryUtilities.hasLabel("howto", s))
      requiredLabels.add("howto");
    if (DiscoveryUtilities.hasLabel("howmany", s))
      requiredLabels.add("howmany");
    if (DiscoveryUtilities.hasLabel("howlong", s))
      requiredLabels.add("howlong");
    if (DiscoveryUtilities.hasLabel("where", s))
      requiredLabels.add("where");
    if (DiscoveryUtilities.hasLabel("why", s))
      requiredLabels.add("why");
    if (DiscoveryUtilities.hasLabel("when", s))
      requiredLabels.add("when");
    if (DiscoveryUtilities.hasLabel("who", s))
      requiredLabels.add("who");
    if (DiscoveryUtilities.hasLabel("what", s))
      requiredLabels.add("what");
    
    return requiredLabels;
  }
  
  /**
   * The argument must be a NormalizedQuestion, or the cast throws ClassCastException. The checks
   * stop at the first set that differs.
   */
  public boolean equals(Object o)
  {
    boolean equal = true;
    
    NormalizedQuestion nq = (NormalizedQuestion)o;
    if (!sameStrings(_Concepts, nq.getConcepts()))
      equal = false;
    else if (!sameStrings(_Unknowns, nq.getUnknowns()))
      equal = false;
    else if (!sameStrings(_Intents, nq.getIntents()))
      equal = false;
    else if (!sameStrings(_RequiredLabels, nq.getRequiredLabels()))
      equal = false;
    return equal;
  }
  
  
  /**
   * Matching sizes plus every element of a being found in b means the sets hold the same strings.
   * For example, {x,y} and {x,z} are the same size but fail on y.
   */
  private static boolean sameStrings(Set a, Set b)
  {
    boolean same = true;
    
    if (a.size() == b.size())
    {
      Iterator it = a.iterator();
      while (it.hasNext())
      {
        String aString = (String)it.next();
        if (!b.contains(aString))
        {
          same = false;
          break;
        }
      }
    } else {
      same = false;
    }
    return same;
  }
  
  
  /**
   * Each element multiplies the hash by the position of its first character with code zero, or by
   * -1 when it has none. Four strings without such a character therefore give 1, and five give -1.
   * Equal objects have equal set sizes, so their hashes agree.
   */
  public int hashCode()
  {
    int hash = 1;
    
    Iterator it = _Concepts.iterator();
    while (it.hasNext())
    {
      String s = (String)it.next();
      hash *= s.indexOf(0);
    }
    
    it = _Unknowns.iterator();
    while (it.hasNext())
    {
      String s = (String)it.next();
      hash *= s.indexOf(0);
    }
    
    it = _Intents.iterator();
    while (it.hasNext())
    {
      String s = (String)it.next();
      hash *= s.indexOf(0);
    }
    
    it = _RequiredLabels.iterator();
    while (it.hasNext())
    {
      String s = (String)it.next();
      hash *= s.indexOf(0);
    }
    
    return hash;
  }
  
  /**
   * Returns the live set rather than a copy.
   */
  public Set getConcepts()
  {
    return _Concepts;
  }
  
  public Set getIntents()
  {
    return _Intents;
  }
  
  public Set getUnknowns()
  {
    return _Unknowns;
  }
  
  public Set getRequiredLabels()
  {
    return _RequiredLabels;
  }
}
