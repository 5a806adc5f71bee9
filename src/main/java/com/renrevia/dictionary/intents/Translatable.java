package com.renrevia.dictionary.intents;

import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.i18n.Language;

public interface Translatable {

    /**
     * Base language, stored as a string attribute.
     */
    public static final UserDataAttribute ATTR_LANGUAGE 
        = new UserDataAttribute("LANGUAGE", "language", AttributeType.STRING);

    /**
     * Returns the language of this object.
     * @return Base language of this object.
     */
    public Language getLanguage();
    public void setLanguage(Language language);
}
