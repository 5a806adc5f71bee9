/*
 * Base for components configured by named settings. Each subclass supplies a map of default
 * Setting objects keyed by id, and each instance keeps in _settings only the values that differ
 * from those defaults. getSetting falls back from the override to the default, setSetting stores,
 * removes or rejects a value against the defaults, and getSettings merges both into Setting
 * objects. The static createSetting helpers build defaults whose labels are looked up in
 * Resources.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.NavigationLogEvents;
import com.renrevia.navigate.Resources;
import com.renrevia.util.PublicCloneable;
import com.renrevia.util.Setting;
import com.renrevia.util.SettingUser;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SettingsHelper implements SettingUser, PublicCloneable {
	
	static {
		final String version = "$Id: SettingsHelper.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}

	protected static final boolean ADVANCED = true;
	protected static final boolean NOT_ADVANCED = false;

	// Maps a setting id to its value, only for values that differ from the default.
	protected Map _settings = null;

	/**
	 * Decides which ids are valid; may be shared by all instances of a subclass.
	 */
	protected abstract Map getDefaultSettings();

	protected static Map createDefaultSettings() {
		return new LinkedHashMap();
	}

	/**
	 * LinkedHashMap keeps insertion order, which getSettings follows when building its array; a
	 * later entry with the same id replaces the earlier one.
	 */
	protected static Map createDefaultSettings(Setting[] settings) {
		Map map = new LinkedHashMap();
		for (int i = 0; i < settings.length; i++)
			map.put(settings[i].getId(), settings[i]);
		return map;
	}

	/**
	 * Created only on first override, so instances left at their defaults carry no map.
	 */
	private void ensureSettings() {
		if (_settings == null)
			_settings = new THashMap();
	}

	public boolean hasSetting(String id) {
		return getDefaultSettings().containsKey(id);
	}

	public boolean settingIsSet(String id) {
		return _settings != null && _settings.containsKey(id);
	}

	public Setting[] getSettings() {
		return getSettings(true);
	}

	/**
	 * Returns one Setting per default, in default-map order. Defaults are returned as they are,
	 * and overridden ones as clones holding the override. With convertIdDescriptions, a stored id
	 * is swapped for the matching IdDisplayValue, which is the reverse of what setSetting does.
	 */
	public Setting[] getSettings(boolean convertIdDescriptions) {
		Map defaults = getDefaultSettings();
		if (defaults == null)
			return new Setting[0];
		Setting[] settings = new Setting[defaults.size()];
		int c = 0;
		Iterator i = defaults.keySet().iterator();
		while (i.hasNext()) {
			String id = (String) i.next();
			settings[c] = (Setting) defaults.get(id);
			if (_settings != null && _settings.containsKey(id)) {
				Setting setting = (Setting) settings[c].clone();
				Object value = _settings.get(id);
				if (convertIdDescriptions && setting.getListValues() != null) {
					List listValues = setting.getListValues();
					if (listValues.size() > 0
							&& listValues.get(0) instanceof Setting.IdDisplayValue) {
						for (int listvals = 0; listvals < listValues.size(); listvals++) {
							Setting.IdDisplayValue idValue = (Setting.IdDisplayValue) listValues
									.get(listvals);
							if (idValue.id.equals(value)) {
								value = idValue;
								break;
							}
						}
					}
				}
				setting.setValue(value);
				settings[c] = setting;
			}
			c++;
		}
		return settings;
	}

	/**
	 * Clones every entry, including the defaults that getSettings returns uncloned, and keeps raw
	 * ids rather than display values.
	 */
	public Setting[] getSettingsCopy() {
		Setting[] settings = getSettings(false);

		for (int i = 0; i < settings.length; i++) {
			settings[i] = (Setting) settings[i].clone();
		}
		return settings;
	}

	/**
	 * Returns null for an id that has neither an override nor a default.
	 */
	public Object getSetting(String id) {
		if (_settings != null && _settings.containsKey(id))
			return _settings.get(id);
		Setting setting = (Setting) getDefaultSettings().get(id);
		return setting != null ? setting.getDefault() : null;
	}

	public void setSettings(Setting[] settings) {
		for (int i = 0; i < settings.length; i++)
			setSetting(settings[i].getId(), settings[i].getValue());
	}

	/**
	 * Ids without a default are logged and ignored. A null value, or one equal to the default,
	 * removes the override, so _settings only holds values that differ, which equals relies on.
	 */
	public void setSetting(String id, Object value) {
		if (value instanceof Setting.IdDisplayValue) {
			value = ((Setting.IdDisplayValue) value).id;
		}
		Map defaults = getDefaultSettings();
		if (defaults == null || defaults.get(id) == null)
			NavigationLogEvents.logInvalidSetting(getClass().toString(), id);
		else {
			Setting defValue = (Setting) defaults.get(id);
			if (defValue == null)
				NavigationLogEvents.logInvalidSetting(getClass().toString(), id);
			else {

				if (value == null || defValue.getDefault().equals(value))
					removeSetting(id);
				else {
					ensureSettings();
					_settings.put(id, value);
				}
			}
		}
	}

	public void removeSetting(String id) {
		if (_settings != null)
			_settings.remove(id);
	}

	public void removeSettings(Set ids) {
		if (_settings != null) {
			Iterator i = ids.iterator();
			while (i.hasNext())
				removeSetting((String) i.next());
		}
	}

	/**
	 *Sets the internal settings of the table to NULL
	 */
	protected void clearSettings() {
		_settings = null;
	}

	protected static Setting createSetting(String id, Object defValue) {
		return createSetting(id, null, defValue, false, -1);
	}

	protected static Setting createSetting(String id, Object defValue,
			int layoutPos) {
		return createSetting(id, null, defValue, false, layoutPos);
	}

	protected static Setting createSetting(String id, Object defValue,
			boolean advanced) {
		return createSetting(id, null, defValue, advanced, -1);
	}

	protected static Setting createSetting(String id, Object defValue,
			boolean advanced, int layoutPos) {
		return createSetting(id, null, defValue, advanced, layoutPos);
	}

	protected static Setting createSetting(String id, Object value,
			Object defValue) {
		return createSetting(id, value, defValue, false);
	}

	protected static Setting createSetting(String id, Object value,
			Object defValue, boolean advanced) {
		return createSetting(id, value, defValue, advanced, -1);
	}

	protected static Setting createSetting(String id, Object value,
			Object defValue, boolean advanced, int layoutPos) {
		// defValue must not be null, since its class becomes the setting type; the labels are
		// looked up by the id and by the id plus _DESC.
		Setting setting = new Setting(id, getLabel(id), getLabel(id + "_DESC"),
				advanced, defValue.getClass(), defValue, value);
		setting.setLayoutPosition(layoutPos);
		return setting;
	}

	protected static Setting createSetting(String id, List l, Object value,
			Object defValue) {
		return createSetting(id, l, value, defValue, false);
	}

	/**
	 * For list-choice settings the type is List when the default is a List, and Object otherwise,
	 * whatever the default's actual class.
	 */
	protected static Setting createSetting(String id, List l, Object value,
			Object defValue, boolean advanced) {
		Class type;
		if (defValue instanceof List)
			type = List.class;
		else
			type = Object.class;
		Setting s = new Setting(id, getLabel(id), getLabel(id + "_DESC"),
				advanced, type, defValue, value);
		s.setListValues(l);
		return s;
	}

	/**
	 * Gets the label resource
	 */
	public static String getLabel(String key) {
		return Resources.get(key);
	}

	/**
	 * Clone.
	 */
	public Object clone() {
		try {
			// super.clone copies the _settings reference, so the copy's map is dropped and rebuilt
			// through setSetting, with PublicCloneable values cloned so the two instances share
			// none. A CloneNotSupportedException yields null.
			SettingsHelper c = (SettingsHelper) super.clone();
			c.clearSettings();
			if (_settings != null) {
				Iterator i = _settings.keySet().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					Object value = _settings.get(key);
					if (value instanceof PublicCloneable)
						value = ((PublicCloneable) value).clone();
					c.setSetting(key, value);
				}
			}
			return c;
		} catch (CloneNotSupportedException e) {
		}
		return null;
	}

	/**
	 * A missing setting reads as false, 0 or 0.0; a value of another type throws
	 * ClassCastException.
	 */
	public boolean getBooleanSetting(String param) {
		Object setting = getSetting(param);
		return setting != null ? ((Boolean) setting).booleanValue() : false;
	}

	public int getIntegerSetting(String param) {
		Object setting = getSetting(param);
		return setting != null ? ((Integer) setting).intValue() : 0;
	}

	public double getDoubleSetting(String param) {
		Object setting = getSetting(param);
		return setting != null ? ((Double) setting).doubleValue() : 0;
	}

	public Set getSetSetting(String param) {
		return (Set) getSetting(param);
	}

	public List getListSetting(String param) {
		return (List) getSetting(param);
	}

	/**
	 * Non-string values come back through toString; a missing setting gives null.
	 */
	public String getStringSetting(String param) {
		Object setting = getSetting(param);

		String stringSetting = null;

		if (setting != null) {
			if (setting instanceof String) {
				stringSetting = (String) setting;
			} else {
				stringSetting = setting.toString();
			}
		}
		return stringSetting;
	}

	/**
	 * Equal when of the same class with equal overrides; because values equal to defaults are
	 * never stored, two instances left at their defaults compare equal.
	 */
	public boolean equals(Object o) {
		if (o == null || !getClass().equals(o.getClass()))
			return false;
		SettingsHelper sh = (SettingsHelper) o;
		return (_settings == null && sh._settings == null)
				|| (_settings != null && sh._settings != null && _settings
						.equals(sh._settings));
	}

	/**
	 * Based on the class only, which stays consistent with equals.
	 */
	public int hashCode() {
		return getClass().hashCode();
	}
}
