/*
 * Operations of a log-file reader: moving between blocks forward and back from the first one,
 * reading a block's data or events into a list the caller supplies, header values such as creation
 * time, JVM id and file sequence, and reference counting by int id.
 */
package com.renrevia.log.store.access;

import java.util.List;

public interface LogReader {

	public String getEventDbVersion();;

	public BlockId getFirstBlock();

	public BlockId getNextBlock(BlockId block);

	public void readBlockData(BlockId block, List data, long startOffset);

	public void close();

	public String getLogName();

	public String getDelagateLink(String externalId);

	public void addReference(int id);

	public void removeReference(int id);

	public int getNumberReferences();

	public void readBlockEvents(BlockId block, List data, boolean etlOnly, int etlCondition);

	public void fetchBlockStatus(BlockId block);

	public BlockId getPrevBlock(BlockId block);

	public long getTimeCreated();

	public String getJVMUUID();

	public int getFileSeq();

	public int getlastBlockNumber();

}
