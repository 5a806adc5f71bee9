package com.renrevia.content.im;

import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the field definitions of one channel, keyed by reference key in the order they were added;
 * the channel itself is registered as its first field, at index 0.
 */
public class IMChannelDefinition implements Serializable {

    static {
        String strDummy = new String("$Id: IMChannelDefinition.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }
    private static final long serialVersionUID = 8100L;
    /**
     * Slot indexes into the String[] arrays describing objects, such as those read from document
     * categories.
     */
    public static final int REFERENCE_KEY_INDEX = 0;
    public static final int DISPLAY_VALUE_INDEX = 1;
    public static final int FULL_REFERENCE_KEY_INDEX = 2;
    public static final int FULL_DISPLAY_VALUE_INDEX = 3;
    public static final int OBJECT_TYPE_INDEX = 4;
    protected String refKey;
    protected String displayValue;
    protected Language language;
    protected String localeId;
    /**
     * Maps field reference keys to IMFieldDefinition
     */
    protected Map fieldMap;
    protected IMRepositoryDefinition repositoryDefinition;
    protected List fieldList;
    protected boolean hasMetaAttachment;

    public IMChannelDefinition(IMRepositoryDefinition repositoryDefinition, String refKey, String displayValue, Language language) {
        // Insertion order matters: field indexes, getFieldList and canBeTitle all assume map order
        // equals add order.
        this.fieldMap = new LinkedHashMap();//orders by key insertion
        this.refKey = refKey;
        this.displayValue = displayValue;
        this.repositoryDefinition = repositoryDefinition;
        this.language = language;
        this.localeId = "";
        // The channel registers itself as a NODE field, so its index is 0 and child keys such as
        // "CH/TITLE" find it as parent.
        this.addField(refKey, displayValue, false, false, false, IMFieldType.NODE);
    }

    /**
      * Get the display value for the channel definition
      */
    public String getDisplayValue() {
        return this.displayValue;
    }

    public String getRefKey() {
        return this.refKey;
    }

    public Language getLanguage() {
        return this.language;
    }

    public String getLocaleId() {
        return this.localeId;
    }

    public IMRepositoryDefinition getRepositoryDefinition() {
        return this.repositoryDefinition;
    }

    /**
     * Built lazily once and cached; fields added after the first call are not in the list.
     */
    public synchronized List getFieldList() {
        if (fieldList == null) {
            fieldList = new ArrayList(fieldMap.size());
            Iterator it = this.fieldMap.keySet().iterator();
            while (it.hasNext()) {
                IMChannelDefinition.IMFieldDefinition tmp = (IMChannelDefinition.IMFieldDefinition) this.fieldMap.get(it.next());
                this.fieldList.add(tmp);
            }
        }
        return fieldList;
    }

    /**
     * Add a field def for the channel field
     */
    public IMFieldDefinition addField(String refKey, String displayValue, boolean partOfMRI, boolean fullSearchable, boolean attributeSearchable, IMFieldType fieldType) {
        //remove leading "//"
        if (refKey.startsWith("//")) {
            refKey = refKey.substring(2);
        }
        // The display value of a child field is the parent display value followed by its own display value.
        int idx = refKey.lastIndexOf("/");
        // idx > 0 skips keys with no slash and keys starting with "/". Example: "CH/A" with parent
        // display "Channel" and display "Title" gives "Channel.Title".
        if (idx > 0) {
            IMFieldDefinition parent = (IMFieldDefinition) fieldMap.get(refKey.substring(0, idx));
            if (parent != null) {
                displayValue = parent.getDisplayValue() + "." + displayValue;
            }
        }
        IMFieldDefinition rc = new IMFieldDefinition(refKey, displayValue, partOfMRI, fullSearchable, attributeSearchable, fieldType);
        // The index is the map size before the put, so the first field gets 0, the next 1, and so
        // on.
        rc.setFieldIndex(this.fieldMap.size()); //index starts from 0.
        fieldMap.put(refKey, rc);
        // Only attachment fields directly under the META prefix set the flag; it is never cleared.
        if (refKey.startsWith("META/") && fieldType.equals(IMFieldType.ATTACHMENT)) {
            hasMetaAttachment = true;
        }
        return rc;
    }

    /**
     * Return a field definition for a given reference key.
     * A null is returned if the field doesn't exist (ie. as a column
     * in a row type) or if the field is not part of processing
     */
    public IMFieldDefinition getField(String refKey) {
        return getField(refKey, true);
    }

    /**
     * Return a field definition for a given reference key.
     * A null is returned if the field doesn't exist (ie. as a column
     * in a row type)
     *
     * @param refKey Fully qualified reference key.  This includes all parents
     * @param mustBeProcessed If true then null is returned if field is not part of processing
     */
    public IMFieldDefinition getField(String refKey, boolean mustBeProcessed) {
        // Lookup is by the exact stored key, so a caller passing a "//" prefix gets null.
        IMFieldDefinition rc = (IMFieldDefinition) fieldMap.get(refKey);
        if (rc != null && mustBeProcessed && !processField(rc)) {
            rc = null;
        }
        return rc;
    }

    public int getFieldCount(){
        int rc = 0;
        if (fieldMap != null){
            rc = fieldMap.size();
        }
        return rc;
    }

    /**
     * Return true if field is processed when doing a fetch
     *
     * @param field Field to validate
     */
    protected static boolean processField(IMFieldDefinition field) {
        boolean rc = false;
        IMFieldType fieldType = field.getFieldType();
        // fields which are part of MRI or are searchable must be processed
        rc = (field.partOfMRI || (fieldType != null && fieldType.isSearchable() && (field.fullSearchable || field.attributeSearchable)));
        return rc;
    }

    public String[] getObjectInfo(String objectId, String objectType) {
        return this.repositoryDefinition.getObjectInfo(objectId, objectType);
    }

    public Language getLanguage(String localeId) {
        return this.repositoryDefinition.getLanguage(localeId);
    }

    /**
     * Adds an object to the repository definition
     * @param objectId
     * @param referenceKey
     * @param displayValue
     * @param objectType
     * @return the result of the repository definition
     */
    public Object addObject(String objectId, String referenceKey, String displayValue, String objectType)
            throws CrawlerException {
        return this.repositoryDefinition.addObject(objectId, referenceKey, displayValue, objectType);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("(").append(this.refKey);
        // Throws a NullPointerException if the channel was built with a null language.
        buf.append(":").append(this.language.getName());
        buf.append(")");
        return buf.toString();
    }

    protected void dump() {
        System.out.println(toString());
        Iterator it = this.fieldMap.keySet().iterator();
        while (it.hasNext()) {
            String tmp = (String) it.next();
            System.out.println("field: " + tmp + " -> " + ((IMFieldDefinition) this.fieldMap.get(tmp)).toString());
        }
    }

    public void log(int severity) {
        // One event for the channel, then one per field in insertion order. A field with a null
        // type fails on getName.
        Log log = Execution.context().log();
        log.event(severity, "IM_CHANNEL_DEFINITION",
                this.refKey,
                this.displayValue);
        Iterator it = this.fieldMap.keySet().iterator();
        String tmp;
        IMFieldDefinition fieldDefinition;
        while (it.hasNext()) {
            tmp = (String) it.next();
            fieldDefinition = (IMFieldDefinition) this.fieldMap.get(tmp);
            log.event(severity, "IM_CHANNEL_FIELD",
                    new Object[]{fieldDefinition.getFullRefKey(),
                        fieldDefinition.getDisplayValue(),
                        fieldDefinition.getFieldType().getName()});
        }
    }

    /**
     * Gets the list of top level objects
     */
    public List getTopLevelObjects() {
        return this.repositoryDefinition.getTopLevelObjects();
    }

    /**
     * Gets the list of top level objects
     *
     * @param type object type of interest
     */
    public List getTopLevelObjects(String type) {
        return this.repositoryDefinition.getTopLevelObjects(type);
    }

    public boolean hasMetaAttachment() {
        return this.hasMetaAttachment;
    }

    /**
     * An inner class: each field keeps a reference to its channel and reads the channel's map in
     * canBeTitle.
     */
    public class IMFieldDefinition implements Serializable {

        private static final long serialVersionUID = 8100L;
        protected String fullRefKey;
        protected String fullDisplayValue;
        protected boolean partOfMRI;
        protected boolean fullSearchable;
        protected boolean attributeSearchable;
        protected IMFieldType fieldType;
        protected Properties props;  //Additional properties associated with the field
        protected int fieldIndex;// index of the field in the order fields were added
        protected Boolean canBeTitle;// cached, can this field be a title.
        protected int fieldLevel; //always the level of the current field.

        public IMFieldDefinition(
                String fullRefKey,
                String fullDisplayValue,
                boolean partOfMRI,
                boolean fullSearchable,
                boolean attributeSearchable,
                IMFieldType fieldType) {
            this.fullRefKey = fullRefKey;
            this.fullDisplayValue = fullDisplayValue;
            this.partOfMRI = partOfMRI;
            this.fullSearchable = fullSearchable;
            this.attributeSearchable = attributeSearchable;
            this.fieldType = fieldType;
            this.fieldLevel = calculateLevel();
        }

        /**
         *
         * Creates a new properties object for this field if required and
         * adds the key and properties to it.
         *
         */
        public String addProps(String fullRefKey, String value) {
            if (props == null) {
                props = new Properties();
            }
            // Returns the previous value for this key, or null if it was new.
            return (String) props.setProperty(fullRefKey, value);
        }

        public IMFieldType getFieldType() {
            return this.fieldType;
        }

        /**
         * Return true if field is part of the MRI.
         */
        public boolean isPartOfMRI() {
            return this.partOfMRI;
        }

        /**
         * Return true if an attribute searchable
         */
        public boolean isAttributeSearchable() {
            return this.attributeSearchable;
        }

        /**
         * Return true if the field is full or attribute searchable.
         */
        public boolean isSearchable() {
            return this.fullSearchable || this.attributeSearchable;
        }

        /**
         * Get the fully qualified display value of the field.
         * This may include all parents seperated with a "."
         */
        public String getFullDisplayValue() {
            return this.fullDisplayValue;
        }

        public String getFullRefKey() {
            return this.getFullReferenceKey();
        }

        public String getFullReferenceKey() {
            return this.fullRefKey;
        }

        /**
         * Drops only the first segment. Example: "CH/A/B" gives "A/B"; a key with no slash is
         * returned whole.
         */
        public String getRelativeReferenceKey() {
            String rc = this.fullRefKey;
            int idx = rc.indexOf("/");
            if (idx >= 0) {
                rc = rc.substring(idx + 1, this.fullRefKey.length());
            }
            return rc;
        }

        /**
         * Get the display value for a field.  This does not include
         * all parents, just the name display value of the field
         */
        public String getDisplayValue() {
            // Takes the text after the last dot, so a display value that itself holds a dot is cut
            // short.
            String rc = this.fullDisplayValue;
            int idx = rc.lastIndexOf(".");
            if (idx >= 0) {
                rc = rc.substring(idx + 1);
            }
            return rc;
        }

        /**
         * Get the reference key for a field.  This does not include
         * all parents, just the reference key of the field
         */
        public String getReferenceKey() {
            String rc = this.fullRefKey;
            int idx = rc.lastIndexOf("/");
            if (idx >= 0) {
                rc = rc.substring(idx + 1);
            }
            return rc;
        }

        /**
         * Get parent refKey for the field
         */
        protected String getParentReferenceKey() {
            // Returns an empty string for a top-level key, and the channel map then holds no
            // parent under it.
            String rc = "";
            int idx = this.fullRefKey.lastIndexOf("/");
            if (idx >= 0) {
                rc = this.fullRefKey.substring(0, idx);
            }
            return rc;
        }

        /**
         *
         * @param crawlerConfig The crawler configuration object.
         * @param children Children objects (if any).
         * @param name The name being processed.
         */
        public String processFieldData(IMChannelCrawlerConfig crawlerConfig, List children, String name) {
            return fieldType.processFieldData(crawlerConfig, this, children, name, props);
        }

        void setFieldIndex(int index) {
            this.fieldIndex = index;
        }

        /**
         * All fields have an index that determines the order they were added.
         */
        public int getFieldIndex() {
            return this.fieldIndex;
        }

        /**
         * @return the level of the current field.
         * level is determined by calculating the forward slashes in the refkey.
         */
        public int getFieldLevel() {
            return this.fieldLevel;
        }

        /**
         * Determine if the field can be the title of a metaresource.
         * This will be a cached value.
         * Logic:
         * If the field has a parent, return true if the field index
         * equals the parent field index + 1, otherwise false.
         */
        public synchronized boolean canBeTitle() {
            if (canBeTitle == null) {
                IMFieldDefinition parent = (IMFieldDefinition) IMChannelDefinition.this.fieldMap.get(this.getParentReferenceKey());
                if (parent != null) {
                    canBeTitle = new Boolean((parent.getFieldIndex() - this.getFieldIndex() == -1));
                } else {
                    canBeTitle = Boolean.FALSE;
                }
            }
            return canBeTitle.booleanValue();
        }

        /**
         * Counts the forward slashes in the reference key.
         * This is currently called from the constructor.
         */
        protected int calculateLevel() {
            int rc = 0;
            int idx = -1;
            // Example: "CH/A/B" has two slashes, so level 2; the channel key itself is level 0.
            while ((idx = fullRefKey.indexOf("/", idx + 1)) >= 0) {
                rc++;
            }
            return rc;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(super.toString());
            buf.append("(");
            buf.append(this.fullRefKey);
            buf.append(":").append(this.fullDisplayValue);
            buf.append(":").append(this.fullSearchable);
            buf.append(":").append(this.attributeSearchable);
            buf.append(":").append(this.fieldType.getName());
            buf.append(":").append(this.fieldIndex);
            buf.append(":").append(this.fieldLevel);
            buf.append(")");
            return buf.toString();

        }
    }
}
