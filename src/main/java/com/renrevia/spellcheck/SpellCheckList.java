/*
 * Stores the correction dictionary for one language as tab-separated text under the CORRECT_DATA
 * key and turns it into a spelling-engine lexicon on demand. getData serialises a lexicon to that
 * text and getLexicon parses it back; copyLexicon and copy use the same round trip to duplicate a
 * list. getCorrectLexicon parses once and caches the result in _correct. setCorrectLexicon updates
 * that cache, drops the spell-check service's cached lexicon for the list's language and writes
 * the new text. setRuntimeOnly keeps only the parsed lexicon by loading it before clearing the
 * stored text.
 */
package com.renrevia.spellcheck;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.util.ExcListException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.XMLDomainDataObject;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.StreamTextLexicon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Map;

/**
 * SpellCheckList contains all the dictionaries necessary for runtime spell
 * checking.
 * XMLDomainDataObject is the parent of this class.
 */
public class SpellCheckList extends XMLDomainDataObject {
  public static final String TYPE = "SPELLCHECK_LIST";

  static {
    new String("$Id: SpellCheckList.java 4159 2007-10-17 00:26:56Z jdoe $");
  }

  /**
   * Charset used to turn serialised text back into bytes in copyLexicon.
   */
  private static final String sCharsetName = CharacterEncoding.UTF_8().getName();

  private static final String CORRECT_DATA = "CORRECT_DATA";
  /**
   * Parsed correction lexicon; null until first read or set, and after setRuntimeOnly the only
   * copy of the data.
   */
  StreamTextLexicon _correct;

    /**
     * Converts the language String into an Integer used by the SpellChecker.
     */
    public static int getSSCELanguage(String pLanguageName) {
        // Each code packs two ASCII letters into an int with the first letter in the high byte;
        // for example 'b' << 8 | 'r' is 98 * 256 + 114 = 25202. The exact tags en-GB, en-IE and
        // pt-BR are tested before the en and pt prefixes they would otherwise match. A name
        // matching nothing keeps the xx code, and a null name throws NullPointerException.
        int ssceLanguageCode = 'x' << 8 | 'x';

        if (pLanguageName.equals("en-GB")) {
            ssceLanguageCode = 'b' << 8 | 'r';
        } else if (pLanguageName.equals("en-IE")) {
            ssceLanguageCode = 'b' << 8 | 'r';
        } else if (pLanguageName.startsWith("en")) {
            ssceLanguageCode = 'a' << 8 | 'm';
        } else if (pLanguageName.startsWith("nl")) {
            ssceLanguageCode = 'd' << 8 | 'u';
        } else if (pLanguageName.startsWith("fr")) {
            ssceLanguageCode = 'f' << 8 | 'r';
        } else if (pLanguageName.startsWith("de")) {
            ssceLanguageCode = 'g' << 8 | 'e';
        } else if (pLanguageName.startsWith("it")) {
            ssceLanguageCode = 'i' << 8 | 't';
        } else if (pLanguageName.equals("pt-BR")) {
            ssceLanguageCode = 'p' << 8 | 'b';
        } else if (pLanguageName.startsWith("pt")) {
            ssceLanguageCode = 'p' << 8 | 'o';
        } else if (pLanguageName.startsWith("ru")) {
            ssceLanguageCode = 'r' << 8 | 'u';
        } else if (pLanguageName.startsWith("es")) {
            ssceLanguageCode = 's' << 8 | 'p';
        } else if (pLanguageName.startsWith("cs")) {
            ssceLanguageCode = 'c' << 8 | 'z';
        } else if (pLanguageName.startsWith("pl")) {
            ssceLanguageCode = 'p' << 8 | 'l';
        }

        return ssceLanguageCode;
    }

    /**
     * Set by setRuntimeOnly once the stored text has been dropped; carried over by copy.
     */
    protected boolean runtime = false;

    ///////////////////////////////////////////////////////////
    //
    // INSTANCE
    //
    ///////////////////////////////////////////////////////////

    public UserDataObject copy() throws UserDataException
    {
        // copy(s) copies the base object's values; the lexicon is rebuilt from its serialised
        // form, so the copy gets its own lexicon instance.
        SpellCheckList s = new SpellCheckList();
        copy(s);

        s._correct = copyLexicon(_correct, CORRECT_DATA);

        s.runtime = runtime;

        return s;
    }

    /**
     * The round trip through getData and UTF-8 bytes yields a separate lexicon; a null input or
     * any failure gives null.
     */
    public StreamTextLexicon copyLexicon(StreamTextLexicon lexicon, String pLexiconName)
    {
        StreamTextLexicon l = null;

        if (lexicon != null) {
            ByteArrayInputStream bis = null;
            ByteArrayOutputStream sos = new ByteArrayOutputStream();

            try {
                String s = getData(lexicon, pLexiconName);
                bis = new ByteArrayInputStream(s.getBytes(sCharsetName));
                l = new StreamTextLexicon(bis);
            }
            catch (Exception e) {
                // the lexicon could not be copied; no copy is returned
            } finally {
                try {
                    sos.close();

                    if (bis != null) {
                        bis.close();
                    }
                }
                catch (Exception e) {
                }
            }
        }

        return l;
    }

    /**
     * Expects a header line "#LID <code>" followed by lines of word, tab, one action character,
     * then the correction up to the line end; for example "teh<tab>Cthe" adds teh with action C
     * and correction the. Without the header null is returned. A non-numeric code prints the
     * exception and returns null, while a later failure returns the lexicon holding the words
     * added so far.
     */
    public StreamTextLexicon getLexicon(String pLexiconData)
    {
        StreamTextLexicon lexicon = null;

        if (pLexiconData != null) {
            if (pLexiconData.startsWith("#LID ")) {
                int newLineIndex = pLexiconData.indexOf('\n');
                if (newLineIndex > 0) {
                    try {
                        String langCodeString = pLexiconData.substring(5, newLineIndex);
                        int langCode = Integer.parseInt(langCodeString);
                        lexicon = new StreamTextLexicon(langCode);

                        int dataLength = pLexiconData.length();

                        int startIndex = newLineIndex + 1;

                        while (startIndex < dataLength) {
                            int tabIndex = pLexiconData.indexOf('\t', startIndex);
                            // Parsing stops at the first line with no tab, or with the tab at its
                            // start, meaning an empty word.
                            if (tabIndex > startIndex) {
                                newLineIndex = pLexiconData.indexOf('\n', tabIndex);
                                // A final line with no newline runs to the end of the data.
                                if (newLineIndex < 0)
                                    newLineIndex = dataLength;
                                // At least the action character must follow the tab; the
                                // correction may be empty.
                                if (newLineIndex > tabIndex + 1) {
                                    String word = pLexiconData.substring(startIndex, tabIndex);
                                    char actionChar = pLexiconData.charAt(tabIndex + 1);
                                    String correction = pLexiconData.substring(tabIndex + 2, newLineIndex);
                                    // The action character is reloaded as written, so 'A', 'C',
                                    // 'a', 'c', 'e' and 'i' keep their meaning.
                                    int action = actionChar;
                                    lexicon.addWord(word, action, correction);
                                }
                                else
                                    break;
                            }
                            else
                                break;

                            startIndex = newLineIndex + 1;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return lexicon;
    }

    /**
     * Writes the header with the lexicon's language code, then one line per word: the word, a tab,
     * the action returned by findWord and the correction it placed in otherWord. Actions other
     * than A, C, a, c and e are written as i. No newline follows the last array slot, which
     * getLexicon handles by running the final line to the end of the text.
     */
    private String getData(StreamTextLexicon lexicon, String pLexiconName)
    {
        StringBuffer buf = new StringBuffer();

        buf.append("#LID ").append(lexicon.getLanguage()).append("\n");

        // The array is sized from size(); slots the enumeration does not fill stay null and are
        // skipped below.
        String[] words = new String[lexicon.size()];

        int i = 0;
        Enumeration e = lexicon.words();
        while (e.hasMoreElements()) {
            words[i++] = (String) e.nextElement();
        }

        StringBuffer otherWord = new StringBuffer();
        for (i = 0; i < words.length; i++) {
            String word = words[i];
            if (word != null) {
                buf.append(word);
                buf.append("\t");
                // Cleared for each word so one word's correction does not carry into the next.
                otherWord.delete(0, otherWord.length());
                int action = lexicon.findWord(word, true, otherWord);

                switch (action) {
                    case 'A':
                        buf.append("A");
                        break;
                    case 'C':
                        buf.append("C");
                        break;
                    case 'a':
                        buf.append("a");
                        break;
                    case 'c':
                        buf.append("c");
                        break;
                    case 'e':
                        buf.append("e");
                        break;
                    default:
                        buf.append("i");
                        break;
                }
                buf.append(otherWord);

                if (i != words.length - 1) {
                    buf.append("\n");
                }
            }
        }

        return buf.toString();
    }

    public void setLexicon(StreamTextLexicon lexicon, String pLexiconName)
    {
        // A null lexicon leaves the stored value as it was.
        if (lexicon != null) {
            String s = getData(lexicon, pLexiconName);
            setValue(pLexiconName, s);
        }
    }

    /**
     * Always returns null.
     */
    public StreamTextLexicon getAccentLexicon()
    {
        return null;
    }

    /**
     * Retreives the dictionary for the correct linguistics.
     */
    public StreamTextLexicon getCorrectLexicon()
    {
        // Parses lazily; when the stored text is missing or cannot be parsed the result is null,
        // and parsing is tried again on the next call.
        if (_correct == null) {
            _correct = getLexicon(getStringValue(CORRECT_DATA));
        }
        return _correct;
    }

    /**
     * Always returns null.
     */
    public StreamTextLexicon getUserdicLexicon()
    {
        return null;
    }

    /**
     * Does nothing.
     */
    public void setAccentLexicon(StreamTextLexicon lexicon)
    {
    }

    /**
     * The cache is updated first. The spell-check service then drops its cached lexicon for this
     * list's language, or all of them when the name maps to no language. Failures in that step are
     * printed and do not stop the new text from being stored.
     */
    public void setCorrectLexicon(StreamTextLexicon lexicon)
    {
        _correct = lexicon;
        //
        // drop the cached lexicons of the spell check service for this language
        //
        SpellCheck                       sc = null;
        try
        {
           sc = Execution.context().spellcheck();
           if(null != sc)
           {
              Language language = getLanguage();
              Map<Language, Lexicon> dictionarySpellCheckListLexicons = sc.getDictSpellCheckListLexicons();
              if(language != null)
              {
                 dictionarySpellCheckListLexicons.remove(language);
              }
              else
              {
                 dictionarySpellCheckListLexicons.clear();
              }
           }
        }
        catch (SpellCheckException se)
        {
           Execution.context().log().event(0, "FAILED_TO_LOAD_SPELLCHECK_SERVICE");
           se.printStackTrace();
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        setLexicon(lexicon, CORRECT_DATA);
    }

  /**
   * Extract the language from the SpellCheckList domain object.
   */
  public Language getLanguage() {
      Language language = null;
      // The language is looked up using the object's name as a label; a null name gives null.
      String languageLabel = getName();
      if (languageLabel != null) {
          language = Language.getLanguageByLabel(languageLabel);
      }
      return language;
  }

  /**
     * Does nothing.
     */
    public void setUserdicLexicon(StreamTextLexicon lexicon)
    {
    }

    /**
       * Sets the spell check list value in to a runtime data.
       */
    public void setRuntimeOnly() throws ExcListException
    {
        // Runs only once. Loading before clearing keeps the parsed lexicon in _correct, because
        // once the text is cleared getCorrectLexicon could no longer rebuild it.
        if (!runtime) {
            loadLexicons();
            clearData();
            runtime = true;
        }
    }

    private void loadLexicons() throws ExcListException
    {
        getCorrectLexicon();
    }

    private void clearData() throws ExcListException
    {
        setValue(CORRECT_DATA, null);
  }
  
}
