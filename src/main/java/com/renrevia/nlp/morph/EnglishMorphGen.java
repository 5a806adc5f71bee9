package com.renrevia.nlp.morph;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * English inflection generator in the shape of a JFlex lexer (named by config "jflexClass" of the
 * generator). generate gives, for the Generator part of speech passed as type: a verb's
 * {base, third person, past, -ing} (walk, walks, walked, walking), a noun's {singular, plural},
 * a one-syllable adjective's {base, comparative, superlative}, otherwise the word alone. The head
 * of a noun phrase is its last word, of a verb phrase its first. yylex returns the stem, as
 * EnglishMorph does.
 */
public class EnglishMorphGen extends EnglishMorph implements JFlexMorphGen {

  /** One vowel group and a final consonant that doubles: stop, run, big. */
  private static final Pattern DOUBLES = Pattern.compile("[^aeiou]*[aeiou][^aeiouwxy]");
  /**
   * One vowel group (y counts) and an optional final e: big, nice, great. "happy" fails here and
   * goes through the -y test.
   */
  private static final Pattern ONE_SYLLABLE = Pattern.compile("[^aeiouy]*[aeiouy]+[^aeiouy]*e?");

  public String[] generate(String word, int type) throws IOException {
    if (word == null || word.trim().length() == 0) return null;
    String w = word.trim().toLowerCase();
    switch (type) {
      case Generator.POS_VERB: {
        String[] irr = IRREGULAR_VERBS.get(w);
        // -ing is still made by rule: be gives {be, is, was, being}.
        if (irr != null) return new String[] {w, irr[0], irr[1], ing(w)};
        // Third person uses the plural rule: watch to watches, carry to carries.
        return new String[] {w, plural(w), past(w), ing(w)};
      }
      case Generator.POS_NOUN: {
        String pl = IRREGULAR_PLURALS.get(w);
        return new String[] {w, pl != null ? pl : plural(w)};
      }
      case Generator.POS_ADJ:
        // One syllable, or a short -y word: big gives bigger, biggest; happy gives happier,
        // happiest.
        if (ONE_SYLLABLE.matcher(w).matches() || (w.endsWith("y") && w.length() <= 6)) {
          return new String[] {w, grade(w, "er"), grade(w, "est")};
        }
        return new String[] {w};
      case Generator.POS_ADV:
        return new String[] {w};
      default:
        return null;
    }
  }

  /** {begin, end} of the head word: the last word of a noun phrase, the first of a verb phrase. */
  public int[] determineHead(String phrase, int type) throws IOException {
    if (phrase == null) return null;
    // Only trailing space is cut, so the offsets returned index the phrase as passed.
    String p = phrase.replaceAll("\\s+$", "");
    int end = p.length();
    if (end == 0) return null;
    if (type == Generator.POS_VERB) {
      int begin = 0;
      while (begin < end && Character.isWhitespace(p.charAt(begin))) begin++;
      int stop = begin;
      while (stop < end && !Character.isWhitespace(p.charAt(stop))) stop++;
      return new int[] {begin, stop};
    }
    int begin = end;
    while (begin > 0 && !Character.isWhitespace(p.charAt(begin - 1))) begin--;
    return new int[] {begin, end};
  }

  static String plural(String w) {
    int n = w.length();
    if (w.endsWith("s") || w.endsWith("x") || w.endsWith("z") || w.endsWith("ch") || w.endsWith("sh")) return w + "es";
    if (n > 1 && w.endsWith("y") && "aeiou".indexOf(w.charAt(n - 2)) < 0) return w.substring(0, n - 1) + "ies";
    // Only for words of up to three letters: go gives goes, but photo gives photos.
    if (n > 1 && w.endsWith("o") && "aeiou".indexOf(w.charAt(n - 2)) < 0 && n <= 3) return w + "es";
    return w + "s";
  }

  static String past(String w) {
    int n = w.length();
    if (w.endsWith("e")) return w + "d";
    if (n > 1 && w.endsWith("y") && "aeiou".indexOf(w.charAt(n - 2)) < 0) return w.substring(0, n - 1) + "ied";
    // stop gives stopped. visit has two vowel groups and gives visited.
    if (DOUBLES.matcher(w).matches()) return w + w.charAt(n - 1) + "ed";
    return w + "ed";
  }

  static String ing(String w) {
    int n = w.length();
    if (w.endsWith("ie")) return w.substring(0, n - 2) + "ying";
    // make gives making. see, dye and hoe keep their e, and n > 2 leaves be to being.
    if (n > 2 && w.endsWith("e") && !w.endsWith("ee") && !w.endsWith("ye") && !w.endsWith("oe")) return w.substring(0, n - 1) + "ing";
    if (DOUBLES.matcher(w).matches()) return w + w.charAt(n - 1) + "ing";
    return w + "ing";
  }

  private static String grade(String w, String suffix) {
    int n = w.length();
    // The suffix's own e is dropped: nice gives nicer, nicest.
    if (w.endsWith("e")) return w + suffix.substring(1);
    if (n > 1 && w.endsWith("y") && "aeiou".indexOf(w.charAt(n - 2)) < 0) return w.substring(0, n - 1) + "i" + suffix;
    if (DOUBLES.matcher(w).matches()) return w + w.charAt(n - 1) + suffix;
    return w + suffix;
  }
}
