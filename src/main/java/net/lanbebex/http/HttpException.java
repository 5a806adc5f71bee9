package net.lanbebex.http;

/**
 * An error while retrieving a document over HTTP. The download thread retries a plain
 * HttpException; the subclasses tell it to retry without counting the attempt
 * (HttpRetryException), not to retry (HttpNoRetryException), or that the download timed out
 * (HttpTimeoutException).
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String msg) {
		super(msg);
	}

	public HttpException(Throwable cause) {
		// A null cause gives a null message; otherwise the cause's text becomes the message shown
		// in logs.
		super(cause == null ? null : cause.toString(), cause);
	}
}
