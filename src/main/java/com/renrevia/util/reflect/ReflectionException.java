package com.renrevia.util.reflect;

import com.renrevia.infra.RenreviaException;

/**
 * Thrown when relfection utils have problems.
 */
public class ReflectionException extends RenreviaException {
  private static final long serialVersionUID = 8100L;

  // package accessible
  ReflectionException(String id, Object[] args, Throwable t) {
    super(id, args, t);
  }

}
