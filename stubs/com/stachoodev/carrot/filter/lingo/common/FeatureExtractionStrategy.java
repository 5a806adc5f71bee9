// Stand-in for com.stachoodev.carrot.filter.lingo.common.FeatureExtractionStrategy of the Carrot2
// Lingo clustering filter (old library, not served by any registry): finds the words and phrases
// clusters may be labelled with.
package com.stachoodev.carrot.filter.lingo.common;

public interface FeatureExtractionStrategy
{
    Feature[] extractFeatures(AbstractClusteringContext context);
}
