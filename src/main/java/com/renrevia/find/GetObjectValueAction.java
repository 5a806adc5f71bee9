/*
 * Base for reading a FindObject's value for a document: subclasses supply the native value, and
 * getValue turns it into a string through stringValue, which by default casts it to String.
 */
package com.renrevia.find;

import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

public abstract class GetObjectValueAction {

	public abstract Object getNativeValue(FindObject findObject,UnstructuredDataService uds,
		CollectionDataStore cds,int docId) throws FindDocumentException;

	public String getValue(FindObject findObject,UnstructuredDataService uds,
		CollectionDataStore cds,int docId) throws FindDocumentException {
		try {
			// Any exception, including a failed cast, becomes a FindDocumentException naming the
			// object, collection id and document id.
			return stringValue(findObject,getNativeValue(findObject,uds,cds,docId));
		} catch (Exception ex) {
			throw new FindDocumentException("FIND_DOCUMENT_GET_VALUE_FAILED",
				new Object[] {findObject.getName(),new Integer(cds.getCollectionId()),new Integer(docId)});
		}
	}
	
	public String stringValue(FindObject findObject,Object nativeValue) {
		return (String)nativeValue;
	}

}
