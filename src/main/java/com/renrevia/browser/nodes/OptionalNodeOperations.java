/*
 * Declares an empty interface with no methods, so it adds no behavior.
 */
package com.renrevia.browser.nodes;

public interface OptionalNodeOperations
{
}
