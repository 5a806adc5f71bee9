/*
 * Wraps a Lingo library cluster for the module's Cluster interface and decodes its labels. Every
 * word in the snippet text is stored as "normalized:|:original", and labels built from that text
 * are split back into a readable original form or the normalized form. Member IDs are the snippet
 * IDs parsed as integers.
 */
package com.renrevia.nlp.cluster.lingo;

import com.stachoodev.carrot.filter.lingo.common.Snippet;

import gnu.trove.TIntArrayList;

import java.util.List;

public class LingoCluster implements com.renrevia.nlp.cluster.Cluster {
    static {
    final String CVS_DATA = "$Id: LingoCluster.java 42649 2012-06-18 16:26:55Z dev.two@corp.example $";}

    private com.stachoodev.carrot.filter.lingo.common.Cluster _cluster;
    
    public LingoCluster (com.stachoodev.carrot.filter.lingo.common.Cluster cluster) {
    	_cluster = cluster;
    }
    
    public static String getCombinedLabel(String originalForm, String normalizedForm) {
    	// For example, normalized "run" and original "running" give "run:|:running".
    	return normalizedForm + ":|:" + originalForm;
    }
    
    public static String getLabel(String combinedLabel) {
    	// Removes each "normalized:|:" prefix; "run:|:running fast:|:Fast" becomes " running Fast"
    	// before clean.
    	combinedLabel = combinedLabel.replaceAll("(^| ).+?:\\|:", " ");
    	return clean(combinedLabel);
    }
    
    public static String getNormalizedLabel(String combinedLabel) {
    	// Removes each ":|:original" suffix; "run:|:running fast:|:Fast" becomes "run fast".
    	combinedLabel = combinedLabel.replaceAll(":\\|:.+?($| )", " ");
    	return combinedLabel.trim();
    }

    public List getLabels() {
    	return _cluster.getLabelsAsList();
    }
    
    public String getLabel() {
    	// The list's toString has the form "[a, b]"; stripping the brackets leaves the labels
    	// joined by ", ", and each label still follows a space for the regex.
    	String label = getLabels().toString();
    	label = label.substring(1, label.length()-1);
    	return getLabel(label);
    }
	
	public String getNormalizedLabel() {
    	String label = getLabels().toString();
    	label = label.substring(1, label.length()-1);
    	return getNormalizedLabel(label);
	}
	
    public TIntArrayList getIDs() {
		TIntArrayList array = new TIntArrayList();
		Snippet[] snippets = _cluster.getSnippets();
		for (int j = 0; j < snippets.length; j++) {
			// Snippet IDs must be integer strings, as both snippet kinds in this package create
			// them.
			int index = Integer.parseInt(snippets[j].getSnippetId());
		    array.add (index);
		}
		return array;
    }
    
    public com.renrevia.nlp.cluster.Cluster[] getSubClusters() {
    	return null;
    }
    
    public double getScore() {
    	return _cluster.getScore();
    }
    
    /**
     * "__" joins the tokens of one concept, so it becomes a space; then the first letter of each
     * word is uppercased, and " running__shoes" ends as "Running Shoes" after trimming.
     */
    private static String clean(String phrase) {
        // clean up label
        StringBuffer sb = new StringBuffer(phrase.replaceAll("__", " "));
        
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (i == 0 || sb.charAt(i - 1) == ' ')
                sb.setCharAt(i, Character.toUpperCase(c));
        }
        
        return sb.toString().trim();
    }
}
