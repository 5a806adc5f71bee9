/*
 * Configuration controller that hands back a DocumentFilter already present in the configuration.
 * A null value is rejected with NO_DOC_FILTER, and a non-filter object fails the cast. Both errors
 * are wrapped in ConfigControllerException with the value.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

public class DocumentFilterController
   implements Controller, IContentLogConstants, IContentConfigConstants {
   static {
      String s = "$Id: DocumentFilterController.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   public DocumentFilterController() {
      ;
   }

   public Object get(Object value) throws ConfigControllerException {
      DocumentFilter rc = null;

      try {
         if (value == null)
            throw new IncompleteConfigurationException("NO_DOC_FILTER");
         // The cast is the only check, and the caller receives this same instance.
         rc = (DocumentFilter) value;
      } catch (Exception ex) {
         throw new ConfigControllerException(value, ex);
      }

      return rc;
   }
}
