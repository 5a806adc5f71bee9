/*
 * Builds a FileExtensionDocumentTypeDetector from a configuration map whose MAPPING entry lists
 * maps, each with a DocumentType under DOCUMENT_TYPE and its extensions under EXTENSIONS. Any
 * failure, including a null value, a wrong cast or an extension mapped twice, comes back as
 * ConfigControllerException carrying the value.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileExtensionDocumentTypeDetectorController implements Controller, IContentLogConstants, IContentConfigConstants
{
    static {
	String tmp = "$Id: FileExtensionDocumentTypeDetectorController.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    
    public Object get(Object value)
	throws ConfigControllerException
    {
	FileExtensionDocumentTypeDetector	config = new FileExtensionDocumentTypeDetector();
	
	try{
	    if(value == null){
		throw new IncompleteConfigurationException("NULL_VALUE");
	    }
	    
	    Map					values	= (Map) value;
	    List				conditions = (List) values.get(MAPPING);
	    Map					m;
	    DocumentType			dt;
	    List				extensions;
	    Iterator			it;
	    
	    // Without a mapping list the detector maps no extensions.
	    if(conditions != null){
		it	= conditions.iterator();
		while(it.hasNext()){
		    m	= (Map) it.next();
		    dt = (DocumentType) m.get(DOCUMENT_TYPE);
		    extensions	= (List) m.get(EXTENSIONS);
		    // Throws on an extension already mapped, even when it is mapped to the same type.
		    config.addDocumentType(dt, extensions);
		}
	    }
	    return config;
	} catch (Exception e){
	    throw new ConfigControllerException(value, e);
	}
    }
}
