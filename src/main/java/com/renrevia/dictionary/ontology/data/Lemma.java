/*
 * Lemma entity whose orthography is its name and whose concepts are its parents over the SYNST
 * relation, the reverse link of Concept.getSynonyms.
 */
package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;

import gnu.trove.TIntArrayList;

import java.util.Collection;

public class Lemma extends OntologyEntityAdapter {
  Lemma(int id, OntologyData data) {
    super(id, data);
  }

  @Override
  public int getType() {
    // Must match case 1 in OntologyData.create, which builds a Lemma for this type number.
    return 1;
  }

  @Override
  public String getDataType() {
    return "SYNSET";
  }

  public String getOrthography() throws OntologyException {
    return getName();
  }
  
  public Collection getConcepts() {
    return getParents(OntologyRelation.SYNST);
  }

  public TIntArrayList getConceptIDs() {
    return getParentIDs(OntologyRelation.SYNST);
  }
}
