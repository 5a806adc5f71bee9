package com.renrevia.dictionary.intents;

import com.renrevia.util.i18n.Language;

/**
 * Fields are used to define what portions of an {@link Answer answer} or 
 * {@link Intent intent} can be customized by the {@link Template template} 
 * in which they are used.  
 */
public interface Field {

    /**
     * The ID is how a field is looked up, not its display name.
     */
    public String getID();

    public String getName(Language language);
    public String getName();

    public void setName(String name, Language language);
    public void setName(String name);

    /**
     * The type decides which values Type.isValid accepts for this field.
     */
    public Type getType();
    public void setType(Type type);

    public boolean isRequired();
    public void setRequired(boolean val);

    /**
     * A default is given as text and should pass the field type's check.
     */
    public String getDefault();
    public void setDefault(String value);
}
