/*
 * Represents a block's position with first and last flags; firstBlock starts at block 0, and
 * nextBlock and prevBlock return null when stepping past a block marked last or before one marked
 * first.
 */
package com.renrevia.log.store.access;

public class BlockId {
	static {
		String rev = "$Id: BlockId.java 42649 2012-06-18 16:26:55Z dev@vendor.example $";
	}

	protected int blockNumber;
	public boolean first = false;
	public boolean last = false;
	protected int startLine;

	/**
	 * Only number 0 sets first; last stays false here for callers to set.
	 */
	protected BlockId(int num) {
		this.blockNumber = num;
		if (this.blockNumber == 0)
			this.first = true;
	}

	public int getBlockNumber() {
		return this.blockNumber;
	}

	protected BlockId() {
	}

	public static BlockId firstBlock() {
		return new BlockId(0);
	}

	public static BlockId nextBlock(BlockId oldBlock) {
		BlockId nextBlock = new BlockId();

		if (oldBlock.last) {
			return null;
		}

		return nextBlock;
	}

	public static BlockId prevBlock(BlockId oldBlock) {
		BlockId prevBlock = new BlockId();

		if (oldBlock.first) {
			return null;
		}

		return prevBlock;
	}

	public static void main(String[] strings) {
	}
}
