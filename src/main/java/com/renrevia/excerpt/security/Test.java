/*
 * Exercises JNDI directory calls against an LDAP server on localhost: listing the server's
 * supported SASL mechanisms, binding with one of three authentication modes, searching under
 * ou=People and creating entries under ou=Fruits. The field _ctx holds the context built by the
 * most recent of securityMechanisms or login1, and search, addNode and close all use it, so one of
 * those two must succeed first. main runs only the mechanism query and the three logins.
 */
package com.renrevia.excerpt.security;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Class for testing LDAP functionality.
 */
class Test {
    /**
     * Stays null until a context is built; a failed construction leaves the previous value in
     * place.
     */
    DirContext _ctx = null;

    /**
     * Constructor for Test.
     */
    public Test() {
    }

    /**
     * Get supported security mechanisms.
     */
    public void securityMechanisms() {
        try {
            // With no environment argument, JNDI takes its settings from system properties and
            // resource files; the full ldap URL passed next is resolved by the URL context factory
            // instead.
            _ctx = new InitialDirContext();
            // An empty DN after the host reads the server's root entry, asking for just the
            // supportedSASLMechanisms attribute.
            Attributes attrs = _ctx.getAttributes("ldap://localhost:389", 
                                                  new String[]{"supportedSASLMechanisms"});
            System.out.println("SECURITY MECHANISMS: " + attrs.toString());
        } catch (NamingException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Tests LDAP sign-in.
     * @param authenticationType Type of LDAP sign in: 0 = NONE, 1 = SIMPLE, and 2 = EXTERNAL (SSL).
     */
    public void login1(int authenticationType) {

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, 
            "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, 
                "ldap://localhost:389/o=JNDITutorial");

        // 0 adds no credentials, 1 does a simple bind with a DN and password, and 2 uses EXTERNAL
        // over SSL; any other value adds no authentication setting at all.
        if (authenticationType == 0) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else if (authenticationType == 1) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL,
                    "cn=S. User, ou=NewHires, o=JNDITutorial");
            env.put(Context.SECURITY_CREDENTIALS, "mysecret");
        } else if (authenticationType == 2) {
            env.put(Context.SECURITY_AUTHENTICATION, "EXTERNAL");
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        try {
            _ctx = new InitialDirContext( env );
            // Names are relative to the base in the provider URL, so this resolves
            // ou=NewHires,o=JNDITutorial.
            System.out.println(_ctx.lookup("ou=NewHires"));
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes LDAP directory.
     * @throws NamingException
     */
    public void close() throws NamingException {
        _ctx.close();
    }

    /**
     * Tests querying LDAP.
     * @param type "basic" or "filters".
     * @throws NamingException
     */
    public void search(String type) throws NamingException {
        NamingEnumeration answer = null;

        if (type.equals("basic")) {
            Attributes matchAttrs = new BasicAttributes(true); // ignore case
            matchAttrs.put(new BasicAttribute("sn", "Geisel"));
            matchAttrs.put(new BasicAttribute("mail")); // should have e-mail
            // Search for objects that have those matching attributes
            String[] attrIDs = {"sn", "telephonenumber", "golfhandicap", "mail"};
            // Attribute-set search looks one level under ou=People for entries holding every
            // attribute in matchAttrs, returning only the four listed IDs.
            answer = _ctx.search("ou=People", matchAttrs, attrIDs);

        } else if (type.equals("filters")) {
            String[] attrIDs = {"sn", "telephonenumber", "golfhandicap", "mail"};
            SearchControls ctls = new SearchControls();
            ctls.setReturningAttributes(attrIDs);
            // More than five matches makes the enumeration throw a size-limit exception while
            // reading; the time limit is 2000 ms.
            ctls.setCountLimit(5);
            ctls.setTimeLimit(2000);
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Same condition as the basic mode, sn=Geisel plus any mail value, but searched across
            // the whole subtree.
            String filter = "(&(sn=Geisel)(mail=*))";
            answer = _ctx.search("ou=People", filter, ctls);
        }

        // Print the answer
        while (answer.hasMore()) {
            SearchResult sr = (SearchResult)answer.next();
            System.out.println(">>>" + sr.getName());
            printAttrs(sr.getAttributes());
        }
    }

    private void addNode() throws NamingException {

        // Set the attributes of the entry
        Attributes attrs = new BasicAttributes(true); // case-ignore
        Attribute objclass = new BasicAttribute("objectclass");
        objclass.add("top");
        objclass.add("organizationalUnit");
        attrs.put(objclass);

        // The parent ou=Fruits must exist before the bind below can place ou=favorite under it.
        _ctx.createSubcontext("ou=Fruits", attrs); // create 'ou=Fruits' object
        Vector someobject = new Vector();
        _ctx.bind("ou=favorite, ou=Fruits", someobject, attrs); // create 'ou=favorite' object
    }

    private void printAttrs(Attributes attrs) throws NamingException {
        // Print each attribute
        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore();) {
            Attribute attr = (Attribute)ae.next();
            System.out.println("attribute: " + attr.getID());
            // print each value
            for (NamingEnumeration e = attr.getAll(); e.hasMore();
                System.out.println("value: " + e.next()))
                ;
        }
    }
    
    /**
     * Main method used for testing.
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        Test test1 = new Test();
        test1.securityMechanisms();
        test1.login1(0);
        test1.login1(1);
        test1.login1(2);
    }
}
