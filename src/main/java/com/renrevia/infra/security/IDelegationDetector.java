/*
 * Declares one method that reads a Request and returns an array of FieldValue objects.
 */
package com.renrevia.infra.security;

import com.renrevia.request.Request;

public interface IDelegationDetector {
  public FieldValue[] detectDelegation( Request batch );
}
