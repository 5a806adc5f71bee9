package net.lanbebex.http;

/**
 * A recoverable error (e.g. no local port free): the attempt is not counted as a try.
 */
public class HttpRetryException extends HttpException {
	private static final long serialVersionUID = 1L;

	public HttpRetryException(String msg) {
		super(msg);
	}

	public HttpRetryException(Throwable cause) {
		// The cause's text becomes the message, as in HttpException.
		super(cause);
	}
}
