/*
 * Reads two keys from a Config loaded from a file URL, then copies that Config and reads one key
 * from the copy.
 */
package com.renrevia.config;

import java.net.URL;

/**
 * @exclude
 */

public class CopyTest {

    public CopyTest() {
    }

    public static void main(String args[])
        throws Exception {

        Config c = new Config(new URL("file://localhost/e:/temp/integconfig/com/renrevia/config/bootstrap/data.xml"));
        // The selectors fill the two empty brackets in order, so this key prints as
        // requestprocessor.requests[dummy].handlers[0].
        Key key = new Key(new Key("requestprocessor.requests[]handlers[]"), new Object[] { "dummy", "0"});
        Key key2 = new Key(new Key("requestprocessor.requests[]handlers"), new Object[] { "dummy"});
        System.out.println(c.get(key));
        System.out.println(c.get(key2));
        Config c2 = new Config(c);
        System.out.println(c2.get(key));
    }

}
