package com.renrevia.util.mail;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.List;
import java.util.Map;

/**
  The context controler for the email group. This controller uses a dynamic
  structure to assign values to the <code>EmailGroup</code>.
*/
public class EmailGroupController
implements Controller
{
  /**
    Converts the structure to the actual <code>EmailGroup</code> object.
  
    @param map the configuration key/value pairs
    @return the <code>EmailGroup</code> configured for this context
  */
  public Object get(Object map)
   throws ConfigControllerException
  {
    Map conf = (Map) map;
    if (conf == null) return null;

    // Both values may be null when keys are absent; the group then has a null name or a null
    // address list.
    String name = (String) conf.get("name");
    // Entries may be Strings or javax.mail.Address objects; SendMail.sendMail accepts both and
    // logs and skips anything else.
    List toList = (List) conf.get("email-addresses");

    return new EmailGroup(name, toList);
  }
}
