/*
 * Builds a Department from a configuration map that holds a name and an iplist of address maps.
 * Each address is cut at its first asterisk, so a stored address is a prefix. A null map yields
 * null, and any failure during conversion, such as a wrong type or a missing address, is wrapped
 * in ConfigControllerException.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DepartmentController implements Controller {

  public Object get(Object value) throws ConfigControllerException {
    Map config = (Map) value;
    if (config == null) return null;
    String name = "";
    List ipList = null;
    Department department = null;
    try {
      name = (String) config.get("name");
      ipList = (List) config.get("iplist");

      ArrayList newIps = new ArrayList();
      if (ipList != null) {
        for (int i = 0; i < ipList.size(); i++) {
          Map addressMap = (Map) ipList.get(i);
          String compare = (String) addressMap.get("address");
          // For example "10.1.*" becomes "10.1.", and an address with no asterisk is kept whole.
          int index = compare.indexOf("*");
          if (index > -1)
            compare = compare.substring(0, index);
          newIps.add(compare);
        }
      } else
        ipList = Collections.EMPTY_LIST;
      // When iplist is absent, the Department gets an empty address list.
      department = new Department(name, newIps);
      return department;
    } catch (Exception ex) {
      throw new ConfigControllerException(ex);
    }
  }

}
