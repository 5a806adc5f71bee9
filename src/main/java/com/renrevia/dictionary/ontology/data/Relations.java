/*
 * Stores typed relations between ontology entities as a table of int-keyed maps indexed by entity
 * type and relation slot. Slots 0 to count-1 hold forward lists (origin id to target ids), and
 * slots count to 2*count-1 hold the matching reverse lists (target id to origin ids). Both load
 * methods fill the two directions together, and remove clears the forward entry and prunes the
 * reverse lists. The query methods read either direction and turn ids into strings or entities,
 * and iteration walks one slot's map, optionally skipping keys that an ancestor OntologyData,
 * reached through getSuper, also defines.
 */
package com.renrevia.dictionary.ontology.data;

import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyStrings;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Collection of relations on OntologyData's entities.
 */
public class Relations {
    /**
     * _data[type][slot] maps an entity id to a TIntArrayList of related ids; a slot stays null
     * until something is loaded into it, and the readers treat a null slot as no relations.
     */
    TIntObjectHashMap[][] _data;

    Relations() {
        // Each relation needs a forward slot and a reverse slot offset by the relation count.
        int relCount = getRelationCount() * 2;
        // Only four entity type rows are allocated, so every origin and target type used here must
        // be below 4.
        int entityCount = 4;

        _data = new TIntObjectHashMap[entityCount][relCount];
    }

    /**
     * Get an iterator over all relations of the given kind, direct or reverse.
     */
    public RelationIterator getAllRelations(OntologyData ontData, OntologyRelation relation,
                                            boolean reverse, boolean skipShadowed) {
        int relationId = relation.getId();
        int origin = relation.getOrigin();
        int target = relation.getTarget();

        // Reverse iteration reads the mirrored slot on the target's row: with a count of 5 and
        // relation id 2 from type 0 to type 1, it reads _data[1][7], reports type-1 keys as
        // origins and type-0 ids as targets.
        if (reverse) {
            relationId += getRelationCount();
            origin = relation.getTarget();
            target = relation.getOrigin();
        }
        // An untouched slot yields an iterator whose next() is false at once, instead of wrapping
        // a null map.
        if (_data[origin][relationId] == null)
            return new EmptyIterator();

        return new LocalRelationIterator(ontData,
                                         origin, target, relationId, skipShadowed);
    }

    /**
     * Adds the string form of every entity related to the given id, using the row of the
     * relation's origin type (forward) or target type (reverse); results is a Set, so repeated ids
     * collapse, and nothing is added when no entry exists.
     */
    public void getNames(int entity, OntologyRelation relation, boolean reverse, Set results)
            throws OntologyException {
        TIntArrayList ids = null;
        int type = 0;

        if (reverse) {
            ids = getParentIDs(null, entity, relation);

            // When the reverse slot has no entry and the relation is ISA, the forward lists on the
            // target type's row are scanned for ones containing the entity, and their keys are
            // used as parents.
            if (ids == null && relation.getId() >= 0 &&
                    OntologyRelation.getName(relation.getId()).equals("ISA")) {
                ids = reverseLookupByParent(relation.getTarget(), relation.getId(), entity);
            }
            // Reverse results are origins, so their strings are resolved with the origin type.
            type = relation.getOrigin();
        } else {
            ids = getChildrenIDs(null, entity, relation);
            type = relation.getTarget();
        }

        if (ids == null)
            return;

        for (int i=0;i<ids.size();i++) {
            results.add(OntologyStrings.get(ids.get(i), type));
        }
    }

    /**
     * Returns null rather than an empty collection when no children are stored, because
     * asEntityCollection passes null through.
     */
    public Collection getChildren(OntologyData ontData, OntologyEntity entity,
                                  OntologyRelation relation) {
        return asEntityCollection(ontData, relation.getTarget(),
                                  getChildrenIDs(ontData, entity, relation));
    }

    /**
     * Unlike the int overload, this reads the row of the entity's own type rather than the
     * relation's origin type; ontData is not used.
     */
    public TIntArrayList getChildrenIDs(OntologyData ontData, OntologyEntity entity,
                                        OntologyRelation relation) {
        return getValues(entity.getType(), relation.getId(), entity.getId());
    }

    public TIntArrayList getChildrenIDs(OntologyData ontData, int entity,
                                        OntologyRelation relation) {
        return getValues(relation.getOrigin(), relation.getId(), entity);
    }

    public Collection getParents(OntologyData ontData, OntologyEntity entity,
                                 OntologyRelation relation) {
        return asEntityCollection(ontData, relation.getOrigin(),
                                  getParentIDs(ontData, entity, relation));
    }

    /**
     * Parents come from the reverse slot (relation id plus count), keyed by the child's id.
     */
    public TIntArrayList getParentIDs(OntologyData ontData, OntologyEntity entity,
                                      OntologyRelation relation) {
        return getValues(entity.getType(), relation.getId() + getRelationCount(), entity.getId());
    }

    public TIntArrayList getParentIDs(OntologyData ontData, int entity,
                                      OntologyRelation relation) {
        return getValues(relation.getTarget(), relation.getId() + getRelationCount(), entity);
    }

    /**
     * Check if relation (origin=origin, relation=relation) is shadowed with any
     * relation at the top level.
     */
    public boolean isShadowed(OntologyData ontData, int id,
                              int entity, int relation) {
        // Checks ancestors from the immediate super upward: true as soon as one ancestor's
        // Relations holds a list for this id in the same type row and slot, false once getSuper
        // returns null. Here entity is a type row and relation a slot index, as
        // LocalRelationIterator passes them.
        ontData = ontData.getSuper();
        if (ontData != null) {
            Relations relations = ontData.getRelations();

            if (relations.getValues(entity, relation, id) != null) {
                return true;
            }
            return relations.isShadowed(ontData, id, entity, relation);
        } else
            return false;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes the relation; null means
     * either an empty slot or no entry for the id.
     */
    private TIntArrayList getValues(int type, int relId, int id) {
        TIntObjectHashMap map = _data[type][relId];

        if (map == null)
            return null;

        return (TIntArrayList) _data[type][relId].get(id);
    }

    /**
     * Scans every key of the slot; returns null for an untouched slot but an empty list when no
     * key's list contains id.
     */
    private TIntArrayList reverseLookupByParent(int type, int relId, int id) {
        TIntObjectHashMap map = _data[type][relId];
        TIntArrayList results = new TIntArrayList();

        if (map == null)
            return null;

        int[] keys = map.keys();
        for (int i = 0; i < keys.length; i++) {
            if (((TIntArrayList) map.get(keys[i])).contains(id)) {
                results.add(keys[i]);
            }
        }
        return results;
    }

    /**
     * create is called once per id in list order, so duplicate ids give duplicate entities.
     */
    private Collection asEntityCollection(OntologyData ontData, int type, TIntArrayList ids) {
        if (ids == null)
            return null;

        List list = new ArrayList(ids.size());

        for (int i=0;i<ids.size();i++) {
            int id = ids.get(i);
            list.add(ontData.create(type, id));
        }
        return list;
    }

    private int getRelationCount() {
        return OntologyRelation.count();
    }

    /** ------------------------------ LOAD ------------------------------ */
    /**
     * Check if the entity is an origin or a target of any relation.
     */
    protected boolean contains(int type, String entity) throws OntologyException {

        // An id of 0 from indexOf is taken as an unknown string, so no slot is searched.
        int id = OntologyStrings.indexOf(entity, type);

        if (id==0)
            return false;

        // Both forward and reverse slots of the row are searched, so an entity counts whether it
        // appears as an origin or a target; a reverse key whose list was emptied by remove still
        // counts.
        TIntObjectHashMap[] maps = _data[type];
        for (int i = 0; i < maps.length; i++) {
            TIntObjectHashMap map = maps[i];
            if (map != null && map.containsKey(id))
                return true;
        }
        return false;
    }

    /**
     * Load new values for a relation.
     */
    protected void load(OntologyRelation relation, String from, Collection to) throws
            OntologyException {
        // Forward entries are first-write-wins: once from has a list for this relation, later
        // loads are ignored and reverse lists stay unchanged.
        if (to == null || to.size() == 0)
            return;

        int originType = relation.getOrigin();
        int toType = relation.getTarget();
        int relId = relation.getId();
        // The from string is interned before the duplicate check, so it gets an id even when the
        // load is then skipped.
        int fromId = OntologyStrings.put(from, originType);

        TIntObjectHashMap map = getMap(originType, relId);

        // Don't replace an existing 'from' entry.
        if (map != null && map.containsKey(fromId))
            return;

        TIntObjectHashMap revMap = getRevMap(toType, relId);

        TIntArrayList toIds = new TIntArrayList(to.size());
        Iterator i = to.iterator();
        // Each target is interned and its reverse list gets fromId before the forward list is
        // stored; a repeated target string is appended to both lists each time.
        while (i.hasNext()) {
             int id = OntologyStrings.put((String)i.next(), toType);
             toIds.add(id);

             addToRevMap(revMap, id, fromId);
        }
        map.put(fromId, toIds);
    }

    /**
     * Unlike the string form, this appends to an existing forward list and, when none exists,
     * stores the caller's toIds object itself, so the caller must not reuse it; relId indexes
     * RELATIONS and must be a direct relation id.
     */
    protected void load(int relId, int fromId, TIntArrayList toIds)
            throws OntologyException {

        if (toIds == null || toIds.size() == 0)
            return;

        OntologyRelation relation = OntologyRelation.RELATIONS[relId];

        int originType = relation.getOrigin();
        int toType = relation.getTarget();

        TIntObjectHashMap map = getMap(originType, relId);
        TIntObjectHashMap revMap = getRevMap(toType, relId);

        // Reverse entries are added for every id, with no check against ids already present from
        // earlier loads.
        for (int i=0;i<toIds.size();i++){
            addToRevMap(revMap, toIds.get(i), fromId);
        }

        if (map.get(fromId) != null){
          TIntArrayList alltoIds = (TIntArrayList)map.get(fromId);
        	alltoIds.add(toIds.toNativeArray());
        	map.put(fromId, alltoIds);
          }
        else
        map.put(fromId, toIds);
    }

    /**
     * Creates the slot map on first use; getRevMap does the same for slot relId + count on the
     * target row.
     */
    private TIntObjectHashMap getMap(int originType, int relId) {
        TIntObjectHashMap map = _data[originType][relId];

        if (map == null) {
            map = _data[originType][relId] = new TIntObjectHashMap();
        }
        return map;
    }

    private TIntObjectHashMap getRevMap(int toType, int relId) {
        TIntObjectHashMap revMap = _data[toType][relId + getRelationCount()];

        if (revMap == null) {
            revMap = _data[toType][relId + getRelationCount()] = new TIntObjectHashMap();
        }
        return revMap;
    }

    /**
     * No duplicate check is made, so loading the same pair twice lists fromId twice.
     */
    private void addToRevMap(TIntObjectHashMap revMap, int id, int fromId) {
        TIntArrayList list = (TIntArrayList) revMap.get(id);
        if (list == null) {
            list = new TIntArrayList();
            revMap.put(id, list);
        }
        list.add(fromId);
    }

    /**
     * Clears from's forward entry and, for each target it had, removes only the first occurrence
     * of fromId from that target's reverse list; an emptied reverse list stays in the map.
     */
    protected void remove(OntologyRelation relation, String from)
            throws OntologyException {
        int originType = relation.getOrigin();
        int fromId = OntologyStrings.indexOf(from, originType);
        int toType = relation.getTarget();
        int relId = relation.getId();

        TIntObjectHashMap map = _data[originType][relId];
        if (map == null)
            return;

        TIntArrayList toIds = (TIntArrayList) map.get(fromId);
        map.remove(fromId);

        TIntObjectHashMap revMap = _data[toType][relId + getRelationCount()];

        // Normal case: reverse map is provided -- simply clean from lists.
        if (revMap != null && toIds != null) {
            for (int j = 0; j < toIds.size(); j++) {
                int id = toIds.get(j);

                TIntArrayList list = (TIntArrayList) revMap.get(id);
                if (list != null) {
                    int fromIndex = list.indexOf(fromId);
                    if (fromIndex >= 0 && fromIndex < list.size()) {
                        list.remove(fromIndex);
                    }
                }
            }
        } else if (revMap != null &&
                   OntologyRelation.getName(relId).equals("ISA")) {
            // Special case 'ISA' without forward values: drop the reverse entry.
            revMap.remove(fromId);
        }
    }

    /**
     * Iterator over no relations.
     */
    public class EmptyIterator implements RelationIterator {
        /**
         * Both accessors return null, since next() never succeeds.
         */
        @Override
        public final OntologyEntity origin() {
            return null;
        }

        @Override
        public final Collection target() {
            return null;
        }

        @Override
        public boolean next() {
            return false;
        }
    }

    /**
     * Iterator over the relations stored in this instance.
     */
    public class LocalRelationIterator extends TIntObjectIterator
            implements RelationIterator {
        /**
         * _origin is the row type whose keys become origins, _target the type used to build target
         * entities, and _relation the slot index being walked.
         */
        int _origin;
        int _target;
        int _relation;
        boolean _skipShadowed;
        OntologyData _ontData;

        /**
         * The slot must be non-null; getAllRelations checks this before constructing.
         */
        LocalRelationIterator(OntologyData ontData, int origin, int target,
                              int relation, boolean skipShadowed) {
            super(Relations.this._data[origin][relation]);
            _ontData = ontData;
            _origin = origin;
            _target = target;
            _relation = relation;
            _skipShadowed = skipShadowed;
        }

        /**
         * Both accessors read the current entry, so they are valid only after next() has returned
         * true.
         */
        @Override
        public final OntologyEntity origin() {
            return _ontData.create(_origin, key());
        }

        @Override
        public final Collection target() {
            return asEntityCollection(_ontData, _target,
                                      (TIntArrayList) value());
        }

        /**
         * Advances one entry, then with _skipShadowed keeps advancing past keys an ancestor also
         * defines; returns false when entries run out, including when every remaining key is
         * shadowed.
         */
        @Override
        public boolean next() {
            if (!hasNext())
                return false;

            if (_skipShadowed) {
                advance();
                while (isShadowed(_ontData, key(), _origin, _relation)) {
                    if (!hasNext())
                        return false;
                    advance();
                }

            } else
                advance();
            return true;
        }
    }

}
