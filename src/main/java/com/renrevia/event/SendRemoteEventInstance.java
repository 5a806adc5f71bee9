/*
 * Remote delegation instance. Its ExternalEventId argument, left null by delegateInvokeRemote and
 * delegateLocateRemote, is filled with its assigned external id when storage info is set.
 */
package com.renrevia.event;

public class SendRemoteEventInstance extends BasicEventInstance {

  static {
    final String __id = "$Id: SendRemoteEventInstance.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
  }

  private static final long serialVersionUID = (long)8100;

  public SendRemoteEventInstance(String product, String application, EventInstance parent, EventDefinition def, Object [] args) {
    super(product, application, parent, def, args);
  }


  public synchronized void setStoreInfo(String storeId, int ingoreThisParent, int threadId,
                           int offset, String eventId, int line) {
    super.setStoreInfo(storeId, ingoreThisParent, threadId, offset, eventId, line);
    this.args[2] = this.getExternalId();
  }
}
