/*
 * Copies each user agent request parameter into the current preference service under the same name
 * and value. It prints each step to standard output and returns the request context unchanged.
 */
package com.renrevia.request;

import com.renrevia.infra.Execution;
import com.renrevia.preference.PreferenceService;

import java.util.Enumeration;
import java.util.Properties;

public class SamplePreferenceHandler implements NamedHandler
{
   public SamplePreferenceHandler()
   {
   }
   public RequestContext handle(RequestContext rc) throws HandlerException 
   {
      // Get the request parameters 
      Properties prop = rc.getUserAgentRequestParameters(); 
      
      try {
         // Lets start by getting the preference 
         PreferenceService prefs = Execution.context().preferences();

         System.out.println("*** Got Preference ***");
         
         // Now store each parameter as a preference 
         Enumeration e = prop.propertyNames();         
         // Each parameter is stored separately, in the order propertyNames yields them.
         while (e.hasMoreElements()) 
         {
            String propName = (String)e.nextElement();     
            System.out.println("*** Got prop: " + propName);
            System.out.println("*** " + propName + " has a value of: " + prop.getProperty(propName));

            // Because the catch sits outside the loop, one failing store skips all remaining
            // parameters.
            prefs.setPreferenceValue(propName, prop.getProperty(propName)); 
         }
       } catch (Exception ex) {
         // The error is printed and swallowed, so the context is still returned.
         System.err.println("!!! Error getting preferences! " + ex);
      }

      return rc; 
   }   
   public String getHandlerName() 
   {
      return "Sample Preference";
   }
}
