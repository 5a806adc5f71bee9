/*
 * A two-token-lookahead parser on ANTLR's LLkParser that turns a QML token stream into a tree of
 * IML expression objects. start parses one expression and requires end of input. expression reads
 * an optional negation, a core term from stripped_expression, an optional repetition range from
 * enumerate and an optional variable, and then wraps the core term. Core terms are single words,
 * labels or synsets from basic_expr, or delimited groups from collected_expr. A group's members
 * come back through expr_list or greedy_expr_list, which recurse into expression. Lookahead
 * decisions test the static token sets at the end of the class.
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

import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLIs;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLNot;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWordForm;

import java.util.ArrayList;
import java.util.List;

public class QMLParser extends LLkParser       implements QMLParserTokenTypes
 {

    /**
     * Inclusive repetition bounds produced by enumerate; a max of Integer.MAX_VALUE stands for no
     * upper limit.
     */
    class Range
    {
        int min;
        int max;
        Range(int min, int max)
        {
            this.max = max;
            this.min = min;
        }
    }
    
/**
 * Each constructor installs _tokenNames so that error messages can name tokens. The public
 * constructors fix lookahead at two tokens, which enumerate and greedy_expr_list rely on.
 */
protected QMLParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public QMLParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected QMLParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public QMLParser(TokenStream lexer) {
  this(lexer,2);
}

public QMLParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

	public final IMLExpression  start() throws RecognitionException, TokenStreamException {
		IMLExpression expression;
		
		expression = null; 
		
		
		expression=expression();
		// Requiring EOF makes any tokens left after the first complete expression a parse error
		// rather than silently ignoring them.
		match(Token.EOF_TYPE);
		return expression;
	}
	
	public final IMLExpression  expression() throws RecognitionException, TokenStreamException {
		IMLExpression expression;
		
		Token q1= null;
		Token v = null; Range r = null;
		
		expression = null;
		
		
		{
		// A leading NOT is only remembered here. The negation wrapper is built last, so it covers
		// the range and the variable as well.
		switch ( LA(1)) {
		case NOT:
		{
			q1 = LT(1);
			match(NOT);
			break;
		}
		case WORD_FORM:
		case LABEL:
		case SYNSET:
		case LPAREN:
		case LBRACKET:
		case LPHRASE:
		case QUOTE:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		expression=stripped_expression();
		{
		// A token that may follow an expression skips the quantifier. SPLAT, PLUS, EQUALS or MINUS
		// starts one, and any other token is an error.
		switch ( LA(1)) {
		case EOF:
		case NOT:
		case VAR:
		case WORD_FORM:
		case LABEL:
		case SYNSET:
		case LPAREN:
		case RPAREN:
		case LBRACKET:
		case RBRACKET:
		case LPHRASE:
		case RPHRASE:
		case QUOTE:
		{
			break;
		}
		case SPLAT:
		case PLUS:
		case EQUALS:
		case MINUS:
		{
			r=enumerate();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case EOF:
		case NOT:
		case WORD_FORM:
		case LABEL:
		case SYNSET:
		case LPAREN:
		case RPAREN:
		case LBRACKET:
		case RBRACKET:
		case LPHRASE:
		case RPHRASE:
		case QUOTE:
		{
			break;
		}
		case VAR:
		{
			v = LT(1);
			match(VAR);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		// A range on the word wildcard is stored on the wildcard itself, while any other term gets
		// an IMLEnumeration wrapper. For example, Range(1, MAX_VALUE) from a bare PLUS becomes
		// IMLEnumeration(1, MAX_VALUE, term).
		if (r!=null){
		if (expression instanceof IMLWildCard)
		((IMLWildCard)expression).setRange(r.min,r.max);
		else 
		expression=new IMLEnumeration(r.min, r.max, expression);
		}
		// The variable name is set on the quantified expression, before any negation wrapper is
		// added around it.
		if (v != null) 
		expression.setVar(v.getText());
		// The NOT gets a one-element list here; stripped_expression of the enclosing group later
		// pairs it with a neighbouring member.
		if (q1 != null){
		List l=new ArrayList();
		l.add(expression);
		expression=new IMLNot(l);
		}
		
		return expression;
	}
	
	/**
	 * A basic term is returned as is. For a group, each negated member is rewritten into a
	 * two-element IMLNot whose first slot is a neighbouring member, and that neighbour is
	 * consumed.
	 */
	public final IMLExpression  stripped_expression() throws RecognitionException, TokenStreamException {
		IMLExpression expression;
		
		expression = null;
		
		
		{
		switch ( LA(1)) {
		case WORD_FORM:
		case LABEL:
		case SYNSET:
		{
			expression=basic_expr();
			break;
		}
		case LPAREN:
		case LBRACKET:
		case LPHRASE:
		case QUOTE:
		{
			expression=collected_expr();
			IMLCompoundExpression expr=(IMLCompoundExpression)expression;
			List l=new ArrayList();
			for(int i=0;i<expr.size();i++){
			IMLExpression next=expr.getSubExpression(i);
			if(next instanceof IMLNot){
			// The list returned by getSubExpressions is edited directly: its negated term is
			// copied to the end, and slot 0 is then overwritten with the partner.
			List le=((IMLNot)next).getSubExpressions();
			le.add(le.get(0));
			// A NOT in first position takes the following member as its partner and skips it. For
			// example, [NOT(B), C] gives le = [C, B], and the group becomes [NOT(C, B)].
			if(i==0){
			if(expr.size()==1){ // if a NOT expression is the only expression in a COLLECTED EXPRESSION then we eliminate teh COLLECTED EXPRESSION
			return next;
			}else{
			le.set(0,expr.getSubExpression(i+1));
			i=i+1;
			}
			}else{
			// Otherwise the partner is the last member already collected, which is pulled back out
			// of l. For example, [A, NOT(B), C] becomes [NOT(A, B), C].
			le.set(0,l.get(l.size()-1));
			l.remove(l.size()-1);
			}
			}
			l.add(next);
			}
			// The rewritten list replaces the group's members. A NOT that was the group's only
			// member was returned earlier and never reaches this step.
			expr.setSubExpressions(l);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return expression;
	}
	
	/**
	 * Maps a quantifier to inclusive bounds: SPLAT gives 0 to MAX_VALUE, EQUALS n gives n to n,
	 * MINUS n gives 0 to n, a bare PLUS gives 1 to MAX_VALUE and PLUS n gives n to MAX_VALUE.
	 */
	public final Range  enumerate() throws RecognitionException, TokenStreamException {
		Range r;
		
		Token  i = null;
		Token  j = null;
		Token  k = null;
		r = null;
		
		
		switch ( LA(1)) {
		case SPLAT:
		{
			match(SPLAT);
			r = new Range(0, Integer.MAX_VALUE);
			break;
		}
		case EQUALS:
		{
			match(EQUALS);
			i = LT(1);
			match(INT);
			// Integer.parseInt throws NumberFormatException for INT text outside the int range,
			// and nothing here turns it into a RecognitionException.
			r = new Range(Integer.parseInt(i.getText()),Integer.parseInt(i.getText()));
			break;
		}
		case MINUS:
		{
			match(MINUS);
			j = LT(1);
			match(INT);
			r = new Range(0,Integer.parseInt(j.getText()));
			break;
		}
		default:
			// PLUS needs the second lookahead token: an INT after it is read as the lower bound,
			// while a token in _tokenSet_0 leaves the PLUS standing alone.
			if ((LA(1)==PLUS) && (_tokenSet_0.member(LA(2)))) {
				match(PLUS);
				r = new Range(1,Integer.MAX_VALUE);
			}
			else if ((LA(1)==PLUS) && (LA(2)==INT)) {
				match(PLUS);
				k = LT(1);
				match(INT);
				r = new Range(Integer.parseInt(k.getText()),Integer.MAX_VALUE);
			}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return r;
	}
	
	public final IMLExpression  basic_expr() throws RecognitionException, TokenStreamException {
		IMLExpression expression;
		
		Token  i = null;
		Token  j = null;
		Token  k = null;
		expression = null;
		
		
		switch ( LA(1)) {
		case WORD_FORM:
		{
			i = LT(1);
			match(WORD_FORM);
			// Construction failures are reported as a RecognitionException at the offending token.
			try {expression=new IMLWordForm(i.getText());}   catch(Exception e){throw new RecognitionException(e.toString(), getFilename(), i.getLine(), i.getColumn());};
			break;
		}
		case LABEL:
		{
			j = LT(1);
			match(LABEL);
			// Only the exact label text "word" yields the IMLWildCard that expression() can give a
			// range to directly; every other label becomes an IMLLabel.
			if (j.getText().equals("word"))
			 expression=new IMLWildCard();
			else
			try { expression= new IMLLabel(j.getText());} catch(Exception e){throw new RecognitionException(e.toString(), getFilename(), j.getLine(), j.getColumn());};
			break;
		}
		case SYNSET:
		{
			k = LT(1);
			match(SYNSET);
			try {expression = new IMLSynSet(k.getText());} catch (Exception e){throw new RecognitionException(e.toString(), getFilename(), k.getLine(), k.getColumn());}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return expression;
	}
	
	/**
	 * The opening token picks the compound type and must be closed by its own counterpart.
	 * Parentheses give IMLOr, brackets give IMLIs, and phrase delimiters give IMLBefore.
	 */
	public final IMLCompoundExpression  collected_expr() throws RecognitionException, TokenStreamException {
		IMLCompoundExpression expression;
		
		
		expression = null; List l = null;
		
		
		{
		switch ( LA(1)) {
		case LPAREN:
		{
			match(LPAREN);
			l=expr_list();
			match(RPAREN);
			expression = new IMLOr(l);
			break;
		}
		case LBRACKET:
		{
			match(LBRACKET);
			l=expr_list();
			match(RBRACKET);
			expression=new IMLIs(l);
			break;
		}
		case LPHRASE:
		{
			match(LPHRASE);
			l=expr_list();
			match(RPHRASE);
			expression = new IMLBefore(l);
			break;
		}
		case QUOTE:
		{
			// QUOTE both opens and closes a phrase, so the inner list is read by greedy_expr_list,
			// which decides when a QUOTE ends it.
			match(QUOTE);
			l=greedy_expr_list();
			match(QUOTE);
			expression = new IMLBefore(l);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return expression;
	}
	
	public final List  expr_list() throws RecognitionException, TokenStreamException {
		List l ;
		
		
		l = new ArrayList(); IMLExpression e = null;
		
		
		{ // ( ... )+
		// Reads one or more expressions, stopping at the first token outside _tokenSet_1. Stopping
		// before any expression is read raises NoViableAltException, so an empty group is
		// rejected.
		int _cnt16=0;
		_loop16:
		do {
			if ((_tokenSet_1.member(LA(1)))) {
				e=expression();
				l.add(e);
			}
			else {
				if ( _cnt16>=1 ) { break _loop16; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt16++;
		} while (true);
		}
		return l;
	}
	
	public final List  greedy_expr_list() throws RecognitionException, TokenStreamException {
		List l ;
		
		
		IMLExpression e = null; l=new ArrayList();
		
		
		{ // ( ... )+
		int _cnt19=0;
		_loop19:
		do {
			// stop at a closing quote once at least one expression was read
			if ( _cnt19>=1 && (LA(1)==QUOTE) && (_tokenSet_2.member(LA(2)))) break _loop19;
			// A member is read only when the token after its first token is also in _tokenSet_3.
			// Otherwise the list ends, or fails if it is still empty.
			if ((_tokenSet_1.member(LA(1))) && (_tokenSet_3.member(LA(2)))) {
				e=expression();
				l.add(e);
			}
			else {
				if ( _cnt19>=1 ) { break _loop19; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt19++;
		} while (true);
		}
		return l;
	}
	
	
	/**
	 * Indexed by token type, so the order must match QMLParserTokenTypes. Entries 0 and 2 are
	 * placeholders for unassigned codes.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"NOT",
		"VAR",
		"SPLAT",
		"PLUS",
		"INT",
		"EQUALS",
		"MINUS",
		"WORD_FORM",
		"LABEL",
		"SYNSET",
		"LPAREN",
		"RPAREN",
		"LBRACKET",
		"RBRACKET",
		"LPHRASE",
		"RPHRASE",
		"QUOTE",
		"BANG",
		"WS_"
	};
	
	/**
	 * Each BitSet holds one bit per token type, set for the types that belong to that lookahead
	 * set.
	 */
	private static final long[] _tokenSet_0_data_ = { 2095154L, 0L };
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = { 1406992L, 0L };
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = { 2096882L, 0L };
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long[] _tokenSet_3_data_ = { 1408752L, 0L };
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	
}
