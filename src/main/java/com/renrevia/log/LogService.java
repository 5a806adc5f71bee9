/*
 * Declares a logging contract that extends IQLogService. Callers can test whether a message should
 * be written, write or force-write a message, mark events, emit event messages, read or set a
 * severity, and shut the service down.
 */
package com.renrevia.log;

import com.renrevia.event.EventInstance;

public interface LogService extends IQLogService
{
  public boolean shouldWrite(int messageid);
  public boolean shouldWrite(MessageDefinition mdef);

  public void write(final MessageDefinition message, final Object[] args);
  public void forceWrite(final MessageDefinition message,  final Object[] args);

  public void startEvent(final EventInstance event);
  public void endEvent(final EventInstance event);
  public void recordEvent(final EventInstance event);

  /**
   * The event overloads come in pairs, with and without a leading messageType int, for zero to
   * three single arguments. Only the Object[] form, which always takes messageType, handles longer
   * argument lists.
   */
  public void event(final String message);
  public void event(final int messageType, final String message);
  public void event(final String message, final Object arg);
  public void event(final int messageType, final String message,
                    final Object arg);
  public void event(final String message, final Object arg1,
                    final Object arg2);
  public void event(final int messageType, final String message,
                    final Object arg1, final Object arg2);
  public void event(final String message, final Object arg1,
                    final Object arg2, final Object arg3);
  public void event(final int messageType, final String message,
                    final Object arg1, final Object arg2,
                    final Object arg3);
  public void event(final int messageType, final String message,
                    final Object[] args);

  /**
   * The severity level is a plain int, read by severity() and set by severity(int).
   */
  public int severity();
  public void severity(int severity);

  public boolean shouldLog(final int code);

  public void rundown();
}
