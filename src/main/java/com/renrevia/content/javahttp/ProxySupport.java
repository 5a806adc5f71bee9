package com.renrevia.content.javahttp;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

/**
 * Provide support for crawling through an HTTP proxy, with optional Basic or NTLM (when a domain
 * is given) proxy authentication.
 */
public class ProxySupport implements IConfigConstants, ILogConstants {

    /** The proxy host name */
    private String host = null;

    /** The proxy port */
    private int port = -1;

    /** The proxy username */
    private String userName = null;

    /** The proxy password */
    private String password = null;

    /** The NTLM domain of the proxy user; empty for Basic authentication */
    private String domain = null;

    public ProxySupport (String host, Integer port, String userName, String password, String domain) {
        this.host = host;
        // A null port is stored as -1.
        this.port = (port == null) ? -1 : port.intValue();
        this.userName = userName;
        this.password = password;
        this.domain = domain;

        // The password is not passed to the log event.
        Execution.context().log().event(4, "PROXY_CONFIG", new Object[]{host, port, userName, domain});
    }

    public String getHost () {
        return this.host;
    }

    public int getPort () {
        return this.port;
    }

    public String getUserName () {
        // A null is replaced by "" on first read and the empty string is kept. Callers never
        // receive null from these getters.
        if (userName == null) {
            userName = "";
        }
        return this.userName;
    }

    public String getPassword () {
        if (password == null) {
            password = "";
        }
        return this.password;
    }

    public String getDomain () {
        // An empty domain means Basic authentication; any other value means NTLM.
        if (domain == null) {
            domain = "";
        }
        return this.domain;
    }
}
