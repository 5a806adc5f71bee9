/*
 * Collects statistics for processing one log file (question counts, successes and elapsed time)
 * and formats them as text. The constructor records the start time, so the object should be
 * created when processing begins. setEndTime must be called before getReportAsText; otherwise
 * endTime stays at -1 and the reported time is negative. The counters grow only through
 * addQuestion, and the failure count is derived as total minus successes.
 */
package com.renrevia.analytics;

import java.text.DecimalFormat;

public class LogFileReport {


  // processing start and end time, in ms
  private long startTime = -1;
  /**
   * Both times use -1 to mean not set; only startTime is filled in automatically.
   */
  private long endTime = -1;  
  private String logFileId = null;
  private String logFileName = null;
  
  // Transactions/questions 
  private long questionsCounter = 0;
  private long successfullQuestionsCounter = 0;
  
  public LogFileReport() {
    startTime = System.currentTimeMillis();
  }
  
  public void setLogFileId(String logFileId) {    
    this.logFileId = logFileId;    
  }
  
  public void setLogFileName(String logFileName) {    
    this.logFileName = logFileName;    
  }

  /**
   * @param endTime - in ms (milliseconds)
   */
  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }
  
  public void addQuestion(boolean success) {
    questionsCounter++;
    if (success) {
      successfullQuestionsCounter++;
    }
  }
  
  public String getLogFileId() {
    return logFileId;
  }
  
  /**
   * For example, 4 questions with 3 successes gives 1 failure.
   */
  public long getFailedQuestionCount() {
    return (questionsCounter - successfullQuestionsCounter);
  }
  
  public long getQuestionCount() {
    return questionsCounter;
  }
  
  /**
   * Zero questions gives 0 rather than dividing by zero; 3 successes out of 4 gives 0.75.
   */
  public float getQuestionSuccessRate() {
    float successRate = 0;
    if (questionsCounter > 0) {
      successRate = (float)successfullQuestionsCounter / questionsCounter;
    }
    return successRate;
  }
  
  public String getReportAsText() {    
    StringBuffer stringBuffer = new StringBuffer();
    DecimalFormat decimalFormatter = new DecimalFormat("0.00"); //$NON-NLS-1$
    stringBuffer.append("Log File: " + logFileName + "\n");
    stringBuffer.append("Total number of processed question requests:             " + questionsCounter +"\n");
    stringBuffer.append("Total number of failed processed question requests:      " + (questionsCounter - successfullQuestionsCounter) + "\n");
    // The time is shown in seconds with two decimals, so a start of 1000 ms and an end of 3500 ms
    // gives "2.50 Seconds".
    stringBuffer.append("Log file processing time:                                " + decimalFormatter.format((float)(endTime - startTime) / (float)1000) + " Seconds" + "\n");
    return stringBuffer.toString();
  }
  
}
