/*
 * Static factory methods that load image icons from classpath resources under
 * com/renrevia/workbench/images, plus a few fixed colours. Each call builds a new ImageIcon or
 * Color, and nothing is cached between calls, so callers that need one instance should keep it.
 */
package com.renrevia.workbench.wizard;

import java.awt.Color;

import javax.swing.ImageIcon;

public class WizardKit
{
/**
 * ClassLoader.getSystemResource searches only the system class loader's path, so these image files
 * must be reachable there; a missing file gives a null URL.
 */
public static ImageIcon bullet ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/bullet.gif")));
}

public static ImageIcon newIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/newIcon.gif")));
}

public static ImageIcon ignoreIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/ignoreIcon.gif")));
}

public static ImageIcon folderIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/folder.gif")));
}

public static ImageIcon warningIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/caution.gif")));
}

/**
 * Loads button.gif, not a file named for clusters.
 */
public static ImageIcon clusterIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/button.gif")));
}

public static ImageIcon workbenchIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/dictionary_mgr_16.gif")));
}

public static ImageIcon adminIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/users_16.gif")));
}

public static ImageIcon aliasListIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/alias_list_16.gif")));
}

public static ImageIcon facetIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/facet_16.gif")));
}

public static ImageIcon taxonomyIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/taxonomy_16.gif")));
}

public static ImageIcon taxonomyGroupIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/taxonomyGroup_16.gif")));
}

public static ImageIcon navigationIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/navigation_16.gif")));
}

public static ImageIcon questionSetIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/questions_folder_16.gif")));
}

public static ImageIcon domainIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/domain_16.gif")));
}

public static ImageIcon conceptIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/concept_16.gif")));
}

public static ImageIcon ruleIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/rule_16.gif")));
}

public static ImageIcon testIcon ()
{
   return (new ImageIcon (ClassLoader.getSystemResource ("com/renrevia/workbench/images/regression_16.gif")));
}

/**
 * RGB 74, 101, 123; renreviaLightBlue derives its shade from these three values.
 */
public static Color renreviaBlue ()
{
   return (new Color (74, 101, 123));
}

public static Color renreviaLightBlue ()
{
   // Each RGB component is 30 more than renreviaBlue, which gives the lighter shade.
   return (new Color (104, 131, 153));
}

/**
 * Paired with cutForeground to draw cut items as grey text on white.
 */
public static Color cutBackground ()
{
   return (Color.white);
}

/**
 * Equal RGB components of 175 give a neutral light grey, lighter than the default black text but
 * still readable on white.
 */
public static Color cutForeground ()
{
   return (new Color (175, 175, 175));
}

}
