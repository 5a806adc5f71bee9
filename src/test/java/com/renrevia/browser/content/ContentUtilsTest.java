package com.renrevia.browser.content;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

/**
 * Reading a document's data from its stream.
 */
public class ContentUtilsTest {

    @Test
    public void readsDataNotBufferedYet() throws Exception {
        // a stream that reports nothing available at first, as a network or database stream does
        // before its data arrives
        InputStream is = new SequenceInputStream(new ByteArrayInputStream(new byte[0]),
            new ByteArrayInputStream("How do I reset my password?".getBytes("UTF-8")));
        assertEquals("How do I reset my password?", ContentUtils.getData(is));
    }
}
