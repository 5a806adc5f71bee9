/*
 * Presents several child MessageReaders, one per virtual child of a StoreEventInfo, as one
 * sequence of blocks. Each group BlockInfo wraps a child's BlockInfo in childInfo. Navigation runs
 * through the current child's reader; when that child runs out, currentChildIndex moves to the
 * neighbouring child and continues from its first or last block. The group's first and last flags
 * are set only at child 0's first block and at the final child's last block.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.RenreviaRuntimeException;

import java.util.ArrayList;
import java.util.List;

public class MessageReaderGroup extends MessageReader {

	static {
		new String("$Id: MessageReaderGroup.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
	}

	private MessageReader currentReader;
	private ArrayList readers = new ArrayList();
	private StoreEventInfo rootEventInfo;
	private int currentChildIndex = -1;
	private CatalogBuildingContext catalogContext;
	private int childCount;
	/**
	 * -2 differs from every index, including the initial -1, so the first lookup always fetches a
	 * reader.
	 */
	private int currentReaderIndex = -2;

	public MessageReaderGroup(final MessageReaderManager manager, final int id, final CatalogBuildingContext context,
			final String excternalID) {
		super(manager, id, context, excternalID);
		throw new RenreviaRuntimeException("Not supported");
	}

	public int getCurrentChildIndex() {
		return this.currentChildIndex;
	}

	public void setCurrentChildIndex(final int index) {
		this.currentChildIndex = index;
	}

	public void setCurrentEventReaderNull() {
		this.currentReader = null;
	}

	public MessageReader getCurrentEventReader() {
		// The cached reader is reused only while currentChildIndex is unchanged; the index must be
		// 0 or more by now.
		if ((this.currentReader == null) || (this.currentReaderIndex != this.currentChildIndex)) {
			// Child readers are created lazily, one per child index
			if (this.readers.size() <= this.currentChildIndex) {
				// One reader is added per call, which matches navigation moving one index at a
				// time from 0.
				this.readers.add(this.manager.getNewMessageReader(this.rootEventInfo
						.getVirtualChildAt(this.catalogContext, this.currentChildIndex).getExternalId()));
			}
			this.currentReader = (MessageReader)this.readers.get(this.currentChildIndex);
			this.currentReaderIndex = this.currentChildIndex;
		}
		return this.currentReader;
	}

	public MessageReaderGroup(final MessageReaderManager manager, final int id, final CatalogBuildingContext context,
			final StoreEventInfo storeInfo) {
		// The base gets a null context, so its filter fields stay unset and all reading goes to
		// the children; catalogContext is kept for resolving virtual children.
		super(manager, id, null);
		this.rootEventInfo = storeInfo;
		this.catalogContext = context;
		this.childCount = this.rootEventInfo.getVirtualChildCount();
		this.id = id;
	}

	public static void main(final String[] args) {
	}

	@Override
	protected void close() {
		// Each child is closed through the manager so its file references are released. When this
		// runs from closeMessageReader it is already inside the manager's lock, which the
		// reentrant monitor allows.
		for (int i = 0; i < this.readers.size(); i++) {
			final MessageReader reader = (MessageReader)this.readers.get(i);
			this.manager.closeMessageReader(reader.getId());
		}
		this.readers.clear();
		super.close();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void getBlockData(final BlockInfo info, final List data) {
		// Data comes from the child's block; only the group wrapper becomes lastReadBlock.
		this.getCurrentEventReader().getBlockData(info.childInfo, data);
		this.lastReadBlock = info;
	}

	@Override
	public String getDelegateExternalRemoteId(final EventInstanceMark mark) {
		return this.getCurrentEventReader().getDelegateExternalRemoteId(mark);
	}

	@Override
	public StoreEventInstance getEvent() {
		return this.getCurrentEventReader().getEvent();
	}

	@Override
	public String getEventsDBVersion() {
		return this.getCurrentEventReader().getEventsDBVersion();
	}

	@Override
	public BlockInfo getFirstBlock() {
		if (this.childCount == 0) {
			return null;
		}
		// Always rewinds to child 0, but the wrapper is built only once, with the group's
		// startOffset copied onto it.
		this.currentChildIndex = 0;
		if (this.firstBlock == null) {
			final BlockInfo first = this.getCurrentEventReader().getFirstBlock();
			final BlockInfo rc = new BlockInfo(this.id, first.fileSeq, first.blockNumber, first.jvmId);
			this.setBlockAsFirst(rc);
			rc.childInfo = first;
			this.firstBlock = rc;
			rc.offset = this.startOffset;
		}
		return this.firstBlock;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public BlockInfo getNextBlock(final BlockInfo info) {
		if (this.childCount == 0) {
			return null;
		}
		if (info.last) {
			return null;
		}
		BlockInfo nextInfo = null;
		// Example with childCount 3: when child 1 has no next block, the index moves to 2 and that
		// child's first block is wrapped; if it is also that child's last block, the wrapper is
		// marked last.
		if (!info.childInfo.last) {
			nextInfo = this.getCurrentEventReader().getNextBlock(info.childInfo);
		}
		if (nextInfo == null) {
			// With the final child exhausted, null ends the walk.
			if (this.currentChildIndex == (this.childCount - 1)) {
				return nextInfo;
			}
			this.currentChildIndex++;
			nextInfo = this.getCurrentEventReader().getFirstBlock();
		}
		final BlockInfo rc = new BlockInfo(this.id, nextInfo.fileSeq, nextInfo.blockNumber, nextInfo.jvmId);
		rc.childInfo = nextInfo;
		if ((this.currentChildIndex == (this.childCount - 1)) && nextInfo.last) {
			this.setBlockAsLast(rc);
		}
		return rc;
	}

	@Override
	public BlockInfo getPrevBlock(final BlockInfo info) {
		if (this.childCount == 0) {
			return null;
		}
		if (info.first) {
			return null;
		}

		BlockInfo prevInfo = null;
		if (!info.childInfo.first) {
			prevInfo = this.getCurrentEventReader().getPrevBlock(info.childInfo);
		}
		if (prevInfo == null) {
			if (this.currentChildIndex == 0) {
				return prevInfo;
			}
			this.currentChildIndex--;
			// Stepping back into an earlier child uses its getLastBlock, which is non-null only
			// after that child has been read to its end.
			prevInfo = this.getCurrentEventReader().getLastBlock();
		}
		final BlockInfo rc = new BlockInfo(this.id, prevInfo.fileSeq, prevInfo.blockNumber, prevInfo.jvmId);
		rc.childInfo = prevInfo;
		if ((this.currentChildIndex == 0) && prevInfo.first) {
			this.setBlockAsFirst(rc);
		}
		return rc;
	}

	@Override
	public void setStartOffset(final long offset) {
		this.startOffset = offset;
		// Before getFirstBlock sets an index, only the group keeps the offset.
		if (this.currentChildIndex >= 0) {
			this.getCurrentEventReader().setStartOffset(offset);
		}
	}

	@Override
	public int getBlockSize(final BlockInfo info) {
		// Sizes come from the current child's reader, so only blocks read while that child is
		// current are found; a block without childInfo counts as 0.
		if (info.childInfo != null) {
			return this.getCurrentEventReader().getBlockSize(info.childInfo);
		}
		return 0;
	}
}
