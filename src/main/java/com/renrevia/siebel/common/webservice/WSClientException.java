/*
 * Wraps a web service client failure as the cause of a RenreviaException.
 */
package com.renrevia.siebel.common.webservice;

import com.renrevia.infra.RenreviaException;

public class WSClientException extends RenreviaException
{

    public WSClientException(Throwable th)
    {
        super(th);
    }
}
