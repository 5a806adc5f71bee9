/*
 * Stand-in for the company's LDAP directory that the excerpt security checks
 * (com.renrevia.excerpt.security.LDAPSecurity, through LDAPManager) read users' and documents'
 * permission attributes from. Not a directory product: an in-memory directory (UnboundID) on
 * 127.0.0.1 holding the entries of an LDIF file, kept in memory.
 */
package ldap.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Usage: <code>LDAPStandInServer [-base o=corp.example] [-port 10389] -data directory.ldif</code>;
 * the provider URL is then ldap://127.0.0.1:10389/o=corp.example. Runs until stopped.
 */
public class LDAPStandInServer {

    /**
     * Starts an in-memory directory on 127.0.0.1 holding the entries of an LDIF file.
     *
     * @param baseDN the directory's base DN, e.g. o=corp.example
     * @param port the port to listen on (0 picks a free one)
     * @param ldif path of the LDIF file, or null for an empty directory
     */
    public static InMemoryDirectoryServer start(String baseDN, int port, String ldif) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
                java.net.InetAddress.getByName("127.0.0.1"), port, null));
        // A null schema turns off schema checking, so the LDIF may hold any object classes and
        // attributes without their definitions.
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        if (ldif != null)
            server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String base = "o=corp.example";
        int port = 10389;
        String data = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-base")) {
                base = args[i + 1];
            } else if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-data")) {
                data = args[i + 1];
            }
        }
        if (data == null) {
            System.err.println("usage: LDAPStandInServer [-base o=corp.example] [-port 10389] -data directory.ldif");
            System.exit(2);
        }
        InMemoryDirectoryServer server = start(base, port, data);
        System.out.println("LDAP directory " + base + " listening on 127.0.0.1:" + server.getListenPort());
        Thread.currentThread().join();
    }
}
