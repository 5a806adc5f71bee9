/*
 * Editor kit that pairs a VILSyntaxHighlighter with the "text/vil" content type.
 */
package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKEditorKit;

public class VILEditorKit extends EKEditorKit
{
	public VILEditorKit()
	{
		super(new VILSyntaxHighlighter(),"text/vil");
	}

	public Object clone()
	{
		return new VILEditorKit();
	}
}
