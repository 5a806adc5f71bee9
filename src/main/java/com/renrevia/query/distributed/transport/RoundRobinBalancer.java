/*
 * Hands out query workers from the group's available list in turn. It keeps a cursor that survives
 * between calls and is moved only while holding the base class lock.
 */
package com.renrevia.query.distributed.transport;

/**
 * This load balancer directs requests to each worker in a round-robin fashion.
 */
public class RoundRobinBalancer extends BalancerBase {

	static {
		new String("$Id: RoundRobinBalancer.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
	}

	/**
	 * Starts at 0 and is advanced before use, so the first pick is index 1 whenever more than one
	 * worker is available.
	 */
	protected int lastUsedWorkerIndex;

	public RoundRobinBalancer(String parGroupName) {
		super(parGroupName);
	}

	/**
	 * Round robin each request among the list of available query worker references.
	 */
	@Override
	public QueryWorkerReference selectNextWorker() throws DistributedQueryException {
		synchronized (lock) {
			if (isShutdown()) {
				throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[] { this });
			}
			if (availableQueryWorkerRefs == null || availableQueryWorkerRefs.size() == 0) {
				throw new DistributedQueryException("NO_QUERY_WORKER_AVAILABLE", new Object[] { groupName });
			}

			// index() assumes the list is non-null and non-empty and that the lock is held, which
			// the two checks above guarantee.
			return (QueryWorkerReference) availableQueryWorkerRefs.get(index());
		}
	}

	@Override
	public QueryWorkerReference[] selectNextWorkers(int parNumberWorkers) throws DistributedQueryException {
		QueryWorkerReference[] rc = null;

		synchronized (lock) {
			if (isShutdown()) {
				throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[] { this });
			}
			if (availableQueryWorkerRefs == null || availableQueryWorkerRefs.size() == 0) {
				throw new DistributedQueryException("NO_QUERY_WORKER_AVAILABLE", new Object[] { groupName });
			}

			// An oversized request returns every worker in list order and leaves the cursor where
			// it was.
			if (parNumberWorkers > availableQueryWorkerRefs.size()) {
				rc = (QueryWorkerReference[]) availableQueryWorkerRefs.toArray(new QueryWorkerReference[0]);
			} else {
				rc = new QueryWorkerReference[Math.max(parNumberWorkers, 0)];
				// Consecutive indices are distinct because the count is at most the size; for
				// example, size 3 with the cursor at 2 and a request for 2 yields indices 0 and 1.
				for (int count = 0; count < parNumberWorkers; count++) {
					rc[count] = (QueryWorkerReference) availableQueryWorkerRefs.get(index());
				}
			}
		}

		return rc;
	}

	/**
	 * Advances to the next worker index, wrapping around to the first worker.
	 */
	protected int index() {
		lastUsedWorkerIndex++;
		// Comparing with the current size also resets a cursor left out of range after the list
		// shrank.
		if (lastUsedWorkerIndex >= availableQueryWorkerRefs.size()) {
			lastUsedWorkerIndex = 0;
		}

		return lastUsedWorkerIndex;
	}

}
