package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKLexer;

import java.io.StringReader;

/**
 * Colours VIL directives with the IML colours, using the VIL lexer.
 */
public class VILSyntaxHighlighter extends IMLSyntaxHighlighter
{
	/**
	 * Only the lexer differs; its token kinds are IML's, so the IML colours apply.
	 */
	public EKLexer newLexer()
	{
		return new VILLexer(new StringReader("start"));
	}
}
