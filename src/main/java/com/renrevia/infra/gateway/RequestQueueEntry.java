package com.renrevia.infra.gateway;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.request.Request;
import com.renrevia.request.Response;

/**
 * Instances of this class will occupy each queue position. The entry is responsible for tracking the request to be executed, the
 * response, the unique request id, the request context--that is from where the request originates. Maintains times
 */
public class RequestQueueEntry {
	static {
		new String("$Id: RequestQueueEntry.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	private static Object idSemaphore = new Object();
	// ids are positive non-zero valued long primitives.
	private static long idGenerator = 0;

	private Request request;
	private String xmlSession; // xml string of the session
	private Response response;
	private ArchExecution context;

	private long id;
	private long enqueueTime;
	private long startTime;
	private long endTime;
	private int enqueuePosition;
	private EventInstance delegatedEvent;
	private String threadName;

	public RequestQueueEntry(Request request, String xmlSession, ArchExecution context) {
		this.request = request;
		this.xmlSession = xmlSession;
		this.response = null;
		this.context = context;

		// sync on static, generate id.
		synchronized (idSemaphore) {
			// Ids start at 1 and increase by one per entry across all queues; the static lock
			// keeps two entries from getting the same id.
			++idGenerator;
			this.id = idGenerator;
		}
	}

	/**
	 * Stores the response in the queue entry.
	 */
	public void setResponse(Response response) {
		this.response = response;
	}

	/**
	 * Get the response for the request.
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * Get the request to get a response for.
	 */
	public Request getRequest() {
		return request;
	}

	/**
	 * Returns the session to be used when executing the request.
	 */
	public String getXMLSession() {
		return xmlSession;
	}

	/**
	 * Gets the unique request id.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Gets the context that was valid when this request was originated.
	 */
	public ArchExecution context() {
		return context;
	}

	/**
	 * Tracks the enqueue position and time. This is useful in providing information to users when they are waiting for a request to be
	 * processed.
	 */
	public void enqueue(int enqueuePosition) {
		this.enqueuePosition = enqueuePosition;
		this.enqueueTime = System.currentTimeMillis();
	}

	/**
	 * Gets the enqueue position.
	 */
	public int getEnqueuePosition() {
		return enqueuePosition;
	}

	/**
	 * Gets the enqueue time.
	 */
	public long getEnqueueTime() {
		return enqueueTime;
	}

	/**
	 * <p>
	 * The request is about to start processing. Records the start time. Valid during request execution.
	 * </p>
	 */
	public long start() {
		startTime = System.currentTimeMillis();
		return startTime;
	}

	/**
	 * Returns the time recorded when start was called.
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Processing on the entry has finished.
	 */
	public long end() {
		endTime = System.currentTimeMillis();
		return endTime;
	}

	/**
	 * Returns the time recorded when end was called.
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Gets the amount of time this request was in the queue.
	 */
	public int getQueueDuration() {
		int rc = -1;
		// A time of zero means it was never recorded, so -1 is returned instead of a misleading
		// difference.
		if ((enqueueTime <= 0) || (startTime <= 0)) {
			// times not recorded yet; leave -1
		}
		else {
			// Cast to int, e.g. enqueued at 1000 and started at 1250 gives 250 ms; a gap over
			// about 24 days would overflow.
			rc = (int) (startTime - enqueueTime);
		}
		return rc;
	}

	/**
	 * Gets the amount of time it took to process this request. This time does not include the duration it was in the queue, only the time
	 * the server actually spent processing the request.
	 */
	public int getProcessDuration() {
		int rc = -1;
		// -1 until both start and end are recorded.
		if ((startTime <= 0) || (endTime <= 0)) {
			// times not recorded yet; leave -1
		}
		else {
			rc = (int) (endTime - startTime);
		}
		return rc;
	}

	/**
	 * Set the event that will generate the delegated event.
	 */
	public synchronized void setDelegatedEvent(EventInstance delegatedEvent) {
		this.delegatedEvent = delegatedEvent;
	}

	/**
	 * Get the event that will generate the delegated event and empties it.
	 */
	public synchronized EventInstance getDelegatedEvent() {
		// Returning the event clears it, so a second call yields null.
		EventInstance rc = delegatedEvent;
		delegatedEvent = null;
		return rc;
	}

	/**
	 * This method determines the equality ofthis object with respect and a passed in object. equality will be tested by contrasting the ID
	 * values.
	 * 
	 * pOther is the other parm that will be contrasted with this object
	 * 
	 * return will be what the evaluation displays.
	 */
	public boolean equals(RequestQueueEntry pOther) {
		boolean vReturnValue = false;

		// A null argument throws NullPointerException.
		if (pOther.getId() == getId()) {
			vReturnValue = true;
		}
		return vReturnValue;
	}

	public void setThreadName(String threadName) {
		// Only the first thread name is kept; later calls are ignored.
		if (this.threadName == null){
			this.threadName = threadName;
		}
	}

	/**
	 * Gets requestAttribute info
	 */
	public Object[] getRequestInfo() {
		String requestType = request.getType();
		
		String keyData = "";
		// Only these request types report their question text as key data; all others report an
		// empty string.
		if (requestType.equals("AnswerQuestion") || 
		    requestType.equals("CCAAnswerQuestion") ||
		    requestType.equals("AnswerContact") ||
			requestType.equals("IMSearch")) {
			
			keyData = request.get("Question");	
		}
		
		String userName;
		try {
			userName = request.getUserName();
		}
		catch (RenreviaSecurityException ex) {
			//  NOTE: should not get here. 
			userName = "UNKOWN";
		}
		
		Object[] rc = { 
			new Integer(request.getSequence()),
			request.getType(),
			keyData,
			new Integer(request.getTransactionId()),
			request.getExtSessionId(),
			userName, 
			request.getUserAddress(), 
			threadName
		};
		
		return rc;
	}
}
