/*
 * Adds phrase brackets to a sentence. It gathers each token with its single POS annotation, asks
 * the shared grok analyser for one chunk tag per token, groups each tag run into a span, and
 * records the span under the BRACKET and LABEL types. Noun phrases drop a leading determiner and
 * are kept only at one to three tokens. Those whose tokens have near-equal document frequencies
 * also get a RIGID_PHRASE label. Type ids are resolved on the first annotate and cached.
 */
package com.renrevia.nlp.bracket;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.match.Range;
import com.renrevia.match.SimpleRange;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.grok.GrokAnalysis;
import com.renrevia.nlp.grok.GrokAnalysisException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Annotates sentence with phrase brackets.
 */
public class BracketAnnotator
  implements Annotator, ISentenceConstants
{
  static
  {
    new String("$Id: BracketAnnotator.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }


  /** The name of this resource. */
  public static final String NAME = "BracketAnnotator";

  /** The grok analyser key. */
  private static final String gKey = "grok";

  /**
   * Constructor.
   *
   * @param config the configuration.
   * @throws ConfigException if failure.
   */
  public BracketAnnotator(Map config) throws ConfigException
  {
    // The analyser is read from the config under the "grok" key and is not checked here.
    grok = (GrokAnalysis) config.get(gKey);
  }

  /** @see com.renrevia.nlp.Annotator#annotate(com.renrevia.nlp.Sentence) */
  public void annotate(Sentence sentence) throws AnnotatorException
  {
    // A disabled analyser leaves the sentence untouched, even before the type ids are resolved.
    if (!grok.isEnabled())
      return;

    setIds(sentence);

    int size = sentence.size();
    List tokens = new ArrayList(size);
    List pos = new ArrayList(size);

    try
    {
      for (int i = 0; i < size; i++)
      {
        tokens.add(sentence.token(i));
        // Each token must carry exactly one POS annotation, or checkAnnotations throws.
        List annotations = sentence.get(posId, i);
        Annotation annotation = checkAnnotations(annotations);
        pos.add(annotation.value);
      }

      List brackets;
      // Calls on the shared analyser are serialized so concurrent annotations don't interleave.
      synchronized (grok)
      {
        brackets = grok.analyzeBracket(tokens, pos);
      }

      if (brackets == null)
        return;

      // The tag count must equal the token count so that tag indexes line up with pos and sentence
      // positions.
      checkBrackets(brackets, tokens);

      int start = 0, end = 0;
      while (start < brackets.size())
      {
        // Tags starting with "O" are outside any phrase and are skipped one token at a time.
        if (((String) brackets.get(start)).startsWith("O"))
        {
          start++;
          continue;
        }
        end = getBracketEnd(start, brackets);
        // Dropping the two-character prefix, such as "B-", leaves the phrase type, for example
        // "NP".
        String br = ((String) brackets.get(start)).substring(2);

        int modifiedStart= start;
        boolean validBracket = true;
        boolean validRigidPhrase= false;
        if (br.equals("NP"))
        {
          // For example, the tags B-NP I-NP I-NP over "the big dog", with DT first, give
          // modifiedStart 1, end 2 and len 2, which is valid.
          if (((String) pos.get(start)).equals("DT"))
            modifiedStart++;

          int len = end - modifiedStart + 1;
          // A noun phrase made only of a determiner gives modifiedStart = end + 1, so len is 0 and
          // the phrase is rejected.
          if (len > 3)
            validBracket = false;
          else if (len < 1)
            validBracket = false;

          if (validBracket)
            validRigidPhrase = validRigidPhrase(sentence, modifiedStart, end);
        }

        //if its a rigid phrase then it should be a bracket also
        if (validBracket)
        {
          // Only noun phrases can be rejected; brackets of every other type are always added.
          Range r = new SimpleRange(modifiedStart, end);
          sentence.add(bracketId, r, br);
          sentence.add(labelId, r, br);
          //if this bracket qualifies a rigid phrase then add it to its label list as an additional label
          if (validRigidPhrase)
            sentence.add(labelId, r, "RIGID_PHRASE");
        }
        // Scanning resumes after the span whether or not it was added.
        start= end + 1;
      }
    }
    catch (SentenceException se)
    {
      throw new AnnotatorException("BRACKET_ANNOTATION_FAILED_SENTENCE", se);
    }
    catch (GrokAnalysisException se)
    {
      throw new AnnotatorException("BRACKET_ANNOTATION_FAILED_GROK", se);
    }
  }

  // A phrase is rigid when every token's document frequency lies within 5% of the mean.
  private boolean validRigidPhrase(Sentence sentence, int start, int end)
  {
    boolean valid= true;
    ArchExecution context = ArchExecution.context();
    UnstructuredDataService UDS = context.getUDS();
    TIntArrayList DFList= new TIntArrayList();
    int DFSum= 0;
    // A token absent from the string table (id 0 or less), or one whose lookup throws, counts as
    // document frequency 0.
    for (int i= start; i <= end; i++)
    {
      int DF= 0;
      try
      {
        int tokenID = context.stringtable().indexOf(sentence.token(i), StringTable.TableType.TOKEN);
        if (tokenID > 0)
          DF= UDS.getDocumentFrequency(tokenID);
   	  }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      DFSum+= DF;
      DFList.add(DF);
    }
    int len= end - start + 1;
    // For example, DFs 100 and 104 give mean 102 and bounds 96.9 to 107.1, so the phrase is rigid.
    // DFs 100 and 120 give mean 110 and bounds 104.5 to 115.5, so it is not. All-zero DFs give
    // bounds of 0 and pass.
    float meanDF= ((float) DFSum)/len;
    float variance= 0.05f;
    int minDF= 0;
    float lowerBound = meanDF * (1 - variance);
    float upperBound = meanDF * (1 + variance);
    for (int i= 0; i < len; i++)
    {
      int DF = DFList.get(i);
      if (DF < minDF)
      {
        valid= false;
        break;
      }
      if (DF < lowerBound || DF > upperBound)
      {
        valid= false;
        break;
      }
    }
    return valid;
  }

  /** @see com.renrevia.nlp.Annotator#name() */
  public String name()
  {
    return NAME;
  }

  /**
   * Extends over the following "I-" tags that end with the same type and returns the last index.
   * For example, B-NP I-NP B-VP from 0 returns 1.
   */
  private int getBracketEnd(int start, List brackets)
  {
    String type = ((String) brackets.get(start)).substring(2);
    int pos = start + 1;
    while (pos < brackets.size()
        && ((String) brackets.get(pos)).startsWith("I-")
        && ((String) brackets.get(pos)).endsWith(type))
      pos++;
    return pos - 1;
  }

  private Annotation checkAnnotations(List annotations)
    throws AnnotatorException
  {
    if (annotations == null || annotations.size() < 1)
      throw new AnnotatorException("BRACKET_ANNOTATOR_MISSING_REQUIRED_ANNOTATION");
    if (annotations.size() > 1)
      throw new AnnotatorException("BRACKET_ANNOTATOR_UNEXPECTED_ANNOTATIONS",
        new Object[]{annotations});

    return (Annotation) annotations.get(0);
  }

  private void checkBrackets(List brackets, List tokens)
      throws AnnotatorException
  {
    if (brackets.size() != tokens.size())
      throw new AnnotatorException("GROK_RETURNED_INCOMPLETE_TAG");
  }

  /**
   * Guarded by bracketId and synchronized, so ids are looked up once per annotator; every later
   * sentence reuses the first sentence's ids.
   */
  private synchronized void setIds(Sentence sentence)
    throws AnnotatorException
  {
    if (bracketId != -1)
      return;

    posId = sentence.type("POS");
    bracketId = sentence.type("BRACKET");
    labelId = sentence.type("LABEL");
    if (bracketId == -1 || posId == -1 || labelId == -1)
      throw new AnnotatorException("BRACKET_ANNOTATOR_MISSING_TYPES",
        new Object[] { "POS", "BRACKET", "LABEL" });
  }

  private GrokAnalysis grok;
  private int labelId = -1, bracketId = -1, posId = -1;
}
