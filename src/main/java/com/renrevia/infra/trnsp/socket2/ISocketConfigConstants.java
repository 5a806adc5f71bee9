/*
 * Key strings naming socket transport settings: host and port, allowed host, tunnel host and port,
 * client and server connect timeouts, and file-transfer restart.
 */
package com.renrevia.infra.trnsp.socket2;

interface ISocketConfigConstants {
   public static final String HOST = "host";
   public static final String PORT = "port";
   public static final String ALLOWED_HOST = "allowedHost";
   public static final String TUNNEL_HOST = "tunnelHost";
   public static final String TUNNEL_PORT = "tunnelPort";
   public static final String CLIENT_CONNECT_TIMEOUT = "clientConnectTimeout";
   public static final String SERVER_CONNECT_TIMEOUT = "serverConnectTimeout";
   public static final String FILE_TRANSFER_RESTART = "fileTransferRestart";
}
