package com.renrevia.workbench.language.rule.conditions;

import java.util.ArrayList;
import java.util.List;

/**
 * List type for the rules
 */
public class ConditionList extends ArrayList 
{
  /*============================================================*/
  public ConditionList() {}

  /*============================================================*/
  public ConditionList(List lines) {
    super(lines);
  }

  /**
   * Set the lines in the list
   * @param lines is a List
   */
  public void setLines(List lines)
  {
    clear();
    addAll(lines);
  }

  /**
   * Return an english string representing this list
   * @return string of english
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    boolean first = true;

    for (int i=0; i<size(); i++) {
      if (!first) {
        // Lines are joined with " or "; an empty list gives "".
        sb.append(" or ");
      }
      else {
        first = false;
      }
      ConditionLine line = (ConditionLine) get(i);
      String str = line.toString();
      sb.append(str);
    }
    return sb.toString();
  }

  /**
   * Return the lisp string representation of the conditions
   * @return a String
   */
  public String toLispString()
  {
    StringBuffer sb = new StringBuffer();

    int line_count = size();

    // Only two or more lines are wrapped in (or ...); a single line stands alone, and an empty
    // list gives "".
    if (line_count > 1) {
      sb.append("(or ");
    }

    // Line forms are appended with no separator between them.
    for (int i=0; i<line_count; i++) {
      ConditionLine line = (ConditionLine) get(i);
      sb.append(line.toLispString());
    }

    if (line_count > 1) {
      sb.append(")");
    }

    return sb.toString();
  }
}
