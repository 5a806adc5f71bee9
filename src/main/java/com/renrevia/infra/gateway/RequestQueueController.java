/*
 * Builds a request queue from a configuration map. It requires a name, a queue size and a consumer
 * thread count, checks them, picks the threaded or calling-thread implementation and applies a
 * positive timeout. Any exception, including a ClassCastException from a value that is not a Map
 * or an entry of the wrong type, is rethrown as ConfigControllerException with the original value.
 */
package com.renrevia.infra.gateway;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.Execution;

import java.util.Map;

/**
 * Controller for request queue.
 */
public class RequestQueueController implements Controller, ILogConstants, IConfigConstants {
	static {
		new String("$Id: RequestQueueController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	public Object get(Object value) throws ConfigControllerException {
		RequestQueue rc = null;
		try {
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}
			Map values = (Map) value;

			String name = null;
			Integer size = null;
			Integer consumerThreads = null;
			Integer priority = null;
			Long timeout = null;
			Boolean threaded = null;
			name = (String) values.get("name");
			size = (Integer) values.get("size");
			consumerThreads = (Integer) values.get("consumerThreads");
			timeout = (Long) values.get("timeout");
			threaded = (Boolean) values.get("threaded");

			// The name is trimmed before the check, so "  " is rejected and " q1 " is stored as
			// "q1".
			if ((name == null) || ((name = name.trim()).length() == 0)) {
				throw new IncompleteConfigurationException("NO_NAME");
			}

			if (size == null) {
				throw new IncompleteConfigurationException("NO_QUEUE_SIZE");
			}

			if (consumerThreads == null) {
				throw new IncompleteConfigurationException("NO_CONSUMER_THREADS");
			}

			int nSize = size.intValue();
			// Both size and consumerThreads must be at least 1; for example 0 throws
			// ConfigurationException carrying the bad value.
			if (nSize <= 0) {
				throw new ConfigurationException("BAD_QUEUE_SIZE", size);
			}

			int nConsumerThreads = consumerThreads.intValue();
			if (nConsumerThreads <= 0) {
				throw new ConfigurationException("BAD_CONSUMER_THREADS", consumerThreads);
			}

			int nPriority = Thread.currentThread().getPriority();
			if (priority != null) {
				nPriority = priority.intValue();

				// Prevent bad priority value
				if (nPriority < 1 || nPriority > 10) {
					Execution.context().log().event(LOG_FATAL, "BAD_CONSUMER_THREAD_PRIORITY", priority);
					nPriority = Thread.currentThread().getPriority();
				}
			}

			// A missing or true flag gives RequestQueueImpl. Only an explicit false selects
			// NonThreadingRequestQueueImpl, which runs requests on the caller's thread and uses
			// consumerThreads as its limit on concurrent requests.
			if (threaded == null || threaded.equals(Boolean.TRUE)) {
				rc = new RequestQueueImpl(name, nSize, nConsumerThreads, nPriority);
			}
			else {
				rc = new NonThreadingRequestQueueImpl(name, nSize, nConsumerThreads, nPriority);
			}
			
			// A missing, zero or negative timeout leaves the queue's own default in place;
			// NonThreadingRequestQueueImpl starts at 40000 ms.
			if (timeout != null) {
				long tmp = timeout.longValue();
				if (tmp > 0)
					rc.setTimeout(tmp);
			}
		}
		catch (Exception ex) {
			throw new ConfigControllerException(value, ex);
		}

		return rc;
	}
}
