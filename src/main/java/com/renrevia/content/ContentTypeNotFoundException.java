/*
 * Reports that a content type could not be found; it carries only the given message and no cause.
 */
package com.renrevia.content;

import com.renrevia.infra.RenreviaException;

public class ContentTypeNotFoundException extends RenreviaException
{
	private static final long serialVersionUID = 8100L;
    static { new String("$Id: ContentTypeNotFoundException.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

	public ContentTypeNotFoundException(String msg)
	{
		super(msg);
	}
}
