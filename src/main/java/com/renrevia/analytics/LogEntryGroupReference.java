package com.renrevia.analytics;

import java.util.UUID;

/**
 * LogEntryGroupReference. Refers to a log entry group (bucket) by its transaction UUID;
 * the group itself is attached later.
 */

class LogEntryGroupReference {
  protected String transactionUUID;
  protected AbstractLogEntryGroup bucket;
  
  /**
   * @param transId transaction UUID of the referenced group
   */
  protected LogEntryGroupReference(String transId) {
    // The UUID is kept as a String, so equality checks compare text.
    transactionUUID = transId;      
  }
  
  protected LogEntryGroupReference(UUID transId) {
    transactionUUID = transId.toString();      
  }
  
  /**
   * Returns the transaction UUID of the referenced group
   */
  public String getTransactionUUID() {
    return transactionUUID;
  }
  
  /**
   * Returns whether the group has been attached
   */
  public boolean isResolved() {
    return (bucket != null);
  }
  
  /**
   * Returns the referenced group, failing if it has not been attached
   */
  public AbstractLogEntryGroup getLogEntryGroup() throws UnresolvedLogEntryGroupReference{
    // Reading the group before it has been attached throws.
    if (bucket == null) {
      throw new UnresolvedLogEntryGroupReference(transactionUUID);
    }
    return bucket;
  }
  
  /**
   * Sets the bucket to which this reference is about
   * @param group bucket to which this reference is about
   */
  public void setLogEntryGroup(AbstractLogEntryGroup group) {
    // Rejects a group whose transaction UUID differs from the one held here; a null group throws
    // NullPointerException.
    if (!transactionUUID.equals(group.getTransactionUUID())) {
      throw new BadLogEntryGroupReference(transactionUUID);
    } else {
      bucket = group;
    }
  }
}
