/*
 * Defines the fixed set of attributes an ontology entity can carry, each with a description, value
 * type, numeric id and default value. The constants are built once during static initialization,
 * and a name index is then filled from ATTRIBUTES so that get(name) returns the shared instance.
 * IML is a private subclass that also implements Cacheable: it turns an AttributeIterator into a
 * sorted result object and later back into an iterator over it. isRuntimeAttribute compares an
 * attribute's id with the length of RUNTIME_ATTRIBUTES.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.dictionary.ontology.data.AttributeIterator;
import com.renrevia.match.util.Sort;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;

import gnu.trove.THashMap;

import java.util.List;
import java.util.Map;

public class OntologyAttribute extends UserDataAttribute implements Category {
  public static int ATTR_TYPE = -1;

  public static final OntologyAttribute POS_TAG   = new OntologyAttribute("POS",
     "Part of speech", AttributeType.STRING, 0, "ANY");

  public static final OntologyAttribute SUBSUMES  = new OntologyAttribute("SUBSUMES",
     "Subsumes", AttributeType.BOOLEAN, 1, Boolean.TRUE);

  public static final OntologyAttribute IML       = new IMLOntologyAttribute(2);

  public static final OntologyAttribute SCORE     = new OntologyAttribute("SCORE",
     "Score", AttributeType.INTEGER, 3, new Integer(100));

  public static final OntologyAttribute OPENCLASS = new OntologyAttribute("OPENCLASS",
     "Openclass", AttributeType.BOOLEAN, 4, Boolean.FALSE);

  public static final OntologyAttribute GLOSS      = new OntologyAttribute("GLOSS",
    "Gloss", AttributeType.STRING, 5, "");
  
  public static final OntologyAttribute SYNSETS      = new OntologyAttribute("SYNSETS",
    "Synsets", AttributeType.STRING, 6, "");
  
  public static final OntologyAttribute CLUSTERS      = new OntologyAttribute("CLUSTERS",
    "Clusters", AttributeType.STRING, 7, "");

  public static final OntologyAttribute PREFERRED_SYNONYM      = new OntologyAttribute("PREFERRED_SYNONYM",
    "Preferred Synonym", AttributeType.STRING, 8, "");
  
  public static final OntologyAttribute PREFERRED_ABBREVIATION      = new OntologyAttribute("PREFERRED_ABBREV",
    "Preferred Abbreviation", AttributeType.STRING, 9, "");

  public static final OntologyAttribute SYNSET_IML = new OntologyAttribute("SYNSET_IML",
      "Synset IML", AttributeType.STRING, 10, "");
  
  public static final OntologyAttribute INDEXED = new OntologyAttribute("INDEX_IML",
      "Indexed", AttributeType.BOOLEAN, 11, Boolean.TRUE);



  /**
   * Only attributes listed here can be found through get(name), and their order here does not have
   * to follow their ids.
   */
  public static final OntologyAttribute ATTRIBUTES[] = new OntologyAttribute[] {
    POS_TAG, SUBSUMES, IML, SCORE, OPENCLASS, INDEXED, GLOSS, SYNSETS, CLUSTERS, 
    PREFERRED_SYNONYM,PREFERRED_ABBREVIATION
  };

  public static final OntologyAttribute RUNTIME_ATTRIBUTES[] = new OntologyAttribute[] {
    POS_TAG, SUBSUMES, IML, SCORE, OPENCLASS, INDEXED, GLOSS
  };

  /**
   * Static initializers run in textual order, so the map must be created before the block below
   * fills it.
   */
  private static THashMap NAME_MAP = new THashMap();  // This has to be above the static block!!!

  static {
    for(int i=0; i<ATTRIBUTES.length; i++) { // this must use ATTRIBUTES.length and not AttributeType.COUNT!!!!!!!!
      NAME_MAP.put(ATTRIBUTES[i].getName(), ATTRIBUTES[i]);
    }
  }


  /**
   * Lets an attribute's values be stored as one object: save consumes an iterator, and retrieve
   * returns a fresh iterator over whatever save produced.
   */
  public interface Cacheable {
    public Object save(final AttributeIterator i) throws OntologyException;
    public AttributeIterator retrieve(final Object o);
  }

  private static class IMLOntologyAttribute extends OntologyAttribute implements Cacheable {
    private IMLOntologyAttribute(int id) {
      super("IML", "IML", AttributeType.IML, id, null);
    }

    /**
     * Any failure while sorting, checked or unchecked, is rethrown wrapped in OntologyException,
     * so callers see one exception type.
     */
    @SuppressWarnings("unchecked")
    public Object save(final AttributeIterator i) throws OntologyException {
      try {
        return Sort.parseAndSort(i);
      } catch (Exception e) {
        throw new OntologyException(e);
      }
    }

    /**
     * Expects a Sort.SortResult and fails with ClassCastException on anything else; each attribute
     * value is looked up in the expression map by the current entity.
     */
    @SuppressWarnings("unchecked")
    public AttributeIterator retrieve(final Object data) {
      final Sort.SortResult result = (Sort.SortResult)data;
      final List entities = result.entities;
      final Map imlMap = result.entitiesToIMLExpressions;
  
      return new AttributeIterator() {
        // Starts before the first entity, so next() must be called before entity() or attribute();
        // with an empty list the first next() returns false.
        int pos = -1;

        public OntologyEntity entity() {
          return (OntologyEntity)entities.get(pos);
        }

        public Object attribute() throws OntologyException {
          return imlMap.get(entity());
        }

        public boolean next() throws OntologyException {
          ++pos;
          return pos < entities.size(); 
        }
      };
    }
  }

  /**
   * Returns null for any name that was not placed in NAME_MAP from ATTRIBUTES.
   */
  public static OntologyAttribute get(String name) {
    return (OntologyAttribute) NAME_MAP.get(name);
  }

  private int _id;

  private OntologyAttribute(String name,
                            String desc,
                            AttributeType type,
                            int id,
                            Object defaultValue) {
    super(name, desc, type, defaultValue);
    _id = id;
  }

  public int getId() { return _id; }
  /**
   * True when the id is below RUNTIME_ATTRIBUTES.length, which is 7: SCORE, with id 3, counts,
   * while SYNSET_IML, with id 10, does not.
   */
  public boolean isRuntimeAttribute() { return getId() < RUNTIME_ATTRIBUTES.length; }
}
