/*
 * Holds per-collection settings that do not depend on the content store, and runs the per-document
 * steps a crawler applies. URL crawl rules and then user document filters decide acceptance and
 * the indexing flag, and selectors enrich documents. Type and encoding detection fill in missing
 * metadata, and prepDocument runs a preprocessor whose state is created lazily and reused across
 * calls until shutdownPreprocessor clears it. The constructor picks language and encoding override
 * alias lists from the dictionary rules, and encoding detection consults them before reading the
 * raw bytes. isAllowedByCrawlRules reads urlChecker without a null check, so initializeURLChecker
 * must run first. Subclasses supply the crawler, the content-source type and the document
 * modification check.
 */
package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.content.common.CrawlRuleStatus;
import com.renrevia.content.common.RegExpURLCheck;
import com.renrevia.content.javahttp.RegexRule;
import com.renrevia.content.urlbuilder.IURLBuilder;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.prep.FatalConverterException;
import com.renrevia.prep.Prep;
import com.renrevia.prep.PrepLogEvents;
import com.renrevia.prep.PreprocessingFilter;
import com.renrevia.prep.Preprocessor;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.StringList;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.i18n.LocaleDetectorFactory;
import com.renrevia.util.i18n.LocaleDetectorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

/**
 * This abstract class represents a collection
 * configuration, with all properties of the collection
 * independent of the Content Store that stores the
 * collection.
 */
public abstract class CollectionConfig implements Cloneable, IContentLogConstants {

    static {
        new String("$Id: CollectionConfig.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    /**
     * Used only while no CollectionInfo is attached (see getCollectionName); toString reads this
     * field directly.
     */
    protected String collectionName = ""; // name of collection
    protected CollectionInfo collection = null;
    /**
     * Starts as the shared default profile until a subclass or caller replaces it.
     */
    protected DocumentFetchProfile dfc = DocumentFetchProfile.defaultProfile;
    protected Crawler crawler; // crawler thread that fetches this

    // collection's content
    protected static final int DEFAULT_DETECTION_BUFFER_LENGTH = 1024;
    /**
     * 20971520 is 20 × 1024 × 1024 bytes; this class only stores and returns the limit through the
     * accessors.
     */
    protected static final int DEFAULT_TRANSFER_SIZE_LIMIT = 20971520; // 20M
    // bytes
    protected int transferSizeLimit = DEFAULT_TRANSFER_SIZE_LIMIT;

    /**
     * When set, buildDisplayURL uses its result instead of the document's own display URL.
     */
    protected IURLBuilder urlBuilder;

    // invokes the document filter(s) after document is
    // fetched
    protected DocumentFilter[] documentFilters = { DocumentFilter.acceptAll };

    protected static final int DEFAULT_RANKING_ITERATIONS = 5;
    /**
     * Only stored and returned here; the default is 5 iterations.
     */
    protected int rankingIterations = DEFAULT_RANKING_ITERATIONS;

    /**
     * Raw lists of DocumentAttributeSelector and DocumentSupertitleSelector objects, applied in
     * list order; null means the apply methods do nothing.
     */
    protected List docAttrSelectors;
    protected List docSupertitleSelectors;
    protected boolean hasUnstructuredAttribute = true;

    /**
     * While null, detectDocumentType leaves every document's type unchanged.
     */
    protected DocumentTypeDetector docTypeDetector = null;
    protected Language defaultLanguage;

    protected CharacterEncoding defaultEncoding;
    /**
     * Null until setValidationConditions replaces it with a fresh HashMap copy of the caller's
     * map.
     */
    protected HashMap validationConditions = null;

    protected boolean preprocessAtCrawltime = false;
    protected boolean forcedPublic = false;
    protected PreprocessingFilter prepFilter;

    //prep states
    protected Preprocessor prep = null;
    /**
     * Seeded with the preprocessor's DTD; iqxmlBufferRestoreLength records that prefix length and
     * is passed to processDocument on every call.
     */
    protected StringBuffer iqxmlBuffer = null;
    protected int iqxmlBufferRestoreLength;
    /**
     * Created with capacity 2 when the preprocessor is first set up, then handed to every
     * processDocument call.
     */
    protected ArrayList inputStreamArray = null;
    /**
     * preserve and keepRaw are reset to null and false at preprocessor setup; with keepRaw false,
     * raw content is cleared after a successful preprocessing.
     */
    protected StringList preserve = null;
    protected boolean keepRaw;
    /**
     * External id of the event that was current when the preprocessor was created; stamped on each
     * successfully preprocessed document.
     */
    protected String prepEventId;
    /**
     * Document types whose converter threw FatalConverterException; later documents of those types
     * skip preprocessing until the preprocessor is rebuilt.
     */
    protected HashSet failedDocTypes;

    // checks URLs against the crawl rules
    protected RegExpURLCheck urlChecker = null;
    
    /**
     * The collection's own RegexRule list; changes take effect only on the next
     * initializeURLChecker call, which merges it with the global rules.
     */
    private List urlChecks = null;

    // document rejection/selection rules specified by Content URL Filter
    // dictionary
    private List globalCrawlRules = null;

    /**
     * To report crawl status of this collection
     */
    protected TaskStatus taskStatus;

    /**
     * Alias list names the constructor matches exactly (case-sensitive String.equals) to find the
     * override lists.
     */
    private static final String DOCUMENT_LANGUAGE_OVERRIDE = "Document Language Override";
    private static final String DOCUMENT_ENCODING_OVERRIDE = "Document Encoding Override";
    private static final int DETECTION_BUFFER_LENGTH = 4096;

    /**
     * Defaults to true; this class only stores and returns it.
     */
    protected boolean storeRejectedUrl = true;

    private static final TreeSet illegalCollectionNames;

    static {
        // The case-insensitive comparator makes "con", "Con" and "CON" all count as the same
        // reserved name.
        illegalCollectionNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        illegalCollectionNames.add("CON");
        illegalCollectionNames.add("PRN");
        illegalCollectionNames.add("AUX");
        illegalCollectionNames.add("NULL");
        illegalCollectionNames.add("COM1");
        illegalCollectionNames.add("COM2");
        illegalCollectionNames.add("COM3");
        illegalCollectionNames.add("COM4");
        illegalCollectionNames.add("COM5");
        illegalCollectionNames.add("COM6");
        illegalCollectionNames.add("COM7");
        illegalCollectionNames.add("COM8");
        illegalCollectionNames.add("COM9");
        illegalCollectionNames.add("LPT1");
        illegalCollectionNames.add("LPT2");
        illegalCollectionNames.add("LPT3");
        illegalCollectionNames.add("LPT4");
        illegalCollectionNames.add("LPT5");
        illegalCollectionNames.add("LPT6");
        illegalCollectionNames.add("LPT7");
        illegalCollectionNames.add("LPT8");
        illegalCollectionNames.add("LPT9");
    }

    /**
     * Stay null when no alias list has the matching name; the override lookups then return null
     * and detection falls through to other methods.
     */
    private AliasList documentLanguageOverrides = null;
    private AliasList documentEncodingOverrides = null;

    /**
     * Scans every alias list; if two lists share an override name, the later one wins. A
     * DictionaryException is logged as a debug event and construction still completes, leaving any
     * list not yet found as null.
     */
    protected CollectionConfig() {
        RuleService ruleService = null;
        try {
            ruleService = Execution.context().rules();
            // looks through all alias lists for the language and
            // encoding override lists
            Iterator it = ruleService.getAliasLists();
            // A null iterator is treated as having no alias lists.
            while (it != null && it.hasNext()) {
                AliasList aliasList = (AliasList) it.next();
                if (aliasList.getName().equals(DOCUMENT_LANGUAGE_OVERRIDE)) {
                    this.documentLanguageOverrides = aliasList;
                } else if (aliasList.getName().equals(
                        DOCUMENT_ENCODING_OVERRIDE)) {
                    this.documentEncodingOverrides = aliasList;
                }
            }
        } catch (DictionaryException ex) {
            // not handled, only logged
            Execution
                    .context()
                    .log()
                    .event(
                            LOG_EVENT,
                            "DEBUG_MESSAGE",
                            "Unhandled, ignored "
                                    + Execution.context().log().getLogStore()
                                            .getStoreUtils()
                                            .getExceptionAsString(ex));
        }

    }

    /**
     * Checks if two documents have differences. This method does NOT fetch any
     * new content
     */
    public abstract boolean isModifiedDocument(Document inRamDoc,
            Document onDiskDoc);

    public boolean hasUnstructuredAttribute() {
        return this.hasUnstructuredAttribute;
    }

    public void setHasUnstructuredAttribute(boolean value) {
        this.hasUnstructuredAttribute = value;
    }

    public abstract Crawler getCrawler() throws CrawlerException;

    /**
     * Delegates to the given store, passing this configuration so the store can select the
     * collection's content.
     */
    public Collection getContent(ContentStore cs) throws ContentStoreException {
        return cs.getContent(this);
    }

    public void setCollection(CollectionInfo collection) {
        this.collection = collection;
    }

    public CollectionInfo getCollection() {
        return collection;
    }

    /**
     * An attached CollectionInfo takes precedence: with setCollectionName("a") and a collection
     * named "b", this returns "b".
     */
    public String getCollectionName() {
        if (collection != null) {
            return collection.getName();
        } else {
            return collectionName;
        }
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public DocumentFetchProfile getDocumentFetchProfile() {
        return this.dfc;
    }

    public void setDocumentFetchProfile(DocumentFetchProfile dfc) {
        this.dfc = dfc;
    }

    /**
     * Add a newly accessed document to the cache
     */
    public void addDocumentToCache(Document doc) {

    }

    /**
     * Gets the document from cache
     */
    public Document getDocumentFromCache(int doc_id) {
        // The base class keeps no cache, so this always returns null and addDocumentToCache does
        // nothing.
        return null;
    }

    /**
     * Sets transfer limit in bytes
     */
    public void setTransferSizeLimit(int newSize) {
        transferSizeLimit = newSize;
    }

    /**
     * Gets transfer limit in bytes
     */
    public int getTransferSizeLimit() {
        return transferSizeLimit;
    }

    /**
     * The base class never asks for existing content to be fetched.
     */
    public boolean fetchExistingContent() {
        return false;
    }

    public void setURLBuilder(IURLBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public IURLBuilder getURLBuilder() {
        return urlBuilder;
    }

    /**
     * Precedence: the URL builder's result if a builder is set, else the document's display URL; a
     * null from either falls back to the fetch URL. A builder returning null yields the fetch URL
     * even when a display URL exists.
     */
    public String buildDisplayURL(Document doc) throws CrawlerException {
        String rc = doc.getDisplayURL();
        if (urlBuilder != null) {
            rc = urlBuilder.buildURL(doc);
        }
        if (rc == null) {
            rc = doc.getFetchURL();
        }
        return rc;
    }

    public void setDocumentTypeDetector(DocumentTypeDetector docTypeDetector) {
        this.docTypeDetector = docTypeDetector;
    }

    /**
     * The type is only changed when a detector is set and returns a non-null type, and each change
     * is logged with the fetch URL.
     */
    public void detectDocumentType(Document doc) {
        if (this.docTypeDetector != null) {
            DocumentType dt = docTypeDetector.getDocumentType(doc);
            if (dt != null) {
                ContentLogEvents.logSettingDocType(dt.getName(), doc
                        .getFetchURL());
                doc.setDocType(dt);
            }
        }
    }

    /**
     * Only the encoding is detected here; no language detection runs.
     */
    public void detectDocumentLocale(Document doc) {
        detectDocumentEncoding(doc);
    }

    public void detectDocumentEncoding(Document doc) {
        // Null documents and documents reporting zero or negative size in K are left unchanged.
        if (doc == null || doc.getDocSizeK() <= 0)
            return;
        // binary documents get the binary encoding; others are detected
        // only if their encoding asks for detection
        CharacterEncoding enc = doc.getEncoding();
        InputStream is = null;
        // The shouldDetect flag is read before any doc type re-detection, so a type found below
        // cannot change whether detection runs.
        boolean detectEncoding = enc.shouldDetect();
        DocumentType doctype = doc.getDocType();
        // A missing or UNKNOWN type is re-detected first, because binary types are handled
        // differently below.
        if (doctype == null || doctype.equals(DocumentType.UNKNOWN)) {
            detectDocumentType(doc); // try again, set doc type
            doctype = doc.getDocType();
        }

        // Binary types always get CE_BINARY, even when the current encoding does not ask for
        // detection.
        if (doctype != null && doctype.isBinary()) {
            doc.setEncoding(CharacterEncoding.CE_BINARY);
        } else if (detectEncoding) {
            String encoding = null;
            // An alias-list override for the display or fetch URL wins and skips both stream reads
            // below.
            encoding = getOverideEncoding(doc);

            // try META CHARSET headers first
            if (encoding == null) {
                // Each stage opens its own RAW stream, so frequency detection reads from the start
                // again; streams are closed in finally and close errors are ignored.
                try {
                    is = doc.getInputStream(DataComponent.RAW);
                    encoding = detectCharsetHeader(is, doc);
                } catch (Exception e) {
                    Execution.context().log().event(e.toString());
                    ContentLogEvents.recordDocumentEncodingFailure(
                            getCollectionName(), doc.getDisplayURL());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                    } catch (IOException ex) {
                    }
                }
            }

            // if CHARSET declaration is not found, resort to character
            // frequency detection
            if (encoding == null) {
                try {
                    is = doc.getInputStream(DataComponent.RAW);
                    Locale loc = LocaleDetectorFactory.getInstance()
                            .detectStreamLocale(is, doctype, null, null);
                    // The detected locale's variant is taken as the encoding name.
                    encoding = loc.getVariant();
                } catch (Exception e) {
                    Execution.context().log().event(e.toString());
                    ContentLogEvents.recordDocumentEncodingFailure(
                            getCollectionName(), doc.getDisplayURL());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                    } catch (IOException ex) {
                    }
                }
            }

            // setEncoding with a name can throw ContentStoreException; it is logged and recorded,
            // and the document keeps its previous encoding.
            try {
                //encoding may be null if exception occurs
                if (encoding != null) {
                    doc.setEncoding(encoding);
                    Execution.context().log().event(4,
                            "URL: " + doc.getFetchURL() + " GOT ENCODING = "
                                    + encoding);
                }
            }

            catch (ContentStoreException e) {
                Execution.context().log().event(e.toString());
                ContentLogEvents.recordDocumentEncodingFailure(
                        getCollectionName(), doc.getDisplayURL());
            }
        }
        return;
    }

    /**
     * Returns the override language only when the document's language is LANG_AUTO or the default
     * language asks for detection; otherwise null. The result is not applied to the document, and
     * exceptions are logged and yield null.
     */
    public String detectDocumentOverrideLanguage(Document doc) {
        InputStream is = null;
        String language = null;
        try {
            if (doc.getLanguage().equals(Language.LANG_AUTO)
                    || (defaultLanguage != null && defaultLanguage
                            .shouldDetect())) {
                language = getOverideLanguage(doc);
            }
        } catch (Exception e) {
            Execution.context().log().event(e.toString());
            ContentLogEvents.recordDocumentLanguageFailure(getCollectionName(),
                    doc.getDisplayURL(), "Detecting Override Language Failed");
        }

        return language;
    }

    public void setDocumentFilters(List docFilters) {
        // The array is sized to the list; an empty list leaves no user filters, so every document
        // passes that stage.
        this.documentFilters = new DocumentFilter[docFilters.size()];
        int idx = 0;
        for (Iterator it = docFilters.iterator(); it.hasNext();) {
            DocumentFilter df = (DocumentFilter) it.next();
            if (df == null) {
                throw new RenreviaRuntimeException("NULL_DOCUMENT_FILTER",
                        new Object[] { docFilters });
            }
            this.documentFilters[idx++] = df;
        }
    }

    public synchronized boolean isAllowedByCrawlRules(Document doc) {
        // Unlike applyDocumentFilters, this does not tolerate a null urlChecker and records no
        // rejection message.
        return urlChecker.checkString(doc.getFetchURL());
    }

    public boolean applyDocumentFilters(Document doc) {
        // Uses a throwaway status, so the rejection message reaches only the document's crawl rule
        // info.
        return applyDocumentFilters(doc, new CrawlRuleStatus());
    }

    /**
     * Applies document Filters - URL filters and other filters
     * @param doc
     * @param crs receives the rejection message if the document was rejected
     * @return true if the document was accepted
     */
    public boolean applyDocumentFilters(Document doc, CrawlRuleStatus crs) {
        // Order: URL rules first, user filters only if the URL passed, stopping at the first
        // filter that rejects. With filters [A, B] and A rejecting, the message becomes "Failed
        // document filter " plus A's name and B is never called.
        boolean accept = true;

        // URL filters
        if (urlChecker != null) {
            accept = urlChecker.checkString(doc.getFetchURL(), crs);
            if (!accept) {
                doc.setCrawlRuleInfo(crs.getMessage());
            }
        }

        // user-defined filters
        if (accept && documentFilters != null) {
            for (int k = 0; k < documentFilters.length; k++) {
                accept = documentFilters[k].accept(doc);
                if (!accept) {
                    // set the filter error message to the CrawlRuleStatus
                    // denoting the filter name which caused the rejection.
                    crs.setMessage("Failed document filter "
                            + documentFilters[k].getName());
                    doc.setCrawlRuleInfo(crs.getMessage());
                    break;
                }
            }
        }

        // mark document as indexable just in case postprocessing is
        // performed
        if (accept) {
            // The flag is set in both outcomes, so a document accepted earlier and rejected now
            // loses its indexing permission.
            doc.setIndexingAllowed(true);
        } else {
            doc.setIndexingAllowed(false);
        }

        return accept;
    }

    public void setRankingIterations(int rankingIterations) {
        this.rankingIterations = rankingIterations;
    }

    public int getRankingIterations() {
        return this.rankingIterations;
    }

    public void setDocumentSupertitleSelectors(List selectors) {
        this.docSupertitleSelectors = selectors;
    }

    public void applyDocumentSupertitleSelectors(Document doc) {
        // One PROCESSING_DOC event is logged per document, then every selector runs in list order
        // on the same document.
        if (this.docSupertitleSelectors != null) {
            Execution.context().log().event(LOG_INFORMATION, "PROCESSING_DOC", doc);
            DocumentSupertitleSelector das;
            for (Iterator it = this.docSupertitleSelectors.iterator(); it
                    .hasNext();) {
                das = (DocumentSupertitleSelector) it.next();
                das.apply(doc);
            }
        }
    }

    public void setDocumentAttributeSelectors(List selectors) {
        this.docAttrSelectors = selectors;

    }

    public void applyDocumentAttributeSelectors(Document doc) {
        // Same pattern as the supertitle selectors: one log event, then every attribute selector
        // in list order.
        if (this.docAttrSelectors != null) {
            Execution.context().log().event(LOG_INFORMATION, "PROCESSING_DOC", doc);
            DocumentAttributeSelector das;
            for (Iterator it = this.docAttrSelectors.iterator(); it.hasNext();) {
                das = (DocumentAttributeSelector) it.next();
                das.apply(doc);
            }
        }
    }

    @Override
    public String toString() {
        // Uses the collectionName field, so a name held only by an attached CollectionInfo does
        // not appear.
        String rc = super.toString();
        rc += "(" + collectionName + ")";
        return rc;
    }

    public void setDefaultLanguage(Language language) {
        this.defaultLanguage = language;
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultEncoding(CharacterEncoding encoding) {
        this.defaultEncoding = encoding;
    }

    public CharacterEncoding getDefaultEncoding() {
        return defaultEncoding;
    }

    /**
     * Description: Looks up the overriding Language of a document by its
     * display URL, then by its fetch URL
     * 
     * @param doc
     *            document whose Language we want to override
     */
    private String getOverideLanguage(Document doc) {
        String docLanguageOverride = null;

        // The display URL is looked up first and the fetch URL only if that gives no alias; with
        // no override list, the result is null.
        if (documentLanguageOverrides != null) {
            docLanguageOverride = documentLanguageOverrides.getWordAlias(doc
                    .getDisplayURL());
            if (docLanguageOverride == null) {

                docLanguageOverride = documentLanguageOverrides.getWordAlias(doc
                        .getFetchURL());
            }
        }
        return docLanguageOverride;
    }

    /**
     * Description: Looks up the overriding Encoding of a document by its
     * display URL, then by its fetch URL
     * 
     * @param doc
     *            document whose Encoding we want to override
     */
    private String getOverideEncoding(Document doc) {
        String docEncodingOverride = null;
        if (documentEncodingOverrides != null) {
            docEncodingOverride = documentEncodingOverrides.getWordAlias(doc
                    .getDisplayURL());
            if (docEncodingOverride == null) {
                docEncodingOverride = documentEncodingOverrides
                        .getWordAlias(doc.getFetchURL());

            }
        }
        return docEncodingOverride;
    }

    // generates IQXML for crawled documents directely
    public boolean generatesIQXML() {
        // The base class never produces IQXML directly during crawling.
        return false;
    }

    @Override
    public Object clone() {
        CollectionConfig rc = null;

        try {
            // Object.clone copies fields shallowly, so the clone shares lists, filters, the URL
            // checker and preprocessor state; only collection and crawler are cleared to unbind
            // the copy.
            rc = (CollectionConfig) super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }

        // clear any resources
        rc.collection = null;
        rc.crawler = null;
        return rc;
    }

    public boolean prepDocument(TaskStatus status, Document doc, int count,
            Integer size) throws ContentStoreException {

        // Documents already in IQXML form count as preprocessed without running the preprocessor.
        if (doc.isDirectIQXML()) {
            return true;
        }

        try {

            //initialize resources if not yet done
            if (prep == null) {
                prep = Prep.getPreprocessor();
                iqxmlBuffer = new StringBuffer(prep.getDTD());
                iqxmlBufferRestoreLength = iqxmlBuffer.length();
                inputStreamArray = new ArrayList(2);
                preserve = null;
                keepRaw = false;
                prepEventId = Execution.context().eventManager()
                        .getCurrentEvent().getExternalId();

                failedDocTypes = new HashSet(); //not a real concurrent hashmap
            }

            //does document have content?
            Map contentMap = doc.getContentMap();
            // No content map or no RAW component returns false without touching any document data.
            if (contentMap == null) {
                return false;
            }

            DocData ddRaw = (DocData) contentMap.get(DataComponent.RAW);
            if (ddRaw == null) {
                return false;
            }

            boolean success = false;
            // A type that failed fatally earlier is skipped and returns false, sparing a converter
            // known to fail.
            if (failedDocTypes.contains(doc.getDocType()) == false) {
                //backup gzipped data
                byte[] gzipData = ddRaw.getGzipData();

                try {
                    //process document
                    success = prep.processDocument(status, this, doc, preserve,
                            iqxmlBuffer, iqxmlBufferRestoreLength, count, size,
                            inputStreamArray);
                }

                catch (FatalConverterException ex) {
                    // Recording the type makes later documents of it skip conversion; this call
                    // then returns false and restores the raw data below.
                    failedDocTypes.add(doc.getDocType());
                    PrepLogEvents.recordPreprocessFatalConverterError(doc
                            .getDocType().getName(), ex);
                }

                //restore raw data
                if (success) {
                    doc.setPrepEventId(prepEventId);
                    if (keepRaw) {
                        ddRaw.setGzipData(gzipData);
                        doc.setContent(DataComponent.RAW, ddRaw);
                    } else {
                        doc.clearModifiedContent(DataComponent.RAW);
                    }
                } else {
                    // On failure the saved raw data is restored so the document keeps its original
                    // content.
                    ddRaw.setGzipData(gzipData);
                    doc.setContent(DataComponent.RAW, ddRaw);
                }

            }

            return success;
        }

        catch (Exception ex) {
            // Every exception, checked or unchecked, reaches callers wrapped in a
            // ContentStoreException.
            throw new ContentStoreException(ex);
        }

    }

    /**
     * The next prepDocument call builds a new preprocessor, buffer and failed-type set from
     * scratch.
     */
    public synchronized void shutdownPreprocessor() {
        if (prep != null) {
            prep.shutdownConverters();
            prep = null;
            prepEventId = null;
        }
    }

    /**
     * forced public storages accessible by anyone
     * @see Document.isForcedPublic()
     */
    public boolean isForcedPublic() {
        return this.forcedPublic;
    }

    /**
     * forced public storages accessible by anyone
     * @see Document.isForcedPublic()
     */

    public void setForcedPublic(boolean flag) {
        this.forcedPublic = flag;
    }

    /**
     * checks if collection name is a reserved windows word
     */
    public static void validateCollectionName(String name)
            throws IllegalCollectionNameException {
        // These are Windows reserved device names; the check ignores case, so "lpt1" is rejected
        // just like "LPT1".
        if (illegalCollectionNames.contains(name)) {
            throw new IllegalCollectionNameException(
                    "COLLECTION_NAME_IS_RESERVED_WORD", name);
        }
    }

    /**
     * Sets map of IStorageValidationCondition / Options -- optimized
     * preprocessing
     */
    public void setValidationConditions(Map conditionMap) {
        // A new map is built and filled, so later changes to the caller's map do not reach this
        // configuration.
        this.validationConditions = new HashMap();
        this.validationConditions.putAll(conditionMap);
    }

    /**
     * Returns map of IStorageValidationCondition / Options -- optimized
     * preprocessing
     */
    public Map getValidationConditions() {
        return this.validationConditions;
    }

    /**
     * Sets true/false if crawler and preprocessor must preprocess docs
     * at crawl time
     */
    public void setShouldPrepAtCrawltime(boolean newValue) {
        this.preprocessAtCrawltime = newValue;
    }

    /**
     * Returns true if crawler and preprocessor must preprocess docs
     * at crawl time
     */
    public boolean shouldPrepAtCrawltime() {
        return this.preprocessAtCrawltime;
    }

    /**
     * Preprocessing Filter, which tells crawler which document to preprocess
     */
    public void setPreprocessingFilter(PreprocessingFilter prepFilter) {
        this.prepFilter = prepFilter;
    }

    /**
     * Preprocessing Filter, which tells crawler to preprocess a document or not
     * @return Returns the prepFilter.
     */
    public PreprocessingFilter getPreprocessingFilter() {
        return prepFilter;
    }

    public List getDocAttrSelectors() {
        return this.docAttrSelectors;
    }

    public List getDocSupertitleSelectors() {
        return this.docSupertitleSelectors;
    }

    public DocumentFilter[] getDocumentFilters() {
        return documentFilters;
    }

    public List getUrlChecks() {
        return urlChecks;
    }

    public void setUrlChecks(List urlChecks) {
        this.urlChecks = urlChecks;
    }

    /**
     * Contains the global URL reject and accept Regex rules.
     * @return the global rules, or an empty list if none are set
     */
    public List getGlobalCrawlRules() {
        if (globalCrawlRules == null) {
            // Callers get the shared immutable empty list, so they must not add to the result when
            // no rules were set.
            return Collections.EMPTY_LIST;
        }
        return globalCrawlRules;
    }

    public void setGlobalCrawlRules(List globalCrawlRules) {
        this.globalCrawlRules = globalCrawlRules;
    }

    public RegExpURLCheck getURLChecker() {
        return urlChecker;
    }

    /**
     * Initializes the URL Checker with all the Rules that apply to this Collection - Accept / Reject,
     * both the collection's own and the global ones. <br>
     * A rule with an invalid regex is logged and does not apply.
     */
    public synchronized void initializeURLChecker() {
        // Builds a fresh checker each call, adding collection rules before global ones with each
        // rule's accept and global flags.
        urlChecker = new RegExpURLCheck();
        List allRules = new ArrayList();
        if (this.urlChecks != null) {
            allRules.addAll(this.urlChecks);
        }
        if (this.globalCrawlRules != null) {
            allRules.addAll(this.globalCrawlRules);
        }

        Iterator it = allRules.iterator();
        while (it.hasNext()) {
            RegexRule rule = (RegexRule) it.next();
            String pattern = rule.getPattern();
            boolean allowed = rule.isAllowPattern();
            boolean isGlobal = rule.isGlobalRule();
            try {
                urlChecker.addRule(pattern, allowed, isGlobal);
            } catch (PatternSyntaxException ex) {
                // A rule whose pattern fails to compile is logged by kind and left out, while the
                // remaining rules still get added.
                if (allowed)
                    // if its an accept rule, it wont apply.
                    ContentLogEvents.recordBadAcceptCrawlRule(
                            getCollectionName(), pattern, ex);
                else
                    // if its a reject rule, it may have rejected something that
                    // should not have been rejected.
                    ContentLogEvents.recordBadRejectCrawlRule(
                            getCollectionName(), pattern, ex);
            }
        }

    }

    public synchronized void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public synchronized TaskStatus getTaskStatus() {
        // Created lazily, so callers always get a non-null status object.
        if (this.taskStatus == null) {
            this.taskStatus = new TaskStatus();
        }
        return this.taskStatus;
    }

    public boolean isStoreRejectedUrl() {
        return storeRejectedUrl;
    }

    public void setStoreRejectedUrl(boolean storeRejectedUrl) {
        this.storeRejectedUrl = storeRejectedUrl;
    }

    public abstract ContentSourceType getCSType();

    /**
     * Reads up to the first 4096 bytes into one buffer; when the buffer is full the read length
     * becomes 0, which ends the loop. Only HTML and XML types are scanned, other types return
     * null, and read errors are recorded and yield null.
     */
    private String detectCharsetHeader(InputStream is, Document doc) {
        String charset = null;
        // A null doc type is neither HTML nor XML, so no charset is scanned and null is returned.
        DocumentType doctype = doc.getDocType();
        try {
            byte bytes[] = new byte[4096];
            int bytesRead = 0, count = 0;

            while ((bytesRead = is.read(bytes, count, 4096 - count)) > 0) {
                count += bytesRead;
            }
            if (DocumentType.HTML.equals(doctype)) {
                charset = LocaleDetectorUtils.detectHTMLCharsetHeader(bytes,
                        count);
            } else if (DocumentType.XML.equals(doctype)) {
                charset = LocaleDetectorUtils.detectXMLCharsetHeader(bytes,
                        count);
            }
        } catch (Exception e) {
            ContentLogEvents.recordDocumentEncodingFailure(getCollectionName(),
                    doc.getDisplayURL());
            e.printStackTrace();
        }
        return charset;

    }

}
