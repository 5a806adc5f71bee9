package com.renrevia.content.javahttp;

import com.renrevia.util.xml.Node;

/**
 * Maps the incremental method choices between their int and String values
 * and their XML representation.
 */

public class IncrementalMethodHelper{
	static {
        new String ("$Id: IncrementalMethodHelper.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }

	public static final String NAME = "incrementalMethod";

	public static final String ATTRI_KEY = "keyref";

	public static final String ATTRI_VALUE = "choices.http-incremental-methods";
	
	public static final String DATA_TAG_NAME = "http-incremental-methods";
	
	public static final int INCREMENTAL_LAST_MODIFIED_METHOD = 1;
	
	public static final int INCREMENTAL_CHECKSUM_ONLY_METHOD = 2;
	
	/**
	 * Name of the Last Modified Date increment method
	 */
	public static final String Last_Modified_Date = "Last Modified Date";
	
	/**
	 * Name of the Checksum increment method
	 */
	public static final String Checksum_Only = "Checksum Only";
	
	/**
	 * All choices (Incremental method), indexed by int value - 1
	 */
	public static final String [] VALUES = new String [] { Last_Modified_Date, Checksum_Only };
	
	/**
	 * Returns an int value of incremental method that is bound in IBT
	 * Incremental_Last_Modified_Method = 1, CheckSum_Only = 2
	 * @param incrementalMethod String name for incremental method
	 * @return Returns an int value for the String name, 
	 * if the String passed in does not match a predefined name, defaults to 1
	 */
	public static final int getIncrementalMethodIntValue(String incrementalMethod) {
		// Throws NullPointerException on a null name; any unknown name falls through to the
		// last-modified method.
		if(incrementalMethod.equalsIgnoreCase(Last_Modified_Date)){
			return INCREMENTAL_LAST_MODIFIED_METHOD;
		}else if(incrementalMethod.equalsIgnoreCase(Checksum_Only)){
			return INCREMENTAL_CHECKSUM_ONLY_METHOD;
		}else{ //Default case
			return INCREMENTAL_LAST_MODIFIED_METHOD;
		}
	}
	
	/**
	 * Returns a String value of incremental method that is bound in IBT
	 * 1 = "Last Modified Date", 2 = "Checksum Only"
	 * @param incrementalMethodInt int that represents the various values for the incremental method 
	 * @return Returns a String value for the int passed in
	 */
	public static final String getIncrementalMethodStrValue(int incrementalMethodInt) {
		// Only 1 and 2 are valid: 1 maps to VALUES[0], 2 to VALUES[1], and any other value throws
		// ArrayIndexOutOfBoundsException.
		return VALUES[incrementalMethodInt - 1];
	}
	
	/**
	 * Returns the XML representation of the data bound value (from IBT) for Incremental Method according to the int value passed in
	 * @param methodIntVal integer value determining which incremental Method to use
	 * @return Node containing the XML representation of the chosen incremental Method
	 */
	public static Node toXMLNode(int methodIntVal) {
		return (toXMLNode(getIncrementalMethodStrValue(methodIntVal)));
	}

	/**
	 * Returns the XML representation of the data bound value (from IBT) for Incremental Method according to the String value passed in
	 * @param methodStrVal String value determining which incremental Method to use
	 * @return Node containing the XML representation of the chosen incremental Method
	 */
	public static Node toXMLNode(String methodStrVal) {
		Node methodNode = new Node(NAME);
		// For example, "Checksum Only" gives the keyref "choices.http-incremental-methods[Checksum
		// Only]".
		methodNode.putAttribute(ATTRI_KEY, ATTRI_VALUE + "[" + methodStrVal + "]");
		return (methodNode);
	}
}
