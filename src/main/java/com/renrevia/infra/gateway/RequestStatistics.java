package com.renrevia.infra.gateway;

import com.renrevia.infra.RenreviaRuntimeException;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * This class is used to hold statistics regarding a request.  Statistics include:
 * <ul>
 * <li>queue timing - how long the request was queued at the Worker Manager</li>
 * <li>process timing - how long the request was processed, that is, executed</li>
 * <li>queue length - upon enqueuing, how large the queue is on other requests</li>
 * </ul>
 * As a request is processed through the Workbench, the instrumentation for this
 * request is updated via the add method.
 * <p>
 * All measurements of time are done using milliseconds.
 *
 */
public class RequestStatistics implements Serializable {

  static {
    new String("$Id: RequestStatistics.java 42649 2012-06-18 16:26:55Z developer@company.example $");
  }

  /**
   * Each format shows as many decimal places as its scale has zeros, so a value stored multiplied
   * by the scale prints back in its own units.
   */
  protected static final DecimalFormat SCALE_1 = new DecimalFormat("#,##0");
  protected static final DecimalFormat SCALE_10 = new DecimalFormat("#,##0.0");
  protected static final DecimalFormat SCALE_100 = new DecimalFormat("#,##0.00");
  protected static final DecimalFormat SCALE_1000 = new DecimalFormat("#,##0.000");

  protected static final String[] STAT_NAMES = { "Queue Timing", "Process Timing", "Queue Length" };

  protected String requestName;
  protected int counter;
  protected Stats queueTiming;
  protected Stats processTiming;
  protected Stats queueLength;

  /**
   * Creates an instance of the RequestStatistics for the
   * given requestName.
   *
   * @param requestName the request being instrumented
   * @see #reset
   */
  public RequestStatistics(String requestName) {
    this.requestName = requestName;
    reset();
  }

  /**
   * Clears the counters of all statistics.
   *
   * @see #Stats
   */
  public synchronized void reset() {
    counter = 0;
    queueTiming = new Stats(STAT_NAMES[0], "ms");
    processTiming = new Stats(STAT_NAMES[1], "ms");
    // Queue length uses scale 100, so its average keeps two decimals: positions 0, 1, 0, 0 store
    // 0, 100, 0, 0 and print an average of 0.25.
    queueLength = new Stats(STAT_NAMES[2], "", 100);
  }

  /**
   * Adds statistics for the given request queue entry.
   *
   * @param entry The queue entry being updated
   */
  public synchronized void add(RequestQueueEntry entry) {
    // Durations and position are recorded together and the counter moves once, so all three stats
    // always describe the same set of entries.
    queueTiming.add(entry.getQueueDuration());
    processTiming.add(entry.getProcessDuration());
    queueLength.add(entry.getEnqueuePosition());
    counter++;
  }

  /**
   * Adds statistics for the given timings and queue position.
   *
   * @param queueing the queue duration
   * @param processing the process duration
   * @param position the position in the queue upon enqueuing
   */
  private synchronized void add(int queueing, int processing, int position) {
    queueTiming.add(queueing);
    processTiming.add(processing);
    queueLength.add(position);
    counter++;
  }

  /**
   * Gets the number of entries that statistics are being maintained on.
   *
   * @return the number of entries
   */
  public int getCount() {
    return counter;
  }

  /**
  * Gets the names of all the statistics for this class.
  *
  * @return The (string) names of all the statics
  */
  public static String[] getStatNames() {
    return STAT_NAMES;
  }

  /**
   * Gets the formatted statistics for all statistics.
   * <p>
   * The formatted statistics is a two dimensioned array
   * of strings suitable for a GUI grid.
   *
   * @return a two dimensioned array with the current stats
   */
  public String[][] getFormattedStats() {
    // Rows follow STAT_NAMES order; each row is name, min, avg, max.
    String[][] rc = new String[3][];
    rc[0] = queueTiming.getFormattedStats();
    rc[1] = processTiming.getFormattedStats();
    rc[2] = queueLength.getFormattedStats();
    return rc;
  }

  /**
   * Places a string representation all the statistics into
   * the given StringBuffer
   *
   * @param sb The StringBuffer to accept the dump
   * @return the StringBuffer
   */
  public StringBuffer dump(StringBuffer sb) {
    // Entries after the first go on a new line, so repeated dumps into one buffer stay one request
    // per line.
    if (sb.length() > 0) { sb.append("\n"); }
    sb.append("Request: ").append(requestName).append(" count = ").append(counter);
    queueTiming.dump(sb, "queueing");
    processTiming.dump(sb, "processing");
    queueLength.dump(sb, "queueLength");
    return sb;
  }

   /**
    * Holds min, max and a running total for one measurement, stored multiplied by the scale so
    * that integer division keeps fractional digits.
    */
   class Stats implements Serializable {
    protected String name;
    protected int scale;
    protected DecimalFormat df = SCALE_1;
    protected String unitOfMeasure;
    protected int counter;
    protected long totalTime;
    /**
     * Min and max stay -1 until the first add, and getAvg also returns -1 with no samples, so -1
     * means "no data".
     */
    protected int minTime = -1;
    protected int maxTime = -1;

    public Stats(String name, String unitOfMeasure) {
      this(name, unitOfMeasure, 1);
    }

    public Stats(String name, String unitOfMeasure, int scale) {
      this.name = name;
      this.scale = scale;
      this.unitOfMeasure = unitOfMeasure;
      // Only scales 1, 10, 100 and 1000 have a matching format; any other value is rejected when
      // the object is built.
      if (scale != 1) {
        if (scale == 10) { df = SCALE_10; }
        else if (scale == 100) { df = SCALE_100; }
        else if (scale == 1000) { df = SCALE_1000; }
        else throw new RenreviaRuntimeException("BAD_SCALE", new Object[] {new Integer(scale)});
      }
    }

    public synchronized void add(int duration) {
      // Negative inputs count as zero, so a missing duration of -1 lowers the average rather than
      // being skipped.
      if (duration < 0) { duration = 0; }
      if (scale != 1) { duration = duration * scale; }
      // The first sample sets both bounds, replacing the -1 placeholders.
      if (counter == 0) {
        minTime = duration;
        maxTime = duration;
      } else {
        if (duration < minTime) { minTime = duration; }
        else if (duration > maxTime) { maxTime = duration; }
      }
// Halve the accumulated totals before they can overflow
if ((totalTime + duration) > Long.MAX_VALUE/4) {
  if ((counter % 2) == 0) {
    totalTime = ((totalTime * ((counter - 1) / counter)) + duration) / 2;
    counter = counter / 2;
  } else {
    totalTime = (totalTime + duration) / 2;
    counter  = (counter + 1) / 2;
  }
} else {
      // While the total stays under a quarter of Long.MAX_VALUE it just accumulates; above that
      // the total and counter are cut down together to keep the average close.
      totalTime += duration;
      counter++;
}
    }

    public int getMin() { return minTime; }

    public int getMax() { return maxTime; }

    public int getAvg() {
      // The cast to int assumes the average of scaled values fits in an int.
      if (counter > 0) return (int) (totalTime / counter);
      else return -1;
    }

    public int setScale() { return scale; }

    public DecimalFormat getFormat() { return df; }

    public String getUnitOfMeasure() { return unitOfMeasure; }

    public StringBuffer dump(StringBuffer sb, String type) {
      if (sb.length() > 0) { sb.append("\n"); }
      String[] tmp = getFormattedStats();
      sb.append("type: ").append(type).
         append(" min = ").append(tmp[1]).
         append(" avg = ").append(tmp[2]).
         append(" max = ").append(tmp[3]);
      return sb;
    }

    public String[] getFormattedStats() {
      String[] rc = new String[4];
      // With scale 1 the stored values are already in display units; otherwise dividing by the
      // scale restores them, e.g. 25 stored at scale 100 prints 0.25.
      if (scale == 1) {
        rc[0] = name;
        rc[1] = df.format(getMin()) + unitOfMeasure;
        rc[2] = df.format(getAvg()) + unitOfMeasure;
        rc[3] = df.format(getMax()) + unitOfMeasure;
      } else {
        rc[0] = name;
        rc[1] = df.format((getMin() * 1.0) / scale) + unitOfMeasure;
        rc[2] = df.format((getAvg() * 1.0) / scale) + unitOfMeasure;
        rc[3] = df.format((getMax() * 1.0) / scale) + unitOfMeasure;
      }
      return rc;
    }

  }

  /**
   * Sample run with one negative duration, showing its clamping to zero in the min and average.
   */
  public static void main(String[] args) {
    RequestStatistics rs = new RequestStatistics("abc");
    rs.add(100, 400, 0);
    rs.add(10, 40, 1);
    rs.add(10, 0, 0);
    rs.add(10, -1, 0);
    StringBuffer sb = new StringBuffer();
    rs.dump(sb);
    System.out.println(sb.toString());
  }
}
