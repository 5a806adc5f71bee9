/*
 * Recursive-descent parser with two tokens of lookahead that builds the BoolRegex tree. start
 * records the case flag, then expression leads to disj_expr for OR lists, conj_expr for AND lists
 * and basic_expr for a quoted pattern, a NOT pattern or a parenthesised expression, so AND binds
 * tighter than OR. A list holding a single item is returned as that item rather than wrapped in an
 * And or Or node.
 */
package com.renrevia.util.regex;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

import java.util.ArrayList;
import java.util.List;

public class BoolRegexParser extends LLkParser       implements BoolRegexParserTokenTypes
 {

  private boolean _caseSensitive = false;

  /**
   * Drops the first and last character of a STRING token's text, so "\".*a.*\"" becomes ".*a.*";
   * the text is expected to carry its quotes.
   */
  private String removeQuotes(String s) {
    return s.substring(1, s.length()-1);
  }

protected BoolRegexParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public BoolRegexParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected BoolRegexParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public BoolRegexParser(TokenStream lexer) {
  this(lexer,2);
}

public BoolRegexParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

	public final BoolRegex  start(
		boolean caseSensitive
	) throws RecognitionException, TokenStreamException {
		BoolRegex expr = null;


		  // Must be set before parsing begins, because basic_expr reads it for every leaf pattern.
		  _caseSensitive = caseSensitive;
		  
		
		expr=expression();
		// Requiring EOF rejects leftover tokens, such as an extra closing parenthesis after a
		// complete expression.
		match(Token.EOF_TYPE);
		return expr;
	}
	
	public final BoolRegex  expression() throws RecognitionException, TokenStreamException {
		BoolRegex expr = null;
		
		
		expr=disj_expr();
		return expr;
	}
	
	public final BoolRegex  disj_expr() throws RecognitionException, TokenStreamException {
		BoolRegex expr = null;
		
		
		List exprList = new ArrayList(); BoolRegex br = null;
		
		
		br=conj_expr();
		exprList.add(br);
		{
		_loop3:
		do {
			if ((LA(1)==OR)) {
				match(OR);
				br=conj_expr();
				exprList.add(br);
			}
			else {
				break _loop3;
			}
			
		} while (true);
		}
		
		// For example, "\"a\" OR \"b\"" collects two items and becomes a BoolRegexOr.
		if(exprList.size() == 1) {
		    expr = (BoolRegex)exprList.get(0);
		  } else {
		    expr = new BoolRegexOr(exprList);
		  }
		
		return expr;
	}
	
	public final BoolRegex  conj_expr() throws RecognitionException, TokenStreamException {
		BoolRegex expr = null;
		
		
		List exprList = new ArrayList(); BoolRegex br = null;
		
		
		br=basic_expr();
		exprList.add(br);
		{
		_loop7:
		do {
			if ((LA(1)==AND)) {
				match(AND);
				br=basic_expr();
				exprList.add(br);
			}
			else {
				break _loop7;
			}
			
		} while (true);
		}
		
		
		if(exprList.size() == 1) {
		    expr = (BoolRegex)exprList.get(0);
		  } else {
		    expr = new BoolRegexAnd(exprList);
		  }
		
		
		return expr;
	}
	
	public final BoolRegex  basic_expr() throws RecognitionException, TokenStreamException {
		BoolRegex expr = null;
		
		Token  stringToken = null;
		Token  negatedStringToken = null;
		
		switch ( LA(1)) {
		case STRING:
		{
			stringToken = LT(1);
			match(STRING);
			expr = new BoolRegexBasic(removeQuotes(stringToken.getText()), BoolRegexBasic.STANDARD, _caseSensitive );
			break;
		}
		case NOT:
		{
			// NOT covers only a single quoted string; NOT followed by a parenthesis fails at
			// match(STRING).
			match(NOT);
			negatedStringToken = LT(1);
			match(STRING);
			expr = new BoolRegexBasic(removeQuotes(negatedStringToken.getText()), BoolRegexBasic.NEGATION, _caseSensitive );
			break;
		}
		case LPAREN:
		{
			match(LPAREN);
			expr=expression();
			match(RPAREN);
			break;
		}
		default:
		{
			// Any other token here, including EOF after OR or AND, is a syntax error.
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return expr;
	}
	
	
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"OR",
		"AND",
		"STRING",
		"NOT",
		"LPAREN",
		"RPAREN",
		"WS_",
		"ANY",
		"Escape"
	};
	
	}
