/*
 * Builds a MimeTypeDetector from a configuration map whose "mapping" list holds maps, each with a
 * documentType and a mimeTypes list, and registers each pair. A null value or any exception,
 * including a wrong cast, is rethrown as ConfigControllerException.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of Controller for MimeTypeDetector instances.
 */
public class
MimeTypeDetectorController
implements Controller, IContentLogConstants, IContentConfigConstants {

	@Override
	public Object get( Object value )
		throws ConfigControllerException {
		MimeTypeDetector config = new MimeTypeDetector();
		try {
			if( value == null ) {
				throw new IncompleteConfigurationException( "NULL_VALUE" );
			}
			Map<String, List<Map<String, Object>>> values = (Map<String, List<Map<String, Object>>>) value;
			// A missing "mapping" key gives a detector with no mappings.
			List<Map<String, Object>> conditions = values.get("mapping");
			if( conditions != null ) {
				Map<String, Object> m;
				for (Iterator<Map<String, Object>> it = conditions.iterator(); it.hasNext();) {
					m = it.next();
					DocumentType dt = (DocumentType) m.get( "documentType" );
					List<String> mimeTypes = (List<String>) m.get( "mimeTypes" );
					// A null type or list is skipped by addDocumentType, and a mime type seen
					// again replaces the earlier type and is logged as an error.
					config.addDocumentType( dt, mimeTypes );
				}
			}
			return config;
		}
		catch( Exception ex ) {
			throw new ConfigControllerException( value, ex );
		}
	}
}
