/*
 * Signals that a requested document is missing. Every constructor uses the message id
 * FIND_DOCUMENT_DOES_NOT_EXIST, and the docId forms add that id as the only message argument.
 */
package com.renrevia.find;

public class FindDocumentDoesNotExistException extends FindDocumentException
{
    static {
        new String("$Id: FindDocumentDoesNotExistException.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    private static final long    serialVersionUID = 8100;

    public FindDocumentDoesNotExistException(int docId) {

        this(docId,null);
    }

    public FindDocumentDoesNotExistException(Exception ex) {

        super("FIND_DOCUMENT_DOES_NOT_EXIST");
    }

    public FindDocumentDoesNotExistException(int docId, Exception ex) {

        // The docId is boxed so it fits the Object[] message argument array.
        super("FIND_DOCUMENT_DOES_NOT_EXIST",
              new Object[] { new Integer(docId) });
    }
}
