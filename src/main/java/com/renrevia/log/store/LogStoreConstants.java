/*
 * Numeric type codes 1 through 17 for the entry kinds in log store files: file and block headers
 * and footers, messages, event lifecycle records and exceptions. A shared I/O buffer size is
 * defined alongside them. Each code is stored as a short; the trailing comments give the same
 * values in hexadecimal.
 */
package com.renrevia.log.store;

public interface LogStoreConstants
{
  public static final short FILE_HEADER_ENTRY = 1; // x001

  public static final short FILE_FOOTER_ENTRY = 2; // x002

  public static final short FILE_BLOCK_HEADER_ENTRY = 3; // x003

  public static final short FILE_BLOCK_FOOTER_ENTRY = 4; // x004

  public static final short MSG_ENTRY = 5; // x005

  public static final short MSG_TIMESTMP_ENTRTY = 6; // x006

  public static final short EVENT_START_ENTRY = 7; // x007

  public static final short EVENT_CLOSE_ENTRY = 8; // x008

  public static final short EVENT_DELAGATE_ENTRY = 9; // x009

  public static final short EVENT_RECEIVE_ENTRY = 10; // x00A
  
  public static final short EVENT_RECORD_ENTRY = 11; // x00B

  public static final short EVENT_CONTINUE_ENTRY = 12; // x00C
  
  public static final short BLOCK_EVENTS_ENTRY = 13; // x00D
  
  public static final short EVENT_SUSPEND_ENTRY = 14; // x00E
  public static final short EVENT_RESUME_ENTRY = 15; // x00F
  public static final short EVENT_RESTART_ENTRY = 16; // x010
  public static final short EVENT_EXCEPTION_ENTRY = 17; // x011
  
  /**
   * 32 * 1024 = 32768 bytes.
   */
  public static final int IO_BUFFER_SIZE = 32*1024;

}
