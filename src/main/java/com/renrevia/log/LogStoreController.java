/*
 * Builds a new LogStoreImpl on every get call, rooted at the execution context's data/log file and
 * JVM id, and casts the key to the store's configuration map. A key that is not a Map fails with
 * ClassCastException before the try is entered. Failures while constructing the store are wrapped
 * in ConfigControllerException.
 */
package com.renrevia.log;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;

import java.util.Map;

/**
 * Produces a disk-based log store.
 * 
 */
public class LogStoreController implements Controller
{
    static
    {
        new String("$Id: LogStoreController.java 42649 2012-06-18 16:26:55Z dev@company.example $");
    }

    private static Integer one = new Integer(1);

    public LogStoreController()
    {
    }

	/**
	 * @see com.renrevia.config.Controller#get(Object)
	 */
    public Object get(Object key) throws ConfigControllerException
    {
        Map configMap = (Map)key;
        Execution context = Execution.context();
        try
        {
            return new LogStoreImpl(Execution.context().getDataFile("data/log"),
                                    context.getJvmId(),
                                    configMap);
        }
        catch (Exception e)
        {
            throw new ConfigControllerException(e);
        }
    }
}
