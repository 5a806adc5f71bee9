package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyStrings;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

/**
 * Stores and manages a collection of attributes. 
 * Attributes are arbitrary key, value pairs.  
 * This class hides attribute storage strategy.
 */
public class Attributes {
  private static int ATTR_TYPE = OntologyAttribute.ATTR_TYPE;

  /**
   * Indexed as [entity type][attribute id]; a map is created only when the first value for that
   * pair is stored, so null means no values at all. Each map holds entity string id to value
   * string id.
   */
  TIntIntHashMap[][] _data;
  /**
   * Holds what a Cacheable attribute saved from a full iteration, per [type][attribute]; every put
   * and remove clears the matching slot so a stale result is never handed back.
   */
  Object[][] _cache;
  /**
   * The data and skipShadowed flag that each saved iteration in _cache was built with.
   */
  OntologyData[][] _cacheData;
  boolean[][] _cacheSkip;

  Attributes() {
    final int attrCount = OntologyAttribute.RUNTIME_ATTRIBUTES.length;    
    // Four rows cover the entity types used here, 1 for Lemma, 2 for Concept and 3 for Cluster,
    // plus row 0, so type can index the array directly.
    final int entityCount = 4;

    _data = new TIntIntHashMap[entityCount][attrCount];
    _cache = new Object[entityCount][attrCount];
    _cacheData = new OntologyData[entityCount][attrCount];
    _cacheSkip = new boolean[entityCount][attrCount];
  }

  /**
   * Does this collection of attributes contain value for the specified entity.
   * @param type
   * @param entity
   * @return true if value had been previously stored for this entity
   */
  public boolean contains(int type, String entity) throws OntologyException {
    int id = OntologyStrings.indexOf(entity, type);    
    return contains(type, id);
  }

  /**
   * Does this collection of attributes contain value for the specified entity.
   * @param type
   * @param id
   * @return true if value had been previously stored for this entity
   */
  public boolean contains(int type, int id) throws OntologyException {
    // An id of 0 is taken to mean the name was never stored, so it is not looked up.
    if (id == 0) {
      return false;
    }

    TIntIntHashMap[] maps = _data[type];

    // Any attribute map holding the id counts, since an entity exists here as soon as any one of
    // its attributes is stored.
    for (int i = 0; i < maps.length; i++) {
      TIntIntHashMap map = maps[i];

      if (map != null && map.containsKey(id)) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Does this collection of attributes contain value for the specified entity.
   * @param type
   * @param entity
   * @return true if value had been previously stored for this entity
   */
  public boolean contains(int type, int entity, int attribute) {    
    final TIntIntHashMap map = _data[type][attribute]; 
    return map != null && map.containsKey(entity);
  }

  /**
   * Returns all attributes
   * @param attribute
   * @param skipShadowed true if shadowed entities should be skipped   
   * @return Attribute iterator
   * @throws OntologyException
   */
  public AttributeIterator getAllAttributes(OntologyData ontData, int type, OntologyAttribute attribute, boolean skipShadowed) throws OntologyException {
    final int attrId = attribute.getId();

    // With no map for this pair there is nothing to iterate, and building a LocalAttributeIterator
    // over a null map would not work.
    if (_data[type][attrId] == null) {
      return new EmptyIterator();
    }

    if (attribute instanceof OntologyAttribute.Cacheable) {
      final OntologyAttribute.Cacheable cacheable = (OntologyAttribute.Cacheable) attribute;

      // The full iteration runs once and is saved; later calls with the same data and flag rebuild
      // an iterator from the saved form until a put or remove clears the slot.
      if (_cache[type][attrId] == null || _cacheData[type][attrId] != ontData
          || _cacheSkip[type][attrId] != skipShadowed) {
        _cache[type][attrId] = cacheable.save(new LocalAttributeIterator(ontData, type, attribute, skipShadowed));
        _cacheData[type][attrId] = ontData;
        _cacheSkip[type][attrId] = skipShadowed;
      }
      
      return cacheable.retrieve(_cache[type][attrId]);
    }

    return new LocalAttributeIterator(ontData, type, attribute, skipShadowed);
  }

  /**
   * Returns all attributes without going through the attribute cache
   * @param attribute
   * @return Attribute iterator
   * @throws OntologyException
   */
  public AttributeIterator getAllNotSortedAttributes(OntologyData ontData, int type, OntologyAttribute attribute, boolean skipShadowed) throws OntologyException {
    final int attrId = attribute.getId();

    if (_data[type][attrId] == null) {
      return new EmptyIterator();
    }
    
    return new LocalAttributeIterator(ontData, type, attribute, skipShadowed);
  }
  
  /**
   * Get attribute value for the entity
   * @param entity
   * @param attribute
   * @return Object
   * @throws OntologyException
   */
  public Object get(OntologyEntity entity, OntologyAttribute attribute) throws OntologyException {
    int type      = entity.getType();
    int attrId    = attribute.getId();
    int id        = entity.getId();

    // Values are stored as string ids under ATTR_TYPE and turned back into objects through the
    // attribute on each read.
    TIntIntHashMap map = _data[type][attrId];

    if (map != null  && map.containsKey(id)) {
      int val  = map.get(id);
      return attribute.valueFromString(OntologyStrings.get(val, ATTR_TYPE));
    }  

    return null;
  }

  /**
   * Store attribute value for the entity
   * @param type
   * @param name
   * @param attribute
   * @param value
   * @throws OntologyException
   */ 
  public void put(int type, String name, OntologyAttribute attribute, Object value) throws OntologyException {
    int attrId    = attribute.getId();
    // Both the name and the string form of the value are interned first, so the map stores only
    // two ints.
    int id        = OntologyStrings.put(name, type);
    int val       = OntologyStrings.put(attribute.valueToString(value), ATTR_TYPE);

    TIntIntHashMap map = _data[type][attrId];

    if (map == null) {
      map = _data[type][attrId] = new TIntIntHashMap();
    }
    else {
      // The first value stored for an entity wins; later puts for the same entity and attribute
      // are ignored and leave the cache as it is.
      if (map.containsKey(id)) {
        return;  // deny duplicates
      }
    }

    map.put(id, val);
    // Clears the cached iteration only when a value is really added.
    _cache[type][attrId] = null;
  }
  
  /**
   * Store attribute value for the entity
   * @param type
   * @param id
   * @param attrId
   * @param val
   * @throws OntologyException
   */ 
  public void put(int type, int id, int attrId, int val) throws OntologyException {
    TIntIntHashMap map = _data[type][attrId];

    if (map == null) {
      map = _data[type][attrId] = new TIntIntHashMap();
    }
    else {
      if (map.containsKey(id)) {
        return;  // deny duplicates
      }
    }

    map.put(id, val);
    _cache[type][attrId] = null;
  }
  
  /**
   * Remove entity and all of its attributes. 
   * @param type
   * @param name
   * @throws OntologyException
   */
  public void remove(int type, String name) throws OntologyException {
    // Every attribute map of the type loses the id, and all cache slots of the type are cleared,
    // even for maps that were null.
    final int id = OntologyStrings.indexOf(name, type);

    final TIntIntHashMap[] maps = _data[type];
    final Object[] cache = _cache[type];
    
    for (int i = 0; i < maps.length; i++) {
      final TIntIntHashMap map = maps[i];

      if (map != null) {
        map.remove(id);
      }

      cache[i] = null;
    }
  }

  /**
   * Walks upward through getSuper(), the data this one is a backoff of, and returns true if any of
   * those already holds this attribute for the entity, so a value here is hidden by one above it.
   */
  public boolean isShadowed(OntologyData ontData, int entity, int type, int attribute) throws OntologyException {
    ontData = ontData.getSuper();

    if (ontData != null) {
      final Attributes attributes = ontData.getAttributes();

      if (attributes.contains(type, entity, attribute)) {
        return true;
      }
      else {
        return attributes.isShadowed(ontData, entity, type, attribute);
      }
    }
    
    return false;
  }
  
  /**
   * Walks the single map for one type and attribute; when skipShadowed is set, entities whose
   * attribute is also held by a data above this one are passed over.
   */
  public class LocalAttributeIterator extends TIntIntIterator implements AttributeIterator {
    int _type;
    OntologyAttribute _attribute;
    boolean _skipShadowed;
    OntologyData _ontData;
    
    LocalAttributeIterator(OntologyData ontData, int type, OntologyAttribute attribute, boolean skipShadowed) {
      super(_data[type][attribute.getId()]);

      _ontData = ontData;
      _type = type;
      _attribute = attribute;
      _skipShadowed = skipShadowed;
    }

    @Override
    public final OntologyEntity entity() {
      // Entities are built through OntologyData.create, so they refer to the top of the chain
      // rather than the data being iterated.
      return _ontData.create(_type, key());
    }

    @Override
    public final Object attribute() throws OntologyException {
      return _attribute.valueFromString(OntologyStrings.get(value(), ATTR_TYPE));
    }

    @Override
    public boolean next() throws OntologyException {
      if (!hasNext()) {
        return false;
      }

      // Advances at least once, then keeps advancing past shadowed keys; returns false if the map
      // runs out while only shadowed keys remain.
      if (_skipShadowed) {
        advance();
        while (isShadowed(_ontData, key(), _type, _attribute.getId())) {
          if (!hasNext()) {
            return false;
          }
          advance();
        }
        return true;
      }
      else {
        advance();
        return true;
      }
    }
  }

  /**
   * Returned when no values are stored, so callers can loop in the same way; entity() and
   * attribute() give null.
   */
  public class EmptyIterator implements AttributeIterator {
    @Override
    public final OntologyEntity entity() {
      return null;
    }

    @Override
    public final Object attribute() {
      return null;
    }

    @Override
    public boolean next() {
      return false;
    }
  }
}
