/*
 * Builds a DocumentAttributeSelector from a configuration map that has a "conditions" list and a
 * non-empty "attributes" list. Each conditions entry becomes an AND term of filter comparisons,
 * and all entries hang under one OR term. The selector therefore applies its attributes when every
 * comparison of at least one entry holds. Any failure, including a value of the wrong type, is
 * wrapped in ConfigControllerException together with the original value.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentAttributeSelectorController
   implements Controller, IContentLogConstants, IContentConfigConstants {
   static {
      String s = "$Id: DocumentAttributeSelectorController.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
   }

   public DocumentAttributeSelectorController() {
      ;
   }

   public Object get(Object value) throws ConfigControllerException {
      DocumentAttributeSelector config = null;

      try {
         if (value == null)
            throw new IncompleteConfigurationException("NULL_VALUE");

         Map values = (Map) value;

         List conditions = (List) values.get("conditions");
         List attributes = (List) values.get("attributes");

         // An empty conditions list passes this check and leaves the OR term without sub-terms.
         if (conditions == null)
            throw new IncompleteConfigurationException("NO_CONDITIONS");

         if (attributes == null || attributes.size() == 0)
            throw new IncompleteConfigurationException("NO_ATTRIBUTES");

         MinTerm mt = new MinTerm();
         mt.addOperation(MinTerm.OR);

         Iterator it = conditions.iterator();
         while (it.hasNext()) {
            // Each entry is a map whose "condition" list holds comparisons that must all match.
            // tmp is attached to the OR term before its conditions are filled in.
            MinTerm tmp = new MinTerm();
            tmp.addOperation(MinTerm.AND);
            mt.addMinTerm(tmp);

            Map cm = (Map) it.next();
            List l = (List) cm.get("condition");

            Iterator it2 = l.iterator();
            while (it2.hasNext()) {
               Map m = (Map) it2.next();
               if (m == null) {
                  throw new IncompleteConfigurationException("NULL_CONDITION");
               }

               DocumentFilterItem dfi = (DocumentFilterItem) m.get("filterItem");
               if (dfi == null)
                  throw new IncompleteConfigurationException("NO_FILTER_ITEM");

               Object cv = m.get("comparisonValue");
               if (cv == null)
                  throw new IncompleteConfigurationException("NO_COMPARISION_VALUE");

               ComparatorItem ci = (ComparatorItem) m.get("comparator");
               if (ci == null)
                  throw new IncompleteConfigurationException("NO_COMPARATOR");

               // The filter item converts the raw value to its getter's type first. For an int
               // getter, "10" becomes Integer 10; with a regex comparator on a String getter, the
               // text becomes a compiled Pattern.
               tmp.addCondition(dfi, dfi.buildComparisonValue(ci, cv), ci);
            }
         }

         config = new DocumentAttributeSelector(attributes, mt);
      } catch (Exception ex) {
         throw new ConfigControllerException(value, ex);
      }

      return config;
   }
}
