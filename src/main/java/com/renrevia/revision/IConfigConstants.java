/*
 * Holds the configuration key for the data directory setting.
 */
package com.renrevia.revision;

/**
 * Configuration constants.
 */
public interface IConfigConstants {
    static final String DATA_DIRECTORY = "directory";
}
