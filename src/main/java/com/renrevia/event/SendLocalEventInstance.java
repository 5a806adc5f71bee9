/*
 * Local delegation instance. Once its storage info is set, it copies its assigned external and
 * internal ids into argument slots 2 and 3. This fills the nulls that EventManagerImpl.delegate
 * leaves for DELEGATE_EVENT's ExternalEventId and InternalEventId.
 */
package com.renrevia.event;

public class SendLocalEventInstance extends BasicEventInstance  {

  static {
    final String __id = "$Id: SendLocalEventInstance.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
  }

  private static final long serialVersionUID = (long)8100;

  public SendLocalEventInstance(String product, String application, EventInstance parent,
                                EventDefinition def, Object [] args) {
    super(product, application, parent, def, args);
  }

  public synchronized void setStoreInfo(String storeId, int ingoreThisParent, int threadId,
                           int offset, String eventId, int line) {
    super.setStoreInfo(storeId, ingoreThisParent, threadId, offset, eventId, line);

    this.args[2] = this.getExternalId();
    this.args[3] = new Integer(this.getInternalId());
  }

}
