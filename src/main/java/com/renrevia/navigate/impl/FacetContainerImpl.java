/*
 * Holds a named set of top-level facet taxonomies together with per-question navigation state, and
 * turns that state into document restrictions, facet counts and XML. Selections live in _inEffect
 * (one facet per taxonomy), _temporaryFocusFacets and _expandedFacets. getCandidates expands
 * restriction text through expandRestrictionToExpression, which rewrites facet terms and updates
 * that shared state, then overlaps index results. count tallies facets per matching document into
 * _counts, keyed by string-table IDs, and toGIML renders facets from those counts. Readers
 * register through startRead and endRead so that classify runs only while no read is active.
 */
package com.renrevia.navigate.impl;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.Log;
import com.renrevia.match.MatchException;
import com.renrevia.match.Range;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLFacet;
import com.renrevia.match.expression.IMLMapSkip;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationLogEvents;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.TaxonomySearcher;
import com.renrevia.navigate.classify.Classifier;
import com.renrevia.navigate.classify.ClassifyHook;
import com.renrevia.navigate.classify.InfoManagerClassifier;
import com.renrevia.navigate.classify.LanguageFacetComparator;
import com.renrevia.navigate.classify.StructuredClassifier;
import com.renrevia.navigate.classify.UnstructuredClassifierAdapter;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.ComputedRangesLite;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.retrieve.index.RangesLite;
import com.renrevia.retrieve.newIndex.AbstractFacetVector;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.DynamicReverseIndex;
import com.renrevia.retrieve.newIndex.FacetVectorRange;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.GroupMap;
import com.renrevia.util.MutableInteger;
import com.renrevia.util.Progress;
import com.renrevia.util.RuleSet;
import com.renrevia.util.Setting;
import com.renrevia.util.StringIterator;
import com.renrevia.util.StringSet;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.regex.RegexUtil;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.XMLUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntProcedure;
import gnu.trove.TLongArrayList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A taxonomy is a top-level Facet whose subfacets form a tree addressed by names that
 * Facet.parseName splits into path segments. The container is reused across questions: clear
 * resets per-question state, and getNavigationState and setNavigationState move that state to and
 * from a plain Object array.
 */
public class FacetContainerImpl implements FacetContainer {

    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: FacetContainerImpl.java 61317 2014-05-29 10:52:23Z jdoe@vcs.example $");
    }


    /*
     * This class makes the assumption that the facets in a collection will be segmented
     * So if that assumption does not hold, this class will have to be updated accordingly.
     * The advantage of this class is that we do not need to be loading a giant
     * map and temporary maps. It will probably also be faster than a hashmap
     */

    private static final Pattern FIND_FACET_PATTERN = Pattern.compile("(FACET\\s*[(]\\s*[\"]([^\"]+)[\"]\\s*[)])");

    /**
     * Message keys handed to NavigationException when a wrapped RenreviaException escapes
     * classifyGo, getCandidates or count.
     */
    private static final String FAILED_CLASSIFICATION_ERROR = "FAILED_CLASSIFICATION_ERROR";
    private static final String FAILED_GETCANDIDATES_ERROR = "FAILED_GETCANDIDATES_ERROR";
    private static final String FAILED_COUNT_ERROR = "FAILED_ERROR";
    private static final String FAILED_MERGE_TOP_FACET = "FAILED_MERGE_TOP_FACET";

    /**
     * Keys built by getExpansionVariables have the form EXPANDING_FACET___T.A___T.B: the prefix,
     * then each facet full name after the separator. getExpandingRange splits on the separator and
     * skips element 0.
     */
    private static final String FACET_VARIABLE_PREFIX = "EXPANDING_FACET";
    private static final String FACET_VARIABLE_SEPARATOR = "___";

    /**
     * Every facet ID in this class is an index into the NAVIGATION string table, and the same
     * number is the slot index in Counts.
     */
    private static final StringTable.TableType STS_NAVIGATION = StringTable.TableType.NAVIGATION;

    /**
     * Fetches the string-table service from the current execution context on each call and rewraps
     * its exception as NavigationException.
     */
    private StringTableService getStringTable() throws NavigationException {
        try {
            return ArchExecution.context().stringtable();
        } catch (StringTableException e) {
            throw new NavigationException(e);
        }
    }

    /**
     * The table size sets the initial size of Counts, so a fresh Counts already has a zeroed slot
     * for every facet ID known at that moment.
     */
    int getStringTableSize() throws NavigationException {
        try {
            return getStringTable().size(STS_NAVIGATION);
        } catch (StringTableException e) {
            throw new NavigationException(e);
        }
    }

    /**
     * Dense per-facet counter indexed by string-table ID, built on a Trove int list. _hasCounts
     * tells toGIML whether any counting has happened since the last clear, which decides the
     * initial-browse case.
     */
    private class Counts extends TIntArrayList {
        private static final long serialVersionUID = 8100L;
        boolean _hasCounts = false;
        /**
         * Builds counts from an int array saved by getNavigationState, so its size is that of the
         * saved array.
         */
        Counts(int[] counts) {
            super(counts);
        }
        /**
         * super(size) only reserves capacity. Setting _pos to the array length makes every
         * reserved slot part of the list, and clear then zeroes them all, so any ID below the
         * table size is addressable at once.
         */
        Counts() throws NavigationException {
            super(getStringTableSize());
            _pos = _data.length;
            clear();
        }
        public boolean hasCounts() {
            return _hasCounts;
        }
        public void hasCounts(boolean b) {
            _hasCounts = b;
        }
        public int[] toArray() {
            return toNativeArray();
        }
        /**
         * Replaces the list's emptying clear: it zeroes every slot and keeps the size, so IDs stay
         * addressable, and it resets the has-counts flag.
         */
        public void clear() {
            fill(0);
            _hasCounts = false;
        }

        /**
         * Resolves a full facet name to its string-table ID. An unknown name (ID 0 or below) is
         * added to the table only in CLASSIFICATION execution mode. In any other mode it maps to
         * slot 0, so counts for all unknown names land in that one slot.
         */
        public int getFacetID(String facet) throws NavigationException {
            try {
                int id = getStringTable().indexOf(facet, STS_NAVIGATION);
                if (id <= 0) {
                    // check for CLASSIFICATION mode
                    if ((ArchExecution.context().getExecutionModeName() != null) &&
                            ExecutionMode.decode(ArchExecution.context().getExecutionModeName()).equals(ExecutionMode.CLASSIFICATION)) { 
                        id = getStringTable().put(facet, STS_NAVIGATION);
                    } else {
                        id = 0;
                    }
                }
                // An ID equal to size() grows the list by one zeroed slot. A larger ID grows it
                // with zeroed slots up to and including that ID.
                if (id < size()) {
                    return id;
                } else if (id == size()) {
                    add(0);
                } else if (id > size()) {
                    // Example: with size 10 and ID 12 the loop adds slots 10, 11 and 12 and stops
                    // at size 13.
                    while (size() <= id) {
                        add(0);
                    }
                }
                return id;
            } catch (StringTableException e) {
                throw new NavigationException(e);
            }
        }

        /**
         * Overwrites rather than adds. setQuick does no bounds check, but getFacetID has already
         * grown the list to cover the ID.
         */
        public void set(Facet f, int c) throws NavigationException {
            setQuick(getFacetID(f.getFullName()), c);
        }
        /**
         * Writes straight into the backing array without the list's size or growth checks, so the
         * ID must be below the array's length; count uses this form for IDs read from facet
         * vectors.
         */
        public void add(int facet, int count) {
            _data[facet] += count;
        }
        public void add(String facet, int count) throws NavigationException {
            add(getFacetID(facet), count);
        }
        public void add(Facet facet, int count) throws NavigationException {
            add(facet.getFullName(), count);
        }
        public int get(Facet facet) throws NavigationException {
            return get(facet.getFullName());
        }
        public int get(String facet) throws NavigationException {
            return get(getFacetID(facet));
        }
        /**
         * IDs past the current size read as 0, so lookups for facets never counted need no growth.
         */
        public int get(int facet) {
            if (facet >= size()) {
                return 0;
            }
            return getQuick(facet);
        }
    }



    /**
     * Number of reads in progress (getCandidates and count). It is also the monitor that classify
     * holds while it runs, so startRead and endRead wait during classification.
     */
    private MutableInteger _readLock = new MutableInteger(0);
    private String _name;
    /**
     * Top-level taxonomies keyed by their short name. Insertion order decides output order in
     * toXml and, unless category sorting is on, in toGIML.
     */
    private LinkedHashMap _facets;
    /**
     * ClassifyHook objects read from classifyHook elements; their before and after run around
     * every classification pass. Null when the XML had none.
     */
    private List _classifyHooks;

    /**
     * Taxonomy name to the one facet currently selected in it. Keying by top-level name keeps at
     * most one selection per taxonomy.
     */
    private THashMap /*<String,Facet>*/ _inEffect;

    /**
     * Collection types whose counts were taken with atLeast, so toGIML marks counts of facets of
     * those types as lower bounds.
     */
    private transient THashSet _atLeastCounts;
    /**
     * Filled lazily by assureUniversalTaxonomies with the top-level facets that have universal
     * types; transient, so it is rebuilt after deserialization.
     */
    private transient ArrayList /*<Facet>*/ _universalTaxonomies;

    /**
     * Transient: after deserialization these fields are null, which is why clear recreates them
     * when _counts is null.
     */
    private transient Counts _counts;
    /**
     * Non-top-level facets whose count element was written by the last toGIML call; returned by
     * getDisplayedFacets and emptied by clear and resetFacets.
     */
    private transient List/*<Facet>*/ _facetDisplayed;

    /**
     * Full names of selections removed from sticky taxonomies by inEffect(name, false). count()
     * reapplies them on the next new question and then drops the list.
     */
    private transient List /*<String>*/ _savedStickyFacets;

    /**
     * In browse mode toGIML shows links for zero-count facets and prints only positive counts.
     */
    private boolean _browseMode = false;
    /**
     * Set by clear(true). Together with saved sticky facets it makes hasStickyTaxonomy true, which
     * routes facet tallying through count().
     */
    private boolean _newQuestion = false;

    /**
     * When non-null, toGIML renders every qualifying child instead of capping at getMaxChildren;
     * only whether it is null is checked.
     */
    private Facet _showAll;

    /**
     * Cached forceLoadRef parameter; the Read flag makes shouldLoadRef fetch it once per
     * container.
     */
    private boolean _forceLoadRef = true;
    private boolean _forceLoadRefRead = false;

    /**
     * Stored and returned as given; -1 until setRevisionNum is called.
     */
    private int revisionNum = -1;

    // creates an empty facet container
    public FacetContainerImpl(String name) throws NavigationException {
        _name = name;
        _facets = new LinkedHashMap();
        _inEffect = new THashMap();

        _counts = new Counts();
        _atLeastCounts = new THashSet();
        _temporaryFocusFacets = new THashSet();
        _expandedFacets = new THashMap();
        _restrictedFacets = new THashSet();
        _purposeCount = new TIntIntHashMap();
        _facetDisplayed = new ArrayList();
    }    

    public FacetContainerImpl(String name, String xml) throws NavigationException {
        this(name, new StringReader(xml));
    }

    /**
     * Reads XML whose root children are facet elements, each becoming a top-level Facet, and
     * classifyHook elements, instantiated through Setting; other elements are ignored. A later
     * facet with the same name replaces an earlier one in addFacet. Any failure is printed and
     * rethrown as NavigationException.
     */
    public FacetContainerImpl(String name, Reader xml) throws NavigationException {
        this(name);

        try {
            NodeBuilder nb = new NodeBuilder();
            Node node = (Node) nb.process(xml);

            Iterator i = node.getChildren().iterator();
            while (i.hasNext()) {
                Node n = (Node) i.next();
                if (n.getName().equals("facet")) {
                    Facet f = new Facet(n);
                    addFacet(f);
                } else if (n.getName().equals("classifyHook")) {
                    try {
                        if (_classifyHooks == null) {
                            _classifyHooks = new ArrayList();
                        }
                        _classifyHooks.add((ClassifyHook)Setting.getSettingUserFromXml(n));
                    } catch (Exception e) {
                        throw new NavigationException(e);
                    }
                } 
            }
        } catch (NavigationException ne) {
            ne.printStackTrace();
            throw ne;
        } catch (Exception e) {
            e.printStackTrace();
            throw new NavigationException(e);
        }
    }

    /**
     * Registering a reader needs the _readLock monitor, so a thread calling startRead waits while
     * classify holds it. The counter, not the monitor, is what keeps classify out while reads run.
     */
    private void startRead() {
        synchronized(_readLock) {
            _readLock.increment(1);
        }
    }

    /**
     * Must pair with startRead. getCandidates and count call it in finally, so early returns and
     * exceptions also release the read.
     */
    private void endRead() {
        synchronized(_readLock) {
            _readLock.decrement(1);
        }
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setProgressMonitor(Progress p) {
        _progress = p;
    }

    /**
     * Resets per-question state before a question is answered. Counts, at-least types, temporary
     * focus, purpose totals and displayed facets are reset on every call. Expanded and restricted
     * facets survive unless newQuestion is true, so a refinement keeps the user's expansions.
     * In-effect selections are not touched here.
     */
    public void clear(boolean newQuestion) throws NavigationException {
        _browseMode = false;
        if (_counts == null) {
            _counts = new Counts();
            _counts.clear();
            _atLeastCounts = new THashSet();
            _temporaryFocusFacets = new THashSet();
            _purposeCount = new TIntIntHashMap();
            _facetDisplayed = new ArrayList();
        } else {
            _counts.clear();
            _atLeastCounts.clear();
            _temporaryFocusFacets.clear();
            _purposeCount.clear();
            _facetDisplayed.clear();
        }
        
        // _newQuestion stays true until the next clear(false). With saved sticky facets it makes
        // count(...) skip facet tallying so that count() can do it.
        if (newQuestion) {
            _newQuestion = true;
            _expandedFacets.clear();
            _restrictedFacets.clear();
        } else {
            _newQuestion = false;
        }
    }

    public boolean hasFacet(String name) throws NavigationException { 
       return getFacet(name) != null;
    }

    /**
     * Resolves a dotted facet name by walking subfacets from the top-level facet, calling inEffect
     * on each facet it passes. When a segment is missing and another segment follows, the
     * TaxonomySearcher registered under the missing segment searches for the next segment below
     * the last facet found; with no such searcher the result is null. A missing final segment just
     * yields null. Example: for T.X.Y with T known and X not, the searcher for X is asked for Y
     * under T.
     */
    public Facet getFacet(String name) throws NavigationException {

        Map taxonomySearchers = Execution.context().navigation().getParameters().getTaxonomySearchers();
        String[] path = Facet.parseName(name);

        Facet facet = (Facet)_facets.get(path[0]);
        Facet previousFacet = null;
        for (int i=1; i<path.length; i++) {
            if (facet == null) {
                String pathItem = path[i-1];
                TaxonomySearcher searcher = (TaxonomySearcher) taxonomySearchers.get(pathItem);
                if (searcher == null) {
                    return null;
                }

                if (searcher instanceof ExactMatchTaxonomySearcher) {
                   facet = searcher.search(previousFacet, path[i]);
                } else {
                    // Searchers other than ExactMatchTaxonomySearcher get the segment with every
                    // backslash removed.
                    StringBuffer b = new StringBuffer("");
                    for (int j = 0; j < path[i].length(); j++) {
                        if (path[i].charAt(j) != '\\') {
                            b.append(path[i].charAt(j));
                        }
                    }
                    facet = searcher.search(previousFacet, b.toString()); 
                }

                NavigationLogEvents.logSearchFacet(name, (facet==null)? null : facet.getFullName());
            } else {
                facet.inEffect();

                previousFacet = facet;

                facet = facet.getSubfacet(path[i], false);
            }
        }
        return facet;
    }

    /**
     * Keyed by short name, so adding a taxonomy with an existing name replaces it while keeping
     * the original position in the LinkedHashMap.
     */
    public void addFacet(Facet f) {
        _facets.put(f.getName(), f);
    }

    public void removeFacet(Facet f) {
        _facets.remove(f.getName());
    }

    public Collection getTopLevelFacets() {
        return _facets.values();
    }

    public int size() {
        return _facets.size();
    }

    /**
     * Collects the rules of the selected facets only; temporarily focused and expanded facets add
     * nothing.
     */
    public RuleSet getSelectedRuleIDs() throws NavigationException { 
        RuleSet set = new RuleSet();
        Iterator i = _inEffect.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet) i.next();
            RuleSet rules = facet.getRules();
            if (rules != null) {
                set.addAll(rules);
            }
        }
        return set;
    }

    /**
     * Each top-level facet is rebuilt with new Facet(facet). Hooks, selections and counts are not
     * carried over; the new container starts as a freshly constructed one.
     */
    public FacetContainer copy() throws NavigationException {
        FacetContainer fc = new FacetContainerImpl(_name);
        Iterator i = _facets.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet) i.next();
            fc.addFacet(new Facet(facet));
        }
        return fc;
    }

    /**
     * Shares the same Facet objects with this container, so a change made to a facet through
     * either container is seen by both; only the container state is fresh.
     */
    public FacetContainer shallowCopy() throws NavigationException {
        FacetContainer fc = new FacetContainerImpl(_name);

        Iterator i = _facets.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet) i.next();
            fc.addFacet(facet);
        }
        return fc;
    }

    /**
     * _temporaryFocusFacets holds facets focused by the question's restriction rather than by the
     * user; expandRestrictionToExpression keeps them at the most specific level, and
     * getFocusFacets and toGIML use them. _restrictedFacets holds facets named as RESTRICTED(...);
     * an expansion above one of them is not applied, and toGIML hides links of their ancestors.
     * _purposeCount sums result totals per answer purpose ID across count calls.
     */
    THashSet _temporaryFocusFacets; // facets selected temporarily in this question
    THashMap _expandedFacets; // expanded facet per taxonomy
    THashSet _restrictedFacets;
    TIntIntHashMap _purposeCount;
    Progress _progress;

    /**
     * Returns the field itself, so callers that change the set change the container state.
     */
    public Set getTemporaryFocusFacets() {
        return _temporaryFocusFacets;
    }

    /**
     * Checks whether any top-level facet is range based for the given type.
     *
     * @param type The collection type.
     *
     * @return <CODE>true</CODE> if a facet is range based for the type,
     * <CODE>false</CODE> otherwise.
     */
    public boolean rangeBased(String type) {

        // Whether the type is unstructured comes from the shared static set; each top-level facet
        // then decides from the type and that flag.
        boolean unstructured = getUnStructuredTypes().contains(type);

        Iterator i = _facets.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet) i.next();
            if (facet.rangeBased(type, unstructured)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops all selections and displayed facets without touching counts or focus state. The null
     * checks let it run after deserialization, where transient _facetDisplayed is null.
     */
    public void resetFacets() throws NavigationException {        
        if (_inEffect == null) {
            _inEffect = new THashMap();
        } else {
            _inEffect.clear();
        }
        if (_facetDisplayed == null) {
            _facetDisplayed = new ArrayList();
        } else {
            _facetDisplayed.clear();
        }
    }

    /**
     * Toggles a selection and logs the change. A top-level name turns its taxonomy off; naming the
     * facet already selected turns it off; any other name selects that facet, replacing the
     * taxonomy's previous selection. An unknown name is logged and ignored. The taxonomy's
     * expanded facet is dropped first in every case, so a new selection is not overridden by an
     * old expansion.
     */
    public void toggleFacet(int referenceId, String facetName) throws NavigationException {
        String[] parsedName = Facet.parseName(facetName);
        String topLevelFacet = parsedName[0];
        Facet enabledFacet = (Facet)_inEffect.get(topLevelFacet);
        _expandedFacets.remove(topLevelFacet);
        if (parsedName.length == 1) {
            NavigationLogEvents.logTurningOff(facetName, (enabledFacet != null) ? enabledFacet.getDescription() : "", 
                            referenceId);
            _inEffect.remove(topLevelFacet);
            return;
        } else if (enabledFacet != null && enabledFacet.getFullName().equals(facetName)) {
            _inEffect.remove(topLevelFacet);
            NavigationLogEvents.logTurningOff(facetName, enabledFacet.getDescription(), 
                            referenceId);
        } else {
            Facet facet = getFacet(facetName);

            if (facet == null) {
                NavigationLogEvents.recordUnknownFacetToggle(facetName);
                return;
            }
            _inEffect.put(topLevelFacet, facet);
            facet.inEffect();
            NavigationLogEvents.logTurningOn(facetName, facet.getDescription(), 
                            referenceId);
        }
    }

    /**
     * Selecting needs a subfacet name; a top-level name, or selected false, clears the taxonomy.
     * When the cleared taxonomy is sticky, its current selection is remembered in
     * _savedStickyFacets for count() to restore.
     */
    public void inEffect(String facetName, boolean selected) throws NavigationException {
        String[] parsedName = Facet.parseName(facetName);
        String topLevelFacet = parsedName[0];
        if ( selected && parsedName.length > 1) {
            Facet facet = getFacet(facetName);
            _inEffect.put(topLevelFacet, facet); 
            facet.inEffect();
        } else {

            Facet top = (Facet)_facets.get(topLevelFacet);
            Facet facet = (Facet)_inEffect.get(topLevelFacet);
            if (facet != null && top != null && top.isSticky()) {
                if (_savedStickyFacets == null) {
                    _savedStickyFacets = new ArrayList();
                }
                _savedStickyFacets.add(facet.getFullName());
            }

            _inEffect.remove(topLevelFacet);
        }
    }    

    /**
     * Tests by taxonomy name only, so any selected facet in that taxonomy makes it true.
     */
    public boolean inEffect(String taxonomy) {
        return _inEffect.containsKey(taxonomy);
    }  

    public void browseMode(boolean b) {
        _browseMode = b;
    }

    /**
     * An unknown name leaves _showAll null, which restores the child cap in toGIML.
     */
    public void showAll(String facetName) throws NavigationException {
        _showAll = getFacet(facetName);
    }

    // returns the navigation state of the current question
    public Object getNavigationState() {
        // Facets are stored by full name so the state can be restored with getFacet. Array layout:
        // 0 selected names, 1 temporary focus names as a set, 2 expanded names, 3 the counts
        // array, 4 at-least types, 5 a clone of the purpose totals.
        THashSet tempFacets = new THashSet();
        Iterator i = _temporaryFocusFacets.iterator();
        while (i.hasNext()) {
            tempFacets.add(((Facet)i.next()).getFullName());
        }
        ArrayList inEffect = new ArrayList();
        Iterator inEffectIt = _inEffect.values().iterator();
        while (inEffectIt.hasNext()) {
            Facet facet = (Facet)inEffectIt.next();        
            inEffect.add(facet.getFullName()); 
        }
        ArrayList expandedFacets = new ArrayList();
        Iterator expandedIt = _expandedFacets.values().iterator();
        while (expandedIt.hasNext()) {
            Facet facet = (Facet)expandedIt.next();        
            expandedFacets.add(facet.getFullName()); 
        }
        return new Object[]{inEffect, tempFacets, expandedFacets, _counts.toArray(), new ArrayList(_atLeastCounts), _purposeCount.clone()};
    }

    /**
     * Restores slots 0, 1, 2 and 4 of a getNavigationState array, rebuilding the maps under each
     * facet's top-level name; counts and purpose totals are left alone. A null state only clears
     * the selections.
     */
    public void setNavigationState(Object o) throws NavigationException {
        Object[] data = (Object[])o;

        if (o == null) {
            _inEffect = new THashMap();
        } else {
            _inEffect = new THashMap();            

            ArrayList inEffect = (ArrayList)data[0];
            for (int i = 0; i < inEffect.size(); i++) {
                String facetName = (String)inEffect.get(i);
                Facet facet = getFacet(facetName);
                String topLevelName = facet.getTopLevelName();
                _inEffect.put(topLevelName, facet);
            }

            _expandedFacets = new THashMap();
            ArrayList expandedFacets = (ArrayList)data[2];
            for (int i = 0; i < expandedFacets.size(); i++) {
                String facetName = (String)expandedFacets.get(i);
                Facet facet = getFacet(facetName);
                String topLevelName = facet.getTopLevelName();
                _expandedFacets.put(topLevelName, facet);
            }

            THashSet tempFacets = (THashSet)data[1];
            _temporaryFocusFacets = new THashSet();
            Iterator i = tempFacets.iterator();
            while (i.hasNext()) {
                _temporaryFocusFacets.add(getFacet((String)i.next()));
            }

            _atLeastCounts = new THashSet((List)data[4]);            
        }
    }

    /**
     * Adds slots 3 and 5 on top of setNavigationState. The purpose map is cloned so the saved
     * state and this container do not share it.
     */
    public void setNavigationStateWithCounts(Object o) throws NavigationException {
        setNavigationState(o);
        Object[] data = (Object[])o;

        if (o != null) {
            _counts = new Counts((int[])data[3]);            
            _purposeCount = (TIntIntHashMap)((TIntIntHashMap)data[5]).clone();
        } 
    }

    /**
     * Records the facet as the expanded facet of its taxonomy, replacing any earlier one. Nothing
     * changes when the facet disallows expansion or some temporarily focused facet is its
     * ancestor.
     */
    public void addExpandedFacet(String facetName) throws NavigationException {
        Facet facet = getFacet(facetName);
        if(!facet.allowExpansion()){
            return;
        }
        boolean isDescendant = false;
        Iterator i = _temporaryFocusFacets.iterator();
        while(i.hasNext()){
            Facet f = (Facet) i.next();
            if(f.isAncestor(facet)){
                isDescendant = true;
                break;
            }
        }

        if(!isDescendant){
            String topLevelFacet = facet.getTopLevel().getName();
            _expandedFacets.put(topLevelFacet, facet);
        }
    }

    /**
     * Maps each variable of the expanded restriction that has a Range in vars to a key naming the
     * facets under it. The restriction is expanded with a null type, so no universal or generic
     * replacement takes place. Example: a variable bound to FACET("T.A") OR FACET("T.B") gives
     * EXPANDING_FACET___T.A___T.B. Variables without a range are left out.
     */
    public Map getExpansionVariables(Map vars, String restriction) throws NavigationException {
        Map variables = new HashMap();
        try {
            IMLExpression expr = expandRestrictionToExpression(null, restriction);
            if (expr != null) {
                final StringBuffer sb = new StringBuffer();
                expr.forEach(new IMLExpression.Procedure() {
                    public IMLExpression execute(IMLExpression e) throws MatchException {
                        if (e.hasVariable()) {
                            String v = e.getVariable();
                            Range r = (Range)vars.get(v);
                            if (r == null) {
                                return null;
                            }

                            // sb is reused for every variable, so it is emptied and restarted with
                            // the prefix; because the prefix is already there, each facet entry is
                            // preceded by the separator.
                            sb.delete(0,sb.length());
                            sb.append(FACET_VARIABLE_PREFIX);
                            e.forEach(new IMLExpression.Procedure() {
                                public IMLExpression execute(IMLExpression e) throws MatchException {
                                    if (e instanceof IMLFacet) {
                                        if (sb.length() > 0) {
                                            sb.append(FACET_VARIABLE_SEPARATOR);
                                        }
                                        sb.append(((IMLFacet)e).getEntry());
                                    }
                                    return null;
                                }
                            });

                            variables.put(sb.toString(), r);
                        }
                        return null;
                    }
                });
            }
            return variables;
        } catch (RenreviaException e) {
             throw new NavigationException(e);
        }
    }

    /**
     * Finds the span of the question that produced an expansion below facetName. Among LABEL
     * annotations carrying expansion keys, the one naming the most temporarily focused facets
     * below facetName wins; ties keep the earliest label, and a label naming none of them cannot
     * win. Example: with focus facets T.A.x and T.A.y, EXPANDING_FACET___T.A.x___T.B beats
     * EXPANDING_FACET___T.B, 1 against 0. The range runs from the winner's first to last token;
     * null when nothing matched.
     */
    public Range getExpandingRange(String facetName, Sentence sentence) throws NavigationException {
        List labels = null;
        try {
           labels = sentence.get(sentence.type("LABEL"));
        } catch (SentenceException e) {
            throw new NavigationException(e);
        }

        // collect the temporarily focused facets below the given facet
        HashSet descendents = new HashSet();
        Facet facet = getFacet(facetName);
        Iterator i = _temporaryFocusFacets.iterator();
        while (i.hasNext()) {
            Facet tempFacet = (Facet)i.next();
            if (facet.isAncestor(tempFacet)) {
                descendents.add(tempFacet.getFullName());
            }
        }

        Annotation bestMatch = null;
        int bestOverlap = 0;
        for (int i1=0; i1<labels.size(); i1++) {
            Annotation annotation = (Annotation)labels.get(i1);
            String label = (String)annotation.value;
            if (label.startsWith(FACET_VARIABLE_PREFIX)) {
                String[] facets = label.split(FACET_VARIABLE_SEPARATOR);
                int count = 0;
                // c starts at 1 because element 0 is the prefix.
                for (int c=1; c < facets.length; c++) {
                    if (descendents.contains(facets[c])) {
                        count++;
                    }
                }
                if (count > bestOverlap) {
                    bestOverlap = count;
                    bestMatch = annotation;
                }
            }
        }

        if (bestMatch == null) {
            return null;
        } else {
            return new SimpleRange(bestMatch.tokens[0], bestMatch.tokens[bestMatch.tokens.length-1]);
        }
    }

    /**
     * Returns the facets between f1 and f2 within one taxonomy; a null bound
     * stands for the first or last leaf of the taxonomy.
     */
    public Set getFacetsBetween(Facet f1, Facet f2) throws NavigationException {
        // A null f1 becomes the leftmost leaf of f2's taxonomy by following first subfacets; a
        // null f2 becomes the rightmost leaf by following last subfacets.
        if (f1 == null) {
            f1 = f2.getTopLevel();
            while (f1.getSubfacets() != null) {
                f1 = (Facet)f1.getSubfacets().get(0);
            }
        } else if (f2 == null) {
            f2 = f1.getTopLevel();
            ArrayList subs = f2.getSubfacets();
            while (subs != null) {
                f2 = (Facet)subs.get(subs.size()-1);
                subs = f2.getSubfacets();
            }
        }        

        Set results = new HashSet();
        Facet top = f1.getTopLevel();
        // Bounds from different taxonomies give an empty set.
        if (top != f2.getTopLevel()) {
            return results;
        }
        searchForFacets(top, f1, f2, results, 0);
        return results;
    }

    /**
     * Scan states for searchForFacets: before start, between start and stop, and past stop.
     */
    private static final int BEFORE    = 0;
    private static final int IN_RANGE  = 1;
    private static final int AFTER     = 2;
    // returns AFTER once stop was reached, IN_RANGE while between start and stop
    private int searchForFacets(Facet current, Facet start, Facet stop, 
        Set results, int inRange) {

        // Depth-first walk in subfacet order carrying the scan state. Leaves inside the range are
        // added, and a parent whose every subfacet ended up in results replaces them. start and
        // stop are added as they are, without visiting their subfacets. Example: in T with
        // children A(a1,a2) and B(b1,b2), start a1 and stop b2 yields {T}; start a2 and stop b1
        // yields {a2,b1}.
        if (current == start) {
            results.add(current);
            if (current == stop) {
                return AFTER;
            }
            return IN_RANGE;
        }
        if (current == stop) {
            results.add(current);
            return AFTER; // we are done stop should only appear once
        }

        // The collapse into the parent is tried only when the scan is in range or finished after
        // the children, so a subtree lying wholly before start adds nothing.
        Collection subFacets = current.getSubfacets();
        if (subFacets != null) {
            int localInRange = inRange;
            Iterator i = subFacets.iterator();
            while (i.hasNext()) {
                Facet sub = (Facet)i.next();
                localInRange = searchForFacets(sub, start, stop, results, localInRange);
                if (localInRange == AFTER) {
                    break;
                }
            }
            if (localInRange == IN_RANGE || localInRange == AFTER) {
                // make sure we contain all facets
                if (results.containsAll(subFacets)) {
                    results.add(current);
                    results.removeAll(subFacets);
                }
            }
            return localInRange;
        } else {
            // only add to results is are in the start->stop range
            if (inRange == IN_RANGE) {
                results.add(current);
            }
            return inRange;
        }
    }

        
    /**
     * Spins with Thread.yield until no reads are registered, then runs classifyGo while still
     * holding the _readLock monitor, so no read can start until classification ends. Each
     * startRead must therefore be matched by endRead, or this loop does not finish.
     */
    public void classify(String collection, DynamicReverseIndex index) throws NavigationException {
        // make sure it only runs when not doing any reading
        boolean succeeded = false;
        while (!succeeded) {
            synchronized (_readLock) {
                if (_readLock.value() == 0) {
                    classifyGo(collection, index);
                    succeeded = true;
                }
            }
            if (!succeeded) {
                Thread.yield();
            }
        }
    }

    /**
     * Reclassifies one collection: clears the query cache, runs each hook's before, lets each
     * top-level facet classify the index while progress tracks it, clears the cache again, then
     * runs each hook's after. For a structured collection it then creates the collection ID file
     * using the content store's ID. The cache is cleared on both sides, so entries cached before
     * or during classification are discarded. Any RenreviaException surfaces as
     * FAILED_CLASSIFICATION_ERROR.
     */
    public void classifyGo(String collection, DynamicReverseIndex index) throws NavigationException {

        try {

            Execution.context().getUDS().getQueryCache().clear();

            if (_classifyHooks != null) {
                Iterator i = _classifyHooks.iterator();
                while (i.hasNext()) {
                    ClassifyHook hook = (ClassifyHook) i.next();
                    hook.before(collection, this);
                }
            }

            if (_progress != null) {
                _progress.push("Taxonomies", _facets.values().size()+1);
            }

            Collection values = _facets.values();
            Iterator i = values.iterator();
            while (i.hasNext()) {
                Facet f = (Facet)i.next();
                if (_progress != null) {
                    _progress.setTask(f.getDescription());
                    _progress.push("Facets", f.countFacets());
                }

                f.classify(index, _progress, collection);

                if (_progress != null) {
                    _progress.setTask("Done");
                    _progress.pop();
                }

            }
            if (_progress != null) {
                _progress.setTask("Saving");
            }

            Execution.context().getUDS().getQueryCache().clear();

            if (_progress != null) {
                _progress.setTask("Done");
            }
            if (_classifyHooks != null) {
                Iterator i1 = _classifyHooks.iterator();
                while (i1.hasNext()) {
                    ClassifyHook hook = (ClassifyHook) i1.next();
                    hook.after(collection, this);
                }
            }

            THashSet structuredCollections = new THashSet(Execution.context().structuredData().getStructuredCollections());
            if (structuredCollections.contains(collection)) {
                ContentStore cs = Execution.context().content();
                int id = cs.getCollection(collection).getId();
                index.createCollectionIdFile(id);
            }
        } catch (RenreviaException e) {
            throw new NavigationException(FAILED_CLASSIFICATION_ERROR, e);
        }
    }

    /**
     * Returns top-level facets whose full name starts with CMS-CATEGORY, which includes
     * CMS-CATEGORY_REF, and that have at least one InfoManagerClassifier; facets without
     * classifiers are skipped.
     */
    public List getCategoryFacets(){

        ArrayList imFacets = new ArrayList();
        Collection values = _facets.values();
        Iterator i = values.iterator();
        while (i.hasNext()) {
            Facet f = (Facet)i.next();
            if(f.getFullName().startsWith("CMS-CATEGORY")){
                boolean imFacet = false;
                List classifiers = f.getClassifiers();
                if(classifiers != null) {
                    for(int c = 0; c<classifiers.size(); c++){
                        imFacet|=classifiers.get(c) instanceof InfoManagerClassifier;
                    }
                    if(imFacet){
                        imFacets.add(f);
                    } 
                }
            }
        }
        return imFacets;
    }
    
    /**
     * Removes those taxonomies from this container; they come back only through addFacet or merge.
     */
    public void skipIMFacets(){

        List imFacets = getCategoryFacets();
        Iterator i = imFacets.iterator();
        while (i.hasNext()) {
            removeFacet((Facet)i.next());
        }
    
    }

    public MatchLite getCandidates(String type) throws NavigationException {
        return getCandidates(type, null);
    }

    /**
     * When the navigation service says explicit restriction is ignored for this purpose,
     * selections in _inEffect play no part: only additionalRestriction is expanded, with
     * ignoreExplicitSelection true so no expanded facet overrides it, and evaluated. A restriction
     * that expands to nothing gives null, and no restriction at all gives EMPTY_MANDATORY. Other
     * purposes use the two-argument form.
     */
    public MatchLite getCandidates(String type, String additionalRestriction, int purpose) throws NavigationException {
        if (Execution.context().navigation().ignoreExplicitRestriction(purpose)) {
            if (additionalRestriction != null) {
                try {

                    NavigationLogEvents.logGotFacetRestr(additionalRestriction);
                    additionalRestriction = expandRestriction(type, additionalRestriction, true);

                    if (additionalRestriction == null) {
                        return null;
                    }
                    additionalRestriction = expandGenericFacets(additionalRestriction);
                    NavigationLogEvents.logFacetRestrExpanded(additionalRestriction);

                    Language language = Execution.context().language();

                    IndexService is = Execution.context().index();
                    IndexQueryResult result = is.evaluateUnscored(additionalRestriction,type,language);
            
                    NavigationLogEvents.logCandidateQuery(additionalRestriction,result.getData().getDocumentCount());

                    return result.getData();
                } catch (RenreviaException e) {
                    throw new NavigationException(e);
                }
            }
            return ComputedMatchLite.EMPTY_MANDATORY;    
        }

        return getCandidates(type,additionalRestriction);
    }

    /**
     * Rewrites each FACET("name") in an expression so a facet also matches the _GENERIC child of
     * each ancestor. Example: FACET("A.B.C") becomes ( FACET( "A._GENERIC" ) OR FACET(
     * "A.B._GENERIC" ) OR FACET( "A.B.C" ) ), while a top-level FACET("A") is only respaced. Text
     * outside FACET calls is copied unchanged.
     */
    public static String expandGenericFacets(String expression) {
        StringBuffer sb = new StringBuffer();
        Matcher m = FIND_FACET_PATTERN.matcher(expression);
        while (m.find()) {
            String facetName = m.group(2);
            String[] elements = Facet.parseName(facetName);
            StringBuffer replacement = new StringBuffer();
            if (elements.length > 1) { // is not a top level facet
                replacement.append("( ");
                StringBuffer prefix = new StringBuffer();
                for (int k=0; k < elements.length - 1; k++) {
                    prefix.append(elements[k]);
                    replacement.append("FACET( \"").append(prefix.toString()).append(".")
                            .append("_GENERIC").append("\" ) OR ");
                    prefix.append(".");
                }
                replacement.append("FACET( \"").append(facetName).append("\" ) )");
            } else {
                replacement.append("FACET( \"").append(facetName).append("\" )");
            }
            // appendReplacement gives '$' and backslash in its argument special meaning, so the
            // replacement text goes through RegexUtil.escapeRegex first.
            m.appendReplacement(sb,RegexUtil.escapeRegex(replacement.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Names of unstructured collections, shared by all containers; filled from
     * UnstructuredClassifierAdapter and only ever added to.
     */
    private static Set UNSTRUCTURED_TYPES;
    /**
     * NO_RESULTS_IML replaces facet terms that cannot match. Its string form is compared with
     * expanded restrictions in getCandidates to return an empty result without querying.
     */
    private static IMLExpression NO_RESULTS_IML;
    public static String NO_RESULTS_IML_STR;

    static {
        // Failures are only printed, leaving these fields null or partly filled; the class still
        // loads.
        try {
            refreshUnStructuredTypes();
            NO_RESULTS_IML = IMLExpression.fromString("END BEGIN");
            NO_RESULTS_IML_STR = NO_RESULTS_IML.toString();
        } catch (RenreviaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every currently searchable collection to the shared set. Names are never removed, so
     * once listed a collection stays unstructured; on error the set keeps what it had.
     */
    private static synchronized void refreshUnStructuredTypes() {
        if (UNSTRUCTURED_TYPES == null) {
            UNSTRUCTURED_TYPES = new THashSet();
        }

        try {

            StringSet ss = UnstructuredClassifierAdapter.getSearchableCollections();
            StringIterator i = ss.iterator();
            while (i.hasNext()) {
                String collectionName = i.next();
                if (!UNSTRUCTURED_TYPES.contains(collectionName)) {
                    UNSTRUCTURED_TYPES.add(collectionName);
                }
            }
        } catch (RenreviaException e) {
            e.printStackTrace();
        }
    }


    private static synchronized Set getUnStructuredTypes() {
        return UNSTRUCTURED_TYPES;
    }

    /**
     * Computes, as a read, the documents of one collection type matching the current selections
     * plus an optional restriction. Returns null when nothing restricts the type (no search-within
     * document, no selection, no restriction), EMPTY_MANDATORY when the restriction cannot match
     * or nothing survives, and otherwise the overlap of all partial matches.
     */
    public MatchLite getCandidates(String type, String additionalRestriction) throws NavigationException {
        try {
            startRead();

            // limit facets when using searchwithin
            int searchWithinDoc = Execution.context().getRequestContext().getSearchWithinDocument();
            ComputedMatchLite searchWithinMatch = null;
            // -1 means no search-within document. A document from another collection, or one whose
            // length comes back as Integer.MAX_VALUE, empties the result; otherwise the whole
            // document, 0 to its length, becomes one more match to overlap.
            if (searchWithinDoc != -1) {
                if (searchWithinDoc == -2) {
                    // invalid document found must be EMPTY result
                    NavigationLogEvents.recordBogusSearchWithinNan();
                    return ComputedMatchLite.EMPTY_MANDATORY;    
                }
                UnstructuredDataService uds = Execution.context().getUDS();
                int colID = ContentStoreHelper.getUniqueIdCollection(searchWithinDoc);
                String collection = uds.getCollectionName(colID);
                if (collection == null || !collection.equals(type)) {
                    // for now, we reject it if it doesn't match the type
                    // this only acts on restrictions, not on the actual results
                    NavigationLogEvents.recordSearchWithinReject(searchWithinDoc, collection);
                    return ComputedMatchLite.EMPTY_MANDATORY;    
                }
                NavigationLogEvents.recordSearchWithin(searchWithinDoc);
                searchWithinMatch = new ComputedMatchLite();
                ComputedRangesLite ranges = new ComputedRangesLite();
                int docLength = uds.getDocumentLength(searchWithinDoc);
                if (docLength == Integer.MAX_VALUE) {
                    NavigationLogEvents.recordBogusSearchWithin(searchWithinDoc);
                    return ComputedMatchLite.EMPTY_MANDATORY;
                }
                ranges.append(0,docLength);
                searchWithinMatch.addDocument(searchWithinDoc, ranges);
            }

            NavigationLogEvents.logGettingCandidates(type);

            // Expansion also updates _temporaryFocusFacets and _restrictedFacets, and gives null
            // when every term was skipped; null then counts as no restriction.
            if (additionalRestriction != null && !additionalRestriction.equals("")) {

                NavigationLogEvents.logGotFacetRestr(additionalRestriction);
                additionalRestriction = expandRestriction(type, additionalRestriction);
                NavigationLogEvents.logFacetRestrExpanded(additionalRestriction);
            }

            boolean noAdditionalRestriction = additionalRestriction == null || additionalRestriction.equals("");

            // A restriction that expanded to the no-results expression alone needs no query.
            if (!noAdditionalRestriction && additionalRestriction.equals(NO_RESULTS_IML_STR)) {
                return ComputedMatchLite.EMPTY_MANDATORY;    
            }

            if (_inEffect.size() == 0 && noAdditionalRestriction) {
                return searchWithinMatch;
            } 


            ArrayList adHoc = new ArrayList();
            ArrayList notAdHoc = new ArrayList();

            // Facets universal to the type are left out of the query. Ad hoc facets are classified
            // live further down; the rest go into one index query.
            Iterator i = _inEffect.values().iterator();
            while (i.hasNext()) {

                Facet facet = (Facet)i.next();

                // if facet has universal question set connected to it, skip it.
                Set universalTypes = facet.getUniversalTypes();
                if (type != null && universalTypes.size() > 0) {
                    if (universalTypes.contains(type)) {
                        // this facet is attached to a universal question set...  No need to include it in the query, we can 
                        // guarantee its existence in the question_set.
                        continue;
                    }
                }

                if (facet.isAdHoc(type)) {
                    adHoc.add(facet);
                } else { 
                    notAdHoc.add(facet);
                }
            }

            if (adHoc.size() == 0 && notAdHoc.size() == 0 && noAdditionalRestriction) {
                return searchWithinMatch;
            } 

            StringBuffer query = new StringBuffer();

            // Joins the stored facets with OVERLAP, e.g. FACET("T.A") OVERLAP FACET("U.B");
            // expandGenericFacets then widens each term to the _GENERIC children of its ancestors.
            for (int notAdHocIndex = 0; notAdHocIndex < notAdHoc.size(); notAdHocIndex++) {

                Facet facet = (Facet)notAdHoc.get(notAdHocIndex);
                String facetName = facet.getFullName();
                query.append("FACET(\"" ).append(facetName).append("\")");
                if( notAdHocIndex < notAdHoc.size()-1 ){
                    query.append(" OVERLAP ");
                }
            }

            Language language = Execution.context().language();

                ArrayList args = new ArrayList(1 + adHoc.size());

                IndexService is = Execution.context().index();

                // Collection ID 0 means the type has no data; then neither index query runs, and
                // only ad hoc and search-within matches are overlapped.
                boolean collectionExists = Execution.context().getUDS().getCollectionId(type) != 0;
                if (!collectionExists) {
                    NavigationLogEvents.logNoCollection(type);
                }

                String queryString = expandGenericFacets(query.toString());

                if (notAdHoc.size() > 0 && collectionExists) {
                    IndexQueryResult result = is.evaluateUnscored(queryString,type,language);
                    args.add(result.getData());
                    NavigationLogEvents.logCandidateQuery(queryString,result.getData().getDocumentCount());
                }

                if (additionalRestriction != null && collectionExists) {
                    String additionalRestrictionString = expandGenericFacets(additionalRestriction.toString());
                    IndexQueryResult result = is.evaluateUnscored(additionalRestrictionString,type,language);
                    args.add(result.getData());
                    NavigationLogEvents.logCandidateQuery(additionalRestrictionString,result.getData().getDocumentCount());
                }

                // Each ad hoc facet is classified live for the type, and its match lists join the
                // overlap.
                for (int adHocIndex = 0; adHocIndex < adHoc.size(); adHocIndex++) {
                    Facet facet = (Facet)adHoc.get(adHocIndex);
                    Map matchMap = facet.classify(true, type);
                    List matches = (List) matchMap.get(type);
                    if (matches != null) {
                        args.addAll(matches);
                    }
                }

                if (searchWithinMatch != null) {
                    args.add(searchWithinMatch);
                }

                // A result with no documents is reported as EMPTY_MANDATORY, as distinct from the
                // null returned when nothing restricts the type.
                MatchLite m = MatchLite.overlap(args);
                if (m != null && m.getDocumentCount() == 0) {
                    m = null;
                }      

                if (m == null) {
                    NavigationLogEvents.logDoneGettingCandidates(0);
                    return ComputedMatchLite.EMPTY_MANDATORY;    
                } else {
                    NavigationLogEvents.logDoneGettingCandidates(m.getDocumentCount());
                    return m;
                }

        } catch (RenreviaException e) {
            throw new NavigationException(FAILED_GETCANDIDATES_ERROR, e);
        } finally {
            endRead();
        }
    }

    /**
     * Expands with explicit selections honored and returns the expression text, or null when
     * nothing remains.
     */
    public String expandRestriction(String type, String restriction) throws RenreviaException {
        return expandRestriction(type, restriction, false);
    }

    private String expandRestriction(String type, String restriction, boolean ignoreExplicitSelection) throws RenreviaException {
        IMLExpression expr = expandRestrictionToExpression(type, restriction, ignoreExplicitSelection);
        if (expr == null) {
            return null;
        }
        return expr.toString();
    }

    private IMLExpression expandRestrictionToExpression(String type, String restriction) throws RenreviaException {
        return expandRestrictionToExpression(type, restriction, false);
    }

    /**
     * Parses a restriction and rewrites each word-form term as a facet, updating container state
     * as it goes. With a type, a facet universal to that type drops every term of its taxonomy and
     * becomes temporarily focused. Unknown facets and facets without data in the collection are
     * replaced by a broader facet with data, skipped, or turned into the no-results expression,
     * per taxonomy settings. Expanded facets can replace terms, and BEFORE ranges become OR lists
     * of facets. A result skipped as a whole comes back null.
     */
    private IMLExpression expandRestrictionToExpression(final String type, String restriction, final boolean ignoreExplicitSelection) throws RenreviaException {
        if (restriction == null) {
            return null;
        }
        IMLExpression expr = IMLExpression.fromString(restriction, null, false);

        final THashSet facetsToRemove =  new THashSet();

        if (type != null) {
            GroupMap restrictions = NavigationUtil.getRestrictions(expr);
            if (restrictions != null) {
                Iterator i = restrictions.keySet().iterator();
                while (i.hasNext()) {
                    String taxonomy = (String)i.next();

                    Collection c = (Collection)restrictions.get(taxonomy);

                    // RESTRICTED keys lose the prefix and one more character. Facet names lose the
                    // prefix, the opening parenthesis and the closing one: RESTRICTED(T.A) becomes
                    // T.A.
                    if (taxonomy.startsWith("RESTRICTED")) {
                        taxonomy = taxonomy.substring("RESTRICTED".length()+1, taxonomy.length());
                    }

                    Iterator j = c.iterator();
                    while (j.hasNext()) {                    
                        String facetName = (String)j.next();

                        if (facetName.startsWith("RESTRICTED") && facetName.endsWith(")")) {
                            facetName = facetName.substring("RESTRICTED".length()+1, facetName.length()-1);
                        }

                        Facet facet = getFacet(facetName);
                        if (facet != null) {
                            Set types = facet.getUniversalTypes();
                            if (types != null && types.size() > 0) {
                                if (types.contains(type)) {
                                    // this facet is attached to a universal question set...  It needs to be the only one in the question_set
                                    // for this taxonomy.
                                    _temporaryFocusFacets.add(facet);
                                    facetsToRemove.add(taxonomy);
                                }
                            }
                        }
                    }

                }

            }
        }

        expr = expr.map(new IMLExpression.Procedure() {
            public IMLExpression execute(IMLExpression e) throws MatchException {
                // Every word form is treated as a facet name; a RESTRICTED(...) wrapper marks it
                // restricted and is unwrapped the same way.
                if (e instanceof IMLWordForm) {
                    String facetName = ((IMLWordForm)e).getToken();
                    boolean restricted = false;

                    if (facetName.startsWith("RESTRICTED") && facetName.endsWith(")")) {
                        restricted = true;
                        facetName = facetName.substring("RESTRICTED".length()+1, facetName.length()-1);
                    }

                    Facet facet = null;
                    try {
                        facet = getFacet(facetName);
                    } catch (NavigationException exception) {
                        throw new MatchException(exception);
                    }

                    // Unknown facet: without its taxonomy the term is skipped. For a taxonomy that
                    // includes generic facets, with a type whose collection is known, a broader
                    // facet with data is searched for; otherwise ignoreUnknownFacets decides
                    // between skipping the term and making it match nothing.
                    if (facet == null) {
                        NavigationLogEvents.recordUnknownFacetRules(facetName);
                        try {
                            String[] paths = Facet.parseName(facetName);
                            String taxonomy = paths[0];
                            Facet rootFacet = getFacet(taxonomy);
                            
                            if (rootFacet == null) {
                                return IMLMapSkip.SKIP;
                            }
                            if (type != null && rootFacet.includeGeneric()) {
                                UnstructuredDataService uds = Execution.context().getUDS();
                                int collectionId = uds.getCollectionId(type);
                                if (collectionId <= 0) {
                                    if (rootFacet.ignoreUnknownFacets()) {
                                        return IMLMapSkip.SKIP;
                                    } else {
                                        return NO_RESULTS_IML;
                                    }
                                }
                                // see if we can find a more specific facet we can replace it with...
                                StringTableService sts = getStringTable();
                                Facet rc = null;
                                // look for the lowest level facet that has this type in LEAF_IN_COLLECTION
                                Facet f = null;
                                Log log = Execution.context().log();
                                // The depth setting is at least 1, so minParentDepth is at least
                                // 1. The first loop fixes the path down minParentDepth-1 levels
                                // below the root; the second searches deeper ancestors down to the
                                // parent of the last segment. Example: for T.A.B.C with the
                                // default, f stays at T and the search checks T.A, then T.A.B;
                                // with setting 3 it starts at T.A and checks T.A.B.
                                int minParentDepth = Math.max(getGenericMinimalParentDepth(rootFacet) - 1, 1); // adjust to 1 ... N-1, level 0 is the root
                                
                                log.event(4,"DEBUG_MSG","minParentDepth = " + minParentDepth + " for " + rootFacet.getFullName());
                                if (minParentDepth > 0) {
                                    f = rootFacet;
                                    for (int i=1; i<minParentDepth; i++) {
                                        f = f.getSubfacet(paths[i], false);
                                        // the facet doesn't exists
                                        if (f == null) {
                                            break;
                                        }
                                    }
                                }
                                if (f != null) {
                                    log.event(4,"DEBUG_MSG","advanced f to " + f.getFullName());
                                    for (int i=minParentDepth; i<paths.length-1; i++) {
                                        f = f.getSubfacet(paths[i], false);
                                        if (f == null) {
                                            // the facet doesn't exists
                                            break;
                                        }
                                        log.event(4,"DEBUG_MSG","checking for data " + f.getFullName());
                                        // A facet whose LEAF_IN_COLLECTION holds this collection
                                        // ID wins and stops the search. Otherwise its _GENERIC
                                        // child is remembered when it has a navigation entry, and
                                        // the search goes deeper, so the deepest such child is
                                        // kept unless a leaf match comes later.
                                        TIntHashSet lic = (TIntHashSet)f.getSetting("LEAF_IN_COLLECTION");
                                        if (lic.contains(collectionId)) {
                                            Execution.context().log().event(4, "DEBUG_MSG",
                                                    "detected leaf " + f.getFullName() + " in collection "
                                                    + type + " (" + collectionId + ")");
                                            rc = f;
                                            break;
                                        } else {
                                            // look for generic... 
                                            Facet tmp = f.getSubfacet("_GENERIC", false);
                                            if (tmp != null) {
                                                log.event(4, "DEBUG_MSG", "checking for data " + tmp.getFullName());
                                                // we have a possible match
                                                try {
                                                    int id = sts.indexOf(tmp.getFullName(), STS_NAVIGATION);
                                                    if (id > 0 && uds.existsNavigationEntry(id, collectionId)) {
                                                        Execution.context().log().event(4, "DEBUG_MSG",
                                                                "detected content for facet " + tmp.getFullName());
                                                        rc = tmp;
                                                    }
                                                } catch (StringTableException ex) {
                                                    throw new NavigationException(ex);
                                                }
                                            }

                                        }
                                    }
                                }
                                if (rc != null) {
                                    NavigationLogEvents.logReplaceUnknownFacet(type, facetName, rc.getFullName());
                                    return new IMLFacet(rc.getFullName());
                                }
                                if (rootFacet.ignoreUnknownFacets()) {
                                    NavigationLogEvents.logReplaceUnknownFacet(type, facetName, "<SKIP>");
                                    return IMLMapSkip.SKIP;
                                }
                                NavigationLogEvents.logReplaceUnknownFacet(type, facetName, "<NO RESULTS>");
                                return NO_RESULTS_IML;
                            } else {
                                if (rootFacet.ignoreUnknownFacets()) {
                                    return IMLMapSkip.SKIP;
                                } else {
                                    return NO_RESULTS_IML;
                                }
                            }
                        } catch (RenreviaException ex) {
                            throw new MatchException(ex);
                        }
                    } else if (restricted) {
                        // Restricted facets are remembered for the expansion check below and for
                        // link hiding in toGIML.
                        _restrictedFacets.add(facet);
                    }
                    Facet rootFacet = facet.getTopLevel();
                    String taxonomy = rootFacet.getName();
                    // Taxonomies marked in the universal-type step keep only the universal facet,
                    // which is already focused, so their terms drop out.
                    if (facetsToRemove != null && facetsToRemove.contains(taxonomy)) {
                        return IMLMapSkip.SKIP;
                    }
                    // A known facet with no navigation entry in the collection is swapped for a
                    // broader facet that has data, searching upward through its parents.
                    if (type != null && facet.includeGeneric()) {
                        // see if we can find a more specific facet we can replace it with...
                        try {
                            UnstructuredDataService uds = Execution.context().getUDS();
                            int collectionId = uds.getCollectionId(type);
                            StringTableService sts = getStringTable();
                            int id = sts.indexOf(facet.getFullName(), STS_NAVIGATION);
                            if (id <= 0 || collectionId <= 0 || !uds.existsNavigationEntry(id, collectionId)) {
                                // facet doesn't exists, try to find a replacement
                                if (collectionId <= 0) {
                                    // we can't find a replacement without a collection
                                    if (rootFacet.ignoreUnknownFacets()) {
                                        return IMLMapSkip.SKIP;
                                    } else {
                                        return NO_RESULTS_IML;
                                    }
                                }

                                Log log = Execution.context().log();

                                String[] paths = Facet.parseName(facetName);
                                Facet rc = null;
                                Facet f = facet;
                                // remainingParentCount is how many ancestors may be checked.
                                // Example: for T.A.B.C with the default depth 1 it is 3, so T.A.B,
                                // T.A and T are tried; with depth 2 it is 2, so T is not tried. A
                                // parent with a leaf in the collection replaces the facet;
                                // otherwise the parent's _GENERIC child replaces it when that
                                // child has a navigation entry.
                                int remainingParentCount = paths.length - getGenericMinimalParentDepth(rootFacet);
                                log.event(4, "DEBUG_MSG",
                                        "remainingParentCount = " + remainingParentCount + " for " + facet.getName());
                                // look for the lowest level parent that has data in this collection
                                while ((f = f.getParent()) != null && remainingParentCount > 0) {
                                    log.event(4, "DEBUG_MSG", "checking for data parent " + f.getFullName() + " remainingParentCount " + remainingParentCount);
                                    TIntHashSet lic = (TIntHashSet)f.getSetting("LEAF_IN_COLLECTION");
                                    if (!lic.contains(collectionId)) {
                                        rc = f.getSubfacet("_GENERIC", false);

                                        if (rc == null) {
                                            remainingParentCount--;
                                            continue;
                                        }

                                        log.event(4, "DEBUG_MSG", "checking for data " + rc.getFullName() + " remainingParentCount " + remainingParentCount);
                                        try {
                                            id = sts.indexOf(rc.getFullName(), STS_NAVIGATION);
                                            if (id <= 0 || !uds.existsNavigationEntry(id, collectionId)) {
                                                remainingParentCount--;
                                                continue;
                                            }

                                            Execution.context().log().event(4, "DEBUG_MSG",
                                                "detected content for facet " + rc.getFullName());
                                        } catch (StringTableException ex) {
                                            throw new NavigationException(ex);
                                        }
                                     } else {
                                         // this facet has already data so we replace the original with it
                                          Execution.context().log().event(4, "DEBUG_MSG",
                                            "detected leaf " + f.getFullName() + " in collection "
                                            + type + " (" + collectionId + ")");
                                          rc = f;
                                   }
                                    // a replacement was found
                                    break;
                                }
                                log.event(4, "DEBUG_MSG", "facet " + facet.getFullName() + " remainingParentCount " + remainingParentCount + " rc " + ((rc != null)?rc.getFullName():"null"));
                                // rc can still hold a _GENERIC child that was checked and
                                // rejected, so running out of parents must also count as no
                                // replacement.
                                if (rc == null || remainingParentCount <= 0) {
                                    if (rootFacet.ignoreUnknownFacets()) {
                                        NavigationLogEvents.logReplaceNoDataFacet(type, facetName, "<SKIP>");
                                        return IMLMapSkip.SKIP;
                                    } else {
                                        NavigationLogEvents.logReplaceNoDataFacet(type, facetName, "<NO RESULTS>");
                                        return NO_RESULTS_IML;
                                    }
                                } else {
                                    NavigationLogEvents.logReplaceNoDataFacet(type, facetName, rc.getFullName());
                                    facet = rc;
                                }
                            }
                        } catch (RenreviaException ex) {
                            throw new MatchException(ex);
                        }
                    }

                    // An explicitly expanded facet above the restriction facet replaces it,
                    // unless a restricted facet lies below the expanded one.
                    boolean restrictionOverriddenByExplicitSelection = !ignoreExplicitSelection && !taxonomy.equals("LANGUAGES") && _expandedFacets.containsKey(taxonomy) && ((Facet)_expandedFacets.get(taxonomy)).isAncestor(facet);


                    // Example: with T.A expanded and the term T.A.x, the term becomes
                    // FACET("T.A"). The LANGUAGES taxonomy is exempt, ignoreExplicitSelection
                    // turns the check off, and without a type the term keeps its own facet.
                    if (restrictionOverriddenByExplicitSelection) {
                        restrictionOverriddenByExplicitSelection &= !isAncestorOf((Facet)_expandedFacets.get(taxonomy), _restrictedFacets);
                    }


                    if (type != null && restrictionOverriddenByExplicitSelection) {
                        return new IMLFacet(((Facet)_expandedFacets.get(taxonomy)).getFullName());
                    } else { 
                        // Keeps temporary focus at the most specific level: when no focused facet
                        // lies below this one, this facet and each of its ancestors leave the set
                        // and, with a type, this facet is added. Example: focus {T.A} and term
                        // T.A.x leave {T.A.x}; focus {T.A.x} and term T.A leave it unchanged.
                        // Without a type the removal still happens.
                        if (!ignoreExplicitSelection && !isAncestorOf(facet, _temporaryFocusFacets)) {
                            removeAncestors(facet, _temporaryFocusFacets);
                            if (type != null) {
                                _temporaryFocusFacets.add(facet);
                            }
                        }
                    }

                    // The rewritten term keeps the original's variable, so getExpansionVariables
                    // still finds it.
                    IMLExpression newE = new IMLFacet(facet.getFullName());
                    if (e.hasVariable()) {
                        newE.setVar(e.getVariable());
                    }
                    return newE;
                } else if (e.equals(NO_RESULTS_IML)) {
                    // everything must become no results...
                    return e;
                } else if (e instanceof IMLBefore) {
                    // FACET, wildcard, FACET becomes the OR of getFacetsBetween for the two
                    // facets; FACET then wildcard runs to the taxonomy's last leaf, and wildcard
                    // then FACET from its first. Other shapes are skipped, and the children must
                    // already be IMLFacet nodes. The end facets leave temporary focus and, with a
                    // type, each facet of the range joins it.
                    IMLBefore before = (IMLBefore)e;
                    Set set = null;
                    try {
                        if (before.size() == 3) {
                            // the middle element is a wildcard... we drop it...
                            if (!(before.getSubExpression(0) instanceof IMLFacet) ||
                                    !(before.getSubExpression(2) instanceof IMLFacet) ||
                                    !(before.getSubExpression(1) instanceof IMLWildCard)) {
                                return IMLMapSkip.SKIP;
                            }
                            Facet start = getFacet(((IMLFacet)before.getSubExpression(0)).getEntry());
                            Facet stop = getFacet(((IMLFacet)before.getSubExpression(2)).getEntry());
                            set = getFacetsBetween(start, stop);
                            _temporaryFocusFacets.remove(start);
                            _temporaryFocusFacets.remove(stop);
                        } else if (before.size() == 2) {
                            IMLExpression first = before.getSubExpression(0);
                            IMLExpression second = before.getSubExpression(1);
                            if (first instanceof IMLFacet && second instanceof IMLWildCard) {
                                Facet facet = getFacet(((IMLFacet)first).getEntry());
                                _temporaryFocusFacets.remove(facet);
                                set = getFacetsBetween(facet, null);
                                // a -> all
                            } else if (second instanceof IMLFacet && first instanceof IMLWildCard) {
                                Facet facet = getFacet(((IMLFacet)second).getEntry());
                                _temporaryFocusFacets.remove(facet);
                                set = getFacetsBetween(null, facet);
                                // all -> a
                            } else {
                                return IMLMapSkip.SKIP;
                            }
                        } else {
                            return IMLMapSkip.SKIP;
                        }
                    } catch (NavigationException exception) {
                        throw new MatchException(exception);
                    }

                    // Reuses the list: each Facet is replaced in place by its IMLFacet so the list
                    // can build the IMLOr.
                    ArrayList facets = new ArrayList(set);
                    for (int i=0; i<facets.size(); i++) {
                        Facet f = (Facet)facets.get(i);
                        if (type != null) {                            
                            _temporaryFocusFacets.add(f);
                        }
                        facets.set(i, new IMLFacet(f.getFullName()));
                    }
                    IMLExpression newE = new IMLOr(facets);
                    if (e.hasVariable()) {
                        newE.setVar(e.getVariable());
                    }
                    return newE;
                } else {
                    return e;
                }
            }
        });

        // A top-level SKIP means nothing of the restriction is left.
        if (expr instanceof IMLMapSkip) {
            expr = null;
        }
        
        return expr;
    }

    /**
     * Removes the facet itself and each ancestor up to the root from the collection.
     */
    private void removeAncestors(Facet facet, Collection facets) {
        while (facet != null) {
            facets.remove(facet);
            facet = facet.getParent();
        }
    }

    /**
     * True when facet is an ancestor, per Facet.isAncestor, of any member; false for an empty
     * collection.
     */
    public static boolean isAncestorOf(Facet facet, Collection facets) {
        Iterator i = facets.iterator();
        while (i.hasNext()) {
            Facet f = (Facet)i.next();            
            if (facet.isAncestor(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the facet itself before walking up its parents, so a facet counts as a
     * descendant of a collection that contains it.
     */
    public static boolean isDecendantOf(Facet facet, Collection facets) {
        while (facet != null) {
            if (facets.contains(facet)) {
                return true;
            }
            facet = facet.getParent();
        }
        return false;
    }
    /**
     * Reverse of Counts.getFacetID: string-table ID to full name.
     */
    private String getFacetName(int id) throws NavigationException {
        try {
            return getStringTable().get(id, STS_NAVIGATION);
        } catch (StringTableException e) {
            throw new NavigationException(e);
        }
    }

    public void setCount(Facet facet, int c) throws NavigationException {
        _counts.set(facet,c);
    }

    /**
     * Exports counts sparsely as {names, counts}: only nonzero slots, names resolved from slot
     * IDs, in ID order. addCounts takes the same shape.
     */
    public Object[] getCounts() throws NavigationException {

        ArrayList facets = new ArrayList();
        TIntArrayList newCounts = new TIntArrayList();
        int[] counts = _counts.toArray();
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != 0) {
                newCounts.add(counts[i]);
                facets.add(getFacetName(i));
            }
        }
        return new Object[]{facets.toArray(new String[facets.size()]),newCounts.toNativeArray()};
    }

    /**
     * Adds rather than replaces, resolving each name to an ID, so several getCounts exports can be
     * summed; facetNames must have at least as many entries as counts.
     */
    public void addCounts(Object[] data) throws NavigationException {
        String[] facetNames = (String[])data[0];
        int[] counts = (int[])data[1];
        
        for (int i =0; i< counts.length; i++) {
            _counts.add(facetNames[i], counts[i]);
        }
    }

    /**
     * True only between clear(true) and count(), while sticky selections wait to be restored.
     */
    private boolean hasStickyTaxonomy() {
        return _newQuestion && _savedStickyFacets != null && _savedStickyFacets.size() > 0;
    }

    /**
     * Purposes never counted read as 0 from the Trove map.
     */
    public int getResultCount(String purpose) {
        int purposeID = AnswerPart.getPurposeFromDescription(purpose);
        return  _purposeCount.get(purposeID);
    }

    /**
     * special method only for the first cycle
     */
    public void count() throws NavigationException {

        // Runs only for a new question with saved sticky selections. They are reselected and the
        // saved list dropped, which makes hasStickyTaxonomy false so the count calls below do
        // tally; counts are reset and each sticky selection is classified live for all types. Per
        // type, each selection's matches are unioned, the selections are overlapped, and the
        // result is counted with purpose -1 so no purpose total changes.
        if (!hasStickyTaxonomy()) {
            return;
        }

        for (int i=0; i<_savedStickyFacets.size(); i++) {
            inEffect((String)_savedStickyFacets.get(i),true);
        }
        _savedStickyFacets = null;

        _counts.clear();

        GroupMap typeToMatches = new GroupMap(true);

        Iterator i = _inEffect.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();
            if (facet.getTopLevel().isSticky()) {
                try {
                    Map map = facet.classify(true, null);
                    Iterator j = map.keySet().iterator();
                    while (j.hasNext()) {
                        String type = (String)j.next();
                        List matches = (List)map.get(type);
                        MatchLite match = MatchLite.union(matches);
                        typeToMatches.put(type,match);
                    }
                } catch (RenreviaException e) {
                    throw new NavigationException(e);
                }
            }
        }


        Iterator typeIt = typeToMatches.keySet().iterator();
        while (typeIt.hasNext()) {
            String type = (String)typeIt.next();
            List matches = (List)typeToMatches.get(type);
            count(-1, MatchLite.overlap(matches), type);            
        }

    }

    public void count(int purpose, MatchLite ad_hoc, String type) throws NavigationException {
        count(purpose, ad_hoc, type, false);
    } 

    /**
     * Tallies facet counts for documents of one type. Returns at once when the purpose ignores
     * explicit restriction or the type has no collection. With a purpose other than -1 the
     * document total is added to that purpose; while sticky selections await count(), only that
     * total is kept. Otherwise each document's facet vector adds to _counts, then universal
     * taxonomies and ad hoc facets are counted.
     */
    public void count(int purpose, MatchLite ad_hoc, String type, boolean atLeast) throws NavigationException {
        if (Execution.context().navigation().ignoreExplicitRestriction(purpose)) {
            return;
        }

        UnstructuredDataService uds = Execution.context().getUDS();
        int collectionId = uds.getCollectionId(type);
        if (collectionId == 0) {
            return;
        }
        if (atLeast) {
            _atLeastCounts.add(type);
        }

        // maxCountPerRange caps what one document adds to a facet; at 1, each matching document
        // adds one to the purpose total and one to each of its facets.
        int maxCountPerRange = 1;
        try {
            Execution.context().index().getParams().getMaxResultsPerDoc();
        } catch (RenreviaException e) {
            throw new NavigationException(e);
        } 

        if (purpose != -1 && ad_hoc != null) {
            int count = 0;
            if (maxCountPerRange == 1) {
                count = ad_hoc.getDocumentCount();
            } else {
                for (int i = ad_hoc.getStartPos(); i != -1; i = ad_hoc.getNextPos(i)) {
                    RangeSetLite ranges = ad_hoc.getRangeSet(i);
                    count += Math.min(ranges.size(),maxCountPerRange);
                }
            }
            if (_purposeCount.containsKey(purpose)) {
                 _purposeCount.put(purpose, _purposeCount.get(purpose) + count);
            } else {
                _purposeCount.put(purpose, count);
            }
        }

        if (hasStickyTaxonomy()) {
            return;
        }

        try {
            startRead();

            _counts.hasCounts(true);

            NavigationLogEvents.logCounting(type, atLeast);

            CollectionDataStore cds = null;
            try {
                cds = uds.getCollectionDataStore(collectionId);
            } catch (UnstructuredDataException e) {
                throw new NavigationException(e);
            }

            TIntIntHashMap facetCountMap = new TIntIntHashMap();
            TLongArrayList currentList = new TLongArrayList();
            int maxCount = maxCountPerRange;

            // Adds each per-document overlap count, capped at maxCount, to the shared counts;
            // returning true keeps forEachEntry going.
            final TIntIntProcedure facetCountProc = new TIntIntProcedure() {
                public boolean execute(int facetID, int count) {
                    _counts.add(facetID, Math.min(maxCount, count));
                    return true;
                }
            };


            // Range vectors are counted by overlap with the document's matched ranges, plain
            // vectors add c to each facet listed, and documents without a facet vector add
            // nothing.
            for (int i=ad_hoc.getStartPos(); i != -1; i=ad_hoc.getNextPos(i)) {            
                AbstractFacetVector facets = cds.getFacetVector(ad_hoc.getDocId(i));
                if (facets != null) {
                    if (facets instanceof FacetVectorRange) {
                        facetCountMap.clear();
                        currentList.clear();
                        countOverlap((FacetVectorRange)facets,ad_hoc.getRangeSet(i),currentList,facetCountMap,maxCountPerRange);
                        facetCountMap.forEachEntry(facetCountProc);
                    } else {
                        int c;
                        if (maxCountPerRange == 1) {
                            c = 1;
                        } else {
                            c = Math.min(maxCountPerRange, ad_hoc.getRangeCount(i));
                        }
                            for (int j=facets.getFirstFacetPos(); j != -1; j=facets.getNextFacetPos(j)) {
                                _counts.add(facets.getFacetId(j), c);
                            }
                    }
                }
            }

            // Each facet universal for the type is credited with the full document count through
            // countUniversals.
            assureUniversalTaxonomies();
            for (int i = 0; i < _universalTaxonomies.size(); i++) {
                countUniversals(ad_hoc.getDocumentCount(), type, (Facet)_universalTaxonomies.get(i));
            }

            countAdHocFacets(type, maxCountPerRange, ad_hoc);

            NavigationLogEvents.logDoneCounting(type);

        } catch (RenreviaException e) {
            throw new NavigationException(FAILED_COUNT_ERROR, e);
        } finally {
            endRead();
        }
    }

    /**
     * Built once per container, from the taxonomies present at first use.
     */
    private void assureUniversalTaxonomies() {
        if (_universalTaxonomies == null) {
            _universalTaxonomies = new ArrayList();
            Collection values = _facets.values();
            Iterator i = values.iterator();
            while (i.hasNext()) {
                Facet f = (Facet)i.next();
                if (f.getUniversalTypes().size() != 0) {
                    _universalTaxonomies.add(f);
                }
            }
        }
    }

    /**
     * Counts, per facet entry of a range vector, how many matched ranges overlap the facet's span,
     * up to maxCountPerRange, and adds it to counts. rPos advances through with, moving each range
     * that starts no later than the facet's stop and ends no earlier than its start into current,
     * packed as start<<32|stop. Example: range 5..9 is stored as (5<<32)|9 and unpacked by the two
     * masks.
     */
    private void countOverlap(FacetVectorRange facetVector, RangeSetLite with, TLongArrayList current, TIntIntHashMap counts, int maxCountPerRange)
            throws NavigationException {

        int rPos = 0;
        for (int i = facetVector.getFirstFacetPos(); i != -1; i=facetVector.getNextFacetPos(i)) {
            int start = facetVector.getStart(i);
            int stop =  facetVector.getStop(i);

            if (start != 0) { // we contain regular ranges
                //  current contains all the ranges relevant to the previous algo

                // update current to contain all the ranges with will
                // overlap with our ranges (i.e. rStop >= start && rStart <= stop)
                if (rPos < with.size()) {
                    int rStart = with.getStart(rPos);
                    while  (rStart <= stop && rPos < with.size()) {
                        int rStop = with.getStop(rPos);
                        if (rStop >= start) {// it's a match
                            current.add((long)rStart << 32 | rStop);
                        }
                        // update stuff
                        rPos++;
                        if (rPos < with.size()) {
                            rStart = with.getStart(rPos);
                        }
                    }
                } // else just keep looking in current

                // count up to maxCountPerRange once an overlapping range is found
                int facetCount = 0;
                // Overlapping ranges are counted. A range ending before this facet's start is
                // removed by moving the last entry into its slot, so j stays put and current loses
                // its order; the discarding relies on later facet entries not starting earlier.
                for (int j=0; j<current.size();) {
                    long range = current.get(j);
                    int rStart = (int)((range & 0xFFFFFFFF00000000L) >> 32);
                    int rStop  = (int)(range & 0xFFFFFFFFL);

                    if (RangesLite.overlaps(rStart,rStop,start,stop)) {
                        facetCount++;
                        if (facetCount >= maxCountPerRange) {
                            break;
                        }
                    } else if (rStop < start) {
                        // will never be relevant again...
                        if (j+1 < current.size()) {
                            // not the last one
                            current.set(j,current.get(current.size()-1));
                        }
                        current.remove(current.size()-1);
                    } else {
                        j++;
                    }
                }
                //finished adjusting
                if (facetCount > 0) {
                    // adjustValue returns false when the facet has no entry yet, so the first
                    // count is put instead.
                    if (!counts.adjustValue(facetVector.getFacetId(i), facetCount)) {
                        counts.put(facetVector.getFacetId(i), facetCount);
                    }
                }
            } else { // it's a single match
                // Counts leading matched ranges that start at or before stop, stopping at
                // maxCountPerRange or the end of with. Example: with max 1, a document whose first
                // range starts at or before stop counts 1.
                int facetCount = 0;
                // just look for first maxCountPerRange ranges that match the bound
                while (facetCount < maxCountPerRange && facetCount < with.size() &&
                        with.getStart(facetCount) <= stop) {
                    facetCount++;
                }
                if (facetCount > 0) {
                    if (!counts.adjustValue(facetVector.getFacetId(i), facetCount)) {
                        counts.put(facetVector.getFacetId(i), facetCount);
                    }
                }
            }
        }
    }

    /**
     * For each selection, counts the facet and its ancestors going up while they stay ad hoc for
     * the type, stopping at the first that is not, then its direct ad hoc subfacets. Each is
     * counted by classifying it live and overlapping with m.
     */
    private void countAdHocFacets(String type, int max, MatchLite m) throws RenreviaException {
        Iterator i = _inEffect.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet) i.next();
            List subfacets = facet.getSubfacets();
            while (facet != null && facet.isAdHoc(type)) {
                countAdHocFacet(type, max, m, facet);
                facet = facet.getParent();
            }
            if (subfacets != null) {
                for (int j = 0; j < subfacets.size(); j++) {
                    Facet subfacet = (Facet)subfacets.get(j);
                    if (subfacet.isAdHoc(type)) {
                        countAdHocFacet(type, max, m, subfacet);                        
                    }
                }
            }
        }
    }

    /**
     * Overlaps the facet's live matches for the type and counts them against m with max passed as
     * the cap.
     */
    private void countAdHocFacet(String type, int max, MatchLite m, Facet facet) throws RenreviaException {
        Map matchMap = facet.classify(true, type);
        List matches = (List) matchMap.get(type);
        if (matches != null) {
            int count = MatchLite.overlap(matches).nonSymetricOverlapCount(m,max);
            _counts.add(facet, count);
        }
    }

    /**
     * Adds the count to the facets that are universal for the type, and to their subfacets.
     */
    private void countUniversals(int count, String type, Facet f) throws NavigationException {
        // Recursion stops at the first facet that is not purely universal for the type, so only a
        // connected universal subtree from f down is credited.
        if (f.getPureUniversalTypes().contains(type)) {
            _counts.add(f, count);
            ArrayList subfacets = f.getSubfacets();
            if (subfacets != null) {
                for (int i = 0; i < subfacets.size(); i++) {
                    countUniversals(count, type, (Facet)subfacets.get(i));
                }
            }
        }
    }



    /**
     * Every proper ancestor of every focus facet; the focus facets themselves are not included.
     */
    private HashSet getAncestorFacets() throws RenreviaException { 
        HashSet ancestor = new HashSet();
        Iterator i = getFocusFacets().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet) i.next();
            facet = facet.getParent();
            while (facet != null) {
                ancestor.add(facet); 
                facet = facet.getParent();
            }
        }
        return ancestor;
    }

    /**
     * Compares by identity with the stored selection, so an equal copy of the selected facet is
     * not in effect.
     */
    private boolean isInEffect(Facet facet) {
        String topLevel = facet.getTopLevelName();
        return _inEffect.get(topLevel) == facet;
    }

    /*
     * Only returns the facets that are in effect
     */
    public Collection getInEffect() {
        return _inEffect.values();
    }

    /*
     * Returns the focus facets and their subfacets up to the focus depth
     */
    private HashSet getRelevantFacets(Set incomplete) throws RenreviaException {
        // Each focus facet contributes its subtree down to its own focus depth.
        HashSet relevant = new HashSet();
        Iterator i = getFocusFacets().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();
            getRelevantFacets(facet, 0, facet.getFocusDepth(), relevant);
        }
        return relevant;
    }

    private HashSet getRelevantFacets() throws RenreviaException {
        return getRelevantFacets(null);
    }

    /**
     * Adds the facet and recurses while depth stays below allowedDepth. Example: focus depth 2
     * adds the facet and its children; depth 0 adds nothing.
     */
    private void getRelevantFacets(Facet facet, int depth, int allowedDepth, HashSet relevant)
          throws RenreviaException {

        if (depth >= allowedDepth) {
            return;
        }

        relevant.add(facet);

        if (facet.getSubfacets() != null) {
            Collection subfacets = facet.getSubfacets();
            Iterator i = subfacets.iterator();
            while (i.hasNext()) {
                getRelevantFacets((Facet)i.next(), depth+1, allowedDepth, relevant);
            }
        }
    }

    /*
     * Returns the top-level facets, each replaced by the facet in effect or the
     * temporarily focused facets of its taxonomy.
     */
    public Set getFocusFacets() {
        // Starts from every top-level facet and swaps in each taxonomy's selection, then each
        // temporarily focused facet. One lying above the selection is ignored, one below it
        // replaces the selection, and one unrelated to it is added beside it; each one added
        // replaces its top-level facet. Several focus facets of one taxonomy can all be present.
        HashSet facets = new HashSet(_facets.values());

        Iterator i = _inEffect.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();
            facets.remove(facet.getTopLevel());
            facets.add(facet);
        }

        i = _temporaryFocusFacets.iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();
            String topLevel = Facet.parseName(facet.getFullName())[0];
            Facet inEffectFacet = (Facet)_inEffect.get(topLevel);
            if (inEffectFacet != null) {
                if (facet.isAncestor(inEffectFacet)) {
                    continue;
                } 
                if (inEffectFacet.isAncestor(facet)) {
                    facets.remove(inEffectFacet);
                }
            }
            facets.remove(facet.getTopLevel());
            facets.add(facet);
        }

        return facets;
    }

    /**
     * Outputs facets objects in a XML.
     */
    public Node toGIMLNode(Language lang) throws NavigationException { 
        // Builds the GIML text and parses it back into a Node, so both forms come from the same
        // text; any failure becomes NavigationException.
        try {
            NodeBuilder nb = new NodeBuilder();
            String giml = toGIML(lang);
            return (Node)nb.process(new StringReader(giml));
        } catch(Exception e) {
            throw new NavigationException(e);
        }
    }

    /**
     * Renders the facet tree as result-facet XML from the current counts and selections.
     * Temporarily focused facets are grouped by taxonomy, and they and their ancestors are
     * collected so their paths stay visible. A top-level facet is skipped when hidden, or when it
     * has no count outside an initial browse: browse mode, a facet marked for initial browse, and
     * no counting done yet.
     */
    public String toGIML(Language lang) throws NavigationException { 
        try {
            StringBuffer xml = new StringBuffer();
            Set inEffect = new THashSet(_inEffect.values());

            Set tempFocusFacetsAndAncestors = new THashSet();
            GroupMap tempFocusMap = new GroupMap(false);
            Iterator i = _temporaryFocusFacets.iterator();
            while (i.hasNext()) {
                Facet f = (Facet)i.next();
                tempFocusMap.put(f.getTopLevelName(), f);

                while (f != null) {
                    tempFocusFacetsAndAncestors.add(f);
                    f = f.getParent();
                }

            }

            LinkedHashMap sortedFacets = new LinkedHashMap();

            boolean sortCategoryFacetsByLanguageLabel = Execution.context().navigation().getParameters().sortCategoryFacetsByLanguageLabel();
            // With category sorting, CMS-CATEGORY taxonomies other than CMS-CATEGORY_REF ones move
            // after all others and are ordered by their label in lang; the others keep insertion
            // order.
            if (sortCategoryFacetsByLanguageLabel) {
                ArrayList categoryFacets = new ArrayList();            
                Iterator i1 = _facets.values().iterator();
                while (i1.hasNext()) {
                    Facet facet = (Facet)i1.next();
                    if(facet.getFullName().startsWith("CMS-CATEGORY") && !facet.getFullName().startsWith("CMS-CATEGORY_REF")) {
                        categoryFacets.add(facet);
                    } else {
                        sortedFacets.put(facet.getName(), facet);
                    }
                }

                Collections.sort(categoryFacets, new LanguageFacetComparator(lang));

                Iterator i2 = categoryFacets.iterator();
                while (i2.hasNext()) {
                    Facet facet = (Facet)i2.next();
                    sortedFacets.put(facet.getName(), facet);
                }
            } else {
                sortedFacets = _facets;
            }

            xml.append("<facets>");
            Iterator sortedIt = sortedFacets.values().iterator();

            while (sortedIt.hasNext()) {
                Facet facet = (Facet)sortedIt.next();
                boolean initialBrowse = _browseMode && facet.forInitialBrowse() && !_counts.hasCounts();
                if (_counts.get(facet) == 0 && !initialBrowse) {
                    continue;
                }
                if (facet.isHidden()) {
                    continue;
                }
                int depth = -1;

                Facet focusFacet = null;
                String taxonomy = facet.getTopLevelName();

                // Depth 0 starts normal depth counting from the top-level facet; -1 means the
                // taxonomy has a selection, and the recursive toGIML delays counting until it
                // reaches that selection.
                if (!_inEffect.containsKey(taxonomy)) {
                        depth = 0;
                } else {
                    focusFacet = (Facet)_inEffect.get(taxonomy);
                }
                toGIML(facet, focusFacet, xml, inEffect, tempFocusMap, tempFocusFacetsAndAncestors, initialBrowse, depth, lang, sortCategoryFacetsByLanguageLabel);

            }

            xml.append("</facets>");

            return xml.toString();
        } catch (RenreviaException e) {
            throw new NavigationException(e);
       }
    }


   /**
    * Outputs facets objects in a XML.
    */
   private void toGIML(Facet facet, Facet focusFacet, StringBuffer xml, Set inEffect, GroupMap tempFocusMap, Set tempFocusFacetsAndAncestors, boolean initialBrowse, int depth,
           Language lang,
           boolean sortCategoryFacetsByLanguageLabel) throws NavigationException {

       // Depth counts levels from the top or, in a taxonomy with a selection, from the selected
       // facet, which gets depth 1; facets on the way down to it keep -1 and pass the depth test.
       // A facet deeper than its focus depth still renders when it is on a temporary focus path.
       // Example: with no selection and focus depth 2, the top-level facet and its children
       // render, grandchildren only on a focus path.
       if (depth >= 0) {
           depth++;
       } else {
           if (inEffect.contains(facet)) {
               depth = 1;
           }
       }


       if (depth <= facet.getFocusDepth() || tempFocusFacetsAndAncestors.contains(facet)) { // we are still down the original selection

           int count = _counts.get(facet);

               boolean showLink = true;
               // The link is shown for any facet in browse mode or with a count, unless it lies
               // above a restricted facet.
               if ((_browseMode || count != 0) && !isAncestorOf(facet, _restrictedFacets)) {
                   showLink = true;
               } else {
                   showLink = false;
               }

               // A selected non-top-level facet with count 1 and stopAtOneCount renders no
               // children.
               boolean childCountTooLow = count == 1 && facet.stopAtOneCount() && facet.getParent() != null && inEffect.contains(facet);

               // we need to decide if we are too big or small
               boolean incomplete = false;
               // incomplete tells the client that more children exist than are shown: in an
               // initial browse, more subfacets than getMaxChildren; otherwise more than that many
               // children with a nonzero count.
               if (facet.getSubfacets() != null && !childCountTooLow) {
                   // we need to know how big / small
                   ArrayList subfacets = facet.getSubfacets();
                   int max = facet.getMaxChildren();
                   if (initialBrowse && subfacets.size() > max) {
                       // to big
                       incomplete = true;
                   } else {
                       int c = 0;
                       for (int i = 0; i < subfacets.size(); i++) {
                           Facet child = (Facet)subfacets.get(i);
                           if (_counts.get(child) != 0) {
                               c++;
                           }
                           if (c > max) { // we got enough elements
                               incomplete = true;
                               break;
                           }
                       }
                   }
               }

               xml.append("<result-facet ").
                       append(inEffect.contains(facet) ? "inEffect=\"true\"" : "").
                       append(incomplete ? " incomplete=\"true\"" : "").
                       append(!showLink ? " showlink=\"false\"" : "").
                       append(_temporaryFocusFacets.contains(facet) ? " tempSelect=\"true\"" : "");

               xml.append(">");

               xml.append("<id>").append(XMLUtil.escapeXML(facet.getFullName())).append("</id>");

               xml.append("<description>");               

                String description = getDescription(facet, lang);
               xml.append(XMLUtil.escapeXML(description));
               
               xml.append("</description>");

               String data = facet.getArbitraryData();
               if (data != null && !data.equals("")) {
                   xml.append("<data>").append(XMLUtil.escapeXML(data)).append("</data>");
               }

               // Counts are written outside browse mode, or when positive; atLeast marks facets
               // with a type counted as a lower bound. Non-top-level facets written this way are
               // recorded in _facetDisplayed.
               if (_browseMode && count > 0 || !_browseMode) {
                   xml.append("<count");
                   if (facet.hasType(_atLeastCounts)) {
                       xml.append(" atLeast=\"true\"");
                   }
                   xml.append(">").append(count).append("</count>");

                   if (facet.getParent() != null) {
                       _facetDisplayed.add(facet);
                   }
               }

           // now we do our subfacets
           if (facet.getSubfacets() != null && !childCountTooLow) {
               ArrayList subfacets = facet.getSubfacets();

               // Sorting is applied to the list returned by getSubfacets.
               if (sortCategoryFacetsByLanguageLabel) {
                   Collections.sort(subfacets, new LanguageFacetComparator(lang));
               }  

               int max = facet.getMaxChildren();

               int c = 0;
               boolean showZeroCountFacetRestrictions = Execution.context().navigation().getParameters().showZeroCountFacetRestrictions();
               // c starts at 1 without showAll, so at most getMaxChildren children are rendered:
               // with max 3, children raise c to 2, 3 and 4 and the loop stops. With showAll set,
               // c stays 0 and every qualifying child is rendered.
               if (_showAll == null) {
                   c++;
               }

               for (int i = 0; i < subfacets.size() && c <= max; i++) {
                   Facet child = (Facet)subfacets.get(i);
                   // A child renders when it has a count, its parent shows empty children, or zero
                   // counts are allowed for it (the parameter is on and the child is on a
                   // temporary focus path or this is an initial browse). It must also not be
                   // hidden, be related to the selection if one exists, and, when the parent
                   // limits results to sub-selected facets, be on a temporary focus path or below
                   // a focused facet of its taxonomy.
                   boolean showZeroCount = showZeroCountFacetRestrictions && (tempFocusFacetsAndAncestors.contains(child) || initialBrowse);
                   boolean ancestorOrDecendantOfFocus = focusFacet == null ||focusFacet.isAncestor(child) || child.isAncestor(focusFacet) || focusFacet.equals(child);
                   
                   Collection tempFacetsForChildTaxonomy = ((Collection)tempFocusMap.get(child.getTopLevelName()));

                   boolean ancestorOrDecendantOfTempFocus = !facet.forResultClassificationSubSelectedFacets() ||
                                                            tempFacetsForChildTaxonomy == null || tempFacetsForChildTaxonomy.size() == 0 ||
                                                                tempFocusFacetsAndAncestors.contains(child) || isDecendantOf(child, tempFacetsForChildTaxonomy);

                   if ((facet.showEmptyChildren() || _counts.get(child) != 0 || showZeroCount) && !child.isHidden() && ancestorOrDecendantOfFocus && ancestorOrDecendantOfTempFocus) {
                       toGIML(child, focusFacet, xml, inEffect, tempFocusMap, tempFocusFacetsAndAncestors, initialBrowse, depth, lang,
                               sortCategoryFacetsByLanguageLabel);

                       if (_showAll == null) {
                           c++;
                       }
                   }
               }
           }

           xml.append("</result-facet>");
       }
   }

   /**
    * When reference loading applies to this facet, the raw name is shown instead of the language
    * description.
    */
   protected String getDescription(Facet facet, Language lang) {
        String description = null;
        if (shouldLoadRef(facet)) {
            description = facet.getName();
        } else {
            description = facet.getLanguageDescription(lang);
        }
        return description;
   }
   
   /**
    * The parameter is read once per container; if reading fails, the default true is kept and not
    * fetched again. When set, facets of taxonomies whose name ends with _REF report true.
    */
   public boolean shouldLoadRef(Facet facet) {
       boolean shouldLoad = false;
       
        if (!_forceLoadRefRead) {
            try {
                _forceLoadRef = Execution.context().navigation().getParameters().forceLoadRef();
            } catch (NavigationException e) {
            }
            _forceLoadRefRead = true;
        }
                
        if (_forceLoadRef) {
            String[] facetPath = Facet.parseName(facet.getFullName());
            String topLevelFacetName = facetPath[0];
            if (topLevelFacetName.endsWith("_REF")) {
                shouldLoad = true;
            }
        }
        return shouldLoad;
   }

    /**
     * Writes hooks and then taxonomies in the shape the Reader constructor reads, so the output
     * can recreate the facet tree; navigation state is not written.
     */
    public String toXml() {
        StringBuffer xml = new StringBuffer();

        xml.append("<facets>");

        if (_classifyHooks != null) {
            Iterator i = _classifyHooks.iterator();
            while (i.hasNext()) {
                ClassifyHook hook = (ClassifyHook)i.next();
                xml.append("<classifyHook>");
                Setting.toXmlSettingUser(xml, hook);
                xml.append("</classifyHook>");
            }
        }

        Iterator i = _facets.values().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();
            facet.toXml(xml);
        }

        xml.append("</facets>");
        return xml.toString();
    }


    /**
     * Collects the structured fields used by classifiers for this type across the whole subtree of
     * every focus facet.
     */
    public Set getStructuredFields(String type) throws NavigationException {

        Set facets = getFocusFacets();

        HashSet fields = new HashSet();

        Iterator i = facets.iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();
            getStructuredFields(facet, type, fields); 
        }

        return fields;
    }

    private void getStructuredFields(Facet facet, String type, HashSet fields) throws NavigationException { 

        List classifiers = facet.getClassifiers();
        if (classifiers != null) {
            Iterator i = classifiers.iterator();
            while (i.hasNext()) {
                Classifier c = (Classifier)i.next();
                // Classifiers not covering the type add nothing; only StructuredClassifier
                // instances report fields.
                if (!c.getClassifiedCollections().contains(type)) {
                    continue;                    
                }   


                if (c instanceof StructuredClassifier) {
                    ((StructuredClassifier)c).getUsedFields(fields);
                }
            }
        }

        if (facet.getSubfacets() != null) {
            Collection subfacets = facet.getSubfacets();
            Iterator i = subfacets.iterator();
            while (i.hasNext()) {
                Facet child = (Facet)i.next();
                getStructuredFields(child, type, fields);
            }
        }
    }

    /**
     * Returns XML listing the most specific facets a document carries, within range when given,
     * each with its full path from the top-level facet; null when there are none. The collection
     * is derived from the document ID.
     */
    public String getMostSpecificFacets(int docid, Range range, Language lang) throws NavigationException {
        String collection = null;

        collection = Execution.context().getUDS().getCollectionName(ContentStoreHelper.getUniqueIdCollection(docid));

        StringBuffer xml = new StringBuffer();
        ArrayList facets = getMostSpecificFacets(collection, docid, range);
        if (facets == null || facets.size() == 0) {
            return null;
        }
        xml.append("<").append("facets").append(">");
        for (int i=0; i<facets.size(); i++) {
            Facet facet = (Facet)facets.get(i);
            xml.append("<").append("facet").append(facet.isHidden()?" hidden=\"true\">":">");
            addDescriptions(facet, xml, lang);
            xml.append("</").append("facet").append(">");
        }
        xml.append("</").append("facets").append(">");
        return xml.toString();
    }

    public Node getMostSpecificFacetsAsElement(int docid, Range range, Language lang) throws NavigationException {
        String xml = getMostSpecificFacets(docid, range, lang);
        if (xml == null) {
            return null;
        }
        try {
            NodeBuilder nb = new NodeBuilder();
            return (Node)nb.process(new StringReader(xml.toString()));
        } catch (NodeBuilderException e) {
            throw new NavigationException(e);
        } catch (IOException ie) {
            throw new NavigationException(ie);
        }
    }

    /**
     * Recursing on the parent first writes items from the top-level facet down to this one;
     * selected is true for the item that is its taxonomy's current selection.
     */
    private void addDescriptions(Facet facet, StringBuffer xml, Language lang) {
        if (facet != null) {
            addDescriptions(facet.getParent(), xml, lang);
            boolean selected = false;
            String taxonomy = facet.getTopLevel().getName();
            if (_inEffect.containsKey(taxonomy)) {
                if (_inEffect.get(taxonomy).equals(facet)) {
                    selected = true;
                }
            }

            xml.append("<item id=\"").append(XMLUtil.escapeXML(facet.getFullName())).
                append("\" selected=\"").append(selected).append("\">");

               xml.append("<description>");               

               String description = getDescription(facet, lang);
               xml.append(XMLUtil.escapeXML(description));
               xml.append("</description>");

            String data = facet.getArbitraryData();
            if (data != null && !data.equals("")) {
                xml.append("<data>").append(XMLUtil.escapeXML(data)).append("</data>");
            }
            
            xml.append("</item>");
        }
    }



    /**
     * A facet passes when its taxonomy does not limit results to sub-selected facets, when it is a
     * temporarily focused facet of its taxonomy or lies below one, or when the taxonomy has no
     * selection or the selection is the facet or one of its ancestors.
     */
    private boolean isAllowedFacet(Facet facet, Map tempFocusMap) {
        if (!facet.forResultClassificationSubSelectedFacets()) {
            return true;
        }

        String taxonomy = facet.getTopLevelName();

        Collection tempFocusFacets = (Collection)tempFocusMap.get(taxonomy);

        if (tempFocusFacets != null && tempFocusFacets.size() > 0 && isDecendantOf(facet, tempFocusFacets)) {
            return true;
        }

        
        
        Facet selected = (Facet)_inEffect.get(taxonomy);
        if (selected == null || selected.equals(facet) || selected.isAncestor(facet)) {
            return true;
        }

        return false;  
    }
    
    
    /**
     * Returns the list filled by the last toGIML call, not a copy.
     */
    public List getDisplayedFacets() {
        return _facetDisplayed;
    }

    /**
     * Per taxonomy keeps only the most specific eligible facets of the document: a new facet
     * replaces a listed ancestor and is dropped when a listed facet lies below it. _GENERIC facets
     * with classifyResultsGeneric are left out of that comparison, so they neither replace nor
     * block others. Unless a taxonomy allows all matches, its list then keeps those _GENERIC
     * facets and only the first other facet, and each list is sorted.
     */
    private ArrayList getMostSpecificFacets(String collection, int docid, Range range) throws NavigationException {

        boolean unstructured = getUnStructuredTypes().contains(collection);

        UnstructuredDataService uds = Execution.context().getUDS();
        int collectionId = uds.getCollectionId(collection);
        CollectionDataStore cds = null;
        try {
            // A collection unknown to the data service gives null, which the public overload turns
            // into a null result.
            if (collectionId == 0) {
                return null;
            }
            cds = uds.getCollectionDataStore(collectionId);
        } catch (UnstructuredDataException e) {
            throw new NavigationException(e);
        }

        GroupMap facetMap = new GroupMap(true);
        GroupMap tempFocusMap = new GroupMap(false);
        AbstractFacetVector vector = cds.getFacetVector(docid);

        if (_temporaryFocusFacets != null) {
            Iterator i = _temporaryFocusFacets.iterator();
            while (i.hasNext()) {
                Facet f = (Facet)i.next();
                tempFocusMap.put(f.getTopLevelName(), f);
            }
        }

        if (vector != null) {
            int[] facetIDs = null;
            // With a range, only facets whose vector entries match that span are taken; otherwise
            // each facet of the document.
            if (range != null) {
                facetIDs = vector.getMatchingFacets(range.start(), range.end());
            } else {
                facetIDs = vector.getFacetVector();
            }
            for (int i=0; i<facetIDs.length; i++) {
                int facetID = facetIDs[i];
                // The parent check excludes top-level facets; eligibility also needs result
                // classification for this kind of collection and isAllowedFacet.
                Facet facet = getFacet(getFacetName(facetID));

                if (facet != null && facet.forResultClassification(unstructured) && facet.getParent() != null && isAllowedFacet(facet, tempFocusMap)) {
                    boolean insert = true;
                    List taxonomy = (List)facetMap.get(facet.getTopLevelName());
                    for (int j=0; j<taxonomy.size(); j++) {
                        Facet tFacet = (Facet)taxonomy.get(j);                            
                        if (!tFacet.getName().equals("_GENERIC") || !tFacet.classifyResultsGeneric()) {
                            if (tFacet.isAncestor(facet)) {
                                taxonomy.set(j, facet);
                                insert = false;
                                break;
                            } else if (facet.isAncestor(tFacet)) {
                                insert = false;
                                break;
                            }
                        }
                    }
                    if (insert) {
                        taxonomy.add(facet);
                    }
                }
            }

        }


        // now do the same to universals...
        ArrayList facets = new ArrayList();
        assureUniversalTaxonomies();
        for (int i = 0; i < _universalTaxonomies.size(); i++) {
            getMostSpecificUniversalFacets(facets, collection, (Facet)_universalTaxonomies.get(i), unstructured, facetMap, tempFocusMap);
        }

        // clear facets...
        facets.clear();

        // facets was passed to the universal pass above and is emptied before collecting the final
        // per-taxonomy result.
        Iterator i = facetMap.values().iterator();
        while (i.hasNext()) {
            List taxonomy = (List)i.next();
            if (taxonomy.size() == 0) {
                continue;
            }
            Facet facet = (Facet)taxonomy.get(0);
            // The first facet's setting decides for the whole taxonomy list.
            boolean allMatches = facet.resultClassificationAllMatches();
            if (!allMatches) {
                ArrayList tmp = new ArrayList(taxonomy.size());
                boolean found = false;
                for (int k=0; k<taxonomy.size(); k++) {
                    facet = (Facet)taxonomy.get(k);
                    if (facet.getName().equals("_GENERIC") && facet.classifyResultsGeneric()) {
                        tmp.add(facet);
                    } else if (!found) {
                        tmp.add(facet);
                        found = true;
                    }
                }
                taxonomy = tmp;
            }
            Collections.sort(taxonomy, FacetSortComparator.INSTANCE);
            facets.addAll(taxonomy);
        }

        return facets;
    }

    /**
     * Depth-first over a universal taxonomy, visiting subfacets before the facet itself. The size
     * of facets before the subfacet walk is compared with its size after; the walk stops early
     * when a subfacet grew it and the facet does not allow all matches. The facet itself is
     * recorded in its taxonomy list, with the same ancestor replacement as the document pass, only
     * when facets did not grow, it is universal for the collection and it is eligible.
     */
    private void getMostSpecificUniversalFacets(List facets, String collection, Facet facet, boolean unstructured, Map facetMap, Map tempFocusMap) {
        int facetsSize = facets.size();
        List subfacets = facet.getSubfacets();
        if (subfacets != null) {            
            for (int i=0; i<subfacets.size(); i++) {
                getMostSpecificUniversalFacets(facets, collection, (Facet)subfacets.get(i), unstructured, facetMap, tempFocusMap);
                if (!facet.resultClassificationAllMatches() && facetsSize < facets.size()) {
                    // if we have a subfacet and we don't allow multiple matches, i.e. !facet.resultClassificationAllMatches(),
                    // then stop...
                    break;
                }
            }
        }
        if (facets.size() == facetsSize && facet.getUniversalTypes().contains(collection)) {
            if (facet.forResultClassification(unstructured) && facet.getParent() != null && isAllowedFacet(facet, tempFocusMap)) {
                List taxonomy = (List)facetMap.get(facet.getTopLevelName());
                boolean insert = true;
                for (int j=0; j<taxonomy.size(); j++) {
                    Facet tFacet = (Facet)taxonomy.get(j);                            
                    if (tFacet.isAncestor(facet)) {
                        taxonomy.set(j, facet);
                        insert = false;
                        break;
                    } else if (facet.isAncestor(tFacet)) {
                        insert = false;
                        break;
                    }
                }
                if (insert) {
                    taxonomy.add(facet);
                }
            }
        }
    }


    /**
     * GENERIC_MINIMUM_PARENT_DEPTH when set and at least 1; unset or smaller values give 1.
     */
    private static int getGenericMinimalParentDepth(Facet facet) {
        int rc = 1; // search all parents by default
        Integer tmp = (Integer)facet.getSetting("GENERIC_MINIMUM_PARENT_DEPTH");
        if (tmp != null) {
                int value = tmp.intValue();
                if (value >= rc) {
                    rc = value;
                }
        }      
        return rc;
    }

    /**
     * Merges another container's taxonomies by short name: an existing taxonomy merges the other's
     * facet with the given flags, and a new one is added as the same object, so both containers
     * then hold it. A null container or null top-level collection does nothing.
     */
    public void merge(FacetContainer fc, boolean classifiers, boolean override) {
        
        if (fc == null || fc.getTopLevelFacets() == null) {
            return;
        }
        
        Iterator i = fc.getTopLevelFacets().iterator();
        while (i.hasNext()) {
            Facet facet = (Facet)i.next();

            if (_facets.containsKey(facet.getName())) {
                ((Facet)_facets.get(facet.getName())).merge(facet, classifiers, override);
            } else {
                addFacet(facet);
            }
        }        
        
    }

    /**
     * Refreshes the shared unstructured-type set, adding collections that became searchable since
     * it was last filled.
     */
    public void rundown() {
        refreshUnStructuredTypes();
    }

    public String toString() {
        return _name;
    }

    /**
     * Command-line helper: prints whether a facet resolves and each requested setting, dumping
     * integer-set settings through the log.
     */
    private static void test(FacetContainer fc, String name, String[] settingNames) throws NavigationException {
        Facet f = fc.getFacet(name);
        if (f == null) {
            System.out.println("Facet " + name + " is unknown");
            return;
        }
        if (settingNames != null) {
            for (int i=0; i<settingNames.length; i++) {
                Object o = f.getSetting(settingNames[i]);
                System.out.println("Setting (" + settingNames[i] + ") = " + o);
                if (o != null && (o instanceof TIntHashSet)) {
                    dumpTIntHashSet((TIntHashSet)o,"");
                }
            }
        }
    }

    /**
     * Logs the set's size and each value at level 4, or that the set is null.
     */
    private static void dumpTIntHashSet(TIntHashSet data, String msg) {
        if (data != null) {
            int[] values = data.toArray();
            Execution.context().log().event(4, "DEBUG_MSG","TIntHashSet " + msg + " of size " + values.length);
            for (int k=0; k<values.length; k++) {
                Execution.context().log().event(4, "DEBUG_MSG","   " + values[k]);
            }
        } else {
            Execution.context().log().event(4, "DEBUG_MSG",msg + " is null");
        }
    }

    /**
     * Command-line entry: -f loads a container from a UTF-8 XML file and prints one facet's
     * LEAF_IN_COLLECTION setting, -e prints expandGenericFacets for each argument, and -g resolves
     * each argument in the navigation service's default container.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("-f")) {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[1]),"UTF-8"));
            FacetContainerImpl fc = new FacetContainerImpl("Default", br);
            String[] settings = new String[]{"LEAF_IN_COLLECTION"};
            dumpTIntHashSet(null,"msg");
            test(fc, "CMS-CATEGORY_REF.EXAMPLE_SUPPORT.PRODUCTS.PRODUCTSAUTOMATION.MOTIONSOLUTIONS", settings);
        } else if (args[0].equals("-e")) {
            for (int i=1; i < args.length; i++) {
                System.out.println(expandGenericFacets(args[i]));
            }
        } else if (args[0].equals("-g")) {
            for (int i=1; i < args.length; i++) {
                NavigationService navigation = Execution.context().navigation();
                FacetContainer fc = navigation.getFacetContainer(navigation.getDefaultFacetCollectionID());
                if (fc == null) {
                    System.err.println("No FacetContainer! Stop.");
                    return;
                }
                Facet f = fc.getFacet(args[i]);
                if (f != null) {
                    System.out.println(args[i] + " -> " + f.getFullName());
                } else {
                    System.out.println(args[i] + " not found!");
                }
            }
        }
    }

     public int getRevisionNum() {
        return this.revisionNum;
    }

    public void setRevisionNum(int revisionNum) {
        this.revisionNum = revisionNum;
    }
}
