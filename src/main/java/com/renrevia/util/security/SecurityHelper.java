package com.renrevia.util.security;

import com.renrevia.infra.RenreviaSecurityException;

import java.io.UnsupportedEncodingException;

/**
 * Helper for encoding passwords.
 */
public class SecurityHelper
{
    static {new String("$Id: SecurityHelper.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");}

    /**
     * encodePassword: This method will encode the given password so that it
     * is not passed or shown as plain text.
     *
     * @param mUserName String containing the UserName
     * @param mPassword String containing the Password
     * @param nTransactionID Transaction ID of the Related Connection
     * @return String
     */
    public static String encodePassword (String mUserName, String mPassword,
                                 int nTransactionID) throws RenreviaSecurityException {
        // Any UnsupportedEncodingException from the encoder is wrapped as an
        // RenreviaSecurityException, so callers handle only that one type.
        String rc = null;
        try {
            rc = SecurityHelper13.encodePassword
                (mUserName, mPassword, nTransactionID);
        }
        catch (UnsupportedEncodingException ex) {
            throw new RenreviaSecurityException (ex);
        }
        return rc;
    }
}
