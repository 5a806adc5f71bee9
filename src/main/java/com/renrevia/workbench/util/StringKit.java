package com.renrevia.workbench.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The StringKit contains a collection of general purpose static methods for
 * performing various String manipulations.
 */

public class StringKit {

  /** 
   * Hex value for left double quote (UTF-16), which is used by Word/Office
   */
  static final int sLeftQuoteHash = 0x201C;
  
  /** 
   * Hex value for right double quote (UTF-16), which is used by Word/Office
   */
  static final int sRightQuoteHash = 0x201D;
  
  /**
   * Returns true if the given character is not to be used in the XML
   * specification, and false if it is OK.
   */
  public static boolean isInvalidXMLChar( char c ) {
    // Tab, LF, CR and chars 0x20..0xFFFD pass (surrogate halves are kept so supplementary
    // chars survive); other control chars, 0xFFFE and 0xFFFF count as invalid.
    if( c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD ) ) {
      return false;
    }
    return true;
  }
       
 /**
  * Returns a string representation of a string with characters classified as 
  * invalid in the XML spec replaced with blank spaces. Null may be used to
  * represent an empty string.
  */
  public static String stripInvalidXMLChars( String s ) {
    if( s == null ) {
      return null;
    }
    StringBuffer sb = new StringBuffer( s );    
    for( int i=0;i<sb.length();i++ ) {
      char c = sb.charAt( i );
      if( isInvalidXMLChar( c ) ) {
        sb.setCharAt( i, (char)0x20 );
      }
    }
    return sb.toString();
  }
    
  /**
   * Returns a String that has all of the whitespace characters represented
   * by their marker values.  It makes debugging strings that contain those
   * characters easier.
   */
  public static String showWhiteSpace( String pText ){
    // Throws NullPointerException on null input. "a b\n" gives "a(s)b(n)".
    StringBuffer sb = new StringBuffer();
    for(int i=0;i<pText.length();i++){
      char character = pText.charAt(i);
      if( character == '\n' ){
        sb.append( "(n)" );
      } else if( character == '\r' ){
        sb.append( "(r)" );
      } else if( character == '\t' ){
        sb.append( "(t)" );
      } else if( character == ' ' ){
        sb.append( "(s)" );
      } else {
        sb.append( character );
      }
    } // end for-loop
    return sb.toString();
  }
    
  /**
   * Returns a substring with specified characters replaced. This method is
   * basically the same as java.lang.String.replace(), but this method takes
   * string arguments whereas replace() takes <code>char</code> arguments.
   * @param pText The text to search for characters; null yields an empty string.
   * @param pOldChars The characters to be replaced.
   * @param pNewChars The characters to replace characters found.
   */
  public static String replaceChars( String pText, String pOldChars,
                                     String pNewChars ) {
    if( pText == null ) {
      return "";
    }
    // If pOldChars is empty, indexOf matches at every position and the loop never advances past
    // it.
    if( pText.indexOf( pOldChars ) != -1 ){
      StringBuffer sb = new StringBuffer( pText );
      int start_ix = 0;
      int end_ix = 0;
      do {
        // The search resumes after the inserted text, so replacement text that contains pOldChars
        // is not replaced again; "'" to "\\'" turns "a'b" into "a\\'b" only once.
        start_ix = pText.indexOf( pOldChars, start_ix );
        end_ix = start_ix + pOldChars.length();
        sb.replace( start_ix, end_ix, pNewChars );
        start_ix += pNewChars.length();
        pText = sb.toString();
      } while( pText.indexOf( pOldChars, start_ix ) != -1 );
    }
    // Note: we use the parameter, pText, here because it will contain
    // the replaced text.
    return pText;
  } // end replaceChars-method
    
  /**
   * Return a string with special microsoft double quotes replaced by regular double quotes.
   * This method returns a string with left and right double quotes
   * replaced by plain old double quotes.  Often strings created in 
   * Microsoft products, like Word, have the fancy double quotes.
   */
  public static String replaceMSDoubleQuotes(String pText) {
    if( pText == null ) {
      return "";
    }
    int length = pText.length();
    StringBuffer sb = new StringBuffer( pText );
	Character c = null; 
	int cHashCode = 0;
	for( int i=0; i < length; i++ ) {
		// A Character's hashCode equals its char value, so this compares code points with 0x201C
		// and 0x201D.
		c = new Character(pText.charAt(i));
        cHashCode = c.hashCode();
		if( (cHashCode == sLeftQuoteHash)  ||
		    (cHashCode == sRightQuoteHash) ) {
            sb.setCharAt(i,'\"');
		} 
	}
    pText = sb.toString();
    return pText;
  }
// end replaceMSQuotes method
  
  /**
   * Return a string with quotes escaped by a back slash for writing
   * SQL.  This method escapes all quotes with backslash.
   */
  public static String escapeQuotes( String pText ) {
    // Null input gives "" because replaceChars maps null to "".
    pText = replaceChars( pText, "\\", "\\\\" );
    pText = replaceChars( pText, "'", "\\'" );
    return pText;
  }
  // end escapeQuotes method
  
  /**
   * Return a string where character that are recognized as SQL wildcards 
   * are escaped by a backslash character.  This method assumes that we
   * will be using the backwhack character concatenated with the SQL
   * wildcard as the ESCAPE sequence in our SQL statement.
   * For example an incoming string "my_file We've 100% seen this"
   * would return "my\_file We've 100\% seen this"
   */
  public static String escapeSQLWildcards( String pText ) {
    // % is escaped before _, and neither replacement adds a char the other step looks for, so the
    // order gives the same result either way.
    pText = replaceChars( pText, "%", "\\%" );
    pText = replaceChars( pText, "_", "\\_" );
    return pText;
  }

  /**
   * Returns a string representation of the plural form of the given string.
   * 
   * Examples:
   * plural("baby")  -- "babies"
   * plural("cat")  -- "cats"
   * plural("Toronto")  -- "Torontos" 
   */
  public static String plural(String word) {

    if( word == null ) {
      return null;
    }

    // plural in "ies"
    if( word.endsWith("y")    &&
        !word.endsWith("ay")  &&
        !word.endsWith("ey")  &&
        !word.endsWith("oy")  &&
        !word.endsWith("uy") ) {
      // Only a consonant followed by y takes "ies"; a word ending in "iy" is caught here as well.
      return word.substring(0,word.length()-1) + "ies";
    }//end if

    // plural in "s"
    if( word.endsWith("s")   ) {
      // Covers only a trailing "s": "bus" becomes "buses", but "box" becomes "boxs".
      return word+"es";
    }//end if

    return word+"s";
  }//end plural


  
	/**
	 * Determine if specified char is a whitespace character. 
	 */
	public static boolean isWhitespace( char c ) {
          return (c==' ' || c=='\n' || c=='\r' || c=='\t');
	}

    /** Splits an ArrayList of Strings delimited by carriage returns */
    public static ArrayList splitByCR(String pText) {
        ArrayList row_items = new ArrayList();
        if (pText == null || pText.equals(""))
            return row_items;
        BufferedReader br = new BufferedReader(new StringReader(pText));
        String row;
        try {
            // readLine splits on \n, \r or \r\n, so all three line endings work. A StringReader
            // does not raise IOException in practice, so the empty catch only satisfies the
            // checked exception.
            while ((row = br.readLine()) != null) {
                row = row.trim();

                // add row_item if it's not empty
                if (!row.equals("")) {
                    row_items.add(row);
                }
            }
        } catch (IOException ioe) {
        }

        // Return
        return row_items;
    }

    /** Sorts a List of Strings ignoring case */
    public static void sortIgnoringCase(List pList) {
        if (pList != null) {
            Collections.sort(pList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    // Elements are compared through toString, so a null element throws
                    // NullPointerException.
                    String s1 = o1.toString();
                    String s2 = o2.toString();
                    return s1.compareToIgnoreCase(s2);
                }

                // Returning true from equals has no effect on Collections.sort, which only calls
                // compare.
                public boolean equals(Object o) {
                    return true;
                }
            });
        }
    }

    /** Splits a List of Strings delimited by commas */
    public static List splitStringsByComma(String s) {

        ArrayList strings = new ArrayList();

        // Return empty list if string is null or empty
        if (s == null || s.equals(""))
            return strings;

        // Remove blank spaces
        s = StringKit.replaceChars(s, " ", "");

        // The loop's start++ steps over the comma at posComma. Empty pieces are kept, so "a,,b"
        // gives [a, , b], and a trailing comma gives no empty last item.
        for (int start = 0; start < s.length(); start++) {
            int posComma = s.indexOf(",", start);

            if (posComma == -1)
                posComma = s.length();

            String chunk = s.substring(start, posComma);
            strings.add(chunk);
            start = posComma;
        }

        return strings;
    }

    /** Splits a Set of Integers delimited by carriage returns */
    public static HashSet splitIntegersByCR(String pText) {
        HashSet row_items = new HashSet();
        BufferedReader br = new BufferedReader(new StringReader(pText));
        String row;
        try {
            while ((row = br.readLine()) != null) {
                row = row.trim();

                // add row_item if it's not empty
                if (!row.equals("")) {
                    // A non-numeric line throws NumberFormatException, and null text throws
                    // NullPointerException; duplicates collapse into the set.
                    Integer integer = new Integer(Integer.parseInt(row));
                    row_items.add(integer);
                }
            }
        } catch (IOException ioe) {
        }

        // Return
        return row_items;
    }

    /** Joins a Collection of elements delimited by carriage returns */
    public static String joinByCR(Collection coll) {
        StringBuffer text = new StringBuffer();
        if (coll == null || coll.size() == 0)
            return "";
        Iterator i = coll.iterator();
        while (i.hasNext()) {
            text.append(i.next());
            if (i.hasNext())
                text.append("\n");
        }
        return text.toString();
    }

    /**
     * Shortens a string to a specified length, breaking at a word boundary.
     * If the string is already shorter than specified length, the original string is returned.
     * If there is no word break, then the initial word is returned.
     */
    public static String shortenAtWordBreak(String text, int max_length) {
        // Text with no space is returned whole, even if it is longer than max_length.
        if (text.indexOf(" ") == -1) {
            // don't split a single word
            return text;
        }
        if (text.length() <= max_length) {
            // already short enough
            return text;
        }
        String new_str = text;
        // Keeps room for the "..." suffix; max_length below 3 throws
        // StringIndexOutOfBoundsException. With max_length 10, "hello big world" cuts to "hello b"
        // and returns "hello...".
        new_str = text.substring(0, max_length - 3);
        int last_space_pos = new_str.lastIndexOf(" ");
        if (last_space_pos == -1) { // no spaces: return the whole first word
            return text.substring(0, text.indexOf(" "));
        }
        return new_str.substring(0, last_space_pos) + "...";
    }

    /** Returns a string made up of the elements in an ArrayList, separated by sep */
    public static String makeList(ArrayList l, String sep) {
        // Null list throws NullPointerException; a single element is returned without sep.
        if (l.size() == 0)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append(l.get(0));
        for (int i = 1; i < l.size(); i++) {
            sb.append(sep).append(l.get(i));
        }
        return sb.toString();
    }
    
    /**
     * This method checks if the passed String has only alphanumeric characters,
     * underscores and spaces in it. A null String counts as alphanumeric.
     */
    public static boolean isStringAlphanumeric(String pString){
    	boolean isAlphanumeric = true;
    	if(pString != null){
	    	int length = pString.length();
	    	char c;
	    	for(int i =0 ; i< length; i++){
	    		c = pString.charAt(i);
	    		// Only ASCII letters and digits count, so accented letters make the result false.
	    		if(!(c >= 'a' && c <= 'z'
	    				|| c >= 'A' && c <= 'Z'
	    				|| c >= '0' && c <= '9'
	    				|| c == '_'
	    				|| c == ' ')){
	    		
	    			isAlphanumeric = false;
	    			break;
	    		}
	    		
	    	}
    	}// end if-block   	
    	return isAlphanumeric;
    } // end isStringAlphanumeric

}//end StringKit class
