package com.renrevia.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Abstract base class for utilities that invoke an instance method through
 * java reflection. This allows us to evaluate any class on the runtime
 * classpath without requiring compile time knowledge of those classes.
 *
 * TODO Beware of java security
 *
 */
public abstract class MethodInvocation {

  static
  {
    String rev = "$Id: MethodInvocation.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
  }

  protected static String classPrefix = "com.renrevia.";

  /** Name of the class used */
  protected String className;
  /** Name of the method used */
  protected String methodName;
  /** the number and types of the arguments to the method being called */
  protected Class[] parameterTypes;
  /** The method itself */
  protected Method method;
  /** The return type of the method */
  protected Class requiredReturnType;
  /** The object the method is invoked on */
  protected Object instance = null;

  /**
   * If the className has no package in it, the classPrefix will be prepended
   * to the name of the class.
   * @param methodName java method that should be invoked - the name of the method
   * @param requiredReturnType The return type to check for
   * @param className java Class name to instantiate
   * @param parameterTypes the number and java type classes of the arguments to the method
   * @exception Exception if creation fails
   */
  public MethodInvocation(final String className, final String methodName,
      final Class requiredReturnType, final Class[] parameterTypes) throws Exception {
    // Any name without a dot is treated as unqualified, so "Foo" becomes classPrefix + "Foo"; a
    // nested name like "a.B$C" is used unchanged.
    if (className.indexOf(".") < 0) {
      this.className = getClassPrefix() + className;
    } else {
      this.className = className;
    }
    this.methodName = methodName;
    this.parameterTypes = parameterTypes;
    this.requiredReturnType = requiredReturnType;
    // init runs from the constructor, so a subclass override sees only the fields set above, not
    // the subclass's own fields.
    init();
  }

  /**
   * Constructs a MethodInvocation for use with an already-instantiated object.
   * @param inst An already instantiated object to use for invocation.
   * The fully-qualified class name of the instance identifies the class.
   * @param methodName java method that should be used by this object
   * @param requiredReturnType The return type to check for
   * @param parameterTypes the number and java type classes of the arguments to the method
   * @exception Exception if creation fails
   * @see #init
   */
  public MethodInvocation(final Object inst,
      final String methodName,
      final Class requiredReturnType,
      final Class[] parameterTypes) throws Exception {
    this.instance = inst;
    // The runtime class is used, so the method is looked up on the actual subclass rather than a
    // declared type.
    this.className = inst.getClass().getName();
    this.methodName = methodName;
    this.parameterTypes = parameterTypes;
    this.requiredReturnType = requiredReturnType;
    init();

  }

  protected void init() throws Exception {
    Class clazz = null;
    // get the method for the specified class. Tolerant of subclasses.
    try {
      clazz = Class.forName(this.className);
      // getMethod finds only public methods, but it includes inherited ones, so a method declared
      // in a superclass is found.
      method = clazz.getMethod(methodName, parameterTypes);
    } catch (final Exception ex) {
      throw new ReflectionException(
          "CANNOT_FIND_NONSTATIC_METHOD",
          new Object[] {
              requiredReturnType.getName(), className, methodName, parameterTypes }, ex);
    }
    // try to create an instance of the class.
    if (instance == null) {
      try
      {
        instance = clazz.newInstance();
      } catch (Exception ex) {
        throw new ReflectionException("CANNOT_INSTANTIATE_CLASS", new Object[] {className}, ex);
      }
    }
    final int mod = method.getModifiers();
    // the method must return the required type or a subtype of it
    final Class rcType = method.getReturnType();
    // Subtypes of the required type pass, e.g. a required Object accepts a String-returning
    // method; a void method is rejected unless void.class is required.
    if (!requiredReturnType.isAssignableFrom(rcType)) {
      throw new Exception("Unable to find method: " +
          requiredReturnType.getName() + " " +
          className + "." + methodName + "(" + parameterTypes +
          "), returns " + rcType.getName());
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
    if (!classPrefix.endsWith(".")) {
      classPrefix = classPrefix + ".";
    }
  }

  /**
   * Call a method.
   * Methods can return null or void.
   * @param args arguments for the method
   * @return the result of the invocation
   * @exception Exception For any error while executing
   */
  protected Object invoke(Object[] args) throws Exception {
    Object rc = null;
    try
    {
      // Exceptions thrown by the target method arrive as InvocationTargetException and are
      // rewrapped in UndeclaredThrowableException by the second catch.
      rc = method.invoke(instance, args);
    } catch (final IllegalAccessException ex) {
      throw new InvocationTargetException(ex);
    } catch (final Exception ex) {
      throw new UndeclaredThrowableException(ex);
    }

    return rc;

  }

};
