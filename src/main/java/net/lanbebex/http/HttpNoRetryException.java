package net.lanbebex.http;

/**
 * An error that a new attempt cannot mend (bad URL, invalid SSL certificate).
 */
public class HttpNoRetryException extends HttpException {
	private static final long serialVersionUID = 1L;

	public HttpNoRetryException(String msg) {
		super(msg);
	}

	/**
	 * The cause's text becomes the message, as in HttpException.
	 */
	public HttpNoRetryException(Throwable cause) {
		super(cause);
	}
}
