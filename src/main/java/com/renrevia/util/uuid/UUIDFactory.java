package com.renrevia.util.uuid;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Hands out UUIDs from a pool that is refilled in batches, so that the callers do not each
 * wait on the secure random generator. One UUID stands for the whole JVM.
 */
public class UUIDFactory
{

	/**
	 * Made once when the class is loaded, so all factories share it.
	 */
	private static final UUID JVM_UUID = UUID.randomUUID();

	private final UUIDGenerator generator = new UUIDGenerator();

	private final LinkedList pool = new LinkedList();

	private final int poolSize;

	private final int refillLevel;

	/**
	 * @param poolSize number of UUIDs made at a refill
	 * @param refillFraction the pool is refilled when it holds no more than this fraction of
	 *            poolSize (0 refills only when empty)
	 */
	public UUIDFactory(int poolSize, double refillFraction)
	{
		// A poolSize below 1 is raised to 1.
		this.poolSize = Math.max(poolSize, 1);
		// Example: poolSize 100 and fraction 0.1 give refillLevel 10. The level stays below
		// poolSize, so a full pool is not refilled; a negative fraction gives 0.
		this.refillLevel = (int)Math.max(0, Math.min(this.poolSize - 1, this.poolSize * refillFraction));
	}

	/**
	 * @return a new UUID, different from all others handed out.
	 */
	public synchronized UUID getUUID()
	{
		// After a refill the pool holds poolSize, at least 1, and otherwise it holds more than
		// refillLevel, so removeFirst always finds an element.
		if (pool.size() <= refillLevel)
		{
			while (pool.size() < poolSize)
			{
				pool.add(generator.getUUID());
			}
		}
		return (UUID)pool.removeFirst();
	}

	/**
	 * @return the UUID of this JVM: the same for every call and every factory of the process.
	 */
	public UUID getJVMWideUUID()
	{
		return JVM_UUID;
	}
}
