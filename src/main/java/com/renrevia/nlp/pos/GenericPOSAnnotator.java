/*
 * Builds, at construction, a map from raw part-of-speech tags to normalized labels, which
 * subclasses query through getNormalized. Config values under noun, verb, adj and adv are
 * comma-separated tag lists, so "NN,NNS" under noun maps both NN and NNS to POS_NOUN.
 */
package com.renrevia.nlp.pos;

import com.renrevia.config.ConfigException;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.ISentenceConstants;

import gnu.trove.THashMap;

import java.util.Map;

public abstract class GenericPOSAnnotator implements Annotator, ISentenceConstants {
 
  private Map normalizedTags = new THashMap();

  public GenericPOSAnnotator(Map config) throws ConfigException {
    addNormalizedTags(config,"noun");
    addNormalizedTags(config,"verb");
    addNormalizedTags(config,"adj");
    addNormalizedTags(config,"adv");
  }
  
  private void addNormalizedTags(Map config,String pos) {
    String tagStr = (String) config.get(pos);
    String posLabel = "pos_" + pos;
    if (tagStr != null) {
      String[] tags = tagStr.split(",");
      for (int i = 0; i < tags.length; i++) {
        // A tag listed under two keys keeps the later label, since put overwrites and the keys are
        // read in the order noun, verb, adj, adv.
        normalizedTags.put(tags[i],posLabel.toUpperCase());
      }
    }
  }
  
  protected String getNormalized(String pos) {
    return (String) normalizedTags.get(pos);
  }
}
