/*
 * Turns a token stream for a restricted SQL SELECT dialect into an SQLStatement tree, choosing
 * each branch from up to three tokens of lookahead held by the LLkParser base. The entry point
 * start calls statement, which reads the select list through column_list, column and column_base,
 * the tables through id_list, the WHERE clause through condition_list, condition and comparable,
 * and ORDER BY through order_list. Every rule consumes tokens from the one shared input in call
 * order, leaving the stream just past its own text for the caller. Parentheses in comparisons and
 * after LIMIT recurse into statement for sub-selects, and current-date functions are turned into
 * constants by the static Calendar helpers while parsing.
 */
package com.renrevia.util.sql.parser;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import java.util.ArrayList;
import java.util.Calendar;

public class SQLParser extends LLkParser       implements SQLParserTokenTypes
 {

/**
 * Applies the offsets to the current time in the order day, month, quarter (three months each) and
 * year, each through Calendar.add, which carries into larger fields; for example on March 31 with
 * m_off = -1 the month step yields the last day of February rather than an invalid date.
 */
static Calendar getDate(int d_off, int m_off, int q_off, int y_off) {
    Calendar now = Calendar.getInstance();
    now.add(Calendar.DAY_OF_MONTH,d_off);
    now.add(Calendar.MONTH,m_off);
    now.add(Calendar.MONTH,q_off*3);
    now.add(Calendar.YEAR,y_off);
    return(now);
}

/**
 * Returns the year after all four offsets, so carries matter: a day offset of -1 on January 1
 * gives the previous year.
 */
static int current_year(int d_off, int m_off, int q_off, int y_off) {
    Calendar now = getDate(d_off,m_off,q_off,y_off);
    return(now.get(Calendar.YEAR));
}

/**
 * Calendar.MONTH counts from 0, hence the +1 that gives 1 to 12; a day offset can cross a month
 * boundary, e.g. -1 on the 1st gives the previous month.
 */
static int current_month(int d_off, int m_off) {
    Calendar now = getDate(d_off,m_off,0,0);
    return(now.get(Calendar.MONTH )+1);
}

/**
 * Day of month, 1 to 31, after the day offset only.
 */
static int current_day(int d_off) {
    Calendar now = getDate(d_off,0,0,0);
    return(now.get(Calendar.DAY_OF_MONTH));
}

/**
 * Derives the quarter from today's month alone, then shifts it by q_off with wrap-around; no day
 * or year offset is applied and the year is not tracked.
 */
static int current_quarter(int q_off) {
    int m = current_month(0,0);
    int q = 0;
    switch (m) {
    case 1:
    case 2:
    case 3:
        q = 0;
        break;
    case 4:
    case 5:
    case 6:
        q = 1;
        break;
    case 7:
    case 8:
    case 9:
        q = 2;
        break;
    case 10:
    case 11:
    case 12:
        q = 3;
        break;
    }
    // Java's % keeps the dividend's sign, so a negative sum needs the +4: in February q is 0,
    // q_off = -1 gives -1 % 4 = -1, corrected to 3, and the method returns 4.
    q = (q + q_off) % 4;
    if (q < 0)
        q+=4;
    return(q+1);
}

/**
 * Setting tokenNames lets base-class error messages show a readable name for a token type.
 */
protected SQLParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * The public constructors fix the lookahead depth at 3, which the token-set tests in number and
 * condition need because they inspect LA(3).
 */
public SQLParser(TokenBuffer tokenBuf) {
  this(tokenBuf,3);
}

protected SQLParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public SQLParser(TokenStream lexer) {
  this(lexer,3);
}

public SQLParser(ParserSharedInputState state) {
  super(state,3);
  tokenNames = _tokenNames;
}

	/**
	 * Parses one statement and then demands end of input, so tokens left after a complete
	 * statement raise a recognition error instead of being ignored.
	 */
	public final SQLStatement  start() throws RecognitionException, TokenStreamException {
		SQLStatement stmt;
		
		stmt=null;
		
		
		stmt=statement();
		match(Token.EOF_TYPE);
		return stmt;
	}
	
	/**
	 * Clauses must come in the fixed order DISTINCT, columns, FROM, WHERE, ORDER BY, LIMIT,
	 * everything after the table list being optional. Each optional clause is chosen by the next
	 * token; the tokens that let a clause be skipped include RPAREN, so a statement nested in
	 * parentheses stops at its closing parenthesis and the caller matches it.
	 */
	public final SQLStatement  statement() throws RecognitionException, TokenStreamException {
		SQLStatement stmt;
		
		stmt = new SQLStatement();
		Token to;
		    to=null;
		Token lm;
		    lm=null;
		Token lc;
		    lc=null;
		ArrayList or;
		    or=null;
		ArrayList fl;
		    fl=null;
		ArrayList tl;
		    tl=null;
		SQLCondition wc;
		    wc=null;
		SQLStatement d;
		    d=null;
		
		
		match(SELECT);
		{
		switch ( LA(1)) {
		case DISTINCT:
		{
			to=LT(1);
			match(DISTINCT);
			break;
		}
		case MIN:
		// 12 is the value of LPAREN in the token interface, letting a select list open with a
		// parenthesized arithmetic column.
		case 12:
		case AVG:
		case COUNT:
		case SUM:
		case CEILING:
		case FLOOR:
		case IDENTIFIER:
		case MAX:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		fl=column_list();
		match(FROM);
		tl=id_list();
		{
		switch ( LA(1)) {
		case WHERE:
		{
			match(WHERE);
			wc=condition_list();
			break;
		}
		case EOF:
		case ORDER:
		case RPAREN:
		case LIMIT:
		{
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
		case ORDER:
		{
			match(ORDER);
			match(BY);
			or=order_list();
			break;
		}
		case EOF:
		case RPAREN:
		case LIMIT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// After LIMIT comes an integer or a parenthesized sub-statement, optionally followed by a
		// comma and an integer.
		switch ( LA(1)) {
		case LIMIT:
		{
			match(LIMIT);
			switch ( LA(1)) {
			case INT_CONST:
			{
				lm=LT(1);
				match(INT_CONST);
				break;
			}
			case LPAREN:
			{
				match(LPAREN);
				d=statement();
				match(RPAREN);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			{
			switch ( LA(1)) {
			case COMMA:
			{
				match(COMMA);
				lc=LT(1);
				match(INT_CONST);
				break;
			}
			case EOF:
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
			break;
		}
		case EOF:
		case RPAREN:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		
		stmt.m_columns = fl;
		stmt.m_tables = tl;
		stmt.m_condition = wc;
		stmt.m_orders = or;
		
		if (to != null)
		    stmt.m_distinct = true;
		else
		    stmt.m_distinct = false;
		
		// One integer gives the count with start 0; with two, the first becomes the start and the
		// second the count, so LIMIT 10, 20 ends with start 10 and count 20. After a parenthesized
		// sub-statement and a trailing integer, lm is null and only the count is set.
		if (lm != null) {
		    stmt.m_limitStart = 0;
		    stmt.m_limitCount = Integer.parseInt(lm.getText());
		}
		if (lc != null) {
		    if (lm != null)
			stmt.m_limitStart = Integer.parseInt(lm.getText());
		    stmt.m_limitCount = Integer.parseInt(lc.getText());
		}
		
		// The LIMIT sub-statement gets the same sub-select flag that condition sets on a
		// right-hand sub-statement.
		stmt.m_limitStatement = d;
		if (stmt.m_limitStatement != null)
		    stmt.m_limitStatement.m_isSubSelect = true;
		
		return stmt;
	}
	
	/**
	 * Collects at least one comma-separated column; a column that comes back null is left out, so
	 * the list can be shorter than the number of items written.
	 */
	public final ArrayList  column_list() throws RecognitionException, TokenStreamException {
		ArrayList vec;
		
		vec = null;
		SQLColumn f;
		    f=null;
		
		
		f=column();
		vec = new ArrayList();
		if (f != null)
		    vec.add(f);
		
		{
		_loop5:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				f=column();
				if (f != null)
				    vec.add(f);
				
			}
			else {
				break _loop5;
			}
			
		} while (true);
		}
		return vec;
	}
	
	/**
	 * Table names are kept as plain identifier texts in source order, at least one; only WHERE,
	 * ORDER, LIMIT, a closing parenthesis or end of input may follow, so a name cannot carry an
	 * alias.
	 */
	public final ArrayList  id_list() throws RecognitionException, TokenStreamException {
		ArrayList vec;
		
		vec = null;
		Token a;
		    a=null;
		Token b;
		    b=null;
		
		
		a=LT(1);
		match(IDENTIFIER);
		vec = new ArrayList();
		vec.add(a.getText());
		{
		_loop8:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				b=LT(1);
				match(IDENTIFIER);
				vec.add(b.getText());
			}
			else {
				break _loop8;
			}
			
		} while (true);
		}
		return vec;
	}
	
	/**
	 * All conditions land in one flat compound and setBool runs for every connector, so the stored
	 * connector is the last one read: a = 1 AND b = 2 OR c = 3 yields three conditions joined by
	 * OR. Grouping needs parentheses, which condition turns into a nested compound. Even a single
	 * condition comes back wrapped in a compound.
	 */
	public final SQLCompoundCondition  condition_list() throws RecognitionException, TokenStreamException {
		SQLCompoundCondition cond;
		
		cond=null;
		SQLCondition c;
		    c=null;
		
		
		c=condition();
		cond = new SQLCompoundCondition();
		if (c != null)
		    cond.addCondition(c);
		
		{
		_loop11:
		do {
			if ((LA(1)==AND||LA(1)==OR)) {
				{
				switch ( LA(1)) {
				case AND:
				{
					match(AND);
					c=condition();
					cond.setBool(SQLBool.AND);
					cond.addCondition(c);
					break;
				}
				case OR:
				{
					match(OR);
					c=condition();
					cond.setBool(SQLBool.OR);
					cond.addCondition(c);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
			}
			else {
				break _loop11;
			}
			
		} while (true);
		}
		return cond;
	}
	
	/**
	 * Each entry pairs a field with ASC, DESC, or NONE when no keyword follows it.
	 */
	public final ArrayList  order_list() throws RecognitionException, TokenStreamException {
		ArrayList vec;
		
		vec = null;
		Token id;
		    id=null;
		Token oid;
		    oid=null;
		SQLOrder o = SQLOrder.NONE;
		
		id=LT(1);
		match(IDENTIFIER);
		{
		switch ( LA(1)) {
		case DESC:
		case ASC:
		{
			o=order();
			break;
		}
		case EOF:
		case COMMA:
		case RPAREN:
		case LIMIT:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		vec = new ArrayList();
		vec.add(new SQLFieldOrder(new SQLField(id.getText()),o));
		// Reset so a direction given for one field does not carry into a later entry that has
		// none.
		o = SQLOrder.NONE;
		
		{
		_loop16:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				oid=LT(1);
				match(IDENTIFIER);
				{
				switch ( LA(1)) {
				case DESC:
				case ASC:
				{
					o=order();
					break;
				}
				case EOF:
				case COMMA:
				case RPAREN:
				case LIMIT:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				
				SQLFieldOrder fo =
				new SQLFieldOrder(new SQLField(oid.getText()),o);
				// A later entry equal to one already present, under SQLFieldOrder's equality, is
				// dropped, keeping the first occurrence.
				if (!vec.contains(fo))
				    vec.add(fo);
				o = SQLOrder.NONE;
				
			}
			else {
				break _loop16;
			}
			
		} while (true);
		}
		return vec;
	}
	
	/**
	 * Called only when the next token is ASC or DESC; anything else raises NoViableAltException.
	 */
	public final SQLOrder  order() throws RecognitionException, TokenStreamException {
		SQLOrder o;
		
		o=null;
		
		
		switch ( LA(1)) {
		case DESC:
		{
			match(DESC);
			o=SQLOrder.DESC;
			break;
		}
		case ASC:
		{
			match(ASC);
			o=SQLOrder.ASC;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return o;
	}
	
	/**
	 * Returns the raw token text of the name; IDENTIFIER is accepted too, so any name followed by
	 * a parenthesis parses as a one-argument function call.
	 */
	public final String  fcn() throws RecognitionException, TokenStreamException {
		String s;
		
		s=null;
		Token i1;
		    i1=null;
		Token i2;
		    i2=null;
		Token i3;
		    i3=null;
		Token i4;
		    i4=null;
		Token i5;
		    i5=null;
		Token i6;
		    i6=null;
		Token i7;
		    i7=null;
		Token i8;
		    i8=null;
		
		
		switch ( LA(1)) {
		case MAX:
		{
			i1=LT(1);
			match(MAX);
			s=i1.getText();
			break;
		}
		case MIN:
		{
			i2=LT(1);
			match(MIN);
			s=i2.getText();
			break;
		}
		case AVG:
		{
			i3=LT(1);
			match(AVG);
			s=i3.getText();
			break;
		}
		case COUNT:
		{
			i4=LT(1);
			match(COUNT);
			s=i4.getText();
			break;
		}
		case SUM:
		{
			i5=LT(1);
			match(SUM);
			s=i5.getText();
			break;
		}
		case FLOOR:
		{
			i6=LT(1);
			match(FLOOR);
			s=i6.getText();
			break;
		}
		case CEILING:
		{
			i7=LT(1);
			match(CEILING);
			s=i7.getText();
			break;
		}
		case IDENTIFIER:
		{
			i8=LT(1);
			match(IDENTIFIER);
			s=i8.getText();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return s;
	}
	
	/**
	 * Returns the operator's token text, which column_base passes to SQLFcn as the name of a
	 * two-operand column.
	 */
	public final String  infixfcn() throws RecognitionException, TokenStreamException {
		String s;
		
		s=null;
		Token i1;
		    i1=null;
		Token i2;
		    i2=null;
		Token i3;
		    i3=null;
		Token i4;
		    i4=null;
		
		
		switch ( LA(1)) {
		case TIMES:
		{
			i1=LT(1);
			match(TIMES);
			s=i1.getText();
			break;
		}
		case PLUS:
		{
			i2=LT(1);
			match(PLUS);
			s=i2.getText();
			break;
		}
		case MINUS:
		{
			i3=LT(1);
			match(MINUS);
			s=i3.getText();
			break;
		}
		case DIVIDE:
		{
			i4=LT(1);
			match(DIVIDE);
			s=i4.getText();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return s;
	}
	
	/**
	 * Chooses among three forms by peeking at two tokens: a bare identifier, a name with one
	 * parenthesized argument, or a parenthesized binary expression.
	 */
	public final SQLColumn  column_base() throws RecognitionException, TokenStreamException {
		SQLColumn f;
		
		f=null;
		Token id;
		    id=null;
		SQLColumn c1;
		    c1=null;
		SQLColumn c2;
		    c2=null;
		
		
		if ((LA(1)==IDENTIFIER) && (_tokenSet_0.member(LA(2)))) {
			id=LT(1);
			match(IDENTIFIER);
			f = new SQLField(id.getText());
		}
		else if ((LA(1)>=MAX && LA(1)<=IDENTIFIER) && (LA(2)==LPAREN)) {
			String s = fcn();
			match(LPAREN);
			c1=column_base();
			match(RPAREN);
			if (c1 != null)
			    f = new SQLFcn(s,c1);
			else
			    f = null;
			
		}
		else if ((LA(1)==LPAREN)) {
			// Exactly one operator is allowed per pair of parentheses, so a + b + c must be
			// written ((a + b) + c); either operand may be a nested column or a signed number.
			match(LPAREN);
			{
			switch ( LA(1)) {
			case LPAREN:
			case MAX:
			case MIN:
			case AVG:
			case COUNT:
			case SUM:
			case CEILING:
			case FLOOR:
			case IDENTIFIER:
			{
				c1=column_base();
				break;
			}
			case INT_CONST:
			case DOUBLE_CONST:
			case MINUS:
			{
				c1=number();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			String s = infixfcn();
			{
			switch ( LA(1)) {
			case LPAREN:
			case MAX:
			case MIN:
			case AVG:
			case COUNT:
			case SUM:
			case CEILING:
			case FLOOR:
			case IDENTIFIER:
			{
				c2=column_base();
				break;
			}
			case INT_CONST:
			case DOUBLE_CONST:
			case MINUS:
			{
				c2=number();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(RPAREN);
			// Both operands must be present; m_infix marks a two-operand column built here, unlike
			// the one-argument call form above.
			if (c1 != null && c2 != null) {
			    f = new SQLFcn(s,c1,c2);
			    ((SQLFcn) f).m_infix = true;
			} else
			    f = null;
			
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		return f;
	}
	
	/**
	 * A leading MINUS is its own token and is applied afterwards, so -3 parses as INT_CONST 3
	 * negated. Whether the literal is a double or an integer is decided by lookahead sets over
	 * three tokens. Integer.parseInt throws an unchecked NumberFormatException for a literal
	 * outside int range, and it is not turned into a RecognitionException.
	 */
	public final SQLNumber  number() throws RecognitionException, TokenStreamException {
		SQLNumber num;
		
		num = null;
		Token dm;
		    dm=null;
		Token d;
		    d=null;
		Token mm;
		    mm=null;
		Token i;
		    i=null;
		
		if (((LA(1)==DOUBLE_CONST || LA(1)==MINUS) && (_tokenSet_1.member(LA(2))) && (_tokenSet_2.member(LA(3))))) {
			{
			switch ( LA(1)) {
			case MINUS:
			{
				dm=LT(1);
				match(MINUS);
				break;
			}
			case DOUBLE_CONST:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			d=LT(1);
			match(DOUBLE_CONST);
			double db = Double.parseDouble(d.getText());
			if (dm != null)
			    db = -1*db; 
			num = new SQLDouble(db);
			
		}
		else if (((LA(1)==INT_CONST || LA(1)==MINUS) && (_tokenSet_3.member(LA(2))) && (_tokenSet_2.member(LA(3))))) {
			{
			switch ( LA(1)) {
			case MINUS:
			{
				mm=LT(1);
				match(MINUS);
				break;
			}
			case INT_CONST:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			i=LT(1);
			match(INT_CONST);
			int n = Integer.parseInt(i.getText());
			if (mm != null)
			    n = -1*n;
			num = new SQLInt(n);
			
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		return num;
	}
	
	/**
	 * The alias may be an identifier or a string constant; a string token's text is stored as it
	 * is, without the first-and-last-character trimming that comparable applies. Without an alias,
	 * only FROM or a comma may follow.
	 */
	public final SQLColumn  column() throws RecognitionException, TokenStreamException {
		SQLColumn c;
		
		c=null;
		Token a;
		    a=null;
		Token b;
		    b=null;
		
		
		c=column_base();
		{
		switch ( LA(1)) {
		case AS:
		{
			match(AS);
			{
			switch ( LA(1)) {
			case IDENTIFIER:
			{
				a=LT(1);
				match(IDENTIFIER);
				break;
			}
			case STRING_CONST:
			{
				b=LT(1);
				match(STRING_CONST);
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
		case FROM:
		case COMMA:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		
		if (c != null) {
		    if (a != null)
			c.setAlias(a.getText());
		    else if (b != null)
			c.setAlias(b.getText());
		}
		
		
		
		return c;
	}
	
	/**
	 * The forms are a parenthesized condition list, a comparison and BETWEEN, chosen by
	 * three-token lookahead because a comparison and a BETWEEN begin alike.
	 */
	public final SQLCondition  condition() throws RecognitionException, TokenStreamException {
		SQLCondition condition;
		
		condition=null;
		SQLComparable rhs;
		    rhs=null;
		SQLComparable lhs;
		    lhs=null;
		SQLComparable rhs2;
		    rhs2=null;
		SQLComparator comp;
		    comp=null;
		SQLStatement stmt;
		    stmt=null;
		
		
		if ((LA(1)==LPAREN) && (_tokenSet_4.member(LA(2))) && (_tokenSet_5.member(LA(3)))) {
			match(LPAREN);
			condition=condition_list();
			match(RPAREN);
		}
		else if ((_tokenSet_6.member(LA(1))) && (_tokenSet_7.member(LA(2))) && (_tokenSet_8.member(LA(3)))) {
			lhs=comparable();
			comp=comparator();
			rhs=comparable();
			// An operand is null when missing, since comparable then returns currentdate's null;
			// for x = with nothing after it, rhs is null and the parse fails here.
			if (lhs == null || rhs == null)
			    throw new RecognitionException("syntax error in condition");
			if (rhs instanceof SQLStatement)
			    ((SQLStatement)rhs).m_isSubSelect = true; 
			condition = new SQLAtomicCondition(lhs,comp,rhs);
		}
		else if ((_tokenSet_9.member(LA(1))) && (_tokenSet_10.member(LA(2))) && (_tokenSet_11.member(LA(3)))) {
			lhs=comparable();
			match(BETWEEN);
			rhs=comparable();
			match(AND);
			rhs2=comparable();
			if (lhs == null || rhs == null || rhs2 == null)
			    throw new RecognitionException("syntax error near \"between\"");
			// BETWEEN becomes lhs >= rhs AND lhs <= rhs2 with one lhs object shared by both, so x
			// BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5. Its AND is consumed above, so
			// condition_list never sees it as a connector.
			SQLAtomicCondition a =
			new SQLAtomicCondition(lhs,SQLComparator.GTE,rhs);
			SQLAtomicCondition b =
			new SQLAtomicCondition(lhs,SQLComparator.LTE,rhs2);
			SQLCompoundCondition ccond = new SQLCompoundCondition();
			ccond.setBool(SQLBool.AND);
			ccond.addCondition(a);
			ccond.addCondition(b);
			condition = ccond;
			
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		return condition;
	}
	
	public final SQLComparable  comparable() throws RecognitionException, TokenStreamException {
		SQLComparable comp;
		
		comp=null;
		Token f;
		    f=null;
		Token s;
		    s=null;
		Token n;
		    n=null;
		
		
		// Tokens that can end an operand and the current-date keywords all go to currentdate,
		// which returns null for the former, so an absent operand is reported by condition rather
		// than here.
		switch ( LA(1)) {
		case EOF:
		case ORDER:
		case LIMIT:
		case RPAREN:
		case BETWEEN:
		case AND:
		case OR:
		case CUR_YEAR:
		case CUR_MONTH:
		case CUR_DAY:
		case CUR_QTR:
		case OP_LT:
		case OP_GT:
		case OP_LTE:
		case OP_GTE:
		case OP_EQ:
		case OP_NE:
		case OP_LIKE:
		case IS:
		case NOT:
		{
			comp=currentdate();
			break;
		}
		case INT_CONST:
		case DOUBLE_CONST:
		case MINUS:
		{
			comp=number();
			break;
		}
		case LPAREN:
		{
			// A parenthesized operand is parsed as a full sub-statement; condition flags it as a
			// sub-select only when it is on the right-hand side.
			match(LPAREN);
			comp=statement();
			match(RPAREN);
			break;
		}
		case IDENTIFIER:
		{
			f=LT(1);
			match(IDENTIFIER);
			comp = new SQLField(f.getText());
			break;
		}
		case STRING_CONST:
		{
			s=LT(1);
			match(STRING_CONST);
			// Drops the first and last characters of the token text, so a five-character token
			// yields its inner three.
			comp = new SQLString(s.getText().substring(1,
			    s.getText().length() - 1));
			break;
		}
		case NULL_CONST:
		{
			n=LT(1);
			match(NULL_CONST);
			comp = new SQLNull();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return comp;
	}
	
	/**
	 * IS is accepted only as IS NOT and NOT only as NOT LIKE; a plain IS or NOT followed by
	 * anything else fails in match.
	 */
	public final SQLComparator  comparator() throws RecognitionException, TokenStreamException {
		SQLComparator comp;
		
		comp=null;
		
		switch ( LA(1)) {
		case OP_LT:
		{
			match(OP_LT);
			comp = SQLComparator.LT;
			break;
		}
		case OP_GT:
		{
			match(OP_GT);
			comp = SQLComparator.GT;
			break;
		}
		case OP_LTE:
		{
			match(OP_LTE);
			comp = SQLComparator.LTE;
			break;
		}
		case OP_GTE:
		{
			match(OP_GTE);
			comp = SQLComparator.GTE;
			break;
		}
		case OP_EQ:
		{
			match(OP_EQ);
			comp = SQLComparator.EQ;
			break;
		}
		case OP_NE:
		{
			match(OP_NE);
			comp = SQLComparator.NE;
			break;
		}
		case OP_LIKE:
		{
			match(OP_LIKE);
			comp = SQLComparator.LIKE;
			break;
		}
		case IS:
		{
			match(IS);
			match(NOT);
			comp = SQLComparator.IS_NOT;
			break;
		}
		case NOT:
		{
			match(NOT);
			match(OP_LIKE);
			comp = SQLComparator.NOT_LIKE;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return comp;
	}
	
	/**
	 * The date is computed while parsing and stored as a constant, so a parsed statement kept for
	 * later use holds the parse-time value. Arguments are read with number but cast to SQLInt, so
	 * each must be an integer literal; a decimal one gives an SQLDouble and the cast throws
	 * ClassCastException. currentyear takes day, month, quarter and year offsets in that order,
	 * and currentquarter yields a string such as Q3.
	 */
	public final SQLComparable  currentdate() throws RecognitionException, TokenStreamException {
		SQLComparable t;
		
		t=null;
		SQLNumber day;
		    day=null;
		SQLNumber month;
		    month=null;
		SQLNumber year;
		    year=null;
		SQLNumber quarter;
		    quarter=null;
		
		
		switch ( LA(1)) {
		case EOF:
		case ORDER:
		case LIMIT:
		case RPAREN:
		case BETWEEN:
		case AND:
		case OR:
		case OP_LT:
		case OP_GT:
		case OP_LTE:
		case OP_GTE:
		case OP_EQ:
		case OP_NE:
		case OP_LIKE:
		case IS:
		case NOT:
		{
			break;
		}
		case CUR_YEAR:
		{
			match(CUR_YEAR);
			match(LPAREN);
			day=number();
			match(COMMA);
			month=number();
			match(COMMA);
			quarter=number();
			match(COMMA);
			year=number();
			match(RPAREN);
			t=new SQLInt(current_year(((SQLInt)day).number,
			             ((SQLInt)month).number,
			             ((SQLInt)quarter).number,
			             ((SQLInt)year).number));
			break;
		}
		case CUR_MONTH:
		{
			match(CUR_MONTH);
			match(LPAREN);
			day=number();
			match(COMMA);
			month=number();
			match(RPAREN);
			t=new SQLInt(current_month(((SQLInt)day).number,
			             ((SQLInt)month).number));
			break;
		}
		case CUR_DAY:
		{
			match(CUR_DAY);
			match(LPAREN);
			day=number();
			match(RPAREN);
			t=new SQLInt(current_day(((SQLInt)day).number));
			break;
		}
		case CUR_QTR:
		{
			match(CUR_QTR);
			match(LPAREN);
			quarter=number();
			match(RPAREN);
			t=new SQLString("Q"+current_quarter(((SQLInt)quarter).number));
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return t;
	}
	
	
	/**
	 * Indexed by token type, so position 4 holds select to match SELECT = 4; base-class error
	 * messages read names from here.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"select\"",
		"\"distinct\"",
		"\"from\"",
		"\"where\"",
		"\"order\"",
		"\"by\"",
		"\"limit\"",
		"INT_CONST",
		"LPAREN",
		"RPAREN",
		"COMMA",
		"\"desc\"",
		"\"asc\"",
		"\"max\"",
		"\"min\"",
		"\"avg\"",
		"\"count\"",
		"\"sum\"",
		"\"floor\"",
		"\"ceiling\"",
		"IDENTIFIER",
		"TIMES",
		"PLUS",
		"MINUS",
		"DIVIDE",
		"\"as\"",
		"STRING_CONST",
		"\"between\"",
		"\"and\"",
		"\"or\"",
		"\"currentyear\"",
		"\"currentmonth\"",
		"\"currentday\"",
		"\"currentquarter\"",
		"DOUBLE_CONST",
		"\"null\"",
		"OP_LT",
		"OP_GT",
		"OP_LTE",
		"OP_GTE",
		"OP_EQ",
		"OP_NE",
		"\"like\"",
		"\"is\"",
		"\"not\"",
		"WS_",
		"DIGIT",
		"a number",
		"ANY",
		"Escape"
	};
	
	/**
	 * Each BitSet holds token types as bit positions and serves as a lookahead set tested with
	 * member() in column_base, number and condition.
	 */
	private static final long[] _tokenSet_0_data_ = {1040212032L, 0L};
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long[] _tokenSet_1_data_ = {562140855428354L, 0L};
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long[] _tokenSet_2_data_ = {562949953322818L, 0L};
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long[] _tokenSet_3_data_ = {561865977523458L, 0L};
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	private static final long[] _tokenSet_4_data_ = {562936145778688L, 0L};
	public static final BitSet _tokenSet_4 = new BitSet(_tokenSet_4_data_);
	private static final long[] _tokenSet_5_data_ = {562949030688784L, 0L};
	public static final BitSet _tokenSet_5 = new BitSet(_tokenSet_5_data_);
	private static final long[] _tokenSet_6_data_ = {562933998295040L, 0L};
	public static final BitSet _tokenSet_6 = new BitSet(_tokenSet_6_data_);
	private static final long[] _tokenSet_7_data_ = {562946883206418L, 0L};
	public static final BitSet _tokenSet_7 = new BitSet(_tokenSet_7_data_);
	private static final long[] _tokenSet_8_data_ = {562949047353138L, 0L};
	public static final BitSet _tokenSet_8 = new BitSet(_tokenSet_8_data_);
	private static final long[] _tokenSet_9_data_ = {1085703985152L, 0L};
	public static final BitSet _tokenSet_9 = new BitSet(_tokenSet_9_data_);
	private static final long[] _tokenSet_10_data_ = {1089998952464L, 0L};
	public static final BitSet _tokenSet_10 = new BitSet(_tokenSet_10_data_);
	private static final long[] _tokenSet_11_data_ = {1098605542706L, 0L};
	public static final BitSet _tokenSet_11 = new BitSet(_tokenSet_11_data_);
	
	}
