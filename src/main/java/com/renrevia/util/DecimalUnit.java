package com.renrevia.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

public class DecimalUnit extends DecimalFormat implements Cloneable {

	private static final long serialVersionUID = 8100L;

	String _suffix;
	
	String _prefix;
	
	long _divisor;
	
	int _sigfigs;
	
	int _decimalPoints;
	
	boolean _stripZeros;

	SignificantDigitsFormatter _format = null;
	
	/*
	Usage:
	DecimalUnit du = new DecimalUnit("$","US Dollars", 1000, 4);
	du.setAtLeastEnoughSigFigs(745483.14, 745382.15);
	du.format(3); 
	*/
	
	public DecimalUnit(String prefix, String suffix, long divisor, int sigfigs){
		this(prefix, suffix, divisor, sigfigs, -1, false);
	}
	
	public DecimalUnit(String prefix, String suffix, long divisor, int sigfigs, int decimalPoints, boolean stripZeros){
		_prefix = prefix;
		_suffix = suffix;
		_divisor = divisor;
		_stripZeros = stripZeros;		//strips zeros occurring after the decimal point
		_decimalPoints = decimalPoints;
		_sigfigs = sigfigs;
		if(_sigfigs != -1)
			setSigFigs(sigfigs);
	}

	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos){
		return toAppendTo.append(format( new Double(number) ));
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos){
		return toAppendTo.append(format( new Long(number) ));
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition){
		return new Double(source);
	}
	
	/**
	 * With decimalPoints set, the value is scaled and rounded to a long and the point inserted by
	 * position. Example: 3.14159 with 2 places gives 314, then "3.14". The divisor applies only in
	 * the significant-figures branch.
	 */
	public String format( Number number ) {
		
		String formatted = null;
		
		if (_decimalPoints != -1) { // special case for no sig figs, just decimal points
			if (_stripZeros && (number.intValue() == number.doubleValue())) {
				formatted = number.intValue() + "";
			} else {
				if (number.doubleValue() == 0) {
					//zero has too few digits to place the decimal point into
					formatted = "0";
				} else {
					long i = Math.round(number.doubleValue() * Math.pow(10,_decimalPoints));
					formatted = Math.abs(i) + "";
					// Pads the rounded integer with leading zeros so it has more digits than
					// decimalPoints; 0.05 with 2 places gives "5", padded to "005".
					while (formatted.length() <= _decimalPoints) {
						formatted = "0" + formatted;
					}
					formatted = (i < 0 ? "-" : "") + formatted.substring(0,formatted.length()-_decimalPoints) + "." + formatted.substring(formatted.length()-_decimalPoints);
				}
			}
		} else {
		
			String numStr = number.toString();
			// Caps significant figures at the digits in the input's text; "0.5" counts one digit,
			// not three.
			int numDigits = numStr.length();
			if(numStr.startsWith("0")){
				 numDigits--;
			}
			if(numStr.indexOf(".") != -1){
				numDigits--;
			}
			if(numDigits == 0){
				numDigits++;
			}
			// A unit without sigfigs (-1, and none set later) keeps all the digits of the input.
			if(_sigfigs == -1)
				_format = new SignificantDigitsFormatter(numDigits);
			else
				_format.setNumSigDigits(Math.min(_sigfigs,numDigits));
			double d = number.doubleValue();
			d /= _divisor;
			formatted = _format.format( d );
			int zeros = 0;
	
			if(_stripZeros && formatted.indexOf('.') != -1){
				//strip zeros after the decimal point
				for(int i = formatted.length()-1; i >= 0; i--){
					if(formatted.charAt(i) == '0'){
						zeros++;
					}else{
						break;
					}
				}
				formatted = formatted.substring(0, formatted.length()-zeros);
				if(formatted.endsWith(".")){
					formatted = formatted.substring(0, formatted.length()-1);
				}
			}
		}
		String result = (_prefix == null ? "" : _prefix) + formatted;
		if(_suffix != null){
			result += " "+_suffix;
		}
		return result;
	}

	public void setSigFigs(int sf){
		_sigfigs = sf;
		_format = new SignificantDigitsFormatter(sf);
	}
	
	/**
	 * Raises the significant figures until a and b format differently; it never lowers them.
	 * Example: 745483.14 and 745382.15 differ by 100.99, giving 5 - 2 + 1 = 4.
	 */
	public void setAtLeastEnoughSigFigs(double a, double b){
	
		if(a == b)return;
		if(a < b){
			setAtLeastEnoughSigFigs(b,a);
			return;
		}
		
		double d = a - b;
		
		// Scales both until the difference is at least 10, keeping their digit distance the same
		// for small differences.
		while(d < 10){
			d *= 10;
			a *= 10;
		}

		int sigfigs = (int)log10(a) - (int)log10(d) + 1;

		if(_sigfigs < sigfigs){			
			setSigFigs(sigfigs);
		}
	}
	
	public static double log10(double d){
		return (Math.log(d) / Math.log(10));
	}

	@Override
	public Object clone(){
		return new DecimalUnit(_prefix,_suffix,_divisor,_sigfigs,_decimalPoints,_stripZeros);
	}
	
	public static void main(String args[]){
		DecimalUnit du = new DecimalUnit("$", "", 1L, 10, -1, false);
		System.out.println(du.format(new Double(19.4)));
		System.out.println(du.format(new Double(9.43)));
	}
}
