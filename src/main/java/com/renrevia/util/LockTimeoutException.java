/*
 * Exception signalling a lock timeout, passing the related event instance and the underlying cause
 * up to RenreviaException.
 */
package com.renrevia.util;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

public class LockTimeoutException
    extends RenreviaException
{
    private static final long serialVersionUID = 8100L;

    public LockTimeoutException(EventInstance eventInstance, Throwable cause)
    {
        super(eventInstance, cause);
    }
}
