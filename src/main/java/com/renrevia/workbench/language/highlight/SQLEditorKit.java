/*
 * Editor kit that pairs an SQLSyntaxHighlighter with the "text/sql" content type.
 */
package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKEditorKit;

public class SQLEditorKit extends EKEditorKit
{
	public SQLEditorKit()
	{
		super(new SQLSyntaxHighlighter(), "text/sql");
	}

	public Object clone()
	{
		return new SQLEditorKit();
	}
}
