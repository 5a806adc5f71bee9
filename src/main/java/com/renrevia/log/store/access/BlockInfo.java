package com.renrevia.log.store.access;

import java.io.Serializable;

public class BlockInfo implements Serializable {
	private static final long serialVersionUID = 8100L;
	protected int messageReaderId = 0; // the reader that was used to read the log block
	protected int fileSeq; // the sequence number of the log file that was read
    protected int blockNumber;		  // the number of the block in this file
    protected boolean first;          // true if this is the first block in the file
    protected boolean last;       	  // true if this is the last block in the file
    /**
     * Starts at -1 until an offset is assigned.
     */
    protected long offset = -1;
    protected BlockInfo childInfo;
    protected int jvmId;
    static {
        String rev = "$Id: BlockInfo.java 42649 2012-06-18 16:26:55Z dev@vendor.example $";

    }

	public static void main(String[] args) {

	}
	
	public BlockInfo(int mrType, int fileSeq, int blockNo, int jvmId)
	{
		 this.messageReaderId = mrType; // the reader that was used to read the log block
		 this.fileSeq = fileSeq; // the sequence number of the log file that was read
		 this.blockNumber = blockNo;
		 this.jvmId = jvmId;		
	     this.first = false;          // true if this is the first block in the file
		 this.last = false;       	  // true if this is the last block in the file
	}
	
	public boolean isLast()
	{
		return this.last;
	}
	
	public boolean isFirst()
	{
		return this.first;
				
	}
	
	/**
	 * Child blocks are appended on new tab-indented lines, one per nesting level.
	 */
	public String toString()
	{	 
       String st = "Block => message Reader " +  messageReaderId + " block " + 
       blockNumber + " jvmId " + jvmId + " file " + fileSeq + " first " + first + "last " + last;
       if (this.childInfo != null)
       {
          st += "\n\t Child " + this.childInfo.toString();    	   
       }
       return st;
	}
	
	/**
	 * A block with a child delegates wholly to the child, so its own jvm, file and block fields
	 * are ignored.
	 */
	public boolean containsEvent(StoreEventInfo storeInfo)
	{
		if (this.childInfo != null)
		{
			return this.childInfo.containsEvent(storeInfo);
		}
		// An event matches only when its jvm id, file sequence and block number all equal this
		// block's values.
		if (storeInfo.jvmID != this.jvmId)
		{
			return false;
		}
		if (storeInfo.file_seq != this.fileSeq)
		{
			return false;
		}
		if (storeInfo.block_number != this.blockNumber)
		{
			return false;
		}
		return true;
	}

}
