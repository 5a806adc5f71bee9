package com.renrevia.evaluator;

import java.util.Properties;

/**
 * An ActionGenerator that can be configured with properties.
 */
public interface ConfigurableActionGenerator extends ActionGenerator {

    /**
     * Configures the generator from the given properties.
     */
    public void setConfig(Properties prop) throws ActionException;
}
