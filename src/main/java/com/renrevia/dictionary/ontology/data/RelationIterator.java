/*
 * Declares a relation cursor pairing one origin entity with a target collection, plus boolean
 * next.
 */
package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyEntity;

import java.util.Collection;

public interface RelationIterator
{
	public OntologyEntity origin();
	public Collection target();
	public boolean next();
}
