/*
 * Builds a ComparatorItem from a configuration value, which must be a map holding non-empty "name"
 * and "operator" strings. Validation failures and any error from ComparatorItem.add are rethrown
 * as a ConfigControllerException that carries the original value. A nested test passes in an
 * equality operator.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration controller for the ComparatorItem class.
 * The comparator is built from the "name" and "operator" entries of the value map.
 */
public class ComparatorItemController implements Controller, IContentLogConstants, IContentConfigConstants
{


	static 
	{
		new String("$Id: ComparatorItemController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}
	
	public ComparatorItemController()
	{

	}
	/**
   * Controller method.
   */
	@SuppressWarnings("unchecked")
	public Object get(Object value) throws ConfigControllerException
	{
		String name = null;
		String operator = null;
                
		ComparatorItem config = null;
		
		try
		{
			// A null value fails early with NULL_VALUE. A non-map value or non-string entries fail
			// on the casts below, and the catch wraps both.
			if (value == null)
			{
	    	throw new IncompleteConfigurationException("NULL_VALUE");
	  	}

			Map values = (Map)value;
			name = (String) values.get("name");
			operator = (String) values.get("operator");

			if (name == null || name.length() == 0)
	    	throw new IncompleteConfigurationException("NO_NAME");

			// This repeats add's empty-operator check, so a missing operator is reported as
			// NO_OPERATOR rather than with add's own error id.
			if (operator == null || operator.length() == 0)
	    	throw new IncompleteConfigurationException("NO_OPERATOR");

      config = ComparatorItem.add(name, operator);
		}
		catch (Exception ex)
		{
			throw new ConfigControllerException(value, ex);
		}
		return config;
	}
  public static class Test extends RenreviaTestCase
  {
    public Test(String name)
    {
      super(name);
    }

    public static void main(String args[])
      throws Exception
    {
      Test t = new Test("command line");
      t.testComparatorItemController();
      System.out.println("ok");
    }

    public void testComparatorItemController()        
      throws Exception 
    {
      HashMap values = new HashMap();
      values.put("name","equals");
      values.put("operator", "=");
      Controller c = new ComparatorItemController();
      ComparatorItem ci = (ComparatorItem)c.get(values);
      assertNotNull(ci);    
    }
  }
}
