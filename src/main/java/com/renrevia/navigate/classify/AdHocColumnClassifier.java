package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * An ad-hoc classifier which filters records based on a particular column in a
 * structured collection. The <CODE>AdHocColumnClassifier</CODE> is a
 * configurable classifier with numeric settings <CODE>MIN_VALUE</CODE> and
 * <CODE>MAX_VALUE</CODE> which specify respectively the minimum and maximum
 * bounds of the range to classify on, and a setting <CODE>BRANCH</CODE> which
 * defines how many subfacets are created when this classifier is in effect.
 * <P>
 * This classifier will match all records whose value in the given column is
 * greater than or equal to <CODE>MIN_VALUE</CODE>, and less than
 * <CODE>MAX_VALUE</CODE>. This allows multiple range classifiers to be created
 * over a particular range without overlap. When this classifier instance
 * becomes the active classifier of a parent facet and the parent has no
 * subfacets yet, it splits the range into the number of ranges given by the
 * <CODE>BRANCH</CODE> setting. For each range, a transient subfacet is created
 * with a configured <CODE>AdHocColumnClassifier</CODE> matching that range.
 * <P>
 * Classifiers for existing subfacets are found by parsing the names of the
 * subfacets, which must be of the form <CODE>START-STOP</CODE>.
 * <P>
 * During construction, if the <CODE>FORMATTER</CODE> setting is unset, an
 * instance of <CODE>StructuredColumnFormatter</CODE> is created for the table
 * and column.
 */
public class AdHocColumnClassifier extends StructuredClassifierAdapter implements Parasitic {
  private static final long serialVersionUID = 8100;
  static {
    new String("$Id: AdHocColumnClassifier.java 42649 2012-06-18 16:26:55Z dev.user@company.example $");
  }

  /**
   * Pattern "#0.#########" keeps at least one integer digit and up to nine decimals, with no
   * trailing zeros and no exponent: 2.5 gives "2.5", 3.0 gives "3".
   */
  private static final NumberFormat SQL_FORMAT = (new DecimalFormat("#0.#########"));

  protected static final String COLUMN_LABEL = "COLUMN";
  protected static final String MIN_LABEL = "MIN_VALUE";
  protected static final String MAX_LABEL = "MAX_VALUE";
  protected static final String BRANCH_LABEL = "BRANCH";
  protected static final String TOLERANCE = "TOLERANCE";
  protected static final String DISPLAY_TOLERANCE = "DISPLAY_TOLERANCE";

  /**
   * Defines the default settings of this classifier: <DL>
   * 
   * <DT><CODE>TABLE</CODE></DT>
   * <DD>the name of the table to search</DD>
   * <DT><CODE>COLUMN</CODE></DT>
   * <DD>the name of the column to evaluate the range condition on</DD>
   * <DT><CODE>MIN_VALUE</CODE></DT>
   * <DD>inclusive lower bound of the range to classify on</DD>
   * <DT><CODE>MAX_VALUE</CODE></DT>
   * <DD>exclusive upper bound of the range to classify on</DD>
   * <DT><CODE>BRANCH</CODE></DT>
   * <DD>number of subfacets created when this classifier is active</DD>
   * <DT><CODE>FORMATTER</CODE></DT>
   * <DD>formatter used to determine subfacet descriptions</DD>
   * <DT><CODE>TOLERANCE</CODE></DT>
   * <DD>when the difference between max and min values is below the
   * tolerance, no subfacets are created</DD>
   * <DT><CODE>DISPLAY_TOLERANCE</CODE></DT>
   * <DD>flag indicating whether or not tolerance should be subtracted from
   * the upper bound displayed in subfacets.</DD>
   * 
   * </DL>
   */
  protected static Map defaultSettings;

  static {
    try {
      // A NavigationException here is only printed, which leaves defaultSettings null for this
      // class.
      defaultSettings = createDefaultSettings(new Setting[] { getTableSetting(0),
          createSetting(COLUMN_LABEL, "", 1), createSetting(MIN_LABEL, new Double(0)),

      createSetting(MAX_LABEL, new Double(0)), createSetting(BRANCH_LABEL, new Integer(5)),
          createSetting(TOLERANCE, new Double(0)), createSetting(DISPLAY_TOLERANCE, Boolean.FALSE, true),
          getFormatterSetting() });
    }
    catch (NavigationException e) {
      e.printStackTrace();
    }
  }

  // constructors
  /**
   * @throws NavigationException
   * 
   */
  public AdHocColumnClassifier() throws NavigationException {
    super();
  }

  /**
   * This constructor initializes this classifer with the given arguments. If
   * no formatter is set, creates a <code>StructuredColumnFormatter</code>.
   * 
   * @param table table name
   * @param column column name
   * @param min inclusive lower bound of range to classify on
   * @param max exclusive upper bound of range to classify on
   * @param branch number of subfacets to branch out to when this classifier
   * is active
   * @param tolerance minimum range difference for which subfacets are created
   * @throws NavigationException
   * 
   */
  public AdHocColumnClassifier(String table, String column, Double min, Double max, Integer branch, Double tolerance)
      throws NavigationException {
    super();
    setSetting("TABLE", table);
    setSetting(COLUMN_LABEL, column);
    setSetting(MIN_LABEL, min);
    setSetting(MAX_LABEL, max);
    setSetting(BRANCH_LABEL, branch);
    setSetting(TOLERANCE, tolerance);
    if (!settingIsSet(FORMATTER_LABEL)) {
      // A column formatter is created only when no formatter has been set, so one set earlier in
      // this constructor path is kept.
      setSetting(FORMATTER_LABEL, new StructuredColumnFormatter(table, column));
    }
  }

  // accessors
  /**
   * This method returns "ADHOC_COLUMN".
   * 
   * @see ClassifierAdapter#getID()
   * @return "ADHOC_COLUMN"
   */
  protected String getID() {
    return "ADHOC_COLUMN";
  }

  public boolean isAdHoc() {
    return true;
  }

  /**
   * Used for advanced related filtering.
   * 
   * @return true
   */
  public boolean isAdvanced() {
    return true;
  }

  public MatchLite classify(String collection) throws RenreviaException {
    String column = (String) getSetting(COLUMN_LABEL);
    // val >= min
    Double min = (Double) getSetting(MIN_LABEL);
    // val < max
    Double max = (Double) getSetting(MAX_LABEL);
    // The bounds go through SQL_FORMAT so a double never reaches the SQL text in exponent form;
    // 1.0E-5 would be written as 0.00001. Digits past the ninth decimal are rounded away.
    NumberFormat format = (NumberFormat) SQL_FORMAT.clone();
    String condition = column + ">=" + format.format(min.doubleValue()) + " AND " + column + "<"
        + format.format(max.doubleValue());
    return evaluateCondition(condition);
  }

  /**
   * Synchronized so that two threads activating the same classifier cannot both see no subfacets
   * and both create them.
   */
  public synchronized void inEffect() throws NavigationException {
    double min = ((Double) getSetting(MIN_LABEL)).doubleValue();
    double max = ((Double) getSetting(MAX_LABEL)).doubleValue();
    double tolerance = ((Double) getSetting(TOLERANCE)).doubleValue();
    boolean differenceTooSmall = (max - min) < tolerance;
    ArrayList subfacets = getFacet().getSubfacets();
    // subfacets are only generated when none exist yet and the range is
    // at least as wide as the tolerance
    boolean hasSubFacets = subfacets != null && subfacets.size() > 0;
    // Returns when subfacets already exist, so repeated activation never duplicates them. It also
    // returns when max - min is below the tolerance; with the default tolerance of 0 that happens
    // only when max < min.
    if (hasSubFacets || (!hasSubFacets && differenceTooSmall)) {
      return;
    }

    String table = (String) getSetting("TABLE");
    String column = (String) getSetting(COLUMN_LABEL);
    Integer branch = (Integer) getSetting(BRANCH_LABEL);

    // The range is split into equal slices. With min 0, max 100 and branch 5 the interval is 20,
    // giving 0-20, 20-40 and so on up to 80-100. A branch of 0 makes the interval infinite but
    // creates no subfacets, because the loop does not run.
    double interval = (max - min) / branch.doubleValue();
    for (int i = 0; i < branch.intValue(); i++) {
      // Each lower bound is min + i * interval rather than a running sum, so rounding error does
      // not build up from one slice to the next.
      double intervalMin = min + i * interval;
      double intervalMax = intervalMin + interval;
      // The subfacet name is "min-max" written with Double's default toString, for example
      // "20.0-40.0". getClassifier(String) later splits this name at the dash between the two
      // numbers, passing over a leading minus sign such as in "-5.0-0.0" and exponent signs.
      Facet sub = getFacet().getSubfacet(intervalMin + "-" + intervalMax);
      sub.setIsTransient(true);

      // With DISPLAY_TOLERANCE on, only the shown upper bound is lowered by the tolerance. The
      // child classifier still uses the true exclusive intervalMax.
      double displayMax = getBooleanSetting(DISPLAY_TOLERANCE) ? intervalMax - tolerance : intervalMax;
      sub.setDescription(((Formatter) getSetting(FORMATTER_LABEL)).format(intervalMin, displayMax));
      // Each child carries this classifier's table, column, branch and tolerance, so it can split
      // its own slice again when it becomes active.
      sub.addClassifier(new AdHocColumnClassifier(table, column, new Double(intervalMin), new Double(intervalMax),
          branch, (Double) getSetting(TOLERANCE)));
    }

  }

  public void getUsedFields(Set fields) throws NavigationException {
    fields.add(getSetting(COLUMN_LABEL));
  }

  public Classifier getClassifier(Facet facet, int depth) throws NavigationException {
    // Returns null when the facet already has subfacets, so no classifier is rebuilt over existing
    // children.
    if (facet.getSubfacets() != null && facet.getSubfacets().size() > 0) {
      // the facet already has subfacets
      return null;
    }

    String range = facet.getOriginalName();
    return getClassifier(range);
  }

  public Classifier getClassifier(String range) throws NavigationException {
    // Splits at the first dash that is neither a leading minus sign nor an exponent sign. Any name
    // that is not two numbers gives null rather than an exception.
    int dash = range.indexOf("-", 1);
    while (dash > 0 && Character.toUpperCase(range.charAt(dash - 1)) == 'E') {
      dash = range.indexOf("-", dash + 1);
    }
    if (dash == -1) {
      return null;
    }
    try {
      Double min = new Double(range.substring(0, dash).trim());
      Double max = new Double(range.substring(dash + 1).trim());
      return new AdHocColumnClassifier((String) getSetting("TABLE"), (String) getSetting(COLUMN_LABEL), min, max,
          (Integer) getSetting(BRANCH_LABEL), (Double) getSetting(TOLERANCE));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  protected Map getDefaultSettings() {
    return defaultSettings;
  }

}
