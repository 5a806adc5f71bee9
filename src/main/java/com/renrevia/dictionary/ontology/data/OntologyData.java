package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntArrayList;

import java.util.Collection;

/**
 * The OntologyData collects together the relations and attributes associated 
 * with a given language and domain.  
 */
public class OntologyData {
  /**
   * _top is the head of the chain and is set on every data in it, _backoff is the next data looked
   * up when this one has nothing, and _super is the reverse link used for shadowing.
   */
  private OntologyData _top;
  private OntologyData _backoff;
  private OntologyData _super;

  private Relations _relations;
  private Attributes _attributes;
  private Language _language;
  private String _domainList;
  private String _domain;

  OntologyData(String domainList, Language language, String domain) {
    this(domainList, language, domain, null);
    // Redundant with setTop in the other constructor, which already sets _top to this.
    _top = this;
  }

  OntologyData(String domainList, Language language, String domain, OntologyData backoff) {
    _language = language;
    _backoff  = backoff;
    _domainList = domainList;
    _domain = domain;

    if (_backoff != null) {
      // Each new data becomes the head: it takes over the backoff as its super and sets itself as
      // top across the whole chain below.
      _backoff._super = this;
    }

    setTop(this);
  }

  private void setTop(OntologyData top) {
    _top = top;

    if (_backoff != null) {
      _backoff.setTop(top);
    }
  }

  /**
   * Retrieve the specified ontology entity from this data
   * @param type the entity type
   * @param name the entity name
   * @return the named entity of the specified type, or null
   * @throws OntologyException 
   */
  public OntologyEntity lookup(int type, String name) throws OntologyException {
    // The lookup checks the whole backoff chain, but the id comes from the shared string table, so
    // the entity works at any level.
    if (!contains(type, name)) {
      return null;
    }

    return create(type, OntologyStrings.indexOf(name, type));
  }

  /**
   * Test if this data contains the specified entity
   * @param type the entity type
   * @param name the entity name
   * @return true if contains an entity of the specified type name
   * @throws OntologyException 
   */
  public boolean contains(int type, String name) throws OntologyException {
    // An entity counts as present if it takes part in any relation or has any attribute at this
    // level, or else at a level further down the chain.
    if (_relations.contains(type, name) || _attributes.contains(type, name)) {
      return true;
    }
    else if (_backoff != null) {
      return _backoff.contains(type, name);
    }

    return false;
  }

  /**
   * Create new entity
   * @param type the entity type
   * @param id the entity ID
   */
  public OntologyEntity create(int type, int id) {
    OntologyEntity entity;

    // Any type code other than 1, 2 or 3 gives null. Entities are bound to _top so their later
    // lookups start at the head of the chain.
    switch (type) {      
      case 1 :
        entity = new Lemma(id, _top); 
        break;

      case 2 :
        entity = new Concept(id, _top); 
        break;

      case 3 :
        entity = new Cluster(id, _top); 
        break;

      default: 
        entity = null;
    }

    return entity;
  }

  protected void setRelations(Relations relations) {
    _relations = relations;
  }

  protected void setAttributes(Attributes attributes) {
    _attributes = attributes;
  }

  protected Relations getRelations() {
    return _relations;
  }

  protected Attributes getAttributes() {
    return _attributes;
  }

  /**
   * Returns attribute value associated with the specified entity 
   * or null if no entry exists.
   * @param entity the entity
   * @param attribute the attribute to retrieve
   * @return the value of the attribute associated with the entity
   */
  public Object getAttribute(OntologyEntity entity, OntologyAttribute attribute) throws OntologyException {
    Object attr = _attributes.get(entity, attribute);
    // Only a null result falls through to the backoff, so a value stored at a higher level hides
    // lower ones.
    if (attr == null) {
      if (_backoff != null) {
        return _backoff.getAttribute(entity, attribute);
      }
    }

    return attr;
  }

  /**
   * Finds all parents of specified entity for the given relation
   * @param entity the entity
   * @param relation the relation to follow
   * @param allParentsDomains collects the parents found across the backoff chain
   * @return the Collection of entities that are the parents of the specified entity
   */
  public Collection getParents(OntologyEntity entity, OntologyRelation relation, Collection allParentsDomains) {
    // Unlike children, parents are gathered from every level of the chain into allParentsDomains;
    // they are not taken only from the first level that has some.
    Collection parents = _relations.getParents(this, entity, relation);

    if (parents == null) {
      if (_backoff != null) {
        return _backoff.getParents(entity, relation, allParentsDomains);
      }
    }

    // If this level has parents, they are added before moving on to the backoff.
    if (_backoff != null) {
      allParentsDomains.addAll(parents);      
      return _backoff.getParents(entity, relation, allParentsDomains);
    }
    else {
      if (parents != null) {
        allParentsDomains.addAll(parents);
      }

      // At the last level the accumulator is returned if it holds anything, otherwise the local
      // result, which may be null.
      return allParentsDomains.size() > 0 ? allParentsDomains : parents;
    }
  }

  /**
   * Finds all parents of this ontology entity for the given relation
   * @param entity the entity
   * @param relation the relation to follow
   * @param allParentsDomains collects the parent IDs found across the backoff chain
   * @return the TIntArrayList of IDs of the parents of this entity
   */
  public TIntArrayList getParentIDs(OntologyEntity entity, OntologyRelation relation, TIntArrayList allParentsDomains) {
    TIntArrayList parents = _relations.getParentIDs(this, entity, relation);

    if (parents == null) {
      if (_backoff != null) {
        return _backoff.getParentIDs(entity, relation, allParentsDomains);
      }
    }

    if (_backoff != null) {
      // Appends the local parent ids to the caller's list. Example: ids [4,7] here and [9] in the
      // backoff give [4,7,9].
      allParentsDomains.add(parents.toNativeArray());      
      return _backoff.getParentIDs(entity, relation, allParentsDomains);
    }
    else {
      if (parents != null) {
        allParentsDomains.add(parents.toNativeArray());
      }

      return allParentsDomains.size() > 0 ? allParentsDomains : parents;
    }
  }

  /**
   * Finds all parents of this ontology entity for the given relation
   * @param entity the entity ID
   * @param relation the relation to follow
   * @param allParentsDomains collects the parent IDs found across the backoff chain
   * @return the TIntArrayList of IDs of the parents of this entity
   */
  public TIntArrayList getParentIDs(int entity, OntologyRelation relation, TIntArrayList allParentsDomains) {
    TIntArrayList parents = _relations.getParentIDs(this, entity, relation);

    if (parents == null) {
      if (_backoff != null) {
        return _backoff.getParentIDs(entity, relation, allParentsDomains);
      }
    }

    if (_backoff != null) {
      allParentsDomains.add(parents.toNativeArray());      
      return _backoff.getParentIDs(entity, relation, allParentsDomains);
    }
    else {
      if (parents != null) {
        allParentsDomains.add(parents.toNativeArray());
      }

      return allParentsDomains.size() > 0 ? allParentsDomains : parents;
    }
  }

  /**
   * Finds all children of specified entity for the given relation
   * @param entity the entity
   * @param relation the relation to follow
   * @return the Collection of entities that are the children of the specified entity
   */
  public Collection getChildren(OntologyEntity entity, OntologyRelation relation) {
    // Children come only from the first level of the chain that has some; lower levels are not
    // merged in.
    Collection children = _relations.getChildren(this, entity, relation);

    if (children == null) {
      if (_backoff != null) {
        return _backoff.getChildren(entity, relation);
      }
    }

    return children;
  }

  /**
   * Finds all children of specified ontology entity for the given relation
   * @param entity the entity
   * @param relation the relation to follow
   * @return the TIntArrayList of IDs of the children of the specified entity
   */
  public TIntArrayList getChildrenIDs(OntologyEntity entity, OntologyRelation relation) {
    TIntArrayList children = _relations.getChildrenIDs(this, entity, relation);

    if (children == null) {
      if (_backoff != null) {
        return _backoff.getChildrenIDs(entity, relation);
      }
    }

    return children;
  }

  /**
   * Finds all children of specified entity for the given relation
   * @param entity the entity ID
   * @param relation the relation to follow
   * @return the TIntArrayList of IDs of the children of the specified entity
   */
  public TIntArrayList getChildrenIDs(int entity, OntologyRelation relation) {
    TIntArrayList children = _relations.getChildrenIDs(this, entity, relation);

    if (children == null) {
      if (_backoff != null) {
        return _backoff.getChildrenIDs(entity, relation);
      }
    }

    return children;
  }

  public RelationIterator getAllRelations(OntologyRelation relation) {
    return getAllRelations(relation, false);
  }

  /**
   * Finds all relations of the given kind
   * @param relation the relation to iterate
   * @param reverse true to iterate the relation in reverse direction
   * @return the RelationIterator over all entities having the specified relation
   */
  public RelationIterator getAllRelations(OntologyRelation relation, boolean reverse) {
    // Starts at this data and moves down the backoff chain as each level runs out.
    return new ChainedRelationIterator(relation, reverse);
  }

  /**
   * Retrieves all attribute info pairs for attribute
   * @param attribute the Attribute to retrieve
   * @return the AttributeIterator of entity,attribute pair of all entities having the specified attribute   
   */
  public AttributeIterator getAllAttributes(int type, OntologyAttribute attribute) throws OntologyException {
    // This goes through the per-level cache and skips shadowed entities, so each entity comes with
    // its topmost value.
    return new ChainedAttributeIterator(type, attribute);
  }

  /**
   * Retrieves all attribute info pairs for attribute
   * @param attribute the Attribute to retrieve
   * @return the AttributeIterator of entity,attribute pair of all entities having the specified attribute   
   */
  public AttributeIterator getAllNotSortedAttributes(int type, OntologyAttribute attribute) throws OntologyException {
    // Same chain walk and shadow skipping as getAllAttributes, but bypasses the Cacheable cache.
    return new ChainedNotSortedAttributeIterator(type, attribute);
  }

  protected OntologyData getSuper() {
    return _super;
  }  

  /**
   * Get the language code associated with this data
   * @return the language code associated with the data 
   */
  public Language getLanguage() {
    return _language;
  }  

  /**
   * Get the domain list associated with this data
   * @return the domain list associated with the data 
   */
  public String getDomainList() {
    return _domainList;
  }  

  /**
   * Get the domains associated with this data
   * @return the domain associated with the data 
   */
  public String getDomain() {
    return _domain;
  } 

  class ChainedRelationIterator implements RelationIterator {
    OntologyData _data;
    RelationIterator _iterator;
    OntologyRelation _relation; 
    boolean _reverse;

    ChainedRelationIterator(OntologyRelation relation, boolean reverse) {
      _data = OntologyData.this;
      _relation = relation;
      _reverse = reverse;

      setIterator();
    }

    private void setIterator() {
      _iterator = _data.getRelations().getAllRelations(_data, _relation, _reverse, false);
    }

    public final OntologyEntity origin() {
      return _iterator.origin();
    }

    public final Collection target() {
      return _iterator.target();
    }

    public boolean next() {
      if (_data == null) {
        return false;
      }

      // When this level is used up, moves to the backoff and tries again; each empty level adds
      // one recursive call.
      boolean hasNext  = _iterator.next();
      if (!hasNext) {       
        // _data stays null afterwards, so later calls to next return false at once.
        _data = _data._backoff;
        if (_data == null) {
          return false;
        }

        setIterator();
        return next();
      }

      return true;
    }

  }

  class ChainedAttributeIterator implements AttributeIterator {
    OntologyData _data;
    int _type;
    AttributeIterator _iterator;
    OntologyAttribute _attribute; 

    ChainedAttributeIterator(int type, OntologyAttribute attribute) throws OntologyException {
      _data = OntologyData.this;
      _type = type;
      _attribute = attribute;
      setIterator();
    }

    private void setIterator() throws OntologyException {
      _iterator = _data.getAttributes().getAllAttributes(_data, _type, _attribute, true);
    }

    public final OntologyEntity entity() {
      return _iterator.entity();
    }

    public final Object attribute() throws OntologyException {
      return _iterator.attribute();
    }

    public boolean next() throws OntologyException {
      if (_data == null) {
        return false;
      }

      // Moves to the backoff level when the current one is used up, so entries come one level
      // after another, from the head down.
      boolean hasNext  = _iterator.next();
      if (!hasNext) { 
        _data = _data._backoff;
        if (_data == null) {
          return false;
        }

        setIterator();
        return next();
      }
      
      return true;
    }
  }

  class ChainedNotSortedAttributeIterator implements AttributeIterator {
    OntologyData _data;
    int _type;
    AttributeIterator _iterator;
    OntologyAttribute _attribute; 

    ChainedNotSortedAttributeIterator(int type, OntologyAttribute attribute) throws OntologyException {
      _data = OntologyData.this;
      _type = type;
      _attribute = attribute;
      setIterator();
    }

    private void setIterator() throws OntologyException {
      _iterator = _data.getAttributes().getAllNotSortedAttributes(_data, _type, _attribute, true);
    }

    public final OntologyEntity entity() {
      return _iterator.entity();
    }

    public final Object attribute() throws OntologyException {
      return _iterator.attribute();
    }

    public boolean next() throws OntologyException {
      if (_data == null) {
        return false;
      }

      boolean hasNext  = _iterator.next();
      if (!hasNext) { 
        _data = _data._backoff;
        if (_data == null) {
          return false;
        }

        setIterator();
        return next();
      }
      
      return true;
    }
  }
}
