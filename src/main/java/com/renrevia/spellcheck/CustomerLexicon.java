package com.renrevia.spellcheck;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNotAvailableException;
import com.wintertree.ssce.FileFormatException;
import com.wintertree.ssce.LexiconUpdateException;
import com.wintertree.ssce.ParameterException;
import com.wintertree.ssce.StreamTextLexicon;
import com.wintertree.ssce.WordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Text lexicon holding customer words and their spelling variations.
 */
public class CustomerLexicon extends StreamTextLexicon implements ISpellCheckConstants {

   static {
      new String("$Id: CustomerLexicon.java 42649 2012-06-18 16:26:55Z author1@vendor.example $");
   }

   private String pathPrefix;

   private String fileName;

   private boolean isDirty;

   public CustomerLexicon() {
      // An empty prefix puts the file straight under the given directory; main sets it to the
      // language name for languages other than english.
      pathPrefix = "";
      fileName = "customer.tlx";
      isDirty = false;
   }


   /**
    * Returns the lexicon file name.
    */
   public String getFileName() {
      return fileName;
   }

   /**
    * Sets the lexicon file name.
    *
    * @param fileName
    */
   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   /**
    * Returns the path prefix for the Customer lexicon.
    */
   public String getPathPrefix() {
      return pathPrefix;
   }

   /**
    * Sets the path prefix for the Customer lexicon.
    *
    * @param pathPrefix
    */
   public void setPathPrefix(String pathPrefix) {
      this.pathPrefix = pathPrefix;
   }

   /**
    * Saves the lexicon below the given directory.
    */
   public void commit(File path) throws SpellCheckException {
      if (fileName != null && pathPrefix != null) {
         File file = null;
         try {
            File dir = new File(path, pathPrefix);
            dir.mkdirs();

            file = new File(dir, fileName);
            // The stream is handed to save() and closed here once it returns.
            FileOutputStream out = new FileOutputStream(file);
            try {
               save(out);
            }
            finally {
               out.close();
            }
         }
         catch (IOException e) {
            if (file != null) {
               Execution.context().log().event(0,
                     "SPELLCHECK_TEXT_LEXICON",
                     "could not save lexicon " + file.getAbsolutePath());
            }
            throw new SpellCheckException(e);
         }
      }
   }

   /**
    * Loads the lexicon from below the given directory.
    */
   public void load(File path) throws SpellCheckException {
      if (fileName != null && pathPrefix != null) {
         File file = null;
         try {
            File dir = new File(path, pathPrefix);
            // Directories are created even on load, so a read can add empty folders.
            dir.mkdirs();

            file = new File(dir, fileName);
            Execution.context().log().event(4,
                  "SPELLCHECK_TEXT_LEXICON",
                  "SpellCheck: Loading Customer lexicon " + file.getAbsolutePath());
            if (!file.exists()) // if lexicon doesn't exist, leave lexicon empty
               return;
            load(new FileInputStream(file));
            Execution.context().log().event(4,
                  "SPELLCHECK_TEXT_LEXICON",
                  "SpellCheck: Successfully Loading Customer lexicon " + file.getAbsolutePath());
         }
         catch (IOException e) {
            if (file != null) {
               Execution.context().log().event(0,
                     "SPELLCHECK_TEXT_LEXICON",
                     "could not read lexicon " + file.getAbsolutePath());
            }
            throw new SpellCheckException(e);
         }
         catch (FileFormatException e) {
            if (file != null) {
               Execution.context().log().event(0,
                     "SPELLCHECK_TEXT_LEXICON",
                     "could not read lexicon " + file.getAbsolutePath());
            }
            throw new SpellCheckException(e);
         }
      }
   }

   /**
    * Adds a variation for a given correct word 
    */
   public synchronized void addSpellingVariations(String word, List words)
   throws SpellCheckException
   {
      try {
         Iterator iter = words.iterator();
         /* Add the correct word */
         Execution.context().log().event(4, "SPELLCHECK_ADD_WORD", word);
         addWord(word);
         setIsDirty();
         /* Add the variations */
         while (iter.hasNext()) {
            String wordInList = (String) iter.next();
            Execution.context().log().event(4,
                  "SPELLCHECK_VARIATION_FOR_WORD", new Object[] {
                        wordInList, word });
            // Adds the variant with the 'a' action and the correct word as its replacement,
            // linking it to the master word.
            addWord(wordInList, 'a', word);
            /* 
             * Character state that indicates that the 
             * word is a variation.
             */
            setIsDirty();
         }
      }
      catch (LexiconUpdateException e) {
         throw new SpellCheckException(e);
      }
      catch (ParameterException e) {
         throw new SpellCheckException(e);
      }
   }

   /**
    * Resets the customer lexicon file.
    *
    * @exception SpellCheckException thrown if cannot reset customer lexicon
    */
   public synchronized void clearCustomerLexicon() throws SpellCheckException {
      clear();
      setIsDirty();
   }

   /**
    * Cancels all changes since last commit to the customer lexicon.
    *
    * @exception SpellCheckException thrown if cannot rollback customer lexicon
    */
   public void cancelChangesToCustomerLexicon() throws SpellCheckException {
      // clear and reload previous commited version
      clear();
      loadCustomerLexicon();
   }

   /**
    * Writes the lexicon as a file in the spellchecker revision directory of
    * the current session's revision manager
    * 
    * @return true if the lexicon was committed, false if it was not
    * @throws SpellCheckException thrown if any errors save the customer
    * lexicon
    */
   public synchronized boolean commitCustomerLexicon()
   throws SpellCheckException {
      // Skips creating a revision when nothing has changed since the last commit.
      if (!isDirty) {
         // Nothing changed since the last commit
         return false;
      }

      File revisionDirectory = null;
      ExecutionMode priorMode = null;
      ArchExecution context = ArchExecution.context();

      try {

         /*
          * If the context is not allowed to modify the revision manager,
          * upgrade the context to do so and note the current execution mode
          * which will be restored later.
          */
         if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {

            // Upgrade the execution context mode and hold onto the prior mode
            priorMode = context.setExecutionMode(ExecutionMode.CUSTOMER_LEXICON_SAVE_DEF);
         }

         // Create a revision with the default label and add the directory for
         // custom spellcheck words

         RevisionManager rm = context.revisionManager();
         String comment = "Saving New Customer Lexicon File";
         rm.createRevision(comment);
         // The spellchecker directory is created in the new revision, and the lexicon is written
         // into it under pathPrefix.
         revisionDirectory = rm.create("spellcheck", "spellchecker", comment, true /*suppressRevision*/);

         // Copy current dictionary lexicon to the revision
         commit(revisionDirectory);
         rm.markComplete("Customer Lexicon File saved");
         // Cleared only after the revision is marked complete, so a failed save keeps the lexicon
         // dirty for a retry.
         clearIsDirty();
      }
      catch (RevisionException e) {
         /*
          * Wrap the RevisionException in a SpellCheckException and throw
          * it to the caller.
          */
         throw new SpellCheckException(e);
      }
      catch (TransportException e) {
         /*
          * The call to create the directory for the spell check may generate
          * a generic TransportException and we will pass the TransportException
          * along to the callers
          */
         throw new SpellCheckException(e);
      }
      finally {

         // If the ExecutionMode was changed, restore the previous mode 
         if (priorMode != null) {
            try {
               context.setExecutionMode(priorMode);
            }
            catch (Exception e) {
               throw new SpellCheckException(e);
            }
         }
         // Otherwise reload the revision manager
         else {
            try {
               context.reloadRevisionManager();
            }
            catch (Exception ex) {
               throw new SpellCheckException(ex);
            }
         }

      }

      return true;
   }

   /**
    * Loads the most recently committed customer lexicon.
    * 
    * @throws SpellCheckException thrown if load fails
    */
   public synchronized void loadCustomerLexicon() throws SpellCheckException {
      File revDir = null;
      try {
         // Reads the latest committed spellchecker directory; if no revision is available, the
         // lexicon is left unchanged.
         revDir = ArchExecution.context().revisionManager().get(
               DIRECTORY_NAME);
         // if spell check directory not found, leave lexicon empty
      }
      catch (RevisionNotAvailableException e) {
         return;
      }
      catch (RevisionException ex) {
         throw new SpellCheckException(ex);
      }

      load(revDir);
   }

   /** 
    * Returns a List of strings describing spelling variations
    * for a given original word.
    *
    * @param  originalWord the original word for which variations
    *         will be returned.
    *
    * @return List[String] spelling variations for <code>originalWord</code>.
    */
   public synchronized List getSpellingVariations(String originalWord)
   throws SpellCheckException
   {
      int irv;
      StringBuffer buff = new StringBuffer();
      List words = null;
      // findWord fills buff with the replacement form; 105 is the code this class treats as a
      // correct word rather than a variant.
      irv = findWord(originalWord, true, buff); // find the word
      if (irv != 105) {
         return null;
      } // else it must be a correct word
      words = new ArrayList();
      /* loop through all the words in the lexicon.
         	 * Find variants of the word.
      	 */
      for (Enumeration enumeration =  words();
              enumeration.hasMoreElements();
              /* NOTHING */) {
         String aWord = (String) enumeration.nextElement();
         StringBuffer buff1 = new StringBuffer();
         findWord(aWord, true, buff1);
         // If the word is not the word itself return its correct form.
         if (!aWord.equals(originalWord) && buff1.toString().equals(originalWord)) {
            words.add(aWord);
         }
      }
      return words;
   }

   /** 
    * Gets all the correct words in the lexicon
    *
    * @return a list of all the correct words
    */
   public synchronized List getWords() throws SpellCheckException {
      List words = new ArrayList();
      for (Enumeration enumeration =  words();
              enumeration.hasMoreElements();
              /* NOTHING */) {
         String word = (String) enumeration.nextElement();
         int irv =  findWord(word, true, new StringBuffer()); // find the word
         // Keeps only the words that findWord reports as correct words, dropping the variants.
         if (irv == 105) {
            words.add(word);
         }
      }
      return words;
   }

   /** 
    * Gets all the words in the lexicon, correct words plus
    * their variations
    *
    * @return a list of all the words
    */
   public synchronized List getAllWords() throws SpellCheckException {
      List words = new ArrayList();
      for (Enumeration enumeration =  words();
              enumeration.hasMoreElements();
              /* NOTHING */) {
         String word = (String) enumeration.nextElement();
         // contains() on a list makes this quadratic, but it keeps the first-seen order with no
         // duplicates.
         if (!words.contains(word)) {
            words.add(word);
         }
      }
      return words;
   }

   /**
    * Set flag to indicate lexicon is dirty.
    */
   private void setIsDirty() {
      if (!isDirty) {
         isDirty = true;
      }
   }

   /**
    * Clear flag to indicate lexicon is not dirty.
    */
   private void clearIsDirty() {
      if (isDirty) {
         isDirty = false;
      }
   }

   /**
    * Removes a spelling variation for a given correct word
    *
    * @param word the correct word
    * @param words The List of variations to remove
    */
   public synchronized void removeSpellingVariations(String word, List words)
   throws SpellCheckException
   {
      // A null or empty list and an unknown master word are both no-ops.
      if (words == null || words.isEmpty()) {
         return;
      }

      int irv = findWord(word, true, new StringBuffer()); // find the word
      if (irv != 105) {
         return;
      } // else it must be a correct word
      Iterator iter = words.iterator();
      try {
         while (iter.hasNext()) {
            String str = (String) iter.next();
            // The master word itself is never deleted here, even if it appears in the list.
            if (str.equals(word)) {
               continue;
            }

            Execution.context().log().event(4,
                  "SPELLCHECK_DELETE_WORD",
                  str);
            deleteWord(str);
            setIsDirty();
         }
      }
      catch (WordException e) {
         throw new SpellCheckException(e);
      }
      catch (LexiconUpdateException e) {
         throw new SpellCheckException(e);
      }
   }

   /** 
    * Modifies the lexicon to remove all words' variations and the word itself
    *
    * @param word the word to remove
    */
   public synchronized void removeSpellingVariations(String word)
   throws SpellCheckException
   {
      StringBuffer buff = new StringBuffer();
      int irv = findWord(word, true, buff); // find the word
      if (irv != 105) {
         return;
      } // else it must be a correct word
      // Variants are removed first, while the master still exists, because getSpellingVariations
      // finds them through it.
      List words = getSpellingVariations(word);
      removeSpellingVariations(word, words);
      /* delete master word and
       * all its variations 
       */
      Execution.context().log().event(4, "SPELLCHECK_DELETE_WORD", word);
      try {
         deleteWord(word);
         setIsDirty();
      }
      catch (WordException e) {
         throw new SpellCheckException(e);
      }
      catch (LexiconUpdateException e) {
         throw new SpellCheckException(e);
      }
   }

   /**
    * Replaces the spelling variations of a word.
    */
   public synchronized void setSpellingVariations(String word, List words)
   throws SpellCheckException
   {
      /* Remove all spelling Variations */
      removeSpellingVariations(word);
      /* Reset the variations to the ones in the list */
      addSpellingVariations(word, words);
   }

   /**
    * Prints the command line usage.
    */
   public static void usage() {
      System.out.println("java com.renrevia.spellcheck.CustomerLexicon -i [english |"
            + "spanish | italian | french |german");

   }

   /**
    * Imports the words of the given lexicon as spelling variations and commits them.
    */
   public void importFile(CustomerLexicon lexicon) throws SpellCheckException {
      // Load the Customer Lexicon
      loadCustomerLexicon();
      // Adding all the words to the Customer Lexicon
      List importedWords = lexicon.getAllWords();
      Iterator iter = importedWords.iterator();
      while (iter.hasNext()) {
         String word = (String) iter.next();
         StringBuffer correctedWordBuffer = new StringBuffer();
         // A word whose replacement equals itself is a correct word and is skipped; only variants
         // are imported, each under its correct form.
         lexicon.findWord(word, true, correctedWordBuffer);
         if (!correctedWordBuffer.toString().equals(word)) {
            List list = new ArrayList();
            list.add(word);
            addSpellingVariations(correctedWordBuffer.toString(), list);
         }
      }
      // Commits only when something was added, since the dirty flag guards the commit.
      commitCustomerLexicon();
   }

   /**
    * Imports the correct.tlx lexicon of the given language into the customer lexicon.
    */
   public static void main(String[] args) throws Exception {
      // Without arguments it prints usage; a first argument other than -i does nothing.
      if (args.length > 0) {
         if (args[0].equalsIgnoreCase("-i")) {
            String pathPrefix = "";

            if (args.length > 1) {
               boolean ok = false;
               // english is the only accepted language that keeps the empty prefix, which selects
               // the root lexicon directories.
               if (args[1].equalsIgnoreCase("english")) {
                  ok = true;
               } // end if

               if (args[1].equalsIgnoreCase("spanish")) {
                  ok = true;
                  pathPrefix = args[1].toLowerCase();
               } // end if

               if (args[1].equalsIgnoreCase("italian")) {
                  ok = true;
                  pathPrefix = args[1].toLowerCase();
               } // end if

               if (args[1].equalsIgnoreCase("french")) {
                  ok = true;
                  pathPrefix = args[1].toLowerCase();
               } // end if

               if (args[1].equalsIgnoreCase("german")) {
                  ok = true;
                  pathPrefix = args[1].toLowerCase();
               } // end if
               if (args[1].equalsIgnoreCase("portuguese")) {
                  ok = true;
                  pathPrefix = args[1].toLowerCase();
               } // end if

               if (!ok) {
                  usage();
                  return;
               } // end if
            } // end if

            CustomerLexicon lexicon = new CustomerLexicon();
            CustomerLexicon correctTlxLexicon = new CustomerLexicon();

            lexicon.setPathPrefix(pathPrefix);
            correctTlxLexicon.setPathPrefix("");
            correctTlxLexicon.setFileName(CORRECT_LEXICON_TLX);

            // Reads correct.tlx from data/lexicons under the language prefix in the product files.
            File correctTlxFile =
               Execution.context().getProductFile("data/lexicons/"
                     + pathPrefix);

            correctTlxLexicon.load(correctTlxFile);

            lexicon.importFile(correctTlxLexicon);

         } // end if
      } // end if
      else {
         usage();
      } // end else
   }

}
