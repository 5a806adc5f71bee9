/*
 * Builds a supertitle selector from a configuration map whose required "conditions" list holds
 * maps, each with its own "condition" list of items. The result is a two-level expression:
 * [{condition:[a,b]},{condition:[c]}] matches a document when (a and b) or c holds. A missing
 * "supertitles" entry becomes an empty list, so a match then adds nothing. Any failure is rethrown
 * as ConfigControllerException with the raw value.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentSupertitleSelectorController implements Controller, 
                                                             IContentLogConstants,
                                                             IContentConfigConstants {

  static {
    String rc = new String("$Id: DocumentSupertitleSelectorController.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $"); 
  }
  
  @Override
  public Object get(Object value) throws ConfigControllerException {
    DocumentSupertitleSelector config = null;

    try {
      if(value == null) {
        throw new IncompleteConfigurationException("NULL_VALUE"); 
      }
      Map values = (Map)value;

      List conditions = (java.util.List)values.get("conditions");
      List supertitles = (java.util.List)values.get("supertitles");

      if(conditions == null) {
        throw new IncompleteConfigurationException("NO_CONDITIONS"); 
      }

      if(supertitles == null) {
        supertitles = new ArrayList();
      }

      // the conditions are OR-ed, the items within each condition are AND-ed
      MinTerm mt = new MinTerm();
      mt.addOperation(MinTerm.OR);

      Iterator it = conditions.iterator();
      while(it.hasNext()) {

        MinTerm tmp = new MinTerm();
        tmp.addOperation(MinTerm.AND);
        // The child is attached before it is filled, and items added through tmp below still land
        // in the tree.
        mt.addMinTerm(tmp);

        Map cm = (Map)it.next();
        // A condition map without a "condition" list leaves l null, so the iterator call below
        // throws and the outer catch wraps it.
        List l = (List)cm.get("condition");
        
        Iterator it2 = l.iterator();
        while(it2.hasNext()) {
          Map m = (Map)it2.next();

          if(m == null) {
            throw new IncompleteConfigurationException("NULL_CONDITION");
          }

          DocumentFilterItem dfi = (DocumentFilterItem)m.get("filterItem");
          if(dfi == null) {
            throw new IncompleteConfigurationException("NO_FILTER_ITEM"); 
          }

          Object cv = m.get("comparisonValue");
          if(cv == null) {
            throw new IncompleteConfigurationException("NO_COMPARISION_VALUE"); 
          }

          ComparatorItem ci = (ComparatorItem)m.get("comparator");
          if(ci == null) {
            throw new IncompleteConfigurationException("NO_COMPARATOR"); 
          }

          // The filter item converts the raw comparison value for the chosen comparator before it
          // is stored with the condition.
          tmp.addCondition(dfi, dfi.buildComparisonValue(ci, cv), ci); 
        }
      }
    
      config = new DocumentSupertitleSelector(supertitles, mt);
      return(config);

    } catch(Exception ex) {
      throw new ConfigControllerException(value, ex);
    }
  }

}
