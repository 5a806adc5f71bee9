// Stand-in for com.wintertree.ssce.SuggestionSet of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): the best-scoring suggestions for a word, best first.
package com.wintertree.ssce;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSet
{
    private final int maxSuggestions;
    private final List<String> words = new ArrayList<String>();
    private final List<Integer> scores = new ArrayList<Integer>();

    public SuggestionSet(int maxSuggestions)
    {
        this.maxSuggestions = maxSuggestions;
    }

    /**
     * Adds the word with its score (0..100); a word already present keeps its best score. Once
     * the set is full the lowest-scoring word drops out.
     */
    public void add(String word, int score)
    {
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).equalsIgnoreCase(word)) {
                if (scores.get(i).intValue() >= score) {
                    return;
                }
                words.remove(i);
                scores.remove(i);
                break;
            }
        }
        int at = 0;
        while (at < scores.size() && scores.get(at).intValue() >= score) {
            at++;
        }
        if (at >= maxSuggestions) {
            return;
        }
        words.add(at, word);
        scores.add(at, Integer.valueOf(score));
        if (words.size() > maxSuggestions) {
            words.remove(words.size() - 1);
            scores.remove(scores.size() - 1);
        }
    }

    public int size()
    {
        return words.size();
    }

    public String wordAt(int i)
    {
        return words.get(i);
    }

    /** The score (0..100, 100 an exact match) of the i-th suggestion. */
    public int scoreAt(int i)
    {
        return scores.get(i).intValue();
    }

    public void clear()
    {
        words.clear();
        scores.clear();
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < words.size(); i++) {
            b.append(i == 0 ? "" : ", ").append(words.get(i)).append(':').append(scores.get(i));
        }
        return b.append(']').toString();
    }
}
