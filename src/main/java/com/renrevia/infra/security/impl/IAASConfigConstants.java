package com.renrevia.infra.security.impl;

/**
 * Marker for the AAS config controllers (aas, permissions, authenticators). The entry names they
 * read (role2PermissionMapping, authenticator, delegationDetector, ...) are spelled where they
 * are read, and the LDAP names in ILDAPConfigConstants.
 */
public interface IAASConfigConstants
{
}
