package com.renrevia.config;

/**
 * A Controller instance defines the object that is delivered to an application to represent 
 * the value in the node.  Many controllers exist for simple objects such as integer doubles, and
 * String.  Controllers can also be used to create complex object systems such as a State machine.
 * Controllers for complex objects will reference Validators in order to check that the semantics of the
 * controller are legitimate relative to the schema of the config tree.
 *
 * Note: The argument object may be a String or a map of some form.  The controller should know
 * what the Object is supposed to be because of the schema which would know what kind of object is
 * coming.  Map is abstract so either a dom or xmlbeans loader using a schema can give a map of the object
 * or the object itself.
 *
 * Classes that implement this interface must be thread safe
 */
public interface ValidatingController
  extends Controller
{
  /** 
   * Validates the value and returns the validated object.
   *
   * @param value the value to validate
   *
   * @exception ConfigValidationException if the value does not make sense
   *
   */
  public Object validate(Object value)
                  throws ConfigValidationException;


}
