package com.renrevia.request;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.junit.RenreviaTestCase;
import com.renrevia.util.xml.Node;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This will contain all user questions Most questions are individual QuestionEntry objects
 */
public class QuestionHistory extends Node
	implements
		Externalizable,
		INameConstants {
	// how many entries will we keep track of?
	protected int maxEntries = 3;

	// how many entries are currently in the history?
	protected int currentEntryCount = 0;

	static {
		new String("$Id: QuestionHistory.java 42649 2012-06-18 16:26:55Z author1@vcs.example $");
	}

	/**
	 * Default maximum history size (by transactions) is three, unless configured otherwise.
	 */
	public QuestionHistory() {
		super("query");
		// A configured size is used only when it is positive. A missing or unloaded config keeps
		// the default of 3.
		try {
			Integer tmp = (Integer) Execution.context().config()
				.get(new Key("requestprocessor.questionHistorySize"));
			if (tmp != null) {
				int n = tmp.intValue();
				if (n > 0) {
					this.maxEntries = n;
				}
			}
		} catch (ConfigException ex) {
			//use default if not loaded
		}
	}

	/**
	 * Constructor
	 * @param maxEntries maximum size of history
	 */
	public QuestionHistory(int maxEntries) {
		super("query");
		// Zero or a negative value turns off the trimming in addEntry.
		this.maxEntries = maxEntries;
	}

	/**
	 * Add a user question entry to the history
	 * 
	 * @param entry question entry
	 */
	public synchronized void addEntry(QuestionEntry entry) {
		currentEntryCount++;
		// Entries are inserted at the head, so index 0 is always the newest entry.
		addChild(0, entry);

		// drop the oldest entries beyond the maximum
		if (maxEntries > 0 && getChildren().size() > maxEntries) {
			// Positions 1 through maxEntries are kept and every entry after them is removed. For
			// example, with maxEntries 2 and three children, only the third one is removed.
			int count = 1;
			for (ListIterator it = getChildren().listIterator(); it.hasNext();) {
				it.next();
				if (count++ > maxEntries) {
					currentEntryCount--;

					it.remove();
				}
			}
		}
	}

	/**
	 * Add a user question entry to the history; once the history is full the most recent entry
	 * is replaced instead
	 * 
	 * @param entry question entry
	 */
	public synchronized void addForcedEntry(QuestionEntry entry) {
		// This compares the running count, not the size of the child list, so it only replaces
		// once the count has gone above maxEntries.
		if (currentEntryCount > maxEntries) { // full
			List children = getChildren();
			children.remove(0);
			addChild(0, entry);
		} else { // not full
			currentEntryCount++;
			addChild(0, entry);
		}
	}

	/**
	 * This function puts the entry whose transaction id equals oldTransactionId at the head
	 * of the list and changes its transaction id to newTransactionId.
	 * 
	 * @param oldTransactionId old transaction identifier
	 * @param newTransactionId transaction identifier to switch to
	 */
	public synchronized void makeLatestEntry(int oldTransactionId, int newTransactionId) {
		QuestionEntry oldEntry = null;
		List l = getChildren();
		if (l != null) {
			for (ListIterator it = l.listIterator(); it.hasNext();) {
				oldEntry = (QuestionEntry) it.next();
				if (oldEntry.getTransactionId() == oldTransactionId) {
					it.remove();
					currentEntryCount--;
					oldEntry.setTransactionId(newTransactionId);
					// Goes through addEntry, so the moved entry also counts toward the count and
					// the trimming.
					this.addEntry(oldEntry);
					return;
				}
				oldEntry = null;
			}
		}
	}

	public synchronized QuestionEntry getMostRecentEntry() {
		List children = getChildren();
		if (children != null && children.size() > 0) {
			return (QuestionEntry) children.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Get the most recent user question
	 * 
	 * @return question entry
	 */
	public synchronized QuestionEntry getLatestEntry() {
		QuestionEntry rc = null;
		for (Iterator it = getChildren().iterator(); it.hasNext();) {
			rc = (QuestionEntry) it.next();
			// want the most recently
			if (true) {
				break;
			}
		}
		return rc;
	}

	/**
	 * Rollback the question history by transaction identifier (first match, remove the rest)
	 * 
	 * @param transactionId identifier to rollback to
	 * @return question entry
	 */
	public synchronized QuestionEntry rollback(int transactionId) {
		QuestionEntry rc = null;
		List l = getChildren();
		if (l != null) {
			for (ListIterator it = l.listIterator(); it.hasNext();) {
				rc = (QuestionEntry) it.next();
				// Entries are stored newest first. Removing from the head until an entry's
				// transaction id is at or below the target rolls back to that entry, and the
				// result is null if every entry is removed.
				if (rc.getTransactionId() <= transactionId) {
					// retain this one
					return rc;
				} else {
					// rollback
					it.remove();
					currentEntryCount--;
					rc = null;
					// keep going
				}
			}
		}
		return rc;
	}

	/**
	 * Get an entry by its transactionId, or null if there is none
	 * 
	 * @param transactionId identifier to search on
	 * @return question entry
	 */
	public synchronized QuestionEntry getEntry(int transactionId) {
		// Integer.MIN_VALUE is the sentinel for "no id given".
		return getEntry(transactionId, Integer.MIN_VALUE);
	}

	/**
	 * @param priorTransactionId prior transaction id
	 * @param thisTransactionId this transaction id
	 * @return question entry
	 */
	public synchronized QuestionEntry getEntry(int priorTransactionId, int thisTransactionId) {
		// With no prior id, this falls back to the given id, or to the latest entry when neither
		// id is given.
		if (priorTransactionId == Integer.MIN_VALUE) {
			if (thisTransactionId == Integer.MIN_VALUE) {
				return getLatestEntry();
			} else {
				return getEntry(thisTransactionId, Integer.MIN_VALUE);
			}
		}
		List l = getChildren();
		if (l != null) {
			for (ListIterator it = l.listIterator(); it.hasNext();) {
				QuestionEntry tmp = (QuestionEntry) it.next();
				if (tmp.getTransactionId() == priorTransactionId) {
					return tmp;
				}
			}

			for (ListIterator it = l.listIterator(); it.hasNext();) {
				QuestionEntry tmp = (QuestionEntry) it.next();
				if (tmp.getTransactionId() == thisTransactionId) {
					return tmp;
				}
			}
		}
		return null;
	}

	/**
	 * get the second most recent user question from the entry
	 * 
	 * @return question entry
	 */
	public synchronized QuestionEntry getPreviousEntry() {
		QuestionEntry rc = null;
		// want the first and second most recently added nodes
		for (Iterator it = this.getChildren().iterator(); it.hasNext();) {
			if (it.hasNext()) {
				it.next();
			}
			if (it.hasNext()) {
				rc = (QuestionEntry) it.next();
				break; // don't need to continue
			}
		}
		return rc;
	}

	public Iterator iterator() {
		// The iterator is read-only, so the history can only change through the synchronized
		// methods.
		return Collections.unmodifiableList(getChildren()).iterator();
	}

	public static class Test extends RenreviaTestCase {
		public Test(String name) {
			super(name);
		}

		public static void main(String[] args) throws Exception {
			Test t = new Test("command line");
			t.testQuestionHistory();
			System.out.println("ok");
		}

		public void testQuestionHistory() {
			QuestionHistory h = new QuestionHistory(2);
			assertTrue(h.getChildren().size() == 0);
			QuestionEntry h1 = new QuestionEntry(0, "question1");
			h.addEntry(h1);
			assertEquals(h.getLatestEntry(), h1);
			assertTrue(h.getChildren().size() == 1);
			QuestionEntry h2 = new QuestionEntry(1, "question2");
			h.addEntry(h2);
			assertEquals(h.getLatestEntry(), h2);
			assertTrue(h.getChildren().size() == 2);
			QuestionEntry h3 = new QuestionEntry(2, "question3");
			h.addEntry(h3);
			assertEquals(h.getLatestEntry(), h3);
			assertTrue(h.getChildren().size() == 2);

			assertEquals(h.rollback(1), h2);
			assertTrue(h.getChildren().size() == 1);
			assertNull(h.rollback(0));
		}
	}

	public void writeDirectExternal(ObjectOutput out) throws IOException {
		out.writeInt(maxEntries);
		out.writeInt(currentEntryCount);

		// children - really questions
		List c = getChildren();
		int tmp = c.size();
		out.writeInt(tmp);
		for (int i = 0; i < tmp; i++) {
			QuestionEntry qe = (QuestionEntry) c.get(i);
			qe.writeDirectExternal(out);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		writeDirectExternal(out);
	}

	public static QuestionHistory readDirectExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
		// The maximum size given here is a placeholder, because readExternal replaces it with the
		// stored value.
		QuestionHistory rc = new QuestionHistory(1);
		rc.readExternal(in);
		return rc;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
		try {
			maxEntries = in.readInt();
			currentEntryCount = in.readInt();

			// children - really questions
			int tmp = in.readInt();
			for (int i = 0; i < tmp; i++) {
				// addChild appends in stream order, which keeps the newest-first order that
				// writeDirectExternal wrote.
				addChild(QuestionEntry.readDirectExternal(in));
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
}
