/*
 * Controllers whose lookups need an aggregate id as well as a name. The one-argument get always
 * throws, so callers must use the two-argument get that subclasses implement.
 */
package com.renrevia.config;

public abstract class AggregateIdAwareController extends AbstractController implements Controller {

  static {
    new String("$Id: AggregateIdAwareController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  /**
   * A non-static inner exception that carries a fixed message id and no tokens.
   */
  class ConfigAggregateWithoutIdException extends ConfigControllerException {
    private static final long serialVersionUID = 8100L;

    public ConfigAggregateWithoutIdException() {
      super("CONFIG_CONTROLLER_MAP_WITHOUT_NAME");
    }
  }

  public Object get(Object controllerName) throws ConfigControllerException {
    throw new ConfigAggregateWithoutIdException();
  }

  public abstract Object get(String controllerName, Object aggregateId) throws ConfigControllerException;
}
