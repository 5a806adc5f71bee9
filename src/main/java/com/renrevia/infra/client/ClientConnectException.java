/*
 * Client connect failure reported under the fixed code "CLIENT_CONNECT_EXCECPTION"; the Throwable
 * constructor attaches the cause through initCause.
 */
package com.renrevia.infra.client;

public class ClientConnectException extends ClientException {
	
	private static final long serialVersionUID = 8100L;
	
	public ClientConnectException() {
		super("CLIENT_CONNECT_EXCECPTION");
	}
	
	public ClientConnectException(Throwable t) {
		this();
		initCause(t);
	}

}
