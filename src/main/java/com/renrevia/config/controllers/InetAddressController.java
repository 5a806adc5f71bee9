/*
 * Resolves a host name or literal address with `InetAddress.getByName`. A null value raises
 * `IncompleteConfigurationException`, which is wrapped with the value.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.net.InetAddress;

public class InetAddressController
  implements Controller
{
  @Override
  public Object get(Object value)
    throws ConfigControllerException
  {
    InetAddress rc=null;
    try
    {
      String name=(String) value;
      if (name!=null)
      {
        // The name is not trimmed. A lookup failure such as UnknownHostException is wrapped below.
        rc=InetAddress.getByName(name);
      }
      if (rc==null)
      {
        throw new IncompleteConfigurationException(name);
      }
      return rc;
    }
    catch (Exception e)
    {
      throw new ConfigControllerException(value, e);
    }
  }
}
