package com.renrevia.infra;

/**
 * Various JVM constants and static information
 */
public class VMConstants {
	static {
		new String("$Id: VMConstants.java 42649 2012-06-18 16:26:55Z dev.builder@example.com $");
	}
	/** Is the JVM 64 bit or not */
	public static final boolean IS_64BIT_JVM = false;

	/** Number of bytes for an address */
	public static final int ADDR_BYTES = IS_64BIT_JVM ? 8 : 4;

	/** Number of extra bytes an Object takes up on top of its field data */
	public static final int OBJ_OVRHD_BYTES = IS_64BIT_JVM ? 16 : 8;

}
