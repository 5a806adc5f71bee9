/*
 * Copies a remote counterpart's log messages into a caller's result list when an event instance is
 * marked as a delegate. The constructor opens a reader on the instance's own external id only to
 * look up the remote id, closing it in a finally block. subtitute then reads the remote id's
 * blocks in order and marks that id as handled.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class SubtituteDelegate {
	static {
		String revision_id = new String("$Id: SubtituteDelegate.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
	}

	String externalId;
	String remoteExternalId;
	int logSetType;

	public SubtituteDelegate(EventInstanceMark mark, ArrayList result, int setType, Map remoteDelegateMap, Set handeledReceives) {
		super();
		logSetType = setType;
		externalId = mark.getInstance().getExternalId();
		LogStore store = Execution.context().log().getLogStore();
		MessageReader reader = store.getNewMessageReader(setType, externalId);
		// Stays null unless the mark is the delegate mark and the lookup finds a remote id.
		// subtitute reads this field and logSetType, so both must be set before it runs.
		remoteExternalId = null;

		try {
			// mark 3 denotes a delegate whose remote messages are substituted in
			if (mark.getMark() == EventInstanceMark.DELAGATE) {
				remoteExternalId = reader.getDelegateExternalRemoteId(mark);
				if (remoteExternalId != null) {
					subtitute(result, remoteDelegateMap, handeledReceives);
				}
			}
		} finally {
			store.closeMessageReader(setType, reader.getId());
		}
	}

	private void subtitute(ArrayList result, Map remoteRDMap, Set handledReceives) {
		MessageReader reader = null;
		LogStore store = Execution.context().log().getLogStore();
		try {
			reader = store.getNewMessageReader(logSetType, remoteExternalId);
			reader.setHandledRD(remoteRDMap, handledReceives);
			BlockInfo block = reader.getFirstBlock();
			ArrayList data = new ArrayList();
			reader.getBlockData(block, data);
			for (int i = 0; i < data.size(); i++) {
				result.add(data.get(i));
			}
			// Stops at the block flagged last or when getNextBlock returns null, so a single-block
			// set never enters the loop.
			while (block.last == false) {
				data.clear();
				block = reader.getNextBlock(block);
				if (block == null) {
					break;
				}
				reader.getBlockData(block, data);
				for (int i = 0; i < data.size(); i++) {
					result.add(data.get(i));
				}
			}
			// Recorded only after every block was copied, because an exception skips this line.
			handledReceives.add(remoteExternalId);
			store.closeMessageReader(logSetType, reader.getId());
			reader = null;
		} finally {
			if (reader != null) {
				store.closeMessageReader(0, reader.getId());
			}
			reader = null;
		}
	}

	public static void main(String args[]) {
	}
}
