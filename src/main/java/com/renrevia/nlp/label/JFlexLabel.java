package com.renrevia.nlp.label;

import java.io.IOException;
import java.io.Reader;

/**
 * Signatures follow the yyreset/yylex methods of a JFlex-generated lexer.
 */
public interface JFlexLabel {

	/**
	 * Reset the lexer to read from the given reader.
	 */
	public void yyreset(Reader r) throws IOException;

	/**
	 * Label the given string.
	 */
	public String label(String s) throws IOException;

	/**
	 * Get the next lexeme.
	 */
	public String yylex() throws IOException;

};
