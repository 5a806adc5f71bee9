/*
 * Base for PDF converters that report one fixed return type and can look up a converter registered
 * for the secondary PDF document type. getSecondaryConverter reads the "choices.converter" map
 * from the execution context's config under a lock. It scans each converter's registered document
 * types and keeps the first in iteration order that lists PDF_SECONDARY. returns ignores its
 * argument and gives returnType, while returnsUsingLookup defers to the superclass lookup.
 */
package com.renrevia.prep.pdf;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.ConverterException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * @see com.renrevia.prep.Converter
 */
public abstract class AbstractConverter extends com.renrevia.prep.Converter {
    
    /**
     * While false, getSecondaryConverter runs its scan of the configured converters.
     */
    private boolean initialized = false;
    /**
     * Serializes lookups so concurrent callers don't interleave writes to secondaryConverter.
     */
    private Object lockObject = new Object();
    /**
     * Stays null if the config has no converter map or no converter registers PDF_SECONDARY.
     */
    private com.renrevia.prep.Converter secondaryConverter = null;
    
    /**
     * Returned by returns for every input type; it stays null unless a subclass assigns it.
     */
    protected DocumentType returnType;
    
    /**
     * Looks up the configured converter registered for the secondary PDF document type.
     */
    protected com.renrevia.prep.Converter getSecondaryConverter() {
        System.out.println("getSecondaryConverter called");
        synchronized(lockObject) {
            if (initialized==false) {
                Map converters = null;
                try { 
                    // A ConfigException leaves converters null, so the method returns whatever
                    // secondaryConverter already held.
                    converters = (Map)Execution.context().config().get(new Key("choices.converter"));
                } catch (ConfigException e) {
                }
                if (converters!=null) {
                    Iterator i=converters.entrySet().iterator();
                    // Labeled so the break on the first match leaves both loops and later entries
                    // are never examined.
                    OUTER:
                    while (i.hasNext()) {
                        Map.Entry entry = (Map.Entry)i.next();
                        com.renrevia.prep.Converter temp = (com.renrevia.prep.Converter)entry.getValue();
                        System.out.println("temp = "+temp);
                        Collection docTypes = temp.getRegisteredDocumentTypes();
                        Iterator j=docTypes.iterator();
                        while(j.hasNext()) {
                            DocumentType dt=(DocumentType)j.next();
                            // Null entries in a registered type list are skipped rather than
                            // compared.
                            if (dt!=null) {
                                if (dt.equals(DocumentType.PDF_SECONDARY)) {
                                    this.secondaryConverter = temp;
                                    System.out.println("found secondary converter");
                                    break OUTER;
                                }
                            }
                        }
                    }
                }
            }
        }
        System.out.println("getSecondaryConverter returns "+secondaryConverter);
        return secondaryConverter;
    }
    /**
     * Unlike returns, this resolves the type from docType through the superclass.
     */
    protected DocumentType returnsUsingLookup( DocumentType docType ) throws ConverterException{
    	return super.returns(docType);
    }
    /**
     * @see com.renrevia.prep.Converter#returns(DocumentType)
     */
    @Override
    public DocumentType returns( DocumentType docType ) {
        return returnType;
    }
}
