package com.renrevia.infra.security;

import com.renrevia.util.IQEnum;

/**
 * <p>Infra Component: Security (Base Framework)</p>
 *
 * <p>A UserAttribute entry is an enumerated list of user attributes. The purpose of this
 * construction is to allow code to exist that can represent particular features of a
 * users identity and provide a common way of identifying this attributes so it can
 * be consistently used to establish stored user values and to retrieve them as well.</p>
 */
public class UserAttribute extends IQEnum {
    /**
     * Matches the serialVersionUID used by the other classes in this package.
     */
    private static final long serialVersionUID = 8100L;

    static {
        new String(
            "$Id: UserAttribute.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * Entries are registered through add when the class loads; decode can only find names and ids
     * that have been added.
     */
    public static transient UserAttribute FIRST_NAME = add("FIRST_NAME");
    public static transient UserAttribute LAST_NAME = add("LAST_NAME");
    public static transient UserAttribute MIDDLE_INITIAL = add("MIDDLE_INITIAL");

    public static UserAttribute add(String name) {
        return (UserAttribute) add(UserAttribute.class, name);
    }

    public static UserAttribute decode(int id) {
        return (UserAttribute) decode(UserAttribute.class, id);
    }

    public static UserAttribute decode(String id) {
        return (UserAttribute) decode(UserAttribute.class, id);
    }

}
