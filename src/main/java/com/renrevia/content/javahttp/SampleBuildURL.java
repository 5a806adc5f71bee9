package com.renrevia.content.javahttp;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentLogConstants;

import java.net.URL;
import java.util.Properties;

/**
 * SampleBuildURL.java
 *
 *   A simple URL builder class. This builder can be used by the build-url-interface
 *   to build URLs for web-based content sources. The builders main function is to allow
 *   for post address manipulation.
 *
 *   The result URL that is to be crawled is assembled by substituting the individual
 *   attributes of the config parameter into the fetchURL
 *
 */

//START SampleConfigureBuildURL
public class SampleBuildURL implements IConfigConstants, IContentLogConstants {
    static {
        new String ("$Id: SampleBuildURL.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }

    /**
     * Transform document fetchURL based on the configuration data
     */
    public static String webURL (Document doc, Properties config) throws CrawlerException {
        URL     url      = null;

        try {
            String  protocol = null;
            String  host     = null;
            int     port     = 0;
            String  prefix   = null;
            String  suffix   = null;
            String  file     = null;


            url  = new URL(doc.getFetchURL());

            // With no config, the fetch URL is returned unchanged, apart from being normalized by
            // toExternalForm.
            if (config != null) {
                protocol = config.getProperty("protocol");
                host     = config.getProperty("host");

                String tmp = config.getProperty("port");
                if (tmp != null) {
                    port = Integer.parseInt(tmp);
                }

                prefix   = config.getProperty("prefix");
                suffix   = config.getProperty("suffix");


                if (protocol == null) {
                    protocol = url.getProtocol();
                }

                if (host == null) {
                    host = url.getHost();
                }

                // A port of 0 means none was configured. url.getPort() returns -1 when the fetch
                // URL has no explicit port, and the URL constructor then uses the protocol's
                // default port.
                if (port == 0) {
                    port = url.getPort();
                }

                // For example, prefix "/p", file "/a?x=1" and suffix "&s" give "/p/a?x=1&s"; the
                // query string stays inside file.
                file     = ((prefix != null? prefix : "") + url.getFile() + (suffix != null? suffix : ""));

                url  = new URL(protocol, host, port, file);
            }
        }catch(Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        return url.toExternalForm();
    }
}
//END SampleConfigureBuildURL
