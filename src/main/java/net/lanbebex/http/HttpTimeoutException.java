package net.lanbebex.http;

/**
 * The download made no progress within the download timeout.
 */
public class HttpTimeoutException extends HttpException {
	private static final long serialVersionUID = 1L;

	public HttpTimeoutException(String msg) {
		super(msg);
	}

	public HttpTimeoutException(Throwable cause) {
		// The cause's text becomes the message, as in HttpException.
		super(cause);
	}
}
