/*
 * Names the configuration keys for an LDAP domain authenticator: connection and user-search
 * settings, role-mapping settings, and the keys for the optional initial bind and the
 * field-to-context-name map.
 */
package com.renrevia.infra.security.impl.ldap;

import com.renrevia.infra.security.impl.IAASConfigConstants;

/**
 * <code>ILDAPConfigConstants</code> specifies LDAP configuration constants.
 *
 */


public
interface      ILDAPConfigConstants
	extends    IAASConfigConstants
{

    //----
    // LDAP configuration constants.
    //----
    String CLASS			  = "class";
    /**
     * Several of these key strings differ from the authenticator's own constants. For example,
     * userKeyAttr here versus userKeyAttribute there, so the two sets cannot be used in place of
     * each other.
     */
    String DOMAIN             = "domain";
    String PROVIDER_CLASS     = "providerClass";
    String URL                = "url";
    String USER_BASE_DN       = "userBaseDN";

    String AUTH_TYPE          = "authType";
    String AUTH_SSL           = "authSSL";
    String AUTH_PROPS         = "authProps";

    String USER_KEY_ATTR      = "userKeyAttr";
    String USER_FULL_DN_ATTR  = "userFullDNAttr";
    String USER_NAME_ATTR     = "userNameAttr";
    String USER_EMAIL_ATTR    = "userEmailAttr";
    String USER_GROUP_ATTR    = "userGroupAttr";

    String RELOAD_INTERVAL    = "reloadInterval";
    String ROLE_MAPPING_DN    = "roleMappingDN";
    String ROLE_NAME_ATTR     = "roleNameAttr";
    String ROLE_MAPPING_ATTR  = "roleMappingAttr";

    //----
    // Initial authentication configuration constants.
    //----

    String INITIAL_AUTH_INFO              = "initialAuthInfo";

    String INITIAL_AUTH_TYPE              = "initialAuthType";
    String INITIAL_AUTH_PRINCIPAL         = "initialAuthPrincipal";
    String INITIAL_AUTH_CREDENTIALS       = "initialAuthCredentials";
    String INITIAL_AUTH_PROPS             = "initialAuthProps";
    String FIELD_2_CONTEXT_NAME_MAP       = "field2ContextNameMap";
}
