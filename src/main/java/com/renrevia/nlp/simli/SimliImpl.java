/*
 * Annotates a sentence with the ontology concepts whose IML patterns match it. annotate matches
 * every IML attribute through a wrapper expression and gathers the matched ranges per concept in a
 * SimliProcedure. When anything matched, existing SYNSET annotations are merged into that map and
 * then removed. Subsuming concepts then delete ranges they strictly contain, and the remaining
 * ranges are written back as synset annotations, or as label plus synset annotations for
 * open-class concepts. A console mode built from command, match and show lets a user try
 * expressions and texts, using DEBUG to silence annotate while a test sentence is built.
 */
package com.renrevia.nlp.simli;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.AttributeIterator;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.MatchException;
import com.renrevia.match.Matcher;
import com.renrevia.match.Range;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLWordForm;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.util.Annotations;
import com.renrevia.util.i18n.Language;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("rawtypes")
public class SimliImpl implements Simli, ISentenceConstants, ILogConstants
{
  /**
   * This fixed type index is used by the private annotate methods, while annotate(Sentence) looks
   * the synset type up by the name SYNSET.
   */
  private static final int SYNSET_ID = 5;
  private static final int STEM_ID = 1;
  private static final int OC_ID = 8;
  /**
   * When true, annotate returns at once. The flag belongs to each instance, and createSentence
   * sets and clears it.
   */
  private boolean DEBUG = false;
  private static final String VAR = "CONCEPT";
  private static final String VAR_ALL = "VAR_ALL";
  /**
   * This template is an IMLOr with one placeholder word-form bound to VAR_ALL. annotate puts each
   * concept's IML into slot 0 of a copy, so SimliProcedure can fall back to the VAR_ALL range when
   * no CONCEPT variable is bound.
   */
  private static final IMLExpression IML_WRAPPER;
  static
  {
    new String("$Id: SimliImpl.java 42649 2012-06-18 16:26:55Z author.one@example.com $");
    try {
      IML_WRAPPER = new IMLOr(Collections.singletonList(new IMLWordForm("temp")));
      

      IML_WRAPPER.setVar("VAR_ALL");
    } catch (MatchException me) {
      // A failure here surfaces as a runtime exception while the class is being initialized.
      throw new RenreviaRuntimeException(me);
    }
  }
  
  /**
   * Starts as true and is overwritten only by a non-null nlp.openclass-runtime value read in the
   * constructor.
   */
  private boolean enabled = true;
  
  public void annotate(Sentence sentence) throws AnnotatorException
  {
    if (DEBUG) {
      return;
    }
    if (!enabled) {
      return;
    }
    boolean matchFound = false;
    try
    {
      OntologyService o = Execution.context().ontology();
      Matcher matcher = new SentenceMatcher(sentence);
      AttributeIterator it = o.getData().getAllAttributes(2, OntologyAttribute.IML);
      // setSubExpression below is applied to this clone, not to the static template. The same
      // procedure p collects the ranges for every concept in this call.
      IMLOr wrapper = (IMLOr)IML_WRAPPER.clone();
      SimliProcedure p = new SimliProcedure();
      while (it.next())
      {
        Concept concept = (Concept)it.entity();
        IMLExpression i = (IMLExpression)it.attribute();
        // An ontology entry with no IML is logged and skipped, and the loop goes on.
        if (i == null)
        {
          Execution.context().log().event(0, "SIMLI_IMPL_EMPTY_ONTOLOGY_IML", concept);
        }
        else
        {
          wrapper.setSubExpression(0, i);
          // setConcept runs before forEach so that every instantiated range is filed under this
          // concept. The first range ever recorded for the concept is then passed to addSynSet on
          // the matcher.
          VariableInstantiation vi = matcher.match(wrapper, 2);
          if (vi != null)
          {
            p.setConcept(concept);
            vi.forEach(p);
            matcher.addSynSet(concept, (Range)((List)p.matchConcepts.get(concept)).get(0));
            matchFound = true;
          }
        }
      }
      
      // Only when something matched, existing SYNSET annotations are added to matchConcepts as
      // ranges of their concepts. The whole SYNSET type is then removed, and all synsets are
      // rewritten below from the merged map. For example, an earlier synset for concept C at
      // tokens 2 to 3 becomes a range of C and is added again later unless a subsuming range
      // removes it.
      if (matchFound) {
        for (int i = 0; i < sentence.size(); i++)
        {
          List l = sentence.get(sentence.type("SYNSET"), i);
          if (l != null)
          {
            for (int j = 0; j < l.size(); j++)
            {
              Annotation annotation = (Annotation)l.get(j);
              Concept concept = (Concept)annotation.value;
              Range r = new SimpleRange(annotation.getStart(), annotation.getEnd());
              p.setConceptRange(concept, r);
            }
          }
        }
        sentence.remove(sentence.type("SYNSET"));
      }
      // subsume edits the range lists and never the map's keys, so this key iterator stays valid.
      // Only concepts flagged as subsuming prune the other lists.
      Iterator conceptKey = p.matchConcepts.keySet().iterator();
      while (conceptKey.hasNext())
      {
        Concept concept = (Concept)conceptKey.next();
        if ((concept.isSubsuming()) && (p.matchConcepts.get(concept) != null))
        {
          subsume(p.matchConcepts, (List)p.matchConcepts.get(concept));
        }
      }
      
      conceptKey = p.matchConcepts.keySet().iterator();
      // Groups concepts by range. Each range key maps to the concepts that matched it, and the
      // TreeMap keeps the keys in Range order. For example, C1 and C2 both matched at the same
      // range give one key holding [C1, C2]. Concepts whose lists are empty after pruning add
      // nothing.
      TreeMap sortedConcept = new TreeMap();
      while (conceptKey.hasNext())
      {
        Concept concept = (Concept)conceptKey.next();
        List ranges = (ArrayList)p.matchConcepts.get(concept);
        if ((ranges != null) && (!ranges.isEmpty())) {
          for (int i = 0; i < ranges.size(); i++)
          {
            Range r = (Range)ranges.get(i);
            List concepts = null;
            if (sortedConcept.containsKey(r))
            {
              concepts = (ArrayList)sortedConcept.get(r);
              concepts.add(concept);
            }
            else
            {
              concepts = new ArrayList();
              concepts.add(concept);
            }
            sortedConcept.put(r, concepts);
          }
        }
      }
      
      // Annotations are written range by range in key order, and the concepts of one range in the
      // order they were grouped.
      Iterator SortedRanges = sortedConcept.keySet().iterator();
      while (SortedRanges.hasNext())
      {
        Range r = (Range)SortedRanges.next();
        List concepts = (List)sortedConcept.get(r);
        for (int i = 0; i < concepts.size(); i++)
        {
          Concept concept = (Concept)concepts.get(i);
          annotate(sentence, r, concept, matcher);
        }
      }
      
    }
    catch (SentenceException se)
    {
      throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR", new Object[] { "Simli" }, se);
    }
    catch (MatchException me)
    {
      throw new AnnotatorException("SIMLI_IMPL_IML_MATCHER_ERROR", me);
    }
    catch (OntologyException oe)
    {
      throw new AnnotatorException("SIMLI_IMPL_ONTOLOGY_ERROR", oe);
    }
  }
  
  /**
   * For each non-null range r in the list, removes from every concept's list, including the list
   * passed in, any non-null range that r.includes reports as contained and that is not rangeEqual
   * to r. k is stepped back after each removal so that the element shifted into slot k is also
   * checked. Ranges equal to r therefore survive.
   */
  private void subsume(Map matchConcepts, List range)
  {
    for (int i = 0; i < range.size(); i++)
    {
      Range r = (Range)range.get(i);
      if (r != null)
      {
        Collection values = matchConcepts.values();
        Iterator it = values.iterator();
        while (it.hasNext())
        {
          ArrayList ranges = (ArrayList)it.next();
          for (int k = 0; k < ranges.size(); k++)
          {
            Range subRange = (Range)ranges.get(k);
            if ((subRange != null) && (!r.rangeEqual(subRange)) && 
              (r.includes(subRange)))
            {
              ranges.remove(k);
              k--;
            }
          }
        }
      }
    }
  }
  
  public String name()
  {
    return "Simli";
  }
  
  /**
   * A concept is open-class only when its OPENCLASS attribute is Boolean true; null counts as
   * false. Other concepts get a synset annotation at the first element of r.toIntArray(), unless
   * one for the same concept already starts there. They are then registered with the matcher
   * through addSynSet.
   */
  private void annotate(Sentence s, Range r, Concept concept, Matcher matcher) throws SentenceException, MatchException, OntologyException
  {
    Boolean isOC = (Boolean)concept.getAttribute(OntologyAttribute.OPENCLASS);
    if ((isOC != null) && (isOC.booleanValue())) {
      annotateOpenClass(s, r, concept, matcher);
    } else {
      int[] start_len = r.toIntArray();
      if (!s.contains(SYNSET_ID, start_len[0], concept))
      {
        s.add(SYNSET_ID, start_len, concept);
        matcher.addSynSet(concept, r);
      }
    }
  }
  
  /**
   * Nothing happens if a synset for this concept already starts at r. Otherwise the label is the
   * text after the last ':' of concept.toString(), minus its final character: "c:Name]" gives
   * index 1, so substring(2, 6) is "Name". The concept receives two LABEL annotations, the label
   * itself and "OPEN_CLASS", plus a synset, and is registered through addOpenClass instead of
   * addSynSet.
   */
  private void annotateOpenClass(Sentence s, Range r, Concept concept, Matcher matcher)
    throws SentenceException, MatchException, OntologyException
  {
    if (!s.contains(SYNSET_ID, r.start(), concept))
    {
      int[] start_len = r.toIntArray();
      String temp = concept.toString();
      int index = temp.lastIndexOf(':');
      String labelName = temp.substring(index + 1, temp.length() - 1);
      
      s.add(s.type("LABEL"), r, labelName);
      s.add(SYNSET_ID, start_len, concept);
      s.add(s.type("LABEL"), r, "OPEN_CLASS");
      matcher.addOpenClass(concept, r);
    }
  }
  
  /**
   * Gathers instantiated ranges in two ways: viList holds all of them in arrival order, and
   * matchConcepts holds them per concept. The VariableInstantiation argument of the public
   * constructor is ignored.
   */
  static class SimliProcedure implements VariableInstantiation.Procedure
  {
    ArrayList viList = null;
    Range[] vi = null;
    HashMap matchConcepts = null;
    Concept concept;
    
    public void execute(Map instantiations)
    {
      // The CONCEPT binding takes priority and VAR_ALL is the fallback. An instantiation with
      // neither binding adds nothing. If no concept has been set, ranges are filed under a null
      // key.
      Range range = (Range)instantiations.get("CONCEPT");
      if (range == null) {
        range = (Range)instantiations.get("VAR_ALL");
      }
      if (range == null) {
        return;
      }
      this.viList.add(range);
      setConceptRange(this.concept, range);
    }
    
    /**
     * Copies viList into an array for show, which prunes and walks that array.
     */
    public void setVI()
    {
      this.vi = ((Range[])this.viList.toArray(new Range[this.viList.size()]));
    }
    

    public void setConcept(Concept c){
    	this.concept = c;
    }
    
    private SimliProcedure()
    {
      this(null);
    }
    

    public SimliProcedure(VariableInstantiation vi)
    {
      this.viList = new ArrayList();
      this.matchConcepts = new HashMap();
    }
    
    @SuppressWarnings("unchecked")
	public void setConceptRange(Concept concept, Range r)
    {
      // Appends r to the concept's list, keeping duplicates, so the same range can be listed twice
      // for one concept.
      if (this.matchConcepts.containsKey(concept))
      {
        List val = (ArrayList)this.matchConcepts.get(concept);
        val.add(r);
        this.matchConcepts.put(concept, val);
      }
      else
      {
        List val = new ArrayList();
        val.add(r);
        this.matchConcepts.put(concept, val);
      }
    }
  }
  
  private synchronized void startDbg()
  {
    DEBUG = true;
  }
  
  private synchronized void endDbg() {
    DEBUG = false;
  }
  
  /**
   * The Simli annotator for the context language is silenced while the sentence is built and its
   * SYNSET type is checked, so any annotate call during that step returns at once. The console
   * code then matches or annotates by hand.
   */
  private static Sentence createSentence(String text) throws Exception
  {
    Language language = Execution.context().language();
    SimliImpl sim = (SimliImpl)Execution.context().languageanalysis().getAnnotatorByName("Simli", language);
    if (sim == null) throw new Exception("Fail to find SimliImpl by language = " + language);
    sim.startDbg();
    Sentence sent = Execution.context().languageanalysis().newSentence(text);
    sent.checkStatus(sent.type("SYNSET"));
    sim.endDbg();
    return sent;
  }
  
  /**
   * Reads an expression and then a text. An empty line returns true, which keeps the console
   * running, and "q" returns false, which ends it. The three printed outcomes are: no match
   * (null), a match without bindings (empty), or a match with its bindings.
   */
  private static boolean match(BufferedReader br) throws Exception
  {
    System.err.print("\n\nEnter IML Expression (to quit type 'q')> ");
    System.err.flush();
    String exp = br.readLine().trim();
    if (exp.length() == 0) {
      return true;
    }
    if (exp.equals("q")) {
      return false;
    }
    System.err.print("\n\nEnter sentence to match against (to quit type 'q')> ");
    System.err.flush();
    String s = br.readLine().trim();
    if (s.length() == 0) {
      return true;
    }
    if (s.equals("q")) {
      return false;
    }
    IMLExpression i = IMLExpression.fromString(exp);i.expandVIL();
    Sentence sent = createSentence(s);
    Matcher m = new SentenceMatcher(sent);
    VariableInstantiation vi = m.match(i, 3);
    if (vi == null) {
      System.err.println("No matches found.");
    } else if (vi.isEmpty()) {
      System.err.println("IML = [" + i + "]. A match was found with no instantiations.");
    } else {
      System.err.println("IML = [" + i + "]. A match was found with the following instantiations:" + vi);
    }
    return true;
  }
  
  /**
   * Matches every ontology IML directly, without the wrapper, against the user's text and prints
   * each match. For matches that have bindings, the collected ranges are pruned and then annotated
   * onto the test sentence through the instance's private annotate.
   */
  private static boolean show(BufferedReader br) throws Exception {
    System.err.print("\n\nPlease enter the text to check for IML matches (to quit type 'q')> ");
    System.err.flush();
    String s = br.readLine().trim();
    if (s.length() == 0) {
      return true;
    }
    if (s.equals("q")) {
      return false;
    }
    Language language = Execution.context().language();
    SimliImpl sim = (SimliImpl)Execution.context().languageanalysis().getAnnotatorByName("Simli", language);
    if (sim == null) {
      throw new Exception("Failed to get SimliImpl with language = " + language);
    }
    OntologyService o = Execution.context().ontology();
    Sentence sent = createSentence(s);
    Matcher matcher = new SentenceMatcher(sent);
    AttributeIterator it = o.getData().getAllAttributes(2, OntologyAttribute.IML);
    while (it.next()) {
      Concept concept = (Concept)it.entity();
      IMLExpression i = (IMLExpression)it.attribute();
      VariableInstantiation vi = matcher.match(i, 2);
      if (vi == null) {
          continue;
      }
      if (vi.isEmpty()) {
        System.err.println("Concept = " + concept + " IML = [" + i + "]. A match was found with no instantiations.");
      } else
      {
        System.err.println("Concept = " + concept + " IML = [" + i + "]. A match was found with the following instantiations:" + vi);
        // A fresh procedure is used per concept and setConcept is never called. Its ranges still
        // reach viList, which is what this method reads.
        SimliProcedure p = new SimliProcedure();
        vi.forEach(p);
        p.setVI();
        // Entries of p.vi that are null afterwards are skipped in the loop below.
        Annotations.subsume(p.vi, p.vi.length - 1);
        for (int j = 0; j < p.vi.length; j++) {
          if (p.vi[j] != null) {
            sim.annotate(sent, p.vi[j], concept, matcher);
          }
        }
      }
    }
    return true;
  }
  
  /**
   * Reads commands trimmed and lower-cased, so " MATCH " works. Typing "q", or a helper returning
   * false, ends the loop, and any other word prints a message and prompts again.
   */
  public static void command(BufferedReader br) throws Exception
  {
    while (true) {
      printCmd();
      String command = br.readLine().toLowerCase().trim();
      if (command.equals("q")) {
        break;
      }
      if (command.equals("match")) { if (!match(br)) break;
      } else if (command.equals("show")) { if (!show(br)) break;
      } else {
        System.err.println("I didn't understand '" + command + "'. Please try again.");
      }
      System.err.flush();
    }
  }
  
  private static void printCmd()
  {
    System.err.print("Command list:\n\t'match' -> Match IML expression against text.\n\t'show' -> Show which IML entries string matches.\n\t'q'  -> Quit.\n\n Enter command > ");
    

    System.err.flush();
  }
  

  /**
   * Reads nlp.openclass-runtime as a Boolean. A configuration error is logged, and both that error
   * and a null value leave enabled at true.
   */
  public SimliImpl(){ 
	Boolean enabled_config = null;
    try {
      enabled_config =(Boolean)  ((Execution.context().config().get( new Key("nlp.openclass-runtime"))));
    }
    catch (ConfigException ce) {
      Execution.context().log().event(0, "SIMLI_CANNOT_OBTAIN_CONFIG_OPENCLASS");
    }
    if (enabled_config != null) enabled = enabled_config.booleanValue();
  }
  
}
