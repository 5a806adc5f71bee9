package com.renrevia.query;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Controller that creates the configured QueryService.
 *
 */
public class QueryServiceController implements Controller, QueryServiceConstants, QueryServiceLogConstants {

    static {
        new String("$Id: QueryServiceController.java 42649 2012-06-18 16:26:55Z builder@build.example $");
    }

    /**
     * Handle get invocation
     * @param config config
     * @return Object the created QueryService
     * @throws ConfigControllerException
     */
    public Object get(Object config) throws ConfigControllerException {
        // A null config means no query service was defined; fail before the Map cast.
        if (config == null) {
            throw new ConfigControllerException(QRY_SVC_NOT_DEFINED);
        }
        Map svc_config = (Map) config;
        QueryService svc = null;
        try {
            // The value may be a Class object or a class name string, which is loaded by name.
            Object impl_value = svc_config.get(IMPL_CLASSNAME_KEY);
            Class impl_class = (impl_value instanceof String) ? Class.forName((String) impl_value) : (Class) impl_value;
            // Only a constructor taking a single Map is accepted; there is no no-arg fallback,
            // unlike QueryServicesManager.
            Constructor impl_constructor = impl_class.getConstructor(new Class[]{Map.class}); // constructor takes a properties object
            // The whole config map, not just its properties entry, is passed to the constructor.
            svc = (QueryService) impl_constructor.newInstance(new Object[]{svc_config});
        } catch (Exception e) {
            // Reflection, cast and constructor failures all surface as one config exception with
            // the cause kept.
            throw new ConfigControllerException(e);
        }
        return svc;
    }
}
