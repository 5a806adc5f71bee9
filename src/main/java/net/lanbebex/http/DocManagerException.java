package net.lanbebex.http;

/**
 * Raised by an HttpDocManager when a retrieved document cannot be stored or processed.
 */
public class DocManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	public DocManagerException(String msg) {
		super(msg);
	}

	public DocManagerException(Throwable cause) {
		// The message is the cause's toString, or null when there is no cause.
		super(cause == null ? null : cause.toString(), cause);
	}
}
