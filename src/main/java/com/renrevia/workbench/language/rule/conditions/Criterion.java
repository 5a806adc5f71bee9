package com.renrevia.workbench.language.rule.conditions;

import com.renrevia.dictionary.rules.bizrules.ComparableValue;

/**
 * Rpresentation of the element for which the condition is to be
 * verified.
 * <p>
 * It is important to recognize that the data types for the Criterion
 * are used to provide valid operators based on the Criterion's data
 * type.
 */
public class Criterion 
{
  // Criterion's name - used for display
  private String mName;

  // Data type - collected for criterion operator look up
  private ComparableValue mType;

  // List of operators for criterion - lazy loaded at
  // first getOperators().
  private Operator [] mOperators = null;

  /*============================================================*/
  public Criterion(String pName, ComparableValue pType) {
    mName = pName;
    mType = pType;
  }

  /**
   * @return prose for the criterion
   */
  public String toString() {
    return mName;
  }

  /**
   * @return name of the criterion
   */
  public String getName() {
    return mName;
  }

  /**
   * @return type object for criterion
   */
  public ComparableValue getType() {
    return mType;
  }

  /**
   * Is this criterion equal to the one passed in
   * @return true if yes
   */
  public boolean equals(Object pObject)
  {
    // Matches by name only. A non-Criterion or null argument is not equal.
    // hashCode is not overridden.
    if (!(pObject instanceof Criterion)) {
      return false;
    }
    Criterion criterion = (Criterion) pObject;
    return mName.equals(criterion.getName());
  }

  /**
   * Get the operators for the criterion - this method specifically
   * uses the underlying type to fetch the complete set of valid
   * operators for the criterion.
   * @return an array of operators
   */
  public Operator[] getOperators()
  {
    // Lazy load the operators on the first call for them from an
    // external object.
    if (mOperators == null) {
      String [] operators = mType.getValidOperators();
      String [] operator_translations = mType.getValidOperatorTranslations();
      // The translations array must be at least as long as the symbols array, and symbols and
      // translations are paired by index.
      mOperators = new Operator[operators.length];

      for (int i=0; i<operators.length; i++) {
        String operator_symbol = operators[i];
        String operator_text = operator_translations[i];
        mOperators[i] = new Operator(operator_symbol, operator_text);
      }
    }

    // The same cached array is returned on every call, so changes made by callers persist.
    return mOperators;
  }
}
