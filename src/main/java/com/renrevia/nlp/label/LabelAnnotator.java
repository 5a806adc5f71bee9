/*
 * Labels each token of a sentence with the category a JFlex lexer returns for it, and marks
 * space-delimited words made of several tokens that include punctuation or numbers as PSEUDO_TOKEN
 * spans. annotate resolves the annotation type ids once, then walks the tokens, lexing each alone,
 * recording a LABEL annotation for it, and tracking the start and end of the current word between
 * space separators. The lexer and the reused SimpleRange belong to the instance, so lexing and
 * range setup run in synchronized methods.
 */
package com.renrevia.nlp.label;

import com.renrevia.match.SimpleRange;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.util.Annotations;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

public class LabelAnnotator implements Annotator, ISentenceConstants {
    
    public static final String NAME = "LabelAnnotator";
    static {
        new String("$Id: LabelAnnotator.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }
    
    private static final String space = " ";
    
    private static final String lKey = "labeler";
    /**
     * -1 means not yet resolved; setIds fills it from the first sentence and keeps it for all
     * later ones.
     */
    private int labelId = -1;
    private int synsetId = -1;
    
    private JFlexLabel labeler;

    // Use reusable SimpleRange
    private SimpleRange range;

    public LabelAnnotator(Map config) {
    
        // The lexer comes from the labeler key, and config must not be null.
        this.labeler = (JFlexLabel)config.get(lKey);
        this.range = new SimpleRange();
    }

    public void annotate(Sentence sentence) throws AnnotatorException {
    
        setIds(sentence);
    
        // start moves past leading punctuation and Japanese tokens of the current word; end
        // records the last token that is neither.
        int start = 0;
        int end = 0;
        boolean pseudoToken = false;
        try {
            for (int i = 0; i < sentence.size(); i++) {
    
                String token = sentence.token(i);
                String separator = sentence.separator(i);
    
                String lname = label(token);
                boolean isPunctuation = lname != null && lname.equals("PUNCTUATION");
                boolean isJapanees = lname != null && lname.equals("JAPANESE");
                // Leading punctuation or Japanese tokens push start forward so they stay outside
                // the pseudo-token span.
                if (isPunctuation || isJapanees) {
                    if (start == i) {
                        start++;
                    }
                } else {
                    end = i;
                }
                if (isPunctuation || (lname != null && lname.equals("NUMBER"))) {
                    if (!pseudoToken) {
                        pseudoToken = true;
                    }
                }
                // A word ends at a space separator, at the last token, or at a Japanese token; a
                // span is added only if end exceeds start and punctuation or a number was seen.
                // Example: tokens 3, ., 5 with no spaces give start 0, end 2, marked PSEUDO_TOKEN.
                if (separator.equals(space) || (i == sentence.size() - 1) || isJapanees) {
                    if (end > start) {
                        if (pseudoToken) {
                            addPseudoLabel(sentence, start, end);
                        } 
                    } 
                    // Resets tracking so the next word starts on the following token.
                    start = i + 1;
                    pseudoToken = false;
                } 
                // Every labelled token except Japanese ones gets a LABEL annotation.
                if (lname != null && !isJapanees) {
                    Annotations.annotate(sentence, labelId, new int[]{i}, lname);
                }
            }
        } catch (SentenceException se) {
            throw new AnnotatorException("LABEL_ANNOTATOR_SE", se);
        }
    }

    public String name() {
    
        return NAME;
    }

    private synchronized void addPseudoLabel(Sentence sentence, int start, int end) throws SentenceException {
    
        // range is shared by all calls on this instance, so it is set and used under the lock.
        range.setRange(start, end);
        Annotations.annotate(sentence, labelId, range, "PSEUDO_TOKEN");
    }

    private synchronized String label(String token) throws AnnotatorException {
    
        try {
            labeler.yyreset(new StringReader(token));
    
            // Only the first lexeme is used; null means the token gets no label.
            return labeler.yylex();
        } catch (IOException ioe) {
            throw new AnnotatorException("LABEL_ANNOTATOR_IOE", ioe);
        }
    }

    private synchronized void setIds(Sentence s) throws AnnotatorException {
    
        // Ids resolved from the first sentence are reused for every later sentence.
        if (labelId != -1) return;
    
        labelId = s.type("LABEL");
        synsetId = s.type("SYNSET");
    
        // Only a missing LABEL type is an error; a missing SYNSET leaves synsetId at -1.
        if (labelId == -1)
            throw new AnnotatorException("LABEL_ANNOTATOR_MISSING_TYPES", new Object[]{"LABEL", "SYNSET"});
    }
}
