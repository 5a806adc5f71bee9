package com.renrevia.workbench.language.rule.conditions;

import com.renrevia.dictionary.rules.bizrules.ComparableValue;
import com.renrevia.dictionary.rules.bizrules.DateValue;
import com.renrevia.dictionary.rules.bizrules.NumericValue;
import com.renrevia.workbench.util.StringKit;

import java.text.Format;
import java.util.Date;

/**
 * Object representing a conditional line as criterion, operator and value.
 */
public class ConditionLine  
{
  // Criterion for this condition line (by ref.)
  protected Criterion mCriterion;

  // Operator for this condition line
  protected Operator mOperator;

  // Value for this condition line
  protected Object mValue = null;

  /*============================================================*/
  public ConditionLine(Criterion pCriterion, Operator pOperator, Object pValue)
  {
    mCriterion = pCriterion;
    mOperator = pOperator;
    mValue = pValue;
  }

  /**
   * Get the line display string
   * @return loveable prose describing this object
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append(mCriterion);
    sb.append(" ");
    sb.append(mOperator);
    sb.append(" ");
    sb.append(getValueString());

    return sb.toString();
  }

  /**
   * Is the condition line completely specified
   * @return true if yes
   */
  public boolean isComplete() 
  {
    // A null value, or an empty string, counts as incomplete; any other object counts as complete.
    if (mValue == null) {
      return false;
    }

    if (mValue instanceof String) {
      String str_value = (String) mValue;
      if (str_value.equals("")) {
        return false;
      }
    }

    return true;
  }

  /**
   * @return get the criterion for the line
   */
  public Criterion getCriterion() {
    return mCriterion;
  }

  /**
   * @return get the operator for the line
   */
  public Operator getOperator() {
    return mOperator;
  }

  /**
   * @return get the value for the line
   */
  public Object getValue() {
    return mValue;
  }

  /**
   * Return the lisp string representation of the query
   * @return a String
   */
  public String toLispString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("(");
    // Produces "(symbol name value)"; for example, a string value gives (sym name "abc").
    sb.append(getOperator().getSymbol());
    sb.append(" ");
    sb.append(getCriterion().getName());
    sb.append(" ");

    String value_string = null;

    ComparableValue type_type = mCriterion.getType();
    Format format = type_type.getFormat();

    // For date types, an empty prefix leaves the value bare; otherwise it becomes "prefix:value".
    if ((Object) type_type instanceof DateValue) {
      if (mValue instanceof Date) {
        value_string = format.format(mValue);
      }
      else
      if (mValue instanceof String) {
        value_string = (String) mValue;
      }
      else {
        value_string = "Unknown";
      }

      String prefix = type_type.getPrefix();
      if (!prefix.equals("")) {
        value_string = prefix + ":" + value_string;
      }
    }
    else
    if ((Object) type_type instanceof NumericValue) {
      // Commas are removed after formatting, so 1234567 becomes 1234567 and not 1,234,567.
      value_string = format.format(mValue);
      value_string = StringKit.replaceChars(value_string, ",", "");
    }
    else {
      // Non-date, non-numeric values are quoted; a null value becomes "null" within the quotes.
      value_string = "\"" + mValue + "\"";
    }

    sb.append(value_string);

    sb.append(")");

    return sb.toString();
  }

  /**
   * Return the string representation of the values
   * @return the value string
   */
  public String getValueString()
  {
    // Dates use the type's format when it has one; everything else, including null, uses string
    // concatenation.
    if (mValue instanceof Date) {
      Format format = mCriterion.getType().getFormat();
      if (format != null) {
        return format.format(mValue);
      }
    }

    return "" + mValue;
  }
}
