package com.renrevia.util.sql;

import com.renrevia.infra.RenreviaException;

/**
* 
* Reports exceptions in the operation of a Datasource object. 
*/
public class DatasourceException extends RenreviaException {

	/**
	 * Add RCS Info
	 */
	static{
		new String("$Id: DatasourceException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");  //$NON-NLS-1$
	}
	
	/**
	 * The serialVersionUID is shared with the other exception classes here; changing it breaks
	 * deserialization of older instances.
	 */
	private static final long serialVersionUID = 8100L;

	/**
	 * The constructor is package-private, so only this package creates these exceptions; id is a
	 * message key.
	 */
	DatasourceException(String id, Throwable t) {

		super(id, t);
	}
}
