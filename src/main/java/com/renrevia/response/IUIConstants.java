/*
 * Bit flags for answer UI features, each a distinct power of two, so they combine with OR and are
 * tested with AND.
 */
package com.renrevia.response;

public interface IUIConstants
{
  // Answer UI functionality ids
  public static final int MANAGED_ANSWER_ACTION = 1 << 10;  // 2^10
  public static final int HTML_HIGHLIGHT        = 1 << 0;   // 2^0
  public static final int PDF_HIGHLIGHT         =  1 << 1;  // 2^1
  public static final int TRACK_URL             =  1 << 2;  // 2^2
  public static final int SHOW_SIMILAR_RESULTS  =  1 << 3;  // 2^3
  
  /**
   * Bits 10 and 2: 1024 | 4 = 1028.
   */
  public static final int TRACK_MANAGED_ANSWER  = MANAGED_ANSWER_ACTION | TRACK_URL;
  
}
