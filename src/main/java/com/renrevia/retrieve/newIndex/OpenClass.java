/*
 * Builds per-entity entries in an "openclass" reverse index for one collection, using IML
 * expressions attached to ontology entities. The constructor loads the item configurations.
 * indexIML evaluates each configured, enabled entity's expression and collapses each document's
 * overlapping match ranges through the shared rangeCache (clear, then addRange, then a scan with
 * isMatch). It writes one entry per entity to a DynamicReverseIndex. A second pass calls
 * createInstances for items that ask for instances, writing one entry per normalized matched text.
 * Each return path stores the string table and runs down the index, and the finally block clears
 * the query cache.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.config.Key;
import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.data.AttributeIterator;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.nlp.openclass.OpenClassItemConfig;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.ComputedRangesLite;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntObjectHashMap;

import java.util.Map;

public class OpenClass {
    static {
        String cvsid = "$Id: OpenClass.java 42649 2012-06-18 16:26:55Z dev.one@vcs.example $";
    }

    /**
     * Indexed by token position. A slot holds {start, end} of the range that owns that position,
     * {-1, -1} once that range is invalidated or cleared, or null if the slot was never written.
     * addRange grows the array when a range ends past its length.
     */
    protected int[][] rangeCache = new int[2048][];
    /**
     * Stays null when the config key is absent or the lookup throws; hasConfiguration reports
     * exactly that.
     */
    OpenClassItemConfig[] items = null;

    /**
     * Keeps the configured items in the map's value iteration order, and findItemIndex returns
     * positions in that array. Any exception is swallowed, which leaves items null, so indexIML
     * later takes its no-configuration path.
     */
    public OpenClass() {
        try {
            Map m = (Map)Execution.context().config().get(new Key("nlp.openclass-item"));
            if (m != null) {
                this.items = (OpenClassItemConfig[])m.values().toArray(new OpenClassItemConfig[0]);
            }

        } catch (Exception ex) {
        }

    }

    private boolean hasConfiguration() {
        if (this.items == null) {
            return false;
        }

        return true;
    }

    /**
     * Linear search on exact name equality that returns -1 when nothing matches. It needs items to
     * be non-null; indexIML checks hasConfiguration before it gets here.
     */
    private int findItemIndex(String entity) {
        String lookFor = entity;
        int i = 0;
        while (i < this.items.length) {
            if (lookFor.compareTo(this.items[i].getName()) == 0) {
                return i;
            }

            ++i;
        }

        return -1;
    }

    /**
     * Sets every element to -1 instead of nulling slots, so slot arrays are reused across
     * documents. A -1 start never equals a position, so isMatch rejects cleared slots.
     */
    protected synchronized void clear(int[][] array) {
        int i = 0;
        while (i < array.length) {
            if (array[i] != null) {
                int j = 0;
                while (j < array[i].length) {
                    array[i][j] = -1;
                    ++j;
                }
            }

            ++i;
        }

    }

    private synchronized void copy(int[][] array1, int[][] array2) {
        int i = 0;
        while (i < array1.length) {
            array2[i] = array1[i];
            ++i;
        }

    }

    /**
     * Allocates an array of exactly the requested size and copies the current rangeCache slot
     * references into it, so existing ranges survive. For example, addRange(3, 2050) on the
     * initial 2048-slot cache grows it to 2051 slots.
     */
    private synchronized boolean resize(int[][] array, int size) {
        if (size > Integer.MAX_VALUE) {
            return false;
        }


        int[][] buf = new int[size][];
        copy(this.rangeCache, buf);
        this.rangeCache = buf;
        return true;
    }

    /**
     * Records a range unless an existing range already covers it, by writing the pair into every
     * slot from start to end. Each slot gets its own array, so a later invalidation touches only
     * slots whose pair still matches. Example: addRange(2,5) then addRange(4,9) invalidates {2,5}
     * at slots 2..5, then writes {4,9} into slots 4..9, leaving slots 2 and 3 at {-1,-1}.
     */
    protected synchronized void addRange(int start, int end) {
        if ((end >= this.rangeCache.length) &&
                (!resize(this.rangeCache, (end) + 1))) {
            return;
        }

        if (isSubsummed(start, end)) {
            return;
        }

        int i = start;
        while (i <= end) {
            if (this.rangeCache[i] == null) {
                this.rangeCache[i] = new int[]{start, end};
            } else {
                this.rangeCache[i][0] = start;
                this.rangeCache[i][1] = end;
            }

            ++i;
        }

    }

    // True if a longer (or equally long, not earlier-starting) cached range already covers
    // this one; smaller overlapping ranges are invalidated along the way.
    private synchronized boolean isSubsummed(int start, int end) {
        // Length is end minus start, so a single-token range has length 0.
        int len = end - start;

        int i = start;
        while (i <= end) {
            if (this.rangeCache[i] != null) {
                int[] r = this.rangeCache[i];
                if ((r[0] != -1) && (r[1] != -1)) {
                    int rlen = r[1] - r[0];
                    if (rlen > len) {
                        return true;
                    }
                    // Ties go to the existing range when it starts at or after the new one, so
                    // adding the same range twice keeps only the first.
                    if ((rlen == len) &&
                            (r[0] >= start)) {
                        return true;
                    }
                }
            }


            ++i;
        }

        // Reached only when no existing range wins. Every live range seen here is shorter, or just
        // as long and starting earlier, and is removed in favour of the new one.
        i = start;
        while (i <= end) {
            if (this.rangeCache[i] != null) {
                int[] r = this.rangeCache[i];
                if ((r[0] != -1) && (r[1] != -1)) {
                    // Marks the losing range dead at every slot it owns.
                    invalidateRange(r[0], r[1]);
                }
            }

            ++i;
        }

        return false;
    }

    /**
     * Clears only slots whose pair is exactly (s, e), so slots since taken over by another range
     * keep their owner.
     */
    private void invalidateRange(int s, int e) {
        for (int j = s; j <= e; ++j) {
            int[] slot = this.rangeCache[j];
            if ((slot != null) && (slot[0] == s) && (slot[1] == e)) {
                slot[0] = -1;
                slot[1] = -1;
            }
        }
    }

    /**
     * True only at the first position of a live range, because only there does a slot's start
     * equal its index. Scanning all positions therefore yields each surviving range exactly once.
     * The index must be within the cache length.
     */
    protected boolean isMatch(int index) {
        if (this.rangeCache[index] == null) {
            return false;
        }

        if (this.rangeCache[index][0] != index) {
            return false;
        }

        return true;
    }

    /**
     * A null enabled flag counts as true. Failures during the setup checks become
     * OPEN_CLASS_CONFIGURATION_ERROR; later failures become OPEN_CLASS_CREATION_FAILED.
     */
    public void indexIML(String collectionName, Boolean enabled, TaskStatus status)
            throws UnstructuredDataException {
        ArchExecution context = ArchExecution.context();


        if (status.isInterrupted()) {
            CMLogEvents.recordCmTaskInterrupted();
            throw new TaskInterruptError();
        }

        try {
            boolean reload = false;
            // Created before the checks, so even the disabled and empty-collection exits can call
            // runDown(true) on it.
            DynamicReverseIndex dri = new DynamicReverseIndex(collectionName, "openclass");

            AttributeIterator itIMLEntities = null;
            Language lang = null;
            IndexService service = null;
            boolean found;
            try {
                if (enabled == null) {
                    enabled = Boolean.TRUE;
                }

                if (!hasConfiguration()) {
                    context.log().event(2, "OPEN_CLASS_PROCESSING_HAS NO CONFIGURATION", collectionName);

                    context.revisionManager().addComment("Open class processing is disabled.");
                    context.stringtable().store();
                    dri.runDown(true);
                    context.rundown();
                    return;
                }


                if (Boolean.FALSE.equals(enabled)) {
                    context.log().event(2, "OPEN_CLASS_PROCESSING_TURNED_OFF", collectionName);

                    context.revisionManager().addComment("Open class processing is disabled.");
                    context.stringtable().store();
                    dri.runDown(true);
                    context.rundown();
                    return;
                }


                // A collection id of zero or less is handled as an empty collection.
                int colId = context.getUDS().getCollectionId(collectionName);
                if (colId <= 0) {
                    context.log().event(2, "EMPTY COLLECTION SKIPPING OPENCLASS ", collectionName);

                    context.revisionManager().addComment("Collection was empty, skipping open class.");
                    context.stringtable().store();
                    dri.runDown(true);
                    context.rundown();
                    return;
                }


                lang = context.language();

                itIMLEntities = context.ontology().getData().getAllAttributes(2, OntologyAttribute.IML);
                service = context.index();

                // found becomes true for every IML attribute, including ones later skipped as
                // unconfigured or disabled, so the "none defined" path means the iterator produced
                // nothing.
                found = false;
            } catch (Exception ex) {
                throw new UnstructuredDataException("OPEN_CLASS_CONFIGURATION_ERROR", ex);
            }

            while (itIMLEntities.next()) {
                found = true;

                if (status.isInterrupted()) {
                    CMLogEvents.recordCmTaskInterrupted();
                    throw new TaskInterruptError();
                }


                OntologyEntity imlEntity = itIMLEntities.entity();
                String entityName = imlEntity.getName();

                int itemIndex = findItemIndex(entityName);
                if (itemIndex < 0) {
                    continue;
                }

                if (!this.items[itemIndex].isEnabled()) {
                    continue;
                }


                String imlExpression = itIMLEntities.attribute().toString();

                // An expression that uses OPENCLASS can depend on entries written earlier in this
                // loop. So the string table is stored, the index is run down with false and the
                // collection data is reloaded before evaluating.
                if (imlExpression.indexOf("OPENCLASS") > -1) {
                    reload = true;
                }

                if (reload) {
                    context.stringtable().store();
                    dri.runDown(false);
                    Execution.context().getUDS().reloadCollectionData(collectionName);
                    reload = false;
                }

                IndexQueryResult result = null;
                try {
                    // An evaluation failure is logged at level 0 and skips only this entity; the
                    // loop goes on.
                    result = service.evaluateUnscored(imlExpression, collectionName, lang);
                } catch (Exception ex) {
                    context.log().event(0, "OPEN_CLASS_EVALUATION_FAILED", entityName, imlExpression, ex);

                    continue;
                }

                if (result != null) {
                    MatchLite data = result.getData();
                    if (context.log().shouldLog(4)) {
                        context.log().event(4, "OPEN_CLASS_RESULT", new Object[]{entityName, imlExpression, data.toString()});
                    }


                    // Gathers this entity's surviving ranges per document before they become a
                    // single index entry.
                    ComputedMatchLite tempVector = new ComputedMatchLite();
                    if (!data.isEmpty()) {
                        int writtenRangeCount = 0;
                        int writtenDocCount = 0;

                        // Walks match positions; getNextPos returning a negative value ends the
                        // loop.
                        for (int mpos = 0; mpos >= 0; mpos = data.getNextPos(mpos)) {
                            writtenRangeCount = 0;
                            int doc = data.getDocId(mpos);
                            if (doc != -1) {
                                int rangeCount = data.getRangeCount(mpos);
                                if (rangeCount > 0) {
                                    // Cleared per document so ranges from the previous document
                                    // cannot survive into this one.
                                    clear(this.rangeCache);
                                    int r = 0;
                                    while (r < rangeCount) {
                                        int start = data.getRangeStart(mpos, r);
                                        int stop = data.getRangeStop(mpos, r);
                                        // Ranges with a negative start or stop are ignored.
                                        if ((start >= 0) && (stop >= 0)) {
                                            addRange(start, stop);
                                        }
                                        ++r;
                                    }

                                    ComputedRangesLite tempRange = new ComputedRangesLite();
                                    // Emits surviving ranges in ascending start order, one per
                                    // range.
                                    int i = 0;
                                    while (i < this.rangeCache.length) {
                                        if (isMatch(i)) {
                                            int start = this.rangeCache[i][0];
                                            if (i == start) {
                                                int stop = this.rangeCache[i][1];
                                                tempRange.append(start, stop);
                                                ++writtenRangeCount;
                                            }
                                        }

                                        ++i;
                                    }

                                    // Documents with no valid range are left out of the entity's
                                    // entry.
                                    if (writtenRangeCount != 0) {
                                        tempVector.addDocument(doc, tempRange);
                                        ++writtenDocCount;
                                    }
                                }
                            }
                        }

                        // The entity gets an entry only when at least one document contributed
                        // ranges.
                        if (writtenDocCount > 0) {
                            TIntObjectHashMap map = tempVector.decompile();
                            RangeEntryLite rel = new RangeEntryLite(map);
                            if (context.log().shouldLog(4)) {
                                context.log().event(4, "OPEN_CLASS_ENTRY", new Object[]{entityName, rel.prettyPrintExcerpt("    ")});
                            }

                            dri.writeEntry(entityName, rel);
                        }

                    }

                }

            }

            // With no IML attributes at all, the run logs the fact, notes it in the revision
            // comment and finishes without the instance pass.
            if (!found) {
                context.log().event(2, "NO_OPEN_CLASS_IMS_DEFINED", collectionName);

                context.revisionManager().addComment("No open class IML was defined.");
                context.stringtable().store();
                dri.runDown(true);
                context.rundown();
                return;
            }


            // The store, run down and reload happen once, before the first item that creates
            // instances, so its OPENCLASS queries see the first pass's entries. A failure there is
            // logged and the pass continues.
            boolean needToRunDown = true;

            for (int i = 0; i < this.items.length; ++i) {
                if (status.isInterrupted()) {
                    CMLogEvents.recordCmTaskInterrupted();
                    throw new TaskInterruptError();
                }

                if (this.items[i].createInstances()) {
                    if (needToRunDown) {
                        try {
                            context.stringtable().store();
                            dri.runDown(false);
                            context.getUDS().reloadCollectionData(collectionName);
                        } catch (Exception ex) {
                            context.log().logStackTrace(ex);
                        }
                        needToRunDown = false;
                    }

                    createInstances(i, dri, collectionName, status);
                }
            }


            context.stringtable().store();
            dri.runDown(true);
            context.rundown();
        } catch (Exception oex) {
            throw new UnstructuredDataException("OPEN_CLASS_CREATION_FAILED", new Object[]{collectionName}, oex);
        } finally {
            // Runs on every exit, including the early returns and failures, and empties the query
            // cache's map.
            LRUQueryCache lruCache = (LRUQueryCache)context.getUDS().getQueryCache();
            lruCache.clearHashMap();
        }
    }

    /**
     * Evaluates OPENCLASS over the item's name and turns each valid match range into an instance.
     * The range's tokens are concatenated without separators, normalized and prefixed with the
     * item name, and the result is registered in the OPENCLASS string table to get an id. Ranges
     * are grouped per id within a document, then merged across documents. At the end, one entry
     * per id is written under the name read back from the table.
     */
    public void createInstances(int itemIndex, DynamicReverseIndex dri, String collectionName, TaskStatus status) {
        TIntObjectHashMap instanceVectors = new TIntObjectHashMap();
        TIntObjectHashMap instanceRanges = null;
        StringTableService sts = null;

        String imlExpression = "OPENCLASS( <" + this.items[itemIndex].getName() + ">)";
        IndexQueryResult result = null;

        UnstructuredDataService uds = null;
        int collectionId = 0;
        ArchExecution context = ArchExecution.context();
        try {
            sts = context.stringtable();
            uds = context.getUDS();
            collectionId = uds.getCollectionId(collectionName);
            result = context.index().evaluateUnscored(imlExpression, collectionName, Execution.context().language());
        } catch (Exception ex) {
            context.log().event(0, "OPEN_CLASS_EVALUATION_FAILED", "", imlExpression, ex);
        }

        // An evaluation failure has already been logged; with no result there is nothing to write.
        if (result == null) {
            return;
        }

        MatchLite data = result.getData();

        if (data.isEmpty()) {
            return;
        }

        int mpos = 0;
        int doc = 0;
        int start = 0;
        int stop = 0;
        int rangeCount = 0;
        int startId = -1;
        int lastId = -2;
        for (mpos = 0; mpos >= 0; mpos = data.getNextPos(mpos)) {
            // A fresh per-document map, so ranges from different documents are never merged before
            // addDocument.
            instanceRanges = null;
            instanceRanges = new TIntObjectHashMap();
            doc = data.getDocId(mpos);
            rangeCount = data.getRangeCount(mpos);
            if (rangeCount > 0) {
                for (int r = 0; r < rangeCount; ++r) {
                    if (status.isInterrupted()) {
                        CMLogEvents.recordCmTaskInterrupted();
                        throw new TaskInterruptError();
                    }

                    start = data.getRangeStart(mpos, r);
                    stop = data.getRangeStop(mpos, r);
                    if ((start >= 0) && (stop >= 0)) {
                        String[] tokens = null;
                        try {
                            tokens = uds.getTokens(collectionId, doc, start, stop);
                        } catch (Exception ex) {
                            context.log().logStackTrace(ex);
                        }


                        StringBuffer sb = new StringBuffer();
                        for (int j = 0; j < tokens.length; ++j) {
                            sb.append(tokens[j]);
                        }
                        String rawValue = sb.toString();
                        String normalizedValue = normalizeInstanceName(itemIndex, rawValue);
                        // Example: tokens "New" and "York" give "NewYork", which is passed to the
                        // item's normalizer and then prefixed with the item name.
                        String instanceName = this.items[itemIndex].getName() + normalizedValue;

                        // If the string table put throws, id stays 0 and the range is grouped
                        // under id 0.
                        int id = 0;
                        try {
                            id = sts.put(instanceName, StringTable.TableType.OPENCLASS);
                        } catch (Exception ex) {
                        }
                        ComputedRangesLite rs = (ComputedRangesLite)instanceRanges.get(id);
                        if (rs == null) {
                            rs = new ComputedRangesLite();
                            instanceRanges.put(id, rs);
                            if (startId == -1) {
                                startId = id;
                            }
                            if (id > lastId) {
                                lastId = id;
                            }
                        }
                        rs.append(start, stop);
                    }
                }

                // Adds this document's ranges for each instance to that instance's cross-document
                // vector.
                int[] keys = instanceRanges.keys();
                for (int k = 0; k < keys.length; ++k) {
                    int tokenId = keys[k];
                    RangeEntryLite tempVector = null;
                    tempVector = (RangeEntryLite)instanceVectors.get(tokenId);
                    if (tempVector == null) {
                        tempVector = new RangeEntryLite(1024);
                        instanceVectors.put(tokenId, tempVector);
                    }
                    ComputedRangesLite rs = (ComputedRangesLite)instanceRanges.get(tokenId);
                    tempVector.addDocument(doc, rs);
                }
            }
        }
        // Writes one index entry for each distinct instance id seen in any document.
        int[] keys = instanceVectors.keys();
        for (int k = 0; k < keys.length; ++k) {
            int id = keys[k];
            RangeEntryLite tempVector = (RangeEntryLite)instanceVectors.get(id);
            String name = null;
            try {
                name = sts.get(id, StringTable.TableType.OPENCLASS);
            } catch (Exception ex) {
            }

            dri.writeEntry(name, tempVector);
        }
    }

    /**
     * Returns the input unchanged when the item's normalize throws.
     */
    public String normalizeInstanceName(int itemIndex, String in) {
        String returnValue = in;
        try {
            returnValue = this.items[itemIndex].normalize(in);
        } catch (Exception ex) {
        }

        return returnValue;
    }

    /**
     * Takes exactly one argument, the collection name. A wrong count prints the usage line and
     * exits with status 0. It queries the TOKEN, CONCEPT and BLOCK table sizes, switches to index
     * maintenance mode, runs indexIML with processing enabled and a fresh TaskStatus, and prints
     * the elapsed milliseconds.
     */
    public static void main(String[] args)
            throws Exception {
        StringTableService sts = null;
        if (args.length != 1) {
            System.err.println("Usage OpenClass collection ");
            System.exit(0);
        }
        String collectionName = args[0];
        ArchExecution context = ArchExecution.assureContext();
        try {
            sts = context.stringtable();
            sts.size(StringTable.TableType.TOKEN);
            sts.size(StringTable.TableType.CONCEPT);
            sts.size(StringTable.TableType.BLOCK);
        } catch (Exception ex) {
            context.log().logStackTrace(ex);
        }

        context.setExecutionMode(ExecutionMode.INDEX_MAINTENANCE);

        OpenClass oc = new OpenClass();

        long startTime = System.currentTimeMillis();
        Boolean enabled = new Boolean(true);

        oc.indexIML(collectionName, enabled, new TaskStatus());

        long endTime = System.currentTimeMillis();
        System.err.println("Open Class time for collection " + collectionName + " in Milliseconds: " + (endTime - startTime));
    }
}
