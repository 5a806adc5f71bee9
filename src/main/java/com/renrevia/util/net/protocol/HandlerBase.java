/*
 * URL stream handler that refuses every connection, so URLs with these protocols parse but never
 * open; initialize prepends this package to java.protocol.handler.pkgs so the JDK finds each
 * protocol's Handler subpackage.
 */
package com.renrevia.util.net.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HandlerBase extends URLStreamHandler {

    static final String PROTOCOL_PKG = "com.renrevia.util.net.protocol";

    @Override
	protected URLConnection openConnection(URL url) throws IOException {
        throw new IOException("Connections not supported.");
    }

    // Set once the protocol package has been registered
    static boolean initialized = false;

    public static void initialize() {

        if (initialized) {
            return;
        } else {
            String pkgPath = System.getProperty("java.protocol.handler.pkgs");

            String newPath = PROTOCOL_PKG;

            // Existing entries follow, joined by the "|" the property uses: "a.b" becomes
            // "com.renrevia.util.net.protocol|a.b".
            if (pkgPath != null && pkgPath.length() > 0) {
                String sep = "|";
                newPath += sep + pkgPath;
            }

            System.setProperty("java.protocol.handler.pkgs", newPath);

            initialized = true;
        }
    }
}
