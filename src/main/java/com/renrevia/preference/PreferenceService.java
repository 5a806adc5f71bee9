/*
 * Registry for preference definitions and their values: definitions are found by name, label or
 * purpose, values are read or written by name, Preference or key, and rundown may fail with
 * TransportException.
 */
package com.renrevia.preference;

import com.renrevia.infra.trnsp.TransportException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public interface PreferenceService
{
  public abstract void addPreference(Preference preference);

  /**
   * Preference.getProviders uses this lookup to supply providers a preference lacks.
   */
  public abstract Preference getPreference(String name);

  public abstract Preference getPreferenceByLabel(String label);

  public abstract ArrayList getPreferencesByPurpose(String purpose);

  public abstract String getExternalString(String key);

  public abstract Serializable getExternalCode(String key);

  public abstract PreferenceValue getPreferenceValue(Preference preference);

  public abstract PreferenceValue getPreferenceValue(String name);

  public abstract PreferenceValue setPreferenceValue(String name, String value);

  public abstract PreferenceValue setPreferenceValue(String name, Serializable value);

  public abstract PreferenceValue setPreferenceValue(Preference preference, String value);

  public abstract PreferenceValue setPreferenceValue(Preference preference, String key, Serializable value);

  public abstract PreferenceValue setPreferenceValue(String name, String key, Serializable value);

  public abstract PreferenceValue setPreferenceValue(PreferenceValue value);

  public abstract void rundown()
    throws TransportException;

  /**
   * PreferenceController casts each element to Preference when logging.
   */
  public abstract Collection getPreferences();

  public abstract Collection getPreferenceKeys();
}
