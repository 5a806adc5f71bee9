/*
 * Builds a DELEGATE_THREAD_START event whose first argument is the parent thread name and whose
 * second argument is later filled with the started thread's name.
 */
package com.renrevia.event;

import com.renrevia.log.LogEvents;

public class ThreadStartEventInstance extends SendRemoteEventInstance  
{
  
  private static final long serialVersionUID = 8100L;
  
  static {
    new String("$Id: ThreadStartEventInstance.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
  }
  
  
  
  /**
   * @param appName
   * @param jvmId
   * @param parentInstance
   * @param parentThreadName
   */
  public ThreadStartEventInstance(String appName, String jvmId, EventInstance parentInstance, String parentThreadName)
  {
    // The argument array has three slots; the second and third start null.
    super(appName, jvmId, parentInstance, LogEvents.DELEGATE_THREAD_START, new Object[] {parentThreadName,null,null});
  }

  public void setThreadName(String threadName)
  {
    // Only the first name given is kept: later calls leave args[1] alone, and no threadName field
    // is set here.
    if(args[1] == null)
      args[1] = threadName;
  }

}
