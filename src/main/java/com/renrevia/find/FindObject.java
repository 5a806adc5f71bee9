/*
 * Enumerates the document fields a find request can return. Each field is registered once as a
 * static FindObject with a name, aliases, flags and a GetObjectValueAction that reads one
 * document's value from the UnstructuredDataService and CollectionDataStore. Callers resolve a
 * field by name through decodeAndCheck, which rejects unknown or disabled fields and returns
 * workingInstance(): a private clone for fields registered with clone true, otherwise the shared
 * constant. Only a clone accepts setMaximum and setLocale, which keeps per-request settings off
 * the shared constants. getValue, getNativeValue and stringValue delegate to the action, and
 * equivalentNativeValue reports fields that share one native value, as mdt and fmdt do.
 */
package com.renrevia.find;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.newIndex.AbstractFacetVector;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.retrieve.newIndex.UnstructuredDocumentDoesNotExistException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.IQEnum;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.junit.RenreviaTestCase;
import com.renrevia.util.xml.XMLUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Cloneable is what lets workingInstance call Object.clone; without it clone would throw
 * CloneNotSupportedException.
 */
public class FindObject extends IQEnum implements Cloneable 
{
    static {
        new String("$Id: FindObject.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }
        
    private static final long   serialVersionUID = 8100;

    /**
     * Set from add's clone argument. When true, workingInstance hands out a copy instead of this
     * constant.
     */
    protected boolean             clone = false;
    /**
     * True only on copies made by workingInstance. setMaximum and setLocale throw unless it is
     * set.
     */
    protected boolean             cloned = false;
    protected boolean             listable = false;
    protected boolean             attributable = false;
    /**
     * When true, decodeAndCheck asks the UnstructuredDataService whether this field is enabled
     * before returning it.
     */
    protected boolean             checkEnabled = false;
    /**
     * Per-field strategy that reads and formats the value. getValue, getNativeValue and
     * stringValue call it without a null check, so every field that is read needs one.
     */
    protected GetObjectValueAction  findValueImpl = null;
    /**
     * Sentence limit read by EXCERPT, 0 on the shared constants. The excerpt loop only stops when
     * its count equals max after counting at least one sentence, so 0 or a negative value means no
     * limit.
     */
    protected int                                 max = 0;
    /**
     * Locale used by FORMATTED_MODIFIED_TIME when formatting dates. Each instance starts with the
     * JVM default locale, and a clone keeps whatever locale its source had.
     */
    protected Locale                           locale = Locale.getDefault();
    /**
     * Names of fields whose native value equals this one's. They are kept as strings until
     * getEquivalents resolves them.
     */
    protected String[]                equivalentIds = null;
    /**
     * Built lazily by getEquivalents. Object.clone copies the reference, so a clone made after the
     * set was built shares it.
     */
    protected HashSet                  equivalentFOs = null;
    
    /**
     * add's four booleans are checkEnabled, listable, attributable and clone. GUID is checked
     * against the service, listable, usable as an attribute and shared rather than cloned.
     */
    public static final transient FindObject
        GUID = 
            add("guid", 
                new String[] { "GUID" },
                true, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        return cds.getGuid(docId);
                    }
                });
    /**
     * All four flags are false: no enabled check, not listable, not an attribute and never cloned.
     */
    public static final transient FindObject
        TITLE =
            add("title", 
                new String[] { "TITLE" }, 
                false, false, false, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds, 
                                                 int docId)
                        throws FindDocumentException
                    {
                        // Titles are cached in the store, and a non-null cached value skips the
                        // structure lookup entirely.
                        String rv = cds.getTitle(docId);
                        if (rv != null)
                            return rv;

                        rv = "";
                        rv = getTitle(uds,cds,docId);
                        // Stores the computed title back before returning it, even when it is the
                        // empty string.
                        cds.setTitle(docId,rv);
                        return rv;
                    }
                    
                    protected String getTitle(UnstructuredDataService uds,
                                              CollectionDataStore cds,
                                              int docId)
                        throws FindDocumentException
                    {
                        String title = "";
                        try {
                            
                            // The id passed in is the uniqueDocId from FindObject.getNativeValue,
                            // and the collection id is derived from it here rather than taken from
                            // cds.
                            int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
                            DocumentStructure ds = 
                                uds.getDocumentStructure(collectionId,docId);
                            if (ds != null) {
                                DocumentStructureFinder df = ds.finder();
                                // Only the scope that find(0,0) lands on is examined. If it is not
                                // a title, the result stays empty.
                                df.find(0,0);
                                if (df.isTitle()) {
                                    int start = df.start();
                                    int end = df.end();
                                    String[] tokens = uds.getTokens(collectionId,docId,start,end);                                
                                    StringBuffer sb = new StringBuffer(256);
                                    // Tokens are joined with no separator, so any spacing must
                                    // come from the tokens themselves.
                                    for (int tIndex=0;tIndex < tokens.length;tIndex++) {
                                        sb.append(tokens[tIndex]);
                                    }
                                    title = sb.toString();
                                }
                            }
                            return title;
                        } catch (ExcerptException ex) {
                            throw new FindDocumentException(ex);
                        } catch (UnstructuredDataException ex) {
                            throw new FindDocumentException(ex);
                        }
                    }

                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        // The string form is the title with XML special characters escaped.
                        return XMLUtil.escapeXML((String) nativeValue);
                    }
                });
    public static final transient FindObject 
        FACET = 
            add("facet",
                new String[] {"FACET"},
                false, false, false, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        // Stays empty when the document has no facet vector.
                        String rc = "";
                        final StringTableService sts;
                        try {
                            // Facet ids are turned into names through the NAVIGATION table of the
                            // string table from the ArchExecution context, not through cds.
                            sts = ArchExecution.context().stringtable();
                            AbstractFacetVector facetVector = cds.getFacetVector(docId);
                            if (facetVector != null) {
                                StringBuffer sb = new StringBuffer(2048);
                                // -1 marks the end of the facet positions
                                for (int k=facetVector.getFirstFacetPos();
                                     k != -1;
                                     k=facetVector.getNextFacetPos(k))
                                {
                                    int id = facetVector.getFacetId(k);
                                    String facetName = 
                                        sts.get(id,StringTable.TableType.NAVIGATION);
                                    // Each name gets a leading "|", so facets A and B yield
                                    // "|A|B", and a vector with no positions yields "".
                                    sb.append("|").append(facetName);
                                }
                                rc = sb.toString();
                            }
                            return rc;
                        } catch (StringTableException e) {
                            // A failed id lookup aborts the whole value. No partial facet list is
                            // returned.
                            throw new FindDocumentException(e);
                        }
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        return XMLUtil.escapeXML((String)nativeValue);
                    }
                });
    public static final transient FindObject
        STATUS = 
            add("status", 
                new String[] { "STATUS" },
                true, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        return cds.getStatus(docId);
                    }
                });
    /**
     * Has two aliases and names fmdt as equivalent, because both fields read the same getDocTime
     * value. Listable and attributable, with no enabled check, and shared.
     */
    public static final transient FindObject 
        MODIFIED_TIME = 
            add("mdt", 
                new String[] { "MODIFIED_TIME", "MODIFY_TIME" },
                new String[] { "fmdt" },
                false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        try {
                            // The document time is boxed as a Long. A missing document is rethrown
                            // as FindDocumentDoesNotExistException, whose arguments stay empty
                            // because no docId is passed.
                            return new Long(cds.getDocTime(docId));
                        } catch (UnstructuredDocumentDoesNotExistException ex) {
                            throw new FindDocumentDoesNotExistException(ex);
                        }
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        // Output is the raw long in decimal, with no date formatting.
                        return ((Long)nativeValue).toString();
                    }
                });
    /**
     * Same native value as mdt, but not attributable and cloned per request, so each request can
     * call setLocale on its own copy before formatting.
     */
    public static final transient FindObject
        FORMATTED_MODIFIED_TIME = 
            add("fmdt", 
                new String[] { "FORMATTED_MODIFIED_TIME", "FORMATTED_MODIFY_TIME" },
                new String[] { "mdt" }, 
                false, true, false, true,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        try {
                            return new Long(cds.getDocTime(docId));
                        } catch (UnstructuredDocumentDoesNotExistException ex) {
                            throw new FindDocumentDoesNotExistException(ex);
                        }
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        // Uses MEDIUM date and time styles in this copy's locale. A new DateFormat
                        // is made on each call, so no formatter state is shared between callers.
                        DateFormat dtf = 
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM, findObject.getLocale());
                        // Date(long) reads the Long as milliseconds since the epoch.
                        return dtf.format(new Date(((Long)nativeValue).longValue()));
                    }
                });
    /**
     * Cloned per request so setMaximum can cap the sentence count. Not listable and not an
     * attribute.
     */
    public static final transient FindObject
        EXCERPT =
            add("excerpt", 
                new String[] { "EXCERPT" }, 
                false, false, false, true,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        String excerpt = "";
                        try {
                            // Uses the one-argument getDocumentStructure, unlike TITLE, while
                            // tokens below are read with cds's collection id.
                            DocumentStructure ds = uds.getDocumentStructure(docId);
                            if (ds != null) {
                                int totalCount = ds.totalCount();
                                int eCount = 0;
                                StringBuffer sb = new StringBuffer(256);
                                // Scans scopes 2 up to totalCount-1, and scopes 0 and 1 are never
                                // read. A structure with totalCount of 2 or less gives "".
                                for (int scopeId=2;scopeId<totalCount;scopeId++) {
                                    // Only sentence scopes contribute, each as its joined tokens
                                    // followed by one space.
                                    if (ds.isSentence(scopeId)) {
                                        int start = ds.start(scopeId);
                                        int end = ds.end(scopeId);
                                        String[] tokens = uds.getTokens(cds.getCollectionId(),docId,start,end);                                
                                        for (int tIndex=0;tIndex < tokens.length;tIndex++) {
                                            sb.append(tokens[tIndex]);
                                        }
                                        sb.append(" ");
                                        eCount++;
                                        // With max 3 and sentences at scopes 4, 7, 9 and 12, scope
                                        // 12 is never read. Because eCount is at least 1 here, max
                                        // 0 never matches and every sentence is taken.
                                        if (eCount == findObject.getMaximum())
                                            break;
                                    }
                                }
                                // The result keeps the trailing space after the last sentence.
                                excerpt = sb.toString();
                            }
                        } catch (ExcerptException ex) {
                            throw new FindDocumentException(ex);
                        } catch (UnstructuredDataException ex) {
                            throw new FindDocumentException(ex);
                        }
                        return excerpt;
                    }
                });
    public static final transient FindObject 
        EXT_ID = 
            add("extId", 
                new String[] { "EXT_ID" }, 
                true, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException 
                    {
                        return cds.getExtId(docId);
                    }
                });
    /**
     * Listable and attributable, not checked and not cloned; the same flags apply to colId, docId,
     * colName, lang, enc and docType.
     */
    public static final transient FindObject
        UNIQUE_DOC_ID = 
            add("uniqueId", 
                new String[] { "UNIQUE_DOC_ID" }, 
                false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds, 
                                                 int docId)
                        throws FindDocumentException 
                    {
                        // Encodes cds's collection id together with the incoming id into one long,
                        // boxed as a Long.
                        return new Long(ContentStoreHelper.encodeUniqueId(cds.getCollectionId(),docId));
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        return ((Long)nativeValue).toString();
                    }
                });
    public static final transient FindObject
        COLLECTION_ID = 
	        add("colId", 
                new String[] { "COLLECTION_ID" }, 
				false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        // Depends on cds alone; the docId argument is not used.
                        return new Integer(cds.getCollectionId());
                    }

                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        return ((Integer)nativeValue).toString();
                    }
                });
    public static final transient FindObject 
        DOC_ID = 
            add("docId", 
                new String[] { "DOC_ID" }, 
                false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException 
                    {
                        // Returns the document part of the incoming unique id, not the id itself.
                        return new Integer(ContentStoreHelper.getUniqueIdDocument(docId));
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        return ((Integer)nativeValue).toString();
                    }
                });
    public static final transient FindObject
        COLLECTION = 
	        add("colName", 
                new String[] { "COLLECTION", "COLLECTION_NAME" }, 
				false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException 
                    {
                        // Collection name from cds; the docId argument is not used.
                        return cds.getCollectionName();
                    }
                });
    public static final transient FindObject 
        LANGUAGE = 
            add("lang", 
                new String[] { "LANGUAGE" }, 
                false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException 
                    {
                        try {
                            // As with the time fields, a missing document surfaces as
                            // FindDocumentDoesNotExistException.
                            return cds.getDocLanguage(docId);
                        } catch (UnstructuredDocumentDoesNotExistException ex) {
                            throw new FindDocumentDoesNotExistException(ex);
                        } 
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        // Output is the Language's name, not its toString.
                        return ((Language)nativeValue).getName();
                    }
                });
    public static final transient FindObject 
        ENCODING = 
            add("enc", 
                new String[] { "ENCODING" }, 
                false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException 
                    {
                        try {
                            return cds.getDocCharacterEncoding(docId);
                        } catch (UnstructuredDocumentDoesNotExistException ex) {
                            throw new FindDocumentDoesNotExistException(ex);
                        }
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        // Output is the encoding's name.
                        return ((CharacterEncoding)nativeValue).getName();
                    }
                });
    public static final transient FindObject 
        DOC_TYPE = 
            add("docType", 
                new String[] { "DOC_TYPE" }, 
                false, true, true, false,
                new GetObjectValueAction() {
                    public Object getNativeValue(FindObject findObject,
                                                 UnstructuredDataService uds,
                                                 CollectionDataStore cds,
                                                 int docId)
                        throws FindDocumentException
                    {
                        try {
                            return cds.getDocType(docId);
                        } catch (UnstructuredDocumentDoesNotExistException ex) {
                            throw new FindDocumentDoesNotExistException(ex);
                        }
                    }
                    
                    public String stringValue(FindObject findObject, 
                                              Object nativeValue)
                    {
                        // Output is the document type's name.
                        return ((DocumentType)nativeValue).getName();
                    }
                });
    /**
     * Listable only: no enabled check, not an attribute and shared.
     */
    public static final transient FindObject URL = 
        add("url", new String[] { "URL" }, false, true, false, false,
            new GetObjectValueAction() {
                public Object getNativeValue(FindObject findObject,
                                             UnstructuredDataService uds,
                                             CollectionDataStore cds,
                                             int docId) 
                    throws FindDocumentException
                {
                    try {
                        int[] range = new int[2];
                        // getURLInfo is given start 0 and a fresh two-element int array, and only
                        // its return value is passed on.
                        return uds.getURLInfo(cds.getCollectionId(),docId,0,range);
                    } catch (UnstructuredDataException ex) {
                        throw new FindDocumentException(ex);
                    } catch (ExcerptException ex) {
                        throw new FindDocumentException(ex);
                    }
                }
            });
    
    static {
        // Loads the optional CustomFindObject class, if it is present
        try {
           // Class.forName initialises the class and runs its static initialisers. Static blocks
           // run in textual order, so every constant above is already registered by then. If the
           // class is absent, the exception is ignored.
           Class.forName("com.renrevia.find.CustomFindObject");
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * Shorthand with no aliases and no equivalents.
     */
    public static FindObject add(String name,
                                 boolean checkEnabled, 
                                 boolean listable,
                                 boolean attributable,
                                 boolean clone,
                                 GetObjectValueAction findValueImpl) 
    {
        return add(name,null,checkEnabled,listable,attributable,clone,findValueImpl);
    }
    
    /**
     * Shorthand with no equivalents.
     */
    public static FindObject add(String name, 
                                 String[] aliases, 
                                 boolean checkEnabled,
                                 boolean listable, 
                                 boolean attributable,
                                 boolean clone,
                                 GetObjectValueAction findValueImpl)
    {
        return add(name,aliases,null,checkEnabled,listable,attributable,clone,findValueImpl);        
    }

    /**
     * Registers the name and aliases through IQEnum.add, then copies the flags and action onto the
     * returned instance without checking them. Equivalents are stored as names only, so they may
     * refer to fields added later.
     */
    public static FindObject add(String name, 
                                 String[] aliases, 
                                 String[] equivalents,
                                 boolean checkEnabled,
                                 boolean listable, 
                                 boolean attributable,
                                 boolean clone,
                                 GetObjectValueAction findValueImpl)
        {
        FindObject rc = (FindObject)add(FindObject.class,name,aliases);
        rc.equivalentIds = equivalents;
        rc.checkEnabled = checkEnabled;
        rc.clone = clone; 
        rc.listable = listable;
        rc.attributable = attributable;
        rc.findValueImpl = findValueImpl;
        return rc;
    }

    /**
     * Returns the listable flag given to add; canBeAttribute does the same for attributable.
     */
    public boolean canBeIncludeInDocumentList() {        
            return listable;
    }

    public boolean canBeAttribute() {
            return attributable;
    }

    /**
     * Both decode forms return whatever IQEnum.decode yields for this class, and decodeAndCheck
     * treats null as unknown.
     */
    public static FindObject decode(int id) {            
        return (FindObject)decode(FindObject.class,id);
    }
    
    public static FindObject decode(String name) {
        return (FindObject)decode(FindObject.class,name);
    }
    
    /**
     * An unknown name throws UNKNWON_FIND_DOCUMENT_ITEM with the name. A known field that has
     * checkEnabled set and is disabled in uds throws FIND_DOCUMENT_ITEM_NOT_ENABLED with its own
     * name. Fields without checkEnabled never consult uds.
     */
    public static FindObject decodeAndCheck(String name, UnstructuredDataService uds) 
        throws FindDocumentException
    {
        FindObject rc = decode(name);
        if (rc != null) {
            if (rc.checkEnabled && !rc.isEnabled(uds)) {
                throw new FindDocumentException("FIND_DOCUMENT_ITEM_NOT_ENABLED",new Object[]{rc.getName()});
            }
        } else {
            throw new FindDocumentException("UNKNWON_FIND_DOCUMENT_ITEM",new Object[] {name});
        }

        // Returning the working instance means callers may call setMaximum and setLocale on the
        // result when the field is cloned.
        return rc.workingInstance();
    }
	
	/**
	 * All registered FindObjects, including any a loaded CustomFindObject added.
	 */
	public static List getInstances() {
		return getInstances(FindObject.class);
	}

    /**
     * Passes this instance, so a clone's maximum and locale reach the action.
     */
    public String getValue(UnstructuredDataService uds, CollectionDataStore cds, int uniqueDocId) 
        throws FindDocumentException 
    {
        return findValueImpl.getValue(this,uds,cds,uniqueDocId);
    }
    
    /**
     * The int becomes the action's docId argument. TITLE and DOC_ID decode it as a unique id,
     * while others hand it straight to cds.
     */
    public Object getNativeValue(UnstructuredDataService uds, CollectionDataStore cds, int uniqueDocId) 
        throws FindDocumentException 
    {
        return findValueImpl.getNativeValue(this,uds,cds,uniqueDocId);
    }
    
    public String stringValue(Object nativeValue) throws FindDocumentException {
        return findValueImpl.stringValue(this,nativeValue);
    }

    /**
     * The service decides by the field itself. Only decodeAndCheck calls this here.
     */
    protected boolean isEnabled(UnstructuredDataService uds) {
        return uds.isEnabled(this);
    }
    
    /**
     * Object.clone makes a shallow copy, so the copy shares findValueImpl, equivalentIds and any
     * equivalentFOs already built, and only the copy is marked cloned. If cloning throws, the
     * stack trace is printed and the shared instance is returned, on which setMaximum and
     * setLocale would throw.
     */
    public FindObject workingInstance() {
        FindObject rc = this;
        if (clone) {
            try {
                rc = (FindObject)clone();
                rc.cloned = true;
            } catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
            }
        }
        return rc;
    }
    
    /**
     * Among the fields declared here, only fmdt and EXCERPT are cloned, so only their working
     * instances accept a maximum.
     */
    public void setMaximum(int max) throws FindDocumentException {
        if (!cloned) 
            throw new FindDocumentException("FIND_DOCUMENT_OBJECT_NOT_CLONED",
                                            new Object[] { this });
        this.max = max;
    }
    
    public int getMaximum() {
        return max;
    }

    /**
     * Same guard as setMaximum; fmdt is the field that reads the locale.
     */
    public void setLocale(Locale locale) throws FindDocumentException {
        if (!cloned) 
            throw new FindDocumentException("FIND_DOCUMENT_OBJECT_NOT_CLONED",
                                            new Object[] { this });
        this.locale = locale;
    }
    
    public Locale getLocale() {
        return locale;
    }
    
    /**
     * True when comp equals this field or is one of its resolved equivalents. MODIFIED_TIME
     * against FORMATTED_MODIFIED_TIME is true through "fmdt", and the reverse holds through "mdt".
     */
    public boolean equivalentNativeValue(FindObject comp) {
        boolean rc = this.equals(comp);
        if (!rc) {
            HashSet equiv = getEquivalents();
            rc = equiv.contains(comp);
        }
        return rc;
    }
    
    /**
     * Built once on first call, under this object's lock. Decoding here rather than in add lets
     * mdt name fmdt, which is registered after it.
     */
    protected synchronized HashSet getEquivalents() {
        if (equivalentFOs == null) {
            equivalentFOs = new HashSet();
            if (equivalentIds != null) {
                for (int i=0;i<equivalentIds.length;i++) {
                    equivalentFOs.add(FindObject.decode(equivalentIds[i]));
                }
            }
        }
        return equivalentFOs;
    }
    
    /**
     * Checks the registered field count, that mdt and fmdt are distinct, and that mdt treats fmdt
     * as equivalent.
     */
    public static class Test extends RenreviaTestCase {
        
        public Test(String name) {
            super(name);
        }
        
        /**
         * Runs testFO without a JUnit runner and prints ok only if no assertion fails.
         */
        public static void main(String[] args) throws Exception {
            Test t = new Test("command line");
            t.testFO();
            System.out.println("ok");                
        }
        
        public void testFO() {
            assertEquals(FindObject.getInstances().size(),15);
            assertTrue(!FindObject.MODIFIED_TIME.equals(FindObject.FORMATTED_MODIFIED_TIME));
            assertTrue(FindObject.MODIFIED_TIME.equivalentNativeValue(FindObject.FORMATTED_MODIFIED_TIME));
        }        
        
    }
    
    /**
     * Prints all fields, the extId lookup and a checked lookup against the context's UDS, printing
     * any exception instead, then each field's name.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(getInstances());
        System.out.println(decode("extId"));
        try {
            System.out.println(decodeAndCheck("extId",Execution.context().getUDS()));
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        Iterator it = getInstances().iterator();
        while (it.hasNext()) {
            System.out.println(((IQEnum)it.next()).getName());
        }
    }
}
