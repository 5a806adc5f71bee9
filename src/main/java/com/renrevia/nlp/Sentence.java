/*
 * Holds one tokenized sentence with typed annotations over its tokens, and runs each type's
 * annotator lazily the first time that type is read. Types are small integers that index the
 * configured type names. Every annotation is filed three ways: by type, by type and each token it
 * covers, and by type and value. The add and remove methods keep those three caches in step under
 * the instance lock. The caches are built by resetCache, which setTokens calls when the token
 * count changes. Logging, toString and the custom serialization all read back through the same
 * caches, and the static methods drive a sentence from the console for timing and inspection.
 */
package com.renrevia.nlp;

import com.renrevia.dictionary.ontology.OntologyAttribute;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.Lemma;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.Range;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.tokenize.Tokenizer;
import com.renrevia.nlp.util.Containers;
import com.renrevia.nlp.util.OLTResults;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.perf.Timer;
import com.oracle.OLT.OLTException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Sentence implements ISentenceConstants, ILogConstants, Serializable {
   static
   {
      new String("$Id: Sentence.java 54898 2013-11-04 16:02:13Z dev@vcs.example $");
   }

   protected Language language;
   protected String[] types;
   protected Annotator[] annotators;
   /**
    * status[i] becomes true once type i has been annotated, or once an annotator of the same class
    * has run for another type.
    */
   protected boolean[] status;

   protected String sentence, originalSentence;
   /**
    * tokens is the current, possibly normalized, form. original holds the form from before
    * setNormalizedTokens; right after setTokens both point to the same array.
    */
   protected String[] tokens, original;
   protected Tokenizer tokenizer;
   protected Normalizer normalizer;
   /**
    * One separator per token. setTokens and readObject fill it with single spaces, and
    * setSeparators replaces it wholesale.
    */
   protected String[] separators;
   /**
    * Transient, so it is not part of the serialized form; get3rdPartyResults returns it as is.
    */
   protected transient Object externalResults;
   protected OLTResults oltResults;

   /**
    * Leaves every field null, so types, annotators and caches must be assigned before any indexed
    * method is called.
    */
   protected Sentence() throws com.renrevia.nlp.SentenceException
   {
   }

   /**
    * Looks up the language's SentenceConfig from the context's language analysis service and
    * passes it to the private constructor.
    */
   protected Sentence(Language language) throws com.renrevia.nlp.SentenceException
   {
      this(((LanguageAnalysisService)Execution.context().languageanalysis()).getConfig(language));
   }

   /**
    * Selects the config by both language and mode, for example the "default" and "IndexMatcher"
    * modes that main uses.
    */
   protected Sentence(Language language, String mode) throws com.renrevia.nlp.SentenceException
   {
      this(((LanguageAnalysisService)Execution.context().languageanalysis()).getConfig(language, mode));
   }

   /**
    * The arrays are assigned, not copied, so register writes into the config's own annotators
    * array. status starts all false, so every type annotates on its first read. The caches stay
    * null until setTokens runs.
    */
   private Sentence(SentenceConfig config) throws com.renrevia.nlp.SentenceException
   {
      types = config.types;
      annotators = config.annotators;
      language = config.language;
      status = new boolean[types.length];
      tokenizer = config.tokenizer;
      normalizer = config.normalizer;
   }

   /* caches ************************************************************* */
   private void checkType(int type) throws com.renrevia.nlp.SentenceArgumentException
   {
      // Valid types run from 0 to types.length - 1. type(String) returns -1 for an unknown name,
      // and that value throws here.
      if (type < 0 || type >= types.length)
         throw new com.renrevia.nlp.SentenceArgumentException("TYPE", type, types.length);
   }

   private void checkToken(int token) throws com.renrevia.nlp.SentenceArgumentException
   {
      if (token < 0 || token >= tokens.length)
         throw new com.renrevia.nlp.SentenceArgumentException("TOKEN", token, tokens.length);
   }

   /**
    * Throws on the first index that is out of range; an empty array passes.
    */
   private void checkToken(int[] toks) throws com.renrevia.nlp.SentenceException
   {
      for (int i = 0; i < toks.length; i++)
         checkToken(toks[i]);
   }

   /**
    * Runs a type's annotator at most once. The flag is set before annotate, so a re-entrant get of
    * this type from inside the annotator returns at once instead of recursing. setStatus flags
    * every type served by the same annotator class, so that class runs once for all of them. There
    * is no range check here, so a direct call with a bad type throws
    * ArrayIndexOutOfBoundsException.
    */
   public void checkStatus(int type) throws AnnotatorException
   {
      if (status[type]) return;
      status[type] = true;
      if (annotators[type] != null)
      {
         setStatus(annotators[type].getClass());
         annotators[type].annotate(this);
      }
   }

   /**
    * Drops all annotations and sizes the caches to the current types and tokens. status is left
    * alone, so annotators that already ran do not run again.
    */
   protected void resetCache()
   {
      typeCache = new AnnotationList[types.length];
      typeValueCache = new HashMap[types.length];
      typeTokenCache = new AnnotationList[types.length][tokens.length];
   }

   private List[] typeCache; // caches annotations by type (e,g., SYNSET)
   private List[][] typeTokenCache; // caches by type and token (e.g. SYNSET
   // 0)
   private Map[] typeValueCache; // caches by type and value (e,g., SYNSET
   // command)

   private void setStatus(Class annotatorClass)
   {
      // Compares classes, not instances, so two annotator objects of the same class count as one.
      for (int i = 0; i < types.length; i++)
         if (annotators[i] != null && annotatorClass.equals(annotators[i].getClass()))
            status[i] = true;
   }

   /**
    * Runs annotation first, then returns the cache list itself rather than a copy. The result is
    * null when nothing of this type was ever added.
    */
   public List get(int type) throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      checkStatus(type);
      return typeCache[type];
   }

   /**
    * remove(List) copies its argument first, because removeType shrinks this very list while the
    * removal runs.
    */
   public synchronized void remove(int type) throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      remove(typeCache[type]);
   }

   public List get(int type, int token) throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      checkToken(token);
      checkStatus(type);
      return typeTokenCache[type][token];
   }

   public synchronized void remove(int type, int token) throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      checkToken(token);
      remove(typeTokenCache[type][token]);
   }

   /**
    * The value is used as a HashMap key, so lookup relies on its equals and hashCode. Returns null
    * both when the type has no values at all and when a value's last annotation was removed.
    */
   public List get(int type, Object value) throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      checkStatus(type);
      if (typeValueCache[type] == null)
         return null;
      else
         return (List)typeValueCache[type].get(value);
   }

   /**
    * Unlike get, this does not run the annotator. An unknown value passes null to remove(List),
    * which then returns at once.
    */
   public synchronized void remove(int type, Object value) throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      if (typeValueCache[type] == null)
         return;
      remove((List)typeValueCache[type].get(value));
   }

   /**
    * Any exception from the lookup, including a bad type, a bad token or a failing annotator, is
    * reported as false.
    */
   public boolean contains(int type, int token, Object value)
   {
      List c;
      try
      {
         c = get(type, token);
         if (c == null)
            return false;
      }
      catch (Exception e)
      {
         return false;
      }

      if (value == null)
      {
         for (int i = 0; i < c.size(); i++)
            if (c.get(i) == null)
               return true;
      }
      else
      {
         // Returns true on the first annotation whose value equals the requested one.
         for (int i = 0; i < c.size(); i++)
         {
            Annotation annotation = (Annotation)c.get(i);
            if (value.equals(annotation.value))
               return true;
         }
      }
      return false;
   }

   /**
    * Validates the type and every token index, then files the annotation in the type list, in each
    * covered token's list and under its value.
    */
   public synchronized void add(Annotation a) throws com.renrevia.nlp.SentenceException
   {
      checkType(a.type);
      checkToken(a.tokens);

      addType(a);
      addTypeToken(a);
      addTypeValue(a);

      a.setTypeString(types[a.type]);
   }

   /**
    * Builds an annotation with its type name set but does not file it; the tokens are neither
    * checked nor sorted.
    */
   public Annotation newAnnotation(int type, int[] tokens, Object value)
      throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      Annotation a = new Annotation(type, tokens, value);
      a.setTypeString(types[type]);
      return a;
   }

   /**
    * The type and token lists stay in place even when they become empty; only the value entry is
    * mapped to null.
    */
   public synchronized void remove(Annotation a) throws com.renrevia.nlp.SentenceException
   {
      checkType(a.type);
      checkToken(a.tokens);

      removeType(a);
      removeTypeToken(a);
      removeTypeValue(a);
   }

   private void addType(Annotation a)
   {
      List c = typeCache[a.type];
      if (c == null)
      {
         c = new AnnotationList();
         typeCache[a.type] = c;
      }
      AnnotationList aclist = (AnnotationList)c;
      // Each cache list is changed only between setModify(true) and setModify(false), the same
      // pattern every add and remove helper here follows.
      aclist.setModify(true);
      c.add(a);
      aclist.setModify(false);
   }

   private void removeType(Annotation a)
   {
      List c = typeCache[a.type];
      if (c == null) return;

      AnnotationList aclist = (AnnotationList)c;
      aclist.setModify(true);
      c.remove(a);
      aclist.setModify(false);
   }

   /**
    * An annotation that spans tokens 1, 2 and 3 is appended to three lists: [type][1], [type][2]
    * and [type][3].
    */
   private void addTypeToken(Annotation a)
   {
      for (int i = 0; i < a.tokens.length; i++)
      {
         List c = typeTokenCache[a.type][a.tokens[i]];
         if (c == null)
         {
            c = new AnnotationList();
            typeTokenCache[a.type][a.tokens[i]] = c;
         }
         AnnotationList aclist = (AnnotationList)c;
         aclist.setModify(true);
         c.add(a);
         aclist.setModify(false);
      }
   }

   private void removeTypeToken(Annotation a)
   {
      for (int i = 0; i < a.tokens.length; i++)
      {
         List c = typeTokenCache[a.type][a.tokens[i]];
         if (c != null)
         {
            AnnotationList aclist = (AnnotationList)c;
            aclist.setModify(true);
            c.remove(a);
            aclist.setModify(false);
         }
      }
   }

   private void addTypeValue(Annotation a)
   {
      Map map = typeValueCache[a.type];
      if (map == null)
      {
         map = new HashMap();
         typeValueCache[a.type] = map;
      }

      List c = (List)map.get(a.value);
      if (c == null)
      {
         c = new AnnotationList();
         map.put(a.value, c);
         // Marks the annotation that opened a value's list. After that list empties and is mapped
         // to null, the next add with the same value is marked first again.
         a.first = true;
      }
      AnnotationList aclist = (AnnotationList)c;
      aclist.setModify(true);
      c.add(a);
      aclist.setModify(false);
   }

   private void removeTypeValue(Annotation a)
   {
      Map map = typeValueCache[a.type];
      if (map == null) return;

      List c = (List)map.get(a.value);
      if (c == null) return;

      AnnotationList aclist = (AnnotationList)c;
      aclist.setModify(true);
      c.remove(a);
      aclist.setModify(false);

      // The key stays in the map with a null list, so get(type, value) returns null and the next
      // add for this value starts a fresh list.
      if (c.size() == 0) map.put(a.value, null);
   }

   /* mutators ******************************************************* */
   public synchronized void add(List annotations) throws com.renrevia.nlp.SentenceException
   {
      int size = annotations.size();
      for (int i = 0; i < size; i++)
         add((Annotation)annotations.get(i));
   }

   /**
    * The argument may be a cache list that the removals below shrink, so the loop walks a copy.
    * The size is read before any removal happens.
    */
   public synchronized void remove(List annotations) throws com.renrevia.nlp.SentenceException
   {
      if (annotations == null) return;
      List copy = new ArrayList(annotations);
      int size = annotations.size();
      for (int i = 0; i < size; i++)
         remove((Annotation)copy.get(i));
   }

   public synchronized void add(int type, Range range, Object value)
      throws com.renrevia.nlp.SentenceException
   {
      int[] tokens = range.toIntArray();
      add(type, tokens, value);
   }

   /**
    * Removes the annotations of this type that cover every token of the range, by intersecting the
    * first token's list with each later one. If any token has no list, nothing is removed.
    * Example: if token 2 holds {A, B}, token 3 holds {B, C} and the range expands to 2 and 3, only
    * B is removed. No annotator runs here.
    */
   public synchronized void remove(int type, Range range)
      throws com.renrevia.nlp.SentenceException
   {
      checkType(type);

      boolean start = true;
      int[] tokens = range.toIntArray();
      List set = new ArrayList();

      for (int i = 0; i < tokens.length; i++)
      {
         int token = tokens[i];
         checkToken(token);

         List c = typeTokenCache[type][token];
         if (c == null) return; // No retained column
         // First time
         if (start)
         {
            start = false;
            set.addAll(c);
         }
         else
         {
            set.retainAll(c);
         }
      }
      remove(set);
   }

   public synchronized List get(int type, Range range)
      throws com.renrevia.nlp.SentenceException
   {
      int[] tokens = range.toIntArray();
      return get(type, tokens);
   }

   /**
    * Uses the same intersection as remove(type, range), but each per-token get may run the
    * annotator. Returns null if any token has no annotations of this type, and an empty list for
    * an empty array.
    */
   public synchronized List get(int type, int[] tokens) throws com.renrevia.nlp.SentenceException
   {
      boolean start = true;
      List set = new ArrayList();
      for (int i = 0; i < tokens.length; i++)
      {
         List c = get(type, tokens[i]);
         if (c == null) return null;
         // First time
         if (start)
         {
            start = false;
            set.addAll(c);
         }
         else
            set.retainAll(c);
      }
      return set;
   }

   public synchronized void add(int type, int[] tokens, Object value)
      throws com.renrevia.nlp.SentenceException
   {
      // Sorts the caller's array in place, so tokens[0] and the last entry are the ends of the
      // span.
      Arrays.sort(tokens);
      add(new Annotation(type, tokens, value));
   }

   public synchronized void add(int type, int token, Object value)
      throws com.renrevia.nlp.SentenceException
   {
      add(new Annotation(type, new int[] { token }, value));
   }

   /* inspectors ******************************************************** */
   public Language language()
   {
      return language;
   }

   public String sentence()
   {
      return sentence;
   }

   public String origSentence()
   {
      return originalSentence;
   }

   /**
    * There is no bounds check; a bad position throws ArrayIndexOutOfBoundsException.
    */
   public String token(int position)
   {
      return tokens[position];
   }

   public String[] tokens()
   {
      return tokens;
   }

   /**
    * Caches and separators are rebuilt only when there were no tokens before or when the count
    * changes. With the same count, the existing annotations and separators stay attached to the
    * new tokens. Call setNormalizedTokens after this to keep the pre-normalization form in
    * original.
    */
   public void setTokens(String[] tokens)
   {
      boolean reset = false;
      if (this.tokens == null || (tokens != null && this.tokens.length != tokens.length))
         reset = true;
      this.tokens = tokens;
      this.original = tokens;
      if (reset)
      {
         this.separators = new String[tokens.length];
         Arrays.fill(separators, " ");
         resetCache();
      }
   }

   public String original(int position)
   {
      return original[position];
   }

   public String[] originals()
   {
      return original;
   }

   /**
    * Calling this twice leaves original holding the first normalized form, not the raw tokens.
    */
   public void setNormalizedTokens(String[] normalized)
   {
      original = tokens;
      tokens = normalized;
   }

   public String separator(int position)
   {
      return separators[position];
   }

   /**
    * Stored as given; separator(i) expects at least one entry per token.
    */
   public void setSeparators(String[] separators)
   {
      this.separators = separators;
   }

   public int size()
   {
      return tokens.length;
   }

   /**
    * Does a linear search by exact name and returns -1 when the name is not configured.
    */
   public int type(String name)
   {
      for (int i = 0; i < types.length; i++)
         if (types[i].equals(name)) return i;

      return -1;
   }

   /**
    * Returns a copy, so callers cannot rename the internal types.
    */
   public String[] types()
   {
      String[] newTypes = new String[types.length];
      for (int i = 0; i < types.length; i++)
         newTypes[i] = types[i];
      return newTypes;
   }

   /**
    * Returns the same contents as types(), also in a fresh array.
    */
   public String[] names()
   {
      String[] names = new String[types.length];
      for (int i = 0; i < types.length; i++)
         names[i] = types[i];
      return names;
   }

   /**
    * status is not cleared, so if the type was already annotated, the new annotator never runs.
    */
   public synchronized void register(int type, Annotator annotator)
      throws com.renrevia.nlp.SentenceException
   {
      checkType(type);
      annotators[type] = annotator;
   }

   public Object get3rdPartyResults()
   {
      return externalResults;
   }

   public OLTResults getOLTResults()
   {
      return oltResults;
   }

   public void setOLTResults(OLTResults results) throws OLTException
   {
      this.oltResults = results;
   }

   /* util ******************************************************************* */
   public void log() throws com.renrevia.nlp.SentenceException
   {
      // The six type names below must be configured: type returns -1 for a missing one, and get
      // then throws. Reading each type also runs its annotator if it has not run yet.
      Log log = Execution.context().log();
      for (int i = 0; i < size(); i++)
      {
         Integer tok = new Integer(i);
         log("SYNSET", tok, this.get(type("SYNSET"), i));
         log("STEM", tok, this.get(type("STEM"), i));
         log("OPEN_CLASS_SYNSET", tok, this.get(type("OPEN_CLASS_SYNSET"), i));
         log("UNKNOWN", tok, this.get(type("UNKNOWN"), i));
         log("LABEL", tok, this.get(type("LABEL"), i));
         log("CUSTOMLABEL", tok, this.get(type("CUSTOMLABEL"), i));

         log.event(LOG_EVENT, "SENTENCE_ANNOTATION_LOG", new Object[] { "TOKEN", tok, token(i) });
      }

      // At severity 3 or above, dumps every annotation of every type with its value and the first
      // and last entries of its token array.
      if (log.severity() >= 3)
         for (int i = 0; i < types.length; i++)
         {
            String type = types[i];
            List annotations = get(i);
            if (annotations != null)
            {
               int size = annotations.size();
               for (int j = 0; j < size; j++)
               {
                  Annotation a = (Annotation)annotations.get(j);
                  log.event(LOG_INFORMATION, "SENTENCE_ANNOTATION_LOG_2_" + type, new Object[] { type,
                     a.value, new Integer(a.tokens[0]), new Integer(a.tokens[a.tokens.length - 1]) });
               }
            }
         }
   }

   private void log(String type, Integer i, List annotations)
      throws com.renrevia.nlp.SentenceException
   {
      Log log = Execution.context().log();
      // A null or empty list for a token is logged as a missing annotation.
      if (Containers.empty(annotations))
         log.event(LOG_EVENT, "SENTENCE_MISSING_ANNOTATION_LOG", new Object[] { type, i });
      else
      {
         int size = annotations.size();
         for (int j = 0; j < size; j++)
         {
            Annotation a = (Annotation)annotations.get(j);
            // At severity exactly 4, the three level labels are logged by logScore as score events
            // and skip the regular entry.
            if (log.severity() == 4 && logScore(log, type, i, a.value))
               continue;

            // LABEL values other than "skip" are logged at information level. Everything else is
            // logged as an event, and SYNSET values are formatted by scored, so they must be
            // Concepts.
            if (type.equals("LABEL") && !a.value.equals("skip"))
               log.event(LOG_INFORMATION, "SENTENCE_ANNOTATION_LOG_" + type, new Object[] { type, i,
                  a.value });
            else
               log.event(LOG_EVENT, "SENTENCE_ANNOTATION_LOG_" + type, new Object[] { type, i,
                  type.equals("SYNSET") ? scored((Concept)a.value) : a.value });

            // Each SYNSET annotation is followed by a name event, and ontology failures are
            // wrapped in SentenceException.
            if (type.equals("SYNSET"))
            {
               try
               {
                  logConceptName(log, a);
               }
               catch (OntologyException e)
               {
                  throw new com.renrevia.nlp.SentenceException(e);
               }
            }
         }
      }
   }

   /**
    * A concept as the analytics ETL reads it (DataAccumulator: the name between ": " and ">",
    * the score between parentheses), with its score from the dictionary.
    */
   private static String scored(Concept c) throws com.renrevia.nlp.SentenceException
   {
      try
      {
         // For a concept with data type T, name N and score 5, this yields <T: N>(5).
         return "<" + c.getDataType() + ": " + c.getName() + ">(" + c.getAttribute(OntologyAttribute.SCORE) + ")";
      }
      catch (OntologyException e)
      {
         throw new com.renrevia.nlp.SentenceException(e);
      }
   }

   private boolean logScore(Log log, String type, Integer i, Object val)
      throws com.renrevia.nlp.SentenceException
   {
      // Returns true, after logging, only for a LABEL whose value is one of the three level names;
      // the caller then skips its normal entry.
      if (!type.equals("LABEL")) return false;

      String label = (String)val;
      if (!label.equals("BASE_LEVEL") && !label.equals("INDUSTRY_LEVEL") && !label.equals("CUSTOMER_LEVEL"))
         return false;

      log.event(LOG_EVENT, "SENTENCE_ANNOTATION_LOG_SYNSET_SCORE", new Object[] { type, i, label });
      return true;
   }

   /**
    * Picks a readable name for a SYNSET concept. It tries the concept's synonyms first, then the
    * STEM annotations of its tokens, then the raw tokens. With one synonym, that synonym is used.
    * With several, the first sorted name that contains the cleaned concept name wins, or else the
    * alphabetically first. The only return value is true.
    */
   private boolean logConceptName(Log log, Annotation a)
      throws com.renrevia.nlp.SentenceException, OntologyException
   {
      Concept c = (Concept)a.value;
      Collection lemmas = null;
      String name = null;
      lemmas = c.getSynonyms();
      if (lemmas != null && lemmas.size() > 0)
      {
         String conceptName = getConceptName(c.getName());
         String[] names = new String[lemmas.size()];
         int count = 0;
         for (Iterator i = lemmas.iterator(); i.hasNext();)
         {
            Lemma lemma = (Lemma)i.next();
            String lname = lemma.getName();
            names[count++] = lname;
         }
         if (names.length != 1)
         {
            // The sort and the match are case-sensitive. Example: {"New York", "big apple", "Big
            // Apple city"} sorts to "Big Apple city", "New York", "big apple", and for concept
            // name "big apple" only the last one matches.
            Arrays.sort(names);
            for (int k = 0; k < names.length; k++)
            {
               String n = names[k];
               if (n.indexOf(conceptName) >= 0)
               {
                  name = names[k];
                  break;
               }
            }
            if (name == null)
               name = names[0];
         }
         else
            name = names[0];
      }
      if (name == null)
      {
         // Use stems
         int last = tokens.length - 1;
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < a.tokens.length; i++)
         {
            // Reading STEM may run the stem annotator. Each stem is followed by its token's
            // separator.
            List annotations = get(type("STEM"), a.tokens[i]);
            if (annotations != null)
               for (int j = 0; j < annotations.size(); j++)
               {
                  Annotation annotation = (Annotation)annotations.get(j);
                  buf.append(annotation.value);
                  String sep = separator(a.tokens[i]);
                  if (sep != null && i != last) buf.append(sep);
               }
         }
         // An empty buffer means no stems were found, so the raw-token step below runs.
         if (buf.length() > 0)
         {
            name = buf.toString();
         }
      }
      if (name == null)
      {
         // Use words
         int[] t = a.tokens;
         int last = tokens.length - 1;
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < t.length; i++)
         {
            buf.append(token(t[i]));
            String sep = separator(t[i]);
            if (sep != null && i != last) buf.append(sep);
         }
         name = buf.toString();
      }
      // trim strips whitespace that the appended separators leave at either end.
      log.event(LOG_EVENT, "SENTENCE_ANNOTATION_LOG_SYNSET_NAME", new Object[] { name.trim(), c });
      return true;
   }

   /**
    * Cleans a concept name for matching. It drops everything up to and including the first colon,
    * unless that colon is at position 0 or is the last character. It then cuts at the first '^',
    * turns underscores into spaces and trims. Example: "noun:big_apple^2" becomes "big_apple^2",
    * then "big_apple", then "big apple".
    */
   private String getConceptName(String concept)
   {
      int index = concept.indexOf(":");
      if (index > 0)
      {
         index++;
         if (index < concept.length()) concept = concept.substring(index);
      }
      index = concept.indexOf('^');
      if (index > 0) concept = concept.substring(0, index);
      index = concept.indexOf('_');
      if (index >= 0) concept = concept.replace('_', ' ');
      return concept.trim();
   }

   @Override
   public String toString()
   {
      // Below severity 3 this returns an empty string, so printing a sentence shows nothing at
      // lower log levels.
      if (Execution.context().log().severity() >= 3)
      {
         StringBuffer buf = new StringBuffer();
         buf.append("Original Sentence: [");
         buf.append(sentence());
         buf.append("]\n\n");

         for (int i = 0; i < size(); i++)
         {
            buf.append("\tTOKEN[");
            buf.append(i);
            buf.append("]: ");
            buf.append(token(i));
            buf.append("\n");

            buf.append("\tSEPARATOR[");
            buf.append(i);
            buf.append("]: \"");
            buf.append(separator(i));
            buf.append("\"");
            buf.append("\n");
            // Reading each type may run its annotator. A failure for one type is printed, and the
            // dump goes on with the next type.
            for (int j = 0; j < types.length; j++)
            {
               try
               {
                  List annotations = get(j, i);
                  if (annotations != null)
                  {
                     int size = annotations.size();
                     for (int k = 0; k < size; k++)
                     {
                        buf.append("\t\t");
                        buf.append((Annotation)annotations.get(k));
                        buf.append("\n");
                     }
                  }
               }
               catch (com.renrevia.nlp.SentenceException sae)
               {
                  sae.printStackTrace();
               }
            }
            buf.append("\n\n");
         }
         return buf.toString();
      }
      else
         return "";
   }

   /* serialization ************************************************************ */
   private void writeObject(ObjectOutputStream out) throws IOException
   {

      // The field order here must match readObject exactly. Annotators, separators, original
      // tokens, originalSentence, tokenizer, normalizer and oltResults are not written.
      out.writeObject(language);
      out.writeObject(types);
      out.writeObject(status);

      out.writeObject(sentence);
      out.writeObject(tokens);

      out.writeObject(typeCache);
      out.writeObject(typeTokenCache);
      out.writeObject(typeValueCache);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {

      language = (Language)in.readObject();
      types = (String[])in.readObject();
      status = (boolean[])in.readObject();

      sentence = (String)in.readObject();
      tokens = (String[])in.readObject();

      // The caches come back as written, so the annotations survive, and status keeps already-run
      // annotators from running again.
      typeCache = (List[])in.readObject();
      typeTokenCache = (List[][])in.readObject();
      typeValueCache = (Map[])in.readObject();

      // Separators, original tokens and annotators are not in the stream; rebuild them as setTokens
      // and the constructor do.
      original = tokens;
      if (tokens != null)
      {
         separators = new String[tokens.length];
         Arrays.fill(separators, " ");
      }
      // Annotators are fetched again from the current context's config for the deserialized
      // language. Any failure becomes an IOException.
      try
      {
         annotators = ((LanguageAnalysisService)Execution.context().languageanalysis()).getConfig(language).annotators;
      }
      catch (Exception e)
      {
         throw new IOException(e.toString());
      }
   }

   /* testing ****************************************************************** */

   public static void initialize() throws com.renrevia.nlp.SentenceException
   {
      // Builds a throwaway sentence and reads SYNSET, so the SYNSET annotator runs once up front.
      Sentence test = Execution.context().languageanalysis().newSentence("This is a test.");
      test.get(test.type("SYNSET"));
   }

   /**
    * Reads lines until end of input or a line that is just q, skipping blank lines. Each line is
    * printed through toString, which is empty below severity 3.
    */
   public static void command(BufferedReader br) throws Exception
   {
      while (true)
      {
         // prompt
         System.err.print("\n\nEnter sentence (to quit type 'q')> ");
         System.err.flush();

         // read input
         String input = br.readLine();
         if (input == null) break;
         input = input.trim();
         if (input.length() == 0) continue;
         if (input.equals("q")) break;

         // parse
         System.err.println(Execution.context().languageanalysis().newSentence(input));
      }
   }

   public static void main(String[] args) throws Exception
   {
      // Installs a session before any use of the execution context.
      SessionAccess.set(new Session("0"));
      if (args.length == 0 || args[0].equals("-h"))
      {
         System.err
            .println("Please run com.renrevia.nlp.SentenceDebug (found in devel addition) for debugging.");
         System.exit(1);
      }
      String question = null;
      // iterator is the number of timed rebuilds; it stays 0 unless -i gives a count.
      int iterator = 0;

      //Check for options
      if (args[0].equals("-i"))
      {
         try
         {
            // With -i, args[1] is the count and args[2] is the sentence. A bad count is printed
            // and left at 0, so no timed run happens, but args[2] is still read.
            iterator = Integer.parseInt(args[1]);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
         question = args[2];
      }
      else if (args[0].equals("-f"))
      {
         // -f reads the whole file as the sentence text; any other first argument is the sentence
         // itself.
         question = FileUtils.readFileIntoString(new File(args[1]));
      }
      else
         question = args[0];

      System.err.println("Priming the ontology...please ignore messages.");

      Language language = Execution.context().language();
      LanguageAnalysis la = Execution.context().languageanalysis();
      // One untimed build in default mode reads SYNSET, so the warm-up happens outside the timed
      // loop.
      Sentence sentence = la.newSentence(question, language, "default");
      sentence.get(sentence.type("SYNSET"));

      Timer timer = Timer.getInstance();
      long start = timer.time();

      // Each pass builds the sentence afresh in IndexMatcher mode and forces SYNSET; for example,
      // -i 10 times ten builds. With zero passes, the printed sentence is the warm-up one.
      for (int i = 0; i < iterator; i++)
      {
         sentence = la.newSentence(question, language, "IndexMatcher");
         sentence.get(sentence.type("SYNSET"));
      }
      long end = timer.time();
      Execution.context().log().event("Sentence", "Processing new Sentence", question);
      System.err.println(sentence);
      System.err.println("Total time: " + (end - start) + " ms.");
      timer.printStats();
      // Logs the per-token annotations, then shuts the context down.
      sentence.log();
      Execution.context().rundown();
   }
}
