package com.renrevia.query;

/**
 * Interface that defines the constant keys for IQ Query services.
 *
 */
public interface QueryServiceConstants {

    /**
     * Under this key the service config holds either a Class object or a class name string.
     */
    public static final String IMPL_CLASSNAME_KEY = "class";

    public static final String PROPERTIES_KEY = "properties";

}
