package com.renrevia.content;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * Configuration controller for the ContentSourceType class.
 */
public class ContentSourceTypeController extends AggregateIdAwareController implements IContentLogConstants, IContentConfigConstants
{
  static 
  {
    new String("$Id: ContentSourceTypeController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }
  
  /**
   * Controller method.
   * 
   * @param name the content source type name
   * @param value the configured value
   */
  public Object get(String name, Object value) throws ConfigControllerException
  {
    ContentSourceType config;
    
    try
    {
      if (value == null)
        throw new IncompleteConfigurationException("NULL_VALUE");
      
      config = ContentSourceType.decode(name);
      return config;
    }
    catch (Exception ex) { throw new ConfigControllerException(value, ex); }
  }
}
