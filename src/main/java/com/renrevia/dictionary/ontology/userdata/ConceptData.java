/*
 * Holds one ontology concept as a user-data object: its named relations to other concepts, kept as
 * one set of names per relation id, plus scalar attributes (subsumes, score, part of speech,
 * gloss, open class, indexed) and semicolon-joined synset and cluster id strings. Relation names
 * are the stored truth, and an int-id form in _relationIds is built lazily from them through
 * OntologyStrings; each relation mutator, merge and loadLocalData clear that form. Graph questions
 * are answered two ways: overloads taking a domain list query compiled OntologyData, while the
 * others walk stored names through the ontology domain data service, copying each fetched concept.
 * Local text persistence writes one tab-separated line per relation after the superclass's data,
 * and the nested handler serialises the id form instead.
 */
package com.renrevia.dictionary.ontology.userdata;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.OntologyData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.userdata.impl.MergeException;
import com.renrevia.userdata.impl.MergeUtils;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Name, uuid, domain, notes and attribute access come from OntologyDataEntity; this class adds the
 * per-relation name sets, their cached int ids and the concept-specific accessors built on them.
 */
public class ConceptData extends OntologyDataEntity
{
    /**
     * Type key for concepts; the same literal is passed to the super constructor and to the getAll
     * and getByName lookups below.
     */
    public static final String TYPE = "CONCEPT";
    /**
     * Synonym attribute that is never stored: getAttributeValue computes it on each call from the
     * data manager using the SYNST relation.
     */
    public static final UserDataAttribute CONCEPT_SYNONYMS = new UserDataAttribute("CONCEPT_SYNONYMS", "Concept Synonyms",
                                                                                   AttributeType.STRING_COLLECTION);
    /**
     * One name set per relation, indexed by OntologyRelation id and sized to
     * OntologyRelation.count(); an entry stays null until a name is first added or a set is
     * assigned.
     */
    protected Set[] _relations = new Set[OntologyRelation.count()];
    
    /**
     * Cached int form of _relations, parallel by index; null means it must be rebuilt, which
     * assureRelationIds does. Each relation mutator sets it back to null so the cache does not
     * outlive a change made through them.
     */
    protected TIntArrayList[] _relationIds;

    static {
        new String("$Id: ConceptData.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }
    
    /**
     * Uses an empty uuid and no domain.
     */
    public ConceptData(String name) {
        this("", name);
    }
    
    public ConceptData(String uuid, String name) {
        this(uuid, name, null);
    }
    
    public ConceptData(String uuid, String name, Domain domain) {
        super(uuid, name, "CONCEPT", domain);
    }
    
    /**
     * Entity type code; it is the same value this class passes as the first argument to
     * OntologyData.lookup.
     */
    protected int getEntityType() {
        return 2;
    }
    
    /**
     * Casts all three entities to ConceptData, so they must all be concepts. The id cache is
     * dropped before the merged array is installed, because ids derived from the old sets would no
     * longer match the merged names.
     */
    protected void merge(OntologyDataEntity local, OntologyDataEntity latest, OntologyDataEntity base) throws MergeException {
        ConceptData lc = (ConceptData)local;
        ConceptData lt = (ConceptData)latest;
        ConceptData b = (ConceptData)base;
        this._relationIds = null;
        this._relations = (Set[])MergeUtils.merge(lc._relations, lt._relations, b._relations);
    }
    
    /**
     * Synonyms are looked up live, relation attributes return the stored set itself (null if that
     * relation was never set), and every other attribute is answered by the superclass. Ontology
     * failures while computing synonyms are rethrown as UserDataException.
     */
    public Object getAttributeValue(UserDataAttribute attribute) throws UserDataException {
        if (attribute == ConceptData.CONCEPT_SYNONYMS) {
            try {
                return Execution.context().ontology().getDataManager().getNames(this, OntologyRelation.SYNST, false);
            }
            catch (OntologyException e) {
                throw new UserDataException(e);
            }
        }
        if (attribute instanceof OntologyRelation) {
            final int id = ((OntologyRelation)attribute).getId();
            return this._relations[id];
        }
        return super.getAttributeValue(attribute);
    }
    
    /**
     * Adds every relation to the set the superclass returns, so relations are listed as attributes
     * alongside the inherited ones.
     */
    public Set getAvailableAttributes() {
        final Set attributes = super.getAvailableAttributes();
        for (int i = 0; i < OntologyRelation.RELATIONS.length; ++i) {
            attributes.add(OntologyRelation.RELATIONS[i]);
        }
        return attributes;
    }
    
    public void addRelation(final OntologyRelation relation, final String data) {
        this.addRelation(relation.getId(), data);
    }
    
    /**
     * Creates the relation's set on first use; a duplicate name is absorbed by the set. The id
     * cache is cleared so the next assureRelationIds picks up the new name. An id outside 0 to
     * count()-1 throws ArrayIndexOutOfBoundsException.
     */
    public void addRelation(final int relation, final String data) {
        this._relationIds = null;
        if (this._relations[relation] == null) {
            this._relations[relation] = new THashSet();
        }
        this._relations[relation].add(data);
    }
    
    public void removeRelation(final OntologyRelation relation, final String data) {
        this.removeRelation(relation.getId(), data);
    }
    
    /**
     * Removing from a relation that has no set, or a name not present, changes nothing but still
     * clears the id cache.
     */
    public void removeRelation(final int relation, final String data) {
        this._relationIds = null;
        if (this._relations[relation] != null) {
            this._relations[relation].remove(data);
        }
    }
    
    public void setRelations(final OntologyRelation rel, final Set data) {
        this.setRelations(rel.getId(), data);
    }
    
    /**
     * Stores the caller's set by reference, so later changes to that set are seen here; passing
     * null clears the relation.
     */
    public void setRelations(final int i, final Set data) {
        this._relationIds = null;
        this._relations[i] = data;
    }
    
    /**
     * Returns the stored set, not a copy, or null; changes made through it do not clear
     * _relationIds.
     */
    public Set getRelations(final OntologyRelation relation) {
        return this._relations[relation.getId()];
    }
    
    /**
     * Installs ids without checking them against _relations; loadTransient uses this to restore
     * the cache read from a stream.
     */
    public void setRelationIds(final TIntArrayList[] ids) {
    	this._relationIds = ids;
    }
    
    public TIntArrayList[] getRelationIds() throws OntologyException {
        this.assureRelationIds();
        return this._relationIds;
    }
    
    public TIntArrayList getRelationIds(final int relation) throws OntologyException {
        this.assureRelationIds();
        return this._relationIds[relation];
    }
    
    /**
     * Rebuilds only when the cache is null. For each relation with a non-empty set, every name is
     * interned through OntologyStrings.put with that relation's target type, giving an int list in
     * set iteration order; null or empty sets leave a null entry. For example an ISA set {animal,
     * pet} yields a two-element list at the ISA index and null everywhere else.
     */
    public void assureRelationIds() throws OntologyException {
        if (this._relationIds == null) {
            this._relationIds = new TIntArrayList[OntologyRelation.count()];
            for (int i = 0; i < this._relations.length; ++i) {
                final Set relations = this._relations[i];
                if (relations != null && relations.size() != 0) {
                    final int targetType = OntologyRelation.RELATIONS[i].getTarget();
                    final TIntArrayList ids = new TIntArrayList(relations.size());
                    this._relationIds[i] = ids;
                    final Iterator j = relations.iterator();
                    while (j.hasNext()) {
                        ids.add(OntologyStrings.put((String)j.next(), targetType));
                    }
                }
            }
        }
    }
    
    /**
     * Unboxes the stored value directly, so an unset SUBSUMES attribute throws
     * NullPointerException rather than returning false; isOpenclass and isIndexed behave the same
     * way.
     */
    public boolean isSubsuming() throws OntologyException {
        try {
            return (boolean)this.getAttributeValue(OntologyAttribute.SUBSUMES);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    public void setSubsuming(final boolean b) {
        this.setAttribute(OntologyAttribute.SUBSUMES, new Boolean(b));
    }
    
    /**
     * Unlike the boolean getters, an unset score reads as 0.
     */
    public int getScore() throws OntologyException {
        try {
            final Integer score = (Integer)this.getAttributeValue(OntologyAttribute.SCORE);
            if (score == null) {
                return 0;
            }
            return (int)score;
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    public void setScore(final int score) {
        this.setAttribute(OntologyAttribute.SCORE, new Integer(score));
    }
    
    public String getPOS() throws OntologyException {
        try {
            return (String)this.getAttributeValue(OntologyAttribute.POS_TAG);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    public void setPOS(final String pos) {
        this.setAttribute(OntologyAttribute.POS_TAG, pos);
    }
    
    public String getGloss() throws OntologyException {
        try {
            return (String)this.getAttributeValue(OntologyAttribute.GLOSS);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    public void setGloss(final String gloss) {
        this.setAttribute(OntologyAttribute.GLOSS, gloss);
    }
    
    public boolean isOpenclass() throws OntologyException {
        try {
            return (boolean)this.getAttributeValue(OntologyAttribute.OPENCLASS);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    public void setOpenclass(final boolean b) {
        this.setAttribute(OntologyAttribute.OPENCLASS, new Boolean(b));
    }
    
    public boolean isIndexed() throws OntologyException {
        try {
            return (boolean)this.getAttributeValue(OntologyAttribute.INDEXED);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    public void setIndexed(final boolean b) {
        this.setAttribute(OntologyAttribute.INDEXED, new Boolean(b));
    }
    
    /**
     * Runtime client of the ontology domain data service, used for name lookups scoped to a domain
     * list.
     */
    private DomainDataServiceClient getDDSClient() throws UserDataException {
        return Execution.context().ontologyDomainDataService().getRuntimeClient();
    }
    
    /**
     * Resolves each name in this concept's set for the relation to a concept through the client,
     * limited to the given domain list; names with no match are dropped. A concept with no set for
     * the relation yields an empty mutable set.
     */
    public Collection children(final String domainList, final OntologyRelation relation) throws OntologyException {
        try {
            final DomainDataServiceClient client = this.getDDSClient();
            final Set parents = new THashSet();
            final Set relSet = this.getRelations(relation);
            if (relSet == null) {
                return parents;
            }
            final Iterator i = relSet.iterator();
            while (i.hasNext()) {
                final String name = (String)i.next();
                final ConceptData c = (ConceptData)client.getByName("CONCEPT", name, domainList, false);
                if (c != null) {
                    parents.add(c);
                }
            }
            return parents;
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Resolves names across all domains: each stored name may match several concepts, and a copy
     * of each is collected. With no relation set it returns the shared immutable empty list, not a
     * set, so callers must not add to the result.
     */
    public Collection children(final OntologyRelation relation) throws OntologyException {
        try {
            final Collection relations = this.getRelations(relation);
            if (relations == null) {
                return Collections.EMPTY_LIST;
            }
            final Set parents = new THashSet();
            final Iterator i = relations.iterator();
            while (i.hasNext()) {
                final String name = (String)i.next();
                final Iterator j = Execution.context().ontologyDomainDataService().getAll("CONCEPT", name);
                while (j.hasNext()) {
                    parents.add(((ConceptData)j.next()).copy());
                }
            }
            return parents;
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Returns a fresh set of the stored names, so the caller can change it without touching this
     * concept; the empty case is again the immutable empty list.
     */
    public Collection childrenNames(final OntologyRelation relation) {
        final Collection relations = this.getRelations(relation);
        if (relations == null) {
            return Collections.EMPTY_LIST;
        }
        final Set parents = new THashSet();
        final Iterator i = relations.iterator();
        while (i.hasNext()) {
            parents.add(i.next());
        }
        return parents;
    }
    
    /**
     * Works on the compiled ontology for the named domain list. This concept is taken as the
     * ancestor and the argument as the descendant, so the result is true when the named concept
     * appears among this concept's descendants under the relation. An unknown domain list or an
     * unknown name for this concept gives false.
     */
    public boolean isDescendantOf(final String domainList, final OntologyRelation relation, final String concept) throws OntologyException {
        try {
            final OntologyData data = Execution.context().ontology().getData(Execution.context().domainDataService().getDomainListByName(domainList));
            if (data == null) {
                return false;
            }
            final Concept desc = (Concept)data.lookup(2, concept);
            final Concept ansc = (Concept)data.lookup(2, this.getName());
            if (ansc == null) {
                return false;
            }
            return ansc.getDescendants(relation).contains(desc);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Tries each concept named by the argument in turn and returns true at the first copy for
     * which isAncestorOf(relation, this name) holds; it returns false once the iterator is
     * exhausted, including when no concept has that name.
     */
    public boolean isDescendantOf(final OntologyRelation relation, final String concept) throws OntologyException {
        try {
            final Iterator i = Execution.context().ontologyDomainDataService().getAll("CONCEPT", concept);
            ConceptData cd;
            do {
                if (!i.hasNext()) {
                    return false;
                }
                cd = (ConceptData)((ConceptData)i.next()).copy();
            } while (!cd.isAncestorOf(relation, this.getName()));
            return true;
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Reads parents from the compiled Concept graph, then maps each parent back to a ConceptData
     * of the same name through the client, with the last flag true. Missing data or an unknown
     * concept gives the immutable empty list; a null parent collection gives an empty set.
     */
    public Collection parents(final String domainList, final OntologyRelation relation) throws OntologyException {
        try {
            final DomainDataServiceClient client = this.getDDSClient();
            final OntologyData data = Execution.context().ontology().getData(Execution.context().domainDataService().getDomainListByName(domainList));
            if (data == null) {
                return Collections.EMPTY_LIST;
            }
            final Concept concept = (Concept)data.lookup(2, this.getName());
            if (concept == null) {
                return Collections.EMPTY_LIST;
            }
            final Collection parents = concept.getParents(relation);
            final THashSet newParents = new THashSet();
            if (parents == null) {
                return newParents;
            }
            final Iterator i = parents.iterator();
            while (i.hasNext()) {
                final Concept c = (Concept)i.next();
                newParents.add(client.getByName("CONCEPT", c.getName(), domainList, true));
            }
            return newParents;
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Same data-manager call as the synonym attribute, but with the given relation and the flag
     * true.
     */
    public Collection parents(final OntologyRelation relation) throws OntologyException {
        return Execution.context().ontology().getDataManager().getNames(this, relation, true);
    }
    
    /**
     * Mirror of the domain-list isDescendantOf: here the argument is the ancestor and this concept
     * the descendant, so the result is true when this concept is among the named concept's
     * descendants. An unknown named concept gives false.
     */
    public boolean isAncestorOf(final String domainList, final OntologyRelation relation, final String concept) throws OntologyException {
        try {
            final OntologyData data = Execution.context().ontology().getData(Execution.context().domainDataService().getDomainListByName(domainList));
            if (data == null) {
                return false;
            }
            final Concept ansc = (Concept)data.lookup(2, concept);
            final Concept desc = (Concept)data.lookup(2, this.getName());
            if (ansc == null) {
                return false;
            }
            return ansc.getDescendants(relation).contains(desc);
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Depth-first walk over stored relation names: true if this concept carries the target name
     * itself, otherwise it recurses into every concept of every linked name. Example: dog with ISA
     * {mammal} and mammal with ISA {animal}; asking dog about animal fails the name test, fetches
     * mammal, which fails too, fetches animal, whose name matches, and true propagates back.
     */
    public boolean isAncestorOf(final OntologyRelation relation, final String concept) throws OntologyException {
        if (this.getName().equals(concept)) {
            return true;
        }
        try {
            final Collection relations = this.getRelations(relation);
            if (relations == null) {
                return false;
            }
            final Iterator i = relations.iterator();
            while (i.hasNext()) {
                final String name = (String)i.next();
                final Iterator j = Execution.context().ontologyDomainDataService().getAll("CONCEPT", name);
                while (j.hasNext()) {
                    // Recursion runs on a copy, so the walk does not alter the fetched objects.
                    final ConceptData c = (ConceptData)((ConceptData)j.next()).copy();
                    if (c.isAncestorOf(relation, concept)) {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * The ISA and PART variants below only fix the relation and delegate to the generic ancestor,
     * descendant, children and parents methods.
     */
    public boolean isTypeOf(final String domainList, final String concept) throws OntologyException {
        return this.isAncestorOf(domainList, OntologyRelation.ISA, concept);
    }
    
    public boolean isPartOf(final String domainList, final String concept) throws OntologyException {
        return this.isAncestorOf(domainList, OntologyRelation.PART, concept);
    }
    
    public boolean isTypeOf(final String concept) throws OntologyException {
        return this.isAncestorOf(OntologyRelation.ISA, concept);
    }
    
    public boolean isPartOf(final String concept) throws OntologyException {
        return this.isAncestorOf(OntologyRelation.PART, concept);
    }
    
    public Collection getTypesOf(final String domainList) throws OntologyException {
        return this.children(domainList, OntologyRelation.ISA);
    }
    
    public Collection getPartsOf(final String domainList) throws OntologyException {
        return this.children(domainList, OntologyRelation.PART);
    }
    
    public Collection getTypesOf() throws OntologyException {
        return this.children(OntologyRelation.ISA);
    }
    
    public Collection getPartsOf() throws OntologyException {
        return this.children(OntologyRelation.PART);
    }
    
    public Collection getTypesOfNames() throws OntologyException {
        return this.childrenNames(OntologyRelation.ISA);
    }
    
    public Collection getPartsOfNames() throws OntologyException {
        return this.childrenNames(OntologyRelation.PART);
    }
    
    public boolean hasType(final String domainList, final String concept) throws OntologyException {
        return this.isDescendantOf(domainList, OntologyRelation.ISA, concept);
    }
    
    public boolean hasPart(final String domainList, final String concept) throws OntologyException {
        return this.isDescendantOf(domainList, OntologyRelation.PART, concept);
    }
    
    public boolean hasType(final String concept) throws OntologyException {
        return this.isDescendantOf(OntologyRelation.ISA, concept);
    }
    
    public boolean hasPart(final String concept) throws OntologyException {
        return this.isDescendantOf(OntologyRelation.PART, concept);
    }
    
    public Collection getHasTypes(final String domainList) throws OntologyException {
        return this.parents(domainList, OntologyRelation.ISA);
    }
    
    public Collection getHasParts(final String domainList) throws OntologyException {
        return this.parents(domainList, OntologyRelation.PART);
    }
    
    public Collection getHasTypes() throws OntologyException {
        return this.parents(OntologyRelation.ISA);
    }
    
    public Collection getHasParts() throws OntologyException {
        return this.parents(OntologyRelation.PART);
    }
    
    /**
     * Every synset whose name equals this concept's name, across all domains; unlike getSynsets it
     * ignores the SYNSETS id string.
     */
    public Iterator getSynsetsViaDDS() throws OntologyException {
        try {
            return Execution.context().ontologyDomainDataService().getAll("SYNSET", this.getName());
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Finds clusters whose CLUSTER_CONCEPTS collection holds an element equal to this concept's
     * name.
     */
    public Iterator getClustersViaDDS() throws OntologyException {
        try {
            final Operator op = new Operator.COLLECTION_CONTAINS(Operator.EQUALS);
            return Execution.context().ontologyDomainDataService().find("CLUSTER", FindFactory.atom(ClusterData.CLUSTER_CONCEPTS, op, this.getName()));
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Raw setter for the semicolon-separated synset id string that getSynsets and getSynsetIds
     * parse.
     */
    public void setSynsets(final String synsets) {
        this.setAttribute(OntologyAttribute.SYNSETS, synsets);
    }
    
    /**
     * Splits the id string on semicolons, fetches each SYNSET by id and returns copies; ids with
     * no stored synset are skipped, and StringTokenizer ignores empty pieces, so "a;;b" looks up
     * only a and b. A null or empty string gives an empty iterator.
     */
    public Iterator getSynsets() throws OntologyException {
        try {
            final List sList = new ArrayList();
            final String synsets = (String)this.getAttributeValue(OntologyAttribute.SYNSETS);
            if (synsets != null && !synsets.equals("")) {
                final DomainDataService dds = Execution.context().ontologyDomainDataService();
                final StringTokenizer st = new StringTokenizer(synsets, ";");
                while (st.hasMoreTokens()) {
                    final String id = st.nextToken();
                    final SynsetData synset = (SynsetData)dds.get("SYNSET", id);
                    if (synset != null) {
                        sList.add(synset.copy());
                    }
                }
            }
            return sList.iterator();
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Parses the same string into a fresh HashSet, so duplicate ids collapse and their stored
     * order is lost.
     */
    public Set getSynsetIds() throws UserDataException {
        final Set synsetIds = new HashSet();
        final String synsets = (String)this.getAttributeValue(OntologyAttribute.SYNSETS);
        if (synsets != null && !synsets.equals("")) {
            final StringTokenizer st = new StringTokenizer(synsets, ";");
            while (st.hasMoreTokens()) {
                final String id = st.nextToken();
                synsetIds.add(id);
            }
        }
        return synsetIds;
    }
    
    /**
     * Rewrites the attribute only when the uuid is new, so adding an already linked synset leaves
     * the stored string untouched.
     */
    public void addSynset(final SynsetData synset) throws UserDataException {
        final Set synsets = this.getSynsetIds();
        final String id = synset.getUuid();
        if (!synsets.contains(id)) {
            synsets.add(id);
            this.setSynsets(synsets);
        }
    }
    
    /**
     * Joins ids with ';', turns the trailing separator into a space and trims it away: {a, b}
     * gives "a;b;", then "a;b ", then "a;b". An empty set stores the empty string, while null
     * clears the attribute. The order follows the set's iteration order.
     */
    public void setSynsets(final Set synsets) {
        if (synsets != null) {
            final StringBuffer synsetIDs = new StringBuffer();
            final Iterator i = synsets.iterator();
            while (i.hasNext()) {
                synsetIDs.append(i.next()).append(";");
            }
            if (synsetIDs.length() > 0) {
                synsetIDs.setCharAt(synsetIDs.length() - 1, ' ');
            }
            this.setSynsets(synsetIDs.toString().trim());
        }
        else {
            this.setSynsets((String)null);
        }
    }
    
    /**
     * Besides unlinking the id, this also calls remove() on the synset itself; removeCluster has
     * no such step.
     */
    public void removeSynset(final SynsetData synset) throws UserDataException {
        final Set synsets = this.getSynsetIds();
        final String id = synset.getUuid();
        synsets.remove(id);
        this.setSynsets(synsets);
        synset.remove();
    }
    
    public void setClusters(final String clusters) {
        this.setAttribute(OntologyAttribute.CLUSTERS, clusters);
    }
    
    /**
     * Same parsing, lookup and copying as getSynsets, applied to the CLUSTERS string and CLUSTER
     * objects.
     */
    public Iterator getClusters() throws OntologyException {
        try {
            final List sList = new ArrayList();
            final String clusters = (String)this.getAttributeValue(OntologyAttribute.CLUSTERS);
            if (clusters != null && !clusters.equals("")) {
                final DomainDataService dds = Execution.context().ontologyDomainDataService();
                final StringTokenizer st = new StringTokenizer(clusters, ";");
                while (st.hasMoreTokens()) {
                    final String id = st.nextToken();
                    final ClusterData cluster = (ClusterData)dds.get("CLUSTER", id);
                    if (cluster != null) {
                        sList.add(cluster.copy());
                    }
                }
            }
            return sList.iterator();
        }
        catch (UserDataException e) {
            throw new OntologyException(e);
        }
    }
    
    /**
     * Cluster counterpart of getSynsetIds, with the same collapsing of duplicates.
     */
    public Set getClusterIds() throws UserDataException {
        final Set clusterIds = new HashSet();
        final String clusters = (String)this.getAttributeValue(OntologyAttribute.CLUSTERS);
        if (clusters != null && !clusters.equals("")) {
            final StringTokenizer st = new StringTokenizer(clusters, ";");
            while (st.hasMoreTokens()) {
                final String id = st.nextToken();
                clusterIds.add(id);
            }
        }
        return clusterIds;
    }
    
    /**
     * Same joining as setSynsets(Set), but with no null branch: a null set throws
     * NullPointerException at iterator().
     */
    public void setClusters(final Set clusters) {
        final StringBuffer clusterIDs = new StringBuffer();
        final Iterator i = clusters.iterator();
        while (i.hasNext()) {
            clusterIDs.append(i.next()).append(";");
        }
        if (clusterIDs.length() > 0) {
            clusterIDs.setCharAt(clusterIDs.length() - 1, ' ');
        }
        this.setClusters(clusterIDs.toString().trim());
    }
    
    /**
     * Only unlinks the id; the cluster object itself is left in place.
     */
    public void removeCluster(final ClusterData cluster) throws UserDataException {
        final Set clusters = this.getClusterIds();
        final String id = cluster.getUuid();
        clusters.remove(id);
        this.setClusters(clusters);
    }
    
    public void addCluster(final ClusterData cluster) throws UserDataException {
        final Set clusters = this.getClusterIds();
        final String id = cluster.getUuid();
        if (!clusters.contains(id)) {
            clusters.add(id);
            this.setClusters(clusters);
        }
    }
    
    /**
     * Adds the name to the ISA set with no check that a concept of that name exists.
     */
    public void addTypeOf(final String conceptName) {
        this.addRelation(OntologyRelation.ISA, conceptName);
    }
    
    public void addPartOf(final String conceptName) {
        this.addRelation(OntologyRelation.PART, conceptName);
    }
    
    /**
     * Each relation set is copied into a new THashSet so the copy and this object never share
     * sets; _relationIds is not carried over and is rebuilt on demand. The remaining state is
     * passed on through copy(concept).
     */
    public UserDataObject copy() {
        final ConceptData concept = new ConceptData(this.getUuid(), this.getName(), this.getDomain());
        for (int i = 0; i < this._relations.length; ++i) {
            if (this._relations[i] != null) {
                concept.setRelations(i, new THashSet(this._relations[i]));
            }
        }
        this.copy(concept);
        return concept;
    }
    
    /**
     * The superclass reads its part from the same reader first, and this loop consumes every line
     * after it, so the split must match saveLocalData. Existing sets are emptied rather than
     * replaced. Each line is a relation name followed by tab-separated concept names:
     * "R\tanimal\tpet", with R a relation name, adds animal and pet to R's set, while a line
     * holding only a name adds nothing.
     */
    public void loadLocalData(final BufferedReader reader, final UserDataStore data) throws UserDataException {
        super.loadLocalData(reader, data);
        this._relationIds = null;
        for (int i = 0; i < this._relations.length; ++i) {
            if (this._relations[i] != null) {
                this._relations[i].clear();
            }
        }
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                final String[] strings = line.split("\t");
                final int relation = OntologyRelation.getId(strings[0]);
                for (int i = 1; i < strings.length; ++i) {
                    this.addRelation(relation, strings[i]);
                }
            }
        }
        catch (IOException e) {
            throw new UserDataException(e);
        }
    }
    
    /**
     * Writes one line per relation whose set is non-null, even when empty, as its name and then
     * each concept name after a tab, ended by '\n'; this is the format loadLocalData reads back.
     */
    public void saveLocalData(final PrintWriter writer, final UserDataStore data) throws UserDataException {
        super.saveLocalData(writer, data);
        for (int i = 0; i < this._relations.length; ++i) {
            if (this._relations[i] != null) {
                writer.print(OntologyRelation.getName(i));
                final Iterator j = this._relations[i].iterator();
                while (j.hasNext()) {
                    writer.print("\t");
                    writer.print(j.next());
                }
                writer.print('\n');
            }
        }
    }
    
    /**
     * The argument is cast without a check, so a non-ConceptData throws ClassCastException. Null
     * notes compare equal to empty notes, and relation sets are compared index by index through
     * MergeUtils.equals.
     */
    @Override
    public boolean equivalentTo(final UserDataObject o) {
        final ConceptData c = (ConceptData)o;
        if (!super.equivalentTo(o)) {
            return false;
        }
        String notes = this.getNotes();
        String oNotes = c.getNotes();
        if (notes == null) {
            notes = "";
        }
        if (oNotes == null) {
            oNotes = "";
        }
        if (!notes.equals(oNotes)) {
            return false;
        }
        for (int i = 0; i < this._relations.length; ++i) {
            if (!MergeUtils.equals(this._relations[i], c._relations[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Runs the same checks as equivalentTo, then compares synsets by uuid: only synsets present on
     * both sides are compared with equivalentTo, so extra synsets on one side do not make the
     * result false. Any exception in that phase is printed and the objects are reported
     * equivalent.
     */
    public boolean equivalentToDeep(final UserDataObject o) {
        final ConceptData c = (ConceptData)o;
        if (!super.equivalentTo(o)) {
            return false;
        }
        String notes = this.getNotes();
        String oNotes = c.getNotes();
        if (notes == null) {
            notes = "";
        }
        if (oNotes == null) {
            oNotes = "";
        }
        if (!notes.equals(oNotes)) {
            return false;
        }
        for (int i = 0; i < this._relations.length; ++i) {
            if (!MergeUtils.equals(this._relations[i], c._relations[i])) {
                return false;
            }
        }
        try {
            final Map m = new HashMap();
            Iterator i = c.getSynsets();
            while (i.hasNext()) {
                final SynsetData oSynset = (SynsetData)i.next();
                final String id = oSynset.getUuid();
                m.put(id, oSynset);
            }
            i = this.getSynsets();
            while (i.hasNext()) {
                final SynsetData synset = (SynsetData)i.next();
                final String id = synset.getUuid();
                final SynsetData oSynset = (SynsetData)m.get(id);
                if (oSynset != null && !synset.equivalentTo(oSynset)) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
    
    /**
     * Serialises the derived form of a concept: id, domain, enabled flag, relation id lists and
     * attribute ids, in one fixed order that loadTransient reads back. Relation names are not
     * written, only their interned ids.
     */
    public static class OntologyTransientHandler implements TransientHandler
    {
        /**
         * getRelationIds forces the id cache to be built before it is written. Closing the
         * ObjectOutputStream also closes the stream passed in.
         */
        public void saveTransient(final OutputStream out, final UserDataStore data, final UserDataObject o) throws UserDataException {
            try {
                final ObjectOutputStream oos = new ObjectOutputStream(out);
                final ConceptData concept = (ConceptData)o;
                oos.writeInt(concept.getId());
                oos.writeObject(concept.getDomain());
                oos.writeBoolean(concept.isEnabled());
                oos.writeObject(concept.getRelationIds());
                oos.writeObject(concept.getAttributeIDs());
                oos.flush();
                oos.close();
            }
            catch (Exception e) {
                throw new UserDataException(e);
            }
        }
        
        /**
         * Reads fields in exactly the order saveTransient wrote them; any failure, including a
         * class mismatch, is wrapped in UserDataException. The stream is left open here.
         */
        public void loadTransient(final InputStream in, final UserDataStore data, final UserDataObject o) throws UserDataException {
            try {
                final ObjectInputStream ois = new ObjectInputStream(in);
                final ConceptData concept = (ConceptData)o;
                concept.setId(ois.readInt());
                concept.setDomain((Domain)ois.readObject());
                concept.setEnabled(ois.readBoolean());
                concept.setRelationIds((TIntArrayList[])ois.readObject());
                concept.setAttributeIDs((int[])ois.readObject());
            }
            catch (Exception e) {
                throw new UserDataException(e);
            }
        }
    }
    
    /**
     * Returns just the name, so string conversion of a concept shows only its name.
     */
    public String toString(){
    	return getName();
    }
}
