/*
 * Maps a message id to its list of LogEntryDestination objects; the list is copied at
 * construction.
 */
package com.renrevia.analytics;

import java.util.ArrayList;
import java.util.List;

public class LogEntryTableMap {
  String messageId;
  List tableDestinations;

  public LogEntryTableMap(String messageId, List tableDestinations) {
    this.messageId = messageId;
    this.tableDestinations = new ArrayList(tableDestinations);
  }
  
  public String getMessageId() {
    return messageId;
  }
  
  /**
   * True when the list is empty or when any destination has a null table; for example, one table
   * destination plus one tableless destination gives true.
   */
  public boolean isAccumulator() {
    if (tableDestinations == null || tableDestinations.size() == 0) {
      return true;
    }
    for (int i = 0; i < tableDestinations.size(); i++) {
      if ( ((LogEntryDestination)tableDestinations.get(i)).isAccumulator() ) {
        return true;
      }
    }
    return false;
  }
  
  public List getDestinations() {
    return tableDestinations;
  }  
}
