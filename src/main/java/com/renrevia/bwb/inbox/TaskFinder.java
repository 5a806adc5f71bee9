package com.renrevia.bwb.inbox;

import com.renrevia.bwb.BWBException;

/**
 * Defines the required functionality for any implementation
 * that is responsible for searching the repository for Inbox
 * items that need to be processed.
 */
public interface TaskFinder
{
	/**
	 * Implementations search for Inbox items that need processing.
	 */
	public void findTasks() throws BWBException;
}
