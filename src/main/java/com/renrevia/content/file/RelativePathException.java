/*
 * Exception carrying a message key plus three arguments, passed to CrawlerException as an array in
 * a fixed order: descriptor, file, then starting point.
 */
package com.renrevia.content.file;

import com.renrevia.content.CrawlerException;

public class RelativePathException extends CrawlerException {
    static {
        new String("$Id: RelativePathException.java 42649 2012-06-18 16:26:55Z dev1@mail.example $"); //$NON-NLS-1$
    }
    
    public RelativePathException(String fd, String msg, String file,
            String startingPoint) {
        super(msg, new Object[] { fd, file, startingPoint });
    }

    private static final long serialVersionUID = 8100L;


}
