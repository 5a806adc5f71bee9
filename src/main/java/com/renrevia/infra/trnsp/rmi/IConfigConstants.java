/*
 * These are the map keys that RMIConfigurationController reads: host, port and serverName.
 */
package com.renrevia.infra.trnsp.rmi;

public interface IConfigConstants extends com.renrevia.infra.trnsp.local.IConfigConstants {
     String HOST = "host";
     String PORT = "port";
     String SERVERNAME = "serverName";
}
