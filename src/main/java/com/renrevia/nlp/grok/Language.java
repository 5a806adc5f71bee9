/*
 * Enumeration of analysis languages built on IQEnum, registering English as its only constant.
 */
package com.renrevia.nlp.grok;

import com.renrevia.util.IQEnum;

public class Language extends IQEnum {

    private static final long serialVersionUID = 8100L;
    public static final Language ENGLISH = add("English");

    private static Language add(String s) {
        return (Language) add(Language.class, s);
    }

}
