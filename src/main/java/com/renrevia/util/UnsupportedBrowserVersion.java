/*
 * An exception type that only passes its message to RenreviaException.
 */
package com.renrevia.util;

import com.renrevia.infra.RenreviaException;

public class UnsupportedBrowserVersion extends RenreviaException {

	
	public UnsupportedBrowserVersion(String msg) {
		super(msg);
	}

	
}
