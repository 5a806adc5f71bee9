/*
 * Turns a raw configuration map into a SocketConfiguration. It requires a non-empty map with a
 * non-blank "host" and an Integer "port", trims the host names, and sets a tunnel only when
 * "tunnelHost" is non-blank. It keeps the default timeouts unless a given one is at least 1000.
 * Any failure, including a value of the wrong type, is wrapped in a ConfigControllerException that
 * carries the input map.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

public class SocketConfigurationController implements Controller, ISocketLogConstants, ISocketConfigConstants
{
  static final private String RCSID = "$Id: SocketConfigurationController.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";

  public SocketConfigurationController()
  {
  }

  public Object get(Object value) throws ConfigControllerException
  {
    SocketConfiguration rc = null;
    try
    {
      Map values = (Map)value;

      if ((values == null) || (values.size() == 0))
      {
        throw new IncompleteConfigurationException("NO_CONFIGURATION");
      }

      String host = (String)values.get("host");

      // The assignment inside the test trims host in place, so the trimmed name is what gets
      // stored; a host made only of spaces fails here.
      if ((host == null) || ((host = host.trim()).length() == 0))
      {
        throw new IncompleteConfigurationException("NO_HOST");
      }

      Integer port = (Integer)values.get("port");

      if (port == null)
      {
        throw new IncompleteConfigurationException("NO_PORT");
      }

      List allowedHostList = (List)values.get("allowedHost");

      String tunnelHost = (String)values.get("tunnelHost");

      if (tunnelHost != null)
      {
        tunnelHost = tunnelHost.trim();
      }

      Integer tunnelPort = (Integer)values.get("tunnelPort");

      Integer clientConnectTimeout = (Integer)values.get("clientConnectTimeout");
      Integer serverConnectTimeout = (Integer)values.get("serverConnectTimeout");

      Boolean fileTransferRestart = (Boolean)values.get("fileTransferRestart");

      rc = new SocketConfiguration(host, port.intValue(), allowedHostList);

      // A tunnelPort given without a tunnelHost is ignored, which leaves tunnelPort at -1 and
      // useTunnel false.
      if ((tunnelHost != null) && (tunnelHost.length() > 0))
      {
        rc.setTunnel(tunnelHost, tunnelPort);
      }

      if (clientConnectTimeout != null)
      {
        int tmp = clientConnectTimeout.intValue();
        // Values under one second are dropped without notice: 500 keeps the 30000 client default,
        // while 1500 replaces it.
        if (tmp >= 1000L)
        {
          rc.clientConnectTimeout = tmp;
        }

      }

      if (serverConnectTimeout != null)
      {
        int tmp = serverConnectTimeout.intValue();
        if (tmp >= 1000L)
        {
          rc.serverConnectTimeout = tmp;
        }

      }

      if (fileTransferRestart != null)
      {
        rc.fileTransferRestart = fileTransferRestart.booleanValue();
      }

      return rc;
    }
    catch (Exception ex)
    {
      // Also catches the ClassCastException from a map entry of the wrong type, e.g. "port" given
      // as a String.
      throw new ConfigControllerException(value, ex);
    }

  }
}
