package com.renrevia.analytics.util;

import java.io.UnsupportedEncodingException;

/**
 * This class contains some utitily methods to check the bytes length of a String
 * instead of its number of chars. Useful during insertion into RDBMS columns that
 * are in bytes.
 * 
 */
public class StringLengthChecker {


  /**
   * Cuts a string to at most colLength UTF-8 bytes; null or empty input is returned unchanged, and
   * on an encoding failure the original string comes back.
   */
  public static String truncateString(String param, int colLength) {
	
    String newStr = null;
    int origCharLength = -1;
    int transBytesLength = -1;
		
	if (param != null && param.length() > 0) {
		
		newStr = param;
		origCharLength = param.length();
		
		try {
			byte [] stringToBytes = param.getBytes("UTF-8");
			transBytesLength = stringToBytes.length;

			// Equal byte and char counts mean every char is one byte, so the cut cannot split a
			// character.
			if (transBytesLength == origCharLength) {
				if (transBytesLength > colLength)
					newStr = new String(stringToBytes, 0, colLength, "UTF-8");
			} else {
				// With multi-byte chars, the byte cut can end inside a character, which decodes as
				// a replacement char; dropping one char removes it, at the cost of sometimes
				// dropping a whole valid char.
				if (transBytesLength > colLength) {
					newStr = new String(stringToBytes, 0, colLength, "UTF-8");
					// drop the last char, which may be a partially cut multi-byte char
					newStr = newStr.substring(0, newStr.length()-1);
				}
			}			
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		
	} else {
		newStr = param;
	}
			
	return newStr;
  }

}
