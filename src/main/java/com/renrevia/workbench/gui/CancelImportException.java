/*
 * RenreviaException subclass built from a message or a wrapped cause, both passed straight to the
 * superclass.
 */
package com.renrevia.workbench.gui;

import com.renrevia.infra.RenreviaException;

public class CancelImportException extends RenreviaException {

	public CancelImportException(String s){
		super(s);
	}
	public CancelImportException(Throwable e){
		super(e);
	}

}
