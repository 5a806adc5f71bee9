package com.renrevia.config;

/**
  * Interface used by Configurations & the configurations service.
  *
  * The <EM>controller name</EM> points to a specific ConfigControllers, <BR>
  * If the name has the form simplename.methodname, an object that implements the Controller interface
  * is instantiated using the simplename as the constructor argument
  * (if a constructor with such an argument exist), else,
  * the default constructor is used.
  * If there is simplename.methodname then, <BR>
  * the String methodname is passed to the get method defined by the controller class. <BR>
  * <BR>
  * In the example
  *
  * <PRE>
  * {@code
  *
  * <datatype name="url">
  *    <constraints max-scale="6" />
  *    <type name="String">
  *       <controller name="com.renrevia.config.ConfigurationService.Controller.get">
  *          <config-service>
  *              ...
  *          </config-service>
  *       </controller>
  *    </type>
  * </datatype>
  * }
  * </PRE>
  *
  * Here we have a Controller named <EM>com.renrevia.config.ConfigurationService.Controller.get</EM>, in which
  * the "get" method of the referenced controller class is called.
  * In this case, the value of the controller entry, i.e.
  * <PRE>
  * {@code
  * <config-service>
  * ...
  * </config-service>
  * }
  * </PRE>
  * is passed as the single argument of the Controller's get method
  *
  * <BR>
  * In the case that there is not a method name, an object that implements the Controller is instantiated,
  * and its default constructor is used.
*/
public interface Controller
{
	/**
	 * Get a configuration value through this controller implementation
	 * using the passed Object as a directive to do so.
	 * The value returned by the get method must be an immutable object or a Map that is immutable (and
	 * therefore safe for concurrent access from multiple threads)
	 *
	 * @return The object recovered by the configuration controller.
	 * @exception ConfigControllerException If some problem occurred in configuring the object.
	*/
	public Object get( Object o )
		throws ConfigControllerException;

}
