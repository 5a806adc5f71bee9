/*
 * Attaches extra classifiers across a facet tree rather than matching documents, and classify
 * returns null. Starting at this classifier's own facet, it visits each facet and subfacet depth
 * first and asks the Parasitic held in the PARASITE setting for a classifier, passing the facet's
 * depth. A non-null result is added to that facet. Collections and range behaviour come from the
 * parasite when it is also a Classifier; otherwise they are an empty set and false.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Classifier that depends on the contents of a Parasitic.
 *
 */
public class ParasiticClassifier
   extends ClassifierAdapter
{
   private static final long serialVersionUID = 8100L;
   static
   {
      new String("$Id: ParasiticClassifier.java 42649 2012-06-18 16:26:55Z developer.one@mail.example $");
   }

   private static Map defaultSettings;
   static
   {
      // If the parasite setting cannot be created, the exception is only printed and
      // defaultSettings stays null.
      try
      {
         defaultSettings = createDefaultSettings(new Setting[]
         {
            getParasiteSetting(),
         });
      }
      catch (NavigationException e)
      {
         e.printStackTrace();
      }
   }

   protected Map getDefaultSettings() { return defaultSettings; }

   protected String getID()
   {
      return "PARASITE";
   }

   public Set getClassifiedCollections()
   {
      Parasitic p = (Parasitic)getSetting("PARASITE");
      // A parasite that is not also a Classifier contributes no collections.
      if (p instanceof Classifier)
      {
         return ((Classifier)p).getClassifiedCollections();
      }
      else
         return new HashSet();
   }

   public boolean isAdHoc()
   {
      return false;
   }

   public boolean isAdvanced()
   {
      return true;
   }
   
   public boolean rangeBased()
   {
      Parasitic p = (Parasitic)getSetting("PARASITE");
      if (p instanceof Classifier)
      {
         return ((Classifier)p).rangeBased();
      }
      else
         return false;
   }

   public MatchLite classify(String type) throws RenreviaException
   {
      // The work is done on the facets themselves, which is why nothing is returned.
      applyFacet(getFacet(), (Parasitic)getSetting("PARASITE"), 0);
      return null;
   }

   private void applyFacet(Facet facet, Parasitic parasite, int depth)
   throws NavigationException
   {
      // The facet gets its classifier before its subfacets are visited. The root is depth 0 and
      // each level down adds one.
      Classifier c = parasite.getClassifier(facet, depth);
      if (c != null)
      {
         facet.addClassifier(c);
      }
      ArrayList subfacets = facet.getSubfacets();
      if (subfacets != null)
      {
         for (int i = 0; i < subfacets.size(); i++)
         {
            applyFacet((Facet)subfacets.get(i), parasite, depth + 1);
         }
      }
   }
}
