package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.SettingUser;

import java.io.Serializable;
import java.util.Set;

/**
 * Interface for classifiers that may be attached to facets.
 * <p>
 * All classifiers have a human readable name and description (via 'getName'
 * and 'getDescription') and a set of collections they classify on. A
 * classifier defines a configurable set of settings and thus implements
 * SettingUser. The classify method is given an optional argument which
 * constrains the set of results for this classifier.
 * 
 * @see SettingUser
 */
public interface Classifier extends Cloneable, SettingUser, Serializable {

  /**
   * @return the (human readable) name of this classifier
   */
  public String getName();

  /**
   * @return the description of this classifier
   */
  public String getDescription();

  /**
   * @return the (limited) set of collections this classifier classifies on
   */
  public Set getClassifiedCollections();
  
  /**
   * @return true if and only if this classifier determines the subfacets of its parent facet based on user query terms
   */
  public boolean isAdHoc();
  
  /**
   * @return true if and only if this is an advanced classifier
   */
  public boolean isAdvanced();

  /**
   * Links this classifier to the facet it belongs to; a classifier that builds subfacets works on
   * that facet.
   */
  public void setFacet (Facet facet);

  public Facet getFacet ();

  /**
   * The argument names a collection in the implementations shown here, which may pass null to mean
   * all collections.
   */
  public MatchLite classify (String description) throws RenreviaException;

  /**
   * This method is called for all classifiers when they have just been made
   * the active classifiers of their parent facets. This allows classifiers to
   * automatically configure themselves if possible, or to fill in certain
   * settings based on the current environment.
   * 
   * @exception NavigationException
   *              any navigation exception
   */
  public void inEffect () throws NavigationException;

  /**
   * Returns a copy of this classifier
   * 
   * @return a copy of this classifier
   */
  public Object clone ();

  /**
   * Returns a human-readable representation of this classifier
   * 
   * @return a human-readable representation of this classifier
   */
  public String toString ();
  
  /**
   * Returns true iff this classifier uses range based facet names
   * @return true iff this classifier uses range based facet names
   */
  public boolean rangeBased();
  

}
