package com.renrevia.infra.trnsp.rmi;

import com.renrevia.infra.trnsp.Configuration;

/**
 * Define the RMI specific information for a RMI transport.
 * 
 * <br/><br/>
 * Example:
 * <pre>
 *   &lt;transport class="Service.class" key="rmi" &gt;<br>
 *      &lt;host&gt;203.0.113.1&lt;/host&gt;<br>
 *      &lt;port&gt;1099&lt;/port&gt;<br>
 *      &lt;serverName&gt;DemoServer&lt;/serverName&gt;<br>
 *   &lt;/transport&gt;<br>
 * </pre>
 */
public class RMIConfiguration implements Configuration {

    /** Serialization version */
    private static final long serialVersionUID = 8100L;

    /** RMI Host Name */
    public String host;
    /** RMI Port number */
    public int port;
    /** RMI Server/Registry name */
    public String serverName;

    /**
     * Constructor
     *
     * @param host the host name
     * @param port the port number
     * @param serverName the server name
     */
    public RMIConfiguration(String host, int port,
                            String serverName) {
        // Values are stored as given; RMIConfigurationController trims host and server name and
        // rejects blank ones before calling this.
        this.host = host;
        this.port = port;
        this.serverName = serverName;
    }

    /**
     * Get a pretty String representation of this object.
     *
     * @return a String
     */
    public String toString() {
        return super.toString() + "(" + serverName + "@" + host + ":" + port + ")";
    }

}
