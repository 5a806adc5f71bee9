package com.renrevia.log;

/**
 * The base logging interface: debug output that is not part of the message catalog.
 * LogService adds the catalogued messages, events and severity control.
 */
public interface IQLogService
{
  /**
   * Each overload takes no argument, one, two or an array of arguments, and the same four come
   * again with a Throwable cause.
   */
  public void debug(String msg);
  public void debug(String msg, Object arg);
  public void debug(String msg, Object arg1, Object arg2);
  public void debug(String msg, Object[] args);
  public void debug(String msg, Throwable cause);
  public void debug(String msg, Object arg, Throwable cause);
  public void debug(String msg, Object arg1, Object arg2, Throwable cause);
  public void debug(String msg, Object[] args, Throwable cause);
}
