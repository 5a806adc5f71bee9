/*
 * Log event names for the socket transport, added to the names inherited from ILogConstants; each
 * value is the same text as its constant name. They cover requests, send failures, exceptions that
 * could not be sent, file and restart requests, close requests and unexpected errors.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.infra.trnsp.ILogConstants;

interface ISocketLogConstants extends ILogConstants {
   public static final String SOCKET_REQUEST = "SOCKET_REQUEST";
   public static final String SOCKET_REQUEST_FAILED = "SOCKET_REQUEST_FAILED";
   public static final String SOCKET_SEND_FAILED = "SOCKET_SEND_FAILED";
   public static final String SOCKET_EXCEPTION_SEND_FAILED = "SOCKET_EXCEPTION_SEND_FAILED";
   public static final String SOCKET_EXCEPTION_NOT_SENT = "SOCKET_EXCEPTION_NOT_SENT";
   public static final String SOCKET_TRANSPORT_EXCEPTION = "SOCKET_TRANSPORT_EXCEPTION";
   public static final String SOCKET_HANDLE_FILE_REQUEST = "SOCKET_HANDLE_FILE_REQUEST";
   public static final String SOCKET_HANDLE_FILE_RESTART_REQUEST = "SOCKET_HANDLE_FILE_RESTART_REQUEST";
   public static final String SOCKET_CLOSE_REQUEST = "SOCKET_CLOSE_REQUEST";
   public static final String SOCKET_REQUEST_UNEXPECTED_EXCEPTION = "SOCKET_REQUEST_UNEXPECTED_EXCEPTION";
   
   /**
    * These two mark a missing host or port rather than a request event.
    */
   public static final String NO_HOST = "NO_HOST";
   public static final String NO_PORT = "NO_PORT";
}
