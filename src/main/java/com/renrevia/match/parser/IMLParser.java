/*
 * Parses IML query tokens from an ANTLR token stream into an IMLExpression tree by recursive
 * descent, using two tokens of lookahead. start stores the macro arguments, the expand flag and
 * the language, then descends through levels from loosest to tightest binding: OR, then IS, then
 * ISNT/WITHOUT/OVERLAP/NOOVERLAP, then plain sequences, then per-item ranges and "=" variables,
 * then basic terms. Quoted strings go through tokenize, capitalized names are expanded as
 * configured macros, and keyword terms collect argument lists. Because later rules read the fields
 * set in start, parsing has to begin there.
 */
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
	/**
	 * Macro arguments given to start; read by VIL terms, by numbered macro-argument references and
	 * by the star form of an argument list.
	 */
	private List arguments;
	/**
	 * When false, a quoted string becomes one term without tokenizing; the flag is also passed on
	 * to macro expansion.
	 */
	private boolean expand;
	/**
	 * Language used to tokenize quoted strings; null falls back to the execution context's
	 * language.
	 */
	private Language language;

	/**
	 * Repetition bounds read from an enumeration such as (2-5); a missing lower bound is 0 and a
	 * missing upper bound is Integer.MAX_VALUE.
	 */
	class Range {
		int min;
		int max;

		Range(int min, int max) {
			this.max = max;
			this.min = min;
		}
	}

	/**
	 * Builds the term for a quoted string. stem picks IMLStem (SSTRING tokens) over IMLWordForm
	 * (STRING tokens); with expand on, the text is split by the language's tokenizer and several
	 * tokens become an IMLBefore sequence.
	 */
	private IMLExpression tokenize(String word, boolean stem)
			throws IMLParseException {
		IMLExpression expr = null;
		try {

			// Without expansion the whole text, spaces included, becomes a single term.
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

				// Zero tokens go to the else branch and produce an empty IMLBefore.
				if (tokens.length == 1) {
					if (stem)
						expr = new IMLStem(tokens[0]);
					else
						expr = new IMLWordForm(tokens[0]);
				}

				else {
					ArrayList args = new ArrayList();
					for (int i = 0; i < tokens.length; i++) {
						// Empty tokens are skipped, so a sequence holds only non-empty words.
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
			// Failures from the context or the tokenizer surface as parse errors.
			throw new IMLParseException(me);
		}

		return expr;

	}

	/**
	 * Drops the first and last characters, which are the quote marks of SSTRING and STRING tokens;
	 * the text must be at least two characters long.
	 */
	private String removeQuotes(String str) {
		return str.substring(1, str.length() - 1);
	}

/**
 * Every constructor installs _tokenNames so tokens can be reported by name; the public ones fix
 * lookahead at 2, which the rules' LA(2) tests depend on.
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
		
		// Every later rule and tokenize read these fields, so they must be set before the descent
		// starts.
		arguments = l;
		expand = e;
		language = lang;
		
		expr=expression();
		// Requiring end of input rejects leftover tokens after a complete expression, such as a
		// stray closing parenthesis.
		match(Token.EOF_TYPE);
		return expr;
	}
	
	public final IMLExpression  expression() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null;
		expr = disj_expr();
		return expr;
	}
	
	/**
	 * Collects the OR-separated operands into one flat node, so a OR b OR c gives one IMLOr of
	 * three rather than nested pairs; a single operand is returned unwrapped.
	 */
	public final IMLExpression  disj_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		iml = conj_expr();
		exprList.add(iml);
		
		while (LA(1)== OR ) {
			match(OR);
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
	 * IS binds tighter than OR, so a OR b IS c gives IMLOr(a, IMLIs(b, c)); a single operand is
	 * returned unwrapped.
	 */
	public final IMLExpression  conj_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		iml = not_expr();
		exprList.add(iml);
		
		while (LA(1)== IS ) {
			match(IS);
			iml = not_expr();
			exprList.add(iml);
		}
		
		if(exprList.size() == 1)
			expr = (IMLExpression) exprList.get(0);
		else
			expr = new IMLIs(exprList);
		
		return expr;
	}
	
	public final IMLExpression  not_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  n = null; Token  w = null; Token  o = null; Token  no = null; List exprList = new ArrayList(); IMLExpression iml = null;
		
		iml = before_expr();
		exprList.add(iml);
		
		// The range test works because _tokenNames places ISNT, WITHOUT, OVERLAP and NOOVERLAP at
		// consecutive token numbers 6 to 9.
		while (LA(1) >= ISNT && LA(1) <= NO_OVERLAP) {
			{
			switch ( LA(1)) {
			case ISNT:
			{
				n = LT(1);
				match(ISNT);
				break;
			}
			case WITHOUT:
			{
				w = LT(1);
				match(WITHOUT);
				break;
			}
			case OVERLAP:
			{
				o = LT(1);
				match(OVERLAP);
				break;
			}
			case NO_OVERLAP:
			{
				no = LT(1);
				match(NO_OVERLAP);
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
		
		// One node holds every operand of the chain. Its type is chosen by checking ISNT, then
		// WITHOUT, then OVERLAP, so a chain that mixes operators takes the first of these that
		// appeared, and IMLNoOverlap is used only when none of them did.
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
	 * Reads one or more adjacent items while the next token can start one. Unlike the looser
	 * levels, even a single item is wrapped, so foo parses to an IMLBefore holding one stem.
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
				// With no item read this throws; after at least one item, any other token ends the
				// sequence and is left for the caller.
				if ( _cnt37>=1 ) { break _loop37; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt37++;
		} while (true);
		
		expr = new IMLBefore(exprList);
		
		return expr;
	}
	
	public final IMLExpression  annotated_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  v = null; Token  l = null; Token  c = null; Range range = null;
		
		expr=basic_expr();
		{
		// The second lookahead token separates an enumeration such as (2-5) or (-3) from a
		// parenthesized expression that would start the next item.
		if ((LA(1)==LPAREN) && (LA(2)==INT || LA(2)==DASH)) {
			range=enumerate();
		}
		else if (!_tokenSet_1.member(LA(1)) || !_tokenSet_2.member(LA(2))) {
			// Otherwise the next two tokens must belong to the sets allowed after an item.
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		// Tokens that may follow an item leave it unnamed, while EQUALS must be followed by an
		// IDENT, LABEL or CAPS name.
		switch ( LA(1)) {
		case EOF:
		case OR:
		case IS:
		case ISNT:
		case WITHOUT:
		case OVERLAP:
		case NO_OVERLAP:
		case LPAREN:
		case RPAREN:
		case IDENT:
		case LABEL:
		case CAPS:
		case SSTRING:
		case STRING:
		case OPENCLASS:
		case SYNSET:
		case CLUSTER:
		case VIL:
		case MACROARG:
		case SPLAT:
		case PLUS:
		case WORD:
		case BEGIN:
		case END:
		case TITLES:
		case DOC:
		case SECTION:
		case SENT:
		case NEAR:
		case TITLE:
		case REFERENCE:
		case SUBTITLE:
		case FACET:
		case ATTRIBUTE:
		case CHARMATCH:
		case META:
		case COMMA:
		case AND:
		{
			break;
		}
		case EQUALS:
		{
			match(EQUALS);
			{
			switch ( LA(1)) {
			case IDENT:
			{
				v = LT(1);
				match(IDENT);
				break;
			}
			case LABEL:
			{
				l = LT(1);
				match(LABEL);
				break;
			}
			case CAPS:
			{
				c = LT(1);
				match(CAPS);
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
		
		// A wildcard takes the range as its own bounds, while any other item is wrapped, so
		// foo(2-3) becomes IMLEnumeration(2, 3, stem foo).
		if (range != null){
			if (expr instanceof IMLWildCard)
				((IMLWildCard)expr).setRange(range.min, range.max);
			else
				expr = new IMLEnumeration(range.min, range.max, expr);
		}
		
		// A LABEL name is stored with a # prefix; IDENT and CAPS names are stored as written.
		if (v != null)
			expr.setVar(v.getText());
		else if (l != null)
			expr.setVar("#" + l.getText());
		else if (c != null)
			expr.setVar(c.getText());
		
		return expr;
	}
	
	public final Range  enumerate() throws RecognitionException, TokenStreamException {
		Range range = null; Token  i1 = null; Token  i2 = null;
		
		match(LPAREN);
		{
		switch ( LA(1)) {
		case INT:
		{
			i1 = LT(1);
			match(INT);
			break;
		}
		case DASH:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(DASH);
		{
		switch ( LA(1)) {
		case INT:
		{
			i2 = LT(1);
			match(INT);
			break;
		}
		case RPAREN:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(RPAREN);
		
		// A missing bound takes its default: (-4) gives 0 to 4, (3-) gives 3 to Integer.MAX_VALUE,
		// and (-) gives 0 to Integer.MAX_VALUE; digits beyond int range make Integer.parseInt
		// throw NumberFormatException.
		int min = i1 == null ? 0 : Integer.parseInt(i1.getText());
		
		int max = i2 == null ? Integer.MAX_VALUE : Integer.parseInt(i2.getText());
		
		range = new Range(min, max);
		
		return range;
	}
	
	public final IMLExpression  basic_expr() throws RecognitionException, TokenStreamException,IMLParseException {
		IMLExpression expr = null; Token  w = null; Token  sstr = null; Token  str = null; Token  l = null; Token  s2 = null; Token  s = null; Token  c = null; Token  v = null; Token  m = null;
		
		switch ( LA(1)) {
		// A bare identifier becomes a stem, and a MatchException from the constructor is rethrown
		// as a parse error.
		case IDENT:
		{
			w = LT(1);
			match(IDENT);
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
		case LABEL:
		{
			l = LT(1);
			match(LABEL);
			{
			try {
				// A label must already be entirely upper case; mixed case is rejected rather than
				// converted.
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
		// Capitalized macro names and the function-like keywords are all handled by range_expr.
		case CAPS:
		case DOC:
		case SECTION:
		case SENT:
		case NEAR:
		case TITLE:
		case REFERENCE:
		case SUBTITLE:
		case FACET:
		case ATTRIBUTE:
		case CHARMATCH:
		case META:
		{
			expr=range_expr();
			break;
		}
		case SSTRING:
		{
			sstr = LT(1);
			match(SSTRING);
			// Unlike bare identifiers, quoted text passes through tokenize, so with expand on it
			// may become a sequence.
			expr = tokenize(removeQuotes(sstr.getText()), true);
			break;
		}
		case STRING:
		{
			str = LT(1);
			match(STRING);
			expr = tokenize(removeQuotes(str.getText()), false);
			break;
		}
		case OPENCLASS:
		{
			match(OPENCLASS);
			match(LPAREN);
			s2 = LT(1);
			match(SYNSET);
			match(RPAREN);
			// OPENCLASS takes exactly one synset token inside parentheses.
			expr = new IMLOpenClass(new IMLSynSet(s2.getText()));
			break;
		}
		case SYNSET:
		{
			s = LT(1);
			match(SYNSET);
			expr = new IMLSynSet(s.getText());
			break;
		}
		case CLUSTER:
		{
			c = LT(1);
			match(CLUSTER);
			// A cluster reference is rewritten into a VIL pipeline string that carries the cluster
			// name; unlike the VIL case, no macro arguments are passed.
			String vil = "\"\"" + "->" + "EXPANDCLUSTER(clusterName=\"" + c.getText()
			+ "\")" + "->" + "NOVAR(ACTION=\"()\")" + "->"
			+ "STRING(SEP= \" OR \")";
			
			expr = new IMLVil(vil);
			
			break;
		}
		case VIL:
		{
			v = LT(1);
			match(VIL);
			expr = new IMLVil(v.getText(), arguments);
			break;
		}
		case MACROARG:
		{
			m = LT(1);
			match(MACROARG);{
			// Drops the token's first character and reads the rest as a 1-based index, so a 2
			// there selects arguments.get(1), and an index past the list size is rejected. Each
			// use gets a clone instead of the stored argument object.
			int arg = Integer.parseInt(m.getText().substring(1)) - 1;
			if (arguments.size() <= arg)
				throw new IMLParseException("Not enough arguments to macro");
			expr = (IMLExpression) (((IMLExpression) arguments.get(arg)).clone());
			}
			break;
		}
		case SPLAT:
		{
			// The three wildcards differ only in their bounds: SPLAT allows 0 to Integer.MAX_VALUE
			// words, PLUS 1 to Integer.MAX_VALUE, and WORD exactly one.
			match(SPLAT);expr = new IMLWildCard(0, Integer.MAX_VALUE);
			break;
		}
		case PLUS:
		{
			match(PLUS);expr = new IMLWildCard(1, Integer.MAX_VALUE);
			break;
		}
		case WORD:
		{
			match(WORD);expr = new IMLWildCard(1, 1);
			break;
		}
		case BEGIN:
		{
			match(BEGIN);expr = new IMLBegin();
			break;
		}
		case END:
		{
			match(END);expr = new IMLEnd();
			break;
		}
		case TITLES:
		{
			match(TITLES);expr = new IMLTitles();
			break;
		}
		default:
			// A parenthesized expression is returned with no extra node around it; empty
			// parentheses give an empty IMLBefore.
			if ((LA(1)==LPAREN) && (_tokenSet_0.member(LA(2)))) {
				match(LPAREN);
				expr=expression();
				match(RPAREN);
			}
			else if ((LA(1)==LPAREN) && (LA(2)==RPAREN)) {
				match(LPAREN);
				match(RPAREN);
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
		case CAPS:
		{
			c = LT(1);
			match(CAPS);
			l=arglist();
			// Macro bodies are read from configuration on each use and parsed with the argument
			// list written at this call site, not with the outer arguments field.
			expr = Macros.get().expand(c.getText(), l, expand);
			break;
		}
		case DOC:
		{
			match(DOC);
			l=arglist();
			expr = new IMLDoc(l);
			break;
		}
		case SECTION:
		{
			match(SECTION);
			l=arglist();
			expr = new IMLSection(l);
			break;
		}
		case SENT:
		{
			match(SENT);
			l=arglist();
			expr = new IMLSent(l);
			break;
		}
		case NEAR:
		{
			match(NEAR);
			// NEAR must be followed by an underscore and a distance, so NEAR_5(a, b) gives an
			// IMLNear with distance 5 and two arguments.
			match(UNDERSCORE);
			i = LT(1);
			match(INT);
			l=arglist();
			expr = new IMLNear(l, Integer.parseInt(i.getText()));
			break;
		}
		case TITLE:
		{
			match(TITLE);
			l=arglist();
			expr = new IMLTitle(l);
			break;
		}
		case REFERENCE:
		{
			match(REFERENCE);
			l=arglist();
			expr = new IMLReference(l);
			break;
		}
		case SUBTITLE:
		{
			match(SUBTITLE);
			l=arglist();
			expr = new IMLSubtitle(l);
			break;
		}
		case FACET:
		{
			match(FACET);
			// FACET and ATTRIBUTE use attrlist, whose items can only be strings or VIL terms.
			l=attrlist();
			expr = new IMLFacet(l);
			break;
		}
		case ATTRIBUTE:
		{
			match(ATTRIBUTE);
			l=attrlist();
			expr = new IMLAttribute(l);
			break;
		}
		case CHARMATCH:
		{
			match(CHARMATCH);
			match(LPAREN);
			s = LT(1);
			match(STRING);
			match(RPAREN);
			// CHARMATCH and META each take one STRING literal and keep its text with the quotes
			// removed.
			expr = new IMLCharMatch(removeQuotes(s.getText()));
			break;
		}
		case META:
		{
			match(META);
			match(LPAREN);
			meta = LT(1);
			match(STRING);
			match(RPAREN);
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
		
		// Accepts three forms: () gives an empty list; (x, y AND z) gives one entry per
		// expression, with COMMA and AND interchangeable; and (MACROSTAR) passes on the macro
		// arguments.
		if ((LA(1)==LPAREN) && (LA(2)==RPAREN)) {
			match(LPAREN);
			match(RPAREN);
		}
		else if ((LA(1)==LPAREN) && (_tokenSet_0.member(LA(2)))) {
			match(LPAREN);
			expr=expression();l.add(expr);
			{
			_loop50:
			do {
				if ((LA(1)==COMMA||LA(1)==AND)) {
					{
					switch ( LA(1)) {
					case COMMA:
					{
						match(COMMA);
						break;
					}
					case AND:
					{
						match(AND);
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
			match(RPAREN);
		}
		else if ((LA(1)==LPAREN) && (LA(2)==MACROSTAR)) {
			match(LPAREN);
			// The result is the arguments list object itself, so later changes to it also appear
			// in the caller's list.
			match(MACROSTAR);l = arguments;
			match(RPAREN);
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		return l;
	}
	
	public final List  attrlist() throws RecognitionException, TokenStreamException,IMLParseException {
		List l = new ArrayList(); Token  str = null; Token  v = null;
		Token  str2 = null; Token  v2 = null;
		IMLExpression expr = null;
		
		match(LPAREN);
		{
		switch ( LA(1)) {
		case STRING:
		{
			str = LT(1);
			match(STRING);
			break;
		}
		case VIL:
		{
			v = LT(1);
			match(VIL);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		// A STRING item becomes a word form with no tokenizing even when expand is on, and a VIL
		// item is given the macro arguments.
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
			if ((LA(1)==COMMA||LA(1)==AND)) {
				{
				switch ( LA(1)) {
				case COMMA:
				{
					match(COMMA);
					break;
				}
				case AND:
				{
					match(AND);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				// Cleared on each pass so the item's type reflects only the token just read.
				str2 = null;
				v2 = null;
				{
				switch ( LA(1)) {
				case STRING:
				{
					str2 = LT(1);
					match(STRING);
					break;
				}
				case VIL:
				{
					v2 = LT(1);
					match(VIL);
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
		match(RPAREN);
		return l;
	}
	
	
	/**
	 * Indexed by token type, so each name's position is its token number; for example, "OR" is 4.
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
	
	/**
	 * Lookahead sets used as membership tests: set 0 before an item or a parenthesized expression
	 * may start, and sets 1 and 2 for the first and second tokens allowed after an item.
	 */
	private static final long[] _tokenSet_0_data_ = { 8761733252096L, 0L};
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 35150012344306L, 0L};
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 35184372082674L, 0L};
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	
	}
