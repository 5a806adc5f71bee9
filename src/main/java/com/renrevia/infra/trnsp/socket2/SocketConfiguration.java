/*
 * Holds the settings for one socket transport endpoint: host and port, an optional set of allowed
 * peers, an optional tunnel endpoint, client and server connect timeouts in milliseconds, and
 * whether file transfers may restart. The tunnel is filled in afterwards through the
 * package-private setTunnel, and useTunnel reports whether it is usable.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.infra.trnsp.Configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SocketConfiguration implements Serializable, ISocketLogConstants, Configuration
{
  static final private String RCSID = "$Id: SocketConfiguration.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";

  private static final long serialVersionUID = 8100L;

  public String host = null;
  public int port = -1;
  /**
   * Stays null when no list was given, which SocketServer reads as no restriction; otherwise it is
   * an unmodifiable copy, so later changes to the source list do not reach it.
   */
  private Set allowedHosts = null;
  public String tunnelHost = null;
  public int tunnelPort = -1;
  public int clientConnectTimeout = 30000;
  public int serverConnectTimeout = 5000;
  public boolean fileTransferRestart = true;

  public SocketConfiguration(String host, int port, List allowedHostList)
  {
    this.host = host;
    this.port = port;

    if (allowedHostList != null)
    {
      HashSet tmp = new HashSet();

      tmp.addAll(allowedHostList);

      allowedHosts = Collections.unmodifiableSet(tmp);

    }

  }

  public Set getAllowedHosts()
  {
    return allowedHosts;
  }

  void setTunnel(String tunnelHost, Integer tunnelPort)
  {
    this.tunnelHost = tunnelHost;
    if ((null != tunnelPort) && (tunnelPort.intValue() > 0))
    {
      this.tunnelPort = tunnelPort.intValue();
    }
    else
    {
      // Without a positive tunnel port the tunnel reuses the main port; e.g. setTunnel("gw", null)
      // with port 9000 gives tunnelPort 9000.
      this.tunnelPort = port;
    }

  }

  public boolean useTunnel()
  {
    boolean rc = (tunnelHost != null) && (tunnelHost.length() > 0) && (tunnelPort > 0);

    return rc;
  }

  public String toString()
  {
    return super.toString() + "(" + host + ":" + port + ((tunnelHost != null) ? ("," + tunnelHost + ":" + tunnelPort) : "") + ")";
  }

}
