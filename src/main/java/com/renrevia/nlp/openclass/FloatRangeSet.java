/*
 * Keeps a list of labelled float intervals and answers which labels cover a given number.
 * Intervals come either from explicit bounds or from encoded range strings, which are decoded into
 * bounds and keep the whole string as their label. The table constructor reads every entry of a
 * string table, keeps only encoded ranges, and sorts once at the end. getRanges relies on that
 * ascending order to stop early, so callers who add intervals themselves must call sort before
 * querying. A single compiled Matcher is shared by every matches call.
 */
package com.renrevia.nlp.openclass;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FloatRangeSet implements ILogConstants {

	static {
		String _id = "$Id: FloatRangeSet.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
	}


	/**
	 * Accepts any prefix followed by rangeOpenClass, then lower and upper bounds made of digits,
	 * with N for a minus sign and D for a decimal point, joined by _to_.
	 */
	String encodedRangeRegex = ".*rangeOpenClass[0-9DN]+_to_[0-9DN]+";
	
	ArrayList theSet;

	String numberRegex;
	Pattern p;
	Matcher matcher;

	public FloatRangeSet(int capacity) {
		theSet = new ArrayList( capacity );
		setRegex( encodedRangeRegex );
	}

	/**
	 * Errors from the string table service are printed rather than thrown, so the set keeps
	 * whatever entries were added before the failure and is still sorted.
	 */
	public FloatRangeSet(int capacity, StringTable.TableType stringTable) {
		theSet = new ArrayList( capacity );
		setRegex( encodedRangeRegex );
		StringTableService sts = null;
		int stSize = 0;
		try {
			sts = ArchExecution.context().stringtable();
			stSize = sts.size( stringTable );
			for ( int i = 0; i < stSize; i++ ) {
				String oc = sts.get( i, stringTable );
				if ( matches( oc ) ) {
					add( oc );
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		sort();
	}

	private void setRegex( String regex ) {
		numberRegex = regex;
		p = Pattern.compile( regex );
		matcher = p.matcher( "" );
	}

	/**
	 * Resets the one shared Matcher on each call, so the result depends only on the string passed
	 * in.
	 */
	public boolean matches( String s ) {
		matcher.reset( s );
		return matcher.matches();
	}

	/**
	 * Example: "xrangeOpenClass1D5_to_10" splits into raw bounds "1D5" and "10", which decode to
	 * "1.5" and "10" and parse to 1.5 and 10.0; the interval (1.5, 10.0) is added under the full
	 * input string.
	 */
	public void add( String rangeString ) {
		int sep = rangeString.indexOf( "_to_" );
		
		String prefix = "rangeOpenClass";
		int startLower = rangeString.indexOf( prefix ) + prefix.length();

		if ( sep < 0 || startLower > rangeString.length() ) {
			System.err.println( "Unexpected match for FloatRange regex: " + rangeString );
		}
		String rawLower = rangeString.substring( startLower, sep );
		String rawUpper = rangeString.substring( sep + 4 );

		String dLower = decodeNumber( rawLower );
		String dUpper = decodeNumber( rawUpper );

		float lower = 0;
		float upper = 0;
		// Bounds without a dot are parsed as int and widened, and those with a dot are parsed as
		// float; on failure both events are logged, any bound not yet parsed stays 0, and the
		// checks below still run.
		try {
			int dotIndex = dLower.indexOf( '.' );
			if ( dotIndex < 0 ) {
				lower = (float) Integer.parseInt( dLower );
			}
			else {
				lower = Float.parseFloat( dLower );
			}
			dotIndex = dUpper.indexOf( '.' );
			if ( dotIndex < 0 ) {
				upper = (float) Integer.parseInt( dUpper );
			}
			else {
				upper = Float.parseFloat( dUpper );
			}
		}
		catch(Exception ex) {
			Execution.context().log().event( 4, "OPENCLASS_RANGE_ERROR_DETAILS", new String[] { rangeString, ""+rawLower, ""+rawUpper, dLower, dUpper } );
			Execution.context().log().event( 4, "OPENCLASS_RANGE_ERROR", ex );
		}

		// Reversed bounds are swapped, so "5_to_2" becomes (2, 5); intervals with a negative lower
		// bound or a span above 10000 are dropped without notice.
		if ( upper < lower ) { 
			if ( upper >= 0 && (lower - upper <= 10000) ) add( upper, lower, rangeString );
		}
		else {
			if ( lower >= 0 && (upper - lower <= 10000) ) add( lower, upper, rangeString );
		}
	}

	/**
	 * Turns each N into '-' and each D into '.', leaving all other characters as they are, so
	 * "N2D5" becomes "-2.5".
	 */
	private String decodeNumber( String rawValue ) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < rawValue.length(); i++ ) {
			char c = rawValue.charAt( i );
			if ( c == 'N' ) { c = '-'; }
			else if ( c == 'D' ) { c = '.'; }
			sb.append( c );
		}
		return sb.toString();
	}

	public void add( float lower, float upper, String name ) {
		theSet.add( new FloatRange( lower, upper, name ) );
	}

	public void sort() {
		Collections.sort( theSet );
	}

	/**
	 * Both ends are inclusive. With the demo intervals (-1,5), (1,2), (1,3), (2,4) and (3,5), the
	 * number 1 gives N1_TO_5, 1_TO_2 and 1_TO_3, and the scan stops at (2,4) because its lower
	 * bound 2 exceeds 1.
	 */
	public ArrayList getRanges( float number ) {
		ArrayList list = new ArrayList();
		int max = theSet.size();
		for ( int i = 0; i < max; i++ ) {
			FloatRange fr = (FloatRange) theSet.get( i );
			float lower = fr.getLower();
			float upper = fr.getUpper();
			if ( number >= lower && number <= upper ) {
				list.add( fr.getName() );
			}
			else if ( lower > number ) {
				// since sorted, no need to continue
				return list;
			}
		}
		return list;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < theSet.size(); i++ ) {
			FloatRange fr = (FloatRange) theSet.get( i );
			sb.append( i + ": " );
			sb.append( fr.toString() );
			sb.append( "\n" );
		}
		return sb.toString();
	}


	/**
	 * With no arguments, runs a fixed demo; with any argument, loads the OPENCLASS string table
	 * and prints the matching labels for each number read from standard input, treating unparsable
	 * lines as 0.
	 */
	public static void main(String[] args) {

		if ( args.length == 0 ) {
			FloatRangeSet frs = new FloatRangeSet( 10 );
			frs.add( (float)-1.0, (float)5.0, "N1_TO_5" );
			frs.add( (float)1.0, (float)2.0, "1_TO_2" );
			frs.add( (float)1.0, (float)3.0, "1_TO_3" );
			frs.add( (float)2.0, (float)4.0, "2_TO_4" );
			frs.add( (float)3.0, (float)5.0, "3_TO_5" );
			frs.sort();
			ArrayList temp = frs.getRanges( (float)1 );
			System.err.println( "ranges for 1 " + temp );
			temp = frs.getRanges( (float)4 );
			System.err.println( "ranges for 4 " + temp );
		}
		else {
			FloatRangeSet frs = new FloatRangeSet( 10, StringTable.TableType.OPENCLASS );
			System.err.println( frs.toString() );
			BufferedReader br = new BufferedReader( new InputStreamReader( System.in ) );
			try {
				String str;
				while( (str= br.readLine()) != null ) {
					float in;
					try {
						in = Float.parseFloat( str );
					}
					catch(Exception ex) {
						System.err.println( "Setting input to 0.0" );
						in = (float)0;
					}
					ArrayList temp = frs.getRanges( in );
					System.err.println( "ranges for " + in + ": " + temp );
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
