package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

public class DocumentAttributeController
   implements Controller, IContentLogConstants, IContentConfigConstants {

   static {
      String s = "$Id: DocumentAttributeController.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   public DocumentAttributeController() {
      ;
   }

   /**
    * Builds a DocumentAttribute from a config map holding "name" (a non-empty String) and an
    * optional Boolean "permanent", which defaults to false.
    */
   public Object get(Object value) throws ConfigControllerException {
      DocumentAttribute rc = null;

      try {
         if (value == null)
            throw new IncompleteConfigurationException("NULL_VALUE");

         Map values = (Map) value;
         String name = null;
         Boolean permanent = null;

         // Pull out the name of the attribute
         name = (String) values.get("name");

         // Pull out whether the attribute is to be kept permanently or not
         permanent = (Boolean) values.get("permanent");

         // Ensure that name is set correctly
         if (name == null || name.length() == 0)
            throw new IncompleteConfigurationException("NO_NAME");

         // Use 'false' if no value specified for permanent attribute
         if (permanent == null)
            permanent = Boolean.FALSE;

         // Now create the DocumentAttribute object ...
         rc = new DocumentAttribute(name, permanent.booleanValue());
      } catch (Exception ex) {
         // Any failure, including a ClassCastException from a wrongly typed entry, is reported as
         // a ConfigControllerException for this value.
         throw new ConfigControllerException(value, ex);
      }

      return rc;
   }
}
