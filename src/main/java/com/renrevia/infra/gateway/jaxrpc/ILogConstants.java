/*
 * Message codes used as exception reasons by the JAX-RPC configuration controller, added to those
 * of the parent gateway interface.
 */
package com.renrevia.infra.gateway.jaxrpc;

public interface ILogConstants extends com.renrevia.infra.gateway.ILogConstants {
    String NO_URL                            = "NO_URL";
    String NO_NAME_SPACE_URI                 = "NO_NAME_SPACE_URI";
    String NO_PORT_NAME                      = "NO_PORT_NAME";
    String BAD_JAXRPC_CONFIGURATION          = "BAD_JAXRPC_CONFIGURATION";

    String NO_GATEWAY                        = "NO_GATEWAY";
}
