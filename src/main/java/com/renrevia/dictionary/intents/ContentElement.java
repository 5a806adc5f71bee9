package com.renrevia.dictionary.intents;

import com.renrevia.infra.RenreviaException;
import com.renrevia.util.i18n.Language;

/**
 * An answer element is a single equatable unit of data that can
 * be displayed in a GIML response.  These are associated with 
 * a field of an intent template.
 */
public interface ContentElement {

    /**
     * The type decides how the value is checked through Type.isValid.
     */
    public Type getType();
    public String getValue() throws RenreviaException;
    /**
     * Returns the value for the given language.
     */
    public String getValue(Language language) throws RenreviaException;

    public void setValue(String value) throws IntentException;

    //reference to IM content for this element, if any
    public String getIMReference();
    public void setIMReference(String imReference);

    /**
     * Returns a copy of this element.
     */
    public ContentElement copy() throws IntentException;
}
