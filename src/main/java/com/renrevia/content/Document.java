/*
 * Represents one document of a collection: its identity (UUID, doc id, collection), URLs, language
 * and encoding, fetch status, timestamps, deletion state and ranking values, plus its content and
 * its attribute and supertitle sets. Language and encoding fall back lazily, first to the
 * collection config and then to the class defaults. Content components sit in a tracked map that
 * is filled on demand from the content store reached through the execution context. Attributes and
 * supertitles sit in tracked sets that are filled once from that store. The "set"/"add" methods
 * mark entries as modified, while the "read" methods load entries without marking them, so callers
 * can fetch only the changes.
 */
package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.Log;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.i18n.LocaleDetectorFactory;
import com.renrevia.util.xml.Node;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * A Document. Defines all the functions that all Documents have to provide.
 * 
 * 
 */
public class Document implements Serializable, IContentLogConstants {
    // All of the protected member functions are considered to be the interface
    // of Document to its derivatives.

    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: Document.java 43042 2012-07-03 23:41:36Z dev.user@corp.example $");
    }

    /**
     * Last-resort defaults, used by getEncoding and getLanguage when neither the document nor its
     * collection config supplies a value.
     */
    public static final CharacterEncoding DEFAULT_ENCODING = CharacterEncoding.ISO_8859_1();
    public static final Language DEFAULT_LANGUAGE = Language.EN_US();

    /**
     * Orders documents by String.compareTo on their external URLs; when either operand is not a
     * Document it returns a large negative constant.
     */
    public static final Comparator compareByExternalURL = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if ((o1 instanceof Document) && (o2 instanceof Document)) {
                Document doc1 = (Document) o1;
                Document doc2 = (Document) o2;
                return doc1.getExternalURL().compareTo(doc2.getExternalURL());
            } else {
                return -2147483647;
            }
        }
    };

    /**
     * Orders documents by ascending doc id using the difference of the ids; for example, ids 3 and
     * 7 give -4, so 3 sorts first.
     */
    public static final Comparator compareByDocId = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            if ((o1 instanceof Document) && (o2 instanceof Document)) {
                Document doc1 = (Document) o1;
                Document doc2 = (Document) o2;
                return doc1.getDocId() - doc2.getDocId();
            } else {
                return -2147483647;
            }
        }
    };

    /**
     * Orders by collection id first and compares doc ids only on a tie; for example, (collection
     * 1, doc 9) against (collection 2, doc 0) gives -1, so the larger doc id still sorts first.
     */
    public static final Comparator compareByCollectionAndDocId = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            int rc;
            if ((o1 instanceof Document) && (o2 instanceof Document)) {
                Document doc1 = (Document) o1;
                Document doc2 = (Document) o2;
                rc = doc1.getCollectionId() - doc2.getCollectionId();
                if (rc == 0) {
                    rc = doc1.getDocId() - doc2.getDocId();
                }
            } else {
                rc = -2147483647;
            }
            return rc;
        }
    };

    /**
     * These codes carry HTTP status values; checkStatusCode accepts any code from 200 to 299.
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_FAILURE = 500;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_UNAUTHORIZED = 401;

    protected CollectionInfo collection; // info on the collection this document belongs to

    /**
     * Transient, so it is null after deserialization; the language and encoding defaults then skip
     * straight to the class constants.
     */
    protected transient CollectionConfig cc;

    protected UUID uuid; // the UUID of this Document

    /**
     * Transient; getContentStore fetches it again from the execution context when it is null.
     */
    protected transient ContentStore cs; // the content store accessor

    /**
     * -1 means no id has been assigned yet; getUniqueId refuses to build a unique id while it is
     * -1.
     */
    protected int docId = -1; // the Document id within that collection

    /**
     * Caches the value encoded from collection id and doc id; -1 means it has not been computed
     * yet.
     */
    protected int uniqueId = -1; // the unique id of this Document

    protected String displayURL;

    protected String externalURL;

    protected int startpt_id; // the ID of the start point that generated
    // this document

    protected Language language; // the Document language

    /**
     * Stays true until setLanguage runs; getLanguage sets it back to true whenever it has to fill
     * in a default.
     */
    protected boolean isDefaultLanguage = true;

    protected CharacterEncoding encoding; // the encoding of the document;

    protected boolean isDefaultEncoding = true;

    protected DocumentType docType; // the doc type

    protected ContentSourceType csType; // the associated content source type

    protected Document parentDoc;

    protected int parentDocId = -1; // the doc id of the parent document

    protected long checksum; // the document checksum

    protected int statusCode; // the document fetch status code

    /**
     * Whole kilobytes, rounded up by setDocSize.
     */
    protected int docSizeK; // the document size in KB

    protected boolean indexingAllowed;

    protected boolean robotTxtAllowed;

    /**
     * Holds the deletion state as loaded; markDeleted holds the pending state, and
     * isDeletedHasChanged compares the two.
     */
    protected boolean isDeleted;

    protected boolean markDeleted;

    protected String etag;

    protected Timestamp creationTime; // the creation time of the doc

    protected Timestamp lastModifiedTime; // time of last update to doc

    protected Timestamp validStartTime; // time doc was valid as of

    protected Timestamp validEndTime; // time doc was valid up to

    protected double recency;

    protected double ranking;

    protected int docLevel;

    protected boolean directIQXML; // if iqxml crawling set to true

    protected StringBuffer crawlRuleInfo;

    protected String crawlEventId;

    protected String prepEventId;

    /**
     * Keyed by DataComponent and created lazily by assureContentMap; the tracking lets
     * getModifiedContentMap return only entries changed through setContent.
     */
    protected TrackedHashMap contentMap = null;

    protected TrackedHashSet attributeSet = null;

    protected TrackedHashSet superTitleSet = null;

    /**
     * These flags ensure that each set is loaded from the content store at most once; the read and
     * set-initializing methods also raise them.
     */
    protected boolean attributeInitialized = false;

    protected boolean supertitleInitialized = false;

    /**
     * -1 means not computed yet; getIQXMLWeight stores the looked-up value here.
     */
    protected transient int iqxmlWeight = -1;

    protected transient HashMap miscFields = null;

    protected transient int forwardLinkCount;

    protected transient Collection referers;

    /**
     * Updated by every call to getContent and returned by getLastInputStreamLength.
     */
    protected transient int lastInputStreamLength;

    /**
     * Constructor.
     */
    public Document() {
        // Each new document gets a fresh UUID from the execution context and starts with an
        // UNKNOWN type.
        uuid = Execution.context().uuids().getUUID();
        docType = DocumentType.UNKNOWN;
    }

    protected Document(final CollectionConfig cc) {
        this(); // call self
        this.cc = cc;
        // The collection info is taken from the config, so both stay consistent for this document.
        collection = cc.getCollection();
    }

    /**
     * Constructor.
     */
    protected Document(final CollectionInfo collection) {
        this(); // call self
        this.collection = collection;
    }

    /**
     * Rebuilds a document that already exists in the store: it reuses the stored UUID instead of
     * generating one, and UUID.fromString throws IllegalArgumentException on a malformed string.
     */
    protected Document(
        final CollectionInfo collection,
        final String uuid,
        final int docId,
        final ContentStore cs) {
        this.collection = collection;
        this.uuid = UUID.fromString(uuid);
        this.docId = docId;
        this.cs = cs;
        docType = DocumentType.UNKNOWN;
    }

    public Document(final Document orig) {
        // Field initializers run first (docId -1 and so on), then sync overwrites every instance
        // field with the value from orig, including uuid.
        sync(this, orig);
    }

    public void sync(final Document orig) {
        sync(this, orig);
    }

    /**
     * Copies every non-static field, transient ones included, from orig into newDoc by reflection.
     * The copy is shallow, so both documents share the same content map, sets and buffers. Fields
     * are copied class by class, from the topmost superclass down to the runtime class of newDoc.
     * A field that cannot be read or written is logged as a fatal event, and the copy moves on to
     * the next field.
     */
    public static void sync(final Document newDoc, final Document orig) {
        final ArrayList classes = new ArrayList();
        Class c = newDoc.getClass();
        classes.add(c);
        Class parentClass = c.getSuperclass();
        // Builds the list with Object at the front and newDoc's own class at the end, by inserting
        // each superclass at index 0.
        do {
            classes.add(0, parentClass);
            parentClass = parentClass.getSuperclass();
        } while(parentClass != null);

        for(final Iterator it = classes.iterator(); it.hasNext();) {
            c = (Class) it.next();
            final java.lang.reflect.Field[] fields = c.getDeclaredFields();
            for(int i = 0; i < fields.length; i++) {
                final java.lang.reflect.Field field = fields[i];
                // Static fields are skipped because they belong to the class, not to either
                // instance.
                if((field.getModifiers() & java.lang.reflect.Modifier.STATIC) == 0) {
                    try {
                        field.set(newDoc, field.get(orig));
                    } catch(final IllegalArgumentException ex) {
                        Execution.context().log().event(
                            LOG_FATAL,
                            "UNABLE_TO_SET_FIELD",
                            new Object[] {
                                field.getName(),
                                newDoc.getClass().getName(),
                                c.getName() });
                    } catch(final IllegalAccessException ex) {
                        Execution.context().log().event(
                            LOG_FATAL,
                            "UNABLE_TO_SET_FIELD",
                            new Object[] {
                                field.getName(),
                                newDoc.getClass().getName(),
                                c.getName() });
                    }
                }
            }
        }
    }

    /**
     * Does nothing in this class, and the lastUpdate flag is not used here.
     */
    public void afterUpdateHook(final boolean lastUpdate) throws RenreviaException {
        return;
    }

    public String getUUID() {
        return uuid.toString();
    }

    public void setCollection(final CollectionInfo collection) {
        this.collection = collection;
    }

    public CollectionInfo getCollection() {
        return collection;
    }

    /**
     * Returns -1 when no collection is attached.
     */
    public int getCollectionId() {
        if(collection != null) {
            return collection.getId();
        } else {
            return -1;
        }
    }

    protected void setDocId(final int docId) {
        this.docId = docId;
    }

    public int getDocId() {
        return docId;
    }

    /**
     * Computed once and cached: after the first success, later changes to docId or collection do
     * not alter the returned value. It throws when either id is still -1; the fetch URL is passed
     * along for the error message.
     */
    public int getUniqueId() throws InconsistencyException {
        if(uniqueId == -1) {
            if(docId == -1) {
                throw new InconsistencyException("NO_DOCUMENT_ID", new Object[] { getFetchURL() });
            }
            if((collection == null) || (collection.getId() == -1)) {
                throw new InconsistencyException("NO_COLLECTION_ID", new Object[] { getFetchURL() });
            }
            uniqueId = ContentStoreHelper.encodeUniqueId(collection.getId(), docId);
        }
        return uniqueId;
    }

    public void setDisplayURL(final String displayURL) {
        this.displayURL = displayURL;
    }

    public String getDisplayURL() {
        return displayURL;
    }

    // internal API access fetch URL as external URL
    public void setFetchURL(final String fetchURL) {
        externalURL = fetchURL;
    }

    // for external API renamed fetchURL as external URL and hence this getter
    // as well
    public String getFetchURL() {
        return externalURL;
    }

    public void setExternalURL(final String url) {
        externalURL = url;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public int getStartPointID() {
        return startpt_id;
    }

    public void setStartPointID(final int id) {
        this.startpt_id = id;
    }

    /**
     * A null string leaves the current language unchanged; any failure from Language.decode comes
     * back as a BAD_LANGUAGE ContentStoreException.
     */
    public void setLanguage(final String language) throws ContentStoreException {
        try {
            if(language != null) {
                setLanguage(Language.decode(language));
            }
        } catch(final Exception ex) {
            throw new ContentStoreException("BAD_LANGUAGE", new Object[] { language }, ex);
        }
    }

    /**
     * A crawler-config override wins first. Detection from the node runs only when there is no
     * override and the language field is LANG_AUTO. A detection result that is still LANG_AUTO is
     * recorded as a failure but is stored anyway. Every exception, including a missing crawler
     * config, is logged and recorded rather than thrown.
     */
    public void detectLanguage(final Node n) {
        String language = null;
        try {
            final CrawlerConfig crawlerConfig =
                (CrawlerConfig) CollectionUtils.getConfiguredCollectionsMap().get(getCollection().getName());

            language = crawlerConfig.detectDocumentOverrideLanguage(this);
            // Reads the language field directly rather than through getLanguage, so no default is
            // filled in before the LANG_AUTO check.
            if((language == null) && this.language.equals(Language.LANG_AUTO)) {
                final Locale loc = LocaleDetectorFactory.getInstance().detectIQXMLNodeLocale(n, "UTF-8");
                language = loc.getLanguage();

                if(language.equals(Language.LANG_AUTO)) {
                    ContentLogEvents.recordDocumentLanguageFailure(
                        getCollection().name,
                        getDisplayURL(),
                        "Language Detection by Basis failed. Please check if Basis is installed correctly.");
                }
            }
            if(language != null) {
                setLanguage(language);

            }
        } catch(final Exception e) {
            Execution.context().log().event(e.toString());
            ContentLogEvents.recordDocumentLanguageFailure(
                getCollection().name,
                getDisplayURL(),
                "Language Detection by basis for the iqxml node " + n.toString() + "failed");
        }
    }

    /**
     * Set Language for the document
     * 
     * @param language
     */
    public void setLanguage(final Language language) {
        // Marks the language as explicitly chosen, so getLanguage keeps it even if it equals a
        // default.
        this.language = language;
        isDefaultLanguage = false;
    }

    /**
     * Get computed IQXML weight based on source document type provided by task properties
     * 
     * @return the computed IQXML weight
     */
    public int getIQXMLWeight() throws ContentStoreException {
        // The config entry is looked up by the name of the document type; when no entry exists the
        // weight is 1. A ConfigException is rethrown as a ContentStoreException. The result is
        // cached in a transient field, so each instance looks it up only once.
        if(iqxmlWeight == -1) {
            Integer weight = null;
            try {
                weight =
                    (Integer) Execution.context().config().get(
                        new Key("content.SubCollectionTask.iqxmlToRawRatio[]"),
                        getDocType().getName());
            } catch(final ConfigException ce) {
                throw new ContentStoreException("CANNOT_RETRIEVE_IQXML_WEIGHT", new Object[] { getDocType().getName() }, ce);
            }
            if(weight != null) {
                iqxmlWeight = weight.intValue();
            } else {
                iqxmlWeight = 1;
            }
        }
        return iqxmlWeight;
    }

    /**
     * Get Language for the document Gets document language (or uses collection default if unknown)
     * 
     * @return language
     */
    public Language getLanguage() {
        // Resolution order: an explicit language, then the collection config default, then
        // DEFAULT_LANGUAGE. For example, with no config attached and nothing set, the result is
        // EN_US and isDefaultLanguage becomes true.
        if(language == null) {
            setDefaultLanguage();
            if(language == null) {
                language = DEFAULT_LANGUAGE;
            }
            isDefaultLanguage = true;
        }
        return language;
    }

    /**
     * Set Default language for the document
     */
    protected void setDefaultLanguage() {
        // Without a collection config this leaves language null, so the caller falls back to
        // DEFAULT_LANGUAGE.
        if(cc != null) {
            language = cc.getDefaultLanguage();
        }
    }

    public boolean isDefaultLanguage() {
        return isDefaultLanguage;
    }

    /**
     * Set Encoding for the document
     * 
     * @param encoding
     */
    public void setEncoding(final CharacterEncoding encoding) {
        this.encoding = encoding;
        isDefaultEncoding = false;
    }

    /**
     * A null string leaves the encoding unchanged; any decode failure is wrapped as a BAD_ENCODING
     * ContentStoreException.
     */
    public void setEncoding(final String encoding) throws ContentStoreException {
        try {
            if(encoding != null) {
                setEncoding(CharacterEncoding.decode(encoding));
            }
        } catch(final Exception ex) {
            throw new ContentStoreException("BAD_ENCODING", new Object[] { encoding }, ex);
        }
    }

    /**
     * Get Encoding for the document
     * 
     * @return encoding Gets document encoding
     */
    public CharacterEncoding getEncoding() {
        // Same fallback chain as getLanguage: an explicit value, then the config default, then
        // ISO-8859-1, with isDefaultEncoding set back to true.
        if(encoding == null) {
            setDefaultEncoding();
            if(encoding == null) {
                encoding = DEFAULT_ENCODING;
            }
            isDefaultEncoding = true;
        }
        return encoding;
    }

    /**
     * Sets Default encoding for the document
     */
    protected void setDefaultEncoding() {
        if(cc != null) {
            encoding = cc.getDefaultEncoding();
        }
    }

    public boolean isDefaultEncoding() {
        return isDefaultEncoding;
    }

    public void setDocType(final DocumentType docType) {
        this.docType = docType;
    }

    public DocumentType getDocType() {
        return docType;
    }

    public void setCSType(final ContentSourceType csType) {
        this.csType = csType;
    }

    public ContentSourceType getCSType() {
        return csType;
    }

    public void setParentDocId(final int parentDocId) {
        this.parentDocId = parentDocId;
    }

    public void setParent(final Document parent) {
        parentDoc = parent;
    }

    // returns -1 if there is no parent doc
    public int getParentDocId() throws ContentStoreException {
        // A parent id set directly takes precedence over the attached parent document. If the
        // parent's own id is still -1, an event is logged; the field stays -1, so the next call
        // tries again.
        if(parentDocId == -1) {
            if(parentDoc != null) {
                parentDocId = parentDoc.getDocId();
                if(parentDocId == -1) {
                    Execution.context().log().event(
                        LOG_EVENT,
                        "NO_PARENT_DOCUMENT_ID",
                        new Object[] { this, parentDoc });
                }
            }
        }
        return parentDocId;
    }

    public void setChecksum(final long checksum) {
        this.checksum = checksum;
    }

    /**
     * Instantiates the class from getChecksumClass by reflection (CRC32), runs it over the whole
     * buffer and stores the value. A CRC32 value fits in 32 unsigned bits inside the long.
     */
    public void setChecksum(final byte[] buffer) {
        Class c = getChecksumClass();
        Checksum cs = null;
        try {
            cs = (Checksum) c.newInstance();
        } catch(final Exception ex) {
            throw new RuntimeException(ex);
        }
        cs.update(buffer, 0, buffer.length);
        final long checksum = cs.getValue();
        setChecksum(checksum);
    }

    public long getChecksum() {
        return checksum;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    // Set the docSizeK if the size is already in KB
    public void setDocSizeK(final int docSizeK) {
        this.docSizeK = docSizeK;
    }

    // Set the docSizeK from doc size in bytes
    public void setDocSize(final int docSize) {
        // Ceiling division: 0 bytes give 0 K, 1 byte or 1024 bytes give 1 K, and 1025 bytes give 2
        // K.
        this.docSizeK = ((docSize + 1023) / 1024);
    }

    public int getDocSizeK() {
        return docSizeK;
    }

    public void setIndexingAllowed(final boolean indexingAllowed) {
        this.indexingAllowed = indexingAllowed;
    }

    public boolean isIndexingAllowed() {
        return indexingAllowed;
    }

    public void setETag(final String etag) {
        this.etag = etag;
    }

    public String getETag() {
        return etag;
    }

    public void setCreationTime(final Timestamp creationTime) {
        this.creationTime = creationTime;
    }

    public Timestamp getCreationTime() {
        return creationTime;
    }

    public void setLastModificationTime(final Timestamp lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public Timestamp getLastModificationTime() {
        return lastModifiedTime;
    }

    public void setValidStartTime(final Timestamp validStartTime) {
        this.validStartTime = validStartTime;
    }

    public Timestamp getValidStartTime() {
        return validStartTime;
    }

    public void setValidEndTime(final Timestamp validEndTime) {
        this.validEndTime = validEndTime;
    }

    public Timestamp getValidEndTime() {
        return validEndTime;
    }

    /**
     * Sets both the loaded state and the pending state, so isDeletedHasChanged reports false right
     * after this call.
     */
    public void setIsDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
        markDeleted = isDeleted;
    }

    /**
     * Reports the pending state, which markDeleted may have changed since loading.
     */
    public boolean isDeleted() {
        return markDeleted;
    }

    /**
     * Changes only the pending state; when it differs from the loaded state, isDeletedHasChanged
     * returns true.
     */
    public void markDeleted(final boolean markedDeleted) {
        markDeleted = markedDeleted;
    }

    public boolean isDeletedHasChanged() {
        return markDeleted != isDeleted;
    }

    public void setRecency(final double recency) {
        this.recency = recency;
    }

    public double getRecency() {
        return recency;
    }

    public void setDocLevel(final int docLevel) {
        this.docLevel = docLevel;
    }

    public int getDocLevel() {
        return docLevel;
    }

    public void setDirectIQXML(final boolean directIQXML) {
        this.directIQXML = directIQXML;
    }

    public boolean isDirectIQXML() {
        return directIQXML;
    }

    public void setCrawlRuleInfo(final String crawlRuleInfo) {
        // A null argument keeps any existing rule info instead of clearing it.
        if(crawlRuleInfo != null) {
            this.crawlRuleInfo = new StringBuffer(crawlRuleInfo);
        }
    }

    /**
     * Appends each new entry on its own line; for example, "a" then "b" yields "a\nb".
     */
    public void addCrawlRuleInfo(final String newInfo) {
        if(crawlRuleInfo == null) {
            crawlRuleInfo = new StringBuffer(newInfo);
        } else {
            crawlRuleInfo.append("\n").append(newInfo);
        }
    }

    /**
     * Returns a String representation of the text stored in crawlRuleInfo (null if not set)
     */
    public String getCrawlRuleInfo() {
        String rc = null;
        if(crawlRuleInfo != null) {
            rc = crawlRuleInfo.toString();
        }
        return rc;
    }

    public void setCrawlEventId(final String crawlEventId) {
        this.crawlEventId = crawlEventId;
    }

    public String getCrawlEventId() {
        return crawlEventId;
    }

    public void setPrepEventId(final String prepEventId) {
        this.prepEventId = prepEventId;
    }

    /**
     * Get prep event id; returns crawl event id if iqxml crawl and prep id is not set
     */
    public String getPrepEventId() {
        String rc = prepEventId;
        // With direct IQXML crawling and no prep event id, the crawl event id stands in for it.
        if(directIQXML && (prepEventId == null)) {
            rc = crawlEventId;
        }
        return rc;
    }

    public void setRanking(final double ranking) {
        this.ranking = ranking;
    }

    public double getRanking() {
        return ranking;
    }

    /**
     * Strings are wrapped as UTF-8 data. A null argument still stores a null entry, which releases
     * and replaces any earlier content of that type.
     */
    public void setContent(final DataComponent type, final String data) throws ContentStoreException {
        DocData dd = null;
        if(data != null) {
            dd = new DocData(data, "UTF-8");
        }
        setContent(type, dd);
    }

    public void setContent(final DataComponent type, final byte[] data) throws ContentStoreException {
        DocData dd = null;
        if(data != null) {
            dd = new DocData(data);
        }
        setContent(type, dd);
    }

    public void setContent(final DataComponent type, final InputStream is) throws ContentStoreException {
        DocData dd = null;
        if(is != null) {
            dd = new DocData(is);
        }
        setContent(type, dd);
    }

    /**
     * Synchronized so that concurrent first access cannot create two maps and lose entries.
     */
    protected synchronized void assureContentMap() {
        if(contentMap == null) {
            contentMap = new TrackedHashMap();
        }
    }

    /**
     * Stores loaded content and then clears its modified flag, so the component does not show up
     * in getModifiedContentMap.
     */
    public void readContent(final DataComponent type, final DocData dd) {
        assureContentMap();
        setContent(type, dd);
        contentMap.markModified(type, false);
    }

    /**
     * The previous DocData of the same type is released before it is replaced, so its buffer is
     * not kept alive by this map.
     */
    public void setContent(final DataComponent type, final DocData dd) {
        assureContentMap();
        final DocData tmp = (DocData) contentMap.get(type);
        if(tmp != null) {
            tmp.releaseContent();
        }
        contentMap.put(type, dd);
    }

    public void removeContent(final DataComponent type) {
        assureContentMap();
        final DocData dd = (DocData) contentMap.get(type);
        if(dd != null) {
            dd.releaseContent();
        }
        contentMap.remove(type);
    }

    /**
     * The map's release(type) hands back the entry, whose content is then released; how the map
     * treats the entry is decided inside TrackedHashMap.
     */
    public void releaseContent(final DataComponent type) {
        assureContentMap();
        final DocData dd = (DocData) contentMap.release(type);
        if(dd != null) {
            dd.releaseContent();
        }
    }

    public void releaseContent() {
        assureContentMap();
        for(final Iterator it = contentMap.values().iterator(); it.hasNext();) {
            final DocData dd = (DocData) it.next();
            if(dd != null) {
                dd.releaseContent();
            }
        }
        contentMap.release();
    }

    /**
     * Releases the data and resets the map's tracking for this type, so the component is no longer
     * reported as modified.
     */
    public void clearModifiedContent(final DataComponent type) {
        assureContentMap();
        final DocData dd = (DocData) contentMap.get(type);
        if(dd != null) {
            dd.releaseContent();
        }
        contentMap.reset(type);
    }

    public void clearModifiedContent() {
        assureContentMap();
        for(final Iterator it = contentMap.values().iterator(); it.hasNext();) {
            final DocData dd = (DocData) it.next();
            if(dd != null) {
                dd.releaseContent();
            }
        }
        contentMap.reset();
    }

    /**
     * Fetched from the execution context on first use and cached; synchronized so concurrent
     * callers share one instance.
     */
    protected synchronized ContentStore getContentStore() throws ContentStoreException {
        if(cs == null) {
            cs = Execution.context().content();
        }
        return cs;
    }

    /**
     * Checks the local map first. The store is asked only when the entry is missing or its content
     * is no longer available, and the result is cached, even when it is null. The length of the
     * returned data is also recorded for getLastInputStreamLength; it is 0 when there is no data.
     */
    protected DocData getContent(final DataComponent type) throws ContentStoreException {
        DocData rc = null;

        assureContentMap();

        // look in local map first
        rc = (DocData) contentMap.get(type);
        if((rc == null) || !rc.isContentAvailable()) {
            rc = getContentStore().getDocumentData(this, new DocumentFetchProfile(type));
            contentMap.put(type, rc);
        }

        lastInputStreamLength = rc == null ? 0 : rc.getInputStreamLength();
        return rc;
    }

    /**
     * Unlike getInputStream, this does not check whether the cached content is still available, so
     * it never reloads an entry that is already in the map.
     */
    public InputStream getCurrentInputStream(final DataComponent type) throws ContentStoreException {
        assureContentMap();
        final DocData dd = (DocData) contentMap.get(type);
        if(dd == null) {
            // no data component of the requested type has been loaded so far
            // -> load it
            return getInputStream(type);
        }
        // return currently loaded inputstream
        // -> the caller knows what it is doing here
        return dd.getInputStream();
    }

    /**
     * Gets compressed input stream of data component type
     * 
     * @param type the data component type
     * @return the compressed input stream
     * @throws ContentStoreException
     */
    public InputStream getCompressedInputStream(final DataComponent type) throws ContentStoreException {
        InputStream rc = null;
        final DocData dd = getContent(type);
        if(dd != null) {
            rc = dd.getCompressedInputStream();
        }
        return rc;
    }

    /**
     * Gets compressed input stream length of data component type
     * 
     * @param type the data component type
     * @return the compressed input stream length
     * @throws ContentStoreException
     */
    public int getCompressedInputStreamLength(final DataComponent type) throws ContentStoreException {
        int rc = 0;
        final DocData dd = getContent(type);
        if(dd != null) {
            rc = dd.getCompressedInputStreamLength();
        }
        return rc;
    }

    public InputStream getInputStream(final DataComponent type) throws ContentStoreException {
        InputStream rc = null;
        final DocData dd = getContent(type);
        if(dd != null) {
            rc = dd.getInputStream();
        }
        return rc;
    }

    public int getInputStreamLength(final DataComponent type) throws ContentStoreException {
        int rc = 0;
        final DocData dd = getContent(type);
        if(dd != null) {
            rc = dd.getInputStreamLength();
        }
        return rc;
    }

    public int getLastInputStreamLength() throws ContentStoreException {
        return lastInputStreamLength;
    }

    // This content will be converted to the Document's encoding
    public BufferedReader getRawContentReader() throws ContentStoreException {
        // Binary document types throw BinaryContentException. Text is decoded with getEncoding,
        // which may be a default filled in by that call.
        BufferedReader rc = null;
        if(!getDocType().isBinary()) {
            final DocData dd = getContent(DataComponent.RAW);
            if(dd != null) {
                rc = dd.getReader(getEncoding().getCharset());
            }
        } else {
            throw new BinaryContentException(this, getDocType());
        }
        return rc;
    }

    // This assumes and enforces UTF-8 encoding of IQXML
    public BufferedReader getIQXMLReader() throws ContentStoreException {
        // IQXML is always decoded as UTF-8, whatever encoding the document records.
        BufferedReader rc = null;
        final DocData dd = getContent(DataComponent.IQXML);
        Charset charSet = null;
        charSet = Charset.forName("UTF-8");
        if(dd != null) {
            rc = dd.getReader(charSet);
        }
        return rc;
    }

    /**
     * Returns an empty map when no content has ever been touched, so no map is created just to
     * answer.
     */
    public Map getModifiedContentMap() {
        if(contentMap == null) {
            return Collections.EMPTY_MAP;
        } else {
            return contentMap.modifiedMap();
        }
    }

    /**
     * A read-only view; changes must go through the content methods so that modification tracking
     * stays correct.
     */
    public Map getContentMap() {
        if(contentMap == null) {
            return Collections.EMPTY_MAP;
        } else {
            return Collections.unmodifiableMap(contentMap);
        }
    }

    /**
     * Marks the attributes as initialized, so assureAttributeSet will not load them from the
     * content store.
     */
    protected synchronized void setAttributeIntializing() {
        attributeInitialized = true;
    }

    protected synchronized void setSupertitleIntializing() {
        supertitleInitialized = true;
    }

    /**
     * The flag is raised before the store is called, so any call back into this document during
     * loading finds it set and does not load again. A load failure is ignored, and the set keeps
     * whatever it held by then.
     */
    protected synchronized void assureSupertitleSet() {
        if(superTitleSet == null) {
            superTitleSet = new TrackedHashSet();
        }
        if(!supertitleInitialized) {
            supertitleInitialized = true;
            try {
                Execution.context().content().setSupertitles(this);
            } catch(final Exception ex) {
                // ignore - supertitle will be filled be empty set.
            }
        }
    }

    /**
     * Same one-time loading as for supertitles, with load failures ignored.
     */
    protected synchronized void assureAttributeSet() {
        if(attributeSet == null) {
            attributeSet = new TrackedHashSet();
        }
        if(!attributeInitialized) {
            attributeInitialized = true;
            try {
                Execution.context().content().setAttributes(this);
            } catch(final Exception ex) {
                // ignore - attributes will be filled be empty set.
            }
        }
    }

    public boolean addSupertitle(final String superTitle) {
        assureSupertitleSet();
        return superTitleSet.add(superTitle);
    }

    public boolean addAttribute(final DocumentAttribute attribute) {
        assureAttributeSet();
        return attributeSet.add(attribute);
    }

    public boolean addAttribute(final String attribute, final boolean permanent) {
        return addAttribute(new DocumentAttribute(attribute, permanent));
    }

    // reading != adding
    public boolean readSupertitle(final String superTitle) {
        assureSupertitleSet();
        final boolean rc = superTitleSet.add(superTitle);
        superTitleSet.markModified(superTitle, false);
        supertitleInitialized = true;
        return rc;
    }

    /**
     * Builds the attribute with the given permanence, adds it, and clears its modified flag, as
     * readSupertitle does for supertitles.
     */
    public boolean readAttribute(final String attribute, final boolean permanent) {
        assureAttributeSet();
        final DocumentAttribute da = new DocumentAttribute(attribute, permanent);
        final boolean rc = attributeSet.add(da);
        attributeSet.markModified(da, false);
        attributeInitialized = true;
        return rc;
    }

    /**
     * Collects the entries into a separate set before removing them, so the tracked set is not
     * changed while it is being iterated. Returns the removed supertitles.
     */
    public Set clearSupertitles() {
        final Set rc = new HashSet();
        assureSupertitleSet();
        for(Iterator it = superTitleSet.iterator(); it.hasNext();) {
            rc.add(it.next());
        }
        for(Iterator it = rc.iterator(); it.hasNext();) {
            superTitleSet.remove(it.next());
        }
        return rc;
    }

    /**
     * Each non-permanent attribute is marked modified before it is removed through the iterator,
     * so the removal is reported as a change; permanent ones remain.
     */
    public Set clearNonPermanentAttributes() {
        final Set rc = new HashSet();
        assureAttributeSet();
        for(final Iterator it = attributeSet.iterator(); it.hasNext();) {
            final DocumentAttribute da = (DocumentAttribute) it.next();
            if(!da.isPermanent()) {
                rc.add(da);
                attributeSet.markModified(da, true);
                it.remove();
            }
        }
        return rc;
    }

    public Set getModifiedSupertitles() {
        assureSupertitleSet();
        return superTitleSet.modifiedSet();
    }

    public Set getModifiedAttributes() {
        assureAttributeSet();
        return attributeSet.modifiedSet();
    }

    public Set getSupertitles() {
        assureSupertitleSet();
        return Collections.unmodifiableSet(superTitleSet);
    }

    public Set getAttributes() {
        assureAttributeSet();
        return Collections.unmodifiableSet(attributeSet);
    }

    public boolean hasSupertitle(final String superTitle) {
        assureSupertitleSet();
        return superTitleSet.contains(superTitle);
    }

    public boolean hasAttribute(final DocumentAttribute attribute) {
        assureAttributeSet();
        return attributeSet.contains(attribute);
    }

    public boolean shouldCrawl() {
        return shouldProcess();
    }

    /**
     * All three must hold: indexing is allowed, the pending delete flag is clear, and the status
     * is 2xx. For example, status 304 gives false.
     */
    public boolean shouldProcess() {
        return (isIndexingAllowed() && !isDeleted() && checkStatusCode());
    }

    public boolean checkStatusCode() {
        boolean rc = false;
        final int code = getStatusCode();
        if((code >= 200) && (code < 300)) {
            rc = true;
        }
        return rc;
    }

    /**
     * Checksums from setChecksum(byte[]) are always CRC32, because this method returns that class.
     */
    public static Class getChecksumClass() {
        return java.util.zip.CRC32.class;
    }

    /**
     * Returns the value previously stored under the name, or null. The map is transient, so these
     * fields are lost on serialization.
     */
    public synchronized Serializable putMiscField(final String name, final Serializable value) {
        if(miscFields == null) {
            miscFields = new HashMap();
        }
        return (Serializable) miscFields.put(name, value);
    }

    public synchronized Serializable getMiscField(final String name) {
        Serializable rc = null;
        if(miscFields != null) {
            rc = (Serializable) miscFields.get(name);
        }
        return rc;
    }

    public void incForwardLinkCount() {
        forwardLinkCount++;
    }

    public int getForwardLinkCount() {
        return forwardLinkCount;
    }

    public void setReferers(final Collection referers) {
        this.referers = referers;
    }

    public Collection getReferers() {
        return referers;
    }

    /**
     * Gets, but does not create the CollectionConfig
     * 
     * @return CollectionConfig
     */
    public CollectionConfig getCollectionConfig() {
        return cc;
    }

    /**
     * Sets CollectionConfig
     * 
     * @param config config to be used
     */
    public void setCollectionConfig(final CollectionConfig config) {
        cc = config;
    }

    @Override
    public String toString() {
        // Combines the identity hash string with the UUID and doc id.
        return (super.toString() + "(" + uuid.toString() + "," + docId + ")");
    }

    /**
     * Logs each property as a level-4 event. Calling getLanguage and getEncoding may fill in
     * defaults, and getParentDocId may log a missing parent id.
     */
    public void dump() throws ContentStoreException {
        final Log log = Execution.context().log();

        log.event(4, "DOC_DETAIL_START");
        log.event(4, "DOC_DETAIL", "collection", getCollection());
        log.event(4, "DOC_DETAIL", "UUID", getUUID());
        log.event(4, "DOC_DETAIL", "doc_id", new Integer(getDocId()));
        log.event(4, "DOC_DETAIL", "doc_language", getLanguage().getName());
        log.event(4, "DOC_DETAIL", "doc_encoding", getEncoding());
        log.event(4, "DOC_DETAIL", "doc_type", getDocType());
        log.event(4, "DOC_DETAIL", "cs_type", getCSType());
        log.event(4, "DOC_DETAIL", "display_url", getDisplayURL());
        log.event(4, "DOC_DETAIL", "fetch_url", getFetchURL());

        log.event(4, "DOC_DETAIL", "startpt_id", new Integer(getStartPointID()));
        log.event(4, "DOC_DETAIL", "parent_id", new Integer(getParentDocId()));
        log.event(4, "DOC_DETAIL", "checksum", new Long(getChecksum()));
        log.event(4, "DOC_DETAIL", "status_code", new Integer(getStatusCode()));
        log.event(4, "DOC_DETAIL", "doc_size_k", new Integer(getDocSizeK()));
        log.event(4, "DOC_DETAIL", "indexing_allowed", Boolean.valueOf(isIndexingAllowed()));
        log.event(4, "DOC_DETAIL", "is_deleted", Boolean.valueOf(isDeleted()));
        log.event(4, "DOC_DETAIL", "etag", getETag());

        log.event(4, "DOC_DETAIL", "creation_time", getCreationTime());
        log.event(4, "DOC_DETAIL", "last_modified_time", getLastModificationTime());
        log.event(4, "DOC_DETAIL", "valid_start_time", getValidStartTime());
        log.event(4, "DOC_DETAIL", "valid_end_time", getValidEndTime());
        log.event(4, "DOC_DETAIL", "recency", new Double(getRecency()));
        log.event(4, "DOC_DETAIL", "ranking", new Double(getRanking()));
        log.event(4, "DOC_DETAIL", "doc_level", new Integer(getDocLevel()));
        log.event(4, "DOC_DETAIL", "direct_iqxml", Boolean.valueOf(isDirectIQXML()));
        log.event(4, "DOC_DETAIL", "ruleInfo", getCrawlRuleInfo());
        log.event(4, "DOC_DETAIL", "crawlEventId", getCrawlEventId());
        log.event(4, "DOC_DETAIL", "prepEventId", getPrepEventId());
    }

    /**
     * Fills every field with fixed sample values, and the URLs carry a random integer so separate
     * instances differ. RAW content is stored as text; a ContentStoreException from that is
     * rethrown unchecked. The count argument is not used.
     */
    public Document(final CollectionInfo collection, final int count) {
        this(collection);
        final int random = (new Random()).nextInt();
        displayURL = "http:/display" + random;
        externalURL = "file:/external" + random;
        startpt_id = 1;
        language = Language.EN_US();
        encoding = CharacterEncoding.UTF_8();
        docType = DocumentType.TEXT;
        csType = ContentSourceType.FILE;
        parentDocId = 0;
        checksum = 1235;
        statusCode = STATUS_OK;
        docSizeK = 16;
        indexingAllowed = true;
        robotTxtAllowed = true;
        isDeleted = false;
        markDeleted = false;
        etag = "etag";
        creationTime = new Timestamp((new Date()).getTime());
        lastModifiedTime = creationTime;
        validStartTime = creationTime;
        validEndTime = creationTime;
        recency = 1.0;
        ranking = 21.21;
        docLevel = 1;
        directIQXML = false;
        crawlRuleInfo = new StringBuffer("All rules matched");
        crawlEventId = "crawl prep id";
        prepEventId = "prep prep id";
        try {
            setContent(DataComponent.RAW, "THIS IS THE TEXT FOR THIS DOCUMENT " + random
                + " and some more text so see if gzippping actually reduce the size of the content");
        } catch(final ContentStoreException ex) {
            throw new RenreviaRuntimeException(ex);
        }

    }
}
