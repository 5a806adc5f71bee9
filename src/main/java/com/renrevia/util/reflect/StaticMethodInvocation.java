package com.renrevia.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Abstract base class for utilities that invoke a static method through
 * java reflection.
 */
public abstract class StaticMethodInvocation {
  /** Identifies this class' version control number. */
  static
  {
    String rev = "$Id: StaticMethodInvocation.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
  }

  protected static String classPrefix = "com.renrevia.";

  /** Name of the class used */
  protected String className;
  /** Name of the method used */
  protected String methodName;
  /** the number and types of the arguments to the method being called */
  protected Class[] parameterTypes;
  /** The method used */
  protected Method method;
  /** The return type of the method */
  protected Class requiredReturnType;

  /**
   * If the className has no package in it, the classPrefix will be prepended
   * to the name of the class.
   * @param methodName java method that should be invoked - the name of the method
   * @param requiredReturnType The return type to check for
   * @param className java Class name declaring the static method
   * @param parameterTypes the number and java type classes of the arguments to the method
   * @exception Exception if creation fails
   */
  public StaticMethodInvocation(final String className, final String methodName,
      final Class requiredReturnType, final Class[] parameterTypes) throws Exception {
    // Any name without a dot gets the shared prefix prepended, e.g. "Util" becomes
    // "com.renrevia.Util" by default.
    if (className.indexOf(".") < 0)
    {
      this.className = getClassPrefix() + className;
    }
    else
    {
      this.className = className;
    }
    this.methodName = methodName;
    this.parameterTypes = parameterTypes;
    this.requiredReturnType = requiredReturnType;
    init();
  }

  /**
   * Allows subclasses to be constructed without arguments; no method is
   * looked up and the fields are left unset.
   * @throws Exception declared for subclasses
   */
  public StaticMethodInvocation() throws Exception {
  }

  protected void init() throws Exception
  {
    // get the method along with parameter for the specified class.
    try
    {
      Class c = Class.forName(this.className);
      // getDeclaredMethod sees only methods declared on this exact class, not inherited ones, but
      // it includes non-public methods.
      method = c.getDeclaredMethod(this.methodName, this.parameterTypes);
    }
    catch (final Exception ex)
    {
      /*
       * Failure to find the stuff above means that the method and/or class
       * does not exist.
       */
      throw new ReflectionException(
          "CANNOT_FIND_METHOD",
          new Object[] {"static",
            this.requiredReturnType.getName(), this.className,
            this.methodName, this.parameterTypes }, ex
          );
    }
    final int mod = this.method.getModifiers();
    // Instance methods are rejected here because invoke passes a null target.
    if ((mod & Modifier.STATIC) == 0)
    {
      throw new ReflectionException(
          "CANNOT_FIND_METHOD",
          new Object[] {"static",
            this.requiredReturnType.getName(), this.className,
            this.methodName, this.parameterTypes }, null
          );
    }

    // the method must return the required type or a subtype of it
    final Class rcType = this.method.getReturnType();
    // Subtypes of the required type are accepted, so a method returning a String satisfies a
    // required Object.
    if (!this.requiredReturnType.isAssignableFrom(rcType))
    {
      throw new ReflectionException(
          "CANNOT_FIND_METHOD",
          new Object[] {"static",
            this.requiredReturnType.getName(), this.className,
            this.methodName, this.parameterTypes }, null);
    }
  }


  /**
   * @return the classPrefix which is prepended to classNames if none are provided
   */
  protected static String getClassPrefix() {
    return classPrefix;
  }

  /**
   * @param clsPrefix the classPrefix to set which is prepended to classNames if none are provided
   */
  protected static void init(final String clsPrefix) {
    classPrefix = clsPrefix;
    if (!classPrefix.endsWith("."))
    {
      classPrefix = classPrefix + ".";
    }
  }

  /**
   * Call a method.
   * Methods can return null or void.
   * @param args arguments for the method
   * @return the result of the invocation
   * @exception InvocationTargetException if the method is not accessible
   */
  protected Object invoke(final Object[] args) throws InvocationTargetException {
    Object rc = null;
    try
    {
      // A non-public method found above fails here with IllegalAccessException, which is rethrown
      // as InvocationTargetException.
      rc = this.method.invoke(null, args);
    } catch (final IllegalAccessException ex) {
      throw new InvocationTargetException(ex);
    } catch (final Exception ex) {
      // Exceptions thrown by the target method arrive as InvocationTargetException, and this catch
      // rewraps them.
      throw new UndeclaredThrowableException(ex);
    }

    return rc;
  }

  /**
   * @return The class name of this class
   */
  public String getClassName()
  {
    return this.className;
  }

  /**
   * @return The name of this method
   */
  public String getMethodName()
  {
    return this.methodName;
  }

  /**
   * @return A fully qualified name of this instance, ClassName.MethodName
   */
  public String getName()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(this.className).append(".").append(this.methodName);
    return buf.toString();
  }

  @Override
  public String toString()
  {
    // The text is based on Object.toString, so it includes the identity hash and then the method
    // name.
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("(").append(this.className).append(".").append(this.methodName).append(")");
    return buf.toString();
  }

};
