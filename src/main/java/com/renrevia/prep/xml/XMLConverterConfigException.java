/*
 * Configuration failure of the XML converter, carried as a PreprocessingException with a message
 * id, optional arguments and an optional cause; each constructor passes straight to the
 * superclass.
 */
package com.renrevia.prep.xml;

import com.renrevia.prep.PreprocessingException;

public class XMLConverterConfigException extends PreprocessingException{

	private static final long serialVersionUID = 8100L;

    public XMLConverterConfigException(String id) {
        super(id);
    }

    public XMLConverterConfigException(String id, Object[] args)
    {
        super(id, args);
    }

    public XMLConverterConfigException(Throwable t) {
        super(t);
    }
    
    public XMLConverterConfigException(String id, Object[] args, Throwable t) {
        super(id, args, t);
    }
}
