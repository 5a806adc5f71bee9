package com.renrevia.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An abstract class used to define the parameters required to sort data into a file.
 * 
 * 
 */
public abstract class SortRecord implements Comparable {
	static {
		String rcsid = new String( "$Id: SortRecord.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $" );
	}

	/**
	 * Writes record, not this; the instance serves only as a codec and factory for records.
	 */
	public abstract void writeRecord( DataOutputStream dos,SortRecord record );

	/**
	 * Must return null at end of stream, since the sort uses null to detect end of input.
	 */
	public abstract SortRecord readRecord( DataInputStream dis );

	/**
	 * Must compare greater than every real record; any record that does not is dropped from the
	 * merged output.
	 */
	public abstract SortRecord createMaxRecord();
}
