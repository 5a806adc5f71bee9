/*
 * A classifier over structured data that adds the fields it uses to a given set.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.NavigationException;

import java.util.Set;

public abstract interface StructuredClassifier extends Classifier
{
	public abstract void getUsedFields(Set fields) throws NavigationException;
}
