package com.renrevia.infra.client;

/**
 * Indicates some kind of execution exception happened while executing a client transaction.
 */
public class ClientExecutionException extends ClientException {
	
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Empty constructor for subclasses; it supplies no message key.
	 */
	protected ClientExecutionException() {
	}
	
	/*
	 * Execution exception with macro
	 */
	public ClientExecutionException(String msg) {
		// The message key expects the given text as its argument.
		super("CLIENT_EXECUTION_EXECPTION_WITH_MSG", msg);
	}
	
	/**
	 * Execution exception with original exception
	 */
	public ClientExecutionException(Throwable t) {
		super("CLIENT_EXECUTION_EXECPTION", t);
	}

}
