// Stand-in for com.wintertree.ssce.MemTextLexicon of the Wintertree Sentry Spelling Checker
// Engine (commercial, not served by any registry): an editable lexicon held in memory.
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemTextLexicon implements EditableLexicon
{
    /** word -> {action, replacement} in insertion order */
    private final Map<String, Object[]> entries = new LinkedHashMap<String, Object[]>();
    /** lower-cased word -> the words that fold to it */
    private final Map<String, List<String>> folded = new HashMap<String, List<String>>();
    private int language;

    public MemTextLexicon()
    {
        this(ANY_LANG);
    }

    public MemTextLexicon(int language)
    {
        this.language = language;
    }

    public int getLanguage()
    {
        return language;
    }

    protected void setLanguage(int language)
    {
        this.language = language;
    }

    public synchronized int findWord(String word, boolean caseSensitive, StringBuffer otherWord)
    {
        if (word == null) {
            return 0;
        }
        Object[] entry = entries.get(word);
        if (entry == null && !caseSensitive) {
            List<String> same = folded.get(word.toLowerCase());
            if (same != null && !same.isEmpty()) {
                entry = entries.get(same.get(0));
            }
        }
        if (entry == null) {
            return 0;
        }
        if (otherWord != null && entry[1] != null) {
            otherWord.append((String) entry[1]);
        }
        return ((Integer) entry[0]).intValue();
    }

    public synchronized void addWord(String word, int action, String otherWord)
        throws LexiconUpdateException, ParameterException
    {
        if (word == null || word.length() == 0) {
            throw new ParameterException("empty word");
        }
        switch (action) {
            case AUTO_CHANGE_ACTION:
            case AUTO_CHANGE_PRESERVE_CASE_ACTION:
            case CONDITIONAL_CHANGE_ACTION:
            case CONDITIONAL_CHANGE_PRESERVE_CASE_ACTION:
                if (otherWord == null || otherWord.length() == 0) {
                    throw new ParameterException("change action without a replacement: " + word);
                }
                break;
            case EXCLUDE_ACTION:
            case IGNORE_ACTION:
                // a correct (or excluded) word is its own other word
                otherWord = word;
                break;
            default:
                throw new ParameterException("unknown action " + action + " for " + word);
        }
        if (entries.put(word, new Object[] {Integer.valueOf(action), otherWord}) == null) {
            String key = word.toLowerCase();
            List<String> same = folded.get(key);
            if (same == null) {
                folded.put(key, same = new ArrayList<String>(1));
            }
            same.add(word);
        }
    }

    public void addWord(String word) throws LexiconUpdateException, ParameterException
    {
        addWord(word, IGNORE_ACTION, "");
    }

    public synchronized void deleteWord(String word) throws WordException, LexiconUpdateException
    {
        if (entries.remove(word) == null) {
            throw new WordException("not in the lexicon: " + word);
        }
        String key = word.toLowerCase();
        List<String> same = folded.get(key);
        same.remove(word);
        if (same.isEmpty()) {
            folded.remove(key);
        }
    }

    public synchronized void clear()
    {
        entries.clear();
        folded.clear();
    }

    public synchronized Enumeration words()
    {
        return Collections.enumeration(new ArrayList<String>(entries.keySet()));
    }

    public synchronized int size()
    {
        return entries.size();
    }
}
