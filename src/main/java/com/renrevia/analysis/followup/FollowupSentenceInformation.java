/*
 * Serializable snapshot of an analysed question, kept for later followup handling. It stores the
 * raw question text and reduces each SEARCHCOMPONENT and LABEL annotation to its first token, last
 * token and value. getSentence re-analyses the text and attaches those annotations again as
 * ranges, so the stored indices only fit if the new analysis splits the text into the same tokens.
 */
package com.renrevia.analysis.followup;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.SimpleRange;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Dataholder for information needed from a user's previous question when
 * parsing followup questions.
 * 
 */
public class FollowupSentenceInformation implements Serializable {

  private static final long serialVersionUID = 8100L;


  class scEntry implements Serializable {
    private static final long serialVersionUID = 8100L;
    int _start;
    int _end;
    SearchComponent _sc;

    scEntry(int start, int end, SearchComponent sc) {
      _start = start;
      _end = end;
      _sc = sc;
    }
  }

  class labelEntry implements Serializable {
    private static final long serialVersionUID = 8100L;
    int _start;
    int _end;
    String _label;

    labelEntry(int start, int end, String label) {
      _start = start;
      _end = end;
      _label = label;
    }
  }

  private scEntry[] _scs;
  private labelEntry[] _labels;
  private String _question;

  public FollowupSentenceInformation(Sentence sentence) throws RenreviaException {
    _question = sentence.sentence();
    Collection scs = sentence.get(sentence.type("SEARCHCOMPONENT"));
    // A missing annotation type leaves the array null, which getSentence treats as nothing to
    // restore.
    if (scs != null) {
      _scs = new scEntry[scs.size()];
      int pos = 0;
      Iterator i = scs.iterator();
      while (i.hasNext()) {
        Annotation sa = (Annotation) i.next();
        // An annotation over separate tokens becomes one range from its first to its last token.
        _scs[pos++] = new scEntry(sa.tokens[0], sa.tokens[sa.tokens.length - 1], (SearchComponent) sa.value);
      }
    }
    Collection labels =sentence.get(sentence.type("LABEL"));
    if (labels != null) {
      _labels = new labelEntry[labels.size()];
      int pos = 0;
      Iterator i = labels.iterator();
      while (i.hasNext()) {
        Annotation sa = (Annotation) i.next();
        _labels[pos++] = new labelEntry(sa.tokens[0], sa.tokens[sa.tokens.length - 1], (String) sa.value);
      }
    }
  }

  public Sentence getSentence() throws RenreviaException {
	// The request context's language is used when set; otherwise the execution context's language
	// is the fallback.
	Language language = Execution.context().getRequestContext().getLanguage();
	if (language == null) {
		language = Execution.context().language();
	}
    Sentence sentence = Execution.context().languageanalysis().newSentence(_question, language, "IndexMatcher");
    if (_scs != null) {
      for (int i = 0; i < _scs.length; i++) {
        scEntry sc = _scs[i];
        sentence.add(sentence.type("SEARCHCOMPONENT"), new SimpleRange(sc._start, sc._end), sc._sc);
      }
    }
    if (_labels != null) {
      for (int i = 0; i < _labels.length; i++) {
        labelEntry l = _labels[i];
        sentence.add(sentence.type("LABEL"), new SimpleRange(l._start, l._end), l._label);
      }

    }
    return sentence;
  }




}
