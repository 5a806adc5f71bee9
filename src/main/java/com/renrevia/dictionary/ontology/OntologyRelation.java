/*
 * Defines the four fixed relations between ontology entities, each recording the entity kind it
 * starts from (origin) and the kind it points to (target). ISA and PART join concepts to concepts,
 * SYNST joins a concept to lemmas, and CLSTR joins a cluster to concepts. A name-to-id index is
 * filled during static initialization, and lookups by name go through it to the RELATIONS array.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;

import gnu.trove.TObjectIntHashMap;

public class OntologyRelation extends UserDataAttribute implements Category {
	  public static OntologyRelation ISA   = new OntologyRelation("ISA",   "isa",                     AttributeType.STRING_COLLECTION, OntologyEntity.CONCEPT,  OntologyEntity.CONCEPT,  0);
	  public static OntologyRelation PART  = new OntologyRelation("PART",  "part of",                 AttributeType.STRING_COLLECTION, OntologyEntity.CONCEPT,  OntologyEntity.CONCEPT,  1);
	  public static OntologyRelation SYNST = new OntologyRelation("SYNST", "synonyms",                AttributeType.STRING_COLLECTION, OntologyEntity.CONCEPT,  OntologyEntity.LEMMA,    2);
	  public static OntologyRelation CLSTR = new OntologyRelation("CLSTR", "cluster concepts",        AttributeType.STRING_COLLECTION, OntologyEntity.CLUSTER,  OntologyEntity.CONCEPT,  3);


	  public static OntologyRelation RELATIONS[] = new OntologyRelation[] {
	    ISA, PART, SYNST, CLSTR
	  };

	  private static TObjectIntHashMap IDS = new TObjectIntHashMap();

	  static {
		  for(int i=0; i<RELATIONS.length; i++) {
			  IDS.put(RELATIONS[i].getName(), RELATIONS[i].getId());
		  }
	  }
	  
	  /**
	   * This works because each relation's id equals its position in RELATIONS; for example, CLSTR
	   * has id 3 and sits at index 3.
	   */
	  public static OntologyRelation get(String name) { return RELATIONS[getId(name)]; }
	  /**
	   * An id outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	   */
	  public static String getName(int id) { return RELATIONS[id].getName(); }
	  public static int getId(String name) { return IDS.get(name); }
	  public static int count() { return RELATIONS.length; }

	  private String _name;
	  private int _id;
	  private int _origin;
	  private int _target;

	  OntologyRelation(String name, String desc, AttributeType type, int origin, int target, int id) {
	    super(name, desc, type);
	    _id = id;
	    _origin = origin;
	    _target = target;
	  }

	  public int getId() { return _id; }
	  public int getOrigin() { return _origin; }
	  public int getTarget() { return _target; }
}
