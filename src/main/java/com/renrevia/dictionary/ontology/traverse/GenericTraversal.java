/*
 * Applies an ordered chain of relation steps to a start entity, where each step's results become
 * the next step's inputs. Each step comes from a spec string with an optional leading "-" for the
 * reverse direction, a relation name and an optional suffix "_N", "_*", "_*N" or "_+". The specs
 * come either straight from a list or from the config map's "param" submap, whose numeric-string
 * keys set their order. init parses the specs into four parallel arrays indexed by step, and
 * traverse reads those arrays.
 */
package com.renrevia.dictionary.ontology.traverse;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericTraversal extends TraversalAdapter {
  private static final String __ident = "$Revision: 1.3 $";

  //-------------------------------------------------------------------------
  private static final String INVALID_RELATION = "INVALID_RELATION";
  private static final String PARAM = "param";
  /**
   * Group 1 captures the reverse marker, group 2 the alphanumeric relation name and group 3 the
   * depth suffix after the underscore; for example "-isa_*2" gives reverse, relation "isa" and
   * suffix "*2".
   */
  private static final String RELATION_PATTERN = "(-)?([a-zA-Z0-9]+)(?:_(\\*|\\*[0-9]+|\\+|[0-9]+))?";

  /**
   * Sentinel depth meaning unlimited, which traverse serves with ancestor or descendant calls
   * instead of walking level by level.
   */
  private static final int ALL = -1;

  //-------------------------------------------------------------------------
  private OntologyRelation[] _relations;
  /**
   * Depth per step: 1 by default, ALL for "*" or "+", otherwise the parsed number.
   */
  private int[] _counts;
  private boolean[] _reverse;
  /**
   * True for "*" and "*N" suffixes, so that the input entity is kept alongside what the step
   * reaches.
   */
  private boolean[] _includeSelf;

  //-------------------------------------------------------------------------
  public GenericTraversal(Map in) {
    super(in);
    in = (Map)in.get(PARAM);
    TIntArrayList intKeys = new TIntArrayList(in.size());
    Iterator iter = in.keySet().iterator();
    while (iter.hasNext()) {
      try {
        String key = (String)iter.next();
        // Keys that are not integers are skipped by the empty catch, so only numbered entries
        // become steps.
        int dex = Integer.parseInt(key);
        intKeys.add(dex);
      } catch (NumberFormatException e) {
      }
    }
    // Sorting as integers orders keys "2", "10" and "1" as 1, 2, 10, which string order would not
    // do.
    intKeys.sort();
    List relations = new ArrayList();
    for (int i = 0; i < intKeys.size(); i++) {
      String relation = (String)in.get(""+intKeys.get(i));
      relations.add(relation);
    }
    init(relations);
  }

  public GenericTraversal(List in) {
    init(in);
  }

  private void init(List in) {
    _relations = new OntologyRelation[in.size()];
    _counts = new int[in.size()];
    _reverse = new boolean[in.size()];
    _includeSelf = new boolean[in.size()];

    Pattern matcher = Pattern.compile(RELATION_PATTERN);
    // One Matcher is built once and reset for each spec.
    Matcher m = matcher.matcher("");
    for (int i = 0; i < in.size(); i++) {
      m.reset((String)in.get(i));
      if (m.matches()) {
        // A leading "-" makes the step follow parents and ancestors instead of children and
        // descendants.
        _reverse[i] = m.group(1) != null;
        _relations[i] = OntologyRelation.get(m.group(2));
        String count = m.group(3);
        if (count == null) {
          _counts[i] = 1;
        } else if (count.equals("*")) {
          _counts[i] = ALL;
          _includeSelf[i] = true;
        } else if (count.equals("+")) {
          _counts[i] = ALL;
        } else {
          if (count.startsWith("*")) {
            _includeSelf[i] = true;
            // "*3" strips the star, giving depth 3 with the input entity included.
            _counts[i] = Integer.parseInt(count.substring(1));
          } else {
            _counts[i] = Integer.parseInt(count);
          }
          
        }
      } else {
        // An unmatched spec is only logged, and its slot keeps a null relation and count 0, so
        // getNLevels adds nothing for that step.
        Execution.context().log().event(0, INVALID_RELATION, (String)in.get(i));
      }
    }
  }

  public Collection traverse(OntologyEntity startConcept) {
    // The chain starts from the start entity alone, and each step replaces the whole list.
    List results = Collections.singletonList(startConcept);
    for (int i = 0; i < _relations.length; i++) {
      List newResults = new ArrayList();
      OntologyRelation r = _relations[i];
      int count = _counts[i];
      boolean reverse = _reverse[i];
      for (int j = 0; j < results.size(); j++) {
        OntologyEntity e = (OntologyEntity)results.get(j);
        // Unlimited depth delegates to the entity's own ancestor or descendant collection for the
        // relation.
        if (count == ALL) {
          Collection c = reverse ? e.getAncestors(r) : e.getDescendants(r);
          if (c != null) {
            newResults.addAll(c);
          }
        } else if (count == 1) {
          Collection c = reverse ? e.getParents(r) : e.getChildren(r);
          if (c != null) {
            newResults.addAll(c);
          }
        } else {
          // A depth above 1 walks level by level; for example, depth 2 collects children and then
          // grandchildren.
          getNLevels(e, newResults, count, r, reverse);
        }
        if (_includeSelf[i]) {
          // The input entity is appended after its own expansions, once for each input entity.
          newResults.add(e);
        }
      }
      // Duplicates are not removed, so an entity reached through several inputs or paths appears
      // once for each of them.
      results = newResults;
    }
    return results;
  }

  /**
   * Depth-first: each neighbour is added and then recursed into with one fewer level, so levels 0
   * adds nothing and levels 1 adds only direct neighbours.
   */
  private void getNLevels(OntologyEntity top, List results, int levels, OntologyRelation r, boolean reverse) {
    if (levels != 0) {
      Collection c = reverse ? top.getParents(r) : top.getChildren(r);
      if (c == null) {
        return;
      }
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
        OntologyEntity e = (OntologyEntity)iter.next();
        results.add(e);
        getNLevels(e, results, levels-1, r, reverse);
      }
    }
  }

  /**
   * Command-line probe taking a namespace, a concept name and a traversal name; it looks up both
   * and prints the traversal result.
   */
  public static final void main(String[] args) throws Exception {
    String namespace = args[0];
    String ccptName = args[1];
    String traverseName = args[2];
    OntologyService ont = Execution.context().ontology();
    Concept someC = (Concept)ont.getData(namespace).lookup(OntologyEntity.CONCEPT, ccptName);
    Traversal trv = ont.getTraversal(traverseName);
    System.out.println("Traversing " + someC + " with " + traverseName);
    System.out.println("  --> " + trv.traverse(someC));
  }
}
