/*
 * Reads the messages and event marks that belong to one root event from a log set, one block at a
 * time, following the event across numbered log files of one JVM. A caller takes a starting
 * BlockInfo from getFirstBlock, then alternates getBlockData with getNextBlock or getPrevBlock
 * until a block is flagged last or null comes back. Files are opened through the shared
 * MessageReaderManager. getBlockData filters each block against a growing set of accepted event
 * ids and records where the root event closes, so that later navigation stops there.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.EventLogEvents;
import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.ConsoleStoreWriter;
import com.renrevia.log.store.StoreUtils;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageReader {
	static {
		new String("$Id: MessageReader.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
	}
	protected MessageReaderManager manager;
	protected CatalogBuildingContext context;
	/**
	 * Store id of the followed event, parsed from the external id; it stays -1 for readers built
	 * without one.
	 */
	private int root_event_id = -1;
	private int jvmId = 0;
	private String jvm_UUID = null;
	/**
	 * Store ids whose marks and messages pass getBlockData's filter. It starts with the root id
	 * and grows whenever a kept mark's parent is accepted, so descendants at any depth pass once
	 * their parent's mark has been read.
	 */
	private TIntHashSet acceptable_events;
	private int startFileSeq = 0;
	private int startBlockNumber = 0;
	/**
	 * The close position stays -1 until the block holding the root's ending mark is read, or until
	 * no further file can be opened.
	 */
	private int closeFileSeq = -1;
	private int closeBlockNumber = -1;
	private LogFileReader currentReader;
	private StoreEventInstance event;
	protected int id;
	protected long startOffset = -1;
	protected BlockInfo firstBlock;
	protected BlockInfo lastBlock;
	protected BlockInfo lastReadBlock;
	/**
	 * Keyed by the string built in setSize, holding the item count that getBlockData left in its
	 * output list.
	 */
	protected HashMap blockToSize;
	protected Map handledDelegates = new HashMap();
	protected Set handledRecieves = new HashSet();

	/**
	 * Replaces both collections rather than merging them, so readers given the same objects share
	 * delegate substitutions and skip the same receives.
	 */
	public void setHandledRD(final Map handledDelegates, final Set handledRecieves) {
		this.handledDelegates = handledDelegates;
		this.handledRecieves = handledRecieves;
	}

	/**
	 * Leaves the root id, the start position and the filter sets at their defaults;
	 * MessageReaderGroup uses this form and overrides the reading methods.
	 */
	public MessageReader(final MessageReaderManager manager, final int id, final CatalogBuildingContext context) {
		this.context = context;
		this.manager = manager;
		this.id = id;
	}

	public BlockInfo getFirstBlock() {
		// Built lazily from the position parsed in the constructor; startOffset is copied only on
		// this first call, so setStartOffset must run before it to take effect.
		if (this.firstBlock == null) {
			final BlockInfo rc = new BlockInfo(this.id, this.startFileSeq, this.startBlockNumber, this.jvmId);
			this.setBlockAsFirst(rc);
			rc.offset = this.startOffset;
		}
		return this.firstBlock;
	}

	public BlockInfo getLastBlock() {
		return this.lastBlock;
	}

	public void setStartOffset(final long offset) {
		this.startOffset = offset;
	}

	/**
	 * Splits the external id through context.utils into JVM UUID, file sequence, block number and
	 * root event id, and maps the UUID to a numeric id under the "JVM" category.
	 */
	public MessageReader(final MessageReaderManager manager, final int id, final CatalogBuildingContext context, final String excternalID) {
		this.context = context;
		this.manager = manager;
		this.id = id;
		this.jvm_UUID = context.utils.getJVMID(excternalID);
		this.jvmId = context.getStringId(this.jvm_UUID, "JVM");
		this.startFileSeq = context.utils.getFileSeq(excternalID);
		this.startBlockNumber = context.utils.getBlockNumber(excternalID);
		this.root_event_id = context.utils.getEventId(excternalID);
		this.acceptable_events = new TIntHashSet();
		this.acceptable_events.add(this.root_event_id);
		this.blockToSize = new HashMap();
	}

	public String getEventsDBVersion() {
		if (this.currentReader == null) {
			return null;
		}
		return this.currentReader.getEventDbVersion();
	}

	public BlockInfo getLastReadBlock() {
		return this.lastReadBlock;
	}

	public void getBlockData(final BlockInfo info, final List data) {
		// Each call fetches the file reader again, and the manager adds this reader's id as a
		// reference on it; getFileReader throws if the file is missing or excluded.
		this.currentReader = this.manager.getFileReader(info.fileSeq, this.jvm_UUID, this.context, this);

		final BlockId blockId = new BlockId(info.blockNumber);
		final List blockData = new ArrayList();
		this.currentReader.readBlockData(blockId, blockData, info.offset);
		this.lastReadBlock = info;
		final int size = blockData.size();

		// A block made of a single DELAGATE mark for a delegate event skips filtering: its
		// substitute list comes from handledDelegates, or is built once and cached by external id,
		// and it is copied into data instead.
		if (blockData.size() == 1) {
			final Object msg = blockData.get(0);
			if (msg instanceof EventInstanceMark) {
				final EventInstanceMark mark = (EventInstanceMark)msg;
				if ((mark.getMark() == EventInstanceMark.DELAGATE) && mark.getInstance().getCode().equals(EventLogEvents.DELEGATE_EVENT.getCode())) {
					List returnBlockData = (List)this.handledDelegates.get(mark.getInstance().getExternalId());
					if (returnBlockData == null) {
						returnBlockData = this.getSubtitutionIfDelegates(blockData);
						if (returnBlockData != null) {
							this.handledDelegates.put(mark.getInstance().getExternalId(), returnBlockData);
						}
					}

					// With no remote id the delegate can't be substituted, so the block yields
					// nothing and size 0 is recorded.
					if (returnBlockData == null) {
						this.setSize(info, 0);
						return;
					}
					for (int j = 0; j < returnBlockData.size(); j++) {
						data.add(returnBlockData.get(j));
					}
					this.setSize(info, data.size());
					return;
				}
			}
		}

		for (int i = 0; i < size; i++) {
			final Object msg = blockData.get(i);
			if (msg instanceof MessageWrapper) {
				final MessageWrapper message = (MessageWrapper)msg;
				// A message passes only if its event id is accepted, and it gets the latest root
				// START or RECEIVE instance attached, which is null before any such mark.
				if (this.acceptable_events.contains(message.eventId)) {
					message.eventInstance = this.event;
					data.add(message);
				}
			}
			else {
				// Anything that isn't a MessageWrapper is cast as an EventInstanceMark.
				final EventInstanceMark mark = (EventInstanceMark)msg;
				final int event_id = mark.getInstance().getStoreId();
				final int markValue = mark.getMark();
				// A START or RECEIVE of the root records the instance. For a RECEIVE already
				// listed in handledRecieves, the root id leaves the filter, so its content is
				// skipped until an unhandled RECEIVE adds it back.
				if ((event_id == this.root_event_id) && ((markValue == EventInstanceMark.START) || (markValue == EventInstanceMark.RECEIVE))) {
					this.event = mark.getInstance();
					if (markValue == EventInstanceMark.RECEIVE) {
						if (this.handledRecieves.contains(mark.getInstance().getExternalId())) {
							this.acceptable_events.remove(event_id);
						}
						else {
							this.acceptable_events.add(event_id);
						}
					}
				}
				final int parent_id = mark.getInstance().getParentId();
				if (this.acceptable_events.contains(event_id)) {
					// RECEIVE marks already in handledRecieves are left out; every other mark of
					// an accepted event is kept.
					if (mark.getMark() == EventInstanceMark.RECEIVE) {
						if (!this.handledRecieves.contains(mark.getInstance().getExternalId())) {
							data.add(mark);
							this.acceptable_events.add(event_id);
						}
					}
					else {
						data.add(mark);
					}
				}
				else if (this.acceptable_events.contains(parent_id)) {
					if (mark.getMark() == EventInstanceMark.RECEIVE) {
						if (!this.handledRecieves.contains(mark.getInstance().getExternalId())) {
							data.add(mark);
							this.acceptable_events.add(event_id);
						}
					}
					else {
						data.add(mark);
						this.acceptable_events.add(event_id);
					}
				}
				// A root mark with value 2, 3 or 0 makes this block the last one and stores it as
				// the close point, and the rest of the block is not read.
				if ((event_id == this.root_event_id) && ((markValue == 2) || (markValue == 3) || (markValue == 0))) {
					this.closeBlockNumber = info.blockNumber;
					this.closeFileSeq = info.fileSeq;
					this.setBlockAsLast(info);
					break;
				}
			}
		}
		// The stored size is data.size(), which also counts any items the caller had already put
		// in data.
		this.setSize(info, data.size());
	}

	protected void setSize(final BlockInfo info, final int size) {
		// Example: block 7 of file 3 for root id 42 gives the key "b7F3I42".
		final String key = "b" + info.blockNumber + "F" + info.fileSeq + "I" + this.root_event_id;
		this.blockToSize.put(key, new Integer(size));
	}

	public int getBlockSize(final BlockInfo info) {
		final String key = "b" + info.blockNumber + "F" + info.fileSeq + "I" + this.root_event_id;
		final Integer integer = (Integer)this.blockToSize.get(key);
		if (integer == null) {
			// -1 means no size was recorded for that block by this reader.
			return -1;
		}
		return integer.intValue();
	}

	protected void setBlockAsLast(final BlockInfo info) {
		info.last = true;
		this.lastBlock = info;
	}

	protected void setBlockAsFirst(final BlockInfo info) {
		info.first = true;
		this.firstBlock = info;
	}

	public BlockInfo getPrevBlock(final BlockInfo info) {

		if (info.first) {
			return null;
		}
		// Stepping back is refused for any block in an earlier file than the start file.
		if (info.fileSeq < this.startFileSeq) {
			return null;
		}

		final BlockId blockId = new BlockId(info.blockNumber);
		this.currentReader = null;
		this.currentReader = this.manager.getFileReader(info.fileSeq, this.jvm_UUID, this.context, this);
		// fetchBlockStatus fills blockId.first and blockId.last from the file. Inside a file the
		// previous block is used; at a file's first block the walk moves to the last block of file
		// seq-1.
		this.currentReader.fetchBlockStatus(blockId);
		if (!blockId.first) {
			final BlockId prevBlockId = this.currentReader.getPrevBlock(blockId);
			final BlockInfo rc = new BlockInfo(this.id, info.fileSeq, prevBlockId.blockNumber, this.jvmId);
			// Reaching the start position marks it first again, so a backwards walk stops there.
			if ((rc.fileSeq == this.startFileSeq) && (rc.blockNumber == this.startBlockNumber)) {
				this.setBlockAsFirst(rc);
			}
			return rc;
		}
		final int seq = info.fileSeq - 1;
		// File sequence 0 has no earlier file.
		if (seq < 0) {
			return null;
		}

		this.currentReader = this.manager.getFileReader(seq, this.jvm_UUID, this.context, this);
		if (this.currentReader == null) {
			return null;
		}

		final BlockInfo blockInfo = new BlockInfo(this.id, seq, this.currentReader.getlastBlockNumber(), this.manager.getLogSetType());
		if ((blockInfo.fileSeq == this.startFileSeq) && (blockInfo.blockNumber == this.startBlockNumber)) {
			this.setBlockAsFirst(blockInfo);
		}
		return blockInfo;
	}

	public BlockInfo getNextBlock(final BlockInfo info) {
		if (info.last) {
			return null;
		}
		// The close point is consulted only when closeFileSeq is above 0; otherwise stopping
		// relies on info.last.
		if (this.closeFileSeq > 0) {
			if (info.fileSeq > this.closeFileSeq) {
				return null;
			} else if ((info.fileSeq == this.closeFileSeq) && (info.blockNumber == this.closeBlockNumber)) {
				this.setBlockAsLast(info);
				return null;
			}
		}

		final BlockId blockId = new BlockId(info.blockNumber);
		this.currentReader = null;
		this.currentReader = this.manager.getFileReader(info.fileSeq, this.jvm_UUID, this.context, this);
		this.currentReader.fetchBlockStatus(blockId);
		if (!blockId.last) {
			final BlockId nextBlockId = this.currentReader.getNextBlock(blockId);
			return new BlockInfo(this.id, info.fileSeq, nextBlockId.blockNumber, this.jvmId);
		}

		// At the end of a file, block 0 of the next file is tried. A RenreviaRuntimeException from
		// the manager (file missing or excluded) marks the current block last and stores it as the
		// close point, and null is returned.
		final int seq = info.fileSeq + 1;

		try {
			this.currentReader = this.manager.getFileReader(seq, this.jvm_UUID, this.context, this);
		}
		catch (final RenreviaRuntimeException e) {
			this.currentReader = null;
			this.setBlockAsLast(info);
			this.closeBlockNumber = info.blockNumber;
			this.closeFileSeq = info.fileSeq;
		}
		if (this.currentReader == null) {
			return null;
		}

		final BlockInfo blockInfo = new BlockInfo(this.id, seq, 0, this.manager.getLogSetType());
		if ((blockInfo.fileSeq == this.closeFileSeq) && (blockInfo.blockNumber == this.closeBlockNumber)) {
			this.setBlockAsLast(blockInfo);
		}
		return blockInfo;
	}

	protected void close() {
		// Only the manager link is dropped; the file reader references are released by the
		// manager's closeMessageReader.
		this.manager = null;
	}

	/**
	 * Returns the remote external id of a DELAGATE mark, or null for other marks. When the
	 * instance lacks it, the id is looked up through the current file reader's delegate link and
	 * stored on the instance, so this needs a prior read or navigation call.
	 */
	public String getDelegateExternalRemoteId(final EventInstanceMark mark) {
		if (mark.getMark() == EventInstanceMark.DELAGATE) {
			String remoteExternalId = mark.getInstance().getRemoteExternalId();
			if (remoteExternalId == null) {
				remoteExternalId = this.getDelagateLink(mark.getInstance().getExternalId());
				if (remoteExternalId != null) {
					mark.getInstance().setRemoteExternalId(remoteExternalId);
				}
				return remoteExternalId;
			}
			else {
				return remoteExternalId;
			}
		}
		return null;
	}

	/**
	 * Returns null for a lone message or for a delegate without a remote id. A resolvable delegate
	 * gives a new list starting with its mark, passed to SubtituteDelegate with both shared
	 * collections. Any other input comes back unchanged.
	 */
	public List getSubtitutionIfDelegates(final List data) {
		if (data.size() == 1) {
			final Object msg = data.get(0);
			if (msg instanceof MessageWrapper) {
				return null;
			}
			else {
				final EventInstanceMark mark = (EventInstanceMark)msg;
				if (mark.getMark() == EventInstanceMark.DELAGATE) {
					final String remoteExternalId = this.getDelegateExternalRemoteId(mark);
					if (remoteExternalId != null) {
						final ArrayList subtitue = new ArrayList();
						subtitue.add(mark);
						new SubtituteDelegate(mark, subtitue, this.getLogSetType(), this.handledDelegates, this.handledRecieves);
						return subtitue;
					}
					return null;
				}
				else {
					return data;
				}
			}
		}
		return data;
	}

	/**
	 * Command-line dump: args[0] is the root event's external id. Blocks are printed forward until
	 * one is last or getNextBlock returns null. The reader is closed inside try, and closed in
	 * finally only if an exception came first, since reader is nulled after the normal close.
	 */
	public static void main(final String[] args) {
		final String externalId = args[0];
		final LogStore store = Execution.context().log().getLogStore();
		final ConsoleStoreWriter writer = new ConsoleStoreWriter(null, store.getStoreUtils());
		MessageReader reader = null;
		try {
			reader = store.getNewMessageReader(1, externalId);
			BlockInfo info = reader.getFirstBlock();
			final ArrayList data = new ArrayList();
			reader.getBlockData(info, data);
			final StoreUtils utils = store.getStoreUtils();
			MessageReader.dumpMessages(reader, data, writer, utils);
			while (!info.last) {
				data.clear();
				info = reader.getNextBlock(info);
				if (info == null) {
					break;
				}
				reader.getBlockData(info, data);
				MessageReader.dumpMessages(reader, data, writer, utils);
			}
			store.closeMessageReader(1, reader.getId());
			reader = null;
			return;
		}
		finally {
			if (reader != null) {
				store.closeMessageReader(1, reader.getId());
			}
			reader = null;
		}
	}

	public static void dumpMessages(final MessageReader messageReader, final ArrayList data, final ConsoleStoreWriter writer, final StoreUtils utils) {
		final int size = data.size();
		for (int i = 0; i < size; i++) {
			final Object msg = data.get(i);
			if (msg instanceof MessageWrapper) {
				// Messages use the overload with three true flags and marks use the short one,
				// both against the events DB version of the reader's current file; the writer is
				// flushed once per block.
				utils.logMessage(messageReader.getEventsDBVersion(), (MessageWrapper)msg, writer, true, true, true);
			}
			else {
				final EventInstanceMark mark = (EventInstanceMark)msg;
				utils.logMessage(messageReader.getEventsDBVersion(), mark, writer);
			}
		}
		writer.flushLog();
	}

	public int getLogSetType() {
		return this.manager.getLogSetType();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.close();
	}

	private String getDelagateLink(final String externalId) {
		return this.currentReader.getDelagateLink(externalId);
	}

	public int getId() {
		return this.id;
	}

	public StoreEventInstance getEvent() {
		return this.event;
	}
}
