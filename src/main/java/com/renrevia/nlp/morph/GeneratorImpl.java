package com.renrevia.nlp.morph;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.util.Containers;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.util.StringArrayList;
import com.renrevia.util.StringList;
import com.renrevia.util.i18n.Language;

import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import junit.framework.TestCase;

/**
 * Generation tries the per-POS exclusion lists first, then phrase-head or whole-word generation.
 */
public class GeneratorImpl
implements Generator {
  // The Base Configuration Keys definition
  private static final String languageKey = "language";
  private static final String jKey = "jflexClass";
  private static final String hKey = "heuristicsGenerator";
  
  // Exclusion lists per part of speech
  private ExclusionList nExclusionList;
  private ExclusionList vExclusionList;
  private ExclusionList aExclusionList;
  private ExclusionList rExclusionList;

  // Implementation fields
  private JFlexMorphGen  jgenerator;
  private HeuristicsGenerator hgenerator;

  private static final String empty = "";
  // Word separator within a phrase
  private static final char wordSeparator = ' ';

  static {
    new String("$Id: GeneratorImpl.java 42649 2012-06-18 16:26:55Z dev.one@mail.example $");
  }

  /** Exclusion List Parser implementation */
  public static final ExclusionList.Parser parser = new ExclusionList.Parser() {
    // Lines look like "lemma(...)<TAB>variant<TAB>variant"; the text before '(' is the key and the
    // remaining tab fields are its variants.
    public void parse(String line,
                      Map exclusionList,
                      Normalizer normalizer) {
      StringTokenizer tok = new StringTokenizer(line, "\t");
      // A line with fewer than two tab-separated fields has no variants and is skipped.
      if (tok.countTokens() < 2) { return; }
      String lemma = tok.nextToken();
      // The trimmed value is discarded, so the lemma keeps any surrounding whitespace.
      lemma.trim();
      if (lemma.startsWith("#") || lemma.length() == 0) {
        return;
      }
      int start = lemma.indexOf('(');
      // A lemma without '(' or starting with '(' would give no usable key, so the line is skipped.
      if (start == -1 ||  
          start == 0) {
        return;
      }
      lemma = lemma.substring(0,start);
      StringList words = new StringArrayList();
      while(tok.hasMoreTokens()) {
        String t = tok.nextToken();
        words.add(t);
      }
      String[] wordsArray = words.toArray();
      // A later line with the same lemma replaces the earlier variants.
      exclusionList.put(lemma, wordsArray);
    }
  }; // END anonymous Exclusion List Parser implementation

  /*
    Constructor:
    1. Reads configuration parameters
      1.1 Base language
      1.2 Jflex class and heuristics generator
  */
  public GeneratorImpl(Map config)
    throws GeneratorException {
    // The decoded language is not stored anywhere in this constructor.
    Language language = Language.decode((String)config.get(languageKey));    
    try {
      // This call is made only so that a language-analysis failure surfaces as a
      // GeneratorException.
      Execution.context().languageanalysis();
    } catch (LanguageAnalysisException e) {
      throw new GeneratorException(e) ;
    }
    // Both entries are used as given; a missing jflexClass leaves jgenerator null, and the
    // synchronized blocks below then throw.
    jgenerator = (JFlexMorphGen)config.get(jKey);
    hgenerator = (HeuristicsGenerator)config.get(hKey);
  }

  /** Returns the inflectional variants of the token
    * for the given part of speech, or null if none were found.
    * @param pos part of speech
    */  
  public String[] getInflections(String token, int pos)
	throws GeneratorException {
    validateArgument(VALID_POS, pos);

    // Method 1: Morphology lookup
    String[] v = morphyLookup(token,pos);
    if (v != null) { return v; }

    // Phrases are detected by a space, so a single word never takes the phrase path.
    if (isPhrase(token)) {
      // Method 2: Phrases
      v = morphyGeneratePhrase(token,pos);
      if (v != null) { return v; }
    } else {
      // Method 2: Morphology generate
      v = morphyGenerate(token,pos);
      if (v != null) { return v; }
    }
    return null;
  }
	
  /*
  	RULES:
  	1. if pos = verb or noun, type must have a valid value,
  		and if not, it throws an exception
  	2. Calls morphyLookup passing the word and the position
  	3. If a result was found and there is a heuristics generator,
  	   RETURN hgenerator.determineInflection(token,v,pos,type)
  	4. If it is a phrase call morphyGeneratePhrase(token,pos) to obtain v
  	5. Else, call morphyGenerate(token,pos) to obtain v
  	6. If v != null && v.length > type
  	   RETURN { v[type] }  // One element array
  	7. RETURN null if all above fails
  */
  public String[] determineInflection(String token, int pos, int type)
	throws GeneratorException {
    validateArgument(VALID_POS, pos);
    // Adjective and adverb types are not validated, so any type value reaches the index check
    // below.
    if (pos==POS_VERB) { validateArgument(VALID_TYPE_VERB, type); }
    else
    if (pos==POS_NOUN) { validateArgument(VALID_TYPE_NOUN, type); }
	
	// Method 1: Actual lookup
	String[] v = morphyLookup(token,pos);
	// Lookup hits go to the heuristics generator only; without one, a hit is ignored and
	// generation runs instead.
	if (v != null &&
		hgenerator != null) {
	   // Method 2: Heuristics
	   return hgenerator.determineInflection(token,v,pos,type);
	} else if (isPhrase(token)) {
	   v = morphyGeneratePhrase(token,pos);
	   // The length check keeps an out-of-range type from indexing past the variants; a negative
	   // type would still throw.
	   if (v != null && v.length > type) {
             return new String[] { v[type] };
	   }
	} else {
	  v = morphyGenerate(token,pos);
	  if (v != null && v.length > type) {
            return new String[] { v[type] };
	  }
	}
    return null;
  }

  public String[] determineDerivation(String token, int pos, int type)
	throws GeneratorException {
    validateArgument(VALID_POS, pos);
    validateArgument(VALID_DER_TYPE, type);
	  // Method 1. Heuristics
	  if (hgenerator==null) { return null; }
	  return hgenerator.determineDerivation(token,pos,type);
	}

  private String[] morphyGenerate(String word, int pos)
	throws GeneratorException {
    // The JFlex generator is stateful and shared, so every call on it is serialized on the
    // instance.
    synchronized(jgenerator) {
      try {
        return jgenerator.generate(word,pos);
      }
      catch (IOException ex) {
        throw new GeneratorException("GENERATOR_IMPL_JFLEX_FAILED",ex);
      }
    } // END synchronized(jgenerator)
  }
  
  /** Get variants of a phrase.
    * This is done by determining the phrase head,
    * then doing the morphy stuff, then recombining
    * so that the phrase is semantically the same
    * except for the part-of-speech.
    */
  private String[] morphyGeneratePhrase(String phrase, int pos)
	throws GeneratorException {
	// Thread safety: prevent access to jgenerator
    int [] headInd;
    synchronized(jgenerator) {
      try {
        headInd = jgenerator.determineHead(phrase,pos);
      }
      catch (IOException ex) {
        throw new GeneratorException("GENERATOR_IMPL_JFLEX_FAILED",ex);
      }
    } // END synchronized(jgenerator)     
    // A head must be exactly a {begin, end} pair; anything else means there is no head.
    if (headInd == null ||
        headInd.length != 2) {
      return null;
    }
    // For "big red car" with head bounds {8, 11}, the head is "car", the prefix "big red " and the
    // suffix empty.
    String head = phrase.substring(headInd[0],headInd[1]);
    head = head.trim();
    String[] headVar = morphyLookup(head,pos);
    if (headVar == null) {
      headVar = morphyGenerate(head,pos);
    }
    if (headVar == null) { return null; }
    String startP = null;
    if (headInd[0] == 0) { startP = empty; }
    else { startP = phrase.substring(0,headInd[0]); }
    String endP = null;
    if (headInd[1] == phrase.length()) { endP = empty; }
    else { endP = phrase.substring(headInd[1],phrase.length()); }
    // Each head variant is rebuilt with the original prefix and suffix, giving one phrase per
    // variant.
    String [] retPhrases = new String [headVar.length];
    for (int i = 0; i < headVar.length ; i ++) {
      StringBuffer buf = new StringBuffer(startP);
      buf.append(headVar[i]);
      buf.append(endP);
      retPhrases[i] = buf.toString();
    }
    return retPhrases;
  } // END morphyGeneratePhrase()

  private String[] morphyLookup(String head, int pos)
	throws GeneratorException {
    String[] vars = null;
    // No exclusion list is ever assigned in the shown code, so this lookup yields null unless the
    // fields are set elsewhere.
    ExclusionList exc = list(pos);
    if (exc != null) {
      vars = (String[])exc.get(head);
      if (vars == null) {
        vars = (String[])exc.get(head);
      }
    }
    return vars;
  }

  /*
    Returns the exclusion list for the given part of speech
  */
  private ExclusionList list(int pos) {
    // Unknown POS codes have no list, which makes the lookup return null.
    switch(pos) {
      case POS_VERB : return this.vExclusionList;
      case POS_NOUN : return this.nExclusionList;
      case POS_ADJ  : return this.aExclusionList;
      case POS_ADV  : return this.rExclusionList;
      default       : return null;
    }
  }

  /*
    Determines if a given phrase has more than one word
  */
  private boolean isPhrase(String phrase) {
    return (phrase.indexOf(wordSeparator) != -1);
  }
  
  ////////////////////////////////////
  // Argument Validation
  ////////////////////////////////////
  private static void validateArgument(int[] validValues, int value)
	throws GeneratorException {
    // When type checking is off, invalid codes pass through unchecked.
    if (!DEBUGGING_DO_TYPE_CHECKING) { return; }
	boolean match = false;
	for (int i = 0; i < validValues.length; i++) {
      if (validValues[i] == value) {
        match = true;
        break;
      }
    } // END for i
	if (!match) {
      throw new GeneratorException("GENERATOR_IMPL_INVALIDARGUMENTS",null);
    }
  }
  /**
   * Only nouns and verbs have inflection types; other POS names yield null.
   */
  private static int[] determineValidTypes(String pos) {
    if (pos.toLowerCase().equals("noun")) {
      return Generator.VALID_TYPE_NOUN;
    }
    else if (pos.toLowerCase().equals("verb")) {
      return Generator.VALID_TYPE_VERB;
    } else {
      return null;
    }
  }
  
  public static class Test
    extends TestCase {
    public Test(String test) {
      super(test);
    }
    public void testGenerator() throws Exception {
      // Tests
      // Format: {word, position}
      String[][] test= {{"walk","noun"},
                        {"abacus","noun"},
                        {"walk","verb"},
                        {"yodel","verb"}};
      // Expected inflections
      String[][] na = {{"walk","walks"},
              		   {"abacus","abaci","abacuses"},
              		   {"walk","walks","walked","walking"},
              		   {"yodel","yodeled","yodeling","yodelled","yodelling","yodels"}};
      Language l = Execution.context().language();
      // The generator comes from the execution context, so the test depends on the loaded base
      // configuration.
      GeneratorImpl gen = (GeneratorImpl)Execution.context().languageanalysis().getGenerator(l);
      if (gen == null) { fail("Failed to retrieve generator with language = " + l); }
      String msgHeader = "Failed to retrieve the appropriate Synsets! Please check that the config.base is being used.";
      for (int i=0; i < test.length; i++) {
        int pos = GeneratorUtil.determinePos(test[i][1]);
        String[] out = gen.getInflections(test[i][0], pos);
        // An inflection list of a different length fails before the element-by-element comparison.
        if (na[i].length != out.length) {
          fail(msgHeader + " Returned answers [" + Containers.stringify(out) + "]. " +
               "Correct answers [" + Containers.stringify(na[i]));
        }
        for (int j=0; j < na[i].length; j++) {
          assertTrue(msgHeader +
                     " Returned answers [" + out[j] + "]. " +
                     "Correct answers [" + na[i][j] + "]", out[j].equals(na[i][j]));
        } // END for j
      } // END for i
    } // END testGenerator() 
  }

  ///////////////////////////////////////////////////////////////////////////
  // Main 
  //
  // No args => Unit Test
  // 1 arg => Show usage
  // 2 args => Performing inflections (for Verbs and Nouns), derivations (Verbs only)
  //       [phrase][pos][iter]
  ///////////////////////////////////////////////////////////////////////////
  public static void main(String[] args)
    throws Exception {
    if (args.length == 0) {
      System.err.println("Performing Unit Test...");
      new Test("Generator").testGenerator(); 
      System.out.println("Test Status: SUCCESS");
      System.exit(0);
    }
    // Fewer than two arguments, or "-h" first, prints usage and exits.
    if (args.length < 2 ||
        args[0].equals("-h")) {
      System.out.println("USAGE: com.renrevia.nlp.morph.GeneratorImpl <stem> <pos> [<iteration>]");
      System.exit(0);
    }
    String phrase = args[0];
    String strPos = args[1];
    int iteration = 1;
    if (args.length > 2) {
      try {
        iteration = Integer.parseInt(args[2]);
      } catch (Exception e) {
        System.err.println("Setting iteration to 1.");
      }
    }
    int pos = GeneratorUtil.determinePos(strPos);
    System.out.println("Generating phrase [" + phrase + "]" +
			           "[" + strPos + "] " +
				       "for " + iteration + " times.");
    long start = System.currentTimeMillis();
    // Get a Generator with the valid Language
    Language lang = Execution.context().language();
    GeneratorImpl gen = (GeneratorImpl)Execution.context().languageanalysis().getGenerator(lang);
    long end = System.currentTimeMillis();
    if (gen == null) {
      throw new Exception("Failed to get Generator with language = " + lang);
    }
    System.out.println("Object creation took " + (end-start) + "ms.");
	
    start = System.currentTimeMillis();
	String[] vars = null;

    // Only the last iteration's result is kept; the loop is there for timing.
    for (int i = 0; i < iteration; i++) {
      vars = gen.getInflections(phrase, pos);
    }
    end = System.currentTimeMillis();
    System.out.println("Processing took " + (end-start) + "ms.");
    if (vars == null) { System.out.println("No variants were returned."); System.exit(0); }
    System.out.println(Containers.stringify(vars));
        
    // Now process the determineXXX methods
    // 1. determineInflection
    int[] validTypes = determineValidTypes(strPos);
    if (validTypes != null) {
      System.out.println();
      System.out.println("Determining Inflectional Variants...");
      start = System.currentTimeMillis();
      for (int i = 0; i < iteration; i++) {
		for (int j = 0; j < validTypes.length; j++) {
          vars = gen.determineInflection(phrase,pos,validTypes[j]);
        } // Loop j validTypes
      } // Loop i iteration
      end = System.currentTimeMillis();
      System.out.println("Processing took " + (end-start) + "ms.");
      // Print the variants for each type
      for (int j = 0; j < validTypes.length; j++) {
        vars = gen.determineInflection(phrase,pos,validTypes[j]);
        System.out.println("Vars[" + j + "] = " + Containers.stringify(vars));
      }
      System.out.println();
    }
    
    // 2. determineDerivation (verbs only)
    if (pos==POS_VERB) {
      System.out.println("Determining Derivational Variants...");
      start = System.currentTimeMillis();
      for (int i = 0; i < iteration; i++) {
        vars = gen.determineDerivation(phrase,pos,DER_TYPE_ACTOR);
      } // Loop i iteration
      end = System.currentTimeMillis();
      System.out.println("Processing took " + (end-start) + "ms.");
      // Exiting here happens after all inflection output has already been printed.
      if (vars == null) { System.out.println("No variants were returned."); System.exit(0); }
      System.out.println(Containers.stringify(vars));
    }    
  }  
} // END class GeneratorImpl
