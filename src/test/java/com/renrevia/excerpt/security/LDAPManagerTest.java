/*
 * Each test starts an in-memory directory on a free port, holding one staff entry with two
 * businessCategory values. It points an LDAPManager at that directory and checks what the
 * manager's search returns. The manager asks only for businessCategory, and after each test the
 * manager is closed and the server shut down.
 */
package com.renrevia.excerpt.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

import ldap.standin.LDAPStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Looks up permission attributes in an in-memory directory on 127.0.0.1, by DN and by name.
 */
public class LDAPManagerTest {

    private InMemoryDirectoryServer server;
    private LDAPManager manager;

    @Before
    public void start() throws Exception {
        // The listener is given port 0; the port actually used is read back with getListenPort.
        // The organization and its unit are added before the user, so each parent exists before
        // its child.
        server = LDAPStandInServer.start("o=corp.example", 0, null);
        server.add("dn: o=corp.example", "objectClass: top", "objectClass: organization", "o: corp.example");
        server.add("dn: ou=Staff,o=corp.example", "objectClass: organizationalUnit", "ou: Staff");
        server.add("dn: uid=user1,ou=Staff,o=corp.example", "objectClass: inetOrgPerson", "uid: user1", "cn: User One",
                "sn: One", "businessCategory: sales", "businessCategory: support");
        manager = new LDAPManager();
        manager.setContext("ldap://127.0.0.1:" + server.getListenPort() + "/o=corp.example", "none", null, null, null);
        manager.setSearchControls(new String[] { "businessCategory" }, false);
    }

    @After
    public void stop() {
        manager.close();
        server.shutDown(true);
    }

    @Test
    public void findsAnEntryByDnAndByLogin() throws Exception {
        // A DN relative to the base and a bare uid both find the same entry, and each result
        // carries both category values.
        NamingEnumeration byDn = manager.search("uid=user1,ou=Staff", "");
        assertTrue(byDn.hasMore());
        assertEquals(2, ((SearchResult) byDn.next()).getAttributes().get("businessCategory").size());
        NamingEnumeration byLogin = manager.search("user1", "");
        assertTrue(byLogin.hasMore());
        assertEquals(2, ((SearchResult) byLogin.next()).getAttributes().get("businessCategory").size());
    }

    @Test
    public void unknownNameFindsNothing() throws Exception {
        // A name that contains filter characters such as * and ) still matches no entry.
        assertFalse(manager.search("nobody*)(uid=*", "").hasMore());
    }
}
