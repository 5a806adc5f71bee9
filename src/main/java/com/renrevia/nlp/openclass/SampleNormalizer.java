/*
 * Supplies static normalizers with the (String, Properties) signature that NormalizerInvocation
 * calls, and none of them reads the Properties. Integers and decimals are reduced to a canonical
 * form, and ranges are rewritten as "lower_to_upper" with each number encoded as N for minus and D
 * for the decimal point, the encoding that FloatRangeSet decodes. Parse errors are printed, and
 * the input, or the affected part of it, is returned unchanged.
 */
package com.renrevia.nlp.openclass;

import java.math.BigDecimal;
import java.util.Properties;

public class SampleNormalizer {

	static {
		String _id = "$Id: SampleNormalizer.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
	}




	
	// returns the input unchanged
	public static String NOOP( String obj, Properties props ) {
		return obj;
	}
  
  
  
  
	/**
	 * Removes commas and parses the result as a long, so "1,200" becomes "1200" and "007" becomes
	 * "7"; if parsing fails, the original input is returned, commas included.
	 */
	public static String normalizeInteger( String in, Properties props ) {
		String finalString = null;
		String returnValue = in;
		StringBuffer sb = new StringBuffer();
		int length = in.length();
		for ( int i = 0; i < length; i++ ) {
			char c = in.charAt( i );
			if ( c != ',' ) {
				sb.append( c );
			}
		}
		try {
			finalString = sb.toString();
			long value = Long.parseLong( finalString );
			returnValue = "" + value;
		}
		catch(Exception ex) {
			System.err.println( "Error Normalizing Integer for " + in + " changed to " + finalString );
			ex.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Removes commas and uses BigDecimal to drop trailing zeros without exponent notation, so
	 * "1,250.50" becomes "1250.5" and "3.00" becomes "3".
	 */
	public static String normalizeFloat( String in, Properties props ) {
		String returnValue = in;
		String finalString = null;
		try {
			StringBuffer sb = new StringBuffer();
			int length = in.length();
			for ( int i = 0; i < length; i++ ) {
				char c = in.charAt( i );
				if ( c != ',' ) {
					sb.append( c );
				}
			}
			finalString = sb.toString();
			BigDecimal fValue = new BigDecimal( finalString );
			returnValue = fValue.stripTrailingZeros().toPlainString();
		}
		catch(Exception ex) {
			System.err.println( "Error Normalizing Float for " + in + " changed to " + finalString );
			ex.printStackTrace();
		}

		// strip a trailing ".0"
		int length = returnValue.length();
		// Also applies when parsing failed and returnValue is still the raw input.
		if ( length > 1 && returnValue.charAt( length - 2 ) == '.' && returnValue.charAt( length - 1 ) == '0' ) {
			returnValue = returnValue.substring( 0, length - 2 );
		}

		return returnValue;
	}

	/**
	 * A hyphen after the first character is the separator only when the text has no 't'; otherwise
	 * the first 't' is the separator and the upper number starts two characters later, after "to".
	 * Example: "1.5 - 2" splits at index 4 into "1.5 " and " 2", giving "1D5_to_2"; "-3 to 4"
	 * ignores the leading minus and splits at the 't', giving "N3_to_4".
	 */
	public static String normalizeRange( String in, Properties props ) {

		int tIndex = in.indexOf( 't' );
		int sepIndex = in.indexOf( '-', 1 );
		int upperIndex = -1;

		String returnValue = in;


		if ( sepIndex >= 0 && tIndex < 0 ) {
			upperIndex = sepIndex + 1;
		}
		else {
			sepIndex = in.indexOf( 't' );
			if ( sepIndex < 0 ) {
				System.err.println( "Error Normalizing Range .. no separator " + in );
			}
			else {
				upperIndex = sepIndex + 2;
			}
		}

		// A separator at index 0 or one not found leaves the input unchanged.
		if ( sepIndex > 0 ) {
			StringBuffer sb = new StringBuffer();
			String lowerNumber = in.substring( 0, sepIndex );
			String upperNumber = in.substring( upperIndex );
			sb.append( normalizeNumber( lowerNumber, props ));
			sb.append( "_to_" );
			sb.append( normalizeNumber( upperNumber, props ));
			returnValue = sb.toString();
		}

		return returnValue;
	}

	/**
	 * Removes spaces, then treats the text as a decimal if it has a dot and as an integer
	 * otherwise, so "-1.50" becomes "-1.5" and then "N1D5".
	 */
	public static String normalizeNumber( String in, Properties props ) {
		String rawValue = null;
		String cleanedIn = null;

		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < in.length(); i++ ) {
			char c = in.charAt( i );
			if ( c != ' ' ) { sb.append( c ); }
		}
		cleanedIn = sb.toString();

		if ( cleanedIn.indexOf( '.' ) >= 0 ) {
			rawValue = normalizeFloat( cleanedIn, props );
		}
		else {
			rawValue = normalizeInteger( cleanedIn, props );
		}

		sb = new StringBuffer();
		for ( int i = 0; i < rawValue.length(); i++ ) {
			char c = rawValue.charAt( i );
			if ( c != ' ' ) {
				if ( c == '-' )             { c = 'N'; }
				else if ( c == '.' )        { c = 'D'; }
				sb.append( c );
			}
		}

		return sb.toString();
	}

	/**
	 * Runs each argument through NOOP and normalizeInteger by reflection and prints the results,
	 * for example "1,200" gives "1,200" and "1200".
	 */
	public static void main( String[] args ) throws Exception {

		NormalizerInvocation[] normalizers = new NormalizerInvocation[] {
			new NormalizerInvocation( SampleNormalizer.class.getName(),
																				 "NOOP",
																				 new Properties() ),
			new NormalizerInvocation( SampleNormalizer.class.getName(),
																				 "normalizeInteger",
																				 new Properties() )
		};
		for (int i=0; i<args.length; i++) {
			System.out.println( "normalizing <" + args[i] + ">" );
			for (int k=0; k<normalizers.length; k++) {
				System.out.println( normalizers[k].getName() + ": <" + normalizers[k].invoke(args[i])+">" );
			}
		}
		
	}
}
