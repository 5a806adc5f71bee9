/*
 * Builds a JNDI InitialContext. With a map, `initialContextFactory` (a Class) and `providerURL` (a
 * URL) are both required, and optional Properties are added to the environment. A null value
 * creates a default context. Failures are wrapped under
 * `BAD_INITIAL_NAMING_CONTEXT_CONFIGURATION`.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class InitialNamingContextController
  implements Controller
{

  static
  {
    new String("$Id: InitialNamingContextController.java 42649 2012-06-18 16:26:55Z developer@build.example $");
  }

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
          throws ConfigControllerException
  {
    InitialContext rc=null;
    // A non-Map value fails this cast before the try, so that ClassCastException escapes
    // unwrapped.
    Map values=(Map) value;
    try
    {
      if (values!=null)
      {
        Class factoryClass=(Class) values.get("initialContextFactory");
        URL url=(URL) values.get("providerURL");
        Properties props=(Properties) values.get("properties");
  
      	if (factoryClass==null)
        {
      	  throw new IncompleteConfigurationException("NO_INITIAL_CONTEXT_FACTORY");
        }
  
      	if (url==null)
        {
      	  throw new IncompleteConfigurationException("NO_PROVIDER_URL");
        }
  
      	Hashtable env=new Hashtable();
      	env.put(Context.INITIAL_CONTEXT_FACTORY,factoryClass.getName());
      	env.put(Context.PROVIDER_URL,url.toExternalForm());
  
        if (props!=null)
        {
          // Added after the factory and URL, so entries with the same keys replace those two
          // settings.
          env.putAll(props);
        }
  
      	rc=new InitialContext(env);
      }
      else
      {
        // The no-argument constructor takes its environment from system properties and
        // `jndi.properties` resources.
        rc=new InitialContext();
        if (rc==null)
        {
          throw new IncompleteConfigurationException("NULL_VALUE");
        }
      }
      return rc;
    }
    catch (Exception ex)
    {
      throw new ConfigControllerException("BAD_INITIAL_NAMING_CONTEXT_CONFIGURATION",ex);
    }
  }
}
