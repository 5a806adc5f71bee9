/*
 * Parses a VIL specification, which is a subject followed by a chain of function calls, and
 * returns the subject paired with the head of that chain. The subject is a macro argument, a
 * quoted string, a synset or a bare identifier. Strings, synsets and word-form arguments become
 * analysed Sentence objects wrapped in VILData, while stems and identifiers stay plain strings.
 * function_list links calls built by VILFactory, and function_call fills each call's arguments
 * through argument_list, arg_val_pair, value and extent. The forms that build sentences take the
 * language analysis and language from Execution.context().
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

import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.match.vil.VILFactory;
import com.renrevia.match.vil.VILParseException;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.request.RequestContext;
import com.renrevia.util.i18n.Language;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VILParser extends LLkParser       implements VILParserTokenTypes
 {

    // method that gives us session level Language for inflections
    private Language getLang()
    {
        // The request's language takes precedence. The execution context's language is the
        // fallback when there is no request context or when it has no language.
        Language l = null;
        RequestContext rc = Execution.context().getRequestContext();
        if (rc == null)
        {
            l = Execution.context().language();
        }
        else
        {
            l = rc.getLanguage();
            if (l == null)
            {
                l = Execution.context().language();
            }
        }
        return l;
    }

    // create a sentence from a non-mapped (unknown synset)
    private Sentence createSentence(String text)
        throws VILException
    {
        // An IMLParseException ends the try without being rethrown, so a sentence that newSentence
        // already returned comes back without the SYNSET annotation.
        Sentence s = null;
        try
        {
            s = Execution.context().languageanalysis().newSentence(text,
                                                              getLang(),
                                                              "IndexMatcher");
            addEntity(new IMLSynSet(text).getConcept(), s);
        }
        catch (SentenceException se)
        {
            throw new VILException(se);
        }
        catch (MatchException me)
        {
            throw new VILException(me);
        }
        catch (IMLParseException ipe)
        {

        }
        return s;
    }

    private Sentence createSentence(IMLSynSet synset)
        throws VILException
    {
        Sentence s = null;
        try
        {
            String str = synset.getValue();
            // Only the last colon becomes a dot, so "a:b:3" is analysed as "a:b.3"; a value
            // without a colon passes through unchanged.
            int pos = str.lastIndexOf(':'); // lemma with id? Base.xxx:nn?
            if (pos != -1) // needs to be lemma.id
                str = str.substring(0, pos) + "." + str.substring(pos + 1);
            s = Execution.context().languageanalysis().newSentence(str,
                                                              getLang(),
                                                              "IndexMatcher");
            addEntity(synset.getConcept(), s);
        }
        catch (SentenceException se)
        {
            throw new VILException(se);
        }
        catch (MatchException me)
        {
            throw new VILException(me);
        }
        return s;
    }

    // create an entity annotation for this sentence
    private void addEntity(Concept concept, Sentence sentence)
        throws SentenceException
    {
        // A null concept leaves the sentence untouched.
        if (concept != null)
        {
            int type = sentence.type("SYNSET");
            // The annotation covers every token index from 0 to size-1; for an empty sentence the
            // index array is empty.
            int [] tokens = new int[sentence.size()];
            for(int i = 0; i < tokens.length; i++)
                tokens[i] = i;
            sentence.remove(type);
            sentence.add(new Annotation(type,
                                        "SYNSET", tokens, concept));
        }
    }

/**
 * The public constructors fix lookahead at two tokens, which start and value use to tell apart
 * alternatives that share their first token.
 */
protected VILParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public VILParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected VILParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public VILParser(TokenStream lexer) {
  this(lexer,2);
}

public VILParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

	/**
	 * Returns a two-element array: the subject (a VILData or a String) at index 0 and the first
	 * VILExpression of the function chain at index 1. Every form must end at EOF.
	 */
	public final Object[]   start(
		 List arguments 
	) throws RecognitionException, TokenStreamException,VILException {
		Object [] results;
		
		Token  macro = null;
		Token  s1 = null;
		Token  syn1 = null;
		Token  id1 = null;
		Token  id2 = null;
		
		VILExpression f = null;
		results = null;
		
		
		switch ( LA(1)) {
		case MACROARG:
		{
			macro = LT(1);
			match(MACROARG);
			match(FUNC_OP);
			f=function_list();
			// The whole function chain and EOF are parsed before the macro is expanded, so syntax
			// errors are reported before argument problems.
			match(EOF);
			// handle based on type of expression
			int pos = Integer.parseInt(macro.getText().substring(1)) - 1; // zero-based index now
			if (arguments.size() <= pos)
			throw new VILParseException("Not enough arguments to macro");
			IMLExpression arg = (IMLExpression)arguments.get(pos);
			// A phrase holding exactly one member is unwrapped, so a single quoted word is handled
			// like the word itself.
			if (arg instanceof IMLBefore && ((IMLBefore)arg).size() == 1) // get sub--argument
			arg = ((IMLBefore)arg).getSubExpression(0);
			
			VILData data = null;
			String stem = null;
			// expand out macro
			LanguageAnalysis analysis = null;
			try
			{
			analysis = Execution.context().languageanalysis();
			}
			catch (SentenceException se)
			{
			throw new VILException(se);
			}
			// Word forms become analysed sentences, synsets go through createSentence(IMLSynSet),
			// and stems are kept as text. Any other argument type leaves both data and stem null
			// and ends in "Unable to expand macro".
			if (arg instanceof IMLWordForm)
			{
			try
			{
			// This one-argument newSentence call passes no language, unlike the calls in
			// createSentence.
			data = new VILData(analysis.newSentence(((IMLWordForm)arg).getValue()));
			}
			catch (SentenceException se)
			{
			throw new VILException(se);
			}
			catch (MatchException me)
			{
			throw new VILException(me);
			}
			
			}
			else if (arg instanceof IMLSynSet)
			{
			// we have a synset that MAY or MAY NOT be known
			data = new VILData(createSentence((IMLSynSet)arg));
			}
			else if (arg instanceof IMLStem)
			{
			try
			{
			stem = ((IMLStem)arg).getValue();
			}
			catch (MatchException me)
			{
			throw new VILException(me);
			}
			}
			if (data != null)
			results = new Object [] {data, f};
			else if (stem != null)
			results = new Object [] {stem, f};
			else
			throw new VILParseException("Unable to expand macro");
			
			break;
		}
		case STRING:
		{
			s1 = LT(1);
			match(STRING);
			match(FUNC_OP);
			f=function_list();
			match(EOF);
			
			LanguageAnalysis analysis = null;
			try {
			analysis = Execution.context().languageanalysis();
			results = new Object [] {new VILData(analysis.newSentence(s1.getText())), f};
			} catch (SentenceException e) {
			throw new VILException(e);
			}
			break;
		}
		case SYNSET:
		{
			syn1 = LT(1);
			match(SYNSET);
			match(FUNC_OP);
			f=function_list();
			match(EOF);
			results = new Object [] {new VILData(createSentence(syn1.getText())), f};
			break;
		}
		default:
			// An identifier needs the second lookahead token. With FUNC_OP after it, a function
			// chain follows. With EOF after it, the identifier stands alone and is paired with
			// VILFactory's STRING function.
			if ((LA(1)==IDENT) && (LA(2)==FUNC_OP)) {
				id1 = LT(1);
				match(IDENT);
				match(FUNC_OP);
				f=function_list();
				match(EOF);
				results=new Object [] {id1.getText(),f};
			}
			else if ((LA(1)==IDENT) && (LA(2)==EOF)) {
				id2 = LT(1);
				match(IDENT);
				match(EOF);
				results=new Object [] {id2.getText(),VILFactory.getInstance("STRING")};
			}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return results;
	}
	
	/**
	 * Links calls in source order and returns the first one. Each link is flagged true only when
	 * the operator text is exactly "||". For example, a()||b() followed by another operator and
	 * c() gives a.setNext(b, true) and b.setNext(c, false).
	 */
	public final VILExpression  function_list() throws RecognitionException, TokenStreamException,VILException {
		VILExpression vil;
		
		Token  op = null;
		vil = null; VILExpression prev = null, cur = null;
		
		
		vil=function_call();
		prev = vil;
		{
		_loop6:
		do {
			if ((LA(1)==FUNC_OP)) {
				op = LT(1);
				match(FUNC_OP);
				cur=function_call();
				prev.setNext(cur, op.getText().equals("||"));
				prev = cur;
			}
			else {
				break _loop6;
			}
			
		} while (true);
		}
		return vil;
	}
	
	public final VILExpression  function_call() throws RecognitionException, TokenStreamException,VILException {
		VILExpression vil;
		
		Token  name = null;
		
		vil = null;
		Map m = null;
		
		
		// The call object comes from VILFactory by its name. Empty parentheses leave m null, so no
		// arguments are set.
		name = LT(1);
		match(IDENT);
		match(LPAREN);
		{
		switch ( LA(1)) {
		case IDENT:
		{
			m=argument_list();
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
		vil = VILFactory.getInstance(name.getText());
		if (m != null)
		{
		// Arguments are applied in HashMap iteration order, which is unspecified.
		Iterator i = m.keySet().iterator();
		while (i.hasNext())
		{
		String key = (String)i.next();
		vil.setArgument(key, (String)m.get(key));
		}
		}
		return vil;
	}
	
	public final Map   argument_list() throws RecognitionException, TokenStreamException {
		Map m;
		
		
		// A repeated argument name overwrites the earlier value in the map, so the last one wins.
		m = new HashMap();
		
		
		arg_val_pair(m);
		{
		_loop9:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				arg_val_pair(m);
			}
			else {
				break _loop9;
			}
			
		} while (true);
		}
		return m;
	}
	
	public final void arg_val_pair(
		Map m
	) throws RecognitionException, TokenStreamException {
		
		Token  arg = null;
		
		arg = LT(1);
		match(IDENT);
		match(EQUALS);
		String val = value();
		m.put(arg.getText(), val);
	}
	
	public final String  value() throws RecognitionException, TokenStreamException {
		String val;
		
		Token  v = null;
		Token  nv = null;
		val = null;
		
		
		// Keyword tokens map to fixed uppercase strings, while strings and integers keep their
		// token text.
		switch ( LA(1)) {
		case STRING:
		{
			v = LT(1);
			match(STRING);
			val = v.getText();
			break;
		}
		case TRUE:
		{
			match(TRUE);
			val = "TRUE";
			break;
		}
		case FALSE:
		{
			match(FALSE);
			val = "FALSE";
			break;
		}
		case UP:
		{
			match(UP);
			val = "UP";
			break;
		}
		case DOWN:
		{
			match(DOWN);
			val = "DOWN";
			break;
		}
		case DROP:
		{
			match(DROP);
			val = "DROP";
			break;
		}
		case ALL:
		{
			match(ALL);
			val = "ALL";
			break;
		}
		default:
			// An INT is a plain number only when RPAREN or COMMA follows it. INT or SPLAT followed
			// by DASH is an extent, and a SPLAT without a DASH is rejected.
			if ((LA(1)==INT) && (LA(2)==RPAREN||LA(2)==COMMA)) {
				nv = LT(1);
				match(INT);
				val = nv.getText();
			}
			else if ((LA(1)==INT||LA(1)==SPLAT) && (LA(2)==DASH)) {
				val=extent();
			}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return val;
	}
	
	public final String  extent() throws RecognitionException, TokenStreamException {
		String val;
		
		
		val = null; String e1, e2;
		
		
		e1=extent_val();
		match(DASH);
		e2=extent_val();
		// Both ends are joined with a dash; for example, 2 followed by a SPLAT gives "2-*".
		val=e1+"-"+e2;
		return val;
	}
	
	public final String  extent_val() throws RecognitionException, TokenStreamException {
		String val;
		
		Token  v = null;
		// The SPLAT branch returns this "*" default unchanged.
		val="*";
		
		switch ( LA(1)) {
		case INT:
		{
			v = LT(1);
			match(INT);
			val=v.getText();
			break;
		}
		case SPLAT:
		{
			match(SPLAT);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return val;
	}
	
	
	/**
	 * Indexed by token type, so the order must match VILParserTokenTypes. Keyword entries are
	 * written as quoted literals.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"MACROARG",
		"FUNC_OP",
		"STRING",
		"SYNSET",
		"IDENT",
		"LPAREN",
		"RPAREN",
		"COMMA",
		"EQUALS",
		"\"TRUE\"",
		"\"FALSE\"",
		"\"UP\"",
		"\"DOWN\"",
		"\"DROP\"",
		"\"ALL\"",
		"INT",
		"DASH",
		"SPLAT",
		"DIGIT",
		"ANY",
		"Escape",
		"WS_"
	};
	
	
}
