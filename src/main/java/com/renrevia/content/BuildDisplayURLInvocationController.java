/*
 * Turns a configuration map into a BuildDisplayURLInvocation. The map must carry non-empty "class"
 * and "method" strings, while its "properties" entry is passed on unchecked and may be absent.
 * Every failure reaches the caller as one ConfigControllerException that carries the offending
 * value, whether it is a missing value, a wrong entry type or an error from the invocation's
 * constructor.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;
import java.util.Properties;

/**
 * Controller that builds a BuildDisplayURLInvocation from its configuration values.
 *
 */
public class BuildDisplayURLInvocationController implements Controller, IContentConfigConstants, IContentLogConstants {
    static {
        new String("$Id: BuildDisplayURLInvocationController.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
    }

    /* (non-Javadoc)
     * @see com.renrevia.config.Controller#get(java.lang.Object)
     */
    @Override
    public Object get(Object value) throws ConfigControllerException {
        BuildDisplayURLInvocation actionInvocer = null;

        try {
            if (value == null) {
                throw new IncompleteConfigurationException("NULL_VALUE");
            }
            // A value that is not a Map, or entries of the wrong type below, fail with
            // ClassCastException, which the catch wraps like any other error.
            Map values = (Map)value;
            String sClassName = (String)values.get("class");
            String sMethodName = (String)values.get("method");
            Properties props = (Properties)values.get("properties");

            if (sClassName == null || sClassName.length() == 0)
                throw new IncompleteConfigurationException("NO_CLASS_NAME");

            if (sMethodName == null || sMethodName.length() == 0)
                throw new IncompleteConfigurationException("NO_METHOD_NAME");

            actionInvocer = new BuildDisplayURLInvocation(sClassName, sMethodName, props);
            return actionInvocer;
        } catch (Exception ex) {
            // The rejected value travels with the cause, so the wrapped exception identifies which
            // configuration entry failed.
            throw new ConfigControllerException(value, ex);
        }
    }
}
