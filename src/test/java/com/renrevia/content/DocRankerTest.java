package com.renrevia.content;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.ExampleInstallation;

import org.junit.Test;

/**
 * Ranking of the documents of a collection: the ranks are normalized so that the top document
 * gets 1.0.
 */
public class DocRankerTest {

    @Test
    public void documentsWithoutReferersAllRankOne() throws Exception {
        // No document has referers, so all tie for the top rank, and normalizing to that rank
        // gives each exactly 1.0.
        ExampleInstallation.use();
        Document[] docs = new Document[] { new Document(), new Document() };
        DocRanker.rankDocuments(docs, 5);
        assertEquals(1.0, docs[0].getRanking(), 1e-9);
        assertEquals(1.0, docs[1].getRanking(), 1e-9);
    }
}
