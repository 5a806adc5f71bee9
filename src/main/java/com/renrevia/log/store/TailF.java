/*
 * Command-line tool that follows an instance's log output. main takes a data directory and an
 * optional instance name, which defaults to "default". It then checks that the instance exists in
 * the runtime configuration. Next it reads the instance's log store to choose between text and
 * binary logs, builds the matching TailLog under the data directory and runs its tail. A shutdown
 * hook calls stopTail on that log when the JVM exits.
 */
package com.renrevia.log.store;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;

public class TailF {
  static {
    new String("$Id: TailF.java 42649 2012-06-18 16:26:55Z dev.author@vcs.example $");
  }

  private final static String LOG_DIR = "log";
  private static final String FILE_SEPARATOR = System.getProperty("file.separator");
  private static final String LOG_STORE_CONFIG_KEY = ".bootstrap.logStore";
  private static final String TEXT_ENABLED_CONFIG_KEY = "textFileEnabled";
  private static final int TAIL_TEXT_LOG = 1;
  private static final int TAIL_BIN_LOG = 2;

  public TailF() {
    _init();
  }

  protected void _init() {
    // tailLog is always forced to true, while tailBoot and tailDir are set only when unset or
    // empty, so values passed with -D are kept.
    System.setProperty("tailLog", "true");
    String tailBoot = System.getProperty("tailBoot");
    if (tailBoot == null || tailBoot.equals("")) {
      System.setProperty("tailBoot", "false");
    }
    String tailDir = System.getProperty("tailDir");
    if (tailDir == null || tailDir.equals("")) {
      System.setProperty("tailDir", "tail");
    }
  }

  public static void usage() {
    System.out.println("tailTheLog <data directoty> <instance name>");
  }

  /**
   * Returns null when the instance key is not in configuration. Otherwise the store's
   * textFileEnabled flag picks the tail type, and an unset flag means binary.
   */
  public TailLog createTailLogger(String dataDir, String instanceName) {
    // check if the instance exists in the config
    String instKeyStr = "instance[" + instanceName + "]";
    Key key = new Key(instKeyStr);

    Key instanceKey = keyFromConfig(key);
    if (instanceKey == null) {
      System.out.println("There is no such instance as " + "\"" + instanceName + "\"");
      return null;
    }
    // get the log file type from the config
    String storeKeyStr = instKeyStr + LOG_STORE_CONFIG_KEY;
    key = new Key(storeKeyStr);
    LogStore store = (LogStore) (fromConfig(key));
    StoreUtils storeUtils = store.getStoreUtils();
    boolean textEnabled = storeUtils.getBoolean(TEXT_ENABLED_CONFIG_KEY, false);
    int tailType = TAIL_TEXT_LOG;
    if (!textEnabled)
      tailType = TAIL_BIN_LOG;
    return _createTailLogger(dataDir, instanceName, tailType);
  }

  /**
   * Example: dataDir /data with instance default gives /data/log/text/default for text or
   * /data/log/binary/default for binary, joined with the platform separator; both tail classes get
   * an empty options string.
   */
  protected TailLog _createTailLogger(String dataDir, String instanceName, int tailType) {
    String logPath = dataDir + FILE_SEPARATOR + LOG_DIR;
    TailLog tailLog = null;
    if (tailType == TAIL_TEXT_LOG) {
      logPath = logPath + FILE_SEPARATOR + "text" + FILE_SEPARATOR + instanceName;
      tailLog = new TextFileTailLog(logPath, "");

    } else {
      logPath = logPath + FILE_SEPARATOR + "binary" + FILE_SEPARATOR + instanceName;
      tailLog = new BinFileTailLog(logPath, "");
    }

    if (tailLog != null) {
      // The hook calls stopTail on the created log when the JVM shuts down, for example on Ctrl-C.
      Runtime.getRuntime().addShutdownHook(new SutdownTailThread(tailLog));
      System.out.println(" tail logs from direcotry : " + logPath);
    }
    return tailLog;
  }

  /**
   * Lookup errors print a stack trace and yield null.
   */
  protected Object fromConfig(Key key) {
    try {
      return Execution.context().config().get(key);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Unlike fromConfig, failures here are silent; a null result is how createTailLogger detects an
   * unknown instance.
   */
  protected Key keyFromConfig(Key key) {
    try {
      return Execution.context().config().getKey(key);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * With no arguments it prints usage and returns. A null logger from createTailLogger also ends
   * in usage.
   */
  public static void main(String[] args) throws Exception {
    String dataDir = null;
    String instanceName = null;

    if (args.length < 1) {
      usage();
      return;
    }

    dataDir = args[0];
    if (args.length > 1) {
      instanceName = args[1];
    }
    if (instanceName == null)
      instanceName = "default";

    TailF tailMgr = new TailF();
    TailLog tailLog = tailMgr.createTailLogger(dataDir, instanceName);
    if (tailLog != null)
      tailLog.tail();
    else
      usage();

  }

}
