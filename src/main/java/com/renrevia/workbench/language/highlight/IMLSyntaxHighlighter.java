package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.syntax.EKLexer;
import com.renrevia.workbench.gui.syntax.SyntaxHighlighter;

import gnu.trove.TIntObjectHashMap;

import java.awt.Color;
import java.io.StringReader;

/**
 * Colours IML text (the IML editors of the Workbench): each token kind has a foreground, and
 * VIL directives and unknown characters a background.
 */
public class IMLSyntaxHighlighter extends SyntaxHighlighter
{
	public static final int INFIX = 0;
	public static final int KEYWORD = 1;
	public static final int LITERAL = 2;
	public static final int PAREN = 3;
	public static final int FIELD = 4;
	public static final int COMMA = 5;
	public static final int VIL = 6;
	public static final int NUMBER = 7;
	public static final int OPERATOR = 8;
	public static final int FUNCTION = 9;
	public static final int VARIABLE = 10;
	public static final int CONCEPT = 11;
	public static final int LABEL = 12;
	public static final int COMMENT = 13;
	/**
	 * These values must equal RuleLexer's WHITESPACE and UNKNOWN, because the lexer emits those
	 * numbers.
	 */
	public static final int WHITESPACE = 99;
	public static final int UNKNOWN = 100;

	public static final Color gold = new Color(0xFF, 0xD7, 0x00);

	/** foreground by token kind (AliasListTable reads VARIABLE's and CONCEPT's) */
	public static TIntObjectHashMap foregrounds = new TIntObjectHashMap();

	/**
	 * Static and shared, so a change here recolours every highlighter; foregrounds is shared in
	 * the same way.
	 */
	protected static TIntObjectHashMap backgrounds = new TIntObjectHashMap();

	static
	{
		// INFIX, COMMA, WHITESPACE and UNKNOWN get no entry, so getForground draws them black.
		foregrounds.put(KEYWORD, Color.cyan.darker().darker());
		foregrounds.put(LITERAL, Color.green.darker().darker());
		foregrounds.put(PAREN, Color.red);
		foregrounds.put(FIELD, Color.black);
		foregrounds.put(NUMBER, Color.blue);
		foregrounds.put(OPERATOR, Color.magenta.darker());
		foregrounds.put(FUNCTION, Color.cyan.darker().darker());
		foregrounds.put(VARIABLE, new Color(0x99, 0x33, 0x00));
		foregrounds.put(CONCEPT, new Color(0x00, 0x33, 0x99));
		foregrounds.put(LABEL, Color.gray.darker());
		foregrounds.put(COMMENT, Color.gray);

		backgrounds.put(UNKNOWN, gold);
		backgrounds.put(VIL, GUIKit.lightaqua);
	}

	/**
	 * Kinds with no colour of their own (INFIX, COMMA, WHITESPACE) are drawn in black.
	 */
	public Color getForground(int type)
	{
		// containsKey is checked because get gives null for a missing kind, and black is wanted
		// instead.
		if (foregrounds.containsKey(type))
			return (Color)foregrounds.get(type);
		else
			return Color.black;
	}

	/**
	 * Null (the editor's own background) for kinds with no background.
	 */
	public Color getBackground(int type)
	{
		if (backgrounds.containsKey(type))
			return (Color)backgrounds.get(type);
		else
			return null;
	}

	public EKLexer newLexer()
	{
		// yyreset replaces this text and sets position, line and column back to 0.
		return new IMLLexer(new StringReader("start"));
	}
}
