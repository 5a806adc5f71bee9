package com.renrevia.util;

/** Bitwise operations. */
public final class Bits
{
	public static final int RND1 = 1292383444; // random number 1
	public static final int RND2 = 1415807346; // random number 2

	public static final long LRND1 = -4962768465676381896L;
	public static final long LRND2 = 4437113781045784766L;
	
	/** Pairs two numbers in a <code>long</code>. */
	public static long pair(int car, int cdr) { return ((long)car << 32 | (cdr & 0xFFFFFFFFL)); }
	
	/** Retrieves the high/car 32-bit <code>int</code> stored in pair. */
	public static int hi(long pair) { return (int)(pair >>> 32); } 
	
	/** Retrieves the low/cdr 32-bit <code>int</code> stored in pair. */
	public static int lo(long pair) { return (int)(pair & ~0L); }

	/** Returns the smallest b >= 1 such that 2^b >= i. */
	public static int bits(int i) {
		int b=1;
		while((1 << b) < i)b++;
		return b;
	}
}
