package com.renrevia.swingx.prefs;

import java.util.prefs.Preferences;

/**
 * An interface that can be used to identify a panel that displays
 * properties. For example, a GUI Preferences dialog will contain a tab
 * panel with many sub-panels, each of which extends this interface.
 * 
 */
public interface PreferencesPanel
{
	/**
	 * Apply any properties changes. This method is called when the parent
	 * panel (or other parent object) has received notification that it's
	 * time to apply the properties to the system.
	 */
	public void applyPreferences();

	/**
	 * Display the current properties. This is called when the parent
	 * dialog is prepared.
	 */
	public void displayPreferences();

	/**
	 * Establishes the root node for the preferences. This is useful
	 * to identify the location where the preferences are stored.
	 */
	public void setPreferencesRoot(Preferences rootNode);

	/**
	 * Returns the root node for the preferences tree.
	 */
	public Preferences getPreferencesRoot();

	/**
	 * Returns the node for the preferences.
	 */
	public Preferences getPreferencesNode();
}
