package com.renrevia.analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Implementation for a log entry group backed by memory.  This takes an in memory approach to
 * storing a transactions log entries.
 */
class MemoryLogEntryGroup 
	extends AbstractLogEntryGroup 
	implements Serializable {
	private static final long serialVersionUID = 8100L;

	/**
	 * Holds leaf entries and nested groups in insertion order; the iterator reads this list live.
	 */
	List entries = new ArrayList();
	
	/**
	 * Constructor given a transaction id
	 * @param transId the transaction id of the log entry group (e.g. "transaction 1")
	 * @throws Exception
	 */
	public MemoryLogEntryGroup(String transId) 
		throws Exception { 
		super(transId);
	}

	/**
	 * Constructor given a transaction id
	 * @param transId the transaction id of the log entry group
	 * @throws Exception
	 */
	public MemoryLogEntryGroup(UUID transId) 
		throws Exception { 
		super(transId);
	}
	
	/* (non-Javadoc)
	 * @see com.renrevia.analytics.AbstractLogEntryGroup#add(com.renrevia.analytics.AbstractLogEntryGroup)
	 */
	public void add(AbstractLogEntryGroup bucket) { 
		entries.add(bucket);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.analytics.AbstractLogEntryGroup#add(java.lang.Object)
	 */
	public void add(Object o) { 
		entries.add(o);
		// Adding a reference clears the resolved state; adding a plain entry or a group leaves it
		// unchanged.
		if (o instanceof LogEntryGroupReference) 
			/* We have a reference to a log entry group that we're not sure has a 
			   resolved state.  We'll make sure the resolved state is not resolved*/
			resolved(false);
	}	
	
	/* (non-Javadoc)
	 * @see com.renrevia.analytics.AbstractLogEntryGroup#iterator()
	 */
	public Iterator iterator() { 
		return new _Iterator();
	}

	/** 
	 * Iterator that will drill into nested log entry groups
     */
	class _Iterator 
		implements Iterator {
		private Iterator it;
		private Iterator bucketIt;
		private boolean checkNext = true;
		private boolean hasNext;
		private Object nextVal;
		
		_Iterator() { 
			it = entries.iterator();
		}
		
		/* Returns true if there is another object to process */
		public boolean hasNext() { 
			// Lookahead is cached so repeated hasNext() calls do not advance; next() clears the
			// flag to fetch the following value.
			if (checkNext) { 
				this.findNext();
				checkNext = false;
			}
			return hasNext;
		}

		/* Returns the next object to be consumed */
		public Object next() {
			if (!hasNext())
				throw new NoSuchElementException();
			checkNext = true;
			return nextVal;
		}
		
		/* Internally drills down into the log entry buckets */
		protected void findNext() { 
			// Flattens nested groups depth-first, one level per group: a child's own iterator
			// drills further. A group with no entries is skipped, so the loop continues until a
			// leaf or the end of this list.
			for(;;) {
				if (bucketIt == null) { 
					if (!it.hasNext()) { 
						nextVal = null;
						hasNext = false;
						break;
					}
					
					Object tmp = it.next();
					if (!(tmp instanceof AbstractLogEntryGroup)) {
						nextVal = tmp;
						hasNext = true;
						break;
					} else { 
						// The child group is stored as a group, never returned; only its contents
						// appear in iteration order.
						bucketIt = ((AbstractLogEntryGroup) tmp).iterator();
					}
				}
				
				if (bucketIt != null) { 
					if (bucketIt.hasNext()) { 
						nextVal = bucketIt.next();
						hasNext = true;
						break;
					} else { 
						bucketIt = null;
					}
				}					
			}
		}
		
		/* Removal is not supported */
		public void remove() { throw new UnsupportedOperationException(); }
	}
	
	/**
	 * Simple test
	 */
	public static void main(String args[]) throws Exception { 
		
		MemoryLogEntryGroup top = new MemoryLogEntryGroup("transaction 1");
		top.add(new Integer(11));
		
		MemoryLogEntryGroup b1 = new MemoryLogEntryGroup("transaction 2");
		top.add(b1);
		b1.add(new Integer(21));
		
		MemoryLogEntryGroup b2 = new MemoryLogEntryGroup("transaction 3");
		MemoryLogEntryGroup b3 = new MemoryLogEntryGroup("transaction 4");
		b3.add(new Integer(31));
		b3.add(new Integer(32));
		b2.add(b3);
		
		MemoryLogEntryGroup b4 = new MemoryLogEntryGroup("transaction 5");
		b4.add(new Integer(41));
		b4.add(new Integer(42));
		b2.add(b4);
	
		b1.add(b2);
		
		top.add(new Integer(12));
		

		// Expected output order: 11, 21, 31, 32, 41, 42, 12.
		Iterator it = top.iterator();
		while (it.hasNext()) 
			System.out.println(it.next());
	}
}
