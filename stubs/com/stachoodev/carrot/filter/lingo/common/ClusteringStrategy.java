// Stand-in for com.stachoodev.carrot.filter.lingo.common.ClusteringStrategy of the Carrot2 Lingo
// clustering filter (old library, not served by any registry): turns features into clusters.
package com.stachoodev.carrot.filter.lingo.common;

public interface ClusteringStrategy
{
    Cluster[] cluster(AbstractClusteringContext context);
}
