package com.renrevia.nlp.morph;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * English inflectional stemmer in the shape of a JFlex lexer (named by config "jflexClass" of the
 * stemmer): yyreset takes the word, yylex returns its stem once, then null. Plurals, third
 * person, past and -ing forms go back to the base form (printers -> printer, stopped -> stop,
 * making -> make, copies -> copy); irregular forms come from a table; other words are returned
 * lower-cased.
 */
public class EnglishMorph implements JFlexMorph {

  /** irregular form -> base form */
  static final Map<String, String> IRREGULAR_BASE = new HashMap<String, String>();
  /** base form -> {third person, past} of irregular verbs, or {plural} of irregular nouns */
  static final Map<String, String[]> IRREGULAR_VERBS = new HashMap<String, String[]>();
  /**
   * Singular to plural of irregular nouns; read by EnglishMorphGen, not by stem.
   */
  static final Map<String, String> IRREGULAR_PLURALS = new HashMap<String, String>();

  static {
    String[] verbs = {
      "be is was", "have has had", "do does did", "go goes went", "make makes made",
      "get gets got", "take takes took", "give gives gave", "see sees saw", "know knows knew",
      "find finds found", "send sends sent", "pay pays paid", "buy buys bought", "tell tells told",
      "say says said", "leave leaves left", "keep keeps kept", "lose loses lost", "run runs ran",
      "write writes wrote", "come comes came", "begin begins began", "bring brings brought",
      "build builds built", "choose chooses chose", "feel feels felt", "forget forgets forgot",
      "hold holds held", "mean means meant", "meet meets met", "put puts put", "read reads read",
      "set sets set", "sell sells sold", "show shows showed", "speak speaks spoke",
      "spend spends spent", "think thinks thought", "understand understands understood",
      "win wins won", "become becomes became", "break breaks broke", "hear hears heard",
      "lead leads led", "let lets let", "rise rises rose", "shut shuts shut", "cut cuts cut",
    };
    for (int i = 0; i < verbs.length; i++) {
      String[] f = verbs[i].split(" ");
      // Only {third person, past} are kept; the generator makes -ing forms by rule.
      IRREGULAR_VERBS.put(f[0], new String[] {f[1], f[2]});
      IRREGULAR_BASE.put(f[1], f[0]);
      // A past equal to the base (put, cut) adds no entry.
      if (!f[2].equals(f[0])) IRREGULAR_BASE.put(f[2], f[0]);
    }
    String[] other = {
      "am be", "are be", "were be", "been be", "being be", "done do", "gone go", "taken take",
      "given give", "seen see", "known know", "written write", "chosen choose", "forgotten forget",
      "spoken speak", "broken break", "risen rise", "shown show",
      "better good", "best good", "worse bad", "worst bad",
    };
    for (int i = 0; i < other.length; i++) {
      String[] f = other[i].split(" ");
      // These map only to a base. They are not in IRREGULAR_VERBS, so the generator never produces
      // them.
      IRREGULAR_BASE.put(f[0], f[1]);
    }
    String[] nouns = {
      "child children", "man men", "woman women", "person people", "foot feet", "tooth teeth",
      "mouse mice", "datum data", "index indices", "analysis analyses", "criterion criteria",
      "life lives", "knife knives", "wife wives", "leaf leaves", "half halves", "shelf shelves",
    };
    for (int i = 0; i < nouns.length; i++) {
      String[] f = nouns[i].split(" ");
      IRREGULAR_PLURALS.put(f[0], f[1]);
      IRREGULAR_BASE.put(f[1], f[0]);
    }
    // words that look inflected but are not
    String[] keep = {"news", "series", "species", "always", "perhaps", "thus", "this", "his", "its", "us",
      "yes", "bus", "gas", "plus", "during", "thing", "nothing", "something", "anything", "everything",
      "morning", "evening", "ceiling", "string", "spring", "sling", "bring", "king", "ring", "sing",
      "wing", "ping", "need", "speed", "feed", "seed", "bed", "red", "shed", "hundred", "sled", "less", "unless"};
    // Put last, so these identity entries replace any earlier entry for the same word and stop the
    // suffix rules in stem.
    for (int i = 0; i < keep.length; i++) {
      IRREGULAR_BASE.put(keep[i], keep[i]);
    }
  }

  /** Stems that lost a final e before -ing/-ed (making, created, produced, using). */
  private static final Pattern E_DROPPED = Pattern.compile(
      ".*(?:v|[^z]z|c|ud|ut|.at|ur|[^e]ar|[^aeiou]ir|[bdgkptzc]l|ang|eng|rg|dg|[^s]s|[mbf]in|let|pet|vid|cid|uid"
      + "|[^aeiou][aeiou]k)|[^aeiou][aeiou][^aeiouwxy]");
  /**
   * The part before -ing or -ed needs a vowel or y, so "fled" is not stripped.
   */
  private static final Pattern VOWEL = Pattern.compile(".*[aeiouy].*");

  private Reader reader;

  public void yyreset(Reader reader) throws IOException {
    this.reader = reader;
  }

  /** The stem of the whole input; null once it has been returned or for empty input. */
  public String yylex() throws IOException {
    // Null before yyreset and after the stem has been returned: one stem per yyreset.
    if (reader == null) return null;
    StringBuffer b = new StringBuffer();
    int c;
    while ((c = reader.read()) != -1) b.append((char) c);
    reader = null;
    String word = b.toString().trim();
    // Surrounding whitespace is ignored. Blank input gives null, which also keeps stem from seeing
    // an empty string.
    return word.length() == 0 ? null : stem(word);
  }

  /** The base form of an English word form, lower-cased. */
  public static String stem(String word) {
    String w = word.toLowerCase();
    String base = IRREGULAR_BASE.get(w);
    // Table hits skip every suffix rule: "went" gives go, and "news" stays news.
    if (base != null) return base;
    int n = w.length();
    // Possessive: the rest is stemmed again, so "men's" gives men, then man. n > 3 leaves at least
    // two letters to stem.
    if (n > 3 && w.endsWith("'s")) return stem(w.substring(0, n - 2));
    // The word must not be empty, since charAt throws on "". Forms ending in a digit or
    // punctuation come back as given.
    if (!Character.isLetter(w.charAt(n - 1))) return w;
    // copies gives copy. n > 4 lets four-letter forms such as "ties" fall to the -s rule (tie).
    if (n > 4 && w.endsWith("ies")) return w.substring(0, n - 3) + "y";
    if (n > 4 && w.endsWith("ied")) return w.substring(0, n - 3) + "y";
    // Only the "es" goes: boxes to box, classes to class, churches to church. This must precede
    // the plain -s rule, which would give "boxe".
    if (n > 4 && (w.endsWith("sses") || w.endsWith("xes") || w.endsWith("zes") || w.endsWith("ches")
        || w.endsWith("shes"))) return w.substring(0, n - 2);
    // glass, status, analysis and famous keep their final s.
    if (n > 3 && w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") && !w.endsWith("is")
        && !w.endsWith("ous")) return w.substring(0, n - 1);
    // making to mak to make, and stopping to stopp to stop (see restore).
    if (n > 4 && w.endsWith("ing") && VOWEL.matcher(w.substring(0, n - 3)).matches()) return restore(w.substring(0, n - 3));
    // Comes before the -ed rule: agreed gives agree, where that rule would strip the whole "ed".
    if (n > 3 && w.endsWith("eed")) return w.substring(0, n - 1);
    if (n > 3 && w.endsWith("ed") && VOWEL.matcher(w.substring(0, n - 2)).matches()) return restore(w.substring(0, n - 2));
    return w;
  }

  /** Undoes a doubled consonant (stopped -> stop) or gives back a dropped e (making -> make). */
  static String restore(String stem) {
    int n = stem.length();
    // Doubled vowels, y, l, s and z stay: calling gives call, passing gives pass.
    if (n >= 3 && stem.charAt(n - 1) == stem.charAt(n - 2) && "aeiouylsz".indexOf(stem.charAt(n - 1)) < 0) {
      return stem.substring(0, n - 1);
    }
    // using to us to use, and created to creat to create. Stems ending in ss never get an e back.
    if (n >= 2 && E_DROPPED.matcher(stem).matches() && !stem.endsWith("ss")) return stem + "e";
    return stem;
  }
}
