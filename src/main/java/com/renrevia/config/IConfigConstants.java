package com.renrevia.config;

/**
 * Marker for config controllers of the config package's conventions. It declares no constants:
 * the entry names are spelled where they are read.
 */
public interface IConfigConstants
{
}
