/*
 * Gateway-type lookup failure: one constructor pairs the code CLIENT_GATEWAY_TYPE_NOT_FOUND with
 * the type, and the other passes the type plus a cause.
 */
package com.renrevia.infra.client;

/**
 * Client gateway not found
 */
public class ClientGatewayNotFoundException extends ClientException {
	
	private static final long serialVersionUID = 8100L;
	
	protected ClientGatewayNotFoundException(String type) {
		super("CLIENT_GATEWAY_TYPE_NOT_FOUND", type);
	}

	public ClientGatewayNotFoundException(String type, Throwable t) {
		super(type, t);
	}

}
