/*
 * Static helpers for index queries. They wrap an IML expression, or each entry of a
 * SearchComponent, in an attribute restriction chosen by a combiner code. They also build
 * INDEX_RANKING search components from one or more expressions and unwrap IndexEntry values that
 * are held directly or through a Reference. Other helpers write plain-text descriptions of
 * indexes, namespaces and entries, rebuild sentence text from tokens, and compute a ratio over a
 * DocumentStructure. The class has no fields, so no state passes between calls, and its private
 * constructor keeps it from being instantiated from outside.
 */
package com.renrevia.retrieve.index;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.SystemUtils;

public class IndexUtils
{                                                                  

  private IndexUtils()
  {
  }

  /**
   * Applies the SearchComponent overload to each element. Every element must be a SearchComponent
   * or the cast throws ClassCastException, and each component is changed in place.
   */
  public static void addDocAttributes(Collection scs, Collection docAttributes, int combiner)
  {                                            
    Iterator it;

    for (it = scs.iterator(); it.hasNext();)
    {
      SearchComponent sc = (SearchComponent) it.next();

      addDocAttributes(sc, docAttributes, combiner);
    }
  }

  /**
   * Wraps iml in an attribute restriction. With iml "a" and docAttributes ["x","y"], an intersection gives
   * (a) OVERLAP ATTRIBUTE("x", "y"), and a disjunction gives (a) OVERLAP (  ATTRIBUTE("x") OR
   * ATTRIBUTE("y")). An unknown combiner returns null.
   */
  public static String addDocAttributes(String iml, Collection docAttributes, int combiner)
  {                                            
    // The parentheses keep iml as one operand of OVERLAP.
    if (combiner == IndexServiceRuntime.COMBINE_INTERSECTION)
    {
      StringBuffer sb = new StringBuffer();

      sb.append("(").append(iml).append(") OVERLAP ATTRIBUTE(");

      // An empty docAttributes still produces the wrapper, e.g. "(a) OVERLAP ATTRIBUTE()" here, or
      // "(a) OVERLAP ( )" in the disjunction branch.
      Iterator it = docAttributes.iterator();

      while (it.hasNext())
      {
        String da = (String) it.next();

        sb.append('"').append(da).append('"');

        if (it.hasNext())
        {
          sb.append(", ");
        }
      }

      sb.append(")");

      return sb.toString();
    }
    else if (combiner == IndexServiceRuntime.COMBINE_DISJUNCTION)
    {
      StringBuffer sb = new StringBuffer();

      sb.append("(").append(iml).append(") OVERLAP ( ");

      Iterator it = docAttributes.iterator();

      while (it.hasNext())
      {
        String da = (String) it.next();

        sb.append(" ATTRIBUTE(\"").append(da).append("\")");

        if (it.hasNext())
        {
          sb.append(" OR ");
        }
      }

      sb.append(")");

      return sb.toString();
    }
    else
    {
      return null;
    }
  }

  /**
   * Does the same wrapping as the String overload, but in place on each non-empty entry of
   * sc.getEntries(). The postfix is built once and reused for every entry. An unknown combiner
   * leaves sc untouched and skips the rehash.
   */
  public static void addDocAttributes(SearchComponent sc, Collection docAttributes, int combiner)
  {                                            
    if (combiner == IndexServiceRuntime.COMBINE_INTERSECTION)
    {
      String prefix = "(";
      String postfix;

      {
        StringBuffer sb = new StringBuffer();

        // Only the closing part is built here; the opening "(" is the shared prefix, so entry "a"
        // with attributes ["x"] becomes (a) OVERLAP ATTRIBUTE("x").
        sb.append(") OVERLAP ATTRIBUTE(");

        Iterator it = docAttributes.iterator();

        while (it.hasNext())
        {
          String da = (String) it.next();

          sb.append('"').append(da).append('"');

          if (it.hasNext())
          {
            sb.append(", ");
          }
        }

        sb.append(")");

        postfix = sb.toString();
      }

      // REVU: cache sc.getEntries(), move this code into SearchComponent.
      List l = sc.getEntries();

      for (int i = 0; i < l.size(); i++)
      {
        String s = (String) l.get(i);

        // Empty entries are skipped so they don't turn into "() OVERLAP ..." expressions.
        if (s.length() > 0)
        {
          StringBuffer sb = new StringBuffer();

          sb.append(prefix).append(s).append(postfix);

          // The edits reach sc only through the list that getEntries returns, so that list has to
          // support set.
          l.set(i, sb.toString());
        }
      }

      // Called after the entries change and only when a combiner matched.
      sc.rehash();
    }
    else if (combiner == IndexServiceRuntime.COMBINE_DISJUNCTION)
    {
      String prefix = "(";
      String postfix;

      {
        StringBuffer sb = new StringBuffer();

        sb.append(") OVERLAP ( ");

        Iterator it = docAttributes.iterator();

        while (it.hasNext())
        {
          String da = (String) it.next();

          sb.append(" ATTRIBUTE(\"").append(da).append("\")");

          if (it.hasNext())
          {
            sb.append(" OR ");
          }
        }

        sb.append(")");

        postfix = sb.toString();
      }

      // REVU: cache sc.getEntries(), move this code into SearchComponent.
      List l = sc.getEntries();

      for (int i = 0; i < l.size(); i++)
      {
        String s = (String) l.get(i);

        if (s.length() > 0)
        {
          StringBuffer sb = new StringBuffer();

          sb.append(prefix).append(s).append(postfix);

          l.set(i, sb.toString());
        }
      }

      sc.rehash();
    }
  }

  /**
   * Returns o itself when it is an IndexEntry, and the referent when o is a Reference. The
   * referent is null once the reference has been cleared, and the cast throws if it is not an
   * IndexEntry. Any other object, including null, gives null.
   */
  public static IndexEntry getEntry(Object o)
  {
    if (o instanceof IndexEntry)
    {
      return (IndexEntry) o;
    }

    if (o instanceof Reference)
    {
      return (IndexEntry) ((Reference) o).get();
    }

    return null;
  }

  /**
   * Each single-expression form wraps expr in a new one-element list and delegates to the matching
   * list form.
   */
  public static SearchComponent makeSearchComponent(String expr, SearchComponent.Importance imp)
  {
    List l = new ArrayList();

    l.add(expr);

    return makeSearchComponent(l, imp);
  }

  public static SearchComponent makeSearchComponent(String expr, SearchComponent.Importance imp, String strand)
  {
    List l = new ArrayList();

    l.add(expr);

    return makeSearchComponent(l, imp, strand);
  }

  /**
   * Builds an INDEX-typed INDEX_RANKING component with three false flags and -1. Strand is null
   * here, while the other list forms pass the given strand as the first constructor argument.
   */
  public static SearchComponent makeSearchComponent(List entries, SearchComponent.Importance imp)
  {
    SearchComponent sc = new SearchComponent(null,
                                             null,
                                             SearchComponent.Type.INDEX,
                                             SearchComponent.SubType.INDEX_RANKING,
                                             false,
                                             false,
                                             false,
                                             imp,
                                             -1,
                                             entries);

    return sc;
  }

  public static SearchComponent makeSearchComponent(List entries, SearchComponent.Importance imp, String strand)
  {
    SearchComponent sc = new SearchComponent(strand,
                                             null,
                                             SearchComponent.Type.INDEX,
                                             SearchComponent.SubType.INDEX_RANKING,
                                             false,
                                             false,
                                             false,
                                             imp,
                                             -1,
                                             entries);

    return sc;
  }

  /**
   * Matches the (String, Importance, String) form except that strand comes before importance in
   * the parameter order.
   */
  public static SearchComponent makeSearchComponent(String expr, String strand, SearchComponent.Importance imp)
  {
    List l = new ArrayList();

    l.add(expr);

    return makeSearchComponent(l, strand, imp);
  }

  public static SearchComponent makeSearchComponent(List entries, String strand, SearchComponent.Importance imp)
  {
    SearchComponent sc = new SearchComponent(strand,
                                             null,
                                             SearchComponent.Type.INDEX,
                                             SearchComponent.SubType.INDEX_RANKING,
                                             false,
                                             false,
                                             false,
                                             imp,
                                             -1,
                                             entries);

    return sc;
  }

  public static String describe(Index index)
      throws IndexException
  {
    return describe(index, "");
  }

  /**
   * Both lines print index.getCollectionName(), first as the heading and then under "Collection:".
   * Each line starts with prefix and ends with the platform line separator.
   */
  public static String describe(Index index, String prefix)
      throws IndexException
  {
    StringBuffer sb = new StringBuffer();

    sb.append(prefix).append("Index ").append(index.getCollectionName()).append(SystemUtils.LINE_SEPARATOR);
    sb.append(prefix).append("  Collection:    ").append(index.getCollectionName()).append(SystemUtils.LINE_SEPARATOR);

    return sb.toString();
  }

  /**
   * Appends a heading and entry count for ns to the caller's sb, then one line per entry from
   * allEntries, indented two spaces deeper than the heading.
   */
  public static void describe(IndexNamespace ns, String prefix, StringBuffer sb)
      throws IndexException
  {
    sb.append(prefix).append("Namespace ").append(ns.getName().getName()).append(SystemUtils.LINE_SEPARATOR);
    sb.append(prefix).append("  Entries: ").append(ns.size()).append(SystemUtils.LINE_SEPARATOR);

    for (Iterator it = ns.allEntries(); it.hasNext();)
    {
      IndexEntry ie = (IndexEntry) it.next();
      describe(ie, prefix + "  ", sb);
    }
  }

  public static void describe(IndexEntry entry, String prefix, StringBuffer sb)
      throws IndexException
  {
    sb.append(prefix).append(entry.toString()).append(SystemUtils.LINE_SEPARATOR);
  }

  /**
   * Joins the excerpt service's tokens for docId between the two local positions, each followed by
   * one space. The result therefore ends with a space, or is empty when no tokens come back.
   */
  public static String reconstituteSentence(int docId, int localStart, int localEndOfSent)
      throws ExcerptException, IOException
  {
    ExcerptService excerpt = Execution.context().excerpt();
    StringBuffer sb = new StringBuffer();
    String[] toks = excerpt.getTokenStrings(docId, localStart, localEndOfSent);

    for (int i = 0; i < toks.length; i++)
    {
      sb.append(toks[i]);
      sb.append(' ');
    }

    return sb.toString();
  }

  /**
   * Here the end index is inclusive: start 2 and end 4 append sent.original(2), (3) and (4), each
   * followed by a space.
   */
  public static String reconstituteSentence(Sentence sent, int localStart, int localEndOfSent)
      throws ExcerptException, IOException
  {
    StringBuffer sb = new StringBuffer();

    for (int i = localStart; i <= localEndOfSent; i++)
    {
      sb.append(sent.original(i)).append(' ');
    }

    return sb.toString();
  }

  public static String reconstituteSentence(int docId, int localStart, int localEndOfSent, int maxTokens)
      throws ExcerptException, IOException
  {
    ExcerptService excerpt = Execution.context().excerpt();
    StringBuffer sb = new StringBuffer();
    // len is the difference of the two positions. With localStart 10, localEndOfSent 40 and
    // maxTokens 20, len is 30, so the end moves to 30 and "..." follows the tokens.
    int len = localEndOfSent - localStart;

    // If we are over the max number of tokens, then
    // we will get for only maxTokens tokens.
    if (len > maxTokens)
    {
      localEndOfSent = localStart + maxTokens;
    }

    String[] toks = excerpt.getTokenStrings(docId, localStart, localEndOfSent);

    for (int i = 0; i < toks.length; i++)
    {
      sb.append(toks[i]);
      sb.append(' ');
    }

    // Let's add 3 dots to signify that we are truncating the string
    if (len > maxTokens)
    {
      sb.append("...");
    }

    return sb.toString();
  }

  public static double getBranchingFactor(DocumentStructure ds)
  {
    int leaves = ds.sentenceCount();
    // intl leaves out the sentence count and one further node. Because the division is done in
    // doubles, an intl of zero gives Infinity (or NaN when leaves is also zero) rather than an
    // exception, and a negative intl gives a negative ratio.
    int intl = ds.totalCount() - (leaves + 1);

    // This equals leaves / intl, so 6 leaves over 3 internal nodes gives 2.
    return (double) leaves / (double) intl;
  }

}
