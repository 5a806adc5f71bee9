/*
 * Locates, in another sentence, the phrase that best matches a PP followup entity. The noun
 * concept in the entity's own PP object is found first. Each BRACKET annotation in the target that
 * the entity's rule accepts then has its object's noun concept compared with it by
 * Kit.shareAncestor. The accepted range with the smallest depth from 1 to
 * Kit.maxAncestorSearchDepth is returned.
 */
package com.renrevia.analysis.followup;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import gnu.trove.TIntObjectHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

class PPPositionFinder implements PositionFinder {
  static {
    String versionid = new String("$Id: PPPositionFinder.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  /**
   * Gathers the SYNSET annotations on every token of the object span into a set, which drops
   * duplicates. It returns the first noun annotation that the set's iteration yields. A lookup
   * error stops the gathering, but the synsets already gathered are still searched.
   */
  private Annotation getNounConcept(Sentence sentence, Annotation object) {
    if(object == null)
      return null;
    HashSet synsets = new HashSet();
    try {
      for(int i = object.tokens[0]; i <= object.tokens[object.tokens.length - 1]; i++) {
        Collection c = sentence.get(sentence.type("SYNSET"),i);
        if(c != null)
          synsets.addAll(c);
      }
    } catch(SentenceException SE) {}
    if(synsets != null) {
      Iterator i = synsets.iterator();
      while(i.hasNext()) {
        Annotation a = (Annotation)i.next();
        if(Kit.isNounAnnotation(a))
          return a;
      }
    }
    return null;
  }

  public int[] findPosition(FollowupEntity entity, Sentence sentence) {
    // The object is taken from the entity's own sentence, not the target. Without a noun concept
    // there is nothing to compare, so the result is null.
    Annotation followupPPObject = Kit.getObject(entity.sentence, entity.annotation);
    Annotation followupNoun = getNounConcept(entity.sentence,followupPPObject);
    if(followupNoun == null)
      return null;
    TIntObjectHashMap results = new TIntObjectHashMap();

    try {
      Collection c = sentence.get(sentence.type("BRACKET"));
      if(c == null)
        return null;
      Iterator i = c.iterator();
      while(i.hasNext()) {
        Annotation a = (Annotation)i.next();
        // The entity's rule decides which brackets count and supplies the range that gets
        // returned.
        int[] range = entity.rule.match(a,sentence);
        if(range != null) {
          Annotation noun = getNounConcept(sentence, Kit.getObject(sentence,a));
          if(noun != null) {
            int depth = Kit.shareAncestor((OntologyEntity)followupNoun.value, (OntologyEntity)noun.value);
            // A match at the same depth overwrites an earlier one, so the last bracket seen at
            // that depth is kept.
            if(depth != -1)
              results.put(depth,range);
          }
        }
      }
    } catch(SentenceException E) {
      // Nothing
    } catch(OntologyException E) {
      // Nothing
    }

    // The first filled depth wins. An exception above leaves whatever had been collected before
    // it.
    for(int i = 1; i <= Kit.maxAncestorSearchDepth; i++)
      if(results.containsKey(i))
        return (int[])results.get(i);
    return null;
  }
}
