/*
 * Holds NTLM credentials (user name, password, domain, realm) for the HTTP crawler. The
 * constructor stores them and logs a configuration event, while the getters never return null and
 * turn any null field into an empty string on first read.
 */
package com.renrevia.content.javahttp;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

public class NtlmSupport implements IConfigConstants, ILogConstants {
    static {
        new String ("$Id: NtlmSupport.java 58385 2014-02-19 11:58:53Z dev.two@corp.example $");
    }

    /** The NTLM username */
    private String userName = null;

    /** The NTLM password */
    private String password = null;

    /** The NTLM Domain */
    private String domain = null;

    /** The NTLM Realm */
    private String realm = null;

    public NtlmSupport (String userName, String password, String domain, String realm) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.realm = realm;

        // An empty realm is stored as null, though getRealm later hands it back as an empty
        // string; setRealm does not apply this rule.
        if (realm != null && realm.length() == 0) {
            this.realm = null;
        }

        // The event carries the user name, the domain and the realm argument as passed in, but not
        // the password.
        Execution.context().log().event(4, "NTLM_CONFIG", new Object[]{userName, domain, realm});
    }

    public String getUserName () {
        // The empty default is written back to the field, so every later read returns the same
        // non-null value.
        if (userName == null) {
            userName = "";
        }
        return this.userName;
    }

    public String getPassword () {
        if (password == null) {
            password = "";
        }
        return this.password;
    }

    public String getRealm () {
        if (realm == null) {
            realm = "";
        }
        return this.realm;
    }

    public String getDomain () {
        if (domain == null) {
            domain = "";
        }
        return this.domain;
    }

    public void setDomain (String domain) {
        this.domain = domain;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public void setRealm (String realm) {
        this.realm = realm;
    }

    public void setUserName (String userName) {
        this.userName = userName;
    }
}
