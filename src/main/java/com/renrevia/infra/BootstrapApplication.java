package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.log.LogWriter;
import com.renrevia.log.LogWriterFactory;

/**
 * An Application used for the earliest stages of Instance creation to get the configuration up and
 * running.
 */
public class BootstrapApplication extends Application {

  /** Serial Version UID */
  private static final long serialVersionUID = 8100L;

  /** Version of this class to track changes. */

  static {
    new String(
      "$Id: BootstrapApplication.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
  }

  protected LogWriter logWriter;

  /**
   * Constructor with new source and config info.
   * 
   * @param instance the Instance this Application belongs to
   * @param revision represents the revision of this Application Instance
   * @param config reflects the Config used to make this Application Instance
   * @param logWriter is the logger that should be utilized for the Application.
   * @param logWriterFactory is the logWriter factory used to create a log writer.
   */
  public BootstrapApplication(Instance instance, int revision, Config config, LogWriter logWriter,
    LogWriterFactory logWriterFactory) {
    // Every bootstrap application is registered under the fixed name "__bootstrap__".
    super(instance, "__bootstrap__", revision, config, logWriterFactory);
    this.logWriter = logWriter;
  }

  /**
   * Update the logger of this application.
   * 
   * @param logWriter is the log writer implementation that is to be used.
   * @param logWriterFactory is the factory used to generate the passed logWriter.
   */
  void setLog(LogWriterFactory logWriterFactory, LogWriter logWriter) {
    // This replaces both the factory and the writer together, so they stay matched.
    this.logWriterFactory = logWriterFactory;
    this.logWriter = logWriter;
  }

  /**
   * @return The LogWriterFactory for this application.
   */
  LogWriterFactory getLogWriterFactory() {
    return this.logWriterFactory;
  } // getLogWriterFactory()

}
