/*
 * Adds a finish step that NodeBuilder runs on its finished result.
 */
package com.renrevia.util.xml;

public interface FinishingNodeProcessor extends NodeProcessor {

Object finish(Object rc) throws NodeBuilderException;
}
