package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;
import com.renrevia.util.sql.parser.SQL;
import com.renrevia.util.sql.parser.SQLAtomicCondition;
import com.renrevia.util.sql.parser.SQLComparable;
import com.renrevia.util.sql.parser.SQLCompoundCondition;
import com.renrevia.util.sql.parser.SQLCondition;
import com.renrevia.util.sql.parser.SQLField;

import java.util.Map;
import java.util.Set;

/**
 * A general SQL classifier which classifies on structured collections. The
 * <CODE>ArbitrarySQLClassifier</CODE> is a simple extension of
 * <CODE>StructuredClassifierAdapter</CODE> which filters records with the SQL
 * condition given in a setting.
 * 
 * The <CODE>SQL_COND</CODE> setting holds a full SQL condition to apply to the
 * selection, like <STRONG><CODE>FoodType = 'Italian'</CODE></STRONG>. A
 * non-empty condition must parse as a valid SQL condition.
 */
public class ArbitrarySQLClassifier extends StructuredClassifierAdapter {
  private static final long serialVersionUID = 8100;
  static {
    new String("$Id: ArbitrarySQLClassifier.java 42649 2012-06-18 16:26:55Z dev.user@company.example $");
  }

  /**
   * <code>public staticfinal String SQL_LABEL("SQL_COND");</code>
   */
  public static final String SQL_LABEL = "SQL_COND";
  private static Map defaultSettings;
  static {
    // Accepts only strings. The empty string is allowed, and any other value must parse to a
    // non-null SQL condition. A parse exception is stored in error and the value is rejected.
    Setting.Validator SQLCOND_VALIDATOR = new Setting.Validator() {
      public boolean isValid(Object o) {
        if (o instanceof String) {
          String cond = (String) o;
          if (cond != null && !cond.equals("")) {
            try {
              SQLCondition result = SQL.parseCondition(cond);
              return result == null ? false : true;
            }
            catch (Exception e) {
              error = e;
              return false;
            }
          }
          else
            // empty conditions are accepted
            return true;
        }
        else
          return false;
      }
    };
    Setting sqlSetting = createSetting(SQL_LABEL, "", 1);
    sqlSetting.setValidator(SQLCOND_VALIDATOR);
    try {
    // A NavigationException here is only printed, which leaves defaultSettings null.
    defaultSettings = createDefaultSettings(new Setting[] { getTableSetting(0), sqlSetting });
    }
    catch (NavigationException e) {
      e.printStackTrace();
    }
  }

  // accessors
  /**
   * @see ClassifierAdapter#getID()
   * @return "SQL"
   */
  protected String getID() {
    return "SQL";
  }

  public boolean isAdHoc() {
    return false;
  }

  public MatchLite classify(String collection) throws RenreviaException {
    // The stored condition is passed as is; an empty condition goes to evaluateCondition
    // unchanged.
    return evaluateCondition((String) getSetting(SQL_LABEL));
  }

  public void getUsedFields(Set fields) throws NavigationException {
    try {
      String lbl = SQL_LABEL;
      // The condition is parsed again on every call. Any parse failure is rethrown as a
      // NavigationException; an empty condition, which the validator accepts, adds no fields.
      String cond = (String) getSetting(lbl);
      if (cond != null && !cond.equals(""))
        getUsedFields(SQL.parseCondition(cond), fields);
    }
    catch (Exception e) {
      throw new NavigationException(e);
    }
  }

  /**
   * Walks compound conditions recursively. Any node that is not compound is cast to
   * SQLAtomicCondition, and field names on either side of it are added to the set.
   */
  private void getUsedFields(SQLCondition c, Set fields) {
    if (c instanceof SQLCompoundCondition) {
      SQLCompoundCondition comp = (SQLCompoundCondition) c;
      for (int i = 0; i < comp.size(); i++) {
        getUsedFields(comp.getCondition(i), fields);
      }
    }
    else {
      SQLAtomicCondition atom = (SQLAtomicCondition) c;
      SQLComparable lhs = atom.get_lhs();
      SQLComparable rhs = atom.get_rhs();

      if (lhs instanceof SQLField) {
        fields.add(((SQLField) lhs).getName());
      }
      if (rhs instanceof SQLField) {
        fields.add(((SQLField) rhs).getName());
      }

    }
  }

  protected Map getDefaultSettings() {
    return defaultSettings;
  }
}
