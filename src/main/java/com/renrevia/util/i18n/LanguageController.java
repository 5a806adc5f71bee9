/*
 * Turns a configured language id into a Language object for the configuration layer. "auto" maps
 * to the automatic-detection pseudo language, and any other id must already be registered through
 * the languages configuration. Every failure leaves the method as ConfigControllerException
 * carrying the value.
 */
package com.renrevia.util.i18n;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.infra.Execution;

/** Controller that resolves configured language ids to Language objects. */
public class LanguageController extends AggregateIdAwareController implements IContentLogConstants, IContentConfigConstants
{
    static
    {
        String ident =
        new String("$Id: LanguageController.java 42649 2012-06-18 16:26:55Z author.one@mail.example $");
    }

    // Configure a Language object using its id
    public Object get(String id, Object value) throws ConfigControllerException
    {
      Language config = null;
      try
      {
          // The IncompleteConfigurationException thrown here is caught by the catch below and
          // rewrapped, so callers only ever see ConfigControllerException.
          if(id == null || value==null)
          {
            throw new IncompleteConfigurationException("NULL_VALUE");
          }
          // The match ignores case here, whereas Language.decode accepts only the exact string
          // "auto".
          if(id.equalsIgnoreCase("auto")) {
              config = Language.LANG_AUTO;
                //#begin i18n-ignore
              Execution.context().log().event(4, "Loading a language object from the choices.languages from #.xml name = " + id);
              //#end i18n-ignore
          }
          else {
              config = Language.decode(id);    
              // The value must be a String; any other type fails the cast and is wrapped by the
              // outer catch.
              String tmp = (String)value;
              // A null result means the languages configuration has not been loaded before this
              // reference to it, so the load fails here.
              if (config == null) {
                  //#begin i18n-ignore
                  Execution.context().log().event(4, "Language "+id+" is not loaded."
                          +" Attempted to load choices.language failed. "
                          +"Languages configuration should be loaded before choices.language. Please check your configuration");
                  //#end i18n-ignore
                  throw new ConfigControllerException(value);
              }
              //#begin i18n-ignore
              Execution.context().log().event(4, "Loading a language object from the choices.languages from #.xml name = " + id+", value = "+tmp);
              //#end i18n-ignore
          }
          return config;
      }
      catch(Exception ex)
      {
          // This also rewraps the exceptions thrown above, so the original cause is nested one
          // level deeper.
          throw new ConfigControllerException(value, ex);
      }
    }
}
