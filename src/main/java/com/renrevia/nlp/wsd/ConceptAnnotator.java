/*
 * Annotates a sentence with ontology matches. From each token the matcher extends a span step by
 * step and reports matches on the way. The last match found is annotated with its lemmas and
 * concepts, and earlier matches from that token only when none of its concepts is subsuming.
 * Tokens past the last annotated span whose own match is not annotated are marked unknown.
 */
package com.renrevia.nlp.wsd;

import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.dictionary.ontology.match.MatchState;
import com.renrevia.dictionary.ontology.match.OntologyMatcher;
import com.renrevia.infra.Execution;
import com.renrevia.match.Range;
import com.renrevia.match.SimpleRange;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.util.Annotations;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConceptAnnotator
  implements WordSenseDisambiguator, Annotator
{
  private static final int SYNSET_ID = 5;
  private static final int LEMMA_ID = 4;
  private static final int UNKNOWN_ID = 9;
  private static final int AMBIGUOUS_ID = 10;
  private static final int POS = 2;

  private static final String POS_SELECTOR = "posSelector";
  private static final String STRICT_POS = "strictPOS";

  private POSSelector _posSelector = null;
  private boolean _disambiguateByPOS = false;

  /**
   * strictPOS is optional but, when present, must be a Boolean; posSelector must be set whenever
   * strictPOS is true, because disambiguate calls it without a check.
   */
  @SuppressWarnings("unchecked")
  public ConceptAnnotator(Map config)
  {
    if (config.containsKey(STRICT_POS))
      _disambiguateByPOS = ((Boolean)config.get(STRICT_POS)).booleanValue();
    _posSelector = ((POSSelector)config.get(POS_SELECTOR));
  }

  public String name()
  {
    return "WordSenseDisambiguator";
  }

  public void annotate(Sentence sentence)
    throws AnnotatorException
  {
    try
    {
      ConceptAnnotator.this.annotateLocal(sentence);
    }
    catch (Exception e)
    {
      throw new AnnotatorException("WordSenseDisambiguator", e);
    }
  }

  private void annotateLocal(Sentence sentence)
    throws Exception
  {
    OntologyService ontology = Execution.context().ontology();
    OntologyMatcher matcher = ontology.getMatcher();
    MatchState state = matcher.getMatchState(sentence);

    @SuppressWarnings("unchecked")
    List matches = new ArrayList();
    TIntArrayList matchEnds = new TIntArrayList();
    Set concepts = new THashSet();
    Annotations annotations = new Annotations();

    // prevEnd and prevSubsumes describe the last annotated span and carry across start tokens;
    // starting at -1 lets token 0 be marked unknown when nothing is annotated there.
    int prevEnd = -1;
    boolean prevSubsumes = false;
    boolean done;
    for (int i = 0; i < sentence.size(); i++)
    {
      // matches and matchEnds grow in step, so the k-th end belongs to the k-th match.
      state.reset(i);
      matches.clear();
      matchEnds.clear();

      int end = 0;
      done = false;
      while ((!done) && (state.getEnd() < sentence.size()))
      {
        end = state.getEnd();
        state.advance();

        // 0 stops, 1 keeps extending, 2 records and keeps extending, and 3 falls into 2 to record
        // and then stop; end is read before advance, so a recorded end is the one before the step
        // that produced the match.
        switch (matcher.matchable(state))
        {
        case 0:
          done = true;
          break;

        case 1:
          break;
        case 3:
          done = true;
        case 2:
          matches.add(matcher.getMatch(state));
          matchEnds.add(end);
        }
      }

      if (matches.size() > 0)
      {
        end = matchEnds.remove(matchEnds.size() - 1);

        // A span is skipped only when it ends no later than the previous one and that one was
        // subsuming. Example: a subsuming span ended at 3; at i = 1 a match ending at 2 is
        // skipped, and 1 is not past 3, so no unknown mark is added either.
        if ((end > prevEnd) || (!prevSubsumes))
        {
          concepts.clear();
          Lemma[] match = (Lemma[])matches.remove(matches.size() - 1);
          prevSubsumes = annotate(sentence, matches, match, i, end, matchEnds, concepts, annotations);

          prevEnd = end;
        }
        else if (i > prevEnd)
        {
          sentence.add(UNKNOWN_ID, i, Boolean.TRUE);
        }
      }
      else if (i > prevEnd) {
        sentence.add(UNKNOWN_ID, i, Boolean.TRUE);
      }
    }
    // Concept annotations reach the sentence only after subsume() has run over the whole list;
    // null slots are skipped.
    annotations.subsume();

    for (int i = 0; i <= annotations.index(); i++)
    {
      Annotation a = annotations.get(i);
      if (a != null)
        sentence.add(a);
    }
  }

  /**
   * Annotates each lemma over start..end and the union of their concepts; when none is subsuming,
   * each inner match is annotated from start to its own end with null inner lists, so the
   * recursion stops after one level.
   */
  private boolean annotate(Sentence sentence, List innerMatches, Lemma[] lemmas, int start, int end, TIntArrayList ends, Set concepts, Annotations annotations)
    throws Exception
  {
    Range r = new SimpleRange(start, end);

    for (int i = 0; i < lemmas.length; i++)
    {
      Annotations.annotate(sentence, LEMMA_ID, r, lemmas[i]);
      concepts.addAll(lemmas[i].getConcepts());
    }

    boolean subsumes = annotate(sentence, r, concepts, annotations);

    if ((!subsumes) && (innerMatches != null))
    {
      for (int i = 0; i < innerMatches.size(); i++)
      {
        concepts.clear();
        Lemma[] innerLemmas = (Lemma[])innerMatches.get(i);
        annotate(sentence, null, innerLemmas, start, ends.get(i), null, concepts, annotations);
      }

    }

    return subsumes;
  }

  /**
   * Queues one SYNSET_ID annotation per concept, after POS filtering when enabled, and returns
   * whether any concept is subsuming.
   */
  private boolean annotate(Sentence sentence, Range r, Set concepts, Annotations annotations)
    throws Exception
  {
    boolean subsumes = false;

    if (this._disambiguateByPOS)
    {
      sentence.checkStatus(POS);
      concepts = disambiguate(sentence, r, concepts);
    }

    Iterator i = concepts.iterator();
    while (i.hasNext())
    {
      Concept concept = (Concept)i.next();

      annotations.add(sentence.newAnnotation(SYNSET_ID, r.toIntArray(), concept));
      subsumes = (subsumes) || (concept.isSubsuming());
    }

    if (concepts.size() > 1)
      Annotations.annotate(sentence, AMBIGUOUS_ID, r, concepts);
    return subsumes;
  }

  /**
   * A null result means no restriction; otherwise the tags are a Set or one value, and a concept
   * stays when its upper-cased POS is in the set, equals that value, or is ANY.
   */
  private Set disambiguate(Sentence sentence, Range r, Set concepts)
    throws Exception
  {
    Object posTags = this._posSelector.getAllowedPOSTags(sentence, r);
    if (posTags == null) {
      return concepts;
    }
    boolean isSet = posTags instanceof Set;

    Set newConcepts = new THashSet();
    Iterator i = concepts.iterator();
    while (i.hasNext())
    {
      Concept concept = (Concept)i.next();
      String pos = concept.getPOS().toUpperCase();

      if ((pos != null) && (((!isSet) || (!((Set)posTags).contains(pos))) && (!posTags.equals(pos)) && (!pos.equals("ANY"))))
      {
        continue;
      }

      newConcepts.add(concept);
    }

    return newConcepts;
  }

  public static final void main(String[] args) throws Exception {
    Sentence sentence = Execution.context().languageanalysis().newSentence("personal");
    System.out.println(sentence);
  }
}
