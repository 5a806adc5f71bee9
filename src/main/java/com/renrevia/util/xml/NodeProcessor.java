package com.renrevia.util.xml;

import java.util.List;
import java.util.Map;

/**
 * Interface used for processing objects into a
 * homogeneous Java type. Implementations of this
 * interface are returned as a tree of elements
 * conforming to the specified entity model structure.
 * <p>
 * To use this interface, create a new NodeBuilder
 * and set the NodeProcessor on the builder. The builder
 * will then forward all processing events to
 * the processor.
 *
 */
public interface NodeProcessor {

/**
 * Callback triggered at the end element event.
 *
 * @param nsName The qualified tag name.
 * @param attrs Attributes of the tag.
 * @param children Child objects.
 */
Object processNode(String nsName, Map attrs, List children) throws Exception;
}
