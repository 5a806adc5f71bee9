/*
 * Signals that a document is missing from a collection. It passes the message key
 * UNSTRUCTURED_DOCUMENT_NOT_FOUND to the parent exception, with the collection id and document id
 * boxed as the message arguments.
 */
package com.renrevia.retrieve.newIndex;

public class UnstructuredDocumentDoesNotExistException extends UnstructuredDataException {

	private static final long serialVersionUID = 8100L;
	private static final String version =
			"$Id: UnstructuredDocumentDoesNotExistException.java 42649 2012-06-18 16:26:55Z build.user@corp.example $";

	public UnstructuredDocumentDoesNotExistException(int collectionId, int docId) {
		super("UNSTRUCTURED_DOCUMENT_NOT_FOUND",
				new Object[] { new Integer(collectionId), new Integer(docId) });
	}
}
