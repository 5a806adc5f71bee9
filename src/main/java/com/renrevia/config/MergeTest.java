/*
 * Reads a handlers entry, merges a handler class name in at one item under it, then reads that
 * item and the whole entry again to show the change.
 */
package com.renrevia.config;

import java.net.URL;

/**
 * @exclude
 */

public class MergeTest {

    public MergeTest() {
    }

    public static void main(String args[])
        throws Exception {


        Config c = new Config(new URL("file://localhost/e:/temp/integconfig/com/renrevia/config/bootstrap/data.xml"));
        Key key2 = new Key(new Key("requestprocessor.requests[]handlers"), new Object[] { "dummy" });
        System.out.println(c.get(key2));

        // This key prints as requestprocessor.requests[dummy].handlers[0], one level below key2.
        Key key = new Key(new Key("requestprocessor.requests[]handlers[]"), new Object[] { "dummy", "0" });
        System.out.println("key = " + key);
        c.merge(key, "com.renrevia.infra.requestprocessor.DummyHandler");
        System.out.println(c.get(key));

        System.out.println(c.get(key2));


    }

}
