/*
 * Static helpers over sentences and the ontology: a noun test, part-of-speech lookup, bracket
 * lookup, and a count of how many ancestor layers separate two ontology entities. Every method is
 * static and synchronized, so all calls share the class lock.
 */
package com.renrevia.analysis.followup;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class Kit {

  static {
    new String("$Id: Kit.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  }
  
  /**
   * Number of parent layers shareAncestor climbs on each side before giving up.
   */
  static int maxAncestorSearchDepth = 3;

  static synchronized boolean isNounAnnotation(Annotation a) {
    if (!(a.value instanceof OntologyEntity)) {
      return false;
    }
    String text = a.value.toString();

    String pos = null;
    try {
      // The value is cast to Concept; an OntologyException leaves the part of speech empty, so the
      // result is false.
      pos = ((Concept) a.value).getPOS();
    }
    catch (OntologyException e) {
      pos = "";
    }

    // Entities whose text contains "whword" are excluded even when tagged as nouns.
    return (pos.equals("noun")
            && text.indexOf("whword") == -1);
  }

  static synchronized String getPOS(Sentence sentence, int i) throws SentenceException {
    Collection c = sentence.get(sentence.type("POS"), i);
    // Returns the first POS annotation's value at token i, or an empty string when there is none.
    if (c == null || c.size() <= 0) {
      return "";
    }
    return (String) ((Annotation) c.iterator().next()).value;
  }



  /**
   * for iterative higherparent retrieval
   */
  private static synchronized Set collectParents(Set s) {
    Set parents = new HashSet();
    Iterator i = s.iterator();
    while (i.hasNext()) {
      Concept e = (Concept) i.next();
      if (e.getTypesOf() != null) {
        parents.addAll(e.getTypesOf());
      }
    }
    return parents;
  }

  private static synchronized boolean hasMatch(Set ancestors, Set entities) {
    Iterator i = entities.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (ancestors.contains(o)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 
   * @return the number of layers it took to find connection; 0 if identical; -1 if no relation found
   */
  static synchronized int shareAncestor(OntologyEntity a,
                                        OntologyEntity b) throws OntologyException {
    Set aAncestors = new HashSet();
    Set bAncestors = new HashSet();

    aAncestors.add(a);
    bAncestors.add(b);

    // Each round climbs one layer on a's side and then on b's, testing the new parents against the
    // other side's set. For example, if b is a direct parent of a, the first round finds b among
    // a's parents and returns 1.
    for (int i = 1; i <= maxAncestorSearchDepth; i++) {
      Set s = collectParents(aAncestors);
      if (hasMatch(bAncestors, s)) return i;
      aAncestors.addAll(s);

      s = collectParents(bAncestors);
      if (hasMatch(aAncestors, s)) return i;
      bAncestors.addAll(s);
    }
    //now let's see, did we simply have the same entity?
    if (a.getName().equals(b.getName())) {
      return 0;
    }
    return -1;
  }

  static synchronized Annotation getObject(Sentence sentence, Annotation a) {
    Collection c = null;
    try {
      // Looks at the token just after a's first token; a SentenceException or no bracket there
      // yields null.
      c = sentence.get(sentence.type("BRACKET"), a.tokens[0] + 1);
    }
    catch (SentenceException SE) {}
    Annotation object = null;
    if (c != null && c.size() > 0) {
      object = (Annotation) c.iterator().next();
    }
    return object;
  }
}
