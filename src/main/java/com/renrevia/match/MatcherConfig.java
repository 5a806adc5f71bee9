/*
 * Reads the default number of matcher results from configuration, using ALL_RESULTS when the key
 * is unset or the lookup throws a ConfigException, whose stack trace is printed.
 */
package com.renrevia.match;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

public class MatcherConfig {
    private static Key NUM_RESULTS_KEY = new Key("matcher.defaultNumberOfResults");

    public static int getDefaultNumberOfResults() {
        try {
            Integer i = (Integer) Execution.context().config().get(NUM_RESULTS_KEY);
            if (i == null)
                return Matcher.ALL_RESULTS;
            return i;
        } catch (ConfigException e) {
            e.printStackTrace();
        }
        return Matcher.ALL_RESULTS;
    }
}
