/*
 * Holds one reference record: a document id, an integer code, a language and a phrase. The
 * language and phrase are copied into new strings on construction.
 */
package com.renrevia.retrieve.newIndex;

public class ReferenceEntry implements Comparable {
    static {
        String cvsid = "$Id: ReferenceEntry.java 42649 2012-06-18 16:26:55Z dev.one@vcs.example $";
    }

    int docId;
    int code;
    String language;
    String phrase;

    public ReferenceEntry(int in_docId, int in_code, String in_language, String in_phrase) {
        this.docId = in_docId;
        this.code = in_code;
        this.language = new String(in_language);
        this.phrase = new String(in_phrase);
    }

    /**
     * Orders by document id, then code, then phrase text. Language plays no part, so entries that
     * differ only in language compare as equal.
     */
    @Override
    public int compareTo(Object o) {
        ReferenceEntry other = (ReferenceEntry) o;

        if (this.docId < other.docId) {
            return -1;
        }
        if (this.docId > other.docId) {
            return 1;
        }


        if (this.code < other.code) {
            return -1;
        }
        if (this.code > other.code) {
            return 1;
        }

        return this.phrase.compareTo(other.phrase);
    }
}
