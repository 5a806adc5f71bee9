/*
 * Serves the example directory in memory on a fixed port for the whole class. It then asks
 * LDAPSecurity whether given users may see given document URLs. Each user is built locally from an
 * id, so the answer comes from the directory entries for that id and for the URL. The server is
 * shut down after all tests, if it started.
 */
package com.renrevia.excerpt.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.security.AbstractUser;
import com.renrevia.infra.security.impl.RoleBasedUser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.security.Permissions;
import java.util.HashSet;

import ldap.standin.LDAPStandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The excerpt permission check of the example installation's LDAP settings against the example
 * directory (example/ldap/directory.ldif) served in memory on 127.0.0.1:10389.
 */
public class LDAPSecurityTest {

    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // The installation is selected before any LDAPSecurity is created, since the check uses
        // the example installation's LDAP settings.
        ExampleInstallation.use();
        directory = LDAPStandInServer.start("o=corp.example", 10389, "example/ldap/directory.ldif");
    }

    @AfterClass
    public static void stopDirectory() {
        if (directory != null)
            directory.shutDown(true);
    }

    /**
     * Builds a user from its id alone: an empty role set, empty Permissions and 0 as the last
     * value.
     */
    private static RoleBasedUser user(String id) {
        return new RoleBasedUser(id, "internal", id, null, new HashSet(), new Permissions(), 0L);
    }

    @Test
    public void aUserSeesOnlyDocumentsSharingACategory() throws Exception {
        LDAPSecurity security = new LDAPSecurity();
        // Each user is checked against a page it may see and a page it may not. That way a check
        // that always allows, or always denies, fails the test.
        assertTrue(security.hasPermission(user("user"), "http://127.0.0.1:8222/support.html"));
        assertFalse(security.hasPermission(user("user"), "http://127.0.0.1:8222/salaries.html"));
        assertTrue(security.hasPermission(user("admin"), "http://127.0.0.1:8222/salaries.html"));
        assertTrue(security.hasPermission(AbstractUser.ANONYMOUS_USER, "http://127.0.0.1:8222/install.html"));
        assertFalse(security.hasPermission(AbstractUser.ANONYMOUS_USER, "http://127.0.0.1:8222/support.html"));
    }
}
