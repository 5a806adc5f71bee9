/*
 * Converts between int arrays and byte arrays, four bytes per int, most significant byte first;
 * main checks a round trip on random data.
 */
package com.renrevia.util;

import java.util.Random;

public class DataConversion{


    public static void main(String[] args){

	    Random rand = new Random(System.currentTimeMillis());
	    int[] intdata = new int[100000];
	    
	    for(int i = 0; i < intdata.length; i++){
	    	intdata[i] = rand.nextInt() * (rand.nextBoolean()? 1:-1);
	    }
	    
	    intdata[0]=0;
	    
	    byte[] bytedata = intArrayToByteArray(intdata);
	    
	    int[] newIntdata = byteArrayToIntArray(bytedata);
	    
	    
	    for(int i = 0; i < newIntdata.length; i++){
	    	if(intdata[i] != newIntdata[i]){
	    		System.err.println("ERROR: value mismatch: "+intdata[i]+" "+newIntdata[i]);
	    	}
	    }
	    
	    System.out.println("Successful conversion.");

    }
	
	public static int[] byteArrayToIntArray(byte[] input){
		
		// Trailing bytes that do not fill a whole int are ignored, e.g. 10 bytes give 2 ints.
		final int intCount = input.length / 4;
		int[] ret = new int[intCount];

		for(int i = 0, offset = 0; i < intCount; i++, offset += 4){
			 // The mask stops a negative byte from sign-extending; byte 0xFF must add 255, not -1.
			 // The four shifted parts never overlap, so += acts like OR.
			 ret[i] = (input[offset] & 0xFF) << 24;
			 ret[i] += (input[offset+1] & 0xFF) << 16;
			 ret[i] += (input[offset+2] & 0xFF) << 8;
			 ret[i] += (input[offset+3] & 0xFF) << 0;
		}

		return ret;
	}
	
	public static byte[] intArrayToByteArray(int[] input){
		
		byte[] ret = new byte[input.length * 4];
		
		for(int i = 0, offset = 0; i < input.length; i++, offset += 4){
			// For 0x01020304 this writes the bytes 1, 2, 3, 4.
			ret[offset] = (byte)(input[i] >> 24);
			ret[offset+1] = (byte)((input[i] >> 16) & 0xFF);
			ret[offset+2] = (byte)((input[i] >> 8) & 0xFF);
			ret[offset+3] = (byte)(input[i] & 0xFF);
		}

		return ret;
	}


}
