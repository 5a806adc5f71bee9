/*
 * Holds the scoring values of one document in public mutable fields, so a caller can fill and
 * reuse one instance through setValues. The four-argument setValues also runs init. init looks the
 * document up through an UnstructuredDataService, decodes its language, type, content source type
 * and character encoding from one packed int, and then reads recency and ranking. Natural order is
 * by document id alone, and makeCopy takes a field-by-field snapshot of an instance.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.i18n.Language;

/**
 *  Simple struct-like class for ranking documents.
 *
 */
public class DocumentResultNew implements Comparable {

    /**
     * Unique document id, used by compareTo, by the lookup in init and by the document number that
     * toString prints.
     */
    public int doc = 0;
    /**
     * Neither setValues nor init assigns this, so it must be set directly or through makeCopy
     * before getCollectionName can resolve it.
     */
    public int collectionId = 0;
    public double tokenTFIDFSum = 0.0;
    public int searchScore;
    public double relevance = 0.0;
    public int searchNormalizer = 0;
    public double recency = 0.0;
    public double ranking = 1.0;
    public double score = 0.0;
    public double minScore = 0.0;
    // for tracing
    public int docLength = 0;
    public DocumentType docType = null;
    public ContentSourceType csType = null;
    public Language lang = null;
    public CharacterEncoding charEnc = null;

    static {
        new String("$Id: DocumentResultNew.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
    }

    DocumentResultNew() {
    }

    public int compareTo(Object obj) {
        DocumentResultNew other = (DocumentResultNew)obj;
        // Orders ascending by document id only and ignores every score, so document 5 sorts before
        // document 9 (5 - 9 = -4) whatever their scores.
        return doc - other.doc;
    }

    /**
     * Copies each field one by one and shares the docType, csType, lang and charEnc references; a
     * field added to the class must also be copied here, or copies keep its default.
     */
    public DocumentResultNew makeCopy() {
        DocumentResultNew rv = new DocumentResultNew();
        rv.doc = doc;
        rv.collectionId = collectionId;
        rv.tokenTFIDFSum = tokenTFIDFSum;
        rv.searchScore = searchScore;
        rv.relevance = relevance;
        rv.searchNormalizer = searchNormalizer;
        rv.recency = recency;
        rv.ranking = ranking;
        rv.score = score;
        rv.minScore = minScore;
        rv.docLength = docLength;
        rv.docType = docType;
        rv.csType = csType;
        rv.lang = lang;
        rv.charEnc = charEnc;
        return rv;
    }

    /**
     * Sets only the id, search score and TF-IDF sum. Metadata, recency and ranking from an earlier
     * init stay in place, so a reused instance keeps the previous document's values until init
     * runs again.
     */
    public void setValues(int doc, int searchScore, double tokenTFIDFSum) {
        this.doc = doc;
        this.searchScore = searchScore;
        this.tokenTFIDFSum = tokenTFIDFSum;
    }

    public void setValues(int doc, int searchScore, double tokenTFIDFSum, UnstructuredDataService uds) {
        this.doc = doc;
        this.searchScore = searchScore;
        this.tokenTFIDFSum = tokenTFIDFSum;
        // Runs after the id is assigned, because init looks the document up by doc.
        init(uds);
    }

    public String getCollectionName() {
        // Resolves the name through the current execution context's service on every call; no name
        // is stored.
        UnstructuredDataService uds = Execution.context().getUDS();
        return uds.getCollectionName(collectionId);
    }

    public void init(UnstructuredDataService uds) {
        CollectionDataStoreFinder cdsf = null;
        try {
            cdsf = uds.getCDSFinder(doc);
        } catch (Exception ex) {
            // A failed lookup is printed to standard error and logged with its stack trace instead
            // of being rethrown, unlike DocumentResult, which raises IndexException.
            System.err.println("NO_Collection Data for " + doc);
            Execution.context().log().logStackTrace(ex);
        }
        // One packed int holds the language, document type, content source type and character
        // encoding, and each decode call takes out one of them.
        int docTypeInfo = cdsf.getDocTypeInfo();
        lang = CollectionDataStore.decodeDocLanguage(docTypeInfo);
        docType = CollectionDataStore.decodeDocType(docTypeInfo);
        csType = CollectionDataStore.decodeContentSourceType(docTypeInfo);
        charEnc = CollectionDataStore.decodeDocCharacterEncoding(docTypeInfo);
        recency = cdsf.getRecency();
        ranking = cdsf.getRanking();
        // Every init sets the length to -1 instead of computing it, and toString prints that
        // value.
        docLength = -1;
    }

    /**
     * Returns the unique id of the document
     */
    public int getUniqueID() {
        return doc;
    }

    /**
     * Returns the (weighted) score of the document.
     */
    public double getScore() {
        return score;
    }

    public double getMinScore() {
        return minScore;
    }

    /**
     * Returns the relevance score.
     */
    public double getRelevance() {
        return relevance;
    }

    /**
     * Returns the recency score.
     */
    public double getRecency() {
        return recency;
    }

    /**
     * Returns the ranking score.
     */
    public double getRanking() {
        return ranking;
    }

    public int getSearchScore() {
        return searchScore;
    }

    /** Returns the type of the document */
    public DocumentType getDocumentType() {
        return docType;
    }

    /**
     * Returns the content source type of the document.
     */
    public ContentSourceType getContentSourceType() {
        return csType;
    }

    /**
     * Returns the language of the content in the document.
     */
    public Language getLanguage() {
        return lang;
    }

    public CharacterEncoding getCharacterEncoding() {
        return charEnc;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<uid: ").append(doc).append(", ");
        // Prints both the raw unique id and the document part that ContentStoreHelper takes from
        // it.
        sb.append("doc: ").append(ContentStoreHelper.getUniqueIdDocument(doc)).append(", ");
        sb.append("docLength: ").append(docLength).append(", ");
        sb.append("score: ").append(score).append(", ");
        sb.append("recency: ").append(recency).append(", ");
        sb.append("relevance: ").append(relevance).append(", ");
        sb.append("TFIDF: ").append(tokenTFIDFSum).append(", ");
        sb.append("raw search: ").append(searchScore).append(">");
        return sb.toString();
    }
}
