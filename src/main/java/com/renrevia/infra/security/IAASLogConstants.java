/*
 * Adds one string constant, NO_VALUE, to the inherited log constants.
 */
package com.renrevia.infra.security;

import com.renrevia.log.ILogConstants;

public interface IAASLogConstants extends ILogConstants
{
  public static final String NO_VALUE = "NO_VALUE";
}
