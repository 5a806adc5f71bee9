package com.renrevia.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
  * Formats a number so that it has a fixed number of significant digits
  * (ten by default). The value is rounded half-even and, if it has fewer
  * digits than required, right padded with zeros.
  */

public class SignificantDigitsFormatter {
	private int numSigDigits;
	private MathContext mathCtx;
	
	public SignificantDigitsFormatter() {
		this(10);
	}
	
	public SignificantDigitsFormatter(int numSigDigits) {
		setNumSigDigits(numSigDigits);
	}
	
	public int getNumSigDigits() {
		return numSigDigits;
	}
	
	public void setNumSigDigits(int numSigDigits) {
		this.numSigDigits = numSigDigits;
		mathCtx = new MathContext(numSigDigits, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Return a string of the input value rounded to contain at most
	 * the set number of digits.
	 */
	public String format(double d) {
		// The MathContext rounds the exact binary value of d half-even to numSigDigits digits.
		// With 10 digits, 1993888726.4321 becomes 1993888726.
		BigDecimal bdDown = new BigDecimal(d, mathCtx);
		String sigDigitsStr = bdDown.toPlainString();
		
		String resultStr = sigDigitsStr;
		
		/* 
		 * If we have any non-zero result, then count the number
		 * of "actual" digits in the result (meaning we leave behind any
		 * leading zeros and don't count the sign '-'.  If the result has
		 * fewer significant digits than target, then right pad it with
		 * zeros (and ensure we have a decimal point).
		 */
		if (!sigDigitsStr.equals("0")) {
		
			// Counts digits after any sign and leading zeros. For "-0.0500" that gives 3 ("500"),
			// since trailing zeros produced by rounding still count.
			int numActualDigits = 0;
			
			//Skip negative sign if it's present
			int i = 0;
			if ((i < sigDigitsStr.length()) && (sigDigitsStr.charAt(i) == '-'))
				i += 1;
			
			//Skip any leading zeros
			while ((i < sigDigitsStr.length()) && (sigDigitsStr.charAt(i) == '0'))
				i += 1;
			
			boolean hasDecimalPoint = false;
			//Count remaining digits
			while (i < sigDigitsStr.length()) {
				
				// The decimal point is noted but not counted, so "12.5" yields 3 digits.
				if (sigDigitsStr.charAt(i) == '.') {
					hasDecimalPoint = true;
				} else {
					numActualDigits += 1;
				}
					
				i += 1;
			}
			
			StringBuilder padding = new StringBuilder();
			// Padding adds a point when needed, then zeros up to the target. With 10 digits, "0.1"
			// has 1 digit and becomes "0.1000000000".
			if (numActualDigits < numSigDigits) {
				
				if (!hasDecimalPoint)
					padding.append('.');
				
				for (int j = numActualDigits; j < numSigDigits; j++) {
					padding.append('0');
				}
				
				resultStr = resultStr + padding;
			}
			
			
		}

		return resultStr;
	}
	
	/**
	 * A simple test for this code.
	 */
	public static void main(String[] args) {
		// The values sit on either side of half-even rounding boundaries at ten digits.
		double[] values = new double[] {
				-1993888726.4321,
				-0.6,
				-0.5999999999,
				-0.55,
				-0.5,
				-0.3,
				-0.1,
				0,
				0.1,
				0.3,
				0.5,
				0.6,
				1.5,
				1.9999999994e9,
				1.9999999999e9,
				1.99999999994e9,
				1.9999999999e9,
				1234567890E-1,
				6.0};
		
		int numSigDigits = 10;
		
		SignificantDigitsFormatter sdf = new SignificantDigitsFormatter(numSigDigits);
		
		DecimalFormat df = new DecimalFormat();
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(10);
		
		System.out.printf("%20s  %20s\n", "Value", "Formatted");
		
		for (double d : values) {
			String strSdf = sdf.format(d);
			System.out.printf("%20s  %20s\n", df.format(d), strSdf);
		}
		
		
	}

}
