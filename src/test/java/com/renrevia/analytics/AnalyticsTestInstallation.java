package com.renrevia.analytics;

import java.io.File;

/**
 * The analytics tests run against the example installation, with the analytics data source
 * replaced by an empty in-memory Derby database (src/test/resources/.../analytics-test.xml).
 * The instance boots in the test: java.io.tmpdir must be a folder of the test's own (the build
 * sets it).
 */
public final class AnalyticsTestInstallation
{
    private AnalyticsTestInstallation() {
    }

    public static void use() {
        // Relative to the working directory: the tests must run from the project root.
        String example = new File("example").getAbsolutePath();
        // Set only when unset, so a test may point them at a copy first; the config url always
        // points at the test config.
        if (System.getProperty("com.renrevia.infra.installDirectory") == null)
            System.setProperty("com.renrevia.infra.installDirectory", example);
        if (System.getProperty("com.renrevia.infra.baseDirectory") == null)
            System.setProperty("com.renrevia.infra.baseDirectory", example);
        System.setProperty("com.renrevia.infra.config.url",
                new File("src/test/resources/com/renrevia/analytics/analytics-test.xml").toURI().toString());
    }
}
