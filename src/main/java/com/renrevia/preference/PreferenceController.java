/*
 * Builds a Preference from a configuration map and logs each registered preference's label and
 * data type class. Missing entries fall back to NAMES_FIRST, NO_CACHE and modifiable true; no
 * providers makes the preference dynamic with a null array, resolved later by getProviders. Any
 * failure, including a null map or a wrong value type, comes back as a ConfigControllerException.
 */
package com.renrevia.preference;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.Execution;
import com.renrevia.infra.InfraLogEvents;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PreferenceController
  implements Controller
{
  protected static final String KEY = "key";
  protected static final String TRAVERSAL_TYPE = "traversalType";
  protected static final String CACHE_LEVEL = "cacheLevel";
  protected static final String PROVIDERS = "providers";
  protected static final String EXACT_MATCH = "exactMatch";
  protected static final String PURPOSE = "purpose";
  protected static final String DATA_TYPE_CLASS = "dataTypeClass";
  protected static final String MODIFIABLE = "modifiable";

  public Object get(Object value)
    throws ConfigControllerException
  {
    Preference rc = null;

    Map values = (Map)value;
    String name = null;
    String dataTypeClass = null;
    try {
      if (value == null) {
        throw new IncompleteConfigurationException("NULL_VALUE");
      }

      byte traversalType = Preference.NAMES_FIRST;
      byte cacheLevel = Preference.NO_CACHE;
      boolean modifiable = true;

      name = (String)values.get("key");

      // Integers are cast to byte, so 257 becomes 1.
      Integer tmp = (Integer)values.get("traversalType");
      if (tmp != null) traversalType = (byte)tmp.intValue();

      tmp = (Integer)values.get("cacheLevel");
      if (tmp != null) cacheLevel = (byte)tmp.intValue();

      String purpose = (String)values.get("purpose");

      dataTypeClass = (String)values.get("dataTypeClass");

      if (values.get("modifiable") == null) modifiable = true;
      else modifiable = ((Boolean)values.get("modifiable")).booleanValue();

      List provs = (List)values.get("providers");

      boolean dynamic = false;
      AbstractProvider[] providerArray = null;
      // An empty list counts the same as a missing one.
      if ((provs == null) || (provs.size() == 0))
      {
        dynamic = true;
      } else
      {
        providerArray = (AbstractProvider[])provs.toArray(new AbstractProvider[0]);
      }

      Boolean exactMatch = (Boolean)values.get("exactMatch");

      // A null key fails here, because the depth is computed from the name, and the error is
      // wrapped like any other.
      rc = new Preference(name, providerArray, traversalType, cacheLevel, modifiable);
      rc.setDynamic(dynamic);
      // exactMatch true forces depth 0; false only matters if depth is already 0.
      if (exactMatch != null)
        rc.forceExactMatch(exactMatch.booleanValue());
      // The purpose is trimmed, and a blank one leaves the purpose null.
      if ((purpose != null) && ((purpose = purpose.trim()).length() > 0))
        rc.setPurpose(purpose);
      if (dataTypeClass != null) {
        rc.setDataTypeClass(dataTypeClass);
      }
    }
    catch (Exception ex)
    {
      throw new ConfigControllerException(value, ex);
    }

    return rc;
  }

  /**
   * A missing data type class is logged as NULL; any failure is logged as one event instead of
   * thrown.
   */
  public static void logContextVariableName() {
    try {
      PreferenceService p = Execution.context().preferences();
      Collection preferences = p.getPreferences();
      if (preferences != null) {
        Iterator it = preferences.iterator();
        while (it.hasNext()) {
          Preference preference = (Preference)it.next();
          String dataTypeClass = preference.getDataTypeClass();
          if (dataTypeClass == null) {
            dataTypeClass = "NULL";
          }
          InfraLogEvents.logContextVariable(preference.getLabel(), dataTypeClass);
        }
      }
    } catch (Exception e) {
      Execution.context().log().event(0, "There was a problem logging the context variables.");
    }
  }
}
