/*
 * Signals a missing named resource using the `RESOURCE_NOT_FOUND` message code, with the name as
 * its single argument.
 */
package com.renrevia.config;

public class ResourceNotFoundException extends ConfigIOException
{
  private static final long serialVersionUID = 8100L;

  public ResourceNotFoundException(String resourceName)
  {
    super("RESOURCE_NOT_FOUND",new Object[] { resourceName });
  }
}
