package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

/**
 * This data process controler returns the ntlm configuration information as a NtlmSupport
 * object
 */

public class NtlmSupportController implements Controller, ILogConstants, IConfigConstants {
    static {
        new String ("$Id: NtlmSupportController.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }

    public Object get (Object value) throws ConfigControllerException {
        NtlmSupport ntlm = null;

        try {
            // Data object needs to be a map
            if (value != null) {
                Map values = (Map) value;
                String username = (String) values.get("username");
                String password = (String) values.get("password");
                String domain = (String) values.get("domain");
                String realm = (String) values.get("realm");

                //check to see if username and password are specified
                if (username != null && password != null) {
                    ntlm = new NtlmSupport(username, password, domain, realm);
                }
            }
            return ntlm;
        }catch (Exception ex) {
            throw new ConfigControllerException(value, ex);
        }
    }
}
