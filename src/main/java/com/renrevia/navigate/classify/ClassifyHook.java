package com.renrevia.navigate.classify;

import com.renrevia.navigate.FacetContainer;
import com.renrevia.util.SettingUser;

import java.io.Serializable;

/**
 * Callbacks run around the classification of each collection's facets.
 */
public interface ClassifyHook extends SettingUser, Serializable {

  /**
   * This method is called before the facets for a given collection are
   * classified.
   */
  public void before(String collection, FacetContainer fc);

  /**
   * This method is called after the facets for a given collection are
   * classified.
   */
  public void after(String collection, FacetContainer fc);
}
