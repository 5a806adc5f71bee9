/*
 * Keeps three static, process-wide string tables: stopwords, excluded names and tokens that are
 * illegal inside a name. The query methods fill them through initialize on first use. addTerm also
 * stores apostrophe variants of each stopword. The add methods write to the shared tables
 * directly, without triggering initialization.
 */
package com.renrevia.util.nlp;

import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;

public class Stoplist
{
  private static boolean _Initialized = false;
  private static StringTable _StoplistST = new StringTableRWImpl();
  private static StringTable _NameExclusionST = new StringTableRWImpl();
  private static StringTable _IllegalInternalST = new StringTableRWImpl();
  
  
  
  /**
   * Calls initialize whether or not it has already run.
   */
  Stoplist()
  {
    initialize();
  }
  
  public static boolean isStoplisted(String word)
  {
    if (!_Initialized)
      initialize();
    return _StoplistST.contains(word);
  }
  

  public static boolean isExcluded(String name)
  {
    if (!_Initialized)
      initialize();
    return _NameExclusionST.contains(name);
  }
  
  public static boolean isInternallyIllegal(String name)
  {
    if (!_Initialized)
      initialize();
    return _IllegalInternalST.contains(name);
  }
  
  

  /**
   * An instance method that returns the static table shared by all callers.
   */
  public StringTable getStoplistStringTable()
  {
    if (!_Initialized)
      initialize();
    return _StoplistST;
  }
  
  public static void addExcludedName(String name)
  {
    _NameExclusionST.put(name);
  }
  
  public static void addIllegalInternal(String name)
  {
    _IllegalInternalST.put(name);
  }
  
  /**
   * Each variant replaces every ASCII apostrophe in s with one character from the array, giving
   * eleven extra puts. For a term with no apostrophe, every variant equals s.
   */
  public static void addTerm(String s)
  {
    _StoplistST.put(s);
    
    // Also register variants of the term spelled with alternative apostrophe characters.
    char[] _apostrophe = {  
        '?', 
        (char)Integer.parseInt("2019", 16), 
        (char)Integer.parseInt("2018", 16), 
        (char)Integer.parseInt("201B", 16), 
        (char)Integer.parseInt("02B9", 16), 
        (char)Integer.parseInt("0301", 16), 
        (char)Integer.parseInt("00B4", 16), 
        '\u2019', '\u2018', '\u201b', '\u0092' };
    
    for (int ai = 0; ai < _apostrophe.length; ai++)
    {
      String apostropheVariant = s.replace('\'', _apostrophe[ai]);
      _StoplistST.put(apostropheVariant);
    }
  }
  
  
  /**
   * Does not check _Initialized, so each call adds every entry again. The flag is set only after
   * all three tables are filled.
   */
  public static void initialize()
  {
    // Contractions are listed with and without the apostrophe so that either spelling matches.
    addTerm("a");
    addTerm("about");
    addTerm("actually");
    addTerm("all");
    addTerm("also");
    addTerm("always");
    addTerm("am");
    addTerm("an");
    addTerm("and");
    addTerm("any");
    addTerm("anyone");
    addTerm("anyhow");
    addTerm("anything");
    addTerm("anyway");
    addTerm("are");
    addTerm("aren't");
    addTerm("are'nt");
    addTerm("arent");
    addTerm("as");
    addTerm("at");
    addTerm("be");
    addTerm("because");
    addTerm("been");
    addTerm("between");
    addTerm("both");
    addTerm("but");
    addTerm("by");
    addTerm("can");
    addTerm("can't");
    addTerm("cannot");
    addTerm("cant");
    addTerm("cause");
    addTerm("com");
    addTerm("construct");
    addTerm("constructs");
    addTerm("could");
    addTerm("couldn't");
    addTerm("could'nt");
    addTerm("couldnt");
    addTerm("could've");
    addTerm("couldve");
    addTerm("create");
    addTerm("creates");
    addTerm("created");
    addTerm("did");
    addTerm("didn't");
    addTerm("didnt");
    addTerm("do");
    addTerm("does");
    addTerm("doesn't");
    addTerm("doesnt");
    addTerm("dont");
    addTerm("don't");
    addTerm("ever");
    addTerm("etc");
    addTerm("exactly");
    addTerm("find");
    addTerm("finding");
    addTerm("for");
    addTerm("from");
    addTerm("get");
    addTerm("go");
    addTerm("goes");
    addTerm("going");
    addTerm("had");
    addTerm("hadn't");
    addTerm("hadnt");
    addTerm("happen");
    addTerm("happened");
    addTerm("happens");
    addTerm("has");
    addTerm("hasn't");
    addTerm("hasnt");
    addTerm("have");
    addTerm("haven't");
    addTerm("havent");
    addTerm("having");
    addTerm("he");
    addTerm("he'll");
    addTerm("hes");
    addTerm("he's");
    addTerm("her");
    addTerm("hers");
    addTerm("here");
    addTerm("hi");
    addTerm("him");
    addTerm("his");
    addTerm("he's");
    addTerm("hello");
    addTerm("how");
    addTerm("how's");
    addTerm("hows");
    addTerm("i");
    addTerm("if");
    addTerm("i'll");
    addTerm("i'd");
    addTerm("i'm");
    addTerm("in");
    addTerm("info");
    addTerm("information");
    addTerm("into");
    addTerm("is");
    addTerm("isn't");
    addTerm("isnt");
    addTerm("it");
    addTerm("it'");
    addTerm("it's");
    addTerm("its");
    addTerm("itself");
    addTerm("i've");
    addTerm("ive");
    addTerm("just");
    addTerm("kinds");
    addTerm("lot");
    addTerm("make");
    addTerm("makes");
    addTerm("many");
    addTerm("me");
    addTerm("mean");
    addTerm("means");
    addTerm("meaning");
    addTerm("meanings");
    addTerm("method");
    addTerm("methods");
    addTerm("might");
    addTerm("mine");
    addTerm("more");
    addTerm("most");
    addTerm("much");
    addTerm("must");
    addTerm("my");
    addTerm("myself");
    addTerm("non");
    addTerm("none");
    addTerm("not");
    addTerm("near");
    addTerm("of");
    addTerm("often");
    addTerm("on");
    addTerm("only");
    addTerm("onto");
    addTerm("other");
    addTerm("otherwise");
    addTerm("ought");
    addTerm("our");
    addTerm("out");
    addTerm("or");
    addTerm("over");
    addTerm("please");
    addTerm("pre");
    addTerm("pull");
    addTerm("purpose");
    addTerm("question");
    addTerm("quite");
    addTerm("really");
    addTerm("regarding");
    addTerm("seldom");
    addTerm("self");
    addTerm("shall");
    addTerm("she'll");
    addTerm("she's");
    addTerm("she's");
    addTerm("shan't");
    addTerm("shant");
    addTerm("she");
    addTerm("shell");
    addTerm("shes");
    addTerm("should");
    addTerm("shouldn't");
    addTerm("shouldnt");
    addTerm("since");
    addTerm("so");
    addTerm("soon");
    addTerm("some");
    addTerm("something");
    addTerm("teh");
    addTerm("than");
    addTerm("thank");
    addTerm("that");
    addTerm("that's");
    addTerm("thats");
    addTerm("the");
    addTerm("their");
    addTerm("theirs");
    addTerm("them");
    addTerm("then");
    addTerm("there");
    addTerm("there's");
    addTerm("these");
    addTerm("they");
    addTerm("they'd");
    addTerm("theyd");
    addTerm("they'll");
    addTerm("theyll");
    addTerm("they're");
    addTerm("theyre");
    addTerm("they've");
    addTerm("theyve");
    addTerm("this");
    addTerm("those");
    addTerm("thus");
    addTerm("thusly");
    addTerm("to");
    addTerm("too");
    addTerm("through");
    addTerm("thru");
    addTerm("un");
    addTerm("up");
    addTerm("use");
    addTerm("uses");
    addTerm("using");
    addTerm("us");
    addTerm("very");
    addTerm("we");
    addTerm("was");
    addTerm("wasn't");
    addTerm("wasnt");
    addTerm("we'll");
    addTerm("were");
    addTerm("we're");
    addTerm("weren't");
    addTerm("werent");
    addTerm("we've");
    addTerm("what");
    addTerm("what'd");
    addTerm("whatd");
    addTerm("what'll");
    addTerm("whatll");
    addTerm("whats");
    addTerm("what's");
    addTerm("what've");
    addTerm("whatve");
    addTerm("when");
    addTerm("when'd");
    addTerm("whend");
    addTerm("when'll");
    addTerm("whenll");
    addTerm("when's");
    addTerm("whens");
    addTerm("when've");
    addTerm("whenve");
    addTerm("where");
    addTerm("where'd");
    addTerm("whered");
    addTerm("where'll");
    addTerm("wherell");
    addTerm("where's");
    addTerm("wheres");
    addTerm("where've");
    addTerm("whereve");
    addTerm("which");
    addTerm("which'd");
    addTerm("whichd");
    addTerm("which'll");
    addTerm("whichll");
    addTerm("which's");
    addTerm("whichs");
    addTerm("which've");
    addTerm("whichve");
    addTerm("while");
    addTerm("who");
    addTerm("who'd");
    addTerm("whod");
    addTerm("who'll");
    addTerm("wholl");
    addTerm("whom");
    addTerm("who's");
    addTerm("whos");
    addTerm("who've");
    addTerm("whove");
    addTerm("why");
    addTerm("why'd");
    addTerm("whyd");
    addTerm("why'll");
    addTerm("whyll");
    addTerm("why's");
    addTerm("whys");
    addTerm("why've");
    addTerm("whyve");
    addTerm("will");
    addTerm("with");
    addTerm("within");
    addTerm("without");
    addTerm("won't");
    addTerm("wont");
    addTerm("would");
    addTerm("wouldn't");
    addTerm("wouldnt");
    addTerm("would've");
    addTerm("wouldve");
    addTerm("yet");
    addTerm("you");
    addTerm("you'd");
    addTerm("youd");
    addTerm("you'll");
    addTerm("youll");
    addTerm("your");
    addTerm("yourself");
    addTerm("you're");
    addTerm("youre");
    addTerm("you've");
    addTerm("youve");
    
    // Punctuation tokens are stoplisted like words.
    addTerm("!");
    addTerm("?");
    addTerm(".");
    addTerm("..");
    addTerm("...");
    addTerm("\"");
    addTerm("-");
    addTerm("--");
    addTerm("/");
    addTerm("//");
    addTerm("\\");
    addTerm(",");
    addTerm("#");
    addTerm("&");
    addTerm("(");
    addTerm(")");
    addTerm("*");
    addTerm("=");
    addTerm(":");
    addTerm(";");
    addTerm("@");
    addTerm("_");
    addTerm("'");
    addTerm("`");
    addTerm("'");
    

    // The excluded-name table is separate from the stoplist, so these words are still not
    // stopwords unless also added there.
    addExcludedName("click");
    addExcludedName("com");
    addExcludedName("copyright");
    addExcludedName("easy");
    addExcludedName("everything");
    addExcludedName("http");
    addExcludedName("pre");
    addExcludedName("thing");
    addExcludedName("sorry");
    addExcludedName("want");
    

    // Entries for the isInternallyIllegal table.
    addIllegalInternal("and");
    addIllegalInternal("&");
    addIllegalInternal("|");
    addIllegalInternal("+");
    
    _Initialized = true;
  }
  
  
  /**
   * Prints stoplist membership for three sample words.
   */
  public static void main(String[] args)
  {
    initialize();
    System.out.println("Stoplist status...");
    String word = "my";
    System.out.println(word + ": " + isStoplisted(word));
    word = "a";
    System.out.println(word + ": " + isStoplisted(word));
    word = "yoda";
    System.out.println(word + ": " + isStoplisted(word));
  }
}
