package com.renrevia.workbench.navigation;

import com.renrevia.content.CollectionUtils;
import com.renrevia.workbench.Kit;

import java.util.Collections;
import java.util.List;

/**
 * Utility methods for navigation setup.
 */
public class SetupUtils 
{

   /**
    * Filled once and shared by all callers; each call sorts this same list in place.
    */
   static List sCollectionsList;

   
   /**
    * Gets the (alphabetically sorted) list of configured collections.
    * If the list was not previously retrieved, retrieves the list, sorts it, and saves it off 
    * as a static.
    *
    * @return (sorted) collections list
    */
   @SuppressWarnings("unchecked")
   public static List getCollectionsList(){
      if (sCollectionsList == null) {
            try {
            // On failure the list stays null, so the next call tries again and callers may receive
            // null.
            sCollectionsList = CollectionUtils.getConfiguredCollections();
         } catch (Exception ex) {
            Kit.handleProgramException(ex);
         }
      }

      // Sort the list alphabetically
      if (sCollectionsList != null) {
         // Sorting needs mutually comparable elements; sorting on every call is cheap once the
         // list is ordered.
         Collections.sort(sCollectionsList);
      }

      return sCollectionsList;
   }

}
