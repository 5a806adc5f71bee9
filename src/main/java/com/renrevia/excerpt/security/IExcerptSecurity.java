package com.renrevia.excerpt.security;

import com.renrevia.infra.IUser;

/**
 * Interface for excerpts security.  A class implementing this interface may be used to
 * verify a user has permission to see a certain document.
 */
public interface IExcerptSecurity {

    /**
     * Determines if a user has permissions to a document.
     * @param user The user.
     * @param document The URL of the document.
     * @return <code>true</code> only if the user has permission to the document; <code>false</code> otherwise.
     * @throws ExcerptSecurityException
     */
    public boolean hasPermission(IUser user, String document) throws ExcerptSecurityException;
}
