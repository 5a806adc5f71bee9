/*
 * A request handler that can also escalate a request context.
 */
package com.renrevia.response;

import com.renrevia.request.Handler;
import com.renrevia.request.RequestContext;

public interface Escalator extends Handler
{
  public void escalate(RequestContext rc);
}
