package com.renrevia.content;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps file extensions to document types; an extension may belong to only one type.
 */
public class FileExtensionDocumentTypeDetector implements DocumentTypeDetector
{
    protected HashMap	ext2TypeMap;
    
    public FileExtensionDocumentTypeDetector()
    {
	super();
	ext2TypeMap	= new HashMap();
    }
    
    /**
     * Null type or null list is silently ignored; a repeated extension throws, but the new mapping
     * has already replaced the old one.
     */
    public void addDocumentType(DocumentType dt, List extensions)
	throws DuplicateFileExtensionMappingException
    {
	Iterator it;
	String tmp;
	
	if((dt != null) && (extensions != null)){
	    it	= extensions.iterator();
	    while(it.hasNext()){
		tmp	= (String) it.next();
		if(ext2TypeMap.put(tmp, dt) != null){
		    throw new DuplicateFileExtensionMappingException(tmp);
		}
	    }
	}
    }

    /**
     * Get document type. If the type is known already, the method
     * does not attempt to detect it anymore.
     * 
     * @param doc
     */
    public DocumentType getDocumentType(Document doc)
    {
	DocumentType rc;
	String ext;
	String url;
	
	
	
	rc	= doc.getDocType();
	// An already known type is returned as is, without detection.
	if((rc == null) || (rc == DocumentType.UNKNOWN)){
    	    /*
    	     * do the detection based on file extension, except for the special case of
    	     * the database fetch method, for which there is no knowledge of the type
    	     * of the document
    	     */
    	url	= doc.getDisplayURL();
    	if(url == null){
    	    url	= doc.getFetchURL();
    	    if(url == null){
    		return DocumentType.UNKNOWN;
    	    }
    	}
    	/*
    	 * special case for database URLs
    	 */
    	if(url.startsWith("db:")){
    	    if(DocumentType.DTDXML.equals(doc.getDocType())){
    		/*
    		 * Document type must be set by calling program, since the scanner has no idea
    		 * what the actual type of the retrieved document is
    		 */
    		return DocumentType.UNKNOWN;
    	    } else {
    		return DocumentType.UNKNOWN;
    	    }
    	}
    	/*
    	 * detect the type from the file extension of the URL
    	 */
    	ext	= getFileExtension(url);
    	rc	= getDocumentType(ext, ext2TypeMap);
	}
    	
	return rc;
    }
    
    public DocumentType getDocumentType(String url)
    {
	DocumentType rc;
	String ext;
	
	ext	= getFileExtension(url);
	rc	= getDocumentType(ext, ext2TypeMap);
	return rc;
    }
    
    private final static DocumentType getDocumentType(String ext, Map ext2TypeMap)
    {
	DocumentType rc;

	rc	= DocumentType.UNKNOWN;
	if(ext != null){
	    // Extension lookup is case sensitive, so "PDF" and "pdf" need separate entries.
	    if(ext2TypeMap.containsKey(ext)){
		rc	= (DocumentType) ext2TypeMap.get(ext);
	    } else {
		rc	= DocumentType.UNKNOWN;
	    }
	} else {
	    rc	= DocumentType.UNKNOWN;
	}
	
	return rc;
    }
    
    private final static String getFileExtension(String url)
    {
	if(url == null){
	    return null;
	}
	/*
	 * replace the protocol with something that is compatible
	 * with URL. In this case use http. This handles all
	 * custom protocols, such as the custom ftp protocol.
	 */
	int index = url.indexOf(":");
	String s = "http:" + url.substring(index + 1, url.length());
	String file, ext;
	try {
	    URL urls = new URL(s);
	    file = urls.getFile();
	    String reference = urls.getRef();
	    if (reference != null) {
		// A '#' that is really part of the file name is kept only when a local file of that name
		// exists.
		String file1 = file + "#" + reference;
		File checkFile = new File(file1);
		if (checkFile.isFile())
		    file = file1;
	    }
	    /*
	     * only the last path segment can carry the extension;
	     * a segment without a '.' has no extension
	     */
	    index   = file.lastIndexOf("/");
	    if (index != -1) {
		// The slash stays in file, which cannot hold a '.', so it does not affect the extension;
		// for "/a.b/c" the result is null.
		file    = file.substring(index);
	    }
	    index	= file.lastIndexOf(".");
	    if(index == -1){
		return null;
	    }
	    ext	    = file.substring(index + 1, file.length());
	    /*
	     * strip the '?' parameter if one exists
	     */
	    index	= ext.indexOf('?');
	    if(index != -1){
		// For "x.html?y=1" the extension becomes "html".
		ext	= ext.substring(0, index);
	    }
	    return ext;
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    return null;
	}

    }
}
