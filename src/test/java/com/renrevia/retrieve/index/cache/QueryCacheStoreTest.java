/*
 * Writes one SearchComponent through QueryCacheStore into memory and reads it back. The test
 * checks that every field survives and that the reader uses exactly the bytes the writer produced.
 */
package com.renrevia.retrieve.index.cache;

import static org.junit.Assert.assertEquals;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryCacheStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void searchComponentReadsBackAsWritten() throws Exception {
        QueryCacheStore store = new QueryCacheStore(folder.getRoot());
        // The booleans alternate and the counts differ, so fields swapped between writing and
        // reading change the toString comparison.
        SearchComponent sc = new SearchComponent("samples", "body", SearchComponent.Type.INDEX,
                SearchComponent.SubType.INDEX_STANDARD, true, false, true, SearchComponent.Importance.TRIVIAL, 2,
                Arrays.asList(new String[] { "printer", "setup" }), 3, 7, "rule1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.writeSearchComponent(sc, new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(sc.toString(), store.readSearchComponent(in).toString());
        // A read of -1 proves that readSearchComponent consumed every written byte and no more.
        assertEquals(-1, in.read());
    }
}
