package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;

/**
 * Interface used to add extra classifiers on to the nodes of a Facet tree.
 * During an iteration of the Facet tree, every Facet is checked through this
 * port, and if the returned Classifier is not <code>null</code> it is added
 * to the tree.
 */
public interface Parasitic
{
   /**
    * Returns a classifier for the given Facet.
    * <p>
    * If there is no classifier associated with the given Facet, just return
    * <code>null</code> and nothing will be added.
    */
   public Classifier getClassifier(Facet leaf, int depth)
   throws NavigationException;

   /**
    * Returns a Classifier for the supplied information.
    */
   public Classifier getClassifier(String leaf)
   throws NavigationException;
}
