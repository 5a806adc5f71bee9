/*
 * Applies a followup's SQL WHERE condition to the last-action sentence, field by field. It parses
 * the condition whose search component spans exactly the followup entity. It then maps each field
 * in the last action's conditions to where those conditions sit. The followup is inserted beside
 * the first condition on the same field, and for replace or a conflicting "and", all of those
 * conditions are marked for removal.
 */
package com.renrevia.analysis.followup;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.util.GroupMap;
import com.renrevia.util.sql.parser.SQL;
import com.renrevia.util.sql.parser.SQLAtomicCondition;
import com.renrevia.util.sql.parser.SQLCompoundCondition;
import com.renrevia.util.sql.parser.SQLCondition;
import com.renrevia.util.sql.parser.SQLField;

import gnu.trove.TIntObjectHashMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

public class SQLWhereEvaluator extends SQLEntityEvaluator {
  static {
    String versionid = new String("$Id: SQLWhereEvaluator.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
  }

  /**
   * Pairs an atomic condition with the token span of the search component it came from, so inserts
   * and removals target that span.
   */
  class ConditionLocation {
      int[] position;
      SQLCondition cond;

      ConditionLocation(int s, int e, SQLCondition c) {
	  position = new int[]{s,e};
	  cond = c;
      }

      public String toString() {
	  return cond + ":" + position[0] + "-" + position[1];
      }
  }

  /**
   * Only components of type sql and subtype condition are treated as WHERE conditions; the rest
   * are skipped in both sentences.
   */
  private boolean isSQLWhereType(SearchComponent sc) {
    boolean isWhere = sc.getType().equals(SearchComponent.Type.decode("sql")) &&
    sc.getSubType().equals(SearchComponent.SubType.decode("condition"));

    return isWhere;
  }

  public void evaluate(BitSet remove, TIntObjectHashMap insert, Sentence la, Sentence followup, FollowupEntity entity, String role, String[] addSyntax) {
    SQLCondition condition = null;
    try {
	Iterator i = followup.get(followup.type("SEARCHCOMPONENT")).iterator();
	while(i.hasNext()) {
	    SearchComponent sc = (SearchComponent)((Annotation)i.next()).value;
	    // A component belongs to this entity only on an exact start and end match. If several
	    // match, the last one parsed wins, and a failed parse keeps the previous value.
	    if(sc.getStartPosition() == entity.start &&
	       sc.getEndPosition() == entity.end &&
	       isSQLWhereType(sc)) {

		try {
		  // Only entry 0 of the component is parsed.
		  condition = SQL.parseCondition(sc.getEntry(0));
                } catch(Exception E) {
		  E.printStackTrace();
                }
            }
        }

	// Map fields from the last action sentence to conditions containing them.

	GroupMap field2conditions = new GroupMap();
	// Every WHERE component of the last action adds to the map, and a later get returns a
	// collection of locations for a field.
	Iterator i1 = la.get(la.type("SEARCHCOMPONENT")).iterator();
	while(i1.hasNext()) {
	    SearchComponent sc = (SearchComponent)((Annotation)i1.next()).value;
            if(isSQLWhereType(sc)) {
              SQLCondition cond = null;
              try {
                cond = SQL.parseCondition(sc.getEntry(0));
              } catch(Exception E) {
                E.printStackTrace();
              }
              // A condition that fails to parse adds no fields.
              if(cond != null)
                addFieldConditions(field2conditions, cond, sc);
            }
        }

	// This runs even when no followup condition was found, and evaluateCondition then returns at
	// once.
	evaluateCondition(condition,field2conditions,remove,insert,la,entity,role,addSyntax);
    } catch(SentenceException E) {
        // A lookup error in either sentence stops the whole evaluation after printing the error.
        E.printStackTrace();
    }
  }

  // Add all the SQLFields in SQLConditions in cond to the group map

  private void addFieldConditions(GroupMap field2conditions, SQLCondition cond, SearchComponent sc) {
      // An atomic condition is stored under each side that is a field, so a field compared with a
      // field is stored under both names. A compound condition is walked recursively over every
      // child.
      if(cond instanceof SQLAtomicCondition) {
	  ConditionLocation condLoc = new ConditionLocation(sc.getStartPosition(),sc.getEndPosition(),cond);
	  SQLAtomicCondition atom = (SQLAtomicCondition)cond;
	  if(atom.get_lhs() instanceof SQLField)
	      field2conditions.put(atom.get_lhs().toString(),condLoc);
	  if(atom.get_rhs() instanceof SQLField)
	      field2conditions.put(atom.get_rhs().toString(),condLoc);
      } else {
	  SQLCompoundCondition compCond = (SQLCompoundCondition)cond;
	  for(int i = 0; i < compCond.size(); i++)
	      addFieldConditions(field2conditions,compCond.getCondition(i),sc);
      }
  }

  private void evaluateCondition(SQLCondition condition,
                                 GroupMap field2conditions,
                                 BitSet remove, TIntObjectHashMap insert,
                                 Sentence la, FollowupEntity entity,
                                 String role, String[] addSyntax) {

    // No condition non-term found
    if (condition == null)
      return;

    if(condition instanceof SQLAtomicCondition) {
	SQLAtomicCondition atom = (SQLAtomicCondition)condition;
	SQLField field = null;
	if(atom.get_lhs() instanceof SQLField)
	    field = (SQLField)atom.get_lhs();
	else if (atom.get_rhs() instanceof SQLField)
            field = (SQLField)atom.get_rhs();
	// The lhs is used when it is a field, otherwise the rhs.
	Collection c = (Collection)field2conditions.get(field.toString());
	boolean conflict = false;

	// compute conflict
	if(role.equals("and")) {
	    Iterator i = c.iterator();
	    while(i.hasNext()) {
		ConditionLocation condLoc = (ConditionLocation)i.next();
		if(!atom.consistent((SQLAtomicCondition)condLoc.cond)) {
		    conflict = true;
		    break;
                }
            }
        }

	// The followup is inserted after the first stored location's span. With no condition on the
	// field, insert(null, ...) appends at the sentence end, but only when addSyntax is given.
	if(c.size() > 0) {
	    ConditionLocation condLoc = (ConditionLocation)c.iterator().next();
	    insert(condLoc.position,insert,la,entity,addSyntax);
	    // Under replace or a conflict, every location on that field is removed, not just the
	    // first.
	    if(conflict || role.equals("replace")) {
		Iterator i = c.iterator();
		while(i.hasNext()) {
		    condLoc = (ConditionLocation)i.next();
		    remove(condLoc.position,remove,la,entity,addSyntax);
                }
            }
        } else
            insert(null,insert,la,entity,addSyntax);
    } else {
	// Only the first child of a compound condition is evaluated, recursing until an atomic one is
	// reached.
	SQLCompoundCondition compCond = (SQLCompoundCondition)condition;
	evaluateCondition(compCond.getCondition(0),field2conditions,remove,insert,la,entity,role, addSyntax);
    }
  }
}
