/*
 * Picks query workers at random from the group's available list. Every pick happens under the base
 * class lock, so each call sees one consistent list.
 */
package com.renrevia.query.distributed.transport;

import java.util.Random;

public class RandomBalancer extends BalancerBase {

	static {
		new String("$Id: RandomBalancer.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
	}

	/**
	 * The seed mixes the current time with this object's hash code, so balancers created in the
	 * same millisecond still tend to get different sequences.
	 */
	Random random = new Random(System.currentTimeMillis() + hashCode());

	public RandomBalancer(String parGroupName) {
		super(parGroupName);
	}

	@Override
	public QueryWorkerReference selectNextWorker() throws DistributedQueryException {
		int idx = 0;

		synchronized (lock) {
			if (isShutdown()) {
				throw new DistributedQueryException("GROUP_DISPATCHER_SHUTDOWN", new Object[] { this });
			}
			// Both a null list and an empty list are reported as having no worker available.
			if (availableQueryWorkerRefs == null || availableQueryWorkerRefs.size() == 0) {
				throw new DistributedQueryException("NO_QUERY_WORKER_AVAILABLE", new Object[] { groupName });
			}

			idx = random.nextInt(availableQueryWorkerRefs.size());
			// The list is read under the lock, so a concurrent change cannot make idx stale.
			return (QueryWorkerReference) availableQueryWorkerRefs.get(idx);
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

			// Asking for more workers than exist returns all of them in list order, without any
			// shuffling.
			if (parNumberWorkers > availableQueryWorkerRefs.size()) {
				rc = (QueryWorkerReference[]) availableQueryWorkerRefs.toArray(new QueryWorkerReference[0]);
			} else {
				// A negative count gives an empty array, and the loop below does not run.
				rc = new QueryWorkerReference[Math.max(parNumberWorkers, 0)];
				// picks distinct workers at random until enough are chosen
				boolean[] used = new boolean[availableQueryWorkerRefs.size()];
				// The loop ends because the count is at most the list size; for example, 2 of 3
				// workers repeats draws until two different indices have been seen.
				for (int count = 0; count < parNumberWorkers;) {
					int idx = random.nextInt(availableQueryWorkerRefs.size());
					if (!used[idx]) {
						rc[count++] = (QueryWorkerReference) availableQueryWorkerRefs.get(idx);
						used[idx] = true;
					}
				}
			}
		}

		return rc;
	}

}
