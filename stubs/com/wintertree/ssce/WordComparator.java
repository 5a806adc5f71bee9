// Stand-in for com.wintertree.ssce.WordComparator of the Wintertree Sentry Spelling Checker Engine
// (commercial, not served by any registry): scores how close a lexicon word is to a misspelt word.
// Typographical scoring is the edit distance (insert, delete, substitute, swap of neighbours),
// where a swap of neighbours, the commonest typing slip, counts half an edit and an edit of the
// first letter, which people seldom mistype, half an edit more; phonetic scoring applies the same
// distance to a rough sound key of both words.
package com.wintertree.ssce;

public class WordComparator
{
    private final boolean phonetic;

    public WordComparator(boolean phonetic)
    {
        this.phonetic = phonetic;
    }

    /** 100 for the same word (ignoring case), falling with each edit relative to the longer word. */
    public int compare(String misspelt, String word)
    {
        String a = misspelt.toLowerCase();
        String b = word.toLowerCase();
        if (phonetic) {
            a = soundKey(a);
            b = soundKey(b);
        }
        int longer = Math.max(a.length(), b.length());
        if (longer == 0) {
            return 100;
        }
        int score = 100 - (50 * editDistance(a, b) + longer - 1) / longer;
        return Math.max(score, 0);
    }

    /** Edit distance in half edits: 2 an edit, 1 a swap of neighbours, 1 more at the first letter. */
    public static int editDistance(String a, String b)
    {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            d[i][0] = 2 * i + (i > 0 ? 1 : 0);
        }
        for (int j = 0; j <= b.length(); j++) {
            d[0][j] = 2 * j + (j > 0 ? 1 : 0);
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int first = i == 1 || j == 1 ? 1 : 0;
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 2 + first;
                int v = Math.min(Math.min(d[i - 1][j] + (i == 1 ? 3 : 2), d[i][j - 1] + (j == 1 ? 3 : 2)), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, d[i - 2][j - 2] + 1 + (i == 2 || j == 2 ? 1 : 0));
                }
                d[i][j] = v;
            }
        }
        return d[a.length()][b.length()];
    }

    /** Folds letters that sound alike and drops doubled letters and inner vowels. */
    static String soundKey(String w)
    {
        StringBuffer k = new StringBuffer();
        char last = 0;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            switch (c) {
                case 'k': case 'q': c = 'c'; break;
                case 'z': c = 's'; break;
                case 'v': c = 'f'; break;
                case 'y': c = 'i'; break;
                default: break;
            }
            if (i > 0 && "aeiouh".indexOf(c) >= 0) {
                continue;
            }
            if (c != last) {
                k.append(c);
            }
            last = c;
        }
        return k.toString();
    }
}
