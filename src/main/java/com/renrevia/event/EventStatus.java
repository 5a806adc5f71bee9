/*
 * Defines event statuses whose ids are single bit flags, plus a default lookup table of the four
 * built-in statuses keyed by those ids.
 */
package com.renrevia.event;

import gnu.trove.TIntObjectHashMap;

public class EventStatus {

  static {
    String __id = "$Id: EventStatus.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
  }

  protected static final TIntObjectHashMap DEFAULT_EVENT_STATUS_MAP;

  public final int id;
  public final String code;
  public final String displayValue;
  public final String description;

  public EventStatus(int sequence, String code, String displayValue, String description) {

    //support for setting 0 (success) or some power of 2
    this.id = (sequence == 0) ? 0 : 1 << (sequence - 1);
    this.code = code;
    this.displayValue = displayValue;
    this.description = description;
  }

  static {
    DEFAULT_EVENT_STATUS_MAP = new TIntObjectHashMap();
    DEFAULT_EVENT_STATUS_MAP.put(0, new EventStatus(0, "SUCCESS", "SUCCESS", null));
    DEFAULT_EVENT_STATUS_MAP.put(1, new EventStatus(1, "WARNING", "WARNING", null));
    DEFAULT_EVENT_STATUS_MAP.put(2, new EventStatus(2, "REVIEW", "REVIEW/EXCEPTION", null));
    DEFAULT_EVENT_STATUS_MAP.put(4, new EventStatus(3, "FAILURE", "FAILURE", null));
  }

  public static EventStatus getDefaultStatus(int id) {
    return (EventStatus)EventStatus.DEFAULT_EVENT_STATUS_MAP.get(id);
  }

  public static final EventStatus UNKNOWN = new EventStatus(31, "UNKNOWN", "UNKNWON", "This should not happen!");

}
