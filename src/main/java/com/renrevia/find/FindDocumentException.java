/*
 * Gives find-document failures one common type. FindObject wraps store and string-table errors in
 * it through the cause-only constructor, and FindDocumentDoesNotExistException narrows it for
 * missing documents.
 */
package com.renrevia.find;

import com.renrevia.infra.RenreviaException;

/**
 * The base exception for find-document failures. Each constructor passes its message id, arguments
 * and cause straight to RenreviaException.
 */
public class FindDocumentException extends RenreviaException
{
    static {
        new String("$Id: FindDocumentException.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }
    
    private static final long    serialVersionUID = 8100;

    /**
     * Id-only form, which FindDocumentDoesNotExistException(Exception) calls.
     */
    public FindDocumentException(String id) {

        super(id);
    }
    
    public FindDocumentException(String id, 
                                 Object[] args, 
                                 Throwable cause) {

        super(id,args,cause);
    }
    
    /**
     * Id plus message arguments, used by FindObject for unknown, disabled or uncloned fields.
     */
    public FindDocumentException(String id,
                                 Object[] args) {

        super(id,args);
    }

    public FindDocumentException(Throwable cause) {

        super(cause);
    }
    
    public FindDocumentException(String id, 
                                 Throwable cause) {

        super(id, cause);
    }
}
