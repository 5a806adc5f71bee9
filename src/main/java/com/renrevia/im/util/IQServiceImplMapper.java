package com.renrevia.im.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides mapping of service name to service implementation class
 */
public class IQServiceImplMapper implements com.renrevia.request.IQServiceImplMapper {

  /**
   * The map is static, so every instance of this mapper shares it, and overrideMap replaces the
   * mapping for all of them.
   */
  private static Map<String, String> servicemap = new HashMap<String, String>();

  static {
    servicemap.put("SearchService", "com.renrevia.search.impl.SearchServiceImpl");
  }

  @Override
  public Class implClassForService(String serviceClassName) throws ClassNotFoundException {
    String implClass = servicemap.get(serviceClassName);
    System.err.println("Found class " + implClass);
    // An unknown service name gives a null class name here, and Class.forName then fails. Call
    // isValidServiceName first.
    return Class.forName(implClass);
  }

  @Override
  public boolean isValidServiceName(String itoClassName) {
    return servicemap.containsKey(itoClassName);
  }

  /**
   * Allows overriding defaults
   * @param val Map of ITO service className to Implementation service classname
   */
  public void overrideMap(Map<String, String> val) {
    // The given map is used as it is, not copied, so later changes the caller makes to it show up
    // in lookups.
    servicemap = val;
  }
}
