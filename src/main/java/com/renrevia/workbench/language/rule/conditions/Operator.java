package com.renrevia.workbench.language.rule.conditions;

/**
 * Operator class used to show the inter-relationship between a
 * criterion's value and the external respresentation of the reference
 * value.
 * <p>
 * This object's usage is provided soley for the intent of using the
 * object inside GUI components where a complex object is intended to
 * be displayed in a prosy-dependent fashion and an underlying data
 * structure desired.
 */
public class Operator 
{
  /*============================================================*/
  private String mSymbol;
  private String mText;

  /**
   * Constructor used to create a new Operator object from symbolic
   * and english representative data.
   * @param pSymbol is the engine value for the operator
   * @param pText is the user-friendly name for the operator
   */
  public Operator(String pSymbol, String pText) {
    mSymbol = pSymbol;
    mText = pText;
  }

  /**
   * @return get user-friendly name of the operator
   */
  public String toString() {
    return mText;
  }

  /**
   * @return value for interfacing with language engine
   */
  public String getSymbol() {
    return mSymbol;
  }

  /**
   * Object comparator used to verify equality between two objects.
   * @return true if pObject represents the same value as this object
   */
  public boolean equals(Object pObject) 
  {
    if (pObject == null) {
      return false;
    }

    // A non-Operator argument throws ClassCastException. Both the symbol and the display text must
    // match for two operators to be equal.
    Operator operator = (Operator) pObject;
    return (mSymbol.equals(operator.getSymbol()) && 
            mText.equals(operator.toString()));
  }
}
