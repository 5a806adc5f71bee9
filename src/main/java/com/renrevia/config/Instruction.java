/*
 * Abstract serializable step run against a List, a Map and an int, declaring int codes CONSTRUCT,
 * RAW and VALIDATE.
 */
package com.renrevia.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class Instruction
    implements Serializable {

  public static final int CONSTRUCT = 0;
  public static final int RAW = 1;
  public static final int VALIDATE = 2;

  public abstract void execute(List list, Map map, int i)
      throws ConfigException;

}
