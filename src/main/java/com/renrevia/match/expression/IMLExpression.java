/*
 * Parses IML text into trees of IMLExpression subclasses through IMLLexer and IMLParser, then
 * flattens the result with clean(), and checks whether index or question IML is acceptable.
 * Subclasses supply the node type, size bounds and map; whole-tree work is written as a Procedure
 * and passed to map, which returns the resulting expression, or to forEach, which here visits only
 * this node. The hash code, the required and at-least-once sets and the internal-assignment flag
 * are computed lazily and cached on the node. Question checks also ask the current Execution's
 * normalizer about the original text. A JUnit test and a command-line parser sit at the end.
 */
package com.renrevia.match.expression;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.Matcher;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.parser.IMLLexer;
import com.renrevia.match.parser.IMLParser;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILFactory;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.util.HashUtil;
import com.renrevia.util.Rehashable;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import junit.framework.TestCase;

public abstract class IMLExpression implements Rehashable,Serializable,Cloneable
{
    /**
     * Cached hash; both fields are transient, so after deserialization hashed is false and the
     * value is recomputed on first use.
     */
    transient int hashCode=-1;
    transient boolean hashed=false;
    /**
     * Only stored and returned here.
     */
    boolean doCache=true;
    /**
     * Mixed into the hash, so equal trees with different collection IDs hash differently; -1 means
     * unset.
     */
    int collectionID=-1;
    /**
     * Computes the hash once; a later setCollectionID leaves the cached value in place until
     * rehash is called again.
     */
    public int hashCode()
    {
	if(!hashed)
	{
	    rehash();
	    hashed = true;
	}

	return hashCode;
    }
    /**
     * Seeds from HashUtil.hashSeed(this), folds in collectionID, stores and returns the value
     * without touching the hashed flag.
     */
    public int rehash()
    {
	hashCode=HashUtil.hashSeed(this);
	hashCode = HashUtil.hash(hashCode,collectionID);
	return hashCode;
    }
    
    public int getCollectionID()
    {
	return collectionID;
    }
    public void setCollectionID(int id)
    {
	collectionID=id;
    }
    public int getNodeCount()
    {
        return 1;
    }
    public void setDoCache(boolean bool)
    {
	doCache = bool;
    }
    public boolean getDoCache()
    {
	return doCache;
    }
    public abstract int getMinSize(int numSpaces);
    public abstract int getMaxSize(int numSpaces);

    /**
     * Set only by fromString(String, Language), which stores the caller's untrimmed input; other
     * parse paths leave it null, so findNormalizedIML then sees null.
     */
    String stringRep = null;
	String variable = null;
	/**
	 * Lazy caches filled on first getRequired or getAtLeastOnes call and never cleared here, so
	 * later tree edits are not reflected.
	 */
	Set required = null;
	Set atLeastOnes = null;

	protected boolean containsAssignment = false;

	protected int minSize = -1;
	protected int maxSize = -1;
	boolean staticSize = true;

	/**
	 * Three-state cache: null means not yet computed.
	 */
	private Boolean hasInternalAssignments = null;

	public String getStringRepresentation()
	{
		return stringRep;
	}

	/**
	 * Clones by mapping with the shared identity procedure; a MatchException yields null rather
	 * than propagating.
	 */
	public Object clone()
	{
	  try{
	    return map( identityProcedure );
	  }catch(MatchException e){
	    return null;
	  }
	}

	/**
	 * Counts every visited node that carries a variable, the root included, and marks the tree
	 * unusable for index checks if any IMLWildCard is seen.
	 */
	private class HasInternalAssignmentsProcedure implements Procedure
	{
		int count = 0;
		boolean validForIndex = true;
		public IMLExpression execute( IMLExpression expr ) throws MatchException
		{
			if( expr.getVariable() != null ) {
			  count++;
			}

			if ( expr instanceof IMLWildCard ) {
			  validForIndex = false;
			}

			return null;
		}
	}

	/**
	 * Collects the names of node types the chosen mode forbids; in index mode the switch has only
	 * a default, so nothing is ever recorded.
	 */
	private static class ValidIMLProcedure implements Procedure{
    boolean index=false;

		public ValidIMLProcedure(boolean indexMode)
    {
			index = indexMode;
    }

    /**
     * A set, so a type occurring several times is reported once, in no fixed order.
     */
    HashSet probs = new HashSet();

    public boolean ok()
    {
        return probs.size()==0;
    }

    /**
     * Appends each problem followed by ", " and then deletes the last two characters; e.g. {TITLE}
     * gives "Question IML cannot contain: TITLE". Callers use it only when ok() is false; with an
     * empty set the deletion would strip the prefix's ": " instead.
     */
    public String getList()
    {
        StringBuffer sb = new StringBuffer();
				if (index) {
					sb.append("Index IML cannot contain: ");
				}
				else {
					sb.append("Question IML cannot contain: ");
				}
        Iterator i = probs.iterator();
        while( i.hasNext())
        {
            sb.append((String)i.next());
            sb.append(", ");
        }
        sb.delete(sb.length()-2,sb.length());
        return sb.toString();
    }

    /**
     * Returns e unchanged, so it only records problems and is meant for forEach.
     */
    public IMLExpression execute(IMLExpression e) throws MatchException
    {
      if (index) {
          switch(e.getType())
          {
              default:
              break;
          }
       }
       else {
        switch(e.getType())
        {
          case IMLExpressionType.ATTRIBUTE:
            probs.add("ATTRIBUTE");
            break;

          case IMLExpressionType.TITLES:
            probs.add("TITLES");
            break;

          case IMLExpressionType.TITLE:
            probs.add("TITLE");
            break;

          case IMLExpressionType.SUBTITLE:
            probs.add("SUBTITLE");
            break;

          case IMLExpressionType.REFERENCE:
            probs.add("REFERENCE");
            break;

          case IMLExpressionType.SENTENCE:
            // The SENTENCE type is reported under the IML keyword SENT.
            probs.add("SENT");
            break;

          case IMLExpressionType.SECTION:
            probs.add("SECTION");
            break;

                        default:
                        break;
                }
      }
        return e;
       }
	}

	public static boolean isValidIndexExpression(String exprStr,StringBuffer error)
	{
		 return isValidExpression(true,exprStr,error);
	}

	/**
	 * The && short-circuits, so normalization is checked only for structurally valid text; both
	 * checks parse the string separately.
	 */
	public static boolean isValidQuestionExpression(String exprStr,StringBuffer error)
	{
		 return (isValidExpression(false,exprStr,error) &&
				     hasNormalizedIML(false,exprStr,error));
	}

  /**
   * Parses the text, then checks only the root's variable: one starting with "#" must equal its
   * uppercase form, so "#Num" fails and "#NUM" passes. Parse failures and variable errors are
   * appended to error and return false.
   */
  public static boolean isValidExpression(boolean index,String exprStr,StringBuffer error )
  {
		// check for valid variable names
    IMLExpression expr = null;
		try{
			expr = fromString(exprStr);
			if (expr.variable != null) {
				if (expr.variable.startsWith("#")) {
					if (!expr.variable.equals(expr.variable.toUpperCase()))
					{
						error.append("Variable should be all uppercase");
						return false;
					}
				}
			}

			}
		catch(IMLParseException ipE)
		{
			 error.append(ipE.getSimpleMessage());
			 return false;
		}

    // check constraints
    ValidIMLProcedure vip = new ValidIMLProcedure(index);
    try
    {
      // A MatchException from the walk is ignored; problems recorded before it are still reported
      // below.
      expr.forEach(vip);
    } catch(MatchException e) {
    }

    if(!vip.ok())
    {
        error.append(vip.getList());
				return false;
    }

    return true;
  }

	/**
	 * Relies on forEach reaching every node. The root's own variable does not count: "(foo=A
	 * bar)=B" counts 2, minus 1 leaves 1, so true; "foo=A" counts 1, minus 1 leaves 0, so false.
	 */
	public boolean hasInternalAssignments() throws MatchException
	{
	  if(hasInternalAssignments!=null)
		{
			return hasInternalAssignments.booleanValue();
		}
		HasInternalAssignmentsProcedure proc = new HasInternalAssignmentsProcedure();
		forEach(proc);
		if(!proc.validForIndex)
		{
			// A wildcard forces true, and this result is returned before the cache is set, so the
			// walk repeats on each call.
			return true;
		}
		int count = proc.count;
		if(getVariable()!=null) count--;
		boolean result;
		if(count>0) result = true; else result = false;
		hasInternalAssignments = result?Boolean.TRUE:Boolean.FALSE;
		return result;
	}


    /**
     * Callback applied to a node; in map the returned expression stands for the visited node,
     * which clean and normalize rely on, while forEach discards it.
     */
    public interface Procedure
    {
        public IMLExpression execute(IMLExpression e) throws MatchException;
    }

    public abstract IMLExpression map(Procedure p) throws MatchException;

    /**
     * The base version executes the procedure on this node only.
     */
    public void forEach(Procedure p) throws MatchException
    {
        p.execute(this);
    }

	public abstract int getType();

	public String getVariable()
	{
		return variable;
	}

	public boolean containsAssignment()
	{
		return containsAssignment;
	}

	/**
	 * Unlike the getVariable() != null checks elsewhere, an empty name counts as no variable here.
	 */
	public boolean hasVariable()
	{
	  return variable!=null && !variable.equals("");
	}

	/**
	 * Marks containsAssignment even when v is null.
	 */
	public void setVar( String v )
	{
		variable = v;
		containsAssignment = true;
	}

	public void setContainsAssignment( boolean b )
	{
		containsAssignment = b;
	}

	/**
	 * Final, so the set of leaf types is fixed for all subclasses.
	 */
	public final boolean isAtomic()
	{
		switch( getType() ) {
			case IMLExpressionType.WORDFORM:
			case IMLExpressionType.STEM:
			case IMLExpressionType.SYNSET:
			case IMLExpressionType.OPENCLASS:
			case IMLExpressionType.LABEL:
			case IMLExpressionType.BEGIN:
			case IMLExpressionType.END:
			    return true;
			default:
			    return false;
		}
	}

	/* recursive function to get all required IMLExpressions
	 */
	public Set getRequired()
	{
		if( required == null ) {
			required = new THashSet();
			getRequired( required );
		}

		return required;
	}

	/**
	 * The base version adds nothing to the set.
	 */
	void getRequired(
		Set set
	) {

	}

  static private transient Procedure identityProcedure = new Procedure(){
  public IMLExpression execute(IMLExpression expr) throws MatchException{
  return expr;
  }
  };




  /**
   * Tells the recursive fill whether the root itself is an IMLOr.
   */
  public Set getAtLeastOnes()
	{
		if( atLeastOnes == null ) {
			atLeastOnes = new THashSet();
			getAtLeastOnes( atLeastOnes, this instanceof IMLOr );
		}
		return atLeastOnes;
	}

	/*recursive function to get all at least once's.
   *
   */
	void getAtLeastOnes(
		Set set,
		boolean inOr
	) {

	}

    public static IMLExpression fromString(String s) throws IMLParseException
    {
	    return fromString(s, null);
    }

    /**
     * Records the caller's original text as the string representation of the parsed root.
     */
    public static IMLExpression fromString(String s, Language lang) throws IMLParseException
    {
			IMLExpression expr = fromString(s,null,true, lang);
			if(expr!=null)
			{
				expr.stringRep = s;
			}

      return expr;
		}
		/**
		 * Unlike the one- and two-argument overloads, this path does not set stringRep.
		 */
		public static IMLExpression fromString(String s,List args,boolean expandTokens) throws IMLParseException
		{
			return fromString(s, args, expandTokens, null);
		}

    public static IMLExpression fromString(String s,List args, boolean expandTokens, Language lang) throws IMLParseException
    {
			try {

				// Tokens are only expanded for languages that the "iml.expand-tokens"
				// setting allows; a language without a setting expands them.
				Execution e = Execution.context();
				// The setting is looked up for the Execution context's language, not for the lang
				// parameter passed in.
				Language l = e.language();

				Map langExpandMap = (Map)e.config().get(EXPAND_TOKENS_KEY);
				Boolean langExpand = (Boolean)langExpandMap.get(l.getName());
				// The full language name is tried first, then its base; e.g. only the base mapped
				// to FALSE turns expansion off, while no entry leaves the caller's expandTokens as
				// it is.
				if (langExpand == null)
					langExpand = (Boolean)langExpandMap.get(l.getBase());
				expandTokens = expandTokens && (langExpand == null || (langExpand != null && langExpand.equals(Boolean.TRUE)));
			}
			catch (ConfigException ex)
			{
				// Configuration failures surface to callers as parse errors.
				throw new IMLParseException(ex);
			}


	Reader reader = null;


	if (s != null)
		s = s.trim();
	if (s == null || s.equals("") || (s.startsWith("/*") && s.endsWith("*/")) )
	{
		throw new IMLEmptyInputParseException();
	}

	reader = new StringReader(s);



	IMLLexer lexer = new IMLLexer(reader);
	IMLParser parser = new IMLParser(lexer);

	// Any exception from the parser or from clean is wrapped with the message key, the cause's
	// message, the trimmed IML and the arguments.
	try{
	    IMLExpression expr = parser.start(args, expandTokens, lang);
	    return expr.clean();
	}catch(Exception E){
		  throw new IMLParseException("IML_PARSE_ERROR",
					      new Object[]{
							   "Message:\n"+E.getMessage(),
						     "IML: "+s,
							   "Arguments: "+args
					      },
					      E
					      );
	}
    }

    public static final Key EXPAND_TOKENS_KEY = new Key("iml.expand-tokens");

    // Flattens nested associative expressions of the same type (without a variable)
    // into their parent, and replaces a single-element expression of type 8, 14 or 17
    // by its element, moving the parent's variable onto it where possible.
    public IMLExpression clean() throws MatchException
    {
        // Each node is handled on its own; only direct children of the same type and without a
        // variable are merged into the parent.
        return map(new Procedure(){
            public IMLExpression execute(IMLExpression expr) throws MatchException
            {

        if(expr instanceof IMLCompoundExpression)
        {
            IMLCompoundExpression comp = ((IMLCompoundExpression)expr);
            if(comp.isAssociative())
            {
                ArrayList subs = new ArrayList();
                IMLExpression sub;
                for(int i=0; i<comp.size(); i++)
                {
                    sub = comp.getSubExpression(i);
                    // Same type implies a compound, so the cast below relies on every node of an
                    // associative type being an IMLCompoundExpression.
                    if (comp.getType() == sub.getType() && sub.getVariable() == null)
                        subs.addAll(
                            ((IMLCompoundExpression)sub).getSubExpressions());
                    else
                        subs.add(sub);
                }

                switch(comp.getType())
                {
                    case IMLExpressionType.BEFORE:
                    case IMLExpressionType.IS:
                    case IMLExpressionType.OR:

                    if(subs.size()==1 )
                    {
                    sub = ((IMLExpression)subs.get(0));
                    // The lone child has no variable: it takes the parent's variable, if any, via
                    // setVar, and replaces the parent, e.g. a one-element OR with variable A
                    // becomes foo=A.
                    if( sub.variable==null )
                    {
                        if(comp.variable!=null)
                        {
                          sub.setVar(comp.variable);
                        }
                        return sub;
                    }
                    else if(comp.variable==null)
                    {
                        return sub;
                    }
                    }
                }
                // Writes the flattened list back onto the same node.
                comp.setSubExpressions(subs);
                return expr;
            }
            else
                return expr;
        }
        else
            return expr;

            }
        });
    }

    /**
     * Leaf words, stems, synsets and labels survive only if they are in exprs (by hashCode and
     * equals); other nodes stay, except compounds left with no children, which become null. The
     * result is cleaned; null means the whole tree was removed.
     */
    public IMLExpression normalize(final Set exprs) throws MatchException
    {

       IMLExpression expr = map(
            new Procedure()
            {
                public IMLExpression execute(IMLExpression expr) throws MatchException
                {
			switch(expr.getType()) {
				case IMLExpressionType.WORDFORM:
				case IMLExpressionType.STEM:
				case IMLExpressionType.SYNSET:
				case IMLExpressionType.LABEL:
				    if(!exprs.contains(expr))
					return null;
				    return expr;
			}

			if(!(expr instanceof IMLCompoundExpression)) return expr;
			if(((IMLCompoundExpression)expr).size()==0) return null;
			return expr;
		}
	    });

	if(expr!=null)
	    return expr.clean();
        else
            return null;
    }

		/**
		 * Replaces each IMLSynSet node with the alternatives built from its concept.
		 */
		public IMLExpression expandConceptsToIML()
		throws MatchException
		{
			return map(
				new Procedure() {
					public IMLExpression execute(IMLExpression expr) throws MatchException {
						if (expr instanceof IMLSynSet)
						{
							return   expandConceptToIML(((IMLSynSet)expr).getConcept());
						}
						return expr;
					}
				}
			);
		}


		/**
		 * Builds an IMLOr of every synonym lemma as a stem phrase, plus the concept's own IML
		 * attribute, itself expanded recursively. A null concept gives an empty IMLOr; ontology
		 * errors become MatchException.
		 */
		IMLExpression expandConceptToIML(Concept concept) throws MatchException
		{
			try {
			ArrayList subExprs = new ArrayList();
			if (concept != null) {
				Collection senses = concept.getSynonyms();
				Iterator i = senses.iterator();
				while (i.hasNext())			{
					subExprs.add(translateRigidPhrase((Lemma)i.next()));
				}

				IMLExpression imlexpr = (IMLExpression)concept.getAttribute(OntologyAttribute.IML);
				if (imlexpr != null)
					{
						imlexpr = imlexpr.expandConceptsToIML();
						subExprs.add(imlexpr);
					}
			}
			return new IMLOr(subExprs);
			}catch(OntologyException e) {
				throw new MatchException(e);
			}
		}

    /**
     * Turns each exclusion-list key into a word form and wraps their OR in an IMLEnumeration with
     * bounds 0 and 3.
     */
    private IMLExpression getSkipListExpression(ExclusionList exclList) throws MatchException
    {
	ArrayList subs = new ArrayList();
	Iterator i = exclList.keys().iterator();
	while(i.hasNext())
	{
	    String skip = (String)i.next();
	    subs.add(new IMLWordForm(skip));
	}
	return new IMLEnumeration(0, 3, new IMLOr(subs));
    }

    /**
     * Splits the lemma name on whitespace into stems; one token returns the stem itself, several
     * form an IMLBefore sequence, e.g. "ice cream" gives stems ice then cream. An empty name
     * yields an empty IMLBefore.
     */
    private IMLExpression translateRigidPhrase(Lemma lemma)
	throws MatchException
	{
		try {
		String stem = lemma.getName();
		StringTokenizer st = new StringTokenizer(stem);
		List tokens = new ArrayList();
		while(st.hasMoreTokens())
		{
			tokens.add(new IMLStem(st.nextToken()));
		}
		if (tokens.size() == 1)
		{
			return (IMLExpression)tokens.get(0);
		}
		else
		{
			return new IMLBefore(tokens);
		}
		}catch(OntologyException e) {
			throw new MatchException(e);
		}
	}

	/**
	 * Evaluates each IMLVil node against the sentence and variable bindings and replaces it with
	 * the IML parsed from the first string value; other nodes pass through unchanged.
	 */
	private class ExpandVILProcedure implements Procedure
	{
		Map	variables;
		Sentence sentence;
		ExpandVILProcedure( Sentence s, Map m )
		{
			sentence = s;
			variables = m;
		}

		public IMLExpression execute(IMLExpression expr) throws MatchException
		{
			try {
				if ( !(expr instanceof IMLVil) )
				{
					return expr;
				}

				IMLVil vil = (IMLVil)expr;
				// sentence and variables may both be null, as expandVIL() passes.
				VILData data = vil.getVILExpression().evaluate(vil.getVILData(sentence, variables));

				// if the VIL doesn't return anything then just return an invalid IML (ie, a stopword).
				if (data == null)
				{
					return IMLExpression.fromString("()");
				}

				String iml = data.getFirstStringValue();

				// if the VIL doesn't return anything then just return an invalid IML (ie, a stopword).
				if (iml == null || iml.trim().equals(""))
				{
					return new IMLBefore(new ArrayList());
				}

				// The result is parsed like top-level input, so tokens are expanded according to
				// the language setting.
				IMLExpression expanded = IMLExpression.fromString(iml);

				// an assignment on the expanded content takes priority over the one on the VIL
				if (expanded.variable == null && vil.variable != null)
				{
					expanded.setVar(vil.variable);
				}

				return expanded;
			}
			catch(VILException ve)
			{
				// VIL and parse failures both surface as MatchException.
				throw new MatchException(ve);
			}
			catch(IMLParseException pe)
			{
				throw new MatchException(pe);
			}
		}
	}

	/**
	 * Each call builds a new procedure bound to this sentence and binding map.
	 */
	public IMLExpression expandVIL(Sentence sentence, Map variables) throws MatchException
	{
	  return map( new ExpandVILProcedure(sentence,variables) );
	}

	/**
	 * With no sentence or bindings, only VIL whose inputs are literals can evaluate, as in
	 * testVILExpansion's first case.
	 */
	public IMLExpression expandVIL() throws MatchException
	{
	  return expandVIL(null, null);
	}

    /**
     * Assignment suffix for string forms, e.g. variable A gives "=A"; no variable gives "".
     */
    protected String getSuffix()
    {
        return variable!=null? "=" + variable : "";
    }

    public  String nodeString()
    {
	return toString();
    }

    /**
     * Registers VIL expression types with VILFactory in the constructor, so every test instance
     * re-registers them before running.
     */
    public static class Test extends TestCase
    {
	public Test(String name) throws Exception
	{
	super(name);
	VILFactory.registerType("morph", "com.renrevia.match.vil.expressions.MorphExpression");
	VILFactory.registerType("cls", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("syn", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("ant", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("der", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("isa", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("partof", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("trop", "com.renrevia.match.vil.expressions.OntologyExpression");
	VILFactory.registerType("string", "com.renrevia.match.vil.expressions.StringExpression");
	}

	/**
	 * A MACROTEST1 call with one argument must fail, a third argument must be ignored (TEST2), and
	 * MACROTEST2 must wrap its argument in a STRING VIL.
	 */
	public void testIMLMacros() throws Exception
	{
	  try
		{
	    IMLExpression.fromString("MACROTEST1(foo)");
	    fail("Failed to generate an exception with too few arguments for macro");
	  }
		catch(IMLParseException E){}
	  assertEquals("TEST1",
			IMLExpression.fromString("MACROTEST1(foo, \"bar\")"),
			IMLExpression.fromString("foo OR \"bar\"")
			);

		assertEquals("TEST2",
			IMLExpression.fromString("MACROTEST1(foo, \"bar\", baz)"),
			IMLExpression.fromString("foo OR \"bar\"")
			);

		assertEquals("TEST3",
			IMLExpression.fromString("MACROTEST2(\"foo bar\")"),
			IMLExpression.fromString("{\"foo bar\"->STRING()}")
			);

		assertEquals("TEST4",
			IMLExpression.fromString("MACROTEST2(foo)"),
			IMLExpression.fromString("{foo->STRING()}")
			);

		assertEquals("TEST5",
					IMLExpression.fromString("MACROTEST2(<noun.person.acrobat>)"),
					IMLExpression.fromString("{<noun.person.acrobat>->STRING()}")
					);

		assertEquals("TEST6",
			IMLExpression.fromString("MACROTEST3(foo, bar, baz)"),
			IMLExpression.fromString("SENT(foo, bar, baz) OR PHRASE(foo, bar, baz)")
			);

	}

	public void testIMLParser() throws Exception
	{
	  // Each row pairs IML text with whether it should parse; every row here expects success.
	  Object[][] qm = new Object[][]{
      {"ATTRIBUTE(\"foo\", \"bar\", \"baz\")",
        Boolean.TRUE},
			{"((unrate OR nonrate OR (not OR no OR un) rate) <noun.possession:bond2>)=VAR", Boolean.TRUE},
			{"<noun.foo.foo-bar>",Boolean.TRUE},
			{"<noun.foo.foo-ba$%$ r>", Boolean.TRUE},
			{"()", Boolean.TRUE},
			{"a OVERLAP b", Boolean.TRUE},
			{"SECTION(foo, bar)", Boolean.TRUE},
			{"NEAR_3(foo, bar)", Boolean.TRUE},
			{"NEAR_33(foo, bar)", Boolean.TRUE},
			{"(#NUMBER ('.' #NUMBER)(0-1) <noun.quantity.pound9>)=OC", Boolean.TRUE},
			{"<quantity.pound9>", Boolean.TRUE},
			{"<noun.pound9>", Boolean.TRUE},
			{"<pound9>", Boolean.TRUE},
			{"<noun.quantity.pound9>", Boolean.TRUE},
			{"* \"\\\"\" WORD(1-) \"\\\"\" *",Boolean.TRUE},
			{"SUBTITLE(foo, bar)", Boolean.TRUE},
			{"DOC(foo, bar)", Boolean.TRUE},
			{"DOC(foo AND bar)", Boolean.TRUE},
			{"DOC(foo WITHOUT bar IS baz)", Boolean.TRUE},
			{"dog IS cat", Boolean.TRUE},
			{"dog OR cat IS cow IS donkey", Boolean.TRUE},
			{"dog \"cat1-2-3!!\"", Boolean.TRUE},
			{"(dog(1-4) IS cat(3-))(-4)", Boolean.TRUE},
			{"dog cat IS bird OR pig hog ISNT cow OR horse IS hen", Boolean.TRUE},
			{"dog * cat +", Boolean.TRUE},
			{"dog=A IS (cat=B ISNT cow)=C", Boolean.TRUE},
			{"WORD ISNT <animal>", Boolean.TRUE},
			{"cat ISNT (dog ISNT pig)", Boolean.TRUE} };
			for(int i = 0; i < qm.length; i++)
			{
		    String test = (String)qm[i][0];
			  Boolean parsed = Boolean.FALSE;
				String message = null;
				try
				{
					IMLExpression.fromString(test);
					parsed = Boolean.TRUE;
				}
				catch(Exception E)
				{
					message = E.getMessage();
				}
				// A mismatch fails, with the parser's message when parsing should have succeeded.
				if(!parsed.equals(qm[i][1]))
				{
					if(qm[i][1] == Boolean.TRUE)
					{
						fail("Failed to parse "+test + ": " + message);
					}
					else
						fail("Incorrectly parsed "+test);
				}
			}
	}

	public void testVILExpansion() throws Exception
	{
	  // The STRING VIL joins the words of "bar baz" with " OR " inside parentheses, which should
	  // equal this expression.
	  final IMLExpression correctExpr = IMLExpression.fromString("foo (bar OR baz)");
		IMLExpression expr = IMLExpression.fromString("foo {\"bar baz\"->STRING(BEGIN=\"(\", END=\")\", SEP=\" OR \")}");

			expr = expr.expandVIL();

			if(!correctExpr.equals(expr))
			{
				fail();
			}

			// sentence expansion
			final IMLExpression var = IMLExpression.fromString("foo {A->STRING(BEGIN=\"(\", END=\")\", SEP=\" OR \")}");
			final Sentence s = Execution.context().languageanalysis().newSentence("this is bar baz foo bar baz sentence");
			Matcher matcher = new SentenceMatcher(s);
			// Binds A to each "bar baz" match in the sentence; each binding map is then used to
			// expand the VIL.
			VariableInstantiation vi = matcher.match(IMLExpression.fromString("(bar baz)=A"), Matcher.MOST_RESULTS);
			vi.forEach(new VariableInstantiation.Procedure(){
				public void execute(Map map)
				{
					try
						{
							IMLExpression iml = var.expandVIL(s, map);

							if(!correctExpr.equals(iml))
								{
									fail("VIL expanded to '" + iml + "' which is not right. It should be " + correctExpr.toString());
								}
						}
					catch(Exception e)
						{
							e.printStackTrace();
							fail("Failed to expand vil: " + e.getMessage());
						}
				}
			});

			 // just a variable
			final IMLExpression justvarcorrect = IMLExpression.fromString("foo (bar baz)");
			// A bare variable in braces should expand to the bound words themselves.
			final IMLExpression justvar = IMLExpression.fromString("foo {A}");
			vi.forEach(
				new VariableInstantiation.Procedure()
				{
			  public void execute(Map map)
			  {
			    try
						{
			      IMLExpression iml = justvar.expandVIL(s, map);
			      if(!justvarcorrect.equals(iml))
						{
			        fail("VIL expanded to '" + iml + "' which is not right. It should be " + justvarcorrect.toString());
			      }
						}
			    catch(Exception e)
						{
			      e.printStackTrace();
			      fail("Failed to expand vil: " + e.getMessage());
						}
			  }
				});
	}

	/**
	 * Checks that only assignments below the root count; a lone root assignment such as "foo=A"
	 * does not.
	 */
	public void testIMLInternalAssignments() throws Exception
	{
	  String[] has = new String[]{
	    "(foo=A bar)=B",
	    "foo=A bar",
	    "(foo (bar=A OR baz=B))"
	  };

	  String[] doesnothave = new String[]{
	    "foo bar",
	    "(foo (bar OR baz))=A",
	    "foo=A"
	  };

	  for(int i = 0; i < has.length; i++)
		{
	    if(!IMLExpression.fromString(has[i]).hasInternalAssignments())
				fail("Incorrectly returned that '" + has[i] + "' does not have internal assignments");
	  }
	  for(int i = 0; i < doesnothave.length; i++)
		{
	    if(IMLExpression.fromString(doesnothave[i]).hasInternalAssignments())
	      fail("Incorrectly returned that '" + doesnothave[i] + "' has internal assignments");
	  }

	}	
	
  }

	/**
	 * Re-parses the text and repeats the root variable check, then treats any non-empty report
	 * from findNormalizedIML as an error.
	 */
	private static boolean hasNormalizedIML(
		boolean index,
	  String  exprStr,
		StringBuffer error
	)
	{
		IMLExpression expr = null;
		try{
					expr = fromString(exprStr);
					if (expr.variable != null) {
						if (expr.variable.startsWith("#")) {
							if (!expr.variable.equals(expr.variable.toUpperCase()))
							{
								error.append("Variable should be all uppercase");
								return false;
							}
						}					
					}
				}
			catch(IMLParseException ipE)
			{
				 error.append(ipE.getSimpleMessage());
				 return false;
			}

			Language language = Execution.context().language();
      String errorString = findNormalizedIML(expr, language);
      if(errorString!=null && !errorString.equals(""))
      {
      	error.append("IML should use normalized words for \n" +
					errorString);
				return false;
      }
			return true;
	}

	/**
	 * Works on the stored original text, not the tree. Returns null when the expression or
	 * normalizer is absent or any exception is printed and swallowed, which the caller treats as
	 * no problem.
	 */
	private static String findNormalizedIML(IMLExpression iml, Language language)
	{
		String buffer = null;

    if(iml!=null)
		{
			String imlString = iml.getStringRepresentation();
    	try
			{
				Normalizer n = Execution.context().languageanalysis().
	     					getNormalizer(language);
    	  if (n != null)
    	  {
					try
					{
    	    	buffer = n.checkNormalizeIMLExpr(imlString);
      		} catch(NormalizerException e) {e.printStackTrace();}

	    	}
    	}catch(SentenceConfigException e){e.printStackTrace();
    	}catch(LanguageAnalysisException e){e.printStackTrace();}
		}
    return buffer;
	}




    /**
     * With -h prints usage; otherwise tries every argument, prints each failure, and exits with 1
     * if any failed, else 0. Only the first argument is echoed before parsing. With no arguments
     * it runs testIMLParser directly.
     */
    public static void main(String[] args) throws Exception
    {
	if(args.length>0)
	{
	    if(args[0].equals("-h"))
	    {
		System.out.println("java com.renrevia.match.expression.IMLExpression [<iml expression1> ... <iml expressionN>]");
		System.exit(0);
	    }

	    System.out.println("Attempting to parse: " + args[0]);
	    boolean error = false;

	    for(int i=0; i<args.length; i++)
	    {
		try
		{
		    fromString(args[i]);
		}
		catch(Exception ex)
		{
			error = true;
			System.err.println("Unable to Parse [" + args[i] + "] due to error: " + ex);
			ex.printStackTrace();
		}
	    }

	    if(error)
	    {
		System.out.println("Found incorrect IML expressions.");
		System.exit(1);
	    }
	    else
	    {
		System.out.println("All expressions parsed successfully.");
		System.exit(0);
	    }
	}

	(new Test("foo")).testIMLParser();

    }
}
