/*
 * Finds where a noun-phrase followup entity's concept appears in another sentence. Each SYNSET
 * annotation there is scored by Kit.shareAncestor against the entity's concept, and one annotation
 * is kept per depth. The lowest depth from 0 to Kit.maxAncestorSearchDepth wins. The winning span
 * widens to its bracket phrase when the entity's start differs from its annotation's first token.
 */
package com.renrevia.analysis.followup;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import gnu.trove.TIntObjectHashMap;

import java.util.Collection;
import java.util.Iterator;

class NPPositionFinder implements PositionFinder {
  static {
    String versionid = new String("$Id: NPPositionFinder.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  /**
   * Return true if the bracket NP for this entity should be used,
   * and false if the noun annotation is sufficient.
   */
  private boolean useFullNP(FollowupEntity entity, Sentence sentence) {
    // This is true when the entity's start is not its noun's first token, for example start 3 with
    // the noun at token 5.
    return entity.start != entity.annotation.tokens[0];
  }

  public int[] findPosition(FollowupEntity entity, Sentence sentence) {
    TIntObjectHashMap results = new TIntObjectHashMap();
    try {
      Collection c = sentence.get(sentence.type("SYNSET"));
      if(c != null) {
        Iterator i = c.iterator();
        while(i.hasNext()) {
          Annotation annotation = (Annotation)i.next();
          OntologyEntity concept = (OntologyEntity)annotation.value;
          OntologyEntity followup_concept = (OntologyEntity)entity.annotation.value;
          int ancestorDepth = Kit.shareAncestor(concept, followup_concept);
          // A result of -1 means no shared ancestor. A later annotation at the same depth
          // overwrites an earlier one.
          if(ancestorDepth != -1)
            results.put(ancestorDepth,annotation);
        }
      }
    } catch(SentenceException E) {
      // Ignore
      return null;
    } catch(OntologyException E) {
      // Ignore
      return null;
    }

    // Depths are tried from 0 upward, so results at depths 2 and 1 return the depth-1 span.
    for(int i = 0; i <= Kit.maxAncestorSearchDepth; i++) {
      if(results.containsKey(i)) {
        Annotation a = (Annotation)results.get(i);
        int start = a.tokens[0];
        int end = a.tokens[a.tokens.length - 1];
        if(useFullNP(entity, sentence)) {
          try {
            // The first BRACKET at the concept's first token supplies the wider span. With no
            // bracket, or on a lookup error, the concept's own span stands.
            Collection c = sentence.get(sentence.type("BRACKET"),start);
            if(c != null && c.size() > 0) {
              Annotation np = (Annotation)c.iterator().next();
              start = np.tokens[0];
              end = np.tokens[np.tokens.length - 1];
            }
          } catch(SentenceException SE) {}
        }
        return new int[]{start, end};
      }
    }
    return null;
  }
}
