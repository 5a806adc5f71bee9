/*
 * Merges a followup question into the previous one and returns the new question text. Entities are
 * taken from the followup sentence by the static rule list. Each rule's evaluator records tokens
 * to remove and phrases to insert against the old sentence, and a final walk rebuilds the text.
 * The role ("and", "or", "replace") decides whether entities add to or replace old content and
 * which conjunction joins inserted phrases. The result is null when no entity produced an edit.
 */
package com.renrevia.analysis.followup;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Followup implements ILogConstants {

  static {
    new String("$Id: Followup.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
  } 

  /**
   * Rule order matters: the sort in getEntities is stable, so equal-length entities keep this
   * order when overlaps are pruned.
   */
  private static List entityRules = new ArrayList();
  
  static {

    // searchable fields
    entityRules.add(new LabelEntityRule("sqlfield", "LABEL", 
                                   new BasicEntityEvaluator(new LabelPositionFinder(new String[] {"sqlcondition"} )), 
                                   new String[]{"show"} ));

    entityRules.add(new LabelEntityRule("sqlcondition", "LABEL", 
                                   new SQLWhereEvaluator(),
                                    new String[]{"and"}
                                    ));

    // concept nouns

    entityRules.add(new NPEntityRule("SYNSET",
                                   new BasicEntityEvaluator(new NPPositionFinder()),
                                   null));
    // prepositional phrases

    entityRules.add(new PPEntityRule("BRACKET",
                                   new BasicEntityEvaluator(new PPPositionFinder()),
                                   new String[]{}));
  }


  public String evaluate(Sentence la, Sentence oldAnalysis,
                                String role) throws SentenceException {

    return combineAnalyses(oldAnalysis, la, role);
  }

  private String combineAnalyses(Sentence old, Sentence followup,
                                String role) throws SentenceException {

    ArrayList entities = getEntities(followup);
 
    Execution.context().log().event(4, "DEBUG_MESSAGE", 
    								"Followup Entities: " + entities);

    //decide what to do with each entity according to its rule
    BitSet remove = new BitSet();
    TIntObjectHashMap    insert = new TIntObjectHashMap();
    for (int i = 0; i < entities.size(); i++) {
      FollowupEntity entity = (FollowupEntity) entities.get(i);
      EntityRule rule = entity.rule;
      EntityEvaluator evaluator = rule.evaluator;
      String[] addSyntax = rule.addSyntax;
      evaluator.evaluate(remove, insert, old, followup, entity, role, addSyntax);
    }

    // No edits means the followup did not map onto the old question, so null is returned and no
    // restart is made.
    if (remove.isEmpty() && insert.size() == 0) {
      return null;
    }

    // remove conjunctions left over between removed tokens


    for (int i = 1; i < old.size() - 1; i++) {
      if (remove.get(i-1) && remove.get(i+1)
          && ( old.token(i).equals("and") || old.token(i).equals("or"))) {
        remove.set(i);
      }
    }

    String conj;
    if (role.equals("or") || role.equals("and")) {
      conj = role;
    }
    else conj = null;


    //Then follow it up by one last walk along the old Sentence, skipping removed entries and inserting new ones
    StringBuffer newSentence = new StringBuffer();
    // Runs one past the last token so that phrases keyed at old.size(), the end-of-sentence slot,
    // are still written. The result ends with a trailing space.
    for (int i = 0; i <= old.size(); i++) {
      if (!remove.get(i)
          && i < old.size()) {
        newSentence.append(old.token(i)).append(" ");
      }
      if (insert.containsKey(i)) {
        boolean first = true;
        Iterator c = ((Collection) insert.get(i)).iterator();
        while (c.hasNext()) {
          first = false;
          List toAdd = (List) c.next();
          // handle conjunction at the beginning of subphrases, in case:
          // insertion place was moved by removal
          // tokstream present on insert doesnt have conjunction for own reasons
          
          if (conj != null 
              && (!first || !remove.get(i))
               && !((String) toAdd.iterator().next()).equals(conj)) {
            newSentence.append(conj).append(" ");
          }
          Iterator t = toAdd.iterator();

          while (t.hasNext()) {
            newSentence.append((String) t.next()).append(" ");
          }
        }
      }
    }

    return newSentence.toString();
  }


  /**
   * Builds candidates for every rule and matching annotation, together with their token texts,
   * then sorts them longest first. An entity is kept only if its start token is not already
   * covered by a kept one. For example, after 2-5 is kept, a 3-4 candidate is dropped but 1-3
   * stays, because only the start is checked.
   */
  private ArrayList getEntities(Sentence la) throws SentenceException {
    ArrayList entities = new ArrayList();
    Iterator i = entityRules.iterator();
    while (i.hasNext()) {
      EntityRule erule = (EntityRule) i.next();
      Collection c = la.get(la.type(erule.annotation));
      // A sentence without annotations of this type contributes nothing for the rule.
      if (c == null) continue;
      Iterator j = c.iterator();
      while (j.hasNext()) {
        Annotation annotation = (Annotation) j.next();
        int[] range = erule.match(annotation, la);
        if (range == null) continue;
        ArrayList orthog = new ArrayList();
        int start = range[0];
        int end = range[1];
        for (int o = start; o <= end; o++) 
          orthog.add(la.token(o));
        entities.add(new FollowupEntity(erule, la, annotation, orthog, start, end));
      }
    }


    //remove subphrases... basically also weeding out dups ...
    Collections.sort(entities);

    BitSet bs = new BitSet();
    ArrayList newEntities = new ArrayList();
    for (int index = 0; index < entities.size(); index++) {
      FollowupEntity entity = (FollowupEntity) entities.get(index);
      if (bs.get(entity.start)) { //hey there's already one starting here!! ignore!
        continue;
      }
      newEntities.add(entity);
      for (int b = entity.start; b <= entity.end; b++) {
        bs.set(b, true);
      }
    }
    return newEntities;
  }


  private String getRole(Sentence la) throws SentenceException {
    Iterator i = la.get(la.type("LABEL")).iterator();
    while (i.hasNext()) {
      String l = (String) ((Annotation) i.next()).value;
      if (!l.startsWith("followup_role")) continue;
      int point = l.lastIndexOf('_');
      if (point == -1) continue;
      return l.substring(point + 1);
    }
    return null;
  }
}
