package com.renrevia.nlp.anaphora;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.MatchException;
import com.renrevia.match.Matcher;
import com.renrevia.match.Range;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.util.Annotations;
import com.renrevia.nlp.util.Containers;
import com.renrevia.util.i18n.Language;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * AnaphoraImpl: It is based on the salience algorithm, in which 
 * nouns which qualify after meeting certain syntactic
 * criteria are picked up and ranked according to
 * their importance. The ranked list is called the salience list. 
 * A source sentence is used to store salient nouns in the session
 * context, which can then be used in follow up questions to resolve 
 * pronouns.

 * Resolution occurs by matching pronouns against the salience list
 * top down, failing all nouns in the list, resolution may fail.
 * Resolution takes two forms (a) resolve pronouns by resolving with
 * nouns in the salience list (b) resolve a noun phrase describing an
 * anaphora with a noun from the salience list that satisfies the
 * semantic constraints. Anaphora resolves strictly
 * outside the sentence containing it, unless configured not to.

 * REFERENCES:
 * [Lappin & Leass. 1995]: Lappin, S., & Leass,
 * H. (1995). An algorithm for pronominal anaphora
 * resolution. CoRR, cmp-lg/9504002.
 * 
 * <pre>
 * Configuration Parameters: 
 * -------------------------
 * resolveInSentence 
 * threshold
 * lookup = [list of semantic constraints]
 * expression: map from anaphora type to a map holding the list of IML expressions ("iml")
 * used to find referring expressions of that type.
 * </pre>
 * 
 * @see Session
 * @see VariableInstantiation

 * @see IMLExpression
 * @see Matcher
 * @see SentenceMatcher
 *  
 * @see Annotator 
 * 
 */
@SuppressWarnings("rawtypes")
public class AnaphoraImpl    implements Anaphora,Annotator,ISentenceConstants,ILogConstants {
  public static final String prefKey = "SalienceList";
  static{
    new String("$Id: AnaphoraImpl.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
  }
  /**
   * This annotator subclasses the Annotator interface and hence needs to have a 
   * constructor with the following format.
   * @param m the local properties for this annotator.
   * @throws AnnotatorException
   * @see Annotator
   */
  public AnaphoraImpl(Map m) throws AnnotatorException {
    Map exp    = (Map)m.get(eKey);
    Integer t  = (Integer)m.get(tKey);
    Boolean  r  = (Boolean)m.get(rKey);
    List l      = (List)m.get(lKey);
    IMLExpression[] expressions = null;
    TYPE[] types = null;
    // A missing threshold becomes 0, which still drops concepts that have no score.
    int thresh = (t != null)?t.intValue():0;
    boolean resolve = (r != null)?r.booleanValue():false;
    
    try{
      // A missing "expression" entry makes exp null, which throws here; the constructor requires
      // it.
      Set keySet = exp.keySet();
      List parseable = new ArrayList();
      List typesList = new ArrayList();
      for(Iterator it = keySet.iterator(); it.hasNext();){
        String type = (String)it.next();
        if(exp.get(type) == null) continue;
        List es = (List)((Map)exp.get(type)).get(iKey);
        // Types and expressions are added side by side, so types[i] always belongs to
        // expressions[i].
        TYPE ty = TYPE.get(type);
        if (es == null) continue;
        for(Iterator lit = es.iterator(); lit.hasNext();){
          String e = (String)lit.next();
          typesList.add(ty);
          IMLExpression expr = IMLExpression.fromString(e);
          // Each expression is expanded once at construction so that matching can reuse it for
          // every sentence.
          expr.expandVIL();
          parseable.add(expr);
        }
      }
      expressions = (IMLExpression[])parseable.toArray(new IMLExpression[0]);
      types = (TYPE[])typesList.toArray(new TYPE[0]);
    }catch(IMLParseException ipe){
      throw new AnnotatorException("ANAPHORA_CONSTRUCTOR_ERROR",new Object[]{m},ipe);
    }catch(MatchException me){
      throw new AnnotatorException("ANAPHORA_CONSTRUCTOR_ERROR",new Object[]{m},me);
    }
    this.expressions = expressions;
    this.types = types;
    // A missing lookup list makes getSemanticParents throw once a noun-phrase reference is
    // checked.
    this.lookupList = l;
    this.inSentence = resolve;
    // The threshold is written under the class lock.
    synchronized(getClass()){
      this.threshold = thresh;
    }
  }
  
  
  /**
   * Annotates a sentence with anaphora annotations.
   * @param sentence
   * @throws AnnotatorException
   */
  public void annotate(Sentence sentence) throws AnnotatorException {
    try{
      this.resolve(sentence);
    }catch(AnaphoraException ae){
      throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR",new Object[]{Anaphora.NAME,ae});
    }
  }

  /**
   * Returns the name of this annotator module.
   * @return name of this annotator.
   */
  public String name() {
    return Anaphora.NAME;
  }
    
  
  /**
   * This is the plug in for the Annotator interface through which
   * the sentence is processed. This method uses the existing salience list 
   * created by the previous sentence. Referring expressions are matched
   * top down to the salience list (in the order of importance), and the 
   * containing sentence is annotated with the resolved synsets and an
   * ANAPHORA label.
   * 
   * @param sentence
   * @throws AnaphoraException
   */ 
  public synchronized void resolve(Sentence sentence) throws AnaphoraException {
    try{
      Log log = Execution.context().log();
      // The annotation buffer is shared by every call, which is one reason resolve is
      // synchronized; it is cleared first so results from the previous sentence are not added
      // again.
      annotations.clear();
      // The sentence must have reached processing status 3 before its annotations are read.
      sentence.checkStatus(3);
      Map cache = new HashMap();
      SortedSet salienceList = SessionAccess.assure().getSalienceList();
      
      // With no salience list from an earlier sentence there is nothing to refer back to, so the
      // sentence is left unchanged.
      if(Containers.empty(salienceList)) return;   // nothing to resolve to
      
      // One flag per token; isResolved and setResolved index it by range positions, so every range
      // must lie inside the sentence.
      boolean[] resolved = new boolean[sentence.size()];
      Arrays.fill(resolved,false);
      Map exps = this.getRefExpressions(sentence,resolved);
      
      if (exps == null) return; // no matches
      Set keys = exps.keySet();
      
      // This list is built from the current sentence and is only used for in-sentence resolution,
      // which consumes entries from it as it checks them.
      SortedSet sentenceList = this.createSalienceList(sentence);
      
      // Each resolution removes the top entry from the session salience list, so the loop stops
      // once that list is empty; later ranges stay unresolved.
      for(Iterator it = keys.iterator();it.hasNext() && (salienceList.size() >=1);){
        Range r = (Range)it.next();
        // A range that overlaps tokens already resolved, or marked as not to be resolved, is
        // skipped, so each token takes at most one referent.
        if(isResolved(resolved,r)) continue;
        TYPE type = (TYPE)exps.get(r);
        Concept referent = this.findReferents(sentence,salienceList,r,type,cache,sentenceList);
        if(referent != null){
          annotations.add(sentence.newAnnotation(SYNSET_ID,r.toIntArray(),referent));
          log.event(4,"ANAPHORA_RESOVE_REFERENCE",new Object[]{r, referent});
          this.setResolved(resolved,r);
        }
      }
  
      // Overlapping resolved annotations are subsumed before being copied, so only the surviving
      // ones reach the sentence.
      annotations.subsume();
      // index() is inclusive, so the loop uses <=; slots emptied by subsumption come back null and
      // are skipped.
      for(int i=0;i<=annotations.index();i++){
        Annotation a = annotations.get(i);
        if(a != null){
          sentence.add(a);
          // The ANAPHORA label is what lets createSalienceList later accept these pronoun tokens
          // as salient.
          sentence.add(LABEL_ID,a.tokens,"ANAPHORA");
        }
      }
      
    }catch(SessionException se){
      throw new AnaphoraException("ANAPHORA_GET_SALIENCE_LIST_ERROR",se);
    }catch(SentenceException se){
      throw new AnaphoraException("ANAPHORA_GET_SALIENCE_OBJ_ERROR",se);
    }
  }
  
  /**
   * Builds the salience list for a sentence (refs. [Lappin & Leass, 1995]).
   * <pre>
   * Every synset annotation that lies in a noun phrase and whose POS tags are
   * allowed becomes a salience entity, provided the score of its concept meets
   * the configured threshold. The entity also records the highest score of a
   * subsumed search component covering exactly the same tokens.
   * 
   * Personal and possessive pronouns are only allowed when they carry an
   * ANAPHORA label, i.e. they have already been resolved.
   * </pre>
   * 
   * @param s the sentence
   * @return the sorted salience list
   */
  private SortedSet createSalienceList(Sentence s) throws AnaphoraException {
    
    // A TreeSet orders the entities by SalienceEntity's natural ordering, so first() is the most
    // salient entry.
    SortedSet salienceList = Collections.synchronizedSortedSet(new TreeSet());
    
    try{
      List syn = s.get(SYNSET_ID);
      if(syn == null) return salienceList;
      Set scSet = subsumeSC(s);
  
      int size = syn.size();
      for (int i = 0; i < size ; i++) {
        Annotation a = (Annotation)syn.get(i);
        if (isNounPhrase(s,a.tokens)) {
          List p = getPos(s,a.tokens);
          if (!allowedPos(p,s.get(LABEL_ID,a.tokens))){
            continue;
          }
          String[] pos = getPosArray(p);
          Concept synset =  (Concept)a.value;
          int score = getScore(synset);
          // Concepts without a score attribute get -1 from getScore, so they are dropped whenever
          // the threshold is 0 or more; the default threshold is 0.
          if(score >= this.threshold){
            // Returns 0 when no subsumed search component covers exactly the same first and last
            // token.
            int scMaxScore = this.getSCMaxScore(scSet,a.tokens);
            SalienceEntity entity = new SalienceEntity(synset,a.tokens,score,scMaxScore,pos);
            salienceList.add(entity);
          }
        }
      }
      return salienceList;
    }catch(SentenceException se){
      throw new AnaphoraException("ANAPHORA_CREATE_SALIENCE_LIST_ERROR",se);
    }catch(OntologyException oe){
      throw new AnaphoraException("NLP_ANNOTATOR_ONTOLOGY_ERROR",new Object[]{Anaphora.NAME,oe});
    }
  }

  /**
   * This is a default implementation of the addSalience method to the session context. Remembering the 
   * salience list for the ongoing session helps in advanced resolution.
   * @param s
   * @throws AnaphoraException
   */
  public void addSalience(Sentence s)throws AnaphoraException{
    try{
      SortedSet salienceList = this.createSalienceList(s);
      // This replaces the session list rather than merging into it, so only the most recent source
      // sentence supplies referents.
      SessionAccess.assure().setSalienceList(salienceList);
    }catch(SessionException se){
      throw new AnaphoraException("ANAPHORA_GET_SALIENCE_LIST_ERROR",se);
    }
  }
  
  /**
   * Find Concept from a concept name.
   * @param conceptName
   * @return Concept, or null if the lookup fails
   */
  private Concept findConceptByName(String conceptName){
	  Concept concept = null;
	  try{
		OntologyService ont = Execution.context().ontology();
		// The ontology lookup uses the fixed kind code 2; any exception is swallowed, so callers
		// must allow for a null concept.
		concept = (Concept) ont.getData().lookup(2, conceptName);
	  }catch(Exception e){
		// lookup failures yield null
	  }
	  return concept;
  }
  
  /**
   * This locates a set of matching references in the given sentence, that match the patterns given
   * for each of the anaphora types. Matching involves trying each of the patterns in succession and 
   * chaining the matches. Tokens of references that are not to be resolved are marked as
   * resolved. 
   * @param s
   * @throws AnaphoraException
   */
  private Map getRefExpressions(Sentence s,boolean[] resolved) throws AnaphoraException{
    AnaphoraProcedure prev =  null; // will be returned
    try{
      Matcher matcher = new SentenceMatcher(s);
      for (int i=0;i<this.expressions.length;i++){
        // Types whose name TYPE.get did not recognise are null and their expressions are never
        // matched.
        if(this.types[i] == null) continue;
        VariableInstantiation vi = matcher.match(this.expressions[i],2);
        if((vi == null) ||vi.isEmpty())continue;
        // Each procedure is chained to the one before it, so the last one holds the matches from
        // every expression; only that last one is read below.
        AnaphoraProcedure p = new AnaphoraProcedure(prev,this.types[i]);
        vi.forEach(p);
        prev = p;
      }
    }catch(MatchException me){
      throw new AnaphoraException("NLP_ANNOTATOR_MATCHER_INIT_ERROR",new Object[]{Anaphora.NAME,me});
    }
    // Ranges that the procedures put in nvi are marked as resolved up front, so the resolve loop
    // never tries to resolve them.
    if ((prev != null) && !(prev.nvi.size() == 0)){
      Set keys = prev.nvi.keySet();
      for(Iterator it = keys.iterator();it.hasNext();){
        Range r = (Range)it.next();
        this.setResolved(resolved,r);
      }
    }
    // Null means no expression produced any match.
    return (prev == null)?null:prev.vi;
  }
  
  /**
   * This method identifies anaphora type and routes it to the
   * findAnaphoraReferent or findNPReferent method.
   */
  private Concept findReferents(Sentence sentence, SortedSet sList, Range r, TYPE type, Map cache,SortedSet sentList) throws AnaphoraException {
    // Ids 0 and 1 are pronoun-style references, 2 and 3 are noun-phrase references; any other id
    // gives no referent.
    switch(type.id()){
    case 0:
    case 1:
      return this.findAnaphoraReferent(sentence,sList,r,sentList);
    case 2:
    case 3:
        return this.findNPReferent(sentence,sList,r,sentList,cache);
    }
    return null;
  }
  
  
  /**
   * The top entry of the salience list is removed and its concept returned, unless
   * the reference resolves within the sentence.
   */
  private Concept findAnaphoraReferent(Sentence s, SortedSet sal, Range r, SortedSet sent) throws AnaphoraException{
    // Callers must make sure sal is not empty, because first() throws on an empty set; the resolve
    // loop checks the size.
    SalienceEntity e = (SalienceEntity)sal.first();
    if(resolvesInSentence(s,sent,e.score,r,null,false)) return null;
    // The entry is removed so that a second reference in the same sentence moves on to the next
    // most salient noun.
    sal.remove(e);
    return this.findConceptByName(e.conceptName);
  }
  
  /**
   * This method targets anaphors that occur as noun phrases, such as
   * a symphony, the poem, some experiment, the examination, etc.
   * The synsets of the referring noun phrase are found by climbing the range from end to start.
   * For each of them, the top of the salience list is checked against the semantic
   * constraint: if the synset is among the semantic parents of the most salient term
   * (obtained through the configured lookups), that term is removed from the salience
   * list and its concept returned.
   */
  private Concept findNPReferent(Sentence s,SortedSet sal,Range r,SortedSet sentSal,Map cache)throws AnaphoraException{
    Annotation a;
    SalienceEntity e = null;
    try{
      List synsets = this.getNPSynsets(s,r);
      if(synsets == null) return null;
      for(int i=0,size = synsets.size();i<size;i++){
        a = (Annotation)synsets.get(i);
        if(sal.size() > 0)  {// to avoid NoSuchElementException for first()
          e = (SalienceEntity)sal.first();
          // The semantic check is made against the top entry only; nothing further down the list
          // is tried for the same synset.
          if (resolvesInSentence(s,sentSal,e.score,r,(Concept)a.value,true)) return null;
          if(checkSemanticConstraint((Concept)a.value,e,cache)){
            sal.remove(e);
            return this.findConceptByName(e.conceptName);
          }
        }
      }
    }catch(SentenceException se){
      throw new AnaphoraException("NLP_ANNOTATOR_SENTENCE_ERROR",new Object[]{Anaphora.NAME,se});
    }
    return null;
  }

  /**
   * This check is used to disambiguate REF/NP instances where some salient noun
   * in the sentence itself, preceding the reference, scores at least as high as the
   * top of the dialog salience list (and, for noun phrases, satisfies the semantic constraint).
   * Only applies when resolution within a sentence is configured. Entries are consumed
   * from the sentence list as they are checked.
   * 
   * @param s is the sentence
   * @param sentList is the set of salience values for the sentence in question.
   * @param max is the score of the top entry of the salience list maintained for dialog resolution.
   * @param r is the range of the reference. 
   * @param refNP the concept of the referring noun phrase
   * @param np whether the semantic constraint is checked
   * @return true if can resolve within a sentence, else false.
   */
   private boolean resolvesInSentence(Sentence s, SortedSet sentList, int max ,Range r,Concept refNP,boolean np) throws AnaphoraException{
    // Off by default (resolveInSentence missing means false), so references resolve only to
    // earlier sentences.
    if (!inSentence) return false;
    if(sentList.size() == 0) return false; 
    SalienceEntity sal;
    // A fresh cache is used here, so semantic parents are looked up again for each call.
    Map map = new HashMap();
    // The size is read once because each pass removes the first entry; entries checked here are
    // lost to later calls in the same sentence.
    for(int i=0,size=sentList.size();i<size;i++){
      sal = (SalienceEntity)sentList.first();
      sentList.remove(sal);
      if (sal.score >= max){
        // Only a candidate that ends before the reference starts counts, so cataphora within the
        // sentence is ignored.
        if ( sal.end() <  r.start()){
          if (!np) return true;
          else if (checkSemanticConstraint(refNP,sal,map))return true;
        }
      }
    }
    return false;
  }
    
  /**
   * Check whether any token in the list lies in a noun phrase.
   */
  private boolean isNounPhrase(Sentence s,int[] tokens)throws SentenceException{
    List c;
    for(int i=0;i<tokens.length;i++){
      c = s.get(BRACKET_ID,tokens[i]);
      if(Containers.empty(c)) {
        continue;
      }
      for(int j=0,size=c.size();j<size;j++){
        Annotation a = (Annotation)c.get(j);
        // Any token inside a bracket labelled NP is enough for the whole annotation to count as a
        // noun phrase.
        if(((String)a.value).equals(np)) return true;
        else continue;
      }
    }
    return false;
  }
    
  /**
   * Look for unwanted pos interception. For example: wh-pronouns, conjunctions,
   * existential there, and lone determiners, modals or cardinals don't produce much
   * contextual meaning. Personal and possessive pronouns are only allowed when they
   * have already been anaphorically resolved.
   */
  private boolean allowedPos(List c,List labels){

    // An empty POS list is allowed, so annotations without POS data are still kept as candidates.
    if(Containers.empty(c)) return true;
    int lsize = labels.size();
    int csize = c.size();
    boolean resolvedAnaphora = false;
    for(int i=0;i<lsize;i++) {
      Annotation a = (Annotation)labels.get(i);
      if(((String)a.value).equals("ANAPHORA")){
        resolvedAnaphora = true;
      }
    }
  
    for(int i=0;i<csize;i++){
      Annotation a = (Annotation)c.get(i);
      String pos = (String)a.value;
      if((pos.equals(prp) || pos.equals(prps)) && !resolvedAnaphora){
        return false;
      }
      if(pos.equals(wp) || pos.equals(wps) || pos.equals(cc) ||pos.equals(ex)){
        return false;
      }else if((c.size() == 1) && (pos.equals(dt) ||pos.equals(md) ||pos.equals(cd))){
        return false;
      }
    }
    return true;
  }
    
  /**
   * Returns a list of POS annotations corresponding to the tokens
   * referred.
   */
  private List getPos(Sentence s, int[] tokens) throws SentenceException{
    
    if(tokens == null) return null;
    List pos = new ArrayList();
    List p;
    for (int i=0;i<tokens.length;i++){
      p = s.get(POS_ID,tokens[i]);
      if(p != null)pos.addAll(p);
    }
    return pos;
  }

  /**
   * Find matching noun phrase synsets by climbing in the range from end to start.
   * Start has to match exactly and the last element of it needs to lie within r.end()
   * to be considered part of the noun phrase.
   */
  private List getNPSynsets(Sentence s,Range r) throws SentenceException{
    List synsets = new ArrayList();
    List syns;
    // The scan goes from the end towards the start and stops at the first token that begins a
    // fitting synset, so the head-most match wins. Example: for range 2..4 with synsets starting
    // at 4 and at 3, only those starting at 4 are returned.
    for(int i=r.end();i>=r.start();i--){
      syns = s.get(SYNSET_ID,i);
      if(syns == null) continue;
      for(int j=0,size = syns.size(); j<size;j++){
        Annotation a = (Annotation)syns.get(j);
        // The synset must start exactly at token i and must not run past the end of the reference.
        if((a.tokens[0] == i) && (a.tokens[a.tokens.length-1] <= (r.end()))){
          synsets.add(a);
        }
      }
      if(synsets.size() > 0)return synsets;
    }
    return synsets;
  }
  
  /**
   * Subsume search components and get the set of resolved components.
   */
  private Set subsumeSC(Sentence s)throws SentenceException{
    Set scSet = new HashSet();
    List c = s.get(SC_ID);
    if(Containers.empty(c)) return scSet;
    for(int i=0,size=c.size();i<size;i++){
      Annotation a = (Annotation)c.get(i);
      scSet.add((SearchComponent)a.value);
    }
    // Only components that survive subsumption affect the entity's search-component score.
    return SearchComponent.computeSubsumption(scSet);
  }
  
  /**
   * Get the score corresponding to this Synset score attribute.
   */
  private int getScore(Concept syn) throws OntologyException{
    Integer s = (Integer)syn.getAttribute(OntologyAttribute.SCORE);
    if(s== null) return -1;
    else return s.intValue();
  }

  /**
   * Returns the largest score for any subsumed search component that lies 
   * in the same token range as the salience entity.
   */
  private int getSCMaxScore(Set scSet,int[] tokens){
    int max = 0;
    for(Iterator it = scSet.iterator();it.hasNext();){
      SearchComponent sc = (SearchComponent)it.next();
      // Only an exact span match counts; a component that merely overlaps the tokens is ignored.
      if ((sc.getStartPosition() == tokens[0]) &&
          (sc.getEndPosition() == tokens[tokens.length -1])){
        int scScore = sc.getImportance().topScore();
        if(scScore > max) {
          max = scScore;
        }
      }
    }
    return max;
  }
  
  /**
   * This method applies constraint checks. The semantic parents of the concept of
   * the salience entity e are looked up; true is returned if the concept a is one of them.
   */
  private boolean checkSemanticConstraint(Concept a, SalienceEntity e,Map cache) throws AnaphoraException{
    // The cache is keyed by concept name for the whole resolve call, so each salient concept's
    // parents are traversed once per sentence.
    Set parents = (Set)cache.get(e.conceptName); // saves time by doing lookup for each salient item only once.
    if(parents == null){
      Concept concept = this.findConceptByName(e.conceptName);
      parents = getSemanticParents(concept);
      cache.put(e.conceptName,parents);
    }
    // The referring synset has to be one of the parents; the salient concept itself is not counted
    // unless a traversal returns it.
    return parents.contains(a);
  }
  
  /**
   * Get the set of parents for this concept, by applying each of the 
   * configured lookup traversals.
   */
  private Set getSemanticParents(Concept e)throws AnaphoraException{
    Set parents = new HashSet();
    try{
      OntologyService o = Execution.context().ontology();
      for (int i=0;i< lookupList.size();i++){
        // Traversal results from every configured lookup are combined; a null result adds nothing.
        Collection p = o.getTraversal((String)lookupList.get(i)).traverse(e);
        if (p != null) parents.addAll(p);
      }
    }catch(OntologyException oe){
      throw new AnaphoraException("NLP_ANNOTATOR_ONTOLOGY_TRAVERSAL_ERROR",new Object[]{Anaphora.NAME,oe});
    }
    return parents;
  }
  
  /**
   * Returns true if any token in the range is resolved, else false 
   */
  private boolean isResolved(boolean[] resolved, Range r){
    // Both ends of the range are inclusive.
    for(int i = r.start(); i<=r.end(); i++){
      if(resolved[i])return true;
    }
    return false;
  }
  
  /**
   * Set resolved for every token in the range r.
   */
  private void setResolved(boolean[] resolved,Range r){
    for(int i = r.start();i<=r.end();i++){
      resolved[i] = true;
    }
  }
  
  private String[] getPosArray(List p){
    if(Containers.empty(p)) return (new String[0]);
    int size = p.size();
    String[] array = new String[size];
    for (int i=0;i<size;i++){
      Annotation a = (Annotation)p.get(i);
      array[i] = (String)a.value;
    }
    return array;
  }
  
  /**
   * Generic logger for this module.
   * @param msg
   */
  
  private void log(String msg){
    Log log = Execution.context().log();
    log.event(0,msg);
  }
  
  
  /**
   * 
   * testResolve can be used to test the anaphora resolver module
   * feeding two questions. The first question is used to create the
   * salience list and the second question is then analysed.
   */   
  private static boolean testResolve(BufferedReader br) throws Exception{
    System.err.print("\n\nEnter the first question in dialog (containing referent) (to quit type 'q')> ");
    System.err.flush();
    String s1 = br.readLine().trim();
    if(s1.length() == 0) return true;
    if(s1.equals("q")) return false;
    System.err.print("\n\nEnter the second question in dialog (containing Anaphora) (to quit type 'q')> ");
    System.err.flush();
    String s2 = br.readLine().trim();
    if(s2.length() == 0) return true;
    if(s2.equals("q")) return false;
    return testResolve(s1,s2);
  }
  
  /**
   * Helper method for testResolve. 
   * @throws Exception
   */
  private static boolean testResolve(String s1,String s2) throws Exception{
    
	// A fresh session makes the test salience list start empty for each run.
	SessionAccess.set(new Session("0"));
            
    System.out.println("Attempting to resolve anaphora in '" + s2 + "'  using " + s1 + " for referencing.");
    Language language = Execution.context().language();
    Anaphora a = (Anaphora)Execution.context().languageanalysis().getAnnotatorByName(Anaphora.NAME,language);
    if(a == null){
      throw new Exception("Failed to locate Anaphora for language = " + language);
    }
    LanguageAnalysis la = Execution.context().languageanalysis();
    Sentence sr  = la.newSentence(s1);
    a.addSalience(sr);
    // The second sentence is only printed; any resolution comes from whatever annotators the
    // analysis runs when the sentence is created.
    Sentence sa = la.newSentence(s2);
    System.err.println("REFERENT SENTENCE >>>\n\n" + sr + "\n\n<< REFERENT SENTENCE\n\n");
    System.err.println("ANAPHORA SENTENCE >>>\n\n" + sa + "\n\n<< ANAPHORA SENTENCE\n\n");
    return true;
  }
  
  
  /**
   * <code>testSalience</code> can be used to test the scores given to terms 
   * in the question.
   * @param br the reader the question is read from.
   * @exception Exception
   */
  private static boolean testSalience(BufferedReader br)throws Exception{
   System.err.print("\n\nEnter question (to quit type 'q')> ");
   System.err.flush();
 
   String s1 = br.readLine().trim();
   if(s1.length() == 0) return true;
   if(s1.equals("q")) return false;
   
   SessionAccess.set(new Session("0"));
   Language language = Execution.context().language();
   AnaphoraImpl a   = (AnaphoraImpl)Execution.context().languageanalysis().getAnnotatorByName(Anaphora.NAME,language);
   if(a == null){
     throw new Exception("Failed to locate Anaphora for language = " + language);
   }
   Sentence s = Execution.context().languageanalysis().newSentence(s1);
   SortedSet salienceList = a.createSalienceList(s);
   System.err.println("Salience List =>\n" + salienceList + "\n\n");
   return true;
  }
  
  /**
   * Test method for checking the parents of a node with the 
   * parent retrieval lookups.
   * @param br
   * @throws Exception
   */
  private static boolean checkParents(BufferedReader br)throws Exception{
    System.err.print("\n\nEnter question (to quit type 'q')> ");
    System.err.flush();
  
    String s1 = br.readLine().trim();
    if(s1.length() == 0) return true;
    if(s1.equals("q")) return false;
    
    Language language = Execution.context().language();
    AnaphoraImpl a   = (AnaphoraImpl)Execution.context().languageanalysis().getAnnotatorByName(Anaphora.NAME,language);
    if(a == null){
      throw new Exception("Failed to locate Anaphora for language = " + language);
    }
    Sentence s = Execution.context().languageanalysis().newSentence(s1);
    try{
      Collection syns = s.get(s.type("SYNSET"));
      for (Iterator it = syns.iterator(); it.hasNext();){
        Annotation an = (Annotation)it.next();
        Concept e =  (Concept)an.value;
        System.err.println("\n\nParents:\n\n" + e + " => " + a.getSemanticParents(e));
      }
    }catch(SentenceException e){
      System.err.println("No parents found.");
    }
    return true;
  }

  /**
   * Test routine to check matching on expressions.
   */
 
  private static boolean checkReferringEx(BufferedReader br)throws Exception{
    System.err.print("\n\nEnter question with referring expression (to quit type 'q')> ");
    System.err.flush();
      
    String s1 = br.readLine().trim();
    if(s1.length() == 0) return true;
    if(s1.equals("q")) return false;
      
    Language language = Execution.context().language();
    AnaphoraImpl a   = (AnaphoraImpl)Execution.context().languageanalysis().getAnnotatorByName(Anaphora.NAME,language);
    if(a == null){
      throw new Exception("Failed to locate Anaphora for language = " + language);
    }
    Sentence sr = Execution.context().languageanalysis().newSentence(s1);
    System.err.println("QUESTION >>>>\n" + sr + "\n<<<<< QUESTION");
    
    Matcher matcher = new SentenceMatcher(sr);
    for (int i=0;i<a.expressions.length;i++){
      if(a.types[i] == null) continue;
      VariableInstantiation vi = matcher.match(a.expressions[i],2);
      System.err.println("Matching expression = [" + a.expressions[i] + "] returned = [" + vi + "].");
    }
    return true;
  }
   
  private static void printCmd(){
    System.err.print("Command list:\n\t'sal' -> Show salience list for a question\n\t'res' -> Test anaphora resolution\n\t'par' -> Get Parents used in semantic constraints on referring nps.\n\t'ref' -> Check if contains a referring expression.\n\t'q'  -> Quit this menu.\n\n Enter command > ");
    System.err.flush();
  }
  
  
  public static void command(BufferedReader br)throws Exception{
    // Loops until 'q' is given or a test routine returns false because 'q' was typed at its
    // prompt; an empty line just shows the menu again.
    while(true){
      printCmd();
      String command = br.readLine().trim();
      command = command.toLowerCase();
      if(command.length() == 0) continue;
      if(command.equals("q")) return;
      else if(command.equals("res")) {
        if (!testResolve(br)) return;
      }  
      else if(command.equals("sal")){
        if (!testSalience(br)) return;
      }else if (command.equals("par")){
        if (!checkParents(br)) return;
      }else if (command.equals("ref")){
        if (!checkReferringEx(br)) return;
      }else{
        System.err.println("I didn't understand '" + command + "'. Please try again.");
      }
      System.err.flush();
    }
  }
   
  
     
  /** ----------------------------------------------------------------- */
  /** Implementation and Privates.                                      */
  /** (do not use these thinking that they will be around for ever)     */
  /** ----------------------------------------------------------------- */
  private boolean isInit; 
  private int     threshold;
  private IMLExpression[] expressions;
  private TYPE[]  types;
  private List    lookupList;
  private boolean inSentence;
    
  /** ---------------------------------------------------------------- */
    
  private static final String eKey = "expression";
  private static final String tKey = "threshold";
  private static final String lKey = "lookup";
  private static final String rKey = "resolveInSentence";
  private static final String iKey = "iml";
    
  private static final int SYNSET_ID = 5;    

  private static final int BRACKET_ID = 3;
  private static final int LABEL_ID = 6;
  private static final int POS_ID   = 2;
  private static final int SC_ID	= 7;
  private static final int BUFFER_SIZE = 64;
  private static final String np = "NP";
  private static final String prp = "PRP";
  private static final String prps = "PRP$";
  private static final String wp = "WP";
  private static final String wps = "WP$";
  private static final String cc = "CC";
  private static final String ex = "EX";
  private static final String cd = "CD";
  private static final String dt = "DT";
  private static final String md = "MD";
    
    
  private Annotations annotations = new Annotations(); // saves the annotations of resolved references
    


}
