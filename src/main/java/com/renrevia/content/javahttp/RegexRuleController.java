/*
 * Builds a RegexRule from a configuration map holding a pattern, an allow flag and an optional
 * genericRule flag. Unlike the proxy and NTLM controllers it never returns null: a null map or bad
 * entries end in a ConfigControllerException.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 *  This data process controler returns a valid RegexRule object base
 *  on the configuration data
 */

public class RegexRuleController implements Controller, ILogConstants, IConfigConstants {
   static {
       new String ("$Id: RegexRuleController.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
   }

   public Object get(Object value) throws ConfigControllerException {
      RegexRule rule = null;

      try {
         // The IncompleteConfigurationException raised here is caught and wrapped below like every
         // other failure.
         if (value == null) {
            throw new IncompleteConfigurationException("NULL_VALUE");
         }
         else {
            Map<?, ?> values = (Map<?, ?>) value;
            String pattern = (String) values.get("pattern");
            // The allow entry is required, and a missing one throws NullPointerException on
            // unboxing, while genericRule defaults to false.
            boolean allow = ((Boolean) values.get("allow")).booleanValue();
            boolean genericRule = false;
            Object genericRuleObj = values.get("genericRule");
            if(genericRuleObj != null){
                genericRule = ((Boolean) genericRuleObj).booleanValue();
            }
            rule = new RegexRule(pattern, allow);
            rule.genericRule = genericRule;
         }
      }catch(Exception ex){
         throw new ConfigControllerException(value, ex);
      }
      return rule;
   }
}
