package com.renrevia.swingx.prefs;

import java.util.prefs.Preferences;

import javax.swing.JPanel;

/**
 * A base class from which all "property panels" should extend.
 * 
 */
public class PreferencesPanelBase
   extends JPanel
   implements PreferencesPanel
{

   /**
    * Every method here is a no-op or a plain accessor, so subclasses override only what they need.
    */
   private static final long serialVersionUID = 8100L;

   /**
    * Apply any properties changes. This is here so we don't have to implement
    * this in all the classes that extend this one.
    */
   @Override
   public void applyPreferences()
   {
   }

   /**
    * Display the current properties. This is here so we don't have to implement
    * this in all the classes that extend this one.
    */
   @Override
   public void displayPreferences()
   {
   }

   @Override
   public void setPreferencesRoot(Preferences rootNode)
   {
	   this.rootNode = rootNode;
   }
	
   /**
    * This field is package-visible and is set only through setPreferencesRoot, so it is null until
    * that call.
    */
   Preferences rootNode;

	@Override
	public Preferences getPreferencesRoot()
	{
		return rootNode;
	}
	
	/**
	 * The node returned is the same as the root. Subclasses that keep their settings in a child
	 * node must override this method.
	 */
	@Override
	public Preferences getPreferencesNode()
	{
		return rootNode;
	}
}
