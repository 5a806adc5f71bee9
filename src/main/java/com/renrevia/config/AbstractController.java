/*
 * Base for config controllers. Subclasses implement get and use the protected helpers to turn a
 * null boxed value or collection into a default (false, zero, empty string or empty collection)
 * instead of passing null on.
 */
package com.renrevia.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractController implements Controller {

  public abstract Object get(Object obj) throws ConfigControllerException;

  protected boolean returnBoolean(Boolean val) {
    if (val == null)
      return false;
    return val;
  }

  protected int returnInt(Integer val) {
    if (val == null)
      return 0;
    return val;
  }

  protected float returnFloat(Float val) {
    if (val == null)
      return 0;
    return val;
  }

  protected long returnLong(Long val) {
    if (val == null)
      return 0;
    return val;
  }

  protected String returnString(String val) {
    if (val == null)
      return "";
    return val;
  }

  /**
   * When val is null this returns the shared immutable empty map from Collections, so callers must
   * not try to add to the result.
   */
  protected Map returnMap(Map val) {
    if (val == null)
      return Collections.EMPTY_MAP;
    return val;
  }

  protected List returnList(List val) {
    if (val == null)
      return Collections.EMPTY_LIST;
    return val;
  }

}
