package com.renrevia.excerpt.security;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Class for testing LDAP functionality.
 */
class LDAPExample {

    /**
     * Sets and returns a DirContext for use in accessing the LDAP server.
     * @return A DirContext for use in accessing the LDAP server.
     */
    public static DirContext setContext() {
        // JNDI environment for the Sun LDAP provider. No authentication method is set, so JNDI
        // picks simple bind because a principal and credentials are given.
        Hashtable DCvar = new Hashtable();
        DCvar.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        DCvar.put(Context.PROVIDER_URL, "ldap://ldap.corp.example:389");
        DCvar.put(Context.SECURITY_PRINCIPAL, "cn=root,o=corp.example");
        DCvar.put(Context.SECURITY_CREDENTIALS, "PASSWORD_PLACEHOLDER");
        DirContext DirContext;
        try {
            DirContext = new InitialDirContext(DCvar);
            return (DirContext);
        } catch (NamingException ne) {
            System.err.println("Exception in setContext: " + ne);
            // Returns null instead of throwing when the context cannot be created.
            return null;
        }
    }

    /**
     * Sets and returns a SearchControls object for use in conducting an LDAP
     * query.
     * @return A SearchControls object for use in conducting an LDAP query.
     */
    public static SearchControls setSearchControls() {
        String[] attrReturned = new String[10];
        attrReturned[0] = "givenname";
        attrReturned[1] = "sn";
        attrReturned[2] = "telephonenumber";
        attrReturned[3] = "email";
        attrReturned[4] = "l";
        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(attrReturned);
        // SUBTREE_SCOPE searches the base entry and every entry below it.
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return (searchCtls);
    }

    /**
     * Sets and returns the search context.
     * @return The search context.
     */
    public static String setSearchContext() {
        String searchAttr = new String("o=corp.example");
        return (searchAttr);
    }

    /**
     * Sets and returns the search string.
     * @return The search string.
     */
    public static String setSearchString() {
        // This filter matches entries whose surname starts with "Bu".
        String searchString = new String("(sn=Bu*)");
        return (searchString);
    }

    /**
     * Output helper method.
     * @param	ne1	NamingEnumeration<SearchResult>
     */
    public static void printEnumeration(NamingEnumeration ne1) {
        try {
            SearchResult searchResult;
            Attributes attributes;
            NamingEnumeration ne2;
            Attribute attr;
            String attrId;
            Enumeration values;

            // There are three nested levels: result entries, the attributes of each entry, and the
            // values of each attribute. Any exception ends the whole listing.
            while (ne1.hasMore()) {
                searchResult = (SearchResult) ne1.next();
                System.out.println("Attr: " + searchResult.getName());
                attributes = searchResult.getAttributes();
                ne2 = attributes.getAll();

                while (ne2.hasMoreElements()) {
                    attr = (Attribute) ne2.next();
                    attrId = attr.getID();
                    values = attr.getAll();

                    while(values.hasMoreElements()) {
                        System.out.println(attrId + ": " + values.nextElement());
                    }
                }
                System.out.println();
            }
        } catch (Exception e1) {
            System.out.println("error: " + e1);
        }
    }

    /**
     * Sets and returns a ModificationItem[] for use in modifying an existing LDAP entry.
     * The settings in this method will make changes to the existing LDAP entry when the
     * modifyEntry method is called.
     * @return A ModificationItem[] for use in modifying an existing LDAP entry.
     */
    public static ModificationItem[] setModificationItem() {
        // ADD keeps existing values, REPLACE overwrites all values, and REMOVE with no value
        // deletes the whole attribute. They are applied in array order.
        ModificationItem[] mi = new ModificationItem[3];
        mi[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("l", "Paris"));
        mi[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("mail", "user1@mail.example"));
        mi[2] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("telephonenumber"));
        return (mi);
    }

    /**
     * Modifies an existing LDAP entry.
     * @param	DC	DirContext
     * @param	mi	ModificationItem[]
     * @param	ne	NamingEnumeration<SearchResult>
     * @return	true if successful; false otherwise
     */
    public static boolean modifyEntry(DirContext DC, ModificationItem[] mi, NamingEnumeration ne) {
        try {
            // Only the first result is changed. Its name is relative to the search base, so the
            // base is appended to form the full name. An empty result makes next() throw, which
            // returns false.
            SearchResult sr = (SearchResult) ne.next();
            String name = sr.getName();
            DC.modifyAttributes(name + ",o=corp.example", mi);
        } catch (Exception e1) {
            return false;
        }
        return true;
    }

    /**
     * Creates a new LDAP entry.
     * @param	DC	DirContext
     * @return	true if successful; false otherwise
     */
    public static boolean createNewEntry(DirContext DC) {
        Attributes newAttributes = new BasicAttributes();
        newAttributes.put(new BasicAttribute("objectclass", "organizationalperson"));
        newAttributes.put(new BasicAttribute("sn", "frank"));
        newAttributes.put(new BasicAttribute("givenName", "Ann"));
        newAttributes.put(new BasicAttribute("mail", "user2@mail.example"));
        try {
            // This fixed name must match the one in deleteEntry, which removes this same entry.
            DC.createSubcontext("uid=9999,ou=employees,o=corp.example", newAttributes);
        } catch (Exception e3) {
            System.out.println("Could not create entry: " + e3);
            return false;
        }
        return true;
    }

    /**
     * Deletes an existing LDAP entry.
     * @param	DC		DirContext
     * @return	true if successful; false otherwise
     */
    public static boolean deleteEntry(DirContext DC) {
        try {
            DC.destroySubcontext("uid=9999,ou=employees,o=corp.example");
        } catch (NamingException ne1) {
            System.out.println("deleteEntry error: " + ne1);
            return false;
        }
        return true;
    }

    /**
     * Main method used for testing against an LDAP server.
     * @param	args	command line arguments
     */
    public static void main(String[] args) {
        DirContext DirContext1 = setContext();
        SearchControls searchCtls = setSearchControls();
        String searchString = setSearchString();
        String searchBase = setSearchContext();

        // printEnumeration drains the first search, so modifyEntry is handed a second, fresh
        // search.
        try {
            // HERE WE MAKE THE CALL TO SEARCH, THE ARGUMENTS ARE THE
            // SEARCH CONTEXT, SEARCH STRING, AND
            // THE SEARCH CONTROLS

            NamingEnumeration answer = DirContext1.search(searchBase, searchString, searchCtls);

            // THIS IS A LITTLE OUTPUT SUBROUTINE TO MAKE
            // THE ENUMERATION COME OUT IN A MORE READABLE FORMAT

            printEnumeration(answer);

            // BUILD THE MODIFICATIONS TO APPLY TO THE FOUND ENTRY

            ModificationItem[] mi = setModificationItem();

            // THIS CALL ACTUALLY USES THE MODIFY ATTRIBUTES CALL
            // ON THE DIRCONTEXT BY PASSING DCTX, MI, AND A NEW SEARCH RESULT

            modifyEntry(DirContext1, mi, DirContext1.search(searchBase, searchString, searchCtls));

            // THIS CREATES A NEW ENTRY AND ADDS IT TO THE DIRECTORY
            // MODIFY THIS ENTRY TO WORK WITH YOUR LDAP ENTRY

            createNewEntry(DirContext1);

            // THIS SIMPLE STEP DESTROYS THE ENTRY

            deleteEntry(DirContext1);
            // The context is closed only when every step before it ran without a NamingException.
            DirContext1.close();

        } catch (NamingException ne2) {
            System.out.println("Search error: " + ne2);
        }
    }
}
