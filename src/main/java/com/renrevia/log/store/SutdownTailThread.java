/*
 * A named thread that calls stopTail on its tail log when run; TailF registers it as a JVM
 * shutdown hook.
 */
package com.renrevia.log.store;

class SutdownTailThread extends Thread {
  private TailLog _tailLog;

  public SutdownTailThread(TailLog tailLog) {
    super("SutdownTailThread");
    _tailLog = tailLog;
  }

  public void run() {
    _tailLog.stopTail();
  }
}
