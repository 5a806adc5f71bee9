package com.renrevia.match.parser;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import com.renrevia.dictionary.ontology.OntologyServiceImpl;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLAttribute;
import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLBegin;
import com.renrevia.match.expression.IMLCharMatch;
import com.renrevia.match.expression.IMLDoc;
import com.renrevia.match.expression.IMLEnd;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLFacet;
import com.renrevia.match.expression.IMLIs;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLMeta;
import com.renrevia.match.expression.IMLNear;
import com.renrevia.match.expression.IMLNoOverlap;
import com.renrevia.match.expression.IMLNot;
import com.renrevia.match.expression.IMLOpenClass;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLOverlap;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.match.expression.IMLReference;
import com.renrevia.match.expression.IMLSection;
import com.renrevia.match.expression.IMLSent;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSubtitle;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLTitle;
import com.renrevia.match.expression.IMLTitles;
import com.renrevia.match.expression.IMLVil;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWithout;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.match.expression.Macros;
import com.renrevia.nlp.tokenize.Tokenizer;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.List;

public class IMLParser extends LLkParser       implements IMLParserTokenTypes
 {

	private OntologyServiceImpl ontology;
	private List arguments;
	private boolean expand;
	private Language language;

	class Range {
		int min;
		int max;

		Range(int min, int max) {
			this.max = max;
			this.min = min;
		}
	}

	/**
	 * Builds a stem or word-form match for quoted text. Without expansion the whole string becomes
	 * one term; with expansion it is tokenized in the parser's language, falling back to the
	 * execution context's language when none was given.
	 */
	private IMLExpression tokenize(String word, boolean stem)
			throws IMLParseException {
		IMLExpression expr = null;
		try {

			if (!expand) {
				if (stem)
					return new IMLStem(word);
				else
					return new IMLWordForm(word);
			}

			else {

				Language lang = language;

				if (lang == null) {
					lang = Execution.context().language();
				}

				Tokenizer tokenizer = Execution.context().languageanalysis()
						.getTokenizer(lang);
				
				String tokens[] = tokenizer.tokenize(word);

				// One token gives a bare term; otherwise empty tokens are dropped and the rest
				// must appear in sequence as an IMLBefore.
				if (tokens.length == 1) {
					if (stem)
						expr = new IMLStem(tokens[0]);
					else
						expr = new IMLWordForm(tokens[0]);
				}

				else {
					ArrayList args = new ArrayList();
					for (int i = 0; i < tokens.length; i++) {
						if (tokens[i].equals(""))
							continue;
						if (stem)
							args.add(new IMLStem(tokens[i]));
						else
							args.add(new IMLWordForm(tokens[i]));
					}
					expr = new IMLBefore(args);
				}
			}

		}

		catch (RenreviaException me) {
			throw new IMLParseException(me);
		}

		return expr;

	}

	/**
	 * Strips exactly one leading and one trailing character, which for a quoted token are its
	 * quotes; '"ab"' gives 'ab'.
	 */
	private String removeQuotes(String str) {
		return str.substring(1, str.length() - 1);
	}

/**
 * Lookahead of two tokens is what annotated_expr, basic_expr and arglist rely on when they test
 * LA(2).
 */
protected IMLParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

  public IMLParser(TokenBuffer tokenBuf) {
    this(tokenBuf,2);
  }
  
  protected IMLParser(TokenStream lexer, int k) {
    super(lexer,k);
    tokenNames = _tokenNames;
  }

  public IMLParser(TokenStream lexer) {
    this(lexer,2);
  }
  
  public IMLParser(ParserSharedInputState state) {
    super(state,2);
    tokenNames = _tokenNames;
  }

/** parser for iml queries, builds iml expression tree */
	public final IMLExpression  start(
		List l, boolean e, Language lang
	) throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null;
		
		arguments = l;
		expand = e;
		language = lang;
		
		expr=expression();
		match(Token.EOF_TYPE);
		return expr;
	}
	
	public final IMLExpression  expression() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null;
		expr = disj_expr();
		return expr;
	}
	
	/**
	 * OR binds loosest; a single operand is returned as is rather than wrapped.
	 */
	public final IMLExpression  disj_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		iml = conj_expr();
		exprList.add(iml);
		
		while (LA(1)== 4 ) {
			match(4);
			iml = conj_expr();
			exprList.add(iml);
		}
		
		if(exprList.size() == 1)
			expr = (IMLExpression) exprList.get(0);
		else
			expr = new IMLOr(exprList);
		
		return expr;
	}
	
	/**
	 * IS chains bind tighter than OR and looser than the ISNT family.
	 */
	public final IMLExpression  conj_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		iml = not_expr();
		exprList.add(iml);
		
		while (LA(1)== 5 ) {
			match(5);
			iml = not_expr();
			exprList.add(iml);
		}
		
		if(exprList.size() == 1)
			expr = (IMLExpression) exprList.get(0);
		else
			expr = new IMLIs(exprList);
		
		return expr;
	}
	
	/**
	 * Operators of the ISNT, WITHOUT, OVERLAP and NOOVERLAP family may be mixed in one chain, but
	 * only one node is built: ISNT wins if present, then WITHOUT, then OVERLAP, else NOOVERLAP. "a
	 * ISNT b WITHOUT c" therefore becomes one ISNT node over three operands.
	 */
	public final IMLExpression  not_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  n = null; Token  w = null; Token  o = null; Token  no = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		iml = before_expr();
		exprList.add(iml);
		
		while (LA(1) >= 6 && LA(1) <= 9) {
			{
			switch ( LA(1)) {
			case 6:
			{
				n = LT(1);
				match(6);
				break;
			}
			case 7:
			{
				w = LT(1);
				match(7);
				break;
			}
			case 8:
			{
				o = LT(1);
				match(8);
				break;
			}
			case 9:
			{
				no = LT(1);
				match(9);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			iml = before_expr();
			exprList.add(iml);
		}
		
		if(exprList.size() == 1)
			expr = (IMLExpression) exprList.get(0);
		else if(n != null)
			expr = new IMLNot(exprList);
		else if(w != null)
			expr = new IMLWithout(exprList);
		else if(o != null)
			expr = new IMLOverlap(exprList);
		else 
			expr = new IMLNoOverlap(exprList);
			
		
		return expr;
	}
	
	/**
	 * Juxtaposed terms mean sequence. At least one term is required, and the result is always
	 * wrapped in IMLBefore, even for one term.
	 */
	public final IMLExpression  before_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		int _cnt37=0;
		_loop37:
		do {
			if ((_tokenSet_0.member(LA(1)))) {
				iml = annotated_expr();
				exprList.add(iml);
			}
			else {
				if ( _cnt37>=1 ) { break _loop37; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt37++;
		} while (true);
		
		expr = new IMLBefore(exprList);
		
		return expr;
	}
	
	/**
	 * A term may be followed by a "(n-m)" repeat range and then by "=NAME" binding to an
	 * identifier, label or caps name. A range on a wildcard narrows the wildcard itself; on
	 * anything else it wraps the term in IMLEnumeration.
	 */
	public final IMLExpression  annotated_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  v = null; Token  l = null; Token  c = null; Range range = null;
		
		expr=basic_expr();
		{
		// Two-token lookahead tells a range such as "(2-" or "(-" apart from a parenthesised group
		// starting with "(".
		if ((LA(1)==10) && (LA(2)==11 || LA(2)==12)) {
			range=enumerate();
		}
		else if (!_tokenSet_1.member(LA(1)) || !_tokenSet_2.member(LA(2))) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		switch ( LA(1)) {
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		{
			break;
		}
		case 14:
		{
			match(14);
			{
			switch ( LA(1)) {
			case 15:
			{
				v = LT(1);
				match(15);
				break;
			}
			case 16:
			{
				l = LT(1);
				match(16);
				break;
			}
			case 17:
			{
				c = LT(1);
				match(17);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		if (range != null){
			if (expr instanceof IMLWildCard)
				((IMLWildCard)expr).setRange(range.min, range.max);
			else
				expr = new IMLEnumeration(range.min, range.max, expr);
		}
		
		if (v != null)
			expr.setVar(v.getText());
		else if (l != null)
			expr.setVar("#" + l.getText());
		else if (c != null)
			expr.setVar(c.getText());
		
		return expr;
	}
	
	/**
	 * Parses "(min-max)" where either bound may be absent: "(-3)" is 0..3, "(2-)" is
	 * 2..Integer.MAX_VALUE, "(-)" is 0..Integer.MAX_VALUE. Bounds are read with Integer.parseInt,
	 * so values beyond int range throw NumberFormatException.
	 */
	public final Range  enumerate() throws RecognitionException, TokenStreamException {
		Range range = null; Token  i1 = null; Token  i2 = null;
		
		match(10);
		{
		switch ( LA(1)) {
		case 11:
		{
			i1 = LT(1);
			match(11);
			break;
		}
		case 12:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(12);
		{
		switch ( LA(1)) {
		case 11:
		{
			i2 = LT(1);
			match(11);
			break;
		}
		case 13:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(13);
		
		int min = i1 == null ? 0 : Integer.parseInt(i1.getText());
		
		int max = i2 == null ? Integer.MAX_VALUE : Integer.parseInt(i2.getText());
		
		range = new Range(min, max);
		
		return range;
	}
	
	public final IMLExpression  basic_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  w = null; Token  sstr = null; Token  str = null; Token  l = null; Token  s2 = null; Token  s = null; Token  c = null; Token  v = null; Token  m = null;
		
		switch ( LA(1)) {
		case 15:
		{
			w = LT(1);
			match(15);
			{
			try {
				expr = new IMLStem(w.getText());
			}
			catch (MatchException me) {
				throw new IMLParseException(me);
			}
			}
			break;
		}
		case 16:
		{
			l = LT(1);
			match(16);
			{
			try {
				// Labels must be all upper case; comparison uses the default-locale toUpperCase.
				if (!l.getText().equals(l.getText().toUpperCase()))
					throw new IMLParseException("Variable should be all uppercase");
				expr = new IMLLabel(l.getText());
			}
			catch (MatchException me) {
				throw new IMLParseException(me);
			}
			}
			break;
		}
		case 17:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		{
			expr=range_expr();
			break;
		}
		case 18:
		{
			sstr = LT(1);
			match(18);
			expr = tokenize(removeQuotes(sstr.getText()), true);
			break;
		}
		case 19:
		{
			str = LT(1);
			match(19);
			expr = tokenize(removeQuotes(str.getText()), false);
			break;
		}
		case 20:
		{
			match(20);
			match(10);
			s2 = LT(1);
			match(21);
			match(13);
			expr = new IMLOpenClass(new IMLSynSet(s2.getText()));
			break;
		}
		case 21:
		{
			s = LT(1);
			match(21);
			expr = new IMLSynSet(s.getText());
			break;
		}
		case 22:
		{
			c = LT(1);
			match(22);
			// A cluster reference becomes a VIL pipeline that expands the named cluster and joins
			// its members with " OR ". The cluster text is inserted unescaped inside double
			// quotes.
			String vil = "\"\"" + "->" + "EXPANDCLUSTER(clusterName=\"" + c.getText()
			+ "\")" + "->" + "NOVAR(ACTION=\"()\")" + "->"
			+ "STRING(SEP= \" OR \")";
			
			expr = new IMLVil(vil);
			
			break;
		}
		case 23:
		{
			v = LT(1);
			match(23);
			expr = new IMLVil(v.getText(), arguments);
			break;
		}
		case 24:
		{
			m = LT(1);
			match(24);{
			// Macro arguments are numbered from 1 in the query text: "$2" takes arguments.get(1).
			// Any one-character prefix is skipped, and zero or a negative number yields a negative
			// index that passes the size check. Each use is cloned so repeated references do not
			// share one subtree.
			int arg = Integer.parseInt(m.getText().substring(1)) - 1;
			if (arguments.size() <= arg)
				throw new IMLParseException("Not enough arguments to macro");
			expr = (IMLExpression) (((IMLExpression) arguments.get(arg)).clone());
			}
			break;
		}
		case 25:
		{
			match(25);expr = new IMLWildCard(0, Integer.MAX_VALUE);
			break;
		}
		case 26:
		{
			match(26);expr = new IMLWildCard(1, Integer.MAX_VALUE);
			break;
		}
		case 27:
		{
			match(27);expr = new IMLWildCard(1, 1);
			break;
		}
		case 28:
		{
			match(28);expr = new IMLBegin();
			break;
		}
		case 29:
		{
			match(29);expr = new IMLEnd();
			break;
		}
		case 30:
		{
			match(30);expr = new IMLTitles();
			break;
		}
		default:
			// A "(" opens either a grouped expression or, when directly closed, "()", which yields
			// an empty sequence.
			if ((LA(1)==10) && (_tokenSet_0.member(LA(2)))) {
				match(10);
				expr=expression();
				match(13);
			}
			else if ((LA(1)==10) && (LA(2)==13)) {
				match(10);
				match(13);
				expr = new IMLBefore(new ArrayList());
			}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return expr;
	}
	
	public final IMLExpression  range_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  i = null; Token  s = null; Token  meta = null; Token  c = null;
		List l = null;
		
		switch ( LA(1)) {
		case 17:
		{
			c = LT(1);
			match(17);
			l=arglist();
			// Upper-case identifiers followed by an argument list are macro calls, expanded now
			// with the current expansion flag.
			expr = Macros.get().expand(c.getText(), l, expand);
			break;
		}
		case 31:
		{
			match(31);
			l=arglist();
			expr = new IMLDoc(l);
			break;
		}
		case 32:
		{
			match(32);
			l=arglist();
			expr = new IMLSection(l);
			break;
		}
		case 33:
		{
			match(33);
			l=arglist();
			expr = new IMLSent(l);
			break;
		}
		case 34:
		{
			match(34);
			match(35);
			i = LT(1);
			match(11);
			l=arglist();
			expr = new IMLNear(l, Integer.parseInt(i.getText()));
			break;
		}
		case 36:
		{
			match(36);
			l=arglist();
			expr = new IMLTitle(l);
			break;
		}
		case 37:
		{
			match(37);
			l=arglist();
			expr = new IMLReference(l);
			break;
		}
		case 38:
		{
			match(38);
			l=arglist();
			expr = new IMLSubtitle(l);
			break;
		}
		case 39:
		{
			match(39);
			l=attrlist();
			expr = new IMLFacet(l);
			break;
		}
		case 40:
		{
			match(40);
			l=attrlist();
			expr = new IMLAttribute(l);
			break;
		}
		case 41:
		{
			match(41);
			match(10);
			s = LT(1);
			match(19);
			match(13);
			expr = new IMLCharMatch(removeQuotes(s.getText()));
			break;
		}
		case 42:
		{
			match(42);
			match(10);
			meta = LT(1);
			match(19);
			match(13);
			expr = new IMLMeta(removeQuotes(meta.getText()));
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return expr;
	}
	
	public final List  arglist() throws RecognitionException, TokenStreamException,IMLParseException {
		List l = new ArrayList();IMLExpression expr = null;
		
		// Arguments may be empty "()", a list separated by comma or AND, or "(*)", which passes
		// the enclosing macro's whole argument list through as the same List object.
		if ((LA(1)==10) && (LA(2)==13)) {
			match(10);
			match(13);
		}
		else if ((LA(1)==10) && (_tokenSet_0.member(LA(2)))) {
			match(10);
			expr=expression();l.add(expr);
			{
			_loop50:
			do {
				if ((LA(1)==43||LA(1)==44)) {
					{
					switch ( LA(1)) {
					case 43:
					{
						match(43);
						break;
					}
					case 44:
					{
						match(44);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					expr=expression();l.add(expr);
				}
				else {
					break _loop50;
				}
				
			} while (true);
			}
			match(13);
		}
		else if ((LA(1)==10) && (LA(2)==45)) {
			match(10);
			match(45);l = arguments;
			match(13);
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		return l;
	}
	
	/**
	 * Facet and attribute lists take quoted strings as word forms and VIL tokens evaluated with
	 * the macro arguments, separated by comma or AND; at least one entry is required.
	 */
	public final List  attrlist() throws RecognitionException, TokenStreamException,IMLParseException {
		List l = new ArrayList(); Token  str = null; Token  v = null;
		Token  str2 = null; Token  v2 = null;
		IMLExpression expr = null;
		
		match(10);
		{
		switch ( LA(1)) {
		case 19:
		{
			str = LT(1);
			match(19);
			break;
		}
		case 23:
		{
			v = LT(1);
			match(23);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		if (str != null )
		try {
			l.add(new IMLWordForm(removeQuotes(str.getText())));
		}
		catch (MatchException me) {
			throw new IMLParseException(me);
		}
		
		else
		l.add(new IMLVil(v.getText(), arguments));
		
		{
		_loop54:
		do {
			if ((LA(1)==43||LA(1)==44)) {
				{
				switch ( LA(1)) {
				case 43:
				{
					match(43);
					break;
				}
				case 44:
				{
					match(44);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				// Reset each round so the branch below sees only this entry's token.
				str2 = null;
				v2 = null;
				{
				switch ( LA(1)) {
				case 19:
				{
					str2 = LT(1);
					match(19);
					break;
				}
				case 23:
				{
					v2 = LT(1);
					match(23);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				
				if (str2 != null )
				try {
					l.add(new IMLWordForm(removeQuotes(str2.getText())));
				}
				catch (MatchException me) {
					throw new IMLParseException(me);
				}
				
				else
				l.add(new IMLVil(v2.getText(), arguments));
				
			}
			else {
				break _loop54;
			}
			
		} while (true);
		}
		match(13);
		return l;
	}
	
	
	/**
	 * Index in this table is the token type number matched throughout the parser, so entries must
	 * stay in this order.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"OR\"",
		"\"IS\"",
		"\"ISNT\"",
		"\"WITHOUT\"",
		"\"OVERLAP\"",
		"\"NOOVERLAP\"",
		"LPAREN",
		"INT",
		"DASH",
		"RPAREN",
		"EQUALS",
		"IDENT",
		"LABEL",
		"CAPS",
		"SSTRING",
		"STRING",
		"\"OPENCLASS\"",
		"SYNSET",
		"CLUSTER",
		"VIL",
		"MACROARG",
		"SPLAT",
		"PLUS",
		"\"WORD\"",
		"\"BEGIN\"",
		"\"END\"",
		"\"TITLES\"",
		"\"DOC\"",
		"\"SECTION\"",
		"\"SENT\"",
		"\"NEAR\"",
		"UNDERSCORE",
		"\"TITLE\"",
		"\"REFERENCE\"",
		"\"SUBTITLE\"",
		"\"FACET\"",
		"\"ATTRIBUTE\"",
		"\"CHARMATCH\"",
		"\"META\"",
		"COMMA",
		"\"AND\"",
		"MACROSTAR",
		"WS_",
		"ANY",
		"DIGIT",
		"Escape"
	};
	
	private static final long[] _tokenSet_0_data_ = { 8761733252096L, 0L};
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 35150012344306L, 0L};
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 35184372082674L, 0L};
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	
	}
