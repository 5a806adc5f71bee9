package com.renrevia.infra.gateway.file;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.perf.MemoryUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * Command-line tool that counts each lower-cased word and multi-word concept phrase across the
 * questions file and writes the counts with the phrases.
 */
public class CreateSCCacheGateway extends com.renrevia.infra.gateway.xml.Gateway implements ISentenceConstants {

  static Processor rp = null;
  static int stemAnnotationType;
  static int conceptAnnotationType;
  static int labelAnnotationType;
  static LanguageAnalysis llla;
  static Language lang;
  /**
   * Fixed capacity: phrase ids at or above this are reported and left uncounted, so the output
   * shows zero for them.
   */
  static int MAX_PHRASES = 500000;
  static StringTable stPhrase;
  static int[] phraseCount = new int[MAX_PHRASES];

  /**
   * Entrypoint to the application.
   * @param args the questions file and the results file
   */
  public final static void main(String[] args) throws Exception {
    stPhrase = new StringTableRWImpl();
    int cnt = 0;
    // Validate arg length
    if (args.length != 2) {
      usage();
      System.exit(1);
    }

    // Initialize the ontology
    initOntology(args);

    llla = Execution.context().languageanalysis();
    lang = Execution.context().language();
    BufferedReader in = null;
    PrintWriter out = null;

    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
      out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                                                (new FileOutputStream(args[1])),
                                                "UTF-8")));

      String question = null;
      int count = 0;

      // Process the questions
      while ((question = snarfNextMessage(in)) != null) {

        // Make a sentence and analyze it.
        System.err.println("Analyzing question " + ++count + ": " +question);
        Sentence sentence = null;

        List              conceptAnnotations = null;
        Annotation        annotation;
        Concept           conceptEntity;
        int               conceptSize = 0;
        try {
          // If analysis throws, sentence can stay null and that question then adds no counts.
          sentence = llla.newSentence(question, lang, "indexer");
          conceptAnnotations = sentence.get(conceptAnnotationType);
          conceptSize = conceptAnnotations.size();
        } catch (Exception e) {
          // Analysis failures are ignored.
        }


        int sentSize = (sentence == null) ? 0 : sentence.size();
        for (int i=0; i<sentSize; i++) {
          String tempString = sentence.original(i).toLowerCase();
          int stId = stPhrase.put(tempString);
          System.err.println("\t" + tempString);
         if (stId < phraseCount.length) {
           phraseCount[stId]++;
         } else {
           System.err.println("Write and test code to grow array");
         }
        }


        if (conceptAnnotations != null) {
           for (int i=0; i<conceptSize; i++) {
            annotation = (Annotation)conceptAnnotations.get(i);
            conceptEntity = (Concept)annotation.value;
            System.err.println("\tConcept: " + conceptEntity.toString());

            // Single-token concepts are already counted as words above; only longer spans are
            // joined into a phrase here.
            if (annotation.tokens.length != 1) {
              StringBuffer sb = new StringBuffer();
              // Tokens are taken as one contiguous run starting at the first index, with each
              // token's separator added after it.
              int end = annotation.tokens[0] + annotation.tokens.length;
              for (int j = annotation.tokens[0]; j < end; j++) {
                sb.append(sentence.original(j).toLowerCase());
                sb.append(sentence.separator(j));
              }

              String tempPhrase = sb.toString();
              int stId = stPhrase.put(tempPhrase);
              System.err.println("\t" + tempPhrase);
              if (stId < phraseCount.length) {
                phraseCount[stId]++;
              } else {
                System.err.println("Write and test code to grow array");
              }
            }
          }
        }
        cnt++;
      }

      int stSize = stPhrase.size();
      // Starts at 1 because the loop treats id 0 as not a real phrase. Counts are zero-padded to
      // eight digits so the lines sort numerically as text; larger counts keep only their last
      // eight digits.
      for (int i = 1; i < stSize; i++) {
        String tmp = "00000000" + phraseCount[i];
        tmp = tmp.substring(tmp.length() - 8);
        out.println(tmp + '\t' + stPhrase.get(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // Flush comes before the input is closed so buffered results reach the file even when
        // processing failed partway.
        if (out != null) out.flush();
        if (in != null) in.close();
        if (out != null) out.close();
      } catch (IOException ioe) {}
    }
    System.exit(0);
  }


  /**
   * Outputs usage information to the console.
   */
  public static void usage() {
    System.err.println("java " + Gateway.class.getName() + " <questions-file> <results-file>");
    System.err.println();
    System.err.println("  question-file: A file with one question per line.");
    System.err.println("  results-file:  A filename to which the unique phrases is written.");
  }


  /**
   * Performs the necessary initialization of the ontology.  This includes
   * obtaining handles on requisite annotation types and incantations to make
   * sure that the ontology is real and initialized.  Any exception is
   * reported to the console.
   *
   * @param args - command line arguments (unused).
   */
  private static void initOntology(String[] args) throws OntologyException,
                                                         SentenceConfigException {
    // Exceptions here are printed and not rethrown, so main carries on even if the annotation
    // types were never set.
    try {
      // Hit the ontology hard...
      ArchExecution context = ArchExecution.assureContext();

      // Touch the Ontology and Synset table
      context.ontology().getData();
      // Touch the language analysis component and Concept table
      Sentence sentence = context.languageanalysis().newSentence("test");

      // Get the annotation types
      int annotationType = sentence.type("STEM");
      stemAnnotationType = annotationType;
      // Each get call warms up that annotation type on a test sentence; only the STEM, LABEL and
      // SYNSET type ids are kept.
      sentence.get(annotationType);
      annotationType = sentence.type("LABEL");
      labelAnnotationType = annotationType;
      sentence.get(annotationType);
      annotationType = sentence.type("UNKNOWN");
      sentence.get(annotationType);
      annotationType = sentence.type("SYNSET");
      conceptAnnotationType = annotationType;
      sentence.get(annotationType);
      annotationType = sentence.type("OPEN_CLASS_SYNSET");
      sentence.get(annotationType);


      // Garbage collection runs first so the reported memory reflects the loaded ontology rather
      // than leftover objects.
      MemoryUtil.runGC();

      long memInUse = MemoryUtil.usedMemory();
      long heapSize = Runtime.getRuntime().totalMemory();


      System.err.println("\n\n**************************************************\n\n");
      System.err.println("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
      System.err.println("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
    } catch (Exception e) {
      System.err.println("...Encountered Exception: ");
      e.printStackTrace();
    }
  }

  /**
   * Gets the next question from the questions file.
   *
   * @param reader the reader over the questions file
   * @return the next line, or null at the end of the file
   * @throws IOException if reading fails
   */
  public static String snarfNextMessage(BufferedReader reader) throws IOException {
    String line = null;

    line = reader.readLine();

    return line;
  }


}
