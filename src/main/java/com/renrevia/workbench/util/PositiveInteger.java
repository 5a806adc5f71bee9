package com.renrevia.workbench.util;

/**
 * This is the same as the Integer class except that the constructor will
 * raise an exception if the value is negative.
 *
 * @see Integer
 */
public class PositiveInteger {
  private Integer mInteger;
  
  /**
   * Constructor to create and validate the Integer.
   */
  public PositiveInteger(String pTextValue)
  throws NumberFormatException {
    // Null or non-numeric text raises NumberFormatException from the Integer parse, so only values
    // 0 and up are ever stored.
    mInteger = new Integer( pTextValue );
    if( mInteger.intValue() < 0 ) {
      throw new NumberFormatException( "A negative value is not allowed." );
    }    
  } // end constructor
  
  public int intValue() {
    return mInteger;
  } // end intValue
  
  /**
   * The argument must be an Integer, not another PositiveInteger, or the cast throws
   * ClassCastException.
   */
  public int compareTo(Object pObject) {
    return mInteger.compareTo( (Integer)pObject );
  } // end compareTo
  
  public boolean equals(Object pObject) {
    // True when compared against an Integer or a PositiveInteger of the same value, since the
    // wrapped Integer decides equality.
    if( pObject instanceof PositiveInteger ) {
      return mInteger.equals( ((PositiveInteger)pObject).mInteger );
    }
    return mInteger.equals( pObject );
  } // end equals

  public int hashCode() {
    return mInteger.hashCode();
  } // end hashCode
    
  public String toString() {
    return mInteger.toString();
  } // end toString
  
}
