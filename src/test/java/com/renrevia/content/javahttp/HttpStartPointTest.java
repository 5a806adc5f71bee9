package com.renrevia.content.javahttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrevia.request.CookieWrapper;

import java.net.URL;
import java.util.Vector;

import org.junit.Test;

/**
 * The cookies of a start point are sent to the start point's own host only.
 */
public class HttpStartPointTest {

    /**
     * Host matching must be exact, not a prefix test on the host name.
     */
    @Test
    public void cookiesGoToTheStartPointsHostOnly() throws Exception {
        Vector cookies = new Vector();
        cookies.add(new CookieWrapper("session", "abc", null));
        HttpStartPoint sp = new HttpStartPoint("http://docs.example.com/index.html", cookies);
        // The exact host gets the cookie, written as name=value.
        assertEquals("session=abc", sp.cookiesForURL(new URL("http://docs.example.com/help.html")));
        // a shorter, different host whose name starts the start point's host name
        assertNull(sp.cookiesForURL(new URL("http://docs.example/help.html")));
    }
}
