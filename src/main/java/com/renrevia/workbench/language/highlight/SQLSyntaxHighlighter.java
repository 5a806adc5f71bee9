/*
 * Supplies SQL token colours to the shared syntax-highlighting base. Token type codes key two
 * static colour tables, the getters fall back to defaults for unmapped codes, and newLexer hands
 * out the SQLLexer that produces those codes. main is a standalone demo that registers
 * SQLEditorKit for "text/sql" and shows a small editor.
 */
package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.syntax.EKLexer;
import com.renrevia.workbench.gui.syntax.SyntaxHighlighter;

import gnu.trove.TIntObjectHashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class SQLSyntaxHighlighter extends SyntaxHighlighter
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

	public static final int WHITESPACE = 99;

	public static final int UNKNOWN = 100;

	public static final Color gold = new Color(0xFF, 0xD7, 0x00);

	/**
	 * Keyed by the token type constants above; codes with no entry, such as INFIX, COMMA and
	 * WHITESPACE, fall back to black in getForground.
	 */
	protected static TIntObjectHashMap foregrounds = new TIntObjectHashMap();

	/**
	 * Only UNKNOWN and VIL get a background here; every other code makes getBackground return
	 * null.
	 */
	protected static TIntObjectHashMap backgrounds = new TIntObjectHashMap();

	static
	{
		foregrounds.put(7, Color.blue);
		foregrounds.put(8, Color.magenta.darker());
		foregrounds.put(3, Color.red);
		foregrounds.put(2, Color.green.darker().darker());
		foregrounds.put(4, Color.black);
		foregrounds.put(1, Color.cyan.darker().darker());
		foregrounds.put(9, Color.cyan.darker().darker());

		backgrounds.put(100, gold);
		backgrounds.put(6, GUIKit.lightaqua);
	}

	public Color getForground(int type)
	{
		if (foregrounds.containsKey(type))
			return (Color)foregrounds.get(type);
		else
			return Color.black;
	}

	public Color getBackground(int type)
	{
		if (backgrounds.containsKey(type))
			return (Color)backgrounds.get(type);
		else
			return null;
	}

	/**
	 * Returns a new lexer on every call, so no lexer state is shared between callers.
	 */
	public EKLexer newLexer()
	{
		return new SQLLexer(new StringReader("start"));
	}

	public static void main(String[] args) throws Exception
	{
		// Registering the kit by class name lets setContentType below find SQLEditorKit, and with
		// it this highlighter.
		JEditorPane.registerEditorKitForContentType("text/sql", "com.renrevia.workbench.language.highlight.SQLEditorKit",
				SQLEditorKit.class.getClassLoader());

		JEditorPane editor = new JEditorPane();
		editor.setBackground(Color.white);
		editor.setFont(Kit.PLAIN_FONT_12);
		editor.setContentType("text/sql");
		editor.setEditable(true);

		JScrollPane scroller = new JScrollPane();
		JViewport vp = scroller.getViewport();
		vp.add(editor);
		vp.setScrollMode(JViewport.BLIT_SCROLL_MODE);

		JFrame f = new JFrame("SQLEditorKit");
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add("Center", editor);
		f.pack();
		f.setSize(200, 200);
		f.setVisible(true);

		// The sample text covers keywords, a function call, a number, comparison operators and
		// both quote styles.
		editor.setText("select foo, avg(bar) from baz where id < 5 and id2 >= \"thingee\" and 'foobar' like '%xyz'");
	}

}
