/*
 * Extends the shared log constants with one package-local key, NO_DATA_DIRECTORY.
 */
package com.renrevia.revision;

interface ILogConstants extends com.renrevia.log.ILogConstants
{
    String NO_DATA_DIRECTORY = "NO_DATA_DIRECTORY";
}
