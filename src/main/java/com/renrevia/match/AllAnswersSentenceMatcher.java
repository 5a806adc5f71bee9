/*
 * Matches IML pattern expressions against one analyzed sentence and returns every variable binding
 * found, or null when nothing matches. The constructor turns each token, its lower-cased form and
 * its stem into string-table ids once, so single-token tests compare ints. The public match wraps
 * the pattern as BEFORE(any, pattern, any), runs the recursive matcher over the whole token range,
 * then clears every per-call cache. All recursion goes through a caching match(expr, start, end,
 * verify) that checks size bounds, remembers failures and successes per expression and range, and
 * dispatches by expression type. Ranges are inclusive token indices, and start > end is an empty
 * range; verify mode only answers whether a range matches, while non-verify mode also gathers
 * bindings.
 */
package com.renrevia.match;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyStrings;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLCharMatch;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLDoc;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.match.expression.IMLIs;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLNear;
import com.renrevia.match.expression.IMLNoOverlap;
import com.renrevia.match.expression.IMLNot;
import com.renrevia.match.expression.IMLOpenClass;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLOverlap;
import com.renrevia.match.expression.IMLStem;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.match.expression.IMLWildCard;
import com.renrevia.match.expression.IMLWithout;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableHelper;
import com.renrevia.util.GroupMap;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

public class AllAnswersSentenceMatcher implements Matcher   {

  Sentence sentence;
  /**
   * Token count of the sentence, fixed by the constructor; ranges run from 0 to size-1, and BEGIN
   * and END use the empty ranges at 0 and at size.
   */
  int size = -1;
  /**
   * Scratch state for one top-level match: Partition objects for BEFORE, resume indices for OR and
   * enumerations, and precomputed match sets for WITHOUT, OVERLAP and NO_OVERLAP. It is cleared
   * after each top-level match so nothing leaks into the next pattern.
   */
  Map state = new THashMap(50);
  /**
   * Per-token arrays indexed by token position; the id arrays hold string-table ids from the
   * word-form or stem table, so they compare directly with the value ids of word-form and stem
   * expressions.
   */
  String[] tokens;
  int[] tokenIds;
  int[] lowerCaseTokenIds;
  String[] stems;
  int[] stemIds;
  /**
   * Reusable lookup key, re-initialised by several methods before each map lookup; it is valid
   * only until the next recursive call, so anything stored in a map gets a fresh Result instead.
   */
  Result tempResult = new Result();
  /**
   * Successful matches keyed by expression and range; failedResults holds the keys that did not
   * match, so neither is recomputed within one top-level match.
   */
  Map results = new THashMap();
  Set failedResults = new THashSet();
  Language language = null;
  
  public void addOpenClass( Concept c, Range m) throws MatchException{

  }
  public void addSynSet(Concept c, Range m) throws MatchException{

  }
  public boolean matchAllowed(){return true;}
  public void addLabels( VariableInstantiation vi) throws MatchException{}

  /**
   * recurseCnt is reset here so that getRecurseCnt reports the work done by this call alone.
   */
  public VariableInstantiation match ( IMLExpression expr, int numberOfResults) throws MatchException{
    this.recurseCnt = 0;
    VariableInstantiation vi = match(expr, true);

    // ONE_RESULT keeps a single alternative; any other count returns every alternative found.
    if (vi != null && numberOfResults==ONE_RESULT)
      vi.trimToOne();
    
    return vi;

  }
  
  /**
   * Accepts any run of tokens, including an empty one; the same instance pads both sides whenever
   * a pattern is wrapped for a whole-sentence search.
   */
  private IMLWildCard maxWildCard = new IMLWildCard(0,Integer.MAX_VALUE);
  
  /**
   * Fills the per-token arrays once, so every later comparison against a token or stem reads an
   * array entry instead of the sentence.
   */
  public AllAnswersSentenceMatcher (Sentence s)   throws MatchException{
    if ( s == null)
      throw new MatchException("Cannot match null sentence");
    sentence = s;
    language = s.language();
    size = s.size();

    tokens = new String[size];
    tokenIds = new int[size];
    lowerCaseTokenIds = new int[size];
    stems = new String[size];
    stemIds = new int[size];

    // Annotation type id for stems, used below to read each token's stem annotations.
    int stemType = sentence.type("STEM");
    try{
      // 1: word form table, 2: stem table
      StringTable.TableType wfType = StringTableHelper.typeIML(IMLExpressionType.WORDFORM);
      StringTable.TableType stType = StringTableHelper.typeIML(IMLExpressionType.STEM);
      // For the sentence "Foo bar", token 0 gets one id for "Foo" and another for "foo", which is
      // what case-insensitive word forms compare against.
      for (int i = 0; i< tokens.length; i++){
        tokens[i] = sentence.token(i);
        tokenIds[i] = OntologyStrings.runtimePut(tokens[i],wfType);
        lowerCaseTokenIds[i] = OntologyStrings.runtimePut(tokens[i].toLowerCase(),wfType);
        // Tokens with no stem annotation keep a null stem and stem id 0; when several stems are
        // present, the loop leaves the last one in the arrays.
        List l = sentence.get(stemType,i);
        if (l!=null){
          int size = l.size();
          for (int j = 0; j< size; j++){
            String str = (String)((Annotation)l.get(j)).value;
            stems[i] = str;
            stemIds[i] = OntologyStrings.runtimePut(str, stType);
          }
        }
      }
    }
    catch(SentenceException e){}
    catch(OntologyException ose){
      throw new MatchException(ose);
    }
  }

  /**
   * Counts calls to the caching match method, one per range tried for a sub-expression.
   */
  public int recurseCnt = 0;
  public int getRecurseCnt(){
    return recurseCnt;
  }

  private String _iml = null;



  /**
   * Sets up a session and runs the table test directly, without a JUnit runner.
   */
  public static void main( String[] args) throws Exception{
    SessionAccess.set(new Session("0"));
    new Test("foo").testMatcher();
  }

  public static class Test extends TestCase {

    public Test( String name){super(name);}

    private static int time = 0;

    /**
     * Checks that a label assigned by one match call stays visible to later calls on the same
     * matcher: "(foo bar)=#A" labels the first two tokens, so "#A baz" must match and "#B baz"
     * must not.
     */
    public void testMatcherLabelAdditions() throws Exception{
      Sentence s = Execution.context().languageanalysis().newSentence( "foo bar baz qux");

      IMLExpression expr1 = IMLExpression.fromString("(foo bar)=#A");
      IMLExpression expr2 = IMLExpression.fromString("#A baz");
      IMLExpression expr3 = IMLExpression.fromString("#B baz");

      Matcher matcher = new SentenceMatcher( s );
      matcher.match(expr1,Matcher.MOST_RESULTS);
      VariableInstantiation vi = matcher.match(expr2,Matcher.MOST_RESULTS);
      if ( vi == null)
        fail("Did not match: "+expr2);
      vi = matcher.match(expr3,Matcher.MOST_RESULTS);
      if (vi != null)
        fail("Incorrectly matched: " + expr3);

    }

    /**
     * Table-driven test: iml[i] is matched against a sentence built from docs[i], and the outcome
     * must equal results[i], so all three arrays must keep the same length and order.
     */
    public void testMatcher() throws Exception{

      //test docs list
      String[] iml = {
        "'foo bar'",
        "WORD OR foo",
        "foo (bar OR baz)=a",
        "foo (bar OR baz)=#a",
        "('4' '.' '5' lb)=OC",
        "NEAR_4(foo bar, baz)",
        "NEAR_4(foo bar, baz)",
        "NEAR_4(foo bar, baz)",
        "NEAR_4(foo bar, bar baz)",
        "(BEGIN OR foo) bar(2-5) (END OR foo)",
        "(BEGIN OR foo) bar(2-5) (END OR foo)",
        "(BEGIN OR foo) bar(2-5) (END OR foo)",
        "cat dog",
        "\"cat\" dog",
        "BEGIN foo bar",
        "BEGIN foo bar",
        "BEGIN foo bar END",
        "BEGIN foo bar END",
        "foo bar",
        "foo bar",
        "DOC(foo)",
        "DOC(foo)",
        "DOC(foo bar, baz)",
        "DOC(foo bar, baz)",
        "DOC(foo bar) IS DOC(baz)"
      };

      // For example, "(BEGIN OR foo) bar(2-5) (END OR foo)" is expected to fail on "baz bar bar
      // foo" because the leading token is neither at the start nor foo.
      String[] docs = {
        "foo bar",
        "bar",
        "foo bar",
        "foo baz",
        "4.5 lbs",
        "a b foo bar baz",
        "a baz b foo bar c",
        "a b foo bar c d baz",
        "a foo bar baz b",
        "foo bar bar bar foo",
        "bar bar foo",
        "baz bar bar foo",
        "the cats dogged the mice",
        "the cats dogged the mice",
        "foo bar",
        "foo bar baz",
        "foo bar",
        "foo bar baz",
        "foo bar",
        "baz foo bar",
        "foo",
        "bar",
        "a foo bar x y baz",
        "a foo b bar x y baz",
        "a foo bar x y baz"
      };

      // Expected outcomes, one per pattern and sentence pair; for "the cats dogged the mice", the
      // bare "cat dog" is expected to match but the quoted "\"cat\" dog" is not.
      boolean[] results = {
        true,
        true,
        true,
        true,
        true,
        true,
        true,
        false,
        true,
        true,
        true,
        false,
        true,
        false,
        true,
        true,
        true,
        false,
        true,
        true,
        true,
        false,
        true,
        false,
        true
      };

      LanguageAnalysis la = Execution.context().languageanalysis();
      // A new matcher is built for each pair so that no cached state carries over between cases.
      for (int i = 0; i< iml.length; i++){

        Matcher matcher = new SentenceMatcher(la.newSentence(docs[i]));
        IMLExpression expr = IMLExpression.fromString(iml[i]);
        VariableInstantiation vi = matcher.match(expr,Matcher.MOST_RESULTS);
        boolean matched = vi != null;

        if (matched != results[i])
          fail("failed to match '"+iml[i]+"' to '" + docs[i] + "'");
      }
    }

  }

  /**
   * Writes a set to standard error, bracketing nested sets recursively, as a debugging aid.
   */
  void printSet(Set s){
    System.err.print(" [ ");
    for (Iterator i = s.iterator(); i.hasNext();){
      Object o = i.next();
      if (o instanceof Set){
        printSet((Set)o);
      }
      else {
        System.err.print(o + ", ");
      }
    }
    System.err.print("] ");
  }

  /**
   * Top level entry point for starting a match.
   */
  private VariableInstantiation match( IMLExpression expr, boolean containsExpression) throws MatchException{

    // A null pattern is rejected here, before any cache or state is touched.
    if ( expr == null)
      throw new MatchException( "Cannot match null expressions");

    _iml = expr.toString();

    // wrap the expression so it may match anywhere in the sentence
    if (containsExpression){
      // After wrapping, a pattern such as "foo bar" on "a foo bar c" can match tokens 1-2, with
      // the wildcards covering token 0 and token 3.
      expr = convertToFullSentenceMatch( expr );
    }

    // Non-verify mode at the top level, so the bindings of every successful partition are
    // collected.
    VariableInstantiation vi = match( expr,0,size-1,false);
    // The caches are keyed by expression objects and ranges of this sentence only, so they are
    // emptied before returning to keep the next pattern from reusing stale entries.
    state.clear();

    results.clear();
    failedResults = new THashSet();

    return vi;
  }

  /**
   * Builds BEFORE(any, expr, any) so that expr can match any contiguous stretch of the sentence;
   * getMatches and the top-level match both depend on this wrapping.
   */
  private IMLExpression convertToFullSentenceMatch(IMLExpression expr){
    List subs = new ArrayList();

    // we are always matching the full sentence
    // so make a BEFORE: <anything> <expr> <anything>
    subs.add(maxWildCard);
    subs.add(expr);
    subs.add(maxWildCard);
    return new IMLBefore(subs);
  }

  // this is a top level caching function that actually stores the finished results
  private VariableInstantiation match( IMLExpression expr, int start, int end, boolean verify) throws MatchException{

    // Counts every attempt, including the ones cut short by the size check or a cache hit.
    recurseCnt++;

    int length = end - start + 1;
    // Cheap rejection: for example, a two-word sequence has minimum size 2, so any range of length
    // 1 or 3 fails without recursing.
    if (length < expr.getMinSize(size) || length > expr.getMaxSize(size))
      return null;

    // The key holds only expression, start and end, not the verify flag.
    tempResult.init(expr, start, end);

    if (failedResults.contains(tempResult))
      return null;

    VariableInstantiation vi = (VariableInstantiation)results.get(tempResult);

    if (vi == null){
      
      vi = matchLocal(expr,start,end, verify);
      // A variable binds only to a non-empty range. EMPTY is a shared instance, so a fresh
      // VariableInstantiation is made before a binding is added, to avoid changing every other
      // holder of EMPTY.
      if (vi!=null && expr.getVariable()!=null && start <= end){
        if (vi == VariableInstantiation.EMPTY)
          vi = new VariableInstantiation();
        vi.setInstantiation(expr.getVariable(), start, end);
      }      

      // Failures are always remembered. A success is cached unless it is a wildcard, or it came
      // from verify mode on an assignment-bearing enumeration or compound expression that is not
      // NOT, NEAR or DOC; a verify result may omit bindings, and because the key ignores verify it
      // would otherwise be returned to a later non-verify call that needs them.
      if (vi == null){
        failedResults.add( new Result(expr, start, end));
      }
      else {
        // don't cache it if it has variables below it.
        // caching it will prevent the variables from being instantiated 
        // WILDCARD's are inherently cheap - no caching needed.
        if (!(expr instanceof IMLWildCard) && 
            (!(expr.containsAssignment() && verify) || 
            (expr instanceof IMLNot) || 
            (expr instanceof IMLNear) || 
            (expr instanceof IMLDoc )|| 
            !(expr instanceof IMLEnumeration) && !(expr instanceof IMLCompoundExpression)))
          results.put(new Result(expr,start,end), vi);
        
      }
    }
    return vi;
  }

  /**
   * Dispatches on expression type to the matcher for that operator; EXPRESSION, THIS, VIL,
   * COMPOUND and any unknown type throw MatchException.
   */
  private VariableInstantiation matchLocal( IMLExpression expr, int start, int end, boolean verify) throws MatchException{

    switch( expr.getType() ){
      case  IMLExpressionType.EXPRESSION: {
        throw new MatchException( "Unsupported operator for expression: " + expr);
      }
      case  IMLExpressionType.WORDFORM :{
        return matchWordForm( (IMLWordForm) expr , start, end, verify);
      }
      case  IMLExpressionType.STEM :{
        return matchStem( (IMLStem) expr, start, end, verify);
      }
      case IMLExpressionType.SYNSET:{
        return matchSynSet((IMLSynSet)expr,start,end, verify);
      }
      case IMLExpressionType.OPENCLASS:{
        return matchOpenClass( (IMLOpenClass)expr,start,end, verify);
      }
      case IMLExpressionType.LABEL:{
        return matchLabel( (IMLLabel) expr, start, end,verify);
      }
      case IMLExpressionType.BEGIN:{
        return matchBegin( start,end, verify);
      }
      case IMLExpressionType.END:{
        return matchEnd( start,end, verify);
      }
      case IMLExpressionType.BEFORE:{
        return matchBefore( (IMLBefore) expr, start, end, verify);
      }
      case IMLExpressionType.THIS:{
        throw new MatchException( "Unsupported operator for expression: " + expr);
      }
      case IMLExpressionType.WILDCARD:{
        return matchWildCard( (IMLWildCard) expr,start,end,verify );
      }
      case IMLExpressionType.ENUMERATION:{
        return matchRange( (IMLEnumeration)expr, start,end,verify);
      }
      case IMLExpressionType.VIL:{
        throw new MatchException( "Unsupported operator for expression: " + expr);
      }
      case IMLExpressionType.COMPOUND:{
        throw new MatchException( "Unsupported operator for expression: " + expr);
      }
      case IMLExpressionType.CHARMATCH:{
        return matchCharMatch( (IMLCharMatch) expr, start,end,verify);
      }
      case IMLExpressionType.IS:{
        return matchIs( (IMLIs) expr, start,end,verify);
      }
      case IMLExpressionType.NEAR:{
        return matchNear( (IMLNear)expr,start,end, verify);        
      }
      case IMLExpressionType.NOT:{
        return matchNot( (IMLNot)expr,start,end, verify);
      }
      case IMLExpressionType.OR:{
        return matchOr( (IMLOr)expr,start, end, verify);
      }
      case IMLExpressionType.OVERLAP:{
        return matchOverlap( (IMLOverlap) expr,start,end,verify);
      }
      case IMLExpressionType.NO_OVERLAP:{
        return matchNoOverlap( (IMLNoOverlap) expr,start,end,verify);
      }
      case IMLExpressionType.WITHOUT:{
        return matchWithout( (IMLWithout)expr,start,end, verify);
      }
      case IMLExpressionType.DOC:{
        return matchDoc( (IMLDoc)expr,start,end, verify);
      }
      default:{
        throw new MatchException( "Unsupported operator for expression: " + expr);
      }
    }

  }

  /**
   * WITHOUT: a range matches if it is a maximal piece of a match of the first expression that
   * contains no token covered by any match of the second expression, both found over the whole
   * sentence.
   */
  private VariableInstantiation matchWithout(IMLWithout expr, int start, int end, boolean verify) throws MatchException{


    // The state is keyed by the expression alone, not by the range, because the whole-sentence
    // analysis is the same for every range.
    Object[] stateInfo = (Object[])state.get(expr);
    final String variable = "___TEMP VARIABLE___";
    
    IMLExpression first = expr.getSubExpression(0);
    IMLExpression second = expr.getSubExpression(1);

    // Sub-expressions without a variable of their own are tracked through the temporary name, so
    // their matched ranges can be read from the binding maps.
    String var1 = first.getVariable()==null ? variable : first.getVariable();
    final String var2 = second.getVariable()==null ? variable : second.getVariable();
    
    if (stateInfo == null) {
      //this is the first time we have seen this expression.
      //match the sub-expressions to each other, and compute the
      //valid matches for this expression, and store them in stateInfo
      //index 0: VariableInstantiation of valid matches for this expression
      //index 1: VariableInstantiation of valid matches for the not-allow expression
      //index 2: Set of valid ranges for this expression
      stateInfo = new Object[3];

      // vi1 holds every place the first expression matches in the sentence, each binding map
      // carrying its range under var1.
      final VariableInstantiation vi1 = getMatches(first, variable);
     
      if (vi1 != null){
        final VariableInstantiation vi2 = getMatches(second, variable);

        // One bit per token; every token covered by any match of the second expression is set.
        final BitSet toRemove = new BitSet(sentence.size());
        
        if (vi2 != null){
          vi2.forEach( new VariableInstantiation.Procedure(){
            public void execute(Map m) throws MatchException{
              Range r = (Range)m.get(var2);
              // BitSet.set excludes its upper bound, hence end+1 to include the last token.
              toRemove.set(r.start(), r.end()+1);
            }
          });
          stateInfo[1] = vi2;
        }

        final HashSet ranges = new HashSet();
        // split the first expression's matches around the tokens of the not-allow expression
        vi1.forEach( new VariableInstantiation.Procedure(){
          public void execute(Map m) throws MatchException{
            Range r = (Range)m.get(var1);
            if (r != null){
              // For example, a first-expression match over tokens 2-7 with tokens 4-5 removed
              // becomes the ranges 2-3 and 6-7.
              breakMatch(toRemove, r.start(), r.end(), ranges);
            }
          }
        });

        stateInfo[2] = ranges;
        // Stored only when the first expression matched; otherwise stateInfo stays local and every
        // slot is null.
        state.put(expr,stateInfo);
        stateInfo[0] = vi1;
      }
    }

    VariableInstantiation vi1 = (VariableInstantiation)stateInfo[0];
    VariableInstantiation vi2 = (VariableInstantiation)stateInfo[1];
    HashSet ranges = (HashSet)stateInfo[2];

    // No match of the first expression means nothing can match.
    if (vi1 == null)
      return null;

    // With no second-expression matches, the ranges are the first expression's matches unchanged,
    // and the bindings that overlap this range are returned in both modes.
    if (vi2 == null){
      if (ranges.contains(new SimpleRange(start,end)))
        return getOverlappedRanges(vi1, start, end, var1, variable);
      return null;
    }

    Range thisRange = new SimpleRange(start, end);

    // Verify mode only needs a membership test against the precomputed ranges.
    if (verify){
      if (ranges.contains(thisRange))
        return VariableInstantiation.EMPTY;
      return null;
    }

    // Non-verify mode returns the bindings of both sub-expressions whose ranges overlap this one;
    // in matchBefore this path runs only after a verify call on the same range succeeded.
    VariableInstantiation vi = getOverlappedRanges( vi1, start, end, var1, variable);
    vi.join(getOverlappedRanges(vi2,start,end, var2, variable));
    return vi;

  }

  private VariableInstantiation matchNoOverlap( IMLNoOverlap expr, int start, int end, boolean verify) throws MatchException{
    // keep only those matches of the first expression that share
    // no token with any match of the second expression

    Object[] stateInfo = (Object[])state.get(expr);
    final String variable = "___TEMP VARIABLE___";

    IMLExpression first = expr.getSubExpression(0);
    IMLExpression second = expr.getSubExpression(1);

    String var1 = first.getVariable()==null ? variable : first.getVariable();
    final String var2 = second.getVariable()==null ? variable : second.getVariable();

    
    if (stateInfo == null){
      //this is the first time we have seen this expression.
      //match the sub-expressions to each other, and compute the
      //valid matches for this expression, and store them in stateInfo
      //index 0: VariableInstantiation of valid matches for this expression
      //index 1: VariableInstantiation of valid matches for the not-allow expression
      //index 2: Set of valid ranges for this expression
      stateInfo = new Object[3];

      final VariableInstantiation vi1 = getMatches(first, variable);
      if (vi1 != null){

        final VariableInstantiation vi2 = getMatches(second, variable);

        final BitSet toRemove = new BitSet(sentence.size());
        
        if (vi2 != null){
          vi2.forEach( new VariableInstantiation.Procedure(){
            public void execute(Map m) throws MatchException{
              Range r = (Range)m.get(var2);
              toRemove.set(r.start(), r.end()+1);
            }
          });
          stateInfo[1] = vi2;
        }

        final HashSet ranges = new HashSet();

        
        // Unlike WITHOUT, a first-expression match is not split: a single covered token drops it
        // entirely, and survivors keep their full range.
        vi1.forEach( new VariableInstantiation.Procedure(){
          public void execute(Map m) throws MatchException{
            Range r = (Range)m.get(var1);
            for (int i = r.start(); i <= r.end(); i++)
              if (toRemove.get(i))
                return;
            ranges.add(r);
          }
        });
        stateInfo[2] = ranges;        
        state.put(expr,stateInfo);
        stateInfo[0] = vi1;
      }
    }

    VariableInstantiation vi1 = (VariableInstantiation)stateInfo[0];
    VariableInstantiation vi2 = (VariableInstantiation)stateInfo[1];
    HashSet ranges = (HashSet)stateInfo[2];

    if (vi1 == null)
      return null;

    if (vi2 == null){
      if (ranges.contains(new SimpleRange(start,end)))
        return getOverlappedRanges(vi1, start, end, var1, variable);
      return null;
    }

    Range thisRange = new SimpleRange(start, end);

    if (verify){
      if (ranges.contains(thisRange))
        return VariableInstantiation.EMPTY;
      return null;
    }

    VariableInstantiation vi = getOverlappedRanges( vi1, start, end, var1, variable);
    vi.join(getOverlappedRanges(vi2,start,end, var2, variable));
    return vi;

    
  }

  /**
   * OVERLAP: a range matches if it is a maximal piece of a first-expression match lying inside
   * tokens covered by some second-expression match.
   */
  private VariableInstantiation matchOverlap( IMLOverlap expr, int start, int end, boolean verify) throws MatchException{


    Object[] stateInfo = (Object[])state.get(expr);
    final String variable = "___TEMP VARIABLE___";

    IMLExpression first = expr.getSubExpression(0);
    IMLExpression second = expr.getSubExpression(1);

    String var1 = first.getVariable()==null ? variable : first.getVariable();
    final String var2 = second.getVariable()==null ? variable : second.getVariable();


    if (stateInfo == null){
      //this is the first time we have seen this expression.
      //match the sub-expressions to each other, and compute the
      //valid matches for this expression, and store them in stateInfo
      //index 0: VariableInstantiation of valid matches for this expression
      //index 1: VariableInstantiation of valid matches for the overlapping expression
      //index 2: Set of valid ranges for this expression
      stateInfo = new Object[3];

      final VariableInstantiation vi1 = getMatches(first, variable);

      if (vi1 != null){
        final VariableInstantiation vi2 = getMatches(second, variable);

        if (vi2 != null){
          final BitSet toRemove = new BitSet(sentence.size());

          vi2.forEach( new VariableInstantiation.Procedure(){
            public void execute(Map m) throws MatchException{
              Range r = (Range)m.get(var2);
              toRemove.set(r.start(), r.end()+1);
            }
          });

          // invert: everything outside the second expression's matches gets removed,
          // so only the overlapping parts of the first expression's matches are left.
          toRemove.flip(0, toRemove.size());

          // BitSet.size() is the allocated bit count, at least the sentence length, so the flip
          // covers every token position; for example, first 1-5 and second 3-8 leave the range
          // 3-5.
          final HashSet ranges = new HashSet();
          vi1.forEach( new VariableInstantiation.Procedure(){
            public void execute(Map m) throws MatchException{
              Range r = (Range)m.get(var1);
              if (r != null){
                breakMatch(toRemove, r.start(), r.end(),ranges);
              }
            }
          });

          stateInfo[0] = vi1;
          stateInfo[1] = vi2;
          stateInfo[2] = ranges;
          state.put(expr,stateInfo);
        }
      }
    }

    VariableInstantiation vi1 = (VariableInstantiation)stateInfo[0];
    VariableInstantiation vi2 = (VariableInstantiation)stateInfo[1];
    HashSet ranges = (HashSet)stateInfo[2];

    // The state is stored only when both sub-expressions matched, so either slot being null means
    // no overlap exists.
    if (vi1 == null || vi2 == null)  // by definition there can be no overlap with nothing
      return null;

    Range thisRange = new SimpleRange(start, end);

    if (verify){
      if (ranges.contains(thisRange))
        return VariableInstantiation.EMPTY;
      return null;
    }

    VariableInstantiation vi = getOverlappedRanges( vi1, start, end, var1, variable);
    vi.join(getOverlappedRanges(vi2,start,end, var2, variable));
    return vi;

  }

  // splits [start,end] into the maximal runs of positions not set in toRemove
  private void breakMatch(BitSet toRemove, int start, int end, HashSet ranges)
  {
    // Alternates between scanning a run of clear bits, which is recorded, and skipping a run of
    // set bits. Example: start 2, end 7, bits 4 and 5 set: the first scan stops at 4 and adds 2-3,
    // the skip stops at 6, and the next scan runs past 7 and adds 6-7.
    int pos = start;
    while (true) {
      for (; pos <= end; pos++)
        if (toRemove.get(pos))
          break;
      if (start < pos) {
        ranges.add( new SimpleRange(start, pos-1));
      }
      if (pos > end)
        break;
      for (; pos <= end; pos++)
        if (! toRemove.get(pos))
          break;
      if (pos > end)
        break;
      start = pos;
    }
  }

  /**
   * Collects, from each binding map whose entry for variable overlaps start..end, all of that
   * map's bindings; the temporary variable itself is dropped when it was used. The result is never
   * null but may hold no bindings.
   */
  private VariableInstantiation getOverlappedRanges(  VariableInstantiation vi, int start, int end, final String variable, final String tempVariable) throws MatchException{

    final VariableInstantiation overlapLocalVi = new VariableInstantiation();

    final Range localRange = new SimpleRange(start,end);

    final boolean includeVar = !variable.equals(tempVariable);
    
    vi.forEach( new VariableInstantiation.Procedure(){
      public void execute(Map m) throws MatchException{
        Range range = (Range)m.get(variable);
        if (range.overlaps(localRange)){
          for (Iterator i = m.keySet().iterator(); i.hasNext();){
            String v = (String)i.next();
            Range r = (Range)m.get(v);
            if (!includeVar && v.equals(variable))
              continue;
            overlapLocalVi.join(new VariableInstantiation(v,r));
          }
        }

      }
    });

    return overlapLocalVi;
  }

  /**
   * Gives an unnamed expression the temporary variable for the duration of the search, so each
   * whole-sentence match records where the expression matched; the original variable and
   * containsAssignment flag are restored before returning.
   */
  private VariableInstantiation getMatches(IMLExpression expr, String tempvar) throws MatchException{

    boolean newVar = false;
    boolean containsAssignment = false;

    String variable = expr.getVariable();
    if (variable == null){
      containsAssignment = expr.containsAssignment();
      expr.setVar(tempvar);
      variable = tempvar;
      newVar = true;
    }

    // Runs through the caching match, so later range checks reuse these results until the
    // top-level match clears the caches.
    VariableInstantiation vi = match(convertToFullSentenceMatch(expr),0, sentence.size()-1, false);
    if (newVar) {
      expr.setVar(null);
      expr.setContainsAssignment(containsAssignment);
    }

    return vi;

  }
  
  /**
   * Single token only; compares the stem id computed in the constructor with the expression's
   * value id.
   */
  private VariableInstantiation matchStem( IMLStem expr, int start, int end, boolean verify){

    VariableInstantiation vi = null;
    if (end == start && stemIds[start] == expr.getValueId())
      vi = VariableInstantiation.EMPTY;

    return vi;
  }

  /**
   * BEGIN is the zero-width range before token 0, which matchBefore produces when it gives an
   * empty slice at position 0.
   */
  private VariableInstantiation matchBegin( int start, int end, boolean verify){
    if (start == 0 && end == -1)
      return VariableInstantiation.EMPTY;
    return null;
  }

  /**
   * END is the zero-width range after the last token: start equals size and end equals size-1.
   */
  private VariableInstantiation matchEnd( int start, int end, boolean verify){
    if (start == size && end == size-1)
      return VariableInstantiation.EMPTY;
    return null;
  }

  /**
   * NEAR needs every sub-expression inside the range, and the range is trimmed to exactly their
   * combined span.
   */
  private VariableInstantiation matchNear( IMLNear expr, int start, int end, boolean verify) throws MatchException{
    return matchContainsExact( expr, start, end, verify);
  }
  
  /**
   * Every sub-expression must match inside the range, and together
   * the matches must span the range exactly.
   */
  private VariableInstantiation matchContainsExact( final IMLCompoundExpression expr, int start, int end, boolean verify) throws MatchException{

    // match before( *, subExpression, * ) for each subexpression.
    // if any one fails return null, otherwise track the smallest start
    // and the largest end of the sub-expression matches; the range
    // matches only if those equal start and end.

    VariableInstantiation vi = null;
    // newSubs is refilled for each sub-expression; the IMLBefore built from it is used before the
    // next clear.
    ArrayList newSubs = new ArrayList();
    final int maxSize = expr.size();

    final SimpleRange totalMatch = new SimpleRange();
    totalMatch.start = Integer.MAX_VALUE;
    totalMatch.end = Integer.MIN_VALUE;

    // Example: NEAR_4(foo bar, baz) on "a b foo bar baz" over tokens 2-4: "foo bar" binds 2-3 and
    // baz binds 4, so the combined span 2-4 equals the range and it matches.
    for (int i = 0; i < maxSize; i++){
      newSubs.clear();
      IMLExpression sub = expr.getSubExpression(i);
      boolean newVar = false;
      boolean containsAssignment = false;
      String variable = sub.getVariable();
      // A temporary variable makes the sub-expression record where it matched, so its range can be
      // folded into totalMatch.
      if (variable == null){
        containsAssignment = expr.containsAssignment();
        variable = "___ temp variable ___";
        sub.setVar(variable);
        newVar = true;
      }
      final String theVariable = variable;
            
      newSubs.add( new IMLWildCard(0, Integer.MAX_VALUE));
      newSubs.add( sub);
      newSubs.add( new IMLWildCard(0, Integer.MAX_VALUE));
      IMLBefore before = new IMLBefore( newSubs);

      // Non-verify mode so that every placement of the sub-expression inside the range is reported
      // and widens the span.
      VariableInstantiation tempVI = match(before,start,end,false);
      if (tempVI!=null){
        tempVI.forEach( new VariableInstantiation.Procedure(){
          public void execute(Map map) throws MatchException{
            Range r = (Range)map.get(theVariable);
            if (r == null)
              return;
            totalMatch.start = Math.min( totalMatch.start, r.start());
            totalMatch.end = Math.max( totalMatch.end, r.end()); 
          }
        });
      }

      // The temporary variable is removed from the sub-expression and from the result, so it never
      // reaches the caller's bindings.
      if (newVar){
        sub.setVar(null);
        sub.setContainsAssignment(containsAssignment);
        if (tempVI!= null)
          tempVI.remove(variable);
      }

      if (tempVI == null)
        return null;
      else if (!tempVI.isEmpty()){
        if (vi == null){
          vi = new VariableInstantiation();
          vi.addChild(tempVI);
        }
        else
          vi.join(tempVI);
      }
    }

    // Rejects ranges wider than the sub-expression matches, so each group of matches is reported
    // once, at its tightest range.
    if (totalMatch.start() != start || totalMatch.end() != end)
      return null;

    if (vi == null)
      return VariableInstantiation.EMPTY;

    return vi;
  }


  /**
   * DOC requires each sub-expression to match somewhere in the range, with no limit on the gap
   * between them.
   */
  private VariableInstantiation matchDoc( IMLDoc expr, int start, int end, boolean verify) throws MatchException{
    return matchContains( expr, start, end, verify);
  }

  /**
   * Every sub-expression must match somewhere inside the range.
   */
  private VariableInstantiation matchContains( IMLCompoundExpression expr, int start, int end, boolean verify) throws MatchException{

    // Any sub-expression that fails ends the search; the bindings of the others are joined into
    // one instance.
    VariableInstantiation vi = null;
    ArrayList newSubs = new ArrayList();
    final int maxSize = expr.size();


    for (int i = 0; i < maxSize; i++){
      newSubs.clear();
      IMLExpression sub = expr.getSubExpression(i);
      newSubs.add( new IMLWildCard(0, Integer.MAX_VALUE));
      newSubs.add( sub);
      newSubs.add( new IMLWildCard(0, Integer.MAX_VALUE));
      IMLBefore before = new IMLBefore( newSubs);

      // For DOC(foo bar, baz) on "a foo b bar x y baz", "foo bar" finds no contiguous place, so
      // this returns null.
      VariableInstantiation tempVI = match(before,start,end,false);

      if (tempVI == null)
        return null;
      else if (!tempVI.isEmpty()){
        if (vi == null){
          vi = new VariableInstantiation();
          vi.addChild(tempVI);
        }
        else
          vi.join(tempVI);
      }
    }

    if (vi == null)
      return VariableInstantiation.EMPTY;

    return vi;
  }

  
  /**
   * Single token only; case-sensitive word forms compare the exact token id, others the
   * lower-cased id.
   */
  private VariableInstantiation matchWordForm( IMLWordForm expr, int start, int end, boolean verify){

    VariableInstantiation vi = null;
    if ( end == start ){
      if (expr.isCaseSensitive()){
        if (tokenIds[start] == expr.getValueId() )
          vi = VariableInstantiation.EMPTY;
      }
      else{
        if (lowerCaseTokenIds[start] == expr.getLowerCaseId())
          vi = VariableInstantiation.EMPTY;
      }
    }
    return vi;
  }

  /**
   * Single token only; the test is applied to the raw token text.
   */
  private VariableInstantiation matchCharMatch( IMLCharMatch expr, int start, int end, boolean verify){
    VariableInstantiation vi = null;
    if (end == start && expr.matches(tokens[start]))
      vi = VariableInstantiation.EMPTY;
    return vi;
  }
  
  private VariableInstantiation matchLabel( IMLLabel expr, int start, int end, boolean verify) throws MatchException{
    return matchAnnotation( "LABEL", expr, expr.getValue(),start,end);
  }

  private VariableInstantiation matchSynSet( IMLSynSet expr, int start, int end, boolean verify) throws MatchException{
    return matchAnnotation( "SYNSET", expr, expr.getConcept(),start,end);
  }

  /**
   * Open classes are matched by the concept of their synset against OPEN_CLASS_SYNSET annotations.
   */
  private VariableInstantiation matchOpenClass( IMLOpenClass expr, int start, int end, boolean verify) throws MatchException{
    return matchAnnotation( "OPEN_CLASS_SYNSET", expr.getSynSet(),
                            expr.getSynSet().getConcept(),start,end);
  }
  


  /**
   * Succeeds when an annotation of the given type, in the sentence's list for token start, spans
   * exactly start..end and has an equal value; a missing list or a SentenceException counts as no
   * match.
   */
  private VariableInstantiation matchAnnotation( String annotationType,
                                                IMLExpression expr,
                                                Object value,
                                                int start,
                                                int end
                                                ){
    int type = sentence.type(annotationType);
    List l = null;
    try{
      l = sentence.get(type, start);
      if (l==null)
        return null;
    }
    catch(SentenceException e){
      return null;
    }

    int size = l.size();
    for (int i = 0; i< size; i++){
     Annotation a = (Annotation)l.get(i);
     if ( start == a.tokens[0] &&
          end == a.tokens[a.tokens.length-1] &&
          a.value.equals(value))
       return VariableInstantiation.EMPTY;
   }
   return null;
  }

  /**
   * Example: for "foo (bar OR baz)=a" on "foo baz", the range of token 1 finds baz among the basic
   * expressions, and a is bound to that range.
   */
  private VariableInstantiation matchOr( IMLOr expr, int start, int end, boolean verify) throws MatchException{

    // basic expressions (word forms, stems, labels, synsets, open classes)
    // are looked up directly in the map of this OR expression; the
    // remaining expressions are matched one by one.
    // in verify mode the index of the successful expression is stored
    // in state, and matching resumes from there the next time.


    VariableInstantiation vi = null;
    boolean success = false;

    tempResult.init(expr, start, end);
    int startExpr = 0;
    // An index stored by an earlier verify call on the same range lets the loop below skip
    // alternatives before the one that matched.
    Integer localState = (Integer)state.get(tempResult);

    if (localState != null)
      startExpr = localState;

    GroupMap basicExprs = expr.getBasicExpressions();
    HashSet vars = new HashSet();

    // word forms and stems only cover single tokens
    if (end == start) {
      // Basic expressions are looked up by the raw token text or stem, so a stem and a token can
      // both add variables for the same range.
      if (basicExprs.containsKey(stems[start])){
        // Without assignments, or in verify mode, the first hit settles the answer and no
        // variables need collecting.
        if (verify || !expr.containsAssignment()){
          return VariableInstantiation.EMPTY;
        }
        vars.addAll((Collection)basicExprs.get(stems[start]));
        success = true;
      }

      if (basicExprs.containsKey(tokens[start])) {
        if (verify || !expr.containsAssignment()){
          return VariableInstantiation.EMPTY;
        }
        vars.addAll((Collection)basicExprs.get(tokens[start]));
        success = true;
      }

    }

    // Label keys carry a "#" prefix, matching how "#A" is written in patterns.
    boolean label_success = checkAnnotation("LABEL",basicExprs,vars,start,end, verify, "#");
    if (verify && label_success)
      return VariableInstantiation.EMPTY;

    boolean synset_success = checkAnnotation("SYNSET",basicExprs,vars,start,end, verify, null);
    if (verify && synset_success)
      return VariableInstantiation.EMPTY;

    boolean open_success =  checkAnnotation("OPEN_CLASS_SYNSET",basicExprs,vars,start,end,verify,null);
    if (verify && open_success)
      return VariableInstantiation.EMPTY;

    success = success || label_success || synset_success || open_success;

    // Basic expressions without a variable contribute null to the groups; it is dropped so that no
    // binding is made under a null name.
    vars.remove(null);

    // Each variable becomes a separate alternative child bound to the whole range.
    if (vars.size() > 0){
      Range range = new SimpleRange(start,end);
      if (vi==null)
        vi = new VariableInstantiation();
      for (Iterator i = vars.iterator(); i.hasNext();)
        vi.addChild(new VariableInstantiation((String)i.next(), range));
    }

    // here we do the generic non-system handled expressions

    List otherExprs = expr.getOtherExpressions();
    int maxSize = otherExprs.size();
    // Other expressions are matched one by one through the caching match; each success becomes one
    // alternative.
    for (int i = startExpr; i< maxSize; i++){

      VariableInstantiation tempVI = match((IMLExpression)otherExprs.get(i),start,end, verify);

      if (tempVI != null){
        success = true;
        // Without assignments the first success is enough, as no bindings need collecting.
        if (!expr.containsAssignment())
          break;
        // In verify mode the winning index is saved so that a later call on the same range starts
        // there.
        if (verify){
          state.put( new Result(expr, start, end), new Integer(i));
          break;
        }
        if (!tempVI.isEmpty()){
          if (vi == null)
            vi = new VariableInstantiation();
          vi.addChild(tempVI);
        }
      }
    }

    if (success){
      if (vi == null)
        return VariableInstantiation.EMPTY;
      return vi;
    }

    return null;
  }

  /**
   * Adds the variables of every basic expression whose key equals the value of an annotation
   * spanning exactly start..end, with prefix prepended when given; in verify mode it returns at
   * the first hit.
   */
  private boolean checkAnnotation(String annotation,
                                  Map basicExprs,
                                  Set vars,
                                  int start,
                                  int end,
                                  boolean verify,
                                  String prefix
                                 ){

    // An empty map cannot contain any annotation value, so the sentence is not read.
    if (basicExprs.size() == 0)
      return false;

    int type = sentence.type(annotation);
    List l = null;
    try{
      l = sentence.get(type, start);
      if (l==null)
        return false;
    }
    catch(SentenceException e){
      return false;
    }

    boolean success = false;
    int size = l.size();
    for (int i = 0; i< size; i++){
     Annotation a = (Annotation)l.get(i);
     if ( start == a.tokens[0] &&
          end == a.tokens[a.tokens.length-1]){
       Object value = a.value;
       if (prefix != null)
         value = prefix + value;
       if ( basicExprs.containsKey(value)) {
         success = true;
         if (verify){
           return true;
         }
         Object o = basicExprs.get(value);
         if (o instanceof Collection)
            vars.addAll((Collection)o);
         else
            vars.add(o);
       }
     }
   }
   return success;
  }

  /**
   * IS requires every sub-expression to match the same range; the first failure ends the search,
   * and the bindings of the successes are joined.
   */
  private VariableInstantiation matchIs(IMLIs expr, int start, int end, boolean verify) throws MatchException{

    VariableInstantiation vi = null;
    boolean success = true;

    for(int i = 0, maxSize = expr.size(); i < maxSize; i++){
      VariableInstantiation tempVI = match(expr.getSubExpression(i), start, end, verify);
      if (tempVI == null){
        success = false;
        break;
      }
      if (!tempVI.isEmpty()){
        if (vi == null)
          vi = new VariableInstantiation();
        vi.join(tempVI);
      }
    }

    if (success){
      if (vi == null)
        return VariableInstantiation.EMPTY;
      return vi;
    }
    return null;
  }

  /**
   * An enumeration of min..max occurrences is matched by trying BEFORE sequences of the expression
   * with k copies for each k from the lower bound up.
   */
  private VariableInstantiation matchRange( IMLEnumeration range,
                                            int start,
                                            int end,
                                            boolean verify
                                            ) throws MatchException{

    IMLExpression expr = range.getExpression();

    int minOccurences = range.getMinOccurences();
    int  maxOccurences = range.getMaxOccurences();

    // optimization -> only single-occurences
    if ( minOccurences == 1 && maxOccurences == 1)
      return match(expr,start,end,verify);

    // An empty range matches only when zero occurrences are allowed; with min at least 1, to
    // becomes 0 below and the loop never runs, giving null.
    if (end < start){
      if (minOccurences==0)
        return VariableInstantiation.EMPTY;
    }

    int from = minOccurences;
    // The loop is capped at the range length. Example: bar(2-5) over three tokens tries 2 and 3
    // copies; two copies fail the size check, and three match "bar bar bar".
    int to = Math.min( maxOccurences, end-start+1); 
    ArrayList expressions = new ArrayList();
    VariableInstantiation instantiations = null;

    tempResult.init(range, start, end);
    Integer localState = (Integer)state.get(tempResult);
    boolean success = false;

    // Non-verify calls start at the count that verify mode found, so smaller counts that failed
    // are not tried again.
    if (!verify && localState != null)
      from = localState;

    //attempt to build an IML statement of size 'from'
    // then match() will attempt to match it to the 'unit'
    // it's that simple
    for (int i = 0 ; i< from; i++)
      expressions.add(expr);

    // With i equal to 0 the list is empty, and matchBefore rejects an empty BEFORE, so zero
    // occurrences succeed only through the empty-range case above.
    for(int i = from; i<=to; i++){
      VariableInstantiation vi = match( new IMLBefore( expressions), start, end, verify);

      if (vi != null){
        success = true;
        if (!range.containsAssignment())
          break;

        if (instantiations == null)
          instantiations = new VariableInstantiation();
        instantiations.addChild(vi);

        if (verify){
          state.put( new Result(range, start, end), new Integer(i));
          break;
        }
      }

      // One more copy of the expression is appended for the next count.
      expressions.add(expr);
    }


    if (success){
      if (instantiations==null)
        return VariableInstantiation.EMPTY;      
      return instantiations;
    }
    
    return null; // fail
  }

  /**
   * Only the length of the range matters; the tokens themselves are never examined.
   */
  private VariableInstantiation matchWildCard( IMLWildCard expr, int start, int end, boolean verify){

    int numToMatch = end - start + 1;
    // we match this wildcard when
    //   - min <= end-start+1 <= max

    if (expr.getMinOccurences() <= numToMatch && numToMatch <= expr.getMaxOccurences())
      return VariableInstantiation.EMPTY;
    return null;
  }

  /**
   * NOT matches a range that matches the required expression but not the disallowed one; only the
   * required expression's bindings are returned.
   */
  private VariableInstantiation matchNot( IMLNot not, int start, int end, boolean verify) throws MatchException{
    
    VariableInstantiation vi = match( not.getRequiredExpression(),start,end,false);
    if (vi == null)
      return null;
    // Verify mode is enough here because only whether the disallowed expression matches matters.
    if (match( not.getDisallowedExpression(), start,end,true)== null){
      if (vi == VariableInstantiation.EMPTY)
        return vi;
      VariableInstantiation vi2 =new VariableInstantiation();
      vi2.addChild(vi);
      return vi2;
    }
    return null;
  }

  /**
   * Partitions enumerate the ways to split start..end into consecutive slices, one per
   * sub-expression, within each sub-expression's minimum and maximum sizes; one Partition is kept
   * in state per expression and range until the top-level match clears it.
   */
  private Partition getPartition(IMLBefore expr, int start, int end, List subExpressions){

    int nExpressions = subExpressions.size();

    tempResult.init(expr,start,end);

    Partition p = (Partition)state.get(tempResult);

    if (p == null){
      p = new Partition( nExpressions, start, end, expr.getMinSizes(size), expr.getMaxSizes(size));
      state.put( new Result(expr,start,end), p);
    }
    return p;
  }

  /**
   * BEFORE: the range matches when some split into consecutive slices lets each sub-expression
   * match its slice in order.
   */
  private VariableInstantiation matchBefore( IMLBefore expr,
                                             int start,
                                             int end,
                                             boolean verify) throws MatchException{

    final List subExpressions = expr.getSubExpressions();
    // An empty BEFORE never matches, which matchRange relies on for zero copies.
    if (subExpressions.size() == 0)
      return null; // define no discrete match on zero-sized before.
    final Partition p = getPartition(expr,start,end, subExpressions);
    int [] partitions = null;

    boolean result = false;
    VariableInstantiation instantiation = null;

    // walk thru all the partitions, pass them into verify-mode
    // as soon as one works, we're good.
    partitions = p.getPartitions();

    ArrayList viList = new ArrayList();

    // Sub-expression i covers partitions[i]..partitions[i+1]-1, so equal neighbouring boundaries
    // give it an empty slice, as BEGIN, END and empty wildcards need.
    while (partitions!=null){
      boolean success = true;
      viList.clear();

      // Every slice is first checked in verify mode, which is cheaper and stops at the first
      // failing slice.
      for (int i = 0; i< partitions.length-1;i++ ){
        VariableInstantiation vi = match( (IMLExpression) subExpressions.get(i),
                                          partitions[i],
                                          partitions[i+1]-1,
                                          true);
        if (vi == null){
          success = false;
          break;
        }
      }

      if (success){
        result = true;

        // Without assignments one successful split is enough; otherwise every split is visited to
        // collect all bindings.
        if (verify || !expr.containsAssignment())
          break;

        // generate the current slice
        for (int i = 0; i< partitions.length-1; i++){
          IMLExpression subexpr = ((IMLExpression)subExpressions.get(i));
          // The slices already succeeded in verify mode, so this second pass gathers their
          // bindings, mostly from cached results.
          VariableInstantiation vi = match( subexpr , partitions[i],partitions[i+1]-1, false);
          if (!vi.isEmpty())
            viList.add(vi);
        }

        //copy the variable info before joining it all together
        int maxSize = viList.size();
        // Copies are taken because join changes its receiver, and the originals may be held in the
        // results cache.
        for (int i = 0; i< maxSize; i++)
          viList.set(i, ((VariableInstantiation)viList.get(i)).copy() );

        //now join them all together
        for (int i = 0; i < maxSize-1; i++){
          VariableInstantiation a = (VariableInstantiation)viList.get(i);
          VariableInstantiation b = (VariableInstantiation)viList.get(i+1);
          a.join(b);
        }

        // The first copy, with the later slices joined in, forms one alternative for this split.
        if (maxSize > 0){
          if (instantiation == null)
            instantiation = new VariableInstantiation();
          instantiation.addChild((VariableInstantiation)viList.get(0));
        }
      }

      // increment returns the next split, or null when none remain, which ends the loop.
      partitions = p.increment();
    }

    if (result){
      if (instantiation == null)
        return VariableInstantiation.EMPTY;
      return instantiation;
    }

    return null;
  }
}
