package com.renrevia.content;

import com.renrevia.content.javahttp.httpDocument;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Lookup based detector that identifies the DocumentType using the http based mimetype</p>
 *
 */
public class
MimeTypeDetector
implements DocumentTypeDetector, ILogConstants {

	protected Map<String, DocumentType> mime2TypeMap = new HashMap<String, DocumentType>();

	public void addDocumentType( DocumentType dt, List<String> mimeTypes )
			throws DuplicateFileExtensionMappingException {
		if( dt == null || mimeTypes == null ) {
			return;
		}
		String tmp;
		for( Iterator<String> it = mimeTypes.iterator(); it.hasNext(); ) {
			tmp = it.next();
			if( mime2TypeMap.put( tmp, dt ) != null ) {
				Execution.context().log().event(LOG_ERROR,"Duplicate mimeType detected : " + tmp);
			}
		}
	}

	/**
	 * <p>If the document already has a known DocType, it is returned, otherwise,
	 * for http documents a lookup is performed by mimetype.</p>
	 *
	 * <br>If no match is made, the return is DocumentType.UNKNOWN.
	 */
	@Override
	public DocumentType getDocumentType( Document doc ) {
		// Only an UNKNOWN type on an http document triggers the mime lookup. Any other set type is
		// returned unchanged, and null becomes UNKNOWN.
		DocumentType docType = doc.getDocType();
		if( docType != null && docType.equals( DocumentType.UNKNOWN ) ) {
			if( doc instanceof httpDocument ) {
				docType = mime2TypeMap.get(((httpDocument) doc).getMimeType());
				return ( docType != null ? docType : DocumentType.UNKNOWN );
			} else {
				return docType;
			}
		} else {
			return ( docType != null ? docType : DocumentType.UNKNOWN );
		}
	}    
}
