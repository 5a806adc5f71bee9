/*
 * Turns a string or snippet into two parallel lists, original tokens at ORIGINAL and normalized
 * forms at NORMALIZED, and records word features in the given context as it goes.
 */
package com.renrevia.nlp.cluster.lingo;

import com.renrevia.nlp.cluster.ClusterException;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import java.util.List;

public interface Normalizer { 
	public static final int ORIGINAL = 0;
	public static final int NORMALIZED = 1;
	
	public abstract List[] normalize(String text, ClusteringContext cc) throws ClusterException;
	public abstract List[] normalize(Snippet snippet, ClusteringContext cc) throws ClusterException;
}
