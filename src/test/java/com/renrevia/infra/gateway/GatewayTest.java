/*
 * Tests the gateway at three levels: the XML process(String) entry point of a booted instance,
 * RequestQueueManager over an inline RequestQueue, and RequestQueueImpl with no consumer. The
 * request helper builds the message XML with a fixed TransactionId of 1 and appends any extra
 * element, such as the returned session. The queue tests run their helper threads as daemons, so a
 * wait that never ends can't keep the JVM alive.
 */
package com.renrevia.infra.gateway;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.request.Request;
import com.renrevia.request.Response;

import java.util.HashMap;

import org.junit.Test;

/**
 * The gateway service's XML interface (process(String)): a client sends back the session element
 * of the previous response with its next request. Boots the instance on the example installation
 * (java.io.tmpdir must be a folder of the test's own).
 */
public class GatewayTest
{
	private static String request(String type, String extra)
	{
		return "<message type=\"request\"><params><param name=\"type\">" + type + "</param>"
			+ "<param name=\"TransactionId\">1</param></params>" + extra + "</message>";
	}

	@Test
	public void theSessionComesBackWithAnAnswerAndAfterAParseError() throws Exception
	{
		ExampleInstallation.use();
		IGateway gateway = ArchExecution.context().gateway();
		String first = gateway.process(request("EmptyRequest", ""));
		// Cuts the whole session element from the first response, from "<session" to the end of
		// its closing tag; if either is missing, substring throws.
		String session = first.substring(first.indexOf("<session"), first.indexOf("</session>") + "</session>".length());
		// Takes the id attribute with its quotes: from ' id="' to the next quote after the value,
		// where +5 skips the five characters of ' id="', so ' id="abc" x' yields ' id="abc"'.
		String id = session.substring(session.indexOf(" id=\""), session.indexOf('"', session.indexOf(" id=\"") + 5) + 1);

		String answer = gateway.process(request("EmptyRequest", session));
		assertTrue(answer, answer.startsWith("<message type=\"response\"") && answer.contains(id));

		// The unclosed element makes the message unparsable, yet the error reply must still carry
		// the session id.
		String error = gateway.process(request("EmptyRequest", session + "<unclosed>"));
		assertTrue(error, error.startsWith("<message type=\"error\"") && error.contains(id));
	}

	@Test
	public void aFinishedRequestWakesEveryQueueWaiter() throws Exception
	{
		// Set by execute, so isIdle reports true only once a request has run.
		final boolean[] idle = { false };
		RequestQueue queue = new RequestQueue() {
			public void setTimeout(long timeout) {}
			public void setStatistics(GatewayStatistics stats) {}
			public Response execute(Request request, String xmlSession) { idle[0] = true; return null; }
			public String getName() { return "q"; }
			public int queueLength() { return 0; }
			public boolean isIdle() { return idle[0]; }
			public RequestQueueInfo getRequestQueueInfo(boolean a, boolean q, String[] attributes) { return null; }
			public void setMonitor(RequestQueueMonitor monitor) {}
		};
		final RequestQueueManager manager = new RequestQueueManager(queue, new HashMap());
		Thread[] waiters = new Thread[2];
		for (int i = 0; i < waiters.length; i++) {
			waiters[i] = new Thread(() -> manager.waitForEmptyQueues());
			waiters[i].setDaemon(true);
			waiters[i].start();
		}
		// Each waiter must be in TIMED_WAITING, that is inside its timed wait, before execute
		// runs, so the wake-up can't come before they wait.
		for (int i = 0; i < waiters.length; i++)
			while (waiters[i].getState() != Thread.State.TIMED_WAITING)
				Thread.sleep(10);
		// execute must wake both waiters; if only one were woken, the other would still be alive
		// after its join.
		manager.execute(new Request("EmptyRequest"));
		for (int i = 0; i < waiters.length; i++) {
			// join waits at most 5000 ms; a waiter still alive afterwards fails the assertion.
			waiters[i].join(5000);
			assertTrue("waiter " + i + " still waits", !waiters[i].isAlive());
		}
	}

	@Test
	public void aWakeUpWithoutAResponseWaitsOnAndFailsAtTheTimeout() throws Exception
	{
		ExampleInstallation.use();
		// no consumer takes the request; this test wakes its caller once without a response
		final RequestQueueImpl queue = new RequestQueueImpl("unserved", 10, 0, Thread.NORM_PRIORITY);
		queue.setStatistics(new GatewayStatistics());
		queue.setTimeout(2000);
		// The waker polls until the request is queued, takes the first entry under the queue's
		// lock and notifies it while holding the entry's own lock, as notify requires.
		Thread waker = new Thread(() -> {
			try {
				while (queue.queueLength() == 0)
					Thread.sleep(10);
				Object entry;
				synchronized (queue.queue) {
					entry = queue.queue.get(0);
				}
				synchronized (entry) {
					entry.notify();
				}
			} catch (InterruptedException e) {
			}
		});
		waker.setDaemon(true);
		waker.start();
		try {
			// execute must not return after the early wake-up; it has to wait on until the 2000 ms
			// timeout and then throw.
			fail("returned " + queue.execute(new Request("EmptyRequest"), null));
		} catch (Exception expected) {
		}
		// After the timeout the request must have been removed from the queue.
		assertTrue("the timed-out request is still queued", queue.queueLength() == 0);
	}
}
