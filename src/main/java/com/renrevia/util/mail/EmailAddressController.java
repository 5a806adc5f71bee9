/*
 * Reads the "address" entry from a configuration map, returning null when the map is null and an
 * empty string when the entry is missing.
 */
package com.renrevia.util.mail;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class EmailAddressController 
implements Controller 
{
  public Object get( Object param )
    throws ConfigControllerException
  {
    Map conf = (Map) param;
    if( conf == null )
      return null;

    String address = (String) conf.get("address");
    
    if( address == null )
      address = "";

    return address;
  }
}
