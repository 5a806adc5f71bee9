package com.renrevia.dictionary.intents;

import java.util.List;

/**
 * Templates define a set of structured data that is used
 * to create a concept-specific organization for the data contained
 * within a given answer.
 */
public interface Template extends IntentObject {

    /**
     * TYPE string used for templates.
     */
    public static final String TYPE = "TEMPLATE";

    public List getFields();
    public void setFields(List fields);

    /**
     * Looks up a field by name.
     */
    public Field getField(String name);
    public Field newField(String id, Type type, boolean required);
    public Field newField(String id, Type type, boolean required, String defaultValue);
}
