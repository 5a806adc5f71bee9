package com.renrevia.util.mail;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

/**
  The context controler for the email configuration. This controller uses a
  dynamic structure to assign values to the <code>EmailConfig</code>.
*/
public class EmailConfigController
implements Controller
{
  /**
    Converts the structure to the actual <code>EmailConfig</code> object.
  
    @param map the configuration key/value pairs
    @return the <code>EmailConfig</code> configured for this context
  */
  public Object get(Object map)
   throws ConfigControllerException
  {
    Map conf = (Map) map;
    if (conf == null) return null;

    // Protocol is fixed to "smtp" because the configuration structure has no key for it.
    EmailConfig ec = new EmailConfig();
    ec.setProtocol("smtp");

    String val = null;

    val = (String) conf.get("email-host");
    if (val != null)
    {
      ec.setHost(val);
    }

    val = (String) conf.get("email-user");
    if (val != null)
    {
      ec.setUser(val);
    }

    val = (String) conf.get("email-from");
    if (val != null)
    {
      ec.setFrom(val);
    }
    else
    {
      // With no "email-from", the sender falls back to the user name; getUser is never null here,
      // as the default constructor starts it as "".
      val = ec.getUser();
      if (val != null) ec.setFrom(val);
    }

    return ec;
  }
}
